/*
 * Builds a PlaybackCacheManager straight from its constructor, given a Context from the provider,
 * with no module method in between.
 */
package com.pelvevio.soumari.recorder;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlaybackCacheManager_Factory implements Factory<PlaybackCacheManager> {
  private final Provider<Context> contextProvider;

  private PlaybackCacheManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaybackCacheManager get() {
    // The Context is fetched anew on every call.
    return newInstance(contextProvider.get());
  }

  public static PlaybackCacheManager_Factory create(Provider<Context> contextProvider) {
    return new PlaybackCacheManager_Factory(contextProvider);
  }

  public static PlaybackCacheManager newInstance(Context context) {
    // Calls the constructor directly, so there is no null check: a constructor cannot return null.
    return new PlaybackCacheManager(context);
  }
}
