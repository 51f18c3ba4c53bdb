package com.leon.funwallet.tokenSupport;

import android.os.SystemClock;

/** Guards against a second tap within half a second. */
public class DoubleUtils {
    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long now = SystemClock.uptimeMillis();
        boolean fast = lastClickTime != 0 && now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }
}
