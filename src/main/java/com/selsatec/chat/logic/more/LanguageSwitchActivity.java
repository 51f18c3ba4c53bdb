/*
 * Lets the user pick an app language from a list and apply it. Rows come from LANGUAGE_NAMES, and
 * a row's position is the key into LANGUAGE_CODES, so the two must stay in the same order. On
 * apply, the chosen code becomes the default locale and is set on both the activity and
 * application resources. It is then passed to the TUI theme manager, saved under AppSettings, and
 * sent to the server by a background task when a local user with a uid exists. The main screen is
 * restarted in a fresh task, open on tab index 2. When the screen opens, the saved code is looked
 * up to tick the matching row.
 */
package com.selsatec.chat.logic.more;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.LanguageCodeUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.tencent.qcloud.tuicore.TUIThemeManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageSwitchActivity extends ActivityRoot {

    private ListView listView;
    private Button applyButton;

    /**
     * Keys 0 to 16 are list positions. The values are stored in preferences and are split on an
     * underscore into language and country by applyLanguage.
     */
    public static final Map<Integer, String> LANGUAGE_CODES = new HashMap<Integer, String>();

    static
    {
        LANGUAGE_CODES.put(0, "en");
        LANGUAGE_CODES.put(1, "zh");
        LANGUAGE_CODES.put(2, "zh_TW");
        LANGUAGE_CODES.put(3, "ja");
        LANGUAGE_CODES.put(4, "ko");
        LANGUAGE_CODES.put(5, "fr");
        LANGUAGE_CODES.put(6, "es");
        LANGUAGE_CODES.put(7, "it");
        LANGUAGE_CODES.put(8, "de");
        LANGUAGE_CODES.put(9, "tr");
        LANGUAGE_CODES.put(10, "ru");
        LANGUAGE_CODES.put(11, "pt");
        LANGUAGE_CODES.put(12, "vi");
        LANGUAGE_CODES.put(13, "in");
        LANGUAGE_CODES.put(14, "th");
        LANGUAGE_CODES.put(15, "ms");
        LANGUAGE_CODES.put(16, "ar");
    }

    /**
     * Display names in the same order as the LANGUAGE_CODES keys, each written in its own
     * language.
     */
    public static final String[] LANGUAGE_NAMES = {
            "English",
            "\u7b80\u4f53\u4e2d\u6587",    // 简体中文
            "\u7e41\u9ad4\u4e2d\u6587",    // 繁體中文
            "\u65e5\u672c\u8a9e",         // 日本語
            "\ud55c\uad6d\uc5b4",         // 한국어
            "Français",
            "Español",
            "Italiano",
            "Deutsch",
            "Türkçe",
            "Русский",
            "Português",
            "Tiếng Việt",
            "Bahasa Indonesia",
            "ภาษาไทย",
            "Bahasa Melayu",
            "\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u064a\u0629"    // اللغة العربية
    };

    private LanguageAdapter adapter;
    /**
     * -1 means nothing is chosen; the apply button does nothing until a row is tapped or a saved
     * language is found.
     */
    private int selectedIndex = -1;

    private void loadSavedLanguage() {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("AppSettings", MODE_PRIVATE);
        // A saved code that is in no map entry matches nothing, leaving no row ticked and
        // selectedIndex at -1.
        String savedLang = prefs.getString("selectedLanguage", "en"); // Default to English
        // Linear search over the map values; each code appears once, so the first match is the
        // only one.
        for (Map.Entry<Integer, String> entry : LANGUAGE_CODES.entrySet()) {
            String langCode = entry.getValue();
            if (langCode.equals(savedLang)) {
                selectedIndex = entry.getKey();
                adapter.setSelectedPosition(selectedIndex);
                break;
            }
        }
    }

    private void applyLanguage(String lang) {
        Locale newLocale = new Locale(lang);

        // A code with an underscore becomes a language plus a country, e.g. "zh_TW" gives
        // Locale("zh", "TW"); a plain code such as "fr" gives a language-only locale.
        if (lang.contains("_")) {
            String[] split = lang.split("_");
            newLocale = new Locale(split[0], split[1]);
        } else {
            newLocale = new Locale(lang);
        }

        // Changes the process-wide default, which affects locale-dependent formatting everywhere
        // in the app process.
        Locale.setDefault(newLocale);

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();

        config.setLocale(newLocale);
        config.setLocales(new LocaleList(newLocale));

        // Both the activity's and the application's resources are updated, so strings loaded
        // through either context use the new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        Context appContext = getApplicationContext();
        appContext.getResources().updateConfiguration(config, appContext.getResources().getDisplayMetrics());

        String tuiLang = lang;
        // The TUI library gets its own name for Traditional Chinese; every other code is passed
        // through unchanged.
        if (lang.equals("zh_TW")) {
            tuiLang = "zh-traditional";
        }

        TUIThemeManager.getInstance().changeLanguage(getApplicationContext(), tuiLang);

        // save the selected language on disk
        SharedPreferences.Editor editor = getSharedPreferences("AppSettings", MODE_PRIVATE).edit();
        // Stores the raw code, the same form that loadSavedLanguage compares against
        // LANGUAGE_CODES.
        editor.putString("selectedLanguage", lang);
        // commit is synchronous, so the choice is on disk before the main screen is restarted.
        editor.commit();
    }

    /**
     * Sends the new language to the server off the main thread. Its arguments are the device info,
     * the language code and the uid, in that order, all as Strings.
     */
    private class SwitchLanguageTask extends AsyncHttpTask
    {
        @Override
        protected DataFromServer doRequest(Object... args)
        {
            return HttpRestHelper.updateDeviceLanguage((String) args[0], (String) args[1], (String) args[2]);
        }

        @Override
        protected void onStart(Object param)
        {

        }

        @Override
        protected void onSuccess(Object result)
        {
            if (result != null)
            {
                String state = result.toString();
                state.equals("1");
            }
        }

        public SwitchLanguageTask()
        {
            super(LanguageSwitchActivity.this, false);
        }
    }

    private void syncLanguageToServer(String lang)
    {
        UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        // No server call is made without a local user or with an empty uid, but the language has
        // already been applied locally.
        if (user != null) {
            String uid = user.getUser_uid();
            if (!TextUtils.isEmpty(uid)) {
                String deviceInfo = LoginHelper.getDeviceInfo(this);

                // The server receives the code as converted by LanguageCodeUtils, not the form
                // stored in preferences.
                new SwitchLanguageTask().execute(deviceInfo, LanguageCodeUtils.toSupportedLanguageCode(lang), user.getUser_uid());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBarId = R.id.main_about_titleBar;

        setContentView(R.layout.activity_language_switch);

        this.setTitle(R.string.language_settings);

        listView = findViewById(R.id.language_list_view);
        applyButton = findViewById(R.id.apply_button);

        // Populate the ListView with languages
        listView = findViewById(R.id.language_list_view);

        adapter = new LanguageAdapter(this, R.layout.list_item_language, LANGUAGE_NAMES);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row only moves the tick; nothing is applied until the apply button is
                // pressed.
                selectedIndex = position; // Track the selected item
                adapter.setSelectedPosition(position); // Update adapter
                adapter.notifyDataSetChanged(); // Refresh the list
            }
        });

        // Apply button click listener
        findViewById(R.id.apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIndex != -1) {
                    String selectedLang = LANGUAGE_CODES.get(selectedIndex);
                    applyLanguage(selectedLang); // Apply selected language
                    syncLanguageToServer(selectedLang);
                    // Set result OK and close the activity
                    setResult(RESULT_OK);
                    Intent intent = new Intent(LanguageSwitchActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK drops all existing activities, so every screen is
                    // created again with the updated resources.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear back stack
                    intent.putExtra("extra_open_to_tab_index", 2);
                    startActivity(intent); // Start the main activity
                    finish();
                }
            }
        });

        // Must run after the adapter is created, since it calls adapter.setSelectedPosition.
        loadSavedLanguage();
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView languageText;
        ImageView checkmarkView;
    }

    private static class LanguageAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final String[] names;
        /**
         * -1 ticks no row.
         */
        private int selectedPosition = -1; // Track the selected row

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public LanguageAdapter(Context context, int textViewResourceId, String[] names) {
            super(context, textViewResourceId, names);
            this.context = context;
            this.names = names;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the holder from its tag; a new row inflates list_item_language
            // and stores a fresh holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_language, parent, false);
                holder = new ViewHolder();
                holder.languageText = convertView.findViewById(R.id.language_text);
                holder.checkmarkView = convertView.findViewById(R.id.checkmark_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.languageText.setText(names[position]);
            // Visibility is set in both branches because a recycled row may still show the tick
            // from its previous position.
            if (position == selectedPosition) {
                holder.checkmarkView.setVisibility(View.VISIBLE); // Show the checkmark
            } else {
                holder.checkmarkView.setVisibility(View.GONE); // Hide for others
            }

            return convertView;
        }
    }
}
