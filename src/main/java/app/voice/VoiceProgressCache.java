package app.voice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 语音播放进度缓存工具。
 *
 * <p>
 * 以 {@code messageUid} 作为键，保存当前语音对应的播放进度 0f~1f。
 * </p>
 */
public abstract class VoiceProgressCache {
    /** messageUid -> progress(0f~1f) */
    private static final ConcurrentHashMap<String, Float> progressMap = new ConcurrentHashMap<>();

    /**
     * 根据消息 uid 取出最近一次记录的播放进度。
     *
     * @param messageUid 消息 uid
     * @return 0f~1f 的进度，未记录或 uid 为 null 时返回 0
     */
    public static float getProgress(String messageUid) {
        // Null uids are answered here because ConcurrentHashMap rejects null keys.
        if (messageUid == null) return 0f;
        Float p = progressMap.get(messageUid);
        return p != null ? p : 0f;
    }

    /**
     * 记录消息的播放进度，进度会被限制在 0~1 之间。
     *
     * @param messageUid 消息 uid
     * @param progress   0f~1f
     */
    public static void setProgress(String messageUid, float progress) {
        if (messageUid == null) return;
        // Clamps the value, e.g. 1.3 becomes 1 and -0.2 becomes 0. NaN fails both comparisons and
        // is stored unchanged.
        float clamped = progress < 0f ? 0f : (progress > 1f ? 1f : progress);
        progressMap.put(messageUid, clamped);
    }

    /**
     * 移除对应的进度缓存。
     *
     * @param messageUid 消息 uid
     */
    public static void removeProgress(String messageUid) {
        if (messageUid == null) return;
        progressMap.remove(messageUid);
    }
}
