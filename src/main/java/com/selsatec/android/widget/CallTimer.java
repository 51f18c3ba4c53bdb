package com.selsatec.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

/**
 * 通话计时器：start 后每秒在UI线程以 HH:mm:ss 回调 onTick，stop 停止；
 * getDuration 为 start 到 stop（未停止时到现在）的整秒数。
 */
public abstract class CallTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime = -1;
    private long stopTime = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int seconds = getDuration();
            onTick(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            handler.postAtTime(this, startTime + (seconds + 1) * 1000L);
        }
    };

    public CallTimer(Context context) {
    }

    /** 每秒一次（UI线程），参数为已通话时长 HH:mm:ss */
    protected abstract void onTick(String currentHMS);

    public void start() {
        handler.removeCallbacks(tick);
        startTime = SystemClock.uptimeMillis();
        stopTime = -1;
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (startTime >= 0 && stopTime < 0) {
            stopTime = SystemClock.uptimeMillis();
        }
    }

    /** 通话时长（秒），未开始时为 0 */
    public int getDuration() {
        if (startTime < 0) {
            return 0;
        }
        long end = stopTime >= 0 ? stopTime : SystemClock.uptimeMillis();
        return (int) ((end - startTime) / 1000);
    }
}
