/*
 * Supplies SoumariDatabase to Dagger. get() takes a Context from the injected provider and passes
 * it to the static provideDatabase. That method delegates to AppModule.INSTANCE and rejects a null
 * result through Preconditions.checkNotNullFromProvides.
 */
package com.pelvevio.soumari.di;

import android.content.Context;

import com.pelvevio.soumari.data.SoumariDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDatabaseFactory implements Factory<SoumariDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SoumariDatabase get() {
    // Nothing is cached here: every get() reaches AppModule.provideDatabase with a freshly
    // looked-up Context.
    return provideDatabase(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseFactory(contextProvider);
  }

  public static SoumariDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabase(context));
  }
}
