/*
 * Assembles a RecordingViewModel from eleven dependencies, each held behind its own Provider. get
 * resolves every provider in a fixed order and passes the values to newInstance, which calls the
 * constructor. Instances come only from create, because the constructor is private. The static
 * newInstance also serves callers that already hold every dependency.
 */
package com.pelvevio.soumari.ui;

import android.app.Application;

import com.pelvevio.soumari.data.RecordingRepository;
import com.pelvevio.soumari.data.SettingsDataSource;
import com.pelvevio.soumari.recorder.AudioPlayer;
import com.pelvevio.soumari.recorder.AudioRecorder;
import com.pelvevio.soumari.recorder.DiskSpaceProvider;
import com.pelvevio.soumari.recorder.PlaybackCacheManager;
import com.pelvevio.soumari.recorder.RecordingSessionManager;
import com.pelvevio.soumari.transcribe.ModelManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import java.io.File;

import kotlinx.coroutines.CoroutineDispatcher;

public final class RecordingViewModel_Factory implements Factory<RecordingViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<RecordingRepository> repositoryProvider;

  /**
   * Despite its name, this field supplies a SettingsDataSource, and its value goes into the
   * settingsRepository parameter.
   */
  private final Provider<SettingsDataSource> settingsRepositoryProvider;

  private final Provider<AudioRecorder> recorderProvider;

  private final Provider<AudioPlayer> playerProvider;

  /**
   * Supplies the CoroutineDispatcher that is passed in as the playback dispatcher.
   */
  private final Provider<CoroutineDispatcher> playbackDispatcherProvider;

  /**
   * Supplies the recordings directory as a plain File.
   */
  private final Provider<File> recordingsDirectoryProvider;

  private final Provider<ModelManager> modelManagerProvider;

  /**
   * This field is itself a Provider, of DiskSpaceProvider, so get calls diskSpaceProvider.get() to
   * obtain the DiskSpaceProvider that the constructor takes.
   */
  private final Provider<DiskSpaceProvider> diskSpaceProvider;

  private final Provider<RecordingSessionManager> sessionManagerProvider;

  private final Provider<PlaybackCacheManager> playbackCacheManagerProvider;

  /**
   * The parameters keep the same order as the fields and as newInstance, and each provider is
   * stored as given, with no checks.
   */
  private RecordingViewModel_Factory(Provider<Application> applicationProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<SettingsDataSource> settingsRepositoryProvider,
      Provider<AudioRecorder> recorderProvider, Provider<AudioPlayer> playerProvider,
      Provider<CoroutineDispatcher> playbackDispatcherProvider,
      Provider<File> recordingsDirectoryProvider, Provider<ModelManager> modelManagerProvider,
      Provider<DiskSpaceProvider> diskSpaceProvider,
      Provider<RecordingSessionManager> sessionManagerProvider,
      Provider<PlaybackCacheManager> playbackCacheManagerProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.recorderProvider = recorderProvider;
    this.playerProvider = playerProvider;
    this.playbackDispatcherProvider = playbackDispatcherProvider;
    this.recordingsDirectoryProvider = recordingsDirectoryProvider;
    this.modelManagerProvider = modelManagerProvider;
    this.diskSpaceProvider = diskSpaceProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.playbackCacheManagerProvider = playbackCacheManagerProvider;
  }

  @Override
  public RecordingViewModel get() {
    // Java evaluates the arguments left to right, so the providers run in this order, application
    // first and playback cache manager last. If one throws, the later ones are never called and no
    // ViewModel is built. Each call to get asks every provider again.
    return newInstance(applicationProvider.get(), repositoryProvider.get(), settingsRepositoryProvider.get(), recorderProvider.get(), playerProvider.get(), playbackDispatcherProvider.get(), recordingsDirectoryProvider.get(), modelManagerProvider.get(), diskSpaceProvider.get(), sessionManagerProvider.get(), playbackCacheManagerProvider.get());
  }

  public static RecordingViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<RecordingRepository> repositoryProvider,
      Provider<SettingsDataSource> settingsRepositoryProvider,
      Provider<AudioRecorder> recorderProvider, Provider<AudioPlayer> playerProvider,
      Provider<CoroutineDispatcher> playbackDispatcherProvider,
      Provider<File> recordingsDirectoryProvider, Provider<ModelManager> modelManagerProvider,
      Provider<DiskSpaceProvider> diskSpaceProvider,
      Provider<RecordingSessionManager> sessionManagerProvider,
      Provider<PlaybackCacheManager> playbackCacheManagerProvider) {
    // This only stores the providers. None of them is resolved until get is called.
    return new RecordingViewModel_Factory(applicationProvider, repositoryProvider, settingsRepositoryProvider, recorderProvider, playerProvider, playbackDispatcherProvider, recordingsDirectoryProvider, modelManagerProvider, diskSpaceProvider, sessionManagerProvider, playbackCacheManagerProvider);
  }

  public static RecordingViewModel newInstance(Application application,
      RecordingRepository repository, SettingsDataSource settingsRepository, AudioRecorder recorder,
      AudioPlayer player, CoroutineDispatcher playbackDispatcher, File recordingsDirectory,
      ModelManager modelManager, DiskSpaceProvider diskSpaceProvider,
      RecordingSessionManager sessionManager, PlaybackCacheManager playbackCacheManager) {
    // The constructor receives the values in the same order that get resolved them. Adding a
    // dependency means extending the fields, the constructor, create, get and this signature
    // together.
    return new RecordingViewModel(application, repository, settingsRepository, recorder, player, playbackDispatcher, recordingsDirectory, modelManager, diskSpaceProvider, sessionManager, playbackCacheManager);
  }
}
