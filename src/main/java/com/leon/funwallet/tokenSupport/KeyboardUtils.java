/*
 * Asks the input method manager to hide the soft keyboard for the window holding the given view. A
 * null view or a missing manager does nothing.
 */
package com.leon.funwallet.tokenSupport;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Hides the soft keyboard shown for a view. */
public class KeyboardUtils {
    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
