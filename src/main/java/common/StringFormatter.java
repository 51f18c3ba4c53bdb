package common;

import android.content.Context;

/** A string resource with its format arguments filled in (the call screen's hints). */
public class StringFormatter {

    public static String format(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }
}
