/*
 * Builds and holds the app-wide singleton component, and injects SoumariApplication from it. The
 * ApplicationComponentManager gets a supplier that builds the component with an
 * ApplicationContextModule wrapping this application, and generatedComponent asks the manager for
 * it. onCreate injects before the platform's onCreate runs.
 */
package com.pelvevio.soumari;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base class that @HiltAndroidApp gives SoumariApplication: it owns the singleton component.
 */
public abstract class Hilt_SoumariApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The supplier is only a recipe, and the manager calls it when the component is first requested.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerSoumariApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_SoumariApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so the fields are set before SoumariApplication's own
    // onCreate code after its super call.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag stops a second call from injecting the same application again.
    if (!injected) {
      injected = true;
      ((SoumariApplication_GeneratedInjector) generatedComponent()).injectSoumariApplication(UnsafeCasts.<SoumariApplication>unsafeCast(this));
    }
  }
}
