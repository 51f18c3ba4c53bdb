/*
 * Receives files shared into the app with ACTION_SEND or ACTION_SEND_MULTIPLE, collects their URIs
 * and hands them to the target-chooser screen. onCreate shows a loading animation, then calls
 * handleIntent to fill sharedUris, finishing when nothing arrived. If no user is logged in it
 * starts LaunchScreenActivity for result with request code 100, and onActivityResult forwards two
 * seconds after a RESULT_OK; otherwise it forwards at once. handleIntent also publishes the URI
 * list through MyApplication.sharedUris.
 */
package com.selsatec.chat.logic.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;
import java.util.List;

import app.account.AccountService;

public class ShareReceiveActivity extends AppCompatActivity {

    /**
     * Raw list of shared URIs; null until handleIntent finds a stream extra, and replaced on each
     * call.
     */
    private List sharedUris;

    private boolean isLoggedIn() {
        // 判断用户是否已登录
        if(AccountService.getInstance().isLoggedIn()){
            return true;
        }else {
            return false;
        }
    }

    private void forwardSharedFiles() {
        // 将文件转发到目标 Activity
        ArrayList copy = new ArrayList(this.sharedUris);
        Intent intent = ActivityIntents.getTargetChooseIntentWithFiles(this, 6, null, null, null, null, null, null, copy);

        for (Uri uri : (ArrayList<Uri>)copy) { // 显式转换
            // addFlags ORs the flag in, so repeating it on each pass changes nothing after the
            // first; it lets the started activity read the URIs.
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(intent);
        // Finishing removes this pass-through screen so Back does not return to the spinner.
        finish();
    }

    private void forwardAfterLogin(){
        forwardSharedFiles();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Both branches need a MIME type; an intent without one leaves sharedUris as it was (null
        // on first launch), so it ends in the empty check below.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // 处理单个文件
            Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (sharedUri != null) {
                sharedUris = new ArrayList<>();
                sharedUris.add(sharedUri);

            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // 处理多个文件
            sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        // MyApplication.sharedUris is set even when sharedUris is null or empty.
        MyApplication.sharedUris = sharedUris;
        // 确保 sharedUris 有数据
        if (sharedUris == null || sharedUris.isEmpty()) {
            // onCreate detects this finish() through isFinishing() and stops there.
            Toast.makeText(this, "未接收到文件", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理返回结果
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("","requestCodeaa::"+requestCode+"resultCodebb::"+resultCode);

        // 100 is the request code used to start LaunchScreenActivity in onCreate. A login that does
        // not return RESULT_OK finishes this activity.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // A main-looper handler makes the delayed forward run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // 延迟 2000ms 后执行的代码
                forwardAfterLogin();
            }, 2000); // 延迟 2000ms
        } else if (requestCode == 100) {
            // Covers cancel and every other result code returned for the login request.
            finish();
        }

    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receive);

        ImageView imageView = (ImageView) findViewById(R.id.widget_progress_dialog_img);
        Animation animation = AnimationUtils.loadAnimation(ShareReceiveActivity.this, R.anim.widget_loading_big1);
        imageView.startAnimation(animation);

        // 获取分享的文件
        Intent intent = getIntent();
        handleIntent(intent);
        // 没有收到文件时已经结束
        if (isFinishing()) {
            // Returning here keeps a screen that is already finishing from starting the login or
            // chooser activity.
            return;
        }


        // 检查用户是否已登录
        boolean loggedIn = isLoggedIn();
        Log.e("","isLoggedIn::"+loggedIn);
        if (!loggedIn) {
            // 如果未登录，跳转到登录界面
            Intent loginIntent = new Intent(this, LaunchScreenActivity.class);
            loginIntent.putExtra("isFromShare", true);
            // The outcome comes back to onActivityResult under the same request code 100.
            startActivityForResult(loginIntent, 100);
        } else {
            // 如果已登录，直接转发文件
            forwardSharedFiles();
        }
    }


}
