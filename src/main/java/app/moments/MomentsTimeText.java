/*
 * Turns a millisecond timestamp into the short time label shown for posts and comments, using
 * localized string resources. Each method subtracts the time from the current clock and picks the
 * first band it fits: under a minute, minutes, hours, and then either more bands or an absolute
 * date in the context's locale.
 */
package app.moments;

import android.content.Context;

import com.selsatec.chat.R;
import com.selsatec.chat.utils.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 朋友圈相对时间文案。
 */
public final class MomentsTimeText {

    private MomentsTimeText() {
    }

    /**
     * A future time gives a negative difference and falls into the first band, shown as 1 minute.
     * Example: 90 minutes gives toHours 1, so one hour. From 24 to 48 hours it shows yesterday,
     * and from 2 to 7 days it shows whole days, so 50 hours shows 2. A week or more shows
     * month-day.
     */
    public static String formatRelativeTime(Context context, long publishTime) {
        long diff = System.currentTimeMillis() - publishTime;
        if (diff < TimeUnit.MINUTES.toMillis(1)) {
            return context.getString(R.string.moments_time_minutes_ago, 1);
        }
        if (diff < TimeUnit.HOURS.toMillis(1)) {
            return context.getString(
                R.string.moments_time_minutes_ago,
                Math.max(1, TimeUnit.MILLISECONDS.toMinutes(diff))
            );
        }
        if (diff < TimeUnit.DAYS.toMillis(1)) {
            return context.getString(
                R.string.moments_time_hours_ago,
                Math.max(1, TimeUnit.MILLISECONDS.toHours(diff))
            );
        }
        if (diff < TimeUnit.DAYS.toMillis(2)) {
            return context.getString(R.string.time_yesterday);
        }
        if (diff < TimeUnit.DAYS.toMillis(7)) {
            return context.getString(
                R.string.moments_time_days_ago,
                Math.max(2, TimeUnit.MILLISECONDS.toDays(diff))
            );
        }
        return formatDate(context, "MM-dd", publishTime);
    }

    /**
     * Zero or negative times give an empty string. Past one day it formats a date with the comment
     * pattern from resources, with no yesterday or days-ago bands.
     */
    public static String formatCommentTime(Context context, long createTime) {
        if (createTime <= 0) {
            return "";
        }
        long diff = System.currentTimeMillis() - createTime;
        if (diff < TimeUnit.MINUTES.toMillis(1)) {
            return context.getString(R.string.moments_time_minutes_ago, 1);
        }
        if (diff < TimeUnit.HOURS.toMillis(1)) {
            return context.getString(
                R.string.moments_time_minutes_ago,
                Math.max(1, TimeUnit.MILLISECONDS.toMinutes(diff))
            );
        }
        if (diff < TimeUnit.DAYS.toMillis(1)) {
            return context.getString(
                R.string.moments_time_hours_ago,
                Math.max(1, TimeUnit.MILLISECONDS.toHours(diff))
            );
        }
        return formatDate(context, context.getString(R.string.moments_time_detail_comment_pattern), createTime);
    }

    /**
     * Uses the same bands as formatCommentTime, with its own resource pattern for the date.
     */
    public static String formatPostTime(Context context, long publishTime) {
        if (publishTime <= 0) {
            return "";
        }
        long diff = System.currentTimeMillis() - publishTime;
        if (diff < TimeUnit.MINUTES.toMillis(1)) {
            return context.getString(R.string.moments_time_minutes_ago, 1);
        }
        if (diff < TimeUnit.HOURS.toMillis(1)) {
            return context.getString(
                R.string.moments_time_minutes_ago,
                Math.max(1, TimeUnit.MILLISECONDS.toMinutes(diff))
            );
        }
        if (diff < TimeUnit.DAYS.toMillis(1)) {
            return context.getString(
                R.string.moments_time_hours_ago,
                Math.max(1, TimeUnit.MILLISECONDS.toHours(diff))
            );
        }
        return formatDate(context, context.getString(R.string.moments_time_detail_post_pattern), publishTime);
    }

    /**
     * Formats in the device's default time zone, with the locale that LocaleUtils gives for the
     * context.
     */
    private static String formatDate(Context context, String pattern, long time) {
        Locale locale = LocaleUtils.getLocale(context);
        return new SimpleDateFormat(pattern, locale).format(new Date(time));
    }
}
