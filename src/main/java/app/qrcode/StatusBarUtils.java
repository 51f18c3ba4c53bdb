package app.qrcode;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 沉浸式状态栏：状态栏透明，内容铺到状态栏下，toolbar 以状态栏高度下移（顶部内边距加高）。
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /** 状态栏高度（像素），取系统的 status_bar_height 尺寸。 */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 状态栏透明（alpha 为其黑色遮罩的不透明度，0~1），toolbar 加上状态栏高度。
     */
    public static void setupToolbar(Activity activity, View toolbar, float alpha) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.argb((int) (Math.max(0f, Math.min(1f, alpha)) * 255), 0, 0, 0));
        if (toolbar == null || Boolean.TRUE.equals(toolbar.getTag(com.selsatec.chat.R.id.status_bar_adjusted))) {
            return;
        }
        // 只调整一次：标记后再调用不会叠加。
        toolbar.setTag(com.selsatec.chat.R.id.status_bar_adjusted, Boolean.TRUE);
        int statusBarHeight = getStatusBarHeight(activity);
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height += statusBarHeight;
            toolbar.setLayoutParams(lp);
        }
        toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
                toolbar.getPaddingRight(), toolbar.getPaddingBottom());
    }

    public static void setTransparentForToolbar(Activity activity, View toolbar, float alpha) {
        setupToolbar(activity, toolbar, alpha);
    }

    public static void adjustToolbar(Activity activity, View toolbar, float alpha) {
        setupToolbar(activity, toolbar, alpha);
    }
}
