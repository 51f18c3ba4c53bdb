/*
 * Collects a subject and a required message body and hands them to a mail app through a chooser,
 * addressed to the send_mail_address string. All the work happens in the send button's listener,
 * which onInitData sets up. The screen closes only once the chooser has started.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

/**
 * 给我们写邮件（关于页面的“联系我们”）：填写主题和内容，交给系统邮件应用发到客服邮箱。
 */
public class SendMailActivity extends ActivityRoot {

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.send_mail_title_bar;
        setContentView(R.layout.send_mail_activity);
        setTitle(R.string.send_mail_title);
        EditText subject = findViewById(R.id.send_mail_subject);
        EditText content = findViewById(R.id.send_mail_content);
        findViewById(R.id.send_mail_send).setOnClickListener(v -> {
            String body = content.getText().toString().trim();
            // Only the trimmed body is required. A blank subject is still sent, as an empty
            // subject extra.
            if (TextUtils.isEmpty(body)) {
                content.setError(getString(R.string.send_mail_content_empty));
                return;
            }
            // ACTION_SENDTO with a mailto: URI limits the candidates to apps that handle mailto
            // links.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.send_mail_address)))
                    .putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString().trim())
                    .putExtra(Intent.EXTRA_TEXT, body);
            // If starting the chooser throws, a toast is shown and the screen stays open with its
            // text, so the user can try again.
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.send_mail_title)));
                finish();
            } catch (Exception e) {
                Toast.makeText(this, R.string.send_mail_no_app, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
