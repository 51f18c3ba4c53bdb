/*
 * Forces left-to-right display, either by wrapping a text sequence with bidi formatting or by
 * switching a TextView's layout direction, text direction, alignment and gravity and then
 * rewrapping its current text. The IfArabic variants first read the context's configured locale
 * and do nothing unless its language is Arabic.
 */
package com.leon.funwallet.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public final class LtrTextUtils {

    private LtrTextUtils() {
    }

    public static CharSequence forceLtrText(CharSequence text) {
        // Null becomes an empty string, so the result can go straight into setText.
        if (text == null) {
            return "";
        }
        // Uses an LTR context and an LTR heuristic, so surrounding right-to-left text cannot
        // reorder the wrapped text.
        return BidiFormatter.getInstance(false)
                .unicodeWrap(text, TextDirectionHeuristics.LTR);
    }

    public static void forceLtrTextView(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        textView.setTextDirection(View.TEXT_DIRECTION_LTR);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Only the text present now is wrapped; later setText calls are not.
        textView.setText(forceLtrText(textView.getText()));
    }

    public static void forceLtrTextViewCenter(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        textView.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Unlike forceLtrTextView, this centers the text both horizontally and vertically.
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setGravity(Gravity.CENTER);
        textView.setText(forceLtrText(textView.getText()));
    }

    public static void forceLtrTextViewCenterIfArabic(TextView textView, Context context) {
        if (!isArabicLocale(context)) {
            return;
        }
        forceLtrTextViewCenter(textView);
    }

    public static void forceLtrTextViewIfArabic(TextView textView, Context context) {
        if (!isArabicLocale(context)) {
            return;
        }
        forceLtrTextView(textView);
    }

    public static boolean isArabicLocale(Context context) {
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        if (resources == null || resources.getConfiguration() == null) {
            return false;
        }
        // Reads the deprecated primary-locale field and compares its language code
        // case-insensitively.
        Locale locale = resources.getConfiguration().locale;
        return locale != null
                && "ar".equalsIgnoreCase(locale.getLanguage());
    }
}
