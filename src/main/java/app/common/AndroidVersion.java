/*
 * Static checks on the platform level: support is always reported, and a version suffix is
 * produced only from Android Q upward.
 */
package app.common;

import android.os.Build;

public abstract class AndroidVersion {
    /**
     * 判断当前版本是否支持该App
     *
     * @return 始终为 true
     */
    public static boolean isSupported() {
        return true;
    }

    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static String getVersionSuffix() {
        // For example SDK 30 gives "-A30"; below Q the suffix is empty.
        return isAndroidQ() ? "-A" + Build.VERSION.SDK_INT : "";
    }
}
