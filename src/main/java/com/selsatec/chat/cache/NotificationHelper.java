/*
 * Creates a Notification.Builder bound to the given channel id, using the channel-based
 * constructor added in API 26.
 */
package com.selsatec.chat.cache;

import android.app.Notification;
import android.content.Context;

/**
 * NotificationHelper - 创建指定通知渠道的 Notification.Builder
 */
public abstract class NotificationHelper {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

}
