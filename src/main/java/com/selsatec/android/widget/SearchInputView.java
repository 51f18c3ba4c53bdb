/*
 * Horizontal search field built in code: an EditText that takes all spare width, with a clear
 * button after it. One TextWatcher drives both parts: after each change, it shows the clear button
 * only when there is text and passes the whole current text to the listener. Clearing and
 * setKeyword work by setting the text, so they go through the same watcher.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selsatec.chat.R;

/**
 * 搜索输入框：输入框加清除按钮（有文字时显示）。文字每次变化都以当前文字回调 OnQueryTextListener。
 */
public class SearchInputView extends LinearLayout {

    /** 搜索文字变化的监听 */
    public interface OnQueryTextListener {
        void onQueryTextChange(String text);
    }

    private final EditText editView;
    private final ImageButton clearButton;
    private OnQueryTextListener onQueryTextListener;

    public SearchInputView(Context context) {
        this(context, null);
    }

    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editView = new EditText(context);
        editView.setSingleLine(true);
        editView.setInputType(InputType.TYPE_CLASS_TEXT);
        editView.setHint(R.string.widget_search_input_hint);
        // Width 0 with weight 1 lets the field fill whatever space the clear button leaves.
        addView(editView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        clearButton = new ImageButton(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setVisibility(GONE);
        // Setting empty text fires afterTextChanged, which hides this button and reports an empty
        // query to the listener.
        clearButton.setOnClickListener(v -> editView.setText(""));
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged sees the final content, so the visibility and the reported text
                // match what the field shows. With no listener set, only the button updates.
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }
        });
    }

    public EditText getEditView() {
        return editView;
    }

    /** 填入关键字（光标置于末尾），同样触发搜索回调 */
    public void setKeyword(String keyword) {
        editView.setText(keyword);
        // The selection uses the text length after setText, so the cursor lands at the end of the
        // new keyword.
        editView.setSelection(editView.getText().length());
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.onQueryTextListener = listener;
    }
}
