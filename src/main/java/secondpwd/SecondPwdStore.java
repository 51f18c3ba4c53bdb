package secondpwd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-user second-login password settings kept in SharedPreferences: whether the server asks for
 * the second password at login (synchronised from each login reply) and the password the user set
 * on this device. Keyed by uid.
 */
public final class SecondPwdStore {

    private static final String PREFS = "second_pwd_store";
    private static final String KEY_NEED_CHECK = "need_check_";
    private static final String KEY_PASSWORD = "password_";

    private SecondPwdStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the server's "second password needed" flag for this user. */
    public static void saveNeedSecondPwdCheck(Context context, String uid, boolean needCheck) {
        prefs(context).edit().putBoolean(KEY_NEED_CHECK + uid, needCheck).apply();
    }

    /** True when the second-login password is on for this user. */
    public static boolean isEnabled(Context context, String uid) {
        return prefs(context).getBoolean(KEY_NEED_CHECK + uid, false);
    }

    /** The second password was set or reset: keep it and mark the check as on. */
    public static void save(Context context, String uid, String password) {
        prefs(context).edit().putString(KEY_PASSWORD + uid, password)
                .putBoolean(KEY_NEED_CHECK + uid, true).apply();
    }

    /** The second password was turned off: forget it and mark the check as off. */
    public static void clear(Context context, String uid) {
        prefs(context).edit().remove(KEY_PASSWORD + uid)
                .putBoolean(KEY_NEED_CHECK + uid, false).apply();
    }
}
