package app.util;

import java.util.Locale;

/**
 * Static string and number helpers. The code reaches them under several names (isEmpty/isBlank/
 * isEmptyWithTrim/isEmptyOrNull/isNullOrEmpty, toInt/getInt/getIntValue/parseInt/parseIntOrDefault,
 * toLong/parseLong/getLongValue, formatFileSize/formatSize/fromatSize); each group shares one rule.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** True for null or ""; with trim, a string of only white space is empty too. */
    public static boolean isEmpty(String s, boolean trim) {
        return s == null || (trim ? s.trim() : s).isEmpty();
    }

    public static boolean isBlank(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static boolean isEmptyWithTrim(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static boolean isEmptyOrNull(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static boolean isStringEmpty(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /** The int the text holds (white space around it ignored), or def when it holds none. */
    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static int parseIntOrDefault(String s, int def) {
        return parseInt(s, def);
    }

    public static int toInt(String s) {
        return parseInt(s, 0);
    }

    public static int toInt(String s, int def) {
        return parseInt(s, def);
    }

    public static int getInt(String s, int def) {
        return parseInt(s, def);
    }

    public static int getIntValue(String s) {
        return parseInt(s, 0);
    }

    public static int getIntValue(String s, int def) {
        return parseInt(s, def);
    }

    /** The long the text holds (white space around it ignored), or 0 when it holds none. */
    public static long parseLong(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long toLong(String s) {
        return parseLong(s);
    }

    public static long getLongValue(String s) {
        return parseLong(s);
    }

    /** Number of pages needed for total items at perPage a page. */
    public static int pageCount(int total, int perPage) {
        return perPage <= 0 ? 0 : (total + perPage - 1) / perPage;
    }

    /** A byte count in B, KB, MB, GB or TB (1024 apart) with the given number of decimals, e.g. "2GB". */
    public static String formatFileSize(double bytes, int decimals) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%." + Math.max(decimals, 0) + "f", bytes) + units[unit];
    }

    public static String formatSize(double bytes, int decimals) {
        return formatFileSize(bytes, decimals);
    }

    public static String fromatSize(double bytes, int decimals) {
        return formatFileSize(bytes, decimals);
    }
}
