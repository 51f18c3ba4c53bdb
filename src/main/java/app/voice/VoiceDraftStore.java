/*
 * Persists one voice draft per chat type and session id as a JSON-serialised VoiceSnapshot in a
 * private SharedPreferences file, and reads it back. saveSnapshot stamps the snapshot and writes
 * it, while loadSnapshot and hasDraft read the same key. clearDraft first loads the snapshot so it
 * can delete the listed segment files, then drops the entry; clearDraftMeta drops only the entry.
 * notifyListRefresh separately finds the matching row in the application's alarm list and pushes a
 * set update to its observers.
 */
package app.voice;

import app.alarm.AlarmMessageDto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.List;

/**
 *保存草稿数据SP
 */

public abstract class VoiceDraftStore {
    private static final String     PREFS_NAME = "voice_draft_store";
    /**
     * One Gson instance is shared by every save and load call.
     */
    private static final Gson       gson       = new GsonBuilder().create();

    private static SharedPreferences getPrefs(Context context) {
        // Going through the application context means any Context passed in, an activity included,
        // reaches the same private preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One entry per chat type and session: chat type 1 with session id "abc" gives "voice_meta_1_abc".
     */
    private static String buildKey(int chatType, String sessionId) {
        return  "voice_meta_" + chatType + "_" + sessionId;
    }

    /**
     *
     * @param chatType 单聊 0 群 1
     * @param voiceSnapshot
     */
    public static void saveSnapshot(Context context, int chatType, String sessionId, VoiceSnapshot voiceSnapshot){
        // An empty session id or a null snapshot writes nothing, so no entry keyed with an empty
        // id is ever created.
        if (TextUtils.isEmpty(sessionId) || voiceSnapshot == null) {
            return;
        }
        // The caller's object is modified: savedAt is stamped before serialising, so the caller's
        // snapshot and the stored JSON carry the same time.
        voiceSnapshot.savedAt = System.currentTimeMillis();
        String json = gson.toJson(voiceSnapshot); // 将语音文件相关数据保存在sp里面
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadSnapshot right after this sees the new value.
        getPrefs(context).edit().putString(buildKey(chatType, sessionId), json).apply();
        Log.d("VoiceDraftStore", "saveSnapshot chatType=" + chatType + " sessionId="
                + sessionId + " segments=" + voiceSnapshot.segments.size());
    }

    /**
     *
     * @param chatType 0单聊，1群聊
     * @return voice draft snapshot
     */
    public static  VoiceSnapshot loadSnapshot(Context context, int chatType, String sessionId){
        // Null is returned in three cases: an empty session id, no stored entry, or JSON that
        // fails to parse. Callers cannot tell these apart.
        if (TextUtils.isEmpty(sessionId)) {
            return null;
        }

        String json = getPrefs(context).getString(buildKey(chatType, sessionId), null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, VoiceSnapshot.class);
        } catch (Exception e) {
            Log.w("VoiceDraftStore", "loadSnapshot parse fail", e);
            return null;
        }

    }

    /**
     *
     * @param chatType 0单聊，1群聊
     * @return has voice draft
     */
    public static boolean hasDraft(Context context, int chatType, String sessionId) {
        // Unlike the other methods, a negative chat type is rejected here. Only the presence of a
        // non-empty string is checked and the JSON is not parsed, so a corrupt entry still counts
        // as a draft even though loadSnapshot would return null for it.
        if (TextUtils.isEmpty(sessionId) || chatType < 0) {
            return false;
        }
        String json = getPrefs(context).getString(buildKey(chatType, sessionId), null);
        return json != null && !json.isEmpty();
    }

    /**
     *
     * 删除已录音的文件路径
     * @param chatType 0单聊，1群聊
     */
    public static void clearDraft(Context context, int chatType, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        // The snapshot must be read before the entry is removed below, because the segment paths
        // are known only from the stored JSON.
        VoiceSnapshot snapshot = loadSnapshot(context, chatType, sessionId);
        if (snapshot != null && snapshot.segments != null) {
            for (String path : (List<String>) snapshot.segments) {
                // Empty paths, missing files and directories are skipped. A failed delete is not
                // retried, and the entry is removed anyway.
                if (!TextUtils.isEmpty(path)) {
                    try {
                        File f = new File(path);
                        if (f.exists() && f.isFile()) {
                            f.delete();
                        }
                    } catch (Exception e) {
                        Log.w("VoiceDraftStore", "delete segment file: " + path, e);
                    }
                }
            }
        }
        // remove meta from sp
        getPrefs(context).edit().remove(buildKey(chatType, sessionId)).apply();
        Log.d("VoiceDraftStore", "clearVoiceDraft chatType=" + chatType + " sessionId=" + sessionId);
    }
    /**
     * Removes voice meta from SharedPreferences only; does not delete segment files on disk.
     */
    public static void clearDraftMeta(Context context, int chatType, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        getPrefs(context).edit().remove(buildKey(chatType, sessionId)).apply();
        Log.d("VoiceDraftStore", "clearVoiceDraftMetaOnly chatType=" + chatType + " sessionId=" + sessionId);
    }


    /**
     * chatType 0, 1 and 2 map to TYPE_FRIEND, TYPE_GUEST and TYPE_GROUP. Any other value returns
     * without notifying.
     */
    public static void notifyListRefresh(Context context, int chatType, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        try {
            MyApplication application = MyApplication.getInstance();
            // alarmsProvider
            AlarmsProvider alarmsProvider = application.getCoreManager().getAlarmsProvider();
            if ( alarmsProvider == null) {
                return;
            }
            final int messageType;
            if (chatType == 0) {
                messageType = AlarmsProvider.TYPE_FRIEND;
            } else if (chatType == 1) {
                messageType = AlarmsProvider.TYPE_GUEST;
            } else if (chatType == 2) {
                messageType = AlarmsProvider.TYPE_GROUP;
            } else {
                return;
            }
            // Only the first item matching both message type and data id is notified, through a
            // set update carrying the same dto. Any exception, including one from getCoreManager,
            // is logged and swallowed.
            List<AlarmMessageDto> arr = alarmsProvider.getAlarms().getItems();
            for (AlarmMessageDto dto : arr) {
                if (dto.getMessageType() == messageType && sessionId.equals(dto.getDataId())) {
                    alarmsProvider.getAlarms().notifyObservers(new ArrayListObservable.UpdateEvent(ArrayListObservable.UpdateTypeToObserver.set, dto));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("VoiceDraftStore", "notifyAlarmsListRefresh failed", e);
        }

    }
    /**
     * Inverse of the mapping in notifyListRefresh: TYPE_GUEST gives 1, which notifyListRefresh
     * maps back to TYPE_GUEST. Unknown types give -1.
     */
    public static int toTabIndex(int messageType) {
        if (messageType == AlarmsProvider.TYPE_FRIEND) {// single chat tab index 0
            return 0;
        }
        if (messageType == AlarmsProvider.TYPE_GUEST) {// group chat tab index 1
            return 1;
        }
        if (messageType == AlarmsProvider.TYPE_GROUP) {// tab index 2
            return 2;
        }
        return -1;
    }

}
