/*
 * Full-screen popup with a translucent dark background, whose content is inflated from the given
 * layout. The constructor sets up the window and installs the outside-tap rule. It then calls five
 * empty hooks in a fixed order so a subclass can find its buttons in contentView and attach
 * confirmListener or a dismiss listener. Every listener getter other than the confirmListener
 * fields returns a new listener that only dismisses.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 自底部弹出的菜单：内容取自给定布局，点到菜单区域（popLayoutId）以外即关闭。
 * 子类在 bindViews/initViews（等同名钩子）中取按钮并挂上 confirmListener 或 getDismissListener()。
 */
public abstract class BottomSheetPopup extends PopupWindow {

    protected final Activity context;
    protected final View.OnClickListener confirmListener;
    protected final View contentView;
    /** 调用方对确认监听器的其它叫法 */
    protected final View.OnClickListener clickListener, itemsOnClick, itemsOnClickListener, itemClickListener;

    public BottomSheetPopup(Activity context, View.OnClickListener confirmListener, int layoutResId, final int popLayoutId) {
        super(context);
        this.context = context;
        this.confirmListener = confirmListener;
        // All four aliases hold the same confirmListener object. They are final, so they cannot
        // later be pointed elsewhere.
        this.clickListener = this.itemsOnClick = this.itemsOnClickListener = this.itemClickListener = confirmListener;
        this.contentView = LayoutInflater.from(context).inflate(layoutResId, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x66000000));
        // The popup dismisses only when a finger lifts above the top of the popLayoutId view. For
        // example, if that view's top is 1200 px, a lift at y=800 closes the popup and a lift at
        // y=1300 does not. Other actions do nothing here, and if popLayoutId is not found nothing
        // closes through this path. Returning true consumes every touch the content view receives.
        contentView.setOnTouchListener((v, event) -> {
            View pop = contentView.findViewById(popLayoutId);
            if (event.getAction() == MotionEvent.ACTION_UP && pop != null && event.getY() < pop.getTop()) {
                dismiss();
            }
            return true;
        });
        // The hooks run after the content view and listener fields are set, so overrides can read
        // both. Because they run inside this constructor, they run before a subclass's own field
        // initializers.
        bindViews(contentView);
        initViews(contentView);
        initContentViews(contentView);
        initContentView(contentView);
        bindContentView(contentView);
    }

    /** 点击即关闭的监听器（取消按钮用） */
    protected View.OnClickListener getDismissListener() {
        // Each call builds a new listener that just closes the popup.
        return v -> dismiss();
    }

    protected View.OnClickListener getCancelListener() {
        return getDismissListener();
    }

    protected View.OnClickListener getListener() {
        return getDismissListener();
    }

    protected View.OnClickListener getClickListener() {
        return getDismissListener();
    }

    protected void bindViews(View contentView) {
    }

    protected void initViews(View contentView) {
    }

    protected void initContentViews(View contentView) {
    }

    protected void initContentView(View contentView) {
    }

    protected void bindContentView(View contentView) {
    }
}
