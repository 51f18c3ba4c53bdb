package com.tencent.imsdk.base;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Tencent IM SDK's thread helper: runs a task on the main thread. */
public class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
