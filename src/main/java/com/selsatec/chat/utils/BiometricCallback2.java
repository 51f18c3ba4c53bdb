/*
 * Receives the three outcomes of a biometric prompt from BiometricHelper.
 */
package com.selsatec.chat.utils;

public interface BiometricCallback2 {
    void onBiometricSuccess();
    void onBiometricError(int errorCode, CharSequence message);
    void onBiometricFailed();
}
