/*
 * Receives success, error or rejected-attempt results from a biometric prompt.
 */
package com.leon.funwallet.widget;

public interface BiometricCallback {
    void onBiometricSuccess();
    void onBiometricError(int errorCode, CharSequence errString);
    void onBiometricFailed();
}
