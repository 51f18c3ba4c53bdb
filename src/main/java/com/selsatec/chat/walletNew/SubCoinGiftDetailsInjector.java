/*
 * Lets the activity component inject fields into a SubCoinGiftDetailsActivity.
 */
package com.selsatec.chat.walletNew;

public interface SubCoinGiftDetailsInjector {
  void inject(SubCoinGiftDetailsActivity activity);
}
