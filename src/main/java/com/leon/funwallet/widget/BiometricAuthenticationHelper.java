/*
 * Wraps the AndroidX biometric prompt for an activity: the constructor builds the prompt with a
 * main-thread executor and a listener that forwards errors, rejected attempts and success to an
 * optional BiometricCallback, then builds the prompt info once. startAuthentication shows the
 * prompt with that fixed info. When device credentials are allowed as a fallback, no cancel button
 * is set, since the library rejects a negative button alongside credential fallback. Static checks
 * report whether strong biometrics, or biometrics plus device credential, can be used now.
 */
package com.leon.funwallet.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.leon.funwallet.R;

import java.util.concurrent.Executor;

@RequiresApi(api = Build.VERSION_CODES.P)
public class BiometricAuthenticationHelper {

    private final Activity activity;
    private final BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private final BiometricCallback callback;
    /**
     * Fixed at construction; picks credential fallback or a cancel button.
     */
    private final boolean allowDeviceCredential;

    public BiometricAuthenticationHelper(Activity activity, BiometricCallback callback) {
        this(activity, callback, true);
    }

    public BiometricAuthenticationHelper(Activity activity, BiometricCallback callback, boolean allowDeviceCredential) {
        this.activity = activity;
        this.callback = callback;
        this.allowDeviceCredential = allowDeviceCredential;

        // Callbacks run on the main thread, so implementations may update views directly.
        Executor executor = ContextCompat.getMainExecutor(activity);

        // The cast throws ClassCastException unless the activity is a FragmentActivity, which the
        // prompt needs to host its fragment.
        biometricPrompt = new BiometricPrompt((FragmentActivity) activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // With a null callback, every outcome is dropped.
                        if (callback != null) {
                            callback.onBiometricError(errorCode, errString);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Signals one rejected attempt, such as an unrecognized finger; the prompt
                        // stays open, unlike the error path.
                        super.onAuthenticationFailed();
                        if (callback != null) {
                            callback.onBiometricFailed();
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        if (callback != null) {
                            callback.onBiometricSuccess();
                        }
                    }
                });

        // Runs after the fields are assigned because it reads activity and allowDeviceCredential.
        buildPromptInfo();
    }

    private void buildPromptInfo() {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.biometric_authentication_title))
                .setSubtitle(activity.getString(R.string.biometric_authentication_prompt));

        if (allowDeviceCredential) {
            // API 30 and later take an authenticator bitmask; below that, only the deprecated flag
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG |
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL
                );
            } else {
                builder.setDeviceCredentialAllowed(true);
            }
        } else {
            builder.setNegativeButtonText(activity.getString(R.string.button_cancle));
        }

        promptInfo = builder.build();
    }

    public static boolean isBiometricAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        // Asks about strong biometrics only, so a device with just weak sensors reports
        // unavailable.
        int canAuthenticate = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        );
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean isBiometricOrCredentialAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        // Older devices match the deprecated device credential flag used by the prompt.
        int canAuthenticate = biometricManager.canAuthenticate(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                        : BiometricManager.Authenticators.BIOMETRIC_WEAK) |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
        );
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public void startAuthentication() {
        // Results arrive later through the callback; each call reuses the same prompt info.
        biometricPrompt.authenticate(promptInfo);
    }
}
