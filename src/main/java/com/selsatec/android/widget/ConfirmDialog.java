/*
 * Builds and shows a bottom confirmation popup in one static call; the constructor is private, so
 * show is the only way to get one. The window covers the whole screen. The inflated layout
 * receives the message and the confirm button's text and colour, and clicks are wired so that only
 * the confirm button runs the callback.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 自底部弹出的确认框：提示文字、确认按钮（danger 为 true 时以警示色显示）和取消按钮。
 * 点确认先关闭再执行 onConfirm；点取消或面板以外只关闭。
 */
public class ConfirmDialog extends PopupWindow {

    private ConfirmDialog(Activity activity, String message, String confirmText, boolean danger, final Runnable onConfirm) {
        super(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.widget_confirm_dialog, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Colour 0 is fully transparent, so the window itself draws nothing behind the layout.
        setBackgroundDrawable(new ColorDrawable(0));
        ((TextView) contentView.findViewById(R.id.widget_confirm_dialog_message)).setText(message);
        Button confirm = contentView.findViewById(R.id.widget_confirm_dialog_confirm);
        confirm.setText(confirmText);
        confirm.setTextColor(activity.getResources().getColor(danger
                ? R.color.widget_confirm_dialog_danger : R.color.widget_confirm_dialog_normal));
        // Dismissing first means the popup is already closed when onConfirm runs, so the callback
        // can open another window or finish the activity. A null onConfirm just closes.
        confirm.setOnClickListener(v -> {
            dismiss();
            if (onConfirm != null) {
                onConfirm.run();
            }
        });
        contentView.findViewById(R.id.widget_confirm_dialog_cancel).setOnClickListener(v -> dismiss());
        // 点到面板以外（半透明区域）即关闭
        contentView.setOnClickListener(v -> dismiss());
        // A clickable panel consumes its own taps, so they do not reach the content view's dismiss
        // listener. Only taps around the panel close the dialog.
        contentView.findViewById(R.id.widget_confirm_dialog_panel).setClickable(true);
    }

    /** 在 anchor 所在窗口底部显示确认框（anchor 为 null 时用 activity 的窗口） */
    public static ConfirmDialog show(Activity activity, View anchor, String message, String confirmText,
                                     boolean danger, Runnable onConfirm) {
        ConfirmDialog dialog = new ConfirmDialog(activity, message, confirmText, danger, onConfirm);
        // The anchor only selects the window. With Gravity.BOTTOM and zero offsets, the popup sits
        // at the bottom of that window wherever the anchor is.
        View parent = anchor != null ? anchor : activity.getWindow().getDecorView();
        dialog.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        return dialog;
    }
}
