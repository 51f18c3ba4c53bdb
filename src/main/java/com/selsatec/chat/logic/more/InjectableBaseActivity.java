/*
 * Injects dependencies into an activity base through a Hilt-generated component. An instance
 * initializer registers a context-available listener that calls inject(). On its first call,
 * inject() takes the lazily built component, casts it to SelectThemeActivityInjector and injects
 * this object as a SelectThemeActivity. The component manager is created once under a lock, and
 * the default ViewModel factory is wrapped by ViewModelFactories.createFactory.
 */
package com.selsatec.chat.logic.more;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.leon.funwallet.BaseActivity;

import di.SelectThemeActivityInjector;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Activity 基类，负责接入 Hilt 组件注入与默认 ViewModel Factory。
 */
abstract class InjectableBaseActivity extends BaseActivity implements GeneratedComponentManager {
    /**
     * Volatile, so the unlocked first read in componentManager() sees a fully built manager
     * published by another thread.
     */
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager activityComponentManager;
    private final Object componentManagerLock = new Object();
    /**
     * Set before injecting, so any later context callback or direct call to inject() does nothing.
     */
    private boolean injected = false;

    {
        // Runs during construction, so the listener is already registered when the activity makes
        // its context available.
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(
                new OnContextAvailableListener() {
                    @Override
                    public void onContextAvailable(Context context) {
                        inject();
                    }
                });
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    public final dagger.hilt.android.internal.managers.ActivityComponentManager componentManager() {
        // Double-checked: the lock is taken only while the manager is still null, and the second
        // check stops two threads from each creating one.
        if (activityComponentManager == null) {
            synchronized (componentManagerLock) {
                if (activityComponentManager == null) {
                    activityComponentManager = createComponentManager();
                }
            }
        }

        return activityComponentManager;
    }

    /**
     * Factory hook called once by componentManager(); an override changes which manager backs
     * generatedComponent().
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void inject() {
        if (!injected) {
            injected = true;
            ((SelectThemeActivityInjector) generatedComponent())
                    .injectSelectThemeActivity((SelectThemeActivity) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // The superclass factory is passed in for ViewModelFactories to wrap.
        return app.viewmodel.ViewModelFactories.createFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
