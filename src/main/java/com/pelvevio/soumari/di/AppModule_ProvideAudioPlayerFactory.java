/*
 * Supplies AudioPlayer objects by taking a Context and a PlaybackCacheManager from their providers
 * and passing both to AppModule.INSTANCE.provideAudioPlayer. The constructor is private, so
 * instances come only from create. get asks both providers again on every call. The static
 * provideAudioPlayer lets a caller that already holds the two dependencies skip the providers.
 */
package com.pelvevio.soumari.di;

import android.content.Context;

import com.pelvevio.soumari.recorder.AudioPlayer;
import com.pelvevio.soumari.recorder.PlaybackCacheManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideAudioPlayerFactory implements Factory<AudioPlayer> {
  private final Provider<Context> contextProvider;

  private final Provider<PlaybackCacheManager> playbackCacheManagerProvider;

  private AppModule_ProvideAudioPlayerFactory(Provider<Context> contextProvider,
      Provider<PlaybackCacheManager> playbackCacheManagerProvider) {
    this.contextProvider = contextProvider;
    this.playbackCacheManagerProvider = playbackCacheManagerProvider;
  }

  @Override
  public AudioPlayer get() {
    // Context is resolved before the cache manager because Java evaluates arguments left to right,
    // so if the Context provider throws, the cache manager provider is never called.
    return provideAudioPlayer(contextProvider.get(), playbackCacheManagerProvider.get());
  }

  public static AppModule_ProvideAudioPlayerFactory create(Provider<Context> contextProvider,
      Provider<PlaybackCacheManager> playbackCacheManagerProvider) {
    return new AppModule_ProvideAudioPlayerFactory(contextProvider, playbackCacheManagerProvider);
  }

  public static AudioPlayer provideAudioPlayer(Context context,
      PlaybackCacheManager playbackCacheManager) {
    // checkNotNullFromProvides throws if the module returns null, so a null player fails here
    // instead of reaching an injection site.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAudioPlayer(context, playbackCacheManager));
  }
}
