/*
 * Holds RecordingViewModel's class name, used as the key-set entry's lazy map key.
 */
package com.pelvevio.soumari.ui;

public final class RecordingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RecordingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.pelvevio.soumari.ui.RecordingViewModel";
}
