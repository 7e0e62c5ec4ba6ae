/*
 * Injection entry point for SoumariApplication, implemented by the Hilt application-wide component
 * SingletonC.
 */
package com.pelvevio.soumari;

public interface SoumariApplication_GeneratedInjector {
  void injectSoumariApplication(SoumariApplication soumariApplication);
}
