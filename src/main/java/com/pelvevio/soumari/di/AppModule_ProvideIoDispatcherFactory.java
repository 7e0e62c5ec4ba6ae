/*
 * Supplies the IO CoroutineDispatcher to Dagger by delegating to
 * AppModule.INSTANCE.provideIoDispatcher and rejecting a null result. Because it needs no inputs,
 * create() returns one shared factory.
 */
package com.pelvevio.soumari.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class AppModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static AppModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIoDispatcher());
  }

  /**
   * Holder idiom: the JVM builds INSTANCE once, on the first call to create().
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideIoDispatcherFactory INSTANCE = new AppModule_ProvideIoDispatcherFactory();
  }
}
