/*
 * Styles a moments screen's custom title bar and the window's status bar in two modes. The
 * standard mode uses the theme background colour, a shadow line, a visible title and icons chosen
 * by night mode. The immersive mode pads the bar below the status bar, makes both transparent,
 * hides the title and uses white icons. Each public entry point sets the status bar first and then
 * configures the back button and one right button, either camera or interaction, or hides the
 * right side. The class also turns dp sizes into pixels for callers that lay content out around
 * the bar.
 */
package app.moments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.qrcode.StatusBarUtils;

import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

/**
 * 标题栏配置辅助类
 */
public abstract class TitleBarHelper {

    /**
     * The flags are rebuilt from scratch, so each call replaces whatever visibility flags the
     * decor view had. The layout flags let content extend under the status bar, and the light flag
     * switches status icons to dark. A null activity or window leaves everything unchanged.
     */
    private static void applySystemUiFlags(Activity activity, boolean lightStatusBar) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (lightStatusBar) {
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // 在亮色模式下添加浅色状态栏标志
            systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(systemUiFlags);
    }

    private static int getCameraIcon(Activity activity, boolean isWhiteIcon) {
        // A white icon is used whenever one is requested; otherwise day mode gets the dark icon
        // and night mode the white one.
        if (isWhiteIcon) {
            return R.drawable.ic_moments_camera_white;
        } else {
            // 根据系统主题选择图标
            boolean lightMode = isLightMode(activity);
            return lightMode ? R.drawable.ic_moments_camera_dark : R.drawable.ic_moments_camera_white;
        }
    }

    /**
     * 获取互动图标
     */
    private static int getInteractionIcon(Activity activity, boolean isWhiteIcon) {
        // Picks the icon the same way as the camera icon: white on request, otherwise dark in day
        // mode and white in night mode.
        if (isWhiteIcon) {
            return R.drawable.ic_moments_interaction_white;
        } else {
            // 根据系统主题选择图标
            boolean lightMode = isLightMode(activity);
            return lightMode ? R.drawable.ic_moments_interaction_dark : R.drawable.ic_moments_interaction_white;
        }
    }

