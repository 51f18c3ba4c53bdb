package com.selsatec.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;

/**
 * Settings kept in SharedPreferences across restarts: the saved login (LoginInfoToSave as JSON,
 * with its wallet addresses and auto-login flag), the app-wide message tone switch, per-chat
 * mute ("message tone closed", keyed by friend uid or group id; "-1" is the world chat) and a few
 * loose flags. getLoginInfo hands out one shared instance, so a caller may change it and then
 * call saveLoginInfo(context) to store it.
 */
public final class LoginInfoStore {

    private static final String PREFS = "login_info_store";
    private static final String KEY_LOGIN_INFO = "login_info";
    private static final String KEY_MSG_TONE_OPEN = "msg_tone_open";
    private static final String KEY_TONE_CLOSED = "msg_tone_closed_";
    private static final String KEY_SHOW_NICKNAME = "show_nickname_";
    private static final String KEY_INTERNAL_USER = "internal_user_";
    private static final String KEY_FRIEND_REQ_READ_TIME = "friend_req_read_time";

    private static LoginInfoToSave loginInfo;
    private static boolean loaded;

    private LoginInfoStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- saved login ----

    /** The saved login, read once from storage; null when none was saved. */
    public static synchronized LoginInfoToSave getLoginInfo(Context context) {
        if (!loaded) {
            String json = prefs(context).getString(KEY_LOGIN_INFO, null);
            loginInfo = json == null ? null : LoginInfoToSave.fromJSON(json);
            loaded = true;
        }
        return loginInfo;
    }

    public static synchronized void saveLoginInfo(Context context, LoginInfoToSave info) {
        loginInfo = info;
        loaded = true;
        saveLoginInfo(context);
    }

    /** Stores the shared instance as it is now (or removes the saved login when there is none). */
    public static synchronized void saveLoginInfo(Context context) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (loginInfo == null) {
            e.remove(KEY_LOGIN_INFO);
        } else {
            e.putString(KEY_LOGIN_INFO, LoginInfoToSave.toJSON(loginInfo));
        }
        e.apply();
    }

    public static synchronized void setAutoLogin(Context context, boolean autoLogin) {
        LoginInfoToSave info = getLoginInfo(context);
        if (info != null) {
            info.setAutoLogin(autoLogin);
            saveLoginInfo(context);
        }
    }

    // ---- app-wide message tone ----

    public static boolean isMsgToneOpen(Context context) {
        return prefs(context).getBoolean(KEY_MSG_TONE_OPEN, true);
    }

    public static void setMsgToneOpen(Context context, boolean open) {
        prefs(context).edit().putBoolean(KEY_MSG_TONE_OPEN, open).apply();
    }

    public static boolean isSoundEnabled(Context context) {
        return isMsgToneOpen(context);
    }

    public static boolean isAlertEnabled(Context context) {
        return isMsgToneOpen(context);
    }

    public static boolean isNotificationMuted(Context context) {
        return !isMsgToneOpen(context);
    }

    // ---- per chat (friend uid / group id) ----

    public static boolean isMsgToneClosed(Context context, String chatId) {
        return prefs(context).getBoolean(KEY_TONE_CLOSED + chatId, false);
    }

    public static void setMsgToneClosed(Context context, boolean closed, String chatId) {
        prefs(context).edit().putBoolean(KEY_TONE_CLOSED + chatId, closed).apply();
    }

    public static boolean isMuted(Context context, String chatId) {
        return isMsgToneClosed(context, chatId);
    }

    public static void setMuted(Context context, boolean muted, String chatId) {
        setMsgToneClosed(context, muted, chatId);
    }

    public static boolean isSilenced(Context context, String chatId) {
        return isMsgToneClosed(context, chatId);
    }

    public static boolean isMessageToneOn(Context context, String chatId) {
        return !isMsgToneClosed(context, chatId);
    }

    public static boolean isNotifyEnabled(Context context, String chatId) {
        return !isMsgToneClosed(context, chatId);
    }

    public static boolean shouldNotify(Context context, String chatId) {
        return !isMsgToneClosed(context, chatId);
    }

    public static boolean isGroupNotifyEnabled(Context context, String chatId) {
        return !isMsgToneClosed(context, chatId);
    }

    public static boolean isShowNickname(Context context, String groupId) {
        return prefs(context).getBoolean(KEY_SHOW_NICKNAME + groupId, true);
    }

    public static boolean isInternalUser(Context context, String uid) {
        return prefs(context).getBoolean(KEY_INTERNAL_USER + uid, false);
    }

    // ---- loose values ----

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getFriendReqReadTime(Context context) {
        return prefs(context).getLong(KEY_FRIEND_REQ_READ_TIME, 0);
    }

    public static void saveFriendReqReadTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_FRIEND_REQ_READ_TIME, time).apply();
    }
}
