/*
 * Base class for ReceiveRedEnvelopeActivity that adds Hilt field injection on top of BaseActivity.
 * The constructor registers a context-available listener that calls injectOnce during onCreate.
 * injectOnce asks componentManager for the activity component, created once on first use, and
 * passes this activity to ReceiveRedEnvelopeInjector.inject. getDefaultViewModelProviderFactory
 * returns the factory ViewModelFactories builds around the default one.
 */
package com.selsatec.chat.walletNew;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.leon.funwallet.BaseActivity;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

abstract class ReceiveRedEnvelopeBaseActivity extends BaseActivity implements GeneratedComponentManager {
  private volatile dagger.hilt.android.internal.managers.ActivityComponentManager componentManager;
  
  private final Object componentLock = new Object();
  
  private boolean injected = false;
  
  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
          @Override
          public void onContextAvailable(Context context) {
            ReceiveRedEnvelopeBaseActivity.this.injectOnce();
          }
        });
  }
  
  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }
  
  /**
   * Lazily creates the manager with double-checked locking. The volatile read avoids locking after
   * the first call, and the inner check stops a second creation by a racing thread.
   */
  public final dagger.hilt.android.internal.managers.ActivityComponentManager componentManager() {
    if (this.componentManager == null)
      synchronized (this.componentLock) {
        if (this.componentManager == null)
          this.componentManager = createComponentManager(); 
      }  
    return this.componentManager;
  }
  
  protected dagger.hilt.android.internal.managers.ActivityComponentManager createComponentManager() {
    return new dagger.hilt.android.internal.managers.ActivityComponentManager(this);
  }
  
  /**
   * Runs inject at most once per instance. This object must be a ReceiveRedEnvelopeActivity and
   * the component a ReceiveRedEnvelopeInjector, or the casts throw.
   */
  protected void injectOnce() {
    if (!this.injected) {
      this.injected = true;
      ((ReceiveRedEnvelopeInjector)generatedComponent()).inject((ReceiveRedEnvelopeActivity)UnsafeCasts.unsafeCast(this));
    } 
  }
  
  ReceiveRedEnvelopeBaseActivity() {
    registerContextListener();
  }
  
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return app.viewmodel.ViewModelFactories.createFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
