/*
 * A horizontal bar that stays hidden until revealButtons, builds its buttons from string resource
 * ids and sends every tap to one listener. The first button built is the primary one. The
 * setPrimary methods act only on that button and do nothing before setupFunctions has added one.
 */
package com.leon.funwallet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.leon.funwallet.entity.StandardFunctionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom bar of action buttons. setupFunctions makes one button per string resource; the first is
 * the primary one. A tap hands the button's text and resource id to the listener.
 */
public class FunctionButtonBar extends LinearLayout {
    private final List<Button> buttons = new ArrayList<>();

    public FunctionButtonBar(Context context) {
        this(context, null);
    }

    public FunctionButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setVisibility(GONE);
    }

    public void revealButtons() {
        setVisibility(VISIBLE);
    }

    public void setupFunctions(StandardFunctionInterface listener, List<Integer> functions) {
        // Both the views and the list are cleared, so a second call replaces the buttons instead
        // of adding to them.
        removeAllViews();
        buttons.clear();
        for (int resId : functions) {
            Button button = new Button(getContext());
            button.setText(resId);
            // The text is read at tap time. After setPrimaryButtonText the listener gets the new
            // text but still the original resource id.
            button.setOnClickListener(v -> listener.handleClick(button.getText().toString(), resId));
            // Zero width with weight 1 splits the bar evenly, so three buttons get a third of the
            // width each.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            buttons.add(button);
        }
    }

    private Button primary() {
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    public void setPrimaryButtonEnabled(boolean enabled) {
        if (primary() != null) primary().setEnabled(enabled);
    }

    public void setPrimaryButtonAlpha(float alpha) {
        if (primary() != null) primary().setAlpha(alpha);
    }

    public void setPrimaryButtonText(int resId) {
        if (primary() != null) primary().setText(resId);
    }

    public void setPrimaryButtonTextColor(int color) {
        if (primary() != null) primary().setTextColor(color);
    }
}
