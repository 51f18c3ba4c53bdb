/*
 * Keeps the recently used face keys, newest first, as one JSON array string in a private
 * SharedPreferences file. recordRecentUse reads the list through loadRecentKeys, moves or adds the
 * key at the front, trims it and writes it back through saveRecentKeys; clearRecentFaces writes an
 * empty array. No list is cached, so every call rereads storage.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 最近表情的持久化访问。
 */
public abstract class RecentFaceStore {

    /**
     * A missing preference reads as "[]" and empty entries are dropped; text that is not a JSON
     * array is logged and yields an empty list.
     */
    public static List loadRecentKeys() {
        SharedPreferences preferences = MyApplication.getInstance().getApplicationContext().getSharedPreferences("recent_emoji_store", Context.MODE_PRIVATE);
        String raw = preferences.getString("recent_emoji_keys", "[]");
        List keys = new ArrayList();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); ++i) {
                String key = array.optString(i);
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                keys.add(key);
            }
        } catch (JSONException e) {
            Log.e("FacePanelDebug", "getCollection: parse json failed, raw=" + raw, e);
        }
        Log.d("FacePanelDebug", "getCollection: count=" + keys.size());
        return keys;
    }

    /**
     * Every element must be a String because of the cast below; apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void saveRecentKeys(List keys) {
        SharedPreferences preferences = MyApplication.getInstance().getApplicationContext().getSharedPreferences("recent_emoji_store", Context.MODE_PRIVATE);
        JSONArray array = new JSONArray();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            array.put((String) iterator.next());
        }
        preferences.edit().putString("recent_emoji_keys", array.toString()).apply();
        Log.d("FacePanelDebug", "putCollection: count=" + keys.size());
    }

    public static void recordRecentUse(String key, int maxCount) {
        // Empty keys and limits of zero or less are ignored.
        if (TextUtils.isEmpty(key) || maxCount <= 0) {
            return;
        }
        List keys = loadRecentKeys();
        // A key already in a list of at most 8 entries keeps its place and nothing is saved.
        if (keys.contains(key) && keys.size() <= 8) {
            Log.d("FacePanelDebug", "updateRecentUseEmoji: keep position, key=" + key + ", count=" + keys.size());
            return;
        }
        keys.remove(key);
        keys.add(0, key);
        // With maxCount 3, recording d on [a,b,c] gives [d,a,b,c], cut to [d,a,b]; the copy
        // detaches the result from the subList view.
        if (keys.size() > maxCount) {
            keys = new ArrayList(keys.subList(0, maxCount));
        }
        saveRecentKeys(keys);
        Log.d("FacePanelDebug", "updateRecentUseEmoji: key=" + key + ", count=" + keys.size() + ", maxCount=" + maxCount);
    }

    /**
     * Stores an empty array rather than removing the preference, so a later load returns an empty
     * list.
     */
    public static void clearRecentFaces() {
        saveRecentKeys(new ArrayList());
        Log.d("FacePanelDebug", "clear: all recent faces removed");
    }
}
