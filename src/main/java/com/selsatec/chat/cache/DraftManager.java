/*
 * Stores one text draft per chat, keyed by chat type and session id, in the private
 * SharedPreferences file chat_drafts. A single process-wide instance is created lazily from the
 * application context. saveDraft is the only write path: clearDraft goes through it with null
 * content, and empty content removes the key instead of storing an empty string. Drafts longer
 * than 1000 characters are cut down before saving, and getAllDrafts scans the whole file for the
 * draft_ prefix.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * DraftManager 草稿管理器
 * <p>
 * 采用单例模式，使用 SharedPreferences 保存草稿。
 */

public class DraftManager {

    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static DraftManager instance;
    private SharedPreferences prefs;

    /**
     * 生成草稿存储key
     *
     * @param chatType 聊天类型
     * @param sessionId    会话ID
     * @return 草稿key
     */
    private String draftKey(int chatType, String sessionId) {
        // For example, chatType 1 and session abc give the key draft_1_abc.
        return "draft_" + chatType + "_" + sessionId;
    }

    /**
     * 获取单例实例
     */
    public static synchronized DraftManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to whichever
            // activity first asked for it.
            instance = new DraftManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 清空指定会话的草稿
     * @param chatType 聊天类型
     * @param sessionId    会话ID
     */
    public void clearDraft(int chatType, String sessionId) {
        // Null content takes the removal branch in saveDraft, so the key is deleted rather than
        // set to an empty value.
        saveDraft(chatType, sessionId, null);
    }

    /**
     * 获取所有草稿
     *
     * @return 草稿key到内容的映射
     */
    public Map getAllDrafts() {
        Map drafts = new HashMap();
        Map allData = prefs.getAll();

        for (Map.Entry entry : (java.util.Set<Map.Entry>) allData.entrySet()) {
            // Only keys with the draft_ prefix are copied; values are cast to String, so each such
            // key must hold a string.
            if (((String) entry.getKey()).startsWith("draft_")) {
                drafts.put((String) entry.getKey(), (String) entry.getValue());
            }
        }

        Log.d("DraftManager", "📚 加载所有草稿，数量=" + drafts.size());
        return drafts;
    }

    /**
     * 获取指定会话的草稿
     *
     * @param chatType 聊天类型
     * @param sessionId    会话ID
     * @return 草稿内容
     */
    public String getDraft(int chatType, String sessionId) {
        // An empty or null session id returns an empty string without reading the preferences.
        if (TextUtils.isEmpty(sessionId)) {
            return "";
        }
        String key = draftKey(chatType, sessionId);
        String draft = prefs.getString(key, "");

        if (!TextUtils.isEmpty(draft)) {
            Log.d("DraftManager", "📖 加载草稿，chatType=" + chatType +
                    "，sessionId=" + sessionId + "，内容长度=" + draft.length());
        }

        return draft;
    }

    /**
     * 保存草稿，内容为空时删除草稿
     *
     * @param chatType 聊天类型
     * @param sessionId    会话ID
     * @param content     草稿内容
     */
    public void saveDraft(int chatType, String sessionId, String content) {
        if (TextUtils.isEmpty(sessionId)) {
            Log.w("DraftManager", "保存草稿失败：sessionId为空");
            return;
        }
        String key = draftKey(chatType, sessionId);
        SharedPreferences.Editor editor = prefs.edit();

        if (TextUtils.isEmpty(content)) {
            editor.remove(key);
            Log.d("DraftManager", "🗑️ 删除草稿，chatType=" + chatType +
                    "，sessionId=" + sessionId);
        } else {
            // 限制草稿长度
            int maxLength = 1000;
            // Length is counted in Java chars; for example, a 1500-char draft is saved as its
            // first 1000 chars.
            String saveContent = content.length() > maxLength ?
                    content.substring(0, maxLength) : content;

            if (content.length() > maxLength) {
                Log.w("DraftManager", "⚠️ 草稿内容过长，已截断到" + maxLength + "字符");
            }

            editor.putString(key, saveContent);
            Log.d("DraftManager", "✅ 保存草稿，chatType=" + chatType +
                    "，sessionId=" + sessionId + "，内容长度=" + saveContent.length());
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private DraftManager(Context context) {
        prefs = context.getSharedPreferences("chat_drafts", Context.MODE_PRIVATE);
    }
}
