/*
 * Reads and saves the theme mode through ThemeRepository and applies it app-wide with
 * AppCompatDelegate: 0 forces light, 1 forces dark, and any other value copies the system
 * UiModeManager night setting at the moment it is applied.
 */
package com.selsatec.chat.viewmodel;

import android.app.UiModeManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import app.theme.ThemeRepository;

public class SelectThemeViewModel extends BaseViewModel {
    private final ThemeRepository themeStore;

    public SelectThemeViewModel(ThemeRepository themeStore) {
        this.themeStore = themeStore;
    }

    public int getThemeMode() {
        return themeStore.getThemeMode();
    }

    public void setThemeMode(Context context, int mode) {
        // Stored first, then applied; the context is used only by the follow-system branch to
        // reach UiModeManager.
        themeStore.setThemeMode(mode);
        applyNightMode(context, mode);
    }

    private void applyNightMode(Context context, int mode) {
        if (mode == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (mode == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            // 其他取值：跟随系统当前的夜间模式
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            int currentMode = uiModeManager.getNightMode();

            // If the system reports auto or another mode, neither branch runs and AppCompat's
            // default night mode is left as it was.
            if (currentMode == UiModeManager.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (currentMode == UiModeManager.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }
}
