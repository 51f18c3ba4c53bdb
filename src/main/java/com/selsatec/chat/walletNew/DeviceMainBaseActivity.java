package com.selsatec.chat.walletNew;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.ActivityRoot;

import o4.b_2;
import o4.d_2;

/**
 * Hilt base for DeviceMainActivity. It creates the component manager lazily and injects exactly
 * once, when the context becomes available.
 */
abstract class DeviceMainBaseActivity extends ActivityRoot implements b_2 {
  private volatile dagger.hilt.android.internal.managers.a_2 componentManager;
  
  private final Object componentLock = new Object();
  
  private boolean injected = false;
  
  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
          @Override
          public void onContextAvailable(Context param1Context) {
            DeviceMainBaseActivity.this.injectOnce();
          }
        });
  }
  
  /**
   * Double-checked locking. The volatile field ensures other threads see a fully built manager.
   */
  public final dagger.hilt.android.internal.managers.a_2 componentManager() {
    if (this.componentManager == null)
      synchronized (this.componentLock) {
        if (this.componentManager == null)
          this.componentManager = createComponentManager(); 
      }  
    return this.componentManager;
  }
  
  protected dagger.hilt.android.internal.managers.a_2 createComponentManager() {
    return new dagger.hilt.android.internal.managers.a_2(this);
  }
  
  protected void injectOnce() {
    // The flag stops a second inject if the context listener fires again.
    if (!this.injected) {
      this.injected = true;
      ((DeviceMainInjector)i()).inject((DeviceMainActivity)d_2.a(this));
    } 
  }
  
  @Override
  public final Object i() {
    return componentManager().i();
  }
  
  /**
   * Registered in the constructor so injection happens during ComponentActivity.onCreate, before
   * subclass code after super.onCreate.
   */
  DeviceMainBaseActivity() {
    registerContextListener();
  }
  
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return m4.a_2.a(this, super.getDefaultViewModelProviderFactory());
  }
}
