package com.tencent.qcloud.tuicore;

import android.content.Context;

/** Stand-in for TUICore's theme/language manager (not served): keeps the chosen theme and language. */
public class TUIThemeManager {
    private static final TUIThemeManager INSTANCE = new TUIThemeManager();
    private int currentTheme;
    private String currentLanguage;

    public static TUIThemeManager getInstance() {
        return INSTANCE;
    }

    public void changeTheme(Context context, int themeId) {
        currentTheme = themeId;
    }

    public void changeLanguage(Context context, String language) {
        currentLanguage = language;
    }

    public int getCurrentTheme() {
        return currentTheme;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }
}
