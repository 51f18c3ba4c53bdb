/*
 * Shows the first-run privacy agreement screen over a video background drawn edge to edge behind
 * transparent system bars. Tapping continue stores isFirstUse=false in the preferences file of the
 * same name, opens the help guide and finishes. The agreement text gets two recoloured, clickable
 * phrases, each found by lastIndexOf in the privacy_tips string and each opening a web page
 * through an ACTION_VIEW intent. Hilt injection into this activity is done by
 * InjectableBaseActivity.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.VideoBackgroundView;
import com.selsatec.chat.R;

import ui.StatusBars;

public class SplashPrivacyAgreementActivity extends InjectableBaseActivity {

    private Button continueButton;
    private TextView privacyTextView;

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calling super first lets the base class run injection before the rest of this method.
        super.onCreate(savedInstanceState);

        // 设置全屏和状态栏
        StatusBars.setTranslucentStatus(this, true);
        StatusBars.setTranslucentNavigation(this, true);

        // 设置窗口背景透明
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 设置系统UI可见性标志
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // These flags let the content lay out under the status and navigation bars, which the two
        // colour calls below make transparent.
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);

        // 设置状态栏和导航栏颜色为透明
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // 设置内容视图
        setContentView(R.layout.activity_splash_privacy_agreement);

        // 初始化控件
        continueButton = findViewById(R.id.button_continue);
        privacyTextView = findViewById(R.id.privacy_tag);

        // 初始化视频背景
        VideoBackgroundView videoBackgroundView = findViewById(R.id.video_background);
        // The layout may lack the video view, so every step on it is guarded by this check.
        if (videoBackgroundView != null) {
            // 确保视频背景在最底层
            ViewGroup parent = (ViewGroup) videoBackgroundView.getParent();
            if (parent != null) {
                // Whatever bringChildToFront does, the removal and re-add at index 0 that follow
                // leave the view first among its siblings, so it is drawn beneath them.
                parent.bringChildToFront(videoBackgroundView);
                parent.removeView(videoBackgroundView);
                parent.addView(videoBackgroundView, 0);
            }

            // 确保视频背景填充整个屏幕
            ViewGroup.LayoutParams params = videoBackgroundView.getLayoutParams();
            // Both dimensions are set to MATCH_PARENT, and setLayoutParams applies the change and
            // requests a new layout.
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                videoBackgroundView.setLayoutParams(params);
            }

            // Posting defers playback to a later main-thread pass, when the view is attached and
            // the layout changes above can take effect.
            videoBackgroundView.post(new Runnable() {
                @Override
                public void run() {
                    videoBackgroundView.copyAssetToCacheAndPlay(SplashPrivacyAgreementActivity.this, "row/video_ini.mp4");
                }
            });
        }

        // 设置继续按钮点击事件
        continueButton.setOnClickListener(view -> {
            // 设置是否第一次使用为false
            getSharedPreferences("isFirstUse", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("isFirstUse", false)
                    .commit();

            // 跳转到首次运行的引导页 (the first-run guide; its last page opens the login page)
            Intent intent = com.selsatec.chat.utils.ActivityIntents.getHelpIntent(SplashPrivacyAgreementActivity.this, 1, false);
            // commit() above writes synchronously, so the first-use flag is saved before the guide
            // starts.
            startActivity(intent);
            // Finishing removes the agreement screen so Back from the guide does not return here.
            finish();
        });

        // 处理隐私政策文本
        String privacyTips = getString(R.string.privacy_tips);
        String privacyTipsPolicy = getString(R.string.privacy_tips_policy);
        String privacyTipsService = getString(R.string.privacy_tips_service);
        // lastIndexOf picks the last occurrence if a phrase appears more than once; -1 means the
        // phrase is absent, and its colour and click spans are then skipped.
        int policyStart = privacyTips.lastIndexOf(privacyTipsPolicy);
        int serviceStart = privacyTips.lastIndexOf(privacyTipsService);
        // Both phrases use the same colour resource.
        int policyColor = getColor(R.color.setting_backup_tips_colr);
        int serviceColor = getColor(R.color.setting_backup_tips_colr);

        SpannableString spannableString = new SpannableString(privacyTips);

        // 设置颜色
        if (policyStart != -1) {
            // The span covers the phrase only. For example, policyStart = 10 and a length of 6 styles
            // characters 10 to 15.
            spannableString.setSpan(new ForegroundColorSpan(policyColor), policyStart, policyStart + privacyTipsPolicy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        // Same rule as the policy span: the range covers only the service phrase, from its last
        // occurrence.
        if (serviceStart != -1) {
            spannableString.setSpan(new ForegroundColorSpan(serviceColor), serviceStart, serviceStart + privacyTipsService.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // 设置部分字符串加超链接
        ClickableSpan privacyPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://www.privacy-terms.example/general-5");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Not calling super skips ClickableSpan's default link colour and underline, so
                // the ForegroundColorSpan colour set above stays visible without an underline.
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan serviceCLick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://www.privacy-terms.example/general-5-1");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        // 设置超链接
        if (policyStart != -1) {
            // The ranges match the colour spans, so the tappable area is exactly the recoloured
            // text.
            spannableString.setSpan(privacyPolicyClick, policyStart, policyStart + privacyTipsPolicy.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        if (serviceStart != -1) {
            spannableString.setSpan(serviceCLick, serviceStart, serviceStart + privacyTipsService.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // 设置TextView内容
        privacyTextView.setText(spannableString);
        // LinkMovementMethod routes taps to the ClickableSpans; without it their onClick is never
        // called.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass.
        super.onDestroy();
    }

    private void openUrl(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        // NEW_TASK opens the viewer in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
