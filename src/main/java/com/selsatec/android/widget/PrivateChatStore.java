/*
 * Progress dialog with a watchdog. setShowing(true) shows it, unless the activity is finishing,
 * and arms a delayed task; setShowing(false) cancels that task and dismisses. If the task fires
 * first, it hides the dialog and then calls the timeout observer with two nulls.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Observer;

/**
 * 限时进度框：显示后超过给定时长仍未被关闭，就自行关闭并通知超时观察者。
 */
public class PrivateChatStore extends AProgressDialog {

    private final Activity activity;
    private final int timeoutMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Observer timeoutObserver;
    private final Runnable timeoutRunnable = () -> {
        setShowing(false);
        if (timeoutObserver != null) {
            timeoutObserver.update(null, null);
        }
    };

    public PrivateChatStore(Activity activity, String message, int timeoutMillis) {
        super(activity, message);
        this.activity = activity;
        this.timeoutMillis = timeoutMillis;
    }

    /** 超时（显示后 timeoutMillis 内未关闭）时的回调 */
    public void setTimeoutObserver(Observer observer) {
        this.timeoutObserver = observer;
    }

    public void setShowing(boolean showing) {
        // Every call first cancels a pending timeout. Calling setShowing(true) again restarts the
        // countdown: with 10000 ms, a second call at 8 s moves the timeout to 18 s.
        handler.removeCallbacks(timeoutRunnable);
        if (showing) {
            // A finishing activity gets neither a dialog nor a timeout.
            if (!activity.isFinishing()) {
                if (!isShowing()) {
                    show();
                }
                handler.postDelayed(timeoutRunnable, timeoutMillis);
            }
        } else if (isShowing()) {
            try {
                dismiss();
            } catch (Exception ignored) {
                // 窗口已随Activity销毁
            }
        }
    }
}