    /**
     * 获取标题栏总高度（包含状态栏高度）
     */
    public static int getTitleBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // Status bar pixels plus the 50dp bar body; for example, at density 2 with a 48px status
        // bar this gives 48 + 100 = 148.
        return StatusBarUtils.getStatusBarHeight(activity) + WidgetUtils.dip2px(activity, 50);
    }

    /**
     * 根据是否显示互动按钮返回对应的像素尺寸
     */
    public static int getTitleBarWidth(Activity activity, boolean hasInteraction) {
        // Uses 220dp when the interaction button is shown and 153dp otherwise; at density 3 that
        // is 660 or 459 pixels.
        return WidgetUtils.dip2px(activity, hasInteraction ? 220 : 153);
    }

    /**
     * 隐藏所有右侧按钮
     */
    private static void hideRightButtons(CustomeTitleBar titleBar) {
        if (titleBar == null) {
            return;
        }

        // Both the right layout and its general button are hidden, so no right-side control stays
        // visible.
        View rightBtnLayout = titleBar.getRightBtnLayout();
        if (rightBtnLayout != null) {
            rightBtnLayout.setVisibility(View.GONE);
        }

        View rightGeneralButton = titleBar.getRightGeneralButton();
        if (rightGeneralButton != null) {
            rightGeneralButton.setVisibility(View.GONE);
        }
    }

    /**
     * 检测是否为亮色模式
     */
    private static boolean isLightMode(Activity activity) {
        // Masking keeps only the night bits of uiMode, so anything other than an explicit night
        // setting, including undefined, counts as light mode.
        int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The order is status bar transparency first, then bar and main layout backgrounds, hidden
     * titles, a white back button and finally a white camera button. Null arguments do nothing.
     */
    public static void makeTitleBarTransparent(Activity activity, CustomeTitleBar titleBar) {
        if (activity == null || titleBar == null) {
            return;
        }

        // 设置状态栏透明
        setStatusBarTransparent(activity);

        // 设置标题栏背景透明
        titleBar.setBackgroundColor(Color.TRANSPARENT);

        // 设置主布局背景透明
        View mainLayout = titleBar.getMainLayout();
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // 隐藏阴影线
        titleBar.setBottomShadowLineVisible(false);

        // 隐藏标题文字
        View titleView = titleBar.getTitleView();
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }

        View leftTitleView = titleBar.getTitleViewLeft();
        if (leftTitleView != null) {
            leftTitleView.setVisibility(View.GONE);
        }

        // 设置返回按钮为白色图标
        View backButton = titleBar.setupLeftBackButton(R.drawable.ic_browser_back_white);
        if (backButton != null) {
            backButton.setBackgroundResource(R.drawable.ic_browser_back_white);
        }

        // 设置相机按钮为白色图标
        setupCameraButton(activity, titleBar, true);
    }

    /**
     * Applies the same transparent steps as makeTitleBarTransparent, but the right side shows a
     * white interaction button or nothing instead of the camera.
     */
    public static void makeTitleBarTransparentWithOption(Activity activity, CustomeTitleBar titleBar, boolean hasInteraction) {
        if (activity == null || titleBar == null) {
            return;
        }

        // 设置状态栏透明
        setStatusBarTransparent(activity);

        // 设置标题栏背景透明
        titleBar.setBackgroundColor(Color.TRANSPARENT);

        // 设置主布局背景透明
        View mainLayout = titleBar.getMainLayout();
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // 隐藏阴影线
        titleBar.setBottomShadowLineVisible(false);

        // 隐藏标题文字
        View titleView = titleBar.getTitleView();
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }

        View leftTitleView = titleBar.getTitleViewLeft();
        if (leftTitleView != null) {
            leftTitleView.setVisibility(View.GONE);
        }

        // 设置返回按钮为白色图标
        View backButton = titleBar.setupLeftBackButton(R.drawable.ic_browser_back_white);
        if (backButton != null) {
            backButton.setBackgroundResource(R.drawable.ic_browser_back_white);
        }

        // 根据参数设置右侧按钮
        if (hasInteraction) {
            // 设置互动按钮为白色图标
            setupInteractionButton(activity, titleBar, true);
        } else {
            // 隐藏所有右侧按钮
            hideRightButtons(titleBar);
        }
    }

    /**
     * If the title bar gives back no button, the method returns before touching visibility, so the
     * right side keeps its previous state. Otherwise it shows the right views, uses the icon as
     * background and sizes the button to 28dp with a 16dp right margin.
     */
    private static void setupCameraButton(Activity activity, CustomeTitleBar titleBar, boolean isWhiteIcon) {
        int imgResId = getCameraIcon(activity, isWhiteIcon);
        Button cameraButton = titleBar.setupRightButton(imgResId);
        if (cameraButton == null) {
            return;
        }

        showRightButtons(titleBar);
        cameraButton.setBackgroundResource(imgResId);

        // 设置按钮大小和边距
        sizeButton(activity, cameraButton, 16);
    }

    private static void setupInteractionButton(Activity activity, CustomeTitleBar titleBar, boolean isWhiteIcon) {
        int imgResId = getInteractionIcon(activity, isWhiteIcon);
        Button interactionButton = titleBar.setupRightButton(imgResId);
        if (interactionButton == null) {
            return;
        }

        showRightButtons(titleBar);
        interactionButton.setBackgroundResource(imgResId);

        // 设置按钮描述文本
        interactionButton.setContentDescription(activity.getString(R.string.moments_interaction_list_title));

        // 设置按钮大小和边距
        sizeButton(activity, interactionButton, 16);
    }

    public static void setupTitleBarWithBackOption(Activity activity, CustomeTitleBar titleBar, CharSequence title, boolean hasInteraction) {
        // 判断是否显示互动消息按钮
        if (hasInteraction) {
            // 显示互动消息图标，使用标准样式（非白色）
            setupTitleBar(activity, titleBar, title);
            setupInteractionButton(activity, titleBar, false);
        } else {
            // 不显示互动消息图标，调用标准样式方法
            setupTitleBar(activity, titleBar, title);
            hideRightButtons(titleBar);
        }
    }

    private static boolean isLightStatusBar(Activity activity) {
        return isLightMode(activity);
    }

    /**
     * Turns on status bar drawing, then pads the bar's top by the status bar height. The layout
     * flags let content extend under the status bar, so this padding keeps the back and right
     * buttons below it. The transparent styling runs last.
     */
    public static void setupImmersiveTitleBarWithOption(Activity activity, CustomeTitleBar titleBar, boolean hasInteraction) {
        if (activity == null || titleBar == null) {
            return;
        }

        // 确保状态栏可以绘制
        enableStatusBarDrawing(activity);

        // 隐藏阴影线
        titleBar.setBottomShadowLineVisible(false);

        // 设置顶部padding
        int topPadding = StatusBarUtils.getStatusBarHeight(activity);
        // Only the top padding changes; the left, right and bottom padding keep their current
        // values.
        titleBar.setPadding(
                titleBar.getPaddingLeft(),
                topPadding,
                titleBar.getPaddingRight(),
                titleBar.getPaddingBottom()
        );

        // 透明样式
        makeTitleBarTransparentWithOption(activity, titleBar, hasInteraction);
    }

    /**
     * Follows the same sequence as setupImmersiveTitleBarWithOption, but always ends with the
     * white camera button.
     */
    public static void setupImmersiveTitleBar(Activity activity, CustomeTitleBar titleBar) {
        if (activity == null || titleBar == null) {
            return;
        }

        // 确保状态栏可以绘制
        enableStatusBarDrawing(activity);

        // 隐藏阴影线
        titleBar.setBottomShadowLineVisible(false);

        // 设置顶部padding
        int topPadding = StatusBarUtils.getStatusBarHeight(activity);
        titleBar.setPadding(
                titleBar.getPaddingLeft(),
                topPadding,  // 顶部padding为状态栏高度
                titleBar.getPaddingRight(),
                titleBar.getPaddingBottom()
        );

        // 透明样式
        makeTitleBarTransparent(activity, titleBar);
    }

    public static void setupTitleBar(Activity activity, CustomeTitleBar titleBar, CharSequence title) {
        if (activity == null || titleBar == null) {
            return;
        }

        // 设置状态栏
        setStatusBarThemeColor(activity);

        // This colour is the same one setStatusBarThemeColor gives the status bar, so the two
        // blend into one band.
        int bgColor = ContextCompat.getColor(activity, R.color.common_widget_title_bg_color);

        // 设置标题栏背景
        titleBar.setBackgroundColor(bgColor);

        // 设置主布局背景
        View mainLayout = titleBar.getMainLayout();
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(bgColor);
        }

        // 启用阴影线
        titleBar.setBottomShadowLineVisible(true);

        // 设置标题
        TextView titleView = titleBar.getTitleView();
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            titleView.setTextColor(ContextCompat.getColor(activity, R.color.common_title_bar));
        }

        // 隐藏左侧标题
        View leftTitleView = titleBar.getTitleViewLeft();
        if (leftTitleView != null) {
            leftTitleView.setVisibility(View.GONE);
        }

        // 设置返回按钮
        View backButton = titleBar.setupLeftBackButton(R.drawable.ic_browser_back);
        if (backButton != null) {
            backButton.setBackgroundResource(R.drawable.ic_browser_back);
        }

        // 设置相机按钮
        setupCameraButton(activity, titleBar, false);
    }

    /**
     * On Android the translucent flag overrides the status bar colour, and the draws-backgrounds
     * flag is needed for setStatusBarColor to take effect. Clearing the first and adding the
     * second lets later colour calls work. The light flag is left off here.
     */
    public static void enableStatusBarDrawing(Activity activity) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // 清除透明状态栏标志，允许系统绘制状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 添加可绘制状态栏标志
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 设置默认的系统UI标志
        applySystemUiFlags(activity, false);
    }

    private static void setStatusBarTransparent(Activity activity) {
        applySystemUiFlags(activity, false);
        // A transparent colour together with the layout flags lets the content behind show
        // through. With the light flag off, the status icons stay light.
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    private static void setStatusBarThemeColor(Activity activity) {
        boolean lightStatusBar = isLightStatusBar(activity);
        // In day mode the light flag gives dark status icons that stay readable on the theme
        // background; night mode keeps light icons.
        applySystemUiFlags(activity, lightStatusBar);

        int bgColor = ContextCompat.getColor(activity, R.color.common_widget_title_bg_color);
        activity.getWindow().setStatusBarColor(bgColor);
    }

    private static void showRightButtons(CustomeTitleBar titleBar) {
        if (titleBar == null) {
            return;
        }

        View rightBtnLayout = titleBar.getRightBtnLayout();
        if (rightBtnLayout != null) {
            rightBtnLayout.setVisibility(View.VISIBLE);
        }

        View rightGeneralButton = titleBar.getRightGeneralButton();
        if (rightGeneralButton != null) {
            rightGeneralButton.setVisibility(View.VISIBLE);
        }
    }

    private static void sizeButton(Activity activity, Button button, int rightMarginDp) {
        // The button becomes a 28dp square with the given right margin; at density 2 that is 56px
        // with a 32px margin for 16dp.
        int btnSize = WidgetUtils.dip2px(activity, 28);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        // A button without layout params is left unsized.
        if (params == null) {
            return;
        }

        params.width = btnSize;
        params.height = btnSize;
        // The margin is set only when the parent's params support margins; width and height are
        // applied either way.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).rightMargin = WidgetUtils.dip2px(activity, rightMarginDp);
        }

        button.setLayoutParams(params);
    }
}
