/*
 * Image view that reports single taps to a listener. A tap is reported only after the gesture
 * detector has ruled out a double tap, and all other touch handling falls through to the normal
 * image view.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可触摸的图片控件：单击（确认不是双击的一部分）时回调 OnSingleTapListener。
 */
public class TouchableImageView extends AppCompatImageView {

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private OnSingleTapListener onSingleTapListener;
    private final GestureDetector gestureDetector;

    public TouchableImageView(Context context) {
        this(context, null);
    }

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down claims the gesture. Otherwise onTouchEvent could return
                // false for the down event, the later events would not arrive, and no tap would
                // ever be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onSingleTapListener != null) {
                    onSingleTapListener.onSingleTap();
                }
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.onSingleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. When it consumes an event, the base click and
        // long-click handling is skipped.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
