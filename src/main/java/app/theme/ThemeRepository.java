package app.theme;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the chosen theme mode (0 light, 1 dark, other = follow system) in the "theme" preference
 * that the map screens read.
 */
public class ThemeRepository {
    private final Context context;

    public ThemeRepository(Context context) {
        this.context = context;
    }

    public int getThemeMode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 2);
    }

    public void setThemeMode(int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("theme", mode).apply();
    }
}
