/*
 * Gives this activity Hilt field injection. The constructor registers a context listener that
 * calls injectActivity once a context is available. injectActivity gets the generated component
 * from an ActivityComponentManager that is built lazily under double-checked locking, then injects
 * the SplashPrivacyAgreementActivity instance through the PrivacyAgreementListener entry point.
 * The injected flag limits injection to one run per instance, and the default view-model factory
 * is replaced by one built from this activity and the superclass factory.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.BaseActivity;

import callsettings.PrivacyAgreementListener;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * 带有Hilt注入功能的基础Activity
 */
abstract class InjectableBaseActivity extends BaseActivity implements GeneratedComponentManager {

    /**
     * Built on first use by getComponentManager; volatile so that a thread reading it as non-null
     * also sees a fully constructed object under double-checked locking.
     */
    private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    /**
     * Set by injectActivity so that a repeated context-available callback does not inject a second
     * time.
     */
    private boolean injected = false;

    InjectableBaseActivity() {
        // Registered before onCreate; androidx dispatches these listeners early in
        // ComponentActivity.onCreate, so injected fields are set before subclass code that follows
        // super.onCreate.
        registerContextListener();
    }

    private void registerContextListener() {
        // 注册Context监听器，确保在Context可用时进行注入
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                injectActivity();
            }
        });
    }

    public final dagger.hilt.android.internal.managers.ActivityComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                // The second check inside the lock stops two threads that both saw null from
                // building two managers.
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Override point through which a subclass can supply a different manager.
     */
    protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
        return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
    }

    protected void injectActivity() {
        if (!injected) {
            // The flag is set before inject runs, so it is already true even if the injection
            // throws.
            injected = true;
            // The first call to generatedComponent builds the component through the manager; the
            // cast requires the component to implement PrivacyAgreementListener.
            PrivacyAgreementListener componentEntryPoint = (PrivacyAgreementListener) generatedComponent();
            // The result of UnsafeCasts.unsafeCast(this) is cast to SplashPrivacyAgreementActivity; a result of any
            // other type throws ClassCastException.
            SplashPrivacyAgreementActivity activity = (SplashPrivacyAgreementActivity) UnsafeCasts.unsafeCast(this);
            componentEntryPoint.inject(activity);
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Passes this activity and the superclass factory to ViewModelFactories; the factory it
        // returns replaces the default one.
        return app.viewmodel.ViewModelFactories.createFactory(
                this, super.getDefaultViewModelProviderFactory());
    }
}
