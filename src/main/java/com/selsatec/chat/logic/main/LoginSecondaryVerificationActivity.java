package com.selsatec.chat.logic.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.network.http.HttpRestHelper;

/**
 * Second-password check at login. LoginHelper starts it when the login reply says the account has
 * a second password; the user, the token and the observer for the IM login come from LoginHelper.
 * The entered password is checked by the server (registerWallet); code 1 goes on to the IM login,
 * any other reply leaves the page open for another try.
 */
public class LoginSecondaryVerificationActivity extends BaseActivity {

    private String uid;
    private String token;
    private String walletAddress;
    private String deviceName;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_secondary_verification);
        uid = getIntent().getStringExtra("user_uid");
        token = getIntent().getStringExtra("user_token");
        walletAddress = getIntent().getStringExtra("user_walletaddress");
        deviceName = getIntent().getStringExtra("deviceName");
        passwordEdit = findViewById(R.id.second_login_verify_password);
        Button submit = findViewById(R.id.second_login_verify_submit);
        submit.setOnClickListener(v -> verify());
    }

    private void verify() {
        final String password = String.valueOf(passwordEdit.getText()).trim();
        if (TextUtils.isEmpty(password)) {
            WidgetUtils.showToast(this, R.string.second_login_verify_empty, WidgetUtils.ToastType.WARN);
            return;
        }
        new AsyncHttpTask(this) {
            @Override
            protected Object requestServer(Object... params) {
                return HttpRestHelper.registerWallet(password, walletAddress, deviceName, uid);
            }

            @Override
            protected void onSuccess(Object result) {
                if ("1".equals(String.valueOf(result))) {
                    LoginHelper.login(LoginSecondaryVerificationActivity.this, uid, token, LoginHelper.loginObserver);
                } else {
                    passwordEdit.setText("");
                    WidgetUtils.showToast(LoginSecondaryVerificationActivity.this,
                            R.string.second_login_verify_wrong, WidgetUtils.ToastType.ERROR);
                }
            }
        }.execute();
    }
}
