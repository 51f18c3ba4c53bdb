package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Observer;

/**
 * Holds the gift catalogue (assets/gifts.json), loaded once in the background by GiftsLoadTask.
 */
public class GiftManager {

    private static GiftManager instance;

    private final GiftsMeta giftsMeta = new GiftsMeta();

    public static synchronized GiftManager getInstance() {
        if (instance == null) instance = new GiftManager();
        return instance;
    }

    /** The catalogue; with reload true it loads again on the next GiftsLoadTask. */
    public GiftsMeta getGiftsMeta(boolean reload) {
        if (reload) giftsMeta.setHasLoaded(false);
        return giftsMeta;
    }

    static void loadCatalogue(Context context, GiftsMeta meta) throws Exception {
        try (Reader reader = new InputStreamReader(context.getAssets().open("gifts.json"), "UTF-8")) {
            meta.setGifts(new Gson().fromJson(reader, Gift[].class));
        }
    }

    /**
     * execute(GiftsMeta, Observer): loads the catalogue into the meta unless it has loaded, then
     * hands the meta to the observer on the UI thread.
     */
    public static class GiftsLoadTask extends AsyncLoadTask {
        private Observer observer;

        public GiftsLoadTask(Context context) {
            super(context, true);
        }

        public GiftsLoadTask setShowProgress(boolean showProgress) {
            setShowLoading(showProgress);
            return this;
        }

        @Override
        protected Object doInBackground(Object... params) {
            GiftsMeta meta = (GiftsMeta) params[0];
            observer = (Observer) params[1];
            try {
                if (!meta.isHasLoaded()) loadCatalogue(context, meta);
                return meta;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onResult(Object result) {
            if (result != null && observer != null) observer.update(null, result);
        }
    }

    /** The same load, started from a screen. */
    public static class GiftLoadTask extends GiftsLoadTask {
        public GiftLoadTask(Activity activity) {
            super(activity);
        }
    }
}
