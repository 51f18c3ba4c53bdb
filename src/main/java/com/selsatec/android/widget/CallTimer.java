package com.selsatec.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Counts a call's time from start() on the main thread and reports it each second as H:MM:SS
 * (MM:SS under an hour). getDuration() gives the seconds counted so far.
 */
public abstract class CallTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    private long stoppedAt;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            onTick(format(getDuration()));
            handler.postDelayed(this, 1000);
        }
    };

    public CallTimer(Context context) {
    }

    protected abstract void onTick(String currentHMS);

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
        running = true;
        handler.post(tick);
    }

    public void stop() {
        if (running) stoppedAt = SystemClock.elapsedRealtime();
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Seconds from start() to now, or to stop(). */
    public int getDuration() {
        if (startedAt == 0) return 0;
        long end = running ? SystemClock.elapsedRealtime() : stoppedAt;
        return (int) ((end - startedAt) / 1000);
    }

    private static String format(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
