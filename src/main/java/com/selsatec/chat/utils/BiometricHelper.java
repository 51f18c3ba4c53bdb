/*
 * Wraps an AndroidX BiometricPrompt for one Activity and forwards its results to a
 * BiometricCallback2. The constructor creates the prompt with the main-thread executor, so the
 * success, error and failed callbacks run on the main thread, and then builds the PromptInfo once.
 * authenticate simply shows that prompt. Whether a device PIN, pattern or password may stand in
 * for biometrics is fixed at construction time.
 */
package com.selsatec.chat.utils;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.selsatec.chat.R;

import java.util.concurrent.Executor;

public class BiometricHelper {
    private final Activity activity;
    private final BiometricCallback2 callback;
    private BiometricPrompt.PromptInfo promptInfo;
    private final BiometricPrompt prompt;
    /**
     * Read only by buildPromptInfo, where it decides between allowing device credentials and
     * showing a cancel button.
     */
    private final boolean allowDeviceCredential;

    public BiometricHelper(Activity activity, BiometricCallback2 callback) {
        // Defaults to allowing device credentials.
        this(activity, callback, true);
    }

    /**
     * @param allowDeviceCredential 是否允许设备凭据（PIN/图案）认证
     */
    public BiometricHelper(Activity activity, BiometricCallback2 callback,
                           boolean allowDeviceCredential) {
        this.activity = activity;
        this.callback = callback;
        this.allowDeviceCredential = allowDeviceCredential;

        Executor executor = ContextCompat.getMainExecutor(activity);
        // The Activity must be a FragmentActivity, otherwise this cast throws ClassCastException.
        this.prompt = new BiometricPrompt((FragmentActivity) activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                     @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        if (callback != null) {
                            // Terminal outcome, which also covers the user cancelling or pressing
                            // the negative button; the prompt is gone afterwards.
                            callback.onBiometricError(errorCode, errString);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        if (callback != null) {
                            // A single unrecognized attempt; the prompt stays open, so this may
                            // fire several times before success or error.
                            callback.onBiometricFailed();
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        if (callback != null) {
                            callback.onBiometricSuccess();
                        }
                    }
                });

        buildPromptInfo();
    }

    private void buildPromptInfo() {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_authentication_title))
                .setSubtitle(activity.getString(R.string.biometric_authentication_prompt));
        // BiometricPrompt rejects a PromptInfo that has neither device credentials allowed nor a
        // negative button, so exactly one of the two is set on every path.
        if (allowDeviceCredential) {
            // API 30+ 用 setAllowedAuthenticators；低版本用 setDeviceCredentialAllowed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                builder.setDeviceCredentialAllowed(true);
            }
        } else {
            builder.setNegativeButtonText(activity.getString(R.string.general_cancel));
        }
        this.promptInfo = builder.build();
    }

    public void authenticate() {
        prompt.authenticate(promptInfo);
    }
}
