package app.theme;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import com.selsatec.chat.viewmodel.SelectThemeViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeRepositoryTest {

    @Test
    public void chosenThemeIsAppliedAndKeptWhereTheMapScreensReadIt() {
        Context context = ApplicationProvider.getApplicationContext();
        ThemeModule module = new ThemeModule();
        SelectThemeViewModel viewModel = new SelectThemeViewModel(ThemeRepositoryProvider.provide(module, context));
        assertEquals(2, viewModel.getThemeMode());

        viewModel.setThemeMode(context, 1);

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 2));
        assertEquals(1, new SelectThemeViewModel(ThemeRepositoryProvider.provide(module, context)).getThemeMode());
    }
}
