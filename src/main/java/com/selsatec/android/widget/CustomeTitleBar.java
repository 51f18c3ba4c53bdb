/*
 * Title bar built entirely in code: a vertical layout holding a 48dp RelativeLayout row and a thin
 * shadow line under it. The row places a left group (back button and left title) at the start, a
 * centred title, and a right group at the end that holds a hidden general button. Extra icon
 * buttons are inserted at the front of the right group. Getters hand out the child views so
 * screens style them directly, and the setup methods make the hidden parts visible.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 标题栏：左侧返回按钮和左标题，居中标题，右侧按钮区和通用按钮，底部阴影线。
 */
public class CustomeTitleBar extends LinearLayout {

    private final RelativeLayout mainLayout;
    private final ImageButton leftBackButton;
    private final TextView titleViewLeft;
    private final TextView titleView;
    private final LinearLayout rightBtnLayout;
    private final Button rightGeneralButton;
    private final View bottomShadowLine;

    public CustomeTitleBar(Context context) {
        this(context, null);
    }

    public CustomeTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical orientation stacks the shadow line below the bar row rather than beside it.
        setOrientation(VERTICAL);
        // dp rounds to whole pixels; at density 2.0, 48 becomes 96 px and 8 becomes 16 px.
        int height = dp(48);
        int pad = dp(8);

        mainLayout = new RelativeLayout(context);
        addView(mainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, height));

        LinearLayout left = new LinearLayout(context);
        left.setGravity(Gravity.CENTER_VERTICAL);
        // Full height with centre-vertical gravity keeps the back button and left title centred
        // vertically in the 48dp row.
        RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        mainLayout.addView(left, leftLp);
        leftBackButton = new ImageButton(context);
        leftBackButton.setImageResource(R.drawable.ic_browser_back);
        // The click goes back through the hosting activity. If the view's context is not itself an
        // Activity, such as a wrapping context, the tap does nothing.
        leftBackButton.setOnClickListener(v -> {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        int icon = dp(32);
        left.addView(leftBackButton, new LayoutParams(icon, icon));
        titleViewLeft = new TextView(context);
        titleViewLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleViewLeft.setPadding(pad, 0, pad, 0);
        left.addView(titleViewLeft);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title is centred on the full row width with no rule tying it to the side groups, so
        // its position does not move when buttons are added.
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(titleView, titleLp);

        rightBtnLayout = new LinearLayout(context);
        rightBtnLayout.setGravity(Gravity.CENTER_VERTICAL);
        rightBtnLayout.setPadding(pad, 0, pad, 0);
        RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        mainLayout.addView(rightBtnLayout, rightLp);
        rightGeneralButton = new Button(context);
        // As GONE, the general button takes no space in the right group until setupRightButton
        // shows it.
        rightGeneralButton.setVisibility(GONE);
        rightBtnLayout.addView(rightGeneralButton);

        bottomShadowLine = new View(context);
        bottomShadowLine.setBackgroundColor(0x22000000);
        // Half a dp rounds to 0 px at any density below 1.0; Math.max keeps the line at least 1 px
        // tall.
        addView(bottomShadowLine, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
    }

    public ViewGroup getMainLayout() {
        return mainLayout;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getTitleViewLeft() {
        return titleViewLeft;
    }

    public void setTextLeft(String text) {
        titleViewLeft.setText(text);
    }

    public LinearLayout getRightBtnLayout() {
        return rightBtnLayout;
    }

    public Button getRightGeneralButton() {
        return rightGeneralButton;
    }

    public void setBottomShadowLineVisible(boolean visible) {
        bottomShadowLine.setVisibility(visible ? VISIBLE : GONE);
    }

    /** 显示左侧返回按钮（点击即返回） */
    public ImageButton setupLeftBackButton(int iconResId) {
        // The back button is visible from construction. This replaces its icon and shows it again
        // if setLeftBackButtonVisible(false) hid it.
        leftBackButton.setImageResource(iconResId);
        leftBackButton.setVisibility(VISIBLE);
        return leftBackButton;
    }

    /** 把右侧通用按钮显示为图标按钮 */
    public Button setupRightButton(int iconResId) {
        rightBtnLayout.setVisibility(VISIBLE);
        // Clearing the text and using the icon as the background makes the general button show
        // only the image.
        rightGeneralButton.setText("");
        rightGeneralButton.setBackgroundResource(iconResId);
        rightGeneralButton.setVisibility(VISIBLE);
        return rightGeneralButton;
    }

    public Button setRightGeneralIcon(int iconResId) {
        return setupRightButton(iconResId);
    }

    /** 在右侧按钮区最前面加一个图标按钮 */
    public Button addRightImageButton(int iconResId) {
        // Each call adds a new 32dp square button. Index 0 puts it before all existing children,
        // so the most recently added button appears leftmost and the general button stays last.
        Button button = new Button(getContext());
        button.setBackgroundResource(iconResId);
        int size = dp(32);
        // The group is made visible here too, in case a caller hid it through getRightBtnLayout.
        rightBtnLayout.setVisibility(VISIBLE);
        rightBtnLayout.addView(button, 0, new LayoutParams(size, size));
        return button;
    }

    public Button addRightButton(int iconResId) {
        return addRightImageButton(iconResId);
    }

    public Button addButton(int iconResId) {
        return addRightImageButton(iconResId);
    }

    public ImageButton getLeftGeneralButton() {
        return leftBackButton;
    }

    public void setLeftBackButtonVisible(boolean visible) {
        leftBackButton.setVisibility(visible ? VISIBLE : GONE);
    }

    private int dp(float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 48dp at density
        // 1.33 is 63.84 px, which gives 64 rather than 63.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
