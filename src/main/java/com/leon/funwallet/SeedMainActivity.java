package com.leon.funwallet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.leon.funwallet.widget.BiometricAuthenticationHelper;
import com.leon.funwallet.widget.BiometricCallback;

/**
 * Seed backup start: tells the user to keep the words secret; "Show" asks for the biometric or
 * device-credential check (where the device has one) and then opens SeedSubActivity (words and QR).
 */
public class SeedMainActivity extends BaseActivity implements BiometricCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seed_main);
        toolbar();
        setTitle(getString(R.string.seed_backup_title));
        findViewById(R.id.seed_show_button).setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && BiometricAuthenticationHelper.isBiometricOrCredentialAvailable(this)) {
                new BiometricAuthenticationHelper(this, this).startAuthentication();
            } else {
                onBiometricSuccess();
            }
        });
    }

    @Override
    public void onBiometricSuccess() {
        startActivity(new Intent(this, SeedSubActivity.class));
    }

    @Override
    public void onBiometricError(int errorCode, CharSequence errString) {
        Toast.makeText(this, errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBiometricFailed() {
        Toast.makeText(this, R.string.authentication_error, Toast.LENGTH_SHORT).show();
    }
}
