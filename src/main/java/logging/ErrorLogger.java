/*
 * Writes caught errors to Android's error log at error level. Instances made with withTag log
 * under their own tag, while the static methods always use the tag ErrorLogger.
 */
package logging;

import android.util.Log;

/** Logs caught errors, optionally under a tag. */
public class ErrorLogger {
    private final String tag;

    private ErrorLogger(String tag) {
        this.tag = tag;
    }

    public static ErrorLogger withTag(String tag) {
        return new ErrorLogger(tag);
    }

    public void logTagged(Throwable error, String message) {
        Log.e(tag, message, error);
    }

    public static void logError(Throwable error) {
        // String.valueOf turns a missing message into the text "null", so a line is still logged.
        Log.e("ErrorLogger", String.valueOf(error.getMessage()), error);
    }

    public static void logErrorMessage(Throwable error, String message) {
        Log.e("ErrorLogger", message, error);
    }
}
