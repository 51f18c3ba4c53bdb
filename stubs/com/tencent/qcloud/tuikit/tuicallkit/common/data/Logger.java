package com.tencent.qcloud.tuikit.tuicallkit.common.data;

import android.util.Log;

/** Stand-in for TUICallKit's logger (not served): writes to Android's log. */
public class Logger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
