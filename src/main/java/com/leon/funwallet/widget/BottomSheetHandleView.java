/*
 * A LinearLayout that takes all its children from inflating the bottom-sheet handle layout into
 * itself, constructed only through the XML attribute constructor.
 */
package com.leon.funwallet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.leon.funwallet.R;

public class BottomSheetHandleView extends LinearLayout {

    public BottomSheetHandleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        View.inflate(context, R.layout.layout_bottom_sheet_handle, this);
    }
}
