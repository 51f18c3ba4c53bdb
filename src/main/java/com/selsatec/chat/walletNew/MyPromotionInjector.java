/*
 * Lets the activity component inject fields into a MyPromotionActivity.
 */
package com.selsatec.chat.walletNew;

public interface MyPromotionInjector {
  void inject(MyPromotionActivity activity);
}
