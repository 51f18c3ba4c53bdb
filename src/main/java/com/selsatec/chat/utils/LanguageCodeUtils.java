/*
 * Turns the language saved in the app's private "AppSettings" preferences, or any code passed in,
 * into one of the codes in a fixed static table, falling back to "en". The table is filled once in
 * a static block and is only read afterwards.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 语言代码转换工具类
 * 用于将 Android 语言码映射为应用使用的语言码
 */
public abstract class LanguageCodeUtils {
    
    // 语言码映射表：Android 语言码 -> 映射后的语言码
    private static final Map<String, String> languageMap = new HashMap<String, String>();
    
    static {
        // 初始化映射表
        languageMap.put("en", "en");
        languageMap.put("zh", "zh_s");     // Chinese maps to Simplified Chinese
        languageMap.put("zh_CN", "zh_s");  // zh-CN maps to Simplified Chinese
        languageMap.put("zh_TW", "zh_t");  // zh-TW maps to Traditional Chinese
        languageMap.put("ar", "ar");
        languageMap.put("ko", "ko");
        languageMap.put("ja", "ja");
        // Both "in" and "id" map to "id", so either spelling gives the same result.
        languageMap.put("in", "id");
        languageMap.put("id", "id");
        languageMap.put("ms", "ms");
        languageMap.put("vi", "vi");
        languageMap.put("es", "es");
        languageMap.put("it", "it");
        languageMap.put("pt", "pt");
        languageMap.put("ru", "ru");
        languageMap.put("th", "th");
        languageMap.put("tr", "tr");
        languageMap.put("de", "de");
        languageMap.put("fr", "fr");
    }
    
    
    /**
     * 获取选中的语言码（保持原始的 Android 语言码）
     *
     * @param context 上下文
     * @return 选中的语言码，默认为 "en"
     */
    public static String getSelectedLanguage(Context context) {
        // Returns the raw stored value without mapping, or "en" if nothing was ever saved.
        return context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("selectedLanguage", "en");
    }

    /**
     * 获取语言码
     * 根据用户选择的语言返回对应的语言码
     *
     * @param context 上下文
     * @return 映射后的语言码
     */
    public static String getLanguageCode(Context context) {
        String selectedLanguage = getSelectedLanguage(context);
        return toSupportedLanguageCode(selectedLanguage);
    }

    /**
     * 将任意语言码转换为映射后的语言码。
     * 先精确匹配，再按 "_" 前的语言部分匹配，都不匹配时返回 "en"。
     */
    public static String toSupportedLanguageCode(String languageCode) {
        // Null or empty input returns "en" before any lookup is made.
        if (TextUtils.isEmpty(languageCode)) {
            return "en";
        }

        String directMatch = languageMap.get(languageCode);
        if (directMatch != null) {
            return directMatch;
        }

        if (languageCode.contains("_")) {
            // Only the part before the first underscore is tried. For example, "zh_HK" has no
            // exact entry, so its prefix "zh" gives "zh_s". A hyphenated "pt-BR" has no underscore
            // and falls through to "en".
            String prefix = languageCode.split("_")[0];
            String prefixMatch = languageMap.get(prefix);
            if (prefixMatch != null) {
                return prefixMatch;
            }
        }

        return "en";
    }
}
