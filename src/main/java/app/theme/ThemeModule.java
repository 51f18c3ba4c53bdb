package app.theme;

import android.content.Context;

/**
 * Application-level module that supplies the ThemeRepository.
 */
public class ThemeModule {

    public ThemeRepository provideThemeRepository(Context context) {
        return new ThemeRepository(context);
    }
}
