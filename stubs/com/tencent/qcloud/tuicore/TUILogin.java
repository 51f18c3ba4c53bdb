package com.tencent.qcloud.tuicore;

import android.app.ActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.qcloud.tuicore.interfaces.TUICallback;

/**
 * Stand-in for Tencent's TUICore login (a sign-in service that can't be had here; not served).
 * It keeps who is logged in: login needs a user id and a user signature, logout clears them.
 * Like the real kit it knows the application context without being given it.
 */
public class TUILogin {
    private static Context appContext;
    private static String userId;
    private static String userSig;

    public static Context getAppContext() {
        if (appContext == null) {
            appContext = ActivityThread.currentApplication();
        }
        return appContext;
    }

    public static void login(Context context, int sdkAppId, String userId, String userSig, TUICallback callback) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userSig)) {
            if (callback != null) callback.onError(-1, "userId and userSig are required");
            return;
        }
        TUILogin.userId = userId;
        TUILogin.userSig = userSig;
        if (callback != null) callback.onSuccess();
    }

    public static void logout(TUICallback callback) {
        userId = null;
        userSig = null;
        if (callback != null) callback.onSuccess();
    }

    public static boolean isUserLogined() {
        return userId != null;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getLoginUser() {
        return userId;
    }
}
