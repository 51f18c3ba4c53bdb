/*
 * Lets the activity component inject fields into a DeviceMainActivity.
 */
package com.selsatec.chat.walletNew;

public interface DeviceMainInjector {
  void inject(DeviceMainActivity activity);
}
