/*
 * Shows the uid and email from the UserRegisterDTO carried in the launching Intent and lets the
 * user return the uid and password to the caller as a login result. onInitData fills the text
 * views only if initDataFromIntent has already set registerInfo.
 */
package com.selsatec.chat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;

import ui.StatusBars;

public class RegisterSuccessActivity extends ActivityRoot{
    private TextView uidText = null;
    private TextView emailText = null;
    private Button goButton = null;

    /**
     * May be null; onInitData and onGoButtonClick both check for that.
     */
    private UserRegisterDTO registerInfo = null;

    /**
     * Returns the uid and password from the registration data to the caller as an OK result, then
     * closes. Without registration data it closes with no result.
     */
    private void onGoButtonClick(View v){
        // 把注册得到的账号和密码作为结果返回
        if (registerInfo == null){
            finish();
            return;
        }
        Intent intent = ActivityIntents.createLoginResultIntent(this, registerInfo.getUser_uid(), registerInfo.getUser_psw());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onAfterInit() {
        // goButton is found in onInitData, which must have run before this listener is attached.
        this.goButton.setOnClickListener(v -> onGoButtonClick(v));
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        this.setContentView(R.layout.register_success);

        this.uidText = (TextView)findViewById(R.id.register_sucess_uid_text);
        this.emailText = (TextView)findViewById(R.id.register_sucess_email_text);

        // Without registration data the uid and email views keep whatever text the layout gives
        // them.
        if (this.registerInfo != null){
            this.uidText.setText(this.registerInfo.getUser_uid());
            this.emailText.setText(this.registerInfo.getUser_mail());
        }

        this.goButton = (Button)findViewById(R.id.register_success_go_btn);
    }

    @Override
    protected void initDataFromIntent() {
        this.registerInfo = ActivityIntents.parseUserRegisterDto(getIntent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The translucent status bar is set before super.onCreate runs.
        StatusBars.setTranslucentStatus(this, true);
        super.onCreate(savedInstanceState);
    }
}
