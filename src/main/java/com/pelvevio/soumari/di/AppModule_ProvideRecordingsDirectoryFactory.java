/*
 * Yields the File that serves as the recordings directory, by handing the provided Context to
 * AppModule.INSTANCE.provideRecordingsDirectory. Instances come only from create, because the
 * constructor is private.
 */
package com.pelvevio.soumari.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.io.File;

public final class AppModule_ProvideRecordingsDirectoryFactory implements Factory<File> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideRecordingsDirectoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public File get() {
    // The Context is resolved on every call, so the directory is worked out anew each time get
    // runs.
    return provideRecordingsDirectory(contextProvider.get());
  }

  public static AppModule_ProvideRecordingsDirectoryFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideRecordingsDirectoryFactory(contextProvider);
  }

  public static File provideRecordingsDirectory(Context context) {
    // If the module returns a null File, this throws instead of handing out a missing directory.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRecordingsDirectory(context));
  }
}
