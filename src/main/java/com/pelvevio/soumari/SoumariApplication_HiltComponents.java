package com.pelvevio.soumari;

import com.pelvevio.soumari.di.AppModule;
import com.pelvevio.soumari.recorder.RecordingService_GeneratedInjector;
import com.pelvevio.soumari.ui.RecordingViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * A class containing each component in Hilt. Useful if you need to access the subcomponent builder
 * classes (such as the builder for {@link ActivityComponent}).
 */
public final class SoumariApplication_HiltComponents {
  /**
   * Only a holder for the nested component types; never instantiated.
   */
  private SoumariApplication_HiltComponents() {}

  /**
   * A component whose lifetime is the life of the application.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          SoumariApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          SoumariApplication_HiltComponents.ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements SoumariApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * A module that binds the subcomponent builder classes from {@link ActivityRetainedC} to the
   * {@link SingletonC} component.
   */
  @Module(
      subcomponents = SoumariApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Lets Hilt ask for the generic ActivityRetainedComponentBuilder through SingletonC's entry
     * point and get ActivityRetainedC.Builder. Without this binding, Dagger reports a missing
     * binding.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(
        SoumariApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * A module that binds the subcomponent builder classes from {@link ServiceC} to the
   * {@link SingletonC} component.
   */
  @Module(
      subcomponents = SoumariApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Gives ServiceComponentManager ServiceC.Builder through SingletonC's entry point. This is the
     * path by which RecordingService gets injected.
     */
    @Binds
    ServiceComponentBuilder bind(SoumariApplication_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * A component whose lifetime is the life of the service.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements RecordingService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * ServiceC adds no modules, so RecordingService can only receive bindings reachable from
     * SingletonC. The builder must extend ServiceComponentBuilder for the binding in
     * ServiceCBuilderModule to type-check.
     */
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of a retained activity.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          RecordingViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Must extend ActivityRetainedComponentBuilder, or the @Binds in
    // ActivityRetainedCBuilderModule no longer compiles. One instance of this component outlives
    // activity recreation.
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * A module that binds the subcomponent builder classes from {@link ViewModelC} to the
   * {@link ActivityRetainedC} component.
   */
  @Module(
      subcomponents = SoumariApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * ViewModelC hangs off ActivityRetainedC, not ActivityC. View models therefore cannot depend
     * on activity-scoped bindings, only on retained and singleton ones.
     */
    @Binds
    ViewModelComponentBuilder bind(
        SoumariApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * A module that binds the subcomponent builder classes from {@link ActivityC} to the
   * {@link ActivityRetainedC} component.
   */
  @Module(
      subcomponents = SoumariApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * ActivityC is a child of ActivityRetainedC. The activity can reach retained bindings, but
     * retained bindings cannot reach activity ones.
     */
    @Binds
    ActivityComponentBuilder bind(SoumariApplication_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * A component whose lifetime is the life of a view model.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          RecordingViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // The @Binds in ViewModelCBuilderModule depends on this subtype. RecordingViewModel's binds
    // module is installed here, while its key module sits one level up in ActivityRetainedC.
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the activity.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // MainActivity's component manager gets this builder through the
    // ActivityComponentBuilderEntryPoint that ActivityRetainedC implements.
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * A module that binds the subcomponent builder classes from {@link ViewC} to the
   * {@link ActivityC} component.
   */
  @Module(
      subcomponents = SoumariApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * ViewC is a child of ActivityC, so views injected here see activity bindings but never
     * fragment bindings.
     */
    @Binds
    ViewComponentBuilder bind(SoumariApplication_HiltComponents.ViewC.Builder builder);
  }

  /**
   * A module that binds the subcomponent builder classes from {@link FragmentC} to the
   * {@link ActivityC} component.
   */
  @Module(
      subcomponents = SoumariApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * FragmentC is a child of ActivityC. It implements no generated injector of its own and only
     * serves Hilt's entry points.
     */
    @Binds
    FragmentComponentBuilder bind(SoumariApplication_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * A component whose lifetime is the life of a view inside a fragment.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * This component installs no modules. Its bindings all come from FragmentC and the components
     * above it.
     */
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the fragment.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A module that binds the subcomponent builder classes from {@link ViewWithFragmentC} to the
   * {@link FragmentC} component.
   */
  @Module(
      subcomponents = SoumariApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * ViewWithFragmentC is a child of FragmentC. A view inside a fragment thus sees fragment
     * bindings, which a plain ViewC does not.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(
        SoumariApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * A component whose lifetime is the life of the view.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }
}
