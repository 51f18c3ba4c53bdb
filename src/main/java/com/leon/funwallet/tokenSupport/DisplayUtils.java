/*
 * Returns the width and height in pixels from the context's resource display metrics as a Point.
 */
package com.leon.funwallet.tokenSupport;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/** Screen size in pixels. */
public class DisplayUtils {
    public static Point getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
