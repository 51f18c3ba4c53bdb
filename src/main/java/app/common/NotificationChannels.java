/*
 * Wraps the NotificationChannel constructor, which exists only from API 26; callers must check the
 * SDK level, as @TargetApi only silences lint.
 */
package app.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public abstract class NotificationChannels {

    /**
     * 创建通知频道
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
