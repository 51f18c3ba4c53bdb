/*
 * Creates the application-level component and runs its startup hook before the superclass
 * onCreate. The ApplicationComponentManager holds a supplier that builds DaggerAppComponent with
 * an ApplicationContextModule wrapping this application. The manager builds the component on the
 * first generatedComponent() call and returns that same instance afterwards. onCreate calls inject
 * first, and inject fetches the component and calls onApplicationCreated only once.
 */
package com.selsatec.chat;

import androidx.multidex.MultiDexApplication;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;

import app.session.AppInitializer;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * GeneratedApplication - 负责创建应用组件并在 onCreate 前完成注入
 */
abstract class GeneratedApplication extends MultiDexApplication
        implements GeneratedComponentManager {

    private boolean injected = false;
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
            return DaggerAppComponent.builder()
                .applicationModule(new ApplicationContextModule(GeneratedApplication.this))
                .build();
        }
    });

    public final ApplicationComponentManager componentManager() { return componentManager; }

    protected void inject() {
        if (!injected) {
            // The flag is set before the callback runs, so a second inject call, even one made
            // from inside the callback, does nothing.
            injected = true;
            ((AppInitializer) generatedComponent())
                .onApplicationCreated((MyApplication) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate, so the component is ready before the superclass
        // setup runs.
        inject();
        super.onCreate();
    }
}
