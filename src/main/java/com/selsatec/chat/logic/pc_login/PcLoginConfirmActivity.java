/*
 * Shows a confirmation screen for a PC login QR code. onCreate reads the code from an intent extra
 * and derives its scene value; if none is found it shows an error toast and finishes at once,
 * otherwise it fills the labels, showing only a masked scene. A login tap checks for a local user
 * token, sets the submitting flag, disables both buttons and sends scene, code and token on an
 * AsyncHttpTask. Both task callbacks clear the flag, enable the buttons again and pass the reply
 * to handleLoginResult, which either returns RESULT_OK and finishes or shows an error alert chosen
 * from the reply's code or message.
 */
package com.selsatec.chat.logic.pc_login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.PcLoginConfirmResult;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

/**
 * PC 扫码登录确认页。
 */
public class PcLoginConfirmActivity extends AppCompatActivity {
    /**
     * Raw QR text from the intent; after onCreate it is never null, and it is empty when the extra
     * is missing.
     */
    private String qrCode;
    private String scene;
    /**
     * True while a confirm request is in flight; the success and failure callbacks both reset it.
     */
    private boolean submitting;

    private TextView descriptionView;
    private TextView sourceView;
    private TextView sceneView;
    private TextView statusView;
    private Button loginButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_login_confirm);

        qrCode = getIntent() != null
                ? getIntent().getStringExtra("__pc_login_qrcode__")
                : null;
        // Normalizing to an empty string makes parseSceneFromQrCode return null, so a missing
        // extra ends in the invalid-code toast.
        if (qrCode == null) {
            qrCode = "";
        }

        scene = parseSceneFromQrCode(qrCode);
        if (TextUtils.isEmpty(scene)) {
            WidgetUtils.showToast(this, getString(R.string.pc_login_confirm_invalid_qrcode), WidgetUtils.ToastType.ERROR);
            // Returning here skips the view lookups and listener setup, so no click handler can
            // run with null views.
            finish();
            return;
        }

        descriptionView = findViewById(R.id.pc_login_confirm_description);
        sourceView = findViewById(R.id.pc_login_confirm_source);
        sceneView = findViewById(R.id.pc_login_confirm_scene);
        statusView = findViewById(R.id.pc_login_confirm_status);
        loginButton = findViewById(R.id.pc_login_confirm_btn_login);
        cancelButton = findViewById(R.id.pc_login_confirm_btn_cancel);

        descriptionView.setText(getString(R.string.pc_login_confirm_description));
        sourceView.setText(getString(R.string.pc_login_confirm_source_label,
                getString(R.string.pc_login_confirm_source_pc)));
        // The scene is masked for display, so for example "abcdefghij" is shown as "abcd****ghij".
        sceneView.setText(getString(R.string.pc_login_confirm_scene_label, maskSecret(scene)));
        statusView.setText(getString(R.string.pc_login_confirm_status_waiting));

        loginButton.setOnClickListener(this::onLoginClicked);
        cancelButton.setOnClickListener(this::onCancel);
    }

    private void onLoginClicked(View view) {
        // Taps while a request is pending are ignored, so only one confirm call runs at a time.
        if (submitting) {
            return;
        }
        MyApplication app = MyApplication.getInstance();
        if (app == null || app.getCoreManager() == null) {
            WidgetUtils.showAlert(this, getString(R.string.general_error),
                    getString(R.string.pc_login_confirm_missing_token));
            return;
        }
        final UserEntity userEntity = app.getCoreManager().getLocalUserInfo();
        // A user with no token gets the same alert as a missing core manager, and no request is
        // sent.
        if (userEntity == null || TextUtils.isEmpty(userEntity.getToken())) {
            WidgetUtils.showAlert(this, getString(R.string.general_error),
                    getString(R.string.pc_login_confirm_missing_token));
            return;
        }

        // The flag and the disabled buttons are set before the task starts and undone only in its
        // callbacks.
        submitting = true;
        setButtonsEnabled(false);
        statusView.setText(getString(R.string.pc_login_confirm_status_submitting));

        new AsyncHttpTask(this, false) {
            protected DataFromServer fetchLoginResult(Void... params) {
                // Runs on the task's background thread; the token comes from the final userEntity
                // captured above.
                return HttpRestHelper.confirmPcLoginFromServer(scene, qrCode, userEntity.getToken());
            }

            @Override
            protected void onPostExecuteImpl(Object result) {
                submitting = false;
                setButtonsEnabled(true);
                handleLoginResult(result, false);
            }

            @Override
            protected void onPostExecuteFailed(Object result) {
                submitting = false;
                setButtonsEnabled(true);
                // The true flag lets handleLoginResult show the network error text when the reply
                // cannot be parsed.
                handleLoginResult(result, true);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // doInBackground only forwards to fetchLoginResult, whose DataFromServer becomes
                // the result passed to the callbacks.
                return fetchLoginResult((Void[]) objects);
            }
        }.execute(new Void[0]);
    }

    private void handleLoginResult(Object result, boolean networkError) {
        PcLoginConfirmResult loginResult = parseResult(result);
        if (loginResult == null) {
            showFailure(networkError
                    ? getString(R.string.network_error_tips)
                    : getString(R.string.pc_login_confirm_submit_failed));
            return;
        }

        // Success requires both flags; a successful reply that is not confirmed falls through to
        // the code checks below.
        if (loginResult.isSuccess() && loginResult.isConfirmed()) {
            statusView.setText(getString(R.string.pc_login_confirm_status_success));
            WidgetUtils.showToast(this, getString(R.string.pc_login_confirm_success), WidgetUtils.ToastType.INFO);
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        String code = loginResult.getCode();
        String message = loginResult.getMessage();
        // Codes are compared ignoring case, EXPIRED is checked before INVALID_TOKEN, then the
        // server's message is used, then a generic failure text.
        if ("EXPIRED".equalsIgnoreCase(code)) {
            showFailure(getString(R.string.pc_login_confirm_expired_tip));
            return;
        }
        if ("INVALID_TOKEN".equalsIgnoreCase(code)) {
            showFailure(getString(R.string.pc_login_confirm_invalid_token_tip));
            return;
        }
        if (!TextUtils.isEmpty(message)) {
            showFailure(message);
            return;
        }
        showFailure(getString(R.string.pc_login_confirm_submit_failed));
    }

    private PcLoginConfirmResult parseResult(Object result) {
        // The task hands over the server's whole reply; the result is its value.
        if (result instanceof DataFromServer) result = ((DataFromServer) result).getReturnValue();
        if (result == null) {
            return null;
        }
        // Any non-null value is turned into text with String.valueOf before the helper parses it.
        return HttpRestHelper.parsePcLoginConfirmFromServer(String.valueOf(result));
    }

    /**
     * The page stays open with the status set to failed; the buttons were already enabled again,
     * so the user can retry.
     */
    private void showFailure(String message) {
        statusView.setText(getString(R.string.pc_login_confirm_status_failed));
        WidgetUtils.showAlert(this, getString(R.string.general_error), message);
    }

    private void setButtonsEnabled(boolean enabled) {
        if (loginButton != null) {
            loginButton.setEnabled(enabled);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
    }

    /**
     * Returns the scene for a URI with scheme "pigeon" and host "pc-login" (both matched ignoring
     * case), or for plain text holding "scene=". Otherwise it returns null, which onCreate treats
     * as an invalid code.
     */
    private String parseSceneFromQrCode(String qrCode) {
        if (TextUtils.isEmpty(qrCode)) {
            return null;
        }
        String trimmed = qrCode.trim();
        try {
            Uri uri = Uri.parse(trimmed);
            // String.valueOf turns a null scheme or host into "null", which fails the match
            // instead of throwing.
            if ("pigeon".equalsIgnoreCase(String.valueOf(uri.getScheme()))
                    && "pc-login".equalsIgnoreCase(String.valueOf(uri.getHost()))) {
                // The raw, undecoded query value is tried first; getQueryParameter, which decodes
                // percent escapes, is used only when the raw lookup finds nothing.
                String rawScene = extractQueryValue(trimmed, "scene");
                if (!TextUtils.isEmpty(rawScene)) {
                    return rawScene;
                }
                String uriScene = uri.getQueryParameter("scene");
                if (!TextUtils.isEmpty(uriScene)) {
                    return uriScene.trim();
                }
            }
        } catch (Exception e) {
            // Parse errors are only logged; control falls through to the plain-text check below.
            Log.w("PcLoginConfirmActivity", "parseSceneFromQrCode failed", e);
        }
        // Only for text without "://": everything after the first "scene=" is kept, so "id
        // scene=abc&x=1" gives "abc&x=1".
        if (!trimmed.contains("://") && trimmed.contains("scene=")) {
            return trimmed.substring(trimmed.indexOf("scene=") + 6).trim();
        }
        return null;
    }

    private String extractQueryValue(String qrCode, String key) {
        int queryStart = qrCode.indexOf('?');
        if (queryStart < 0 || queryStart >= qrCode.length() - 1) {
            return null;
        }
        String query = qrCode.substring(queryStart + 1);
        String prefix = key + "=";
        int start = query.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        String value = query.substring(start + prefix.length());
        int end = value.indexOf('&');
        if (end >= 0) {
            value = value.substring(0, end);
        }
        int fragmentIndex = value.indexOf('#');
        if (fragmentIndex >= 0) {
            value = value.substring(0, fragmentIndex);
        }
        return TextUtils.isEmpty(value) ? null : value.trim();
    }

    private String maskSecret(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // Values of eight characters or fewer are shown unchanged; longer ones keep their first
        // four and last four characters around "****".
        if (value.length() <= 8) {
            return value;
        }
        return value.substring(0, 4) + "****" + value.substring(value.length() - 4);
    }

    private void onCancel(View view) {
        // No result is set, so the caller receives the activity's default canceled result.
        finish();
    }
}
