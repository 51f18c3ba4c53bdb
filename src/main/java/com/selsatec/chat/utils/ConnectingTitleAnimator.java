/*
 * Animates a TextView's text on the main looper. start stores the view and base text and runs the
 * step at once. The step rewrites the text and reposts itself every 500 ms until stop clears the
 * running flag and drops the pending post. release also drops the view reference, so a closed
 * screen is not kept.
 */
package com.selsatec.chat.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Shows a "connecting" style title with a growing row of dots after it ("text.", "text..",
 * "text...", then again), used by ActivityRoot.setTitle and TextViewAnimatorHelper.
 */
public class ConnectingTitleAnimator {

    private static final long STEP_MS = 500;
    private static final int MAX_DOTS = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView textView;
    private String baseText;
    private int dots;
    private boolean running;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!running || textView == null) {
                return;
            }
            // The count cycles 0, 1, 2, 3, 1, 2, 3 and so on, so the first frame after start
            // already shows one dot.
            dots = dots % MAX_DOTS + 1;
            StringBuilder sb = new StringBuilder(baseText);
            for (int i = 0; i < dots; i++) {
                sb.append('.');
            }
            textView.setText(sb.toString());
            handler.postDelayed(this, STEP_MS);
        }
    };

    public void start(TextView textView, String text) {
        // Removing any pending step first keeps a repeated start from running two loops at once.
        handler.removeCallbacks(step);
        this.textView = textView;
        this.baseText = text == null ? "" : text;
        this.dots = 0;
        this.running = true;
        step.run();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }

    public boolean isRunning() {
        return running;
    }

    public void release() {
        stop();
        textView = null;
    }
}
