/*
 * Exposes KeyModule.provide as a Boolean factory. Because it needs no inputs, create always
 * returns the one shared instance in InstanceHolder.
 */
package com.pelvevio.soumari.ui;

import dagger.internal.Factory;

public final class RecordingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive true returned by provide is boxed to Boolean here.
    return provide();
  }

  public static RecordingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder is loaded lazily on first use.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordingViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RecordingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
