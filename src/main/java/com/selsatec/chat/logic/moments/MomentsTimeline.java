/*
 * Turns a list of moment posts into timeline rows, where a date label appears only on the first
 * post of each run of same-day posts. Days are compared by year, month and day using the default
 * Calendar, so the device's time zone decides where a day starts. A label reads as a localized
 * "today" string for the current day; other days show locale-specific month text plus the day of
 * the month. The class has only static members and nested value types.
 */
package com.selsatec.chat.logic.moments;

import android.content.Context;

import com.selsatec.chat.R;
import com.selsatec.chat.utils.LocaleUtils;

import model.MomentItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class MomentsTimeline {

    /**
     * Pairs a post with the label to draw beside it; the label is never null when built by
     * buildTimeline.
     */
    public static final class TimelineItem {
        public final MomentItem post;
        public final DateLabel label;

        public TimelineItem(MomentItem post, DateLabel label) {
            this.post = post;
            this.label = label;
        }
    }

    /**
     * When hasLabel is false, the row draws no date. Otherwise primaryText is the today text or
     * the month text, and secondaryText is the day number, or null for today.
     */
    public static final class DateLabel {

        public final boolean hasLabel;

        public final String primaryText;

        public final String secondaryText;

        private DateLabel(boolean hasLabel, String primaryText, String secondaryText) {
            this.hasLabel = hasLabel;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        public static DateLabel empty() {
            return new DateLabel(false, null, null);
        }

        public static DateLabel withLabel(String primaryText, String secondaryText) {
            return new DateLabel(true, primaryText, secondaryText);
        }
    }

    /**
     * The posts keep their given order, so a day that reappears after another day is labelled
     * again. Null posts are skipped without updating lastDateKey, so a run of same-day posts
     * continues across them. A null or empty input gives an empty list.
     */
    public static List<TimelineItem> buildTimeline(Context context, List<MomentItem> posts) {
        List<TimelineItem> result = new ArrayList<>();
        if (posts == null || posts.isEmpty()) {
            return result;
        }

        String lastDateKey = null;
        for (MomentItem post : posts) {
            if (post == null) {
                continue;
            }
            String dateKey = dateKey(post.getCreateTime());
            DateLabel label;
            if (!dateKey.equals(lastDateKey)) {
                label = formatDateLabel(context, post.getCreateTime());
            } else {
                label = DateLabel.empty();
            }
            result.add(new TimelineItem(post, label));
            lastDateKey = dateKey;
        }
        return result;
    }

    private static DateLabel formatDateLabel(Context context, long ms) {
        String primary;
        String secondary;
        // Today gets a single text with no day number; any other day gets the month text from
        // datePattern and the day of the month from the same Calendar.
        if (isToday(ms)) {
            primary = context.getString(R.string.moments_profile_today);
            secondary = null;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ms);
            Locale locale = LocaleUtils.getLocale(context);
            primary = new SimpleDateFormat(datePattern(locale), locale).format(new Date(ms));
            secondary = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        }
        return DateLabel.withLabel(primary, secondary);
    }

    /**
     * Chinese and Japanese locales use a month number followed by a month character, and Korean
     * uses its own character. Every other locale, and a null locale, uses the abbreviated month
     * name, such as "Mar" in English.
     */
    private static String datePattern(Locale locale) {
        if (locale == null) {
            return "MMM";
        }
        String language = locale.getLanguage();
        if ("zh".equals(language) || "ja".equals(language)) {
            return "M月";
        }
        if ("ko".equals(language)) {
            return "M월";
        }
        return "MMM";
    }

    /**
     * Compares the year and the day of the year against the current time in the default time zone.
     */
    private static boolean isToday(long ms) {
        Calendar now = Calendar.getInstance();
        Calendar that = Calendar.getInstance();
        that.setTimeInMillis(ms);
        return now.get(Calendar.YEAR) == that.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == that.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The key is year, month and day joined with dashes; Calendar months start at 0, so January
     * gives 0. The key is only used to compare days, never displayed.
     */
    private static String dateKey(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }
}
