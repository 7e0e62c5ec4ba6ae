/*
 * Injection entry point for MainActivity, implemented by the Hilt activity-scoped component
 * ActivityC.
 */
package com.pelvevio.soumari;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
