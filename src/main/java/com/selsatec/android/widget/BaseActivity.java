/*
 * Gives every screen one base class with shortcuts: several names that return the activity itself,
 * several that read a string resource, and several that reach the IM session manager and its
 * current user. Each alias is a one-line delegate. The string group ends in getString, the manager
 * group ends in getCoreManager, and the user group ends in getLocalUserInfo. Changing that one
 * target changes every alias in its group at once.
 */
package com.selsatec.android.widget;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.chat.MyApplication;

import app.session.ImSessionManager;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * Activity基类：所有界面共用的资源、自身引用和IM核心的取用方法。
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** 本Activity实例（供内部类和回调取用） */
    public BaseActivity self() {
        // All four of these methods return this, so callers of any of them get the identical
        // object.
        return this;
    }

    public BaseActivity getThisActivity() {
        return this;
    }

    public BaseActivity getActivity() {
        return this;
    }

    public BaseActivity getActivityContext() {
        return this;
    }

    /** 取字符串资源 */
    public String getResString(int resId) {
        return getString(resId);
    }

    public String getStringById(int resId) {
        return getString(resId);
    }

    public String getStringRes(int resId) {
        return getString(resId);
    }

    public String getResourceString(int resId) {
        return getString(resId);
    }

    public String getResourceText(int resId) {
        return getString(resId);
    }

    public String resString(int resId) {
        return getString(resId);
    }

    public String getStr(int resId) {
        return getString(resId);
    }

    /** 取带格式参数的字符串资源 */
    public String getFormattedText(int resId, Object... args) {
        // args fill the format placeholders of the resource in order, as with the platform
        // getString(int, Object...).
        return getString(resId, args);
    }

    /** IM核心管理器 */
    public ImSessionManager getCoreManager() {
        // The manager is looked up through the application singleton on each call rather than
        // cached, so every alias below sees whatever manager the application holds at that moment.
        return MyApplication.getInstance().getCoreManager();
    }

    public ImSessionManager getAppCore() {
        return getCoreManager();
    }

    public ImSessionManager getCore() {
        return getCoreManager();
    }

    public ImSessionManager getApp() {
        return getCoreManager();
    }

    public ImSessionManager getLocalIMData() {
        return getCoreManager();
    }

    public ImSessionManager getSessionManager() {
        return getCoreManager();
    }

    /** 当前登录用户 */
    public UserEntity getLocalUserInfo() {
        // The user is read from the manager at call time, so the three user getters always return
        // the same object for a given moment.
        return getCoreManager().getCurrentUser();
    }

    public UserEntity getLocalUser() {
        return getLocalUserInfo();
    }

    public UserEntity getCurrentUser() {
        return getLocalUserInfo();
    }
}
