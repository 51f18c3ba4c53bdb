package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off or on the main thread. Background forms (execute, submit, run*Background,
 * runOnWorkerThread, runAsync) share one cached pool; post/run always queue on the main looper;
 * runOnUiThread/runOnMainThread run at once when already on the main thread.
 */
public final class ThreadUtils2 {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils2() {
    }

    public static void execute(Runnable r) {
        POOL.execute(r);
    }

    public static void submit(Runnable r) {
        POOL.execute(r);
    }

    public static void runInBackground(Runnable r) {
        POOL.execute(r);
    }

    public static void runOnBackground(Runnable r) {
        POOL.execute(r);
    }

    public static void runOnWorkerThread(Runnable r) {
        POOL.execute(r);
    }

    public static void runAsync(Runnable r) {
        POOL.execute(r);
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void run(Runnable r) {
        MAIN.post(r);
    }

    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }
}
