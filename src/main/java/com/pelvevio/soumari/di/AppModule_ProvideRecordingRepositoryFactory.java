/*
 * Builds the RecordingRepository on top of a SoumariDatabase by handing the database from its
 * provider to AppModule.INSTANCE.provideRecordingRepository. Because the constructor is private,
 * instances come only from create.
 */
package com.pelvevio.soumari.di;

import com.pelvevio.soumari.data.RecordingRepository;
import com.pelvevio.soumari.data.SoumariDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideRecordingRepositoryFactory implements Factory<RecordingRepository> {
  private final Provider<SoumariDatabase> databaseProvider;

  private AppModule_ProvideRecordingRepositoryFactory(
      Provider<SoumariDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public RecordingRepository get() {
    // The database is requested each time get runs, and any failure in the database provider
    // surfaces from this call.
    return provideRecordingRepository(databaseProvider.get());
  }

  public static AppModule_ProvideRecordingRepositoryFactory create(
      Provider<SoumariDatabase> databaseProvider) {
    return new AppModule_ProvideRecordingRepositoryFactory(databaseProvider);
  }

  public static RecordingRepository provideRecordingRepository(SoumariDatabase database) {
    // Callers that already hold a database can use this directly. A null repository from the
    // module throws here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRecordingRepository(database));
  }
}
