/*
 * Vertical index bar that splits its height evenly among 28 entries ("↑", A–Z and "#") and draws
 * each one centred in its slot. A touch down or move maps the Y position to a slot and reports
 * that letter to the listener. Lifting or cancelling the touch clears the highlight and notifies
 * the listener.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.selsatec.chat.R;

public class LetterIndexBar extends View {

    private static final String[] INDEX_LETTERS = new String[]{
            "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
    };
    /**
     * -1 means no slot is highlighted.
     */
    private int selectedIndex = -1;
    private Paint paint;
    private float itemHeight;
    private int viewWidth;
    /**
     * 12dp converted to pixels for the current screen density.
     */
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    private OnLetterIndexSelectionListener listener;

    public LetterIndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 抗锯齿
        paint.setColor(resolveColor(R.color.quick_index_side_bar));
        paint.setTextSize(textSize);
    }

    private int resolveColor(int resId) {
        return getResources().getColor(resId);
    }

    /**
     * 清除当前选中的索引并重绘
     */
    public void clearSelection() {
        //取消选中颜色
        selectedIndex = -1;
        //请求重绘
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); // 选中项显示圆形背景（圆颜色同colorAccent_light）
        setBackgroundColor(Color.TRANSPARENT);
        for (int i = 0; i < INDEX_LETTERS.length; i++) {
            String letter = INDEX_LETTERS[i];
            float txtWidth = paint.measureText(letter);
            int xPos = (int) (viewWidth / 2f - txtWidth / 2f);
            // 根据文字实际高度手动修正文字的Y坐标
            Rect textRect = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), textRect);
            int textHeight = textRect.height();
            // Example: at height 560 each of the 28 slots is 20px. For i = 1 with text 10px tall,
            // y = 5 + 10 + 20 = 35, which puts the baseline half a text height below the slot
            // centre so the glyph sits centred.
            int yPos = (int) (textHeight / 2f + itemHeight / 2f + i * itemHeight);

            // Every slot draws a circle, but unselected ones are transparent, so only the selected
            // slot shows a disc. Its radius is 0.8 times the text height.
            paint.setColor(selectedIndex == i ? resolveColor(R.color.colorAccent_light) : Color.TRANSPARENT);
            canvas.drawCircle(viewWidth / 2f, (i * 1f + 0.5f) * itemHeight, textHeight * 1.6f / 2f, paint); // draw circle background
            paint.setColor(resolveColor(selectedIndex == i ? R.color.white : R.color.quick_index_side_bar));
            canvas.drawText(letter, xPos, yPos, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        // Slot height is recomputed whenever the view is resized.
        itemHeight = (1f * getMeasuredHeight()) / INDEX_LETTERS.length;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // Example: with 20px slots, a touch at y = 45 gives index 2, which is "B".
                int itemIndex = (int) (event.getY() / itemHeight);
                if (itemIndex < 0 || itemIndex >= INDEX_LETTERS.length) return true;
                if (itemIndex != selectedIndex) {
                    // Without a listener the selection and highlight do not change.
                    if (listener == null) return true;
                    listener.onLetterSelected(INDEX_LETTERS[itemIndex]);
                    selectedIndex = itemIndex;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                selectedIndex = -1;
                if (listener != null)
                    listener.onSelectionCleared();
                invalidate();
                break;
            }
        }
        // Always consumes the event, so this view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    public void setOnLetterIndexSelectionListener(OnLetterIndexSelectionListener listener) {
        this.listener = listener;
    }

    public interface OnLetterIndexSelectionListener {
        void onLetterSelected(String letter);

        void onSelectionCleared();
    }
}
