/*
 * Shows text collapsed to five lines with an ellipsis and a toggle when it measures longer than
 * that, and shows it in full with no toggle otherwise. The expanded state lives in the caller's
 * expandedKeys set. A click only reports the wanted state to the listener, which must update the
 * set and bind again. Line count comes from a StaticLayout built with the view's paint and
 * spacing, at a width taken from the view, an ancestor, or the screen.
 */
package com.selsatec.chat.logic.moments;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.util.Set;

/**
 * 文本折叠与展开按钮绑定辅助类。
 */
public abstract class TextCollapseHelper {

    public interface ExpandToggleListener {
        void onExpandToggled(String key, boolean expand);
    }

    /**
     * 绑定可折叠文本与展开按钮。
     */
    public static void bindCollapsibleText(TextView textView, TextView toggleView, String rawText,
                                            String key, Set<String> expandedKeys,
                                            ExpandToggleListener listener) {
        if (TextUtils.isEmpty(rawText)) {
            textView.setVisibility(View.GONE);
            toggleView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(rawText);

        int availableWidth = measureAvailableWidth(textView);
        if (availableWidth <= 0) {
            // When even the fallback width is not positive, the whole bind is retried from the
            // view's message queue.
            textView.post(() -> bindCollapsibleText(textView, toggleView, rawText, key, expandedKeys, listener));
            return;
        }

        int totalLines = countLines(textView, rawText, availableWidth);
        // Five lines or fewer resets the limit and clears the click listener, so a reused view
        // keeps no collapsed state or toggle from earlier text.
        if (totalLines <= 5) {
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setEllipsize(null);
            toggleView.setVisibility(View.GONE);
            toggleView.setOnClickListener(null);
            return;
        }

        boolean expanded = expandedKeys.contains(key);
        applyLineLimit(textView, expanded);
        toggleView.setVisibility(View.VISIBLE);
        toggleView.setText(expanded ? R.string.moments_collapse : R.string.moments_expand_full);
        toggleView.setOnClickListener(v -> onToggleClicked(listener, key, expandedKeys, v));
    }

    private static void onToggleClicked(ExpandToggleListener listener, String key, Set<String> expandedKeys, View v) {
        if (listener == null) return;
        // The wanted state is the opposite of the current set membership. The set itself is left
        // to the listener.
        boolean expand = !expandedKeys.contains(key);
        listener.onExpandToggled(key, expand);
    }

    private static void applyLineLimit(TextView textView, boolean expanded) {
        if (expanded) {
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setEllipsize(null);
        } else {
            textView.setMaxLines(5);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private static int measureAvailableWidth(TextView textView) {
        int width = textView.getWidth();
        if (width > 0) {
            return width;
        }
        View parent = (View) textView.getParent();
        while (parent != null) {
            if (parent.getWidth() > 0) {
                return parent.getWidth();
            }
            if (parent.getParent() instanceof View) {
                parent = (View) parent.getParent();
            } else {
                break;
            }
        }
        // Fallback when no view in the chain has a width yet. For example, density 3 and
        // widthPixels 1080 give 1080 - 246 = 834 pixels.
        float density = textView.getResources().getDisplayMetrics().density;
        int horizontalPadding = (int) (82 * density);
        return textView.getResources().getDisplayMetrics().widthPixels - horizontalPadding;
    }

    private static int countLines(TextView textView, CharSequence text, int contentWidth) {
        int textWidth = contentWidth - textView.getPaddingLeft() - textView.getPaddingRight();
        // Padding wider than the width returns 0, which counts as five lines or fewer, so the text
        // is shown uncollapsed.
        if (textWidth <= 0) {
            return 0;
        }
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), textView.getPaint(), textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier())
                .setIncludePad(textView.getIncludeFontPadding())
                .build();
        return layout.getLineCount();
    }
}
