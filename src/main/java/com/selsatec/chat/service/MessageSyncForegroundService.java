/*
 * Runs the message catch-up sync inside a foreground service that shows a "syncing messages"
 * notification while it works. onStartCommand builds the notification, promotes the service to the
 * foreground, refuses to start a second sync if MessageSyncHelper reports one is running, then
 * registers a finish callback and executes a new MessageSyncHelper. When the sync finishes, the
 * callback removes the notification and stops the service. On every early exit the shared
 * MyApplication.messageSyncStarting flag is cleared and the main activity's alarm title is
 * refreshed on the main thread. The static finish callback held by MessageSyncHelper is cleared
 * again in onDestroy.
 */
package com.selsatec.chat.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper;

import app.util.ThreadUtils2;

import app.common.NotificationHelper;

public class MessageSyncForegroundService extends Service {

    private static final String TAG = MessageSyncForegroundService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        // The lambda registered in onStartCommand captures this instance; clearing the static slot
        // drops that reference once the service is gone.
        MessageSyncHelper.setSyncFinishedCallback(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildSyncNotification();
        // Every early exit follows the same steps: reset MyApplication.messageSyncStarting,
        // post a title refresh, stop, and return START_NOT_STICKY so the system does not restart
        // the service.
        if (notification == null) {
            Log.e(TAG, "buildSyncNotification 返回 null，无法 startForeground，停止服务");
            MyApplication.messageSyncStarting = false;
            postRefreshTitle();
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The first argument is the notification id; stopForeground(true) in
            // stopForegroundService later removes the same notification. Android can reject a bad
            // notification here with a RuntimeException, which is handled below.
            startForeground(65537, notification);
        } catch (RuntimeException e) {
            Log.e(TAG, "startForeground 失败（如 Bad notification for startForeground）", e);
            MyApplication.messageSyncStarting = false;
            postRefreshTitle();
            stopSelf();
            return START_NOT_STICKY;
        }
        Log.i(TAG, "补库前台服务已启动，显示「正在同步消息」通知");

        // This check comes after startForeground, so a duplicate start still shows the
        // notification briefly before the service stops itself.
        if (MessageSyncHelper.isSyncRunning()) {
            Log.w(TAG, "补库已在运行，不再重复启动，停止本服务");
            MyApplication.messageSyncStarting = false;
            postRefreshTitle();
            stopSelf();
            return START_NOT_STICKY;
        }
        // The callback is registered before execute(), so a sync that finishes very quickly still
        // finds it and stops this service.
        MessageSyncHelper.setSyncFinishedCallback(() -> stopForegroundService());
        new MessageSyncHelper(getApplicationContext()).execute();
        Log.i(TAG, "已在前台服务中启动补库");
        // START_NOT_STICKY is also returned on success, so if the process is killed mid-sync the
        // system does not recreate the service.
        return START_NOT_STICKY;
    }

    /** 由 MessageSyncHelper 补库完成后的回调触发；停止前台服务并关闭「正在同步消息」通知 */
    private void stopForegroundService() {
        // stopForeground(true) also removes the notification. Any exception is only logged, so it
        // does not propagate back to whoever fires the finish callback.
        try {
            stopForeground(true);
            stopSelf();
            Log.i(TAG, "补库已结束，前台服务已停止");
        } catch (Exception e) {
            Log.e(TAG, "停止前台服务异常", e);
        }
    }

    private static void refreshMainTitle() {
        // MainActivity may not exist when this runs; a null instance or any exception is simply
        // skipped, because the refresh is best effort.
        try {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.refreshAlarms();
            }
        } catch (Exception e) {
            Log.w(TAG, "refreshAlarmsTitleOnMainThread skip: " + e.getMessage());
        }
    }

    private static void postRefreshTitle() {
        // Hands the refresh to ThreadUtils2 so that activity UI work runs on the main thread.
        ThreadUtils2.runOnMainThread(() -> refreshMainTitle());
    }

    private Notification buildSyncNotification() {
        Context context = getApplicationContext();
        // A null context makes this method return null, and onStartCommand treats that as a
        // failure and stops.
        if (context == null) {
            return null;
        }
        NotificationHelper.NotificationBuilder.getNotificationManager(context);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to launch from a non-activity context. REORDER_TO_FRONT brings an
        // existing MainActivity forward instead of stacking another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes
        // its extras. FLAG_IMMUTABLE stops receivers from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return NotificationHelper.NotificationBuilder.buildNotification(
                context,
                pendingIntent,
                getString(R.string.message_sync_notification_title),
                getString(R.string.message_sync_notification_text),
                R.drawable.icon,
                false
        );
    }
}
