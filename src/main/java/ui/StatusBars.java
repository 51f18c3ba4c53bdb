/*
 * Static helpers that turn on an activity window's translucent status and navigation bar flags and
 * switch the light status bar appearance on or off.
 */
package ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public abstract class StatusBars {

    // show 参数未使用，总是开启透明导航栏
    public static void setTranslucentNavigation(Activity activity, boolean show) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static void setLightStatusBar(Activity activity){
        // setSystemUiVisibility replaces the whole flag set, so any other system UI flags set
        // earlier on the decor view are cleared.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void clearLightStatusBar(Activity activity){
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag, not only the light
        // status bar.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // show 参数未使用，总是开启透明状态栏
    public static void setTranslucentStatus(Activity activity, boolean show) {
        int mask=WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Passing the flag as both value and mask sets only that bit and leaves the other window
        // flags as they were.
        activity.getWindow().setFlags(mask, mask);
    }
}
