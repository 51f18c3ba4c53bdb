package app.theme;

import android.content.Context;

import dagger.internal.Preconditions;

/**
 * Factory of the ThemeModule binding, used by DaggerAppComponent's switching provider.
 */
public final class ThemeRepositoryProvider {

    public static ThemeRepository provide(ThemeModule module, Context context) {
        return Preconditions.checkNotNullFromProvides(module.provideThemeRepository(context));
    }
}
