/*
 * Posts notifications on a single fixed channel. notify first gets the manager through
 * getNotificationManager, which creates the channel on Android O and later. It then builds the
 * notification with buildNotification and adjusts the ticker, flags and defaults before posting.
 * The user's alert setting from LoginInfoStore is read in both steps. It makes the notification
 * publicly visible, turns call notifications into full-screen intents, and adds vibration and
 * lights. When silent is true nothing is cancelled or posted, but the channel is still set up and
 * the manager is still returned.
 */
package app.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selsatec.chat.utils.LoginInfoStore;

/**
 * 负责显示Notification类型的提醒。
 */
public abstract class NotificationHelper {


    public static NotificationManager notify(int notID, Context context, Intent intent,
                                             int iconId, String ticker, String title,
                                             String content, boolean clearOld,
                                             boolean setDefault, boolean silent, boolean isCall ) {
        NotificationManager notificationManager = NotificationBuilder.getNotificationManager(context);
        if (!silent) {
            if (clearOld) {
                // Cancelling the same ID first makes the system post a new notification instead of
                // updating the existing one in place.
                notificationManager.cancel(notID);
            }
            // Request code 0 is shared by every call. With FLAG_UPDATE_CURRENT, intents that
            // differ only in their extras map to the same PendingIntent and overwrite each other's
            // extras. An explicit mutability flag such as FLAG_IMMUTABLE is required on newer
            // Android versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = NotificationBuilder.buildNotification(context, pendingIntent, title, content, iconId, isCall);
            notification.tickerText = ticker;
            // Plain assignment replaces any flags the builder set, leaving only auto-cancel.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            if (setDefault) {
                // DEFAULT_ALL already includes vibration and lights, so the alert step below adds
                // something only when setDefault is false.
                notification.defaults = Notification.DEFAULT_ALL;
            }
            boolean alertEnabled = LoginInfoStore.isAlertEnabled(context);
            if (alertEnabled) {
                notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            }
            notificationManager.notify(notID, notification);
        }
        return notificationManager;
    }

    public abstract static class NotificationBuilder {
        public static Notification buildNotification(Context context, PendingIntent pendingIntent, String title, String content, int iconId, boolean isCall) {
            boolean alertEnabled = LoginInfoStore.isAlertEnabled(context);
            // The channel ID must match the one getNotificationManager creates, or the
            // notification will not be posted on a known channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_1")
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(iconId)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(isCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE);
            if (alertEnabled) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                if (isCall) {
                    // The full-screen intent reuses the content intent and is set only for calls
                    // while alerts are enabled.
                    builder.setFullScreenIntent(pendingIntent, true);
                }
            }
            return builder.build();
        }

        public static NotificationManager getNotificationManager(Context context) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O. Creating an existing channel again does not
            // reset the importance or other settings the user has changed, so calling this on
            // every notify is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 设置渠道名和重要性
                String channelId = "default_1";
                String channelName = "Default Channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = NotificationChannels.createChannel(channelId, channelName, importance);


                // 设置渠道属性
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 设置为公开

                // 创建渠道
                notificationManager.createNotificationChannel(notificationChannel);
            }
            return notificationManager;
        }
    }
}
