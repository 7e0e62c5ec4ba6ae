/*
 * Builds a ModelManager from the Context its provider yields by calling
 * AppModule.INSTANCE.provideModelManager. create is the only way to get a factory, because the
 * constructor is private.
 */
package com.pelvevio.soumari.di;

import android.content.Context;

import com.pelvevio.soumari.transcribe.ModelManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideModelManagerFactory implements Factory<ModelManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideModelManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ModelManager get() {
    // The Context is fetched again on every get, so each ModelManager gets whatever the provider
    // returns at that moment.
    return provideModelManager(contextProvider.get());
  }

  public static AppModule_ProvideModelManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideModelManagerFactory(contextProvider);
  }

  public static ModelManager provideModelManager(Context context) {
    // A null ModelManager from the module throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideModelManager(context));
  }
}
