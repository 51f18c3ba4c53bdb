/*
 * Lets the activity component inject fields into a ReceiveRedEnvelopeActivity.
 */
package com.selsatec.chat.walletNew;

public interface ReceiveRedEnvelopeInjector {
  void inject(ReceiveRedEnvelopeActivity activity);
}
