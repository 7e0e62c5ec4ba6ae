/*
 * Holds the name of the class used as RecordingViewModel's lazy key in the binding.
 */
package com.pelvevio.soumari.ui;

public final class RecordingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RecordingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.pelvevio.soumari.ui.RecordingViewModel";
}
