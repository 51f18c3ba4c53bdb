/*
 * Base activity that fixes the language and status-bar look for every screen and routes toolbar
 * and back navigation. Before the activity gets its context, attachBaseContext takes the
 * "selectedLanguage" value saved under "AppSettings". If that value is missing or empty, it maps
 * the system locale onto a fixed set of codes. It then wraps the context in a configuration using
 * that locale. onCreate sets the status-bar icon colour from the night-mode flag. The toolbar
 * helpers act on the support action bar and do nothing when there is none. The toolbar home item
 * and the system back button, once setDispatcher has been called, both end in handleBackPressed.
 */
package com.leon.funwallet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

/**
 * 基础活动类
 * 提供通用的Activity功能和Toolbar管理
 */
public abstract class BaseActivity extends AppCompatActivity
{
    protected void enableDisplayHomeAsUp()
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void enableDisplayHomeAsUp(@DrawableRes int resId)
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeAsUpIndicator(resId);
        }
    }

    /**
     * Reads the current status-bar flags, changes only the light-status-bar bit and writes them
     * back, so other flags stay set. In night mode the bit is cleared and icons draw light on a
     * dark bar. Otherwise the bit is set and icons draw dark.
     */
    private void applyStatusBarIconColor()
    {
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        View decorView = getWindow().getDecorView();

        int flags = decorView.getSystemUiVisibility();
        if (nightMode == Configuration.UI_MODE_NIGHT_YES)
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 黑底白字
        else
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // 白底黑字

        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Picks a language code from Locale.getDefault(). Chinese in Taiwan or Hong Kong gives
     * "zh_TW", other Chinese gives "zh", and a language outside the list, for example "nl", falls
     * back to "en". Java reports Indonesian as "in", which is why that code is listed.
     */
    private String getSystemLanguageCode(Context c)
    {
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage();
        String country = systemLocale.getCountry();

        if (language.equals("zh") && (country.equals("TW") || country.equals("HK")))
            return "zh_TW";

        if (language.equals("zh") || language.equals("en") || language.equals("ja") || language.equals("ko") ||
            language.equals("fr") || language.equals("es") || language.equals("it") || language.equals("de") ||
            language.equals("tr") || language.equals("ru") || language.equals("pt") || language.equals("vi") ||
            language.equals("in") ||
            language.equals("th") || language.equals("ms") ||
            language.equals("hi") ||
            language.equals("ar"))
            return language;

        return "en";
    }

    /**
     * "zh_TW" becomes Locale("zh","TW"). Any other code with an underscore splits into language
     * and country, so "pt_BR" gives Locale("pt","BR"). A plain code such as "ja" becomes a
     * language-only Locale.
     */
    private Context updateBaseContextLocale(Context c, String languageCode)
    {   
        Locale locale;
        if (languageCode.equals("zh_TW"))
            locale = new Locale("zh", "TW");
        else if (languageCode.contains("_"))
        {
            String[] parts = languageCode.split("_");
            locale = new Locale(parts[0], parts[1]);
        }
        else
            locale = new Locale(languageCode);

        // Changes the process-wide default, so later Locale.getDefault() calls, including the next
        // getSystemLanguageCode, read this locale.
        Locale.setDefault(locale);

        Resources resources = c.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);

        // The returned context carries the new locale, and resources looked up through it resolve
        // strings for that language.
        return c.createConfigurationContext(configuration);
    }

    /**
     * Runs before onCreate, which is the only point where the base context can be swapped for the
     * localized one.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        SharedPreferences prefs = newBase.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        String languageCode = prefs.getString("selectedLanguage", null);

        if (languageCode == null || languageCode.isEmpty())
            languageCode = getSystemLanguageCode(newBase);

        super.attachBaseContext(updateBaseContextLocale(newBase, languageCode));
    }

    protected void disableDisplayHomeAsUp()
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(false);
        }
    }

    protected void displayErrorMessage(String message)
    {
    }

    /**
     * Default back action that just closes the screen. Subclasses can override it to intercept
     * both the toolbar home arrow and, after setDispatcher, the system back button.
     */
    public void handleBackPressed()
    {
        finish();
    }

    protected void hideToolbar()
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.hide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyStatusBarIconColor();
    }

    /**
     * Returns true for every item, so all menu selections count as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            handleBackPressed();
            // Runs after handleBackPressed, so the home arrow closes the activity even when an
            // override does not call finish.
            finish();
        }

        return true;
    }

    /**
     * The callback is created enabled, so once it is added, system back calls handleBackPressed
     * instead of the default behaviour. Each call adds one more callback.
     */
    public void setDispatcher()
    {
        OnBackPressedCallback callback = new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                handleBackPressed();
            }
        };

        getOnBackPressedDispatcher().addCallback(callback);
    }

    protected void setSubtitle(String subtitle)
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setSubtitle(subtitle);
        }
    }

    /**
     * Only when the layout has R.id.toolbar_title is the action bar's own title blanked and the
     * text placed in that view. The back callback is registered either way.
     */
    protected void setTitle(String toolbarTitle)
    {
        ActionBar bar = getSupportActionBar();
        TextView title = findViewById(R.id.toolbar_title);

        if (title != null)
        {
            if (bar != null) bar.setTitle(R.string.empty);
            title.setText(toolbarTitle);
        }

        setDispatcher();
    }

    protected void showToolbar()
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.show();
        }
    }

    /**
     * Installs R.id.toolbar as the support action bar and blanks its built-in title. The up arrow
     * is enabled only if an action bar exists afterwards. Returns null when the layout has no such
     * toolbar.
     */
    protected Toolbar toolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.empty);
        }

        enableDisplayHomeAsUp();
        return toolbar;
    }
}
