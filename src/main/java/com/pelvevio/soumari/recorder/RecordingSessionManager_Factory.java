/*
 * Builds a RecordingSessionManager around an AudioRecorder taken from its provider, by calling the
 * constructor directly without a module method.
 */
package com.pelvevio.soumari.recorder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RecordingSessionManager_Factory implements Factory<RecordingSessionManager> {
  private final Provider<AudioRecorder> recorderProvider;

  private RecordingSessionManager_Factory(Provider<AudioRecorder> recorderProvider) {
    this.recorderProvider = recorderProvider;
  }

  @Override
  public RecordingSessionManager get() {
    // Each get asks the provider for a recorder, so whether sessions share one recorder depends on
    // what that provider returns.
    return newInstance(recorderProvider.get());
  }

  public static RecordingSessionManager_Factory create(Provider<AudioRecorder> recorderProvider) {
    return new RecordingSessionManager_Factory(recorderProvider);
  }

  public static RecordingSessionManager newInstance(AudioRecorder recorder) {
    // No null check is needed here, because the result comes from a constructor.
    return new RecordingSessionManager(recorder);
  }
}
