/*
 * Callback for one IM long-connection login attempt, built by LoginHelper.login with the prepared
 * login packet and the caller's activity, user id, token and observer. If the packet fails to go
 * out, it shows an error toast and hides the connect dialog. If it goes out, it shows that dialog,
 * attaches a timeout observer to it and registers a result observer with the app's IM events. The
 * result observer hides the dialog. On code 0 it notifies the caller's observer, starts the TUI
 * login and refreshes credentials on a new thread; any other code shows an error alert.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import app.s3.CredentialsManager;

import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import app.transport.SendEngine;

class ImLoginTask extends SendEngine.SocketCallback {
    /**
     * Kept so the timeout alert's retry can repeat exactly the same login.
     */
    final String userId;
    final String token;
    final Observer observer;
    final Activity activity;

    final String getString(int resId) {
        return activity.getResources().getString(resId);
    }

    /**
     * 登陆信息发送后的回调。
     *
     * @param pCode 0 表示登陆信息已成功发出
     */
    @Override
    protected void onLoginSent(int pCode) {
        // 登陆信息发送失败，直接Socket就没连上
        if(pCode != 0) {
            WidgetUtils.showToast(this.activity, "socket长连接失败，请检查您的网络！", WidgetUtils.ToastType.ERROR);
            // 隐藏连接服务器的等待进度条对话框
            ConnectServerDialog.getInstance(activity).setShowing(false);
        }
        // 登陆信息已发送成功，登陆结果由下面的回调处理
        else {
            /** 超时未收到登录结果时的提示 */
            Observer socketTimeoutChecker = new ConnectTimeoutObserver(this);

            Observer finishObserver = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // The progress dialog is hidden only while the activity lives, but the result
                    // below is handled either way.
                    if(LoginHelper.isActivityAlive(activity)) {
                        // 隐藏socket连接（即登陆聊天服务器）的正在处理状态的对话框
                        ConnectServerDialog.getInstance(activity).setShowing(false);
                    }

                    // arg must be an Integer result code; 0 means logged in, and any other value
                    // is shown in the alert, e.g. 401 gives "Connected to chat server
                    // failure(401)".
                    int errorCode = ((Integer) arg).intValue();
                    if (errorCode == 0) {
                        // The caller's observer gets null arguments and is notified only on
                        // success.
                        if(observer != null)
                            observer.update(null, null);
                        LoginHelper.startTuiLogin();

                        new Thread(() -> forceRefreshCredentials()).start();
                    } else {
                        if(LoginHelper.isActivityAlive(activity)) {
                            AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(activity).setCancelable(false)
                                    .setTitle(R.string.general_error)
                                    .setMessage("Connected to chat server failure(" + errorCode + ")")
                                    .setPositiveButton(R.string.general_ok, null);
                            builder.show();
                        }
                    }
                }


                /**
                 * 从凭证管理器中强制刷新一次凭证。
                 */
                private static void forceRefreshCredentials() {
                    CredentialsManager credentialsManager = CredentialsManager.getInstance();
                    credentialsManager.forceRefresh();
                }
            };

            // 显示socket连接（即登陆聊天服务器）的正在处理状态的对话框
            ConnectServerDialog.getInstance(activity).setShowing(true);
            ConnectServerDialog.getInstance(activity).setTimeoutObserver(socketTimeoutChecker);
            // Socket登陆层需要的回调处理对象。
            MyApplication.getApplication(activity).getCoreManager().getImEvents().setConnectObserver(finishObserver);

            Log.d(LoginHelper.logTag, "登陆IM长连接服务器的指令已成功发出！");
        }
    }

    /**
     * session goes to SendEngine.SocketCallback; the other arguments are kept for the callbacks
     * and the retry.
     */
    ImLoginTask(PLoginInfo session, Activity activity, String id, String token, Observer observer) {
        super(session);

        this.activity = activity;
        this.userId = id;
        this.token = token;
        this.observer = observer;
    }
}
