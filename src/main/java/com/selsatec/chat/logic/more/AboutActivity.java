/*
 * Shows an About screen. onInitData sets the layout, looks up the buttons and fills the version
 * label, and onAfterInit then attaches the click handlers. onAfterInit must run after onInitData,
 * because its listeners are set on the button fields that onInitData assigns. The terms and
 * privacy buttons open a locale-dependent page in the browser through openUrl. The mail button
 * opens SendMailActivity, and the three social buttons all start the same plain-text share
 * chooser.
 */
package com.selsatec.chat.logic.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.sns_friend.SendMailActivity;
import com.selsatec.chat.utils.AppUtils;

public class AboutActivity extends ActivityRoot {

    private Button termsButton = null;
    private Button privacyButton = null;
    private Button websiteButton = null;
    private Button mailButton = null;

    private Button facebookButton = null;
    private Button twitterButton = null;
    private Button tumblrButton = null;

    private TextView versionView = null;

    @Override
    protected void onInitData(Bundle savedInstanceState) {

        titleBarId = R.id.main_about_titleBar;

        this.setContentView(R.layout.main_about);

        termsButton = (Button) findViewById(R.id.main_about_terms_conditions);
        privacyButton = (Button) findViewById(R.id.main_about_privacy_policy);
        facebookButton = (Button) findViewById(R.id.main_about_facebook);
        twitterButton = (Button) findViewById(R.id.main_about_twitter);
        tumblrButton = (Button) findViewById(R.id.main_about_tumblr);
        websiteButton = (Button) findViewById(R.id.main_about_official_website);
        mailButton = (Button) findViewById(R.id.main_about_mail);
        versionView = (TextView) findViewById(R.id.main_about_versionView);
        // The version label shows the full user-agent string from LoginHelper rather than a bare
        // version number.
        versionView.setText(LoginHelper.buildUserAgent(this));
        setTitle(R.string.main_about_title);
    }

    @Override
    protected void onAfterInit() {

        mailButton.setOnClickListener(v -> openMail(v));

        // Terms and conditions
        termsButton.setOnClickListener(v -> openTerms(v));

        // Privacy policy
        privacyButton.setOnClickListener(v -> openPrivacy(v));

        // Official website
        websiteButton.setOnClickListener(v -> openWebsite(v));

        // All three social buttons share one handler, so each opens the same generic chooser
        // rather than one tied to its network.
        facebookButton.setOnClickListener(v -> shareApp(v));
        twitterButton.setOnClickListener(v -> shareApp(v));
        tumblrButton.setOnClickListener(v -> shareApp(v));
    }

    private void openMail(View v) {
        Intent intent = new Intent(this, SendMailActivity.class);
        startActivity(intent);
    }

    private void openTerms(View v) {
        // Chinese locales get the _cn variant of the page; every other locale gets the default
        // one.
        String url = AppUtils.isChineseLocale() ?
                "https://data.example/clause/agreement_cn.html" :
                "https://data.example/clause/agreement.html";

        openUrl(url, getResString(R.string.main_about_terms_conditions), true);
    }

    private void openPrivacy(View v) {
        String url = AppUtils.isChineseLocale() ?
                "https://data.example/clause/privacy_cn.html" :
                "https://data.example/clause/privacy.html";

        openUrl(url, getResString(R.string.main_about_privacy_policy), true);
    }

    private void openWebsite(View v) {
        String url = "";

        openUrl(url, getResString(R.string.main_about_official_website), false);
    }

    private void shareApp(View v) {
        // ACTION_SEND with text/plain lets any installed app that accepts plain text receive it.
        // createChooser makes the picker appear each time instead of reusing a default app.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "The email subject text");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Choose Share Client"));
    }

    /**
     * The page opens in the browser, as the app's other links do; the title and back flag have no
     * part in a browser page. An empty URL opens nothing.
     */
    private void openUrl(String url, String title, boolean back)
    {
        if (!url.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }


}
