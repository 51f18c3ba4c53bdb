/*
 * Inflates the bottom-sheet drag handle layout into this LinearLayout when the view is created
 * from XML with attributes.
 */
package com.selsatec.chat.chatNew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.selsatec.chat.R;

/**
 * BottomSheet 拖拽把手视图
 */
public class BottomSheetHandleView extends LinearLayout {
    
    public BottomSheetHandleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.layout_bottom_sheet_handle, this);
    }

}
