/*
 * Supplies the SettingsDataSource by passing the provided Context to
 * AppModule.INSTANCE.provideSettingsDataSource. The private constructor leaves create as the only
 * way to build the factory.
 */
package com.pelvevio.soumari.di;

import android.content.Context;

import com.pelvevio.soumari.data.SettingsDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideSettingsDataSourceFactory implements Factory<SettingsDataSource> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideSettingsDataSourceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsDataSource get() {
    // Each get pulls a Context from the provider and produces a new result from the module call.
    return provideSettingsDataSource(contextProvider.get());
  }

  public static AppModule_ProvideSettingsDataSourceFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideSettingsDataSourceFactory(contextProvider);
  }

  public static SettingsDataSource provideSettingsDataSource(Context context) {
    // Usable without a provider when a Context is already at hand. Throws if the module returns
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSettingsDataSource(context));
  }
}
