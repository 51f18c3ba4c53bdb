/*
 * Posts a notification through app.common.NotificationHelper after choosing what a tap should
 * open: the caller's intent when the app is judged to be running, or the launch screen otherwise.
 * The mute setting is read from LoginInfoStore on each call.
 */
package com.selsatec.chat.utils;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.LaunchScreenActivity;

import java.util.List;


public abstract class NotificationHelper {
	public static NotificationManager createNotification(int nid, Context context,
			Intent intent, int iconResourceId, String ticker, 
			String notificationTitle, String notificationMsg, boolean playSound,
			boolean shakeSound, boolean sound4Chat) {
        if (isAppInForeground(context)) {
            // Adds FLAG_ACTIVITY_NEW_TASK only when it is missing, keeping flags the builder
            // already set, such as CLEAR_TOP. A null intent is passed on unchanged.
            if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            // App not running: open the launch screen instead of the given target
            intent = new Intent(context, LaunchScreenActivity.class);
            // The caller's intent and its extras are discarded on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return app.common.NotificationHelper.notify(nid, context, intent, iconResourceId, ticker,
                notificationTitle, notificationMsg, playSound, shakeSound,
                LoginInfoStore.isNotificationMuted(context), sound4Chat);
	}

    private static boolean isAppInForeground(Context context) {
        try {
            MyApplication application = MyApplication.getInstance();
            if (application == null) {
                return false;
            }
            // Once any activity has started, the app counts as running and no process check is
            // made.
            if (application.hasActivitiesStarted()) {
                return true;
            }

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                // Without an ActivityManager the app is assumed to be running.
                return true;
            }
            String packageName = context.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // Any process with the package's name counts, even one in the background. This
                    // checks that the process exists, not that it is visible.
                    if (TextUtils.equals(appProcess.processName, packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            // Any exception is treated as running, so the caller's intent is kept.
            return true;
        }
        return false;
    }
}
