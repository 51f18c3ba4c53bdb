package com.tencent.qcloud.tuicore.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/** Stand-in for TUICore's screen helper (not served): dp to px. */
public class ScreenUtil {
    public static int dip2px(float dp) {
        return Math.round(dp2px(dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static float dp2px(float dp, DisplayMetrics metrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
