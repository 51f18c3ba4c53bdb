/*
 * Stores a voice message body either as JSON holding the file name, duration in milliseconds and
 * file length, or as a legacy bare file name. fromJSON accepts only the JSON form. The static
 * resolve methods try the JSON form first and otherwise treat the whole text as a file name, whose
 * duration VoiceFileUtils parses in seconds. normalizeToJsonStorage rewrites the legacy form as
 * JSON.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import app.voice.VoiceFileUtils;

/**
 * 本地语音消息正文字段为 JSON，含时长与文件名。
 */
public class VoiceMeta {

    private String fileName;

    private long duration;

    private long fileLength = 0l;

    public VoiceMeta() {
        super();
    }

    public VoiceMeta(String fileName, long duration, long fileLength) {
        this.fileName = fileName;
        this.duration = duration;
        this.fileLength = fileLength;
    }

    public static VoiceMeta fromJSON(String json) {
        if (json == null) {
            return null;
        }
        String t = json.trim();
        // A bare file name does not start with a brace, so it returns null here, and the callers
        // fall back to the legacy path.
        if (!t.startsWith("{")) {
            return null;
        }
        try {
            VoiceMeta vm = new Gson().fromJson(t, VoiceMeta.class);
            // Parse errors are swallowed. An object with no non-empty fileName, such as one parsed
            // from "{}", is rejected with null too.
            if (vm != null && vm.fileName != null && !vm.fileName.isEmpty()) {
                return vm;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 将纯文件名或 JSON 格式的语音正文统一为 JSON 存储格式。
     */
    public static String normalizeToJsonStorage(String text) {
        if (text == null) {
            return null;
        }
        // Text that is already valid voice JSON is returned trimmed, not re-serialized.
        if (fromJSON(text) != null) {
            return text.trim();
        }
        int sec = VoiceFileUtils.parseVoiceDuration(text);
        // Seconds become milliseconds, so 7 gives 7000, and zero or below gives 0. The file length
        // is unknown for the legacy form and is stored as 0.
        long durationMs = sec > 0 ? sec * 1000L : 0L;
        return new Gson().toJson(new VoiceMeta(text, durationMs, 0L));
    }

    public static long resolveDurationMs(String text) {
        VoiceMeta vm = fromJSON(text);
        if (vm != null && vm.duration > 0) {
            return vm.duration;
        }
        String fn = resolveFileName(text);
        int sec = VoiceFileUtils.parseVoiceDuration(fn);
        return sec > 0 ? sec * 1000L : 0L;
    }

    public static int resolveDurationSecForUi(String text) {
        long ms = resolveDurationMs(text);
        // Rounds up, so 1500 ms shows as 2 seconds.
        int sec = ms > 0 ? (int) Math.ceil(ms / 1000.0) : VoiceFileUtils.parseVoiceDuration(resolveFileName(text));
        // Never below 1, so a message with no known duration still shows 1 second.
        return Math.max(1, sec);
    }

    /**
     * Only the JSON form carries a length. A legacy file name, or a stored length of 0 or less,
     * gives 0.
     */
    public static long resolveFileLength(String text) {
        VoiceMeta vm = fromJSON(text);
        if (vm != null && vm.fileLength > 0) {
            return vm.fileLength;
        }
        return 0L;
    }

    public static String resolveFileName(String text) {
        if (text == null) {
            return null;
        }
        VoiceMeta vm = fromJSON(text);
        // Returns the JSON fileName, or the whole text when it is not valid voice JSON.
        return vm != null ? vm.fileName : text;
    }

    public long getDuration() {
        return duration;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
