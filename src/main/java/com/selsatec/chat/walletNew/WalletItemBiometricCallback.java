/*
 * Receives the result of the biometric prompt started when a wallet row is tapped, and acts on
 * state held by WalletListActivity. Success switches to pendingAddress and clears it. An error
 * clears it, re-enables the tapped row and shows a toast unless the user cancelled. A failed match
 * only shows a toast, so the prompt can be retried.
 */
package com.selsatec.chat.walletNew;

import android.util.Log;

import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.BiometricCallback2;

class WalletItemBiometricCallback implements BiometricCallback2 {
    final WalletListActivity activity;

    WalletItemBiometricCallback(WalletListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBiometricSuccess() {
        // The null check makes a success that arrives after the pending address was cleared do
        // nothing.
        if (activity.pendingAddress != null) {
            activity.switchWallet(activity.pendingAddress);
            activity.pendingAddress = null;
        }
    }

    @Override
    public void onBiometricError(int errorCode, CharSequence errString) {
        Log.d("WalletListActivity", "生物识别失败/取消: " + errorCode + " - " + errString);
        activity.pendingAddress = null;
        // 清除防抖标志，允许重新点击
        if (activity.walletRecyclerView != null && activity.pendingPosition >= 0) {
            // The holder is null when the row is not laid out, for example after scrolling away;
            // its debounce tag then stays set.
            RecyclerView.ViewHolder holder = activity.walletRecyclerView.findViewHolderForAdapterPosition(activity.pendingPosition);
            if (holder != null) {
                holder.itemView.setTag(R.id.tag_click_debounce, false);
            }
        }
        // 用户取消（errorCode 5, 10, 13）时，不显示错误消息
        if (errorCode != BiometricPrompt.ERROR_CANCELED && errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            WidgetUtils.showToast(activity, activity.getString(R.string.biometric_authentication_error_prefix) + errString);
        }
    }

    @Override
    public void onBiometricFailed() {
        Log.d("WalletListActivity", "生物识别失败");
        // pendingAddress 保持不变，允许重试
        WidgetUtils.showToast(activity, activity.getString(R.string.biometric_authentication_failed_message));
    }
}
