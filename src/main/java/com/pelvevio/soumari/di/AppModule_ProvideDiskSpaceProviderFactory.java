/*
 * Supplies the DiskSpaceProvider from AppModule.INSTANCE.provideDiskSpaceProvider, which needs no
 * dependencies, so create always returns the same factory object held in InstanceHolder.
 */
package com.pelvevio.soumari.di;

import com.pelvevio.soumari.recorder.DiskSpaceProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideDiskSpaceProviderFactory implements Factory<DiskSpaceProvider> {
  @Override
  public DiskSpaceProvider get() {
    return provideDiskSpaceProvider();
  }

  public static AppModule_ProvideDiskSpaceProviderFactory create() {
    // InstanceHolder is loaded on first use, so the shared factory is built lazily and without
    // locking.
    return InstanceHolder.INSTANCE;
  }

  public static DiskSpaceProvider provideDiskSpaceProvider() {
    // Throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDiskSpaceProvider());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideDiskSpaceProviderFactory INSTANCE = new AppModule_ProvideDiskSpaceProviderFactory();
  }
}
