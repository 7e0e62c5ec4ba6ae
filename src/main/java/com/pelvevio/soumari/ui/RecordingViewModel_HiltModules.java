/*
 * Registers RecordingViewModel in the ViewModel multibinding maps. BindsModule adds the instance
 * under a lazy class key, and KeyModule adds a matching entry to the key set, marked with
 * HiltViewModelMap.KeySet.
 */
package com.pelvevio.soumari.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingViewModel_HiltModules {
  private RecordingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds adds no code of its own: the RecordingViewModel instance is used as the ViewModel
     * value, and the lazy class key stands for the class by name.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(RecordingViewModel.class)
    public abstract ViewModel binds(RecordingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This entry sits under the same class key as the binding above.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(RecordingViewModel.class)
    public static boolean provide() {
      // Only the key carries meaning here. The value is always true.
      return true;
    }
  }
}
