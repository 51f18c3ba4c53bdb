/*
 * Turns the language code saved in the AppSettings preferences into a Locale and applies it to
 * resources. getSavedLanguage is the single source for the code and falls back to "zh" when
 * nothing is stored. getLocale and createLocalizedContext build a Locale or a separate Context
 * from it without touching global state. applyLanguage rewrites the current and application
 * Resources configuration in place and also informs TUIThemeManager. LANGUAGE_NAMES maps the same
 * style of codes to each language's own display name.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tencent.qcloud.tuicore.TUIThemeManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class LocaleUtils {
    private static String getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        // An empty result can only come from a stored empty string, since a missing key yields
        // "zh"; that case falls back to the system language.
        String lang = prefs.getString("selectedLanguage", "zh");
        
        // 如果没有保存的语言，使用系统默认语言
        if (TextUtils.isEmpty(lang)) {
            lang = getDefaultLanguage(context);
        }
        
        return lang;
    }

    // 获取当前语言的 Locale，用于格式化等操作
    public static Locale getLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        
        final String currentLanguage = getSavedLanguage(context);
        
        if (currentLanguage != null && !currentLanguage.isEmpty()) {
            // 处理繁体中文
            if ("zh_TW".equals(currentLanguage)) {
                return new Locale("zh", "TW");
            }
            // 处理其他带下划线的语言代码（如 pt_BR）
            if (currentLanguage.contains("_")) {
                // Split limit 2 keeps everything after the first underscore as the country, e.g.
                // pt_BR gives Locale("pt", "BR").
                String[] parts = currentLanguage.split("_", 2);
                return new Locale(parts[0], parts[1]);
            }
            // 处理简单语言代码
            return new Locale(currentLanguage);
        }
        
        // 如果没有保存的语言，使用系统默认语言
        return Locale.getDefault();
    }
    public static DecimalFormat createDecimalFormat(Context context, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern);
        // US symbols keep '.' as the decimal separator and ',' for grouping whatever language is
        // selected.
        format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        return format;
    }
    
    /**
     * 获取系统默认语言
     */
    public static String getDefaultLanguage(Context context) {
        Locale systemLocale = Locale.getDefault();
        return systemLocale.getLanguage();
    }
    
    /**
     * 创建一个使用当前选择语言的 Context 副本
     * 用于在不改变系统语言的情况下创建本地化的 Context
     * 
     * @param context 原始 Context
     * @return 使用当前语言配置的 Context 副本
     */
    public static Context createLocalizedContext(Context context) {
        if (context == null) {
            return null;
        }
        // Copies the configuration so the original Resources are left unchanged; only the returned
        // Context uses the saved locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale locale = getLocale(context);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static final Map LANGUAGE_NAMES = new HashMap<String, String>() {{
        put("zh", "简体中文");
        put("zh_TW", "繁體中文");
        put("en", "English");
        put("ja", "日本語");
        put("ko", "한국어");
        put("fr", "Français");
        put("es", "Español");
        put("it", "Italiano");
        put("de", "Deutsch");
        put("tr", "Türkçe");
        put("ru", "Русский");
        put("pt", "Português");
        put("vi", "Tiếng Việt");
        put("in", "Bahasa Indonesia");
        put("th", "ภาษาไทย");
        put("ms", "Bahasa Melayu");
        put("hi", "हिन्दी");
        put("ar", "اللغة العربية");
    }};

    public static String applyLanguage(Context context) {
        String language = getSavedLanguage(context);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        String languageTag;
        if (language.equals("zh_TW")) {
            config.setLocale(new Locale("zh", "TW"));
            // zh_TW is passed to TUIThemeManager as "zh-traditional"; every other code is passed
            // as stored.
            languageTag = "zh-traditional";
        } else {
            config.setLocale(new Locale(language));
            languageTag = language;
        }
        TUIThemeManager.getInstance().changeLanguage(context, languageTag);
        // Both the given context's resources and the application's resources are updated, so
        // strings load in the saved language through either.
        resources.updateConfiguration(config, dm);
        context.getApplicationContext().getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());
        return language;
    }
}
