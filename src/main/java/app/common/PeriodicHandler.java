/*
 * Runs onTick once, interval milliseconds after start, and the constructor calls start itself.
 * Calling start from onTick would make the tick repeat.
 */
package app.common;

import android.os.Handler;

public abstract class PeriodicHandler extends Handler {
    private int interval = 0;
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    /**
     * The no-argument Handler constructor binds to the current thread's Looper, so this
     * constructor must run on a thread that has one.
     */
    public PeriodicHandler(int interval) {
        this.interval = interval;
        start();
    }

    public void start() {
        // Stopping first means repeated start calls leave only one pending tick.
        stop();
        postDelayed(tickTask, interval);
    }

    public void stop() {
        removeCallbacks(tickTask);
    }

    protected abstract void onTick();
}
