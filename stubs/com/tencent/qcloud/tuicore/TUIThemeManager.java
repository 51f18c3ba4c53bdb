package com.tencent.qcloud.tuicore;

import android.content.Context;

/** Stand-in for TUICore's theme/language manager (not served): the call kit it themes has no screens here. */
public class TUIThemeManager {
    private static final TUIThemeManager INSTANCE = new TUIThemeManager();

    public static TUIThemeManager getInstance() {
        return INSTANCE;
    }

    public void changeTheme(Context context, int themeId) {
    }

    public void changeLanguage(Context context, String language) {
    }
}
