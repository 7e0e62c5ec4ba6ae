/*
 * Supplies the AudioRecorder from AppModule.INSTANCE.provideAudioRecorder, which takes no inputs,
 * so every caller of create shares one factory object.
 */
package com.pelvevio.soumari.di;

import com.pelvevio.soumari.recorder.AudioRecorder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideAudioRecorderFactory implements Factory<AudioRecorder> {
  @Override
  public AudioRecorder get() {
    return provideAudioRecorder();
  }

  public static AppModule_ProvideAudioRecorderFactory create() {
    // The holder class is initialised only on first use, which gives one lazily built factory
    // without explicit locking.
    return InstanceHolder.INSTANCE;
  }

  public static AudioRecorder provideAudioRecorder() {
    // A null recorder from the module throws here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAudioRecorder());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideAudioRecorderFactory INSTANCE = new AppModule_ProvideAudioRecorderFactory();
  }
}
