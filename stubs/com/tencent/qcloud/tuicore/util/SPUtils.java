package com.tencent.qcloud.tuicore.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.qcloud.tuicore.TUILogin;

/** Stand-in for TUICore's preferences helper (not served): one SharedPreferences file per name. */
public class SPUtils {
    private final SharedPreferences preferences;

    private SPUtils(String name) {
        preferences = TUILogin.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }
}
