package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * A one-to-one call record (chat message type 9). voipType is 0 for voice and 1 for video;
 * recordType is 0 cancelled, 1 rejected, 2 not answered, 3 ended after duration seconds.
 */
public class VoipRecordMeta {
    private int voipType;

    private int recordType;

    private int duration;

    public VoipRecordMeta(int voipType, int recordType) {
        this(voipType, recordType, 0);
    }

    public VoipRecordMeta(int voipType, int recordType, int duration) {
        this.voipType = voipType;
        this.recordType = recordType;
        this.duration = duration;
    }

    public static VoipRecordMeta fromJSON(String json) {
        return new Gson().fromJson(json, VoipRecordMeta.class);
    }

    public int getVoipType() {
        return voipType;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getDuration() {
        return duration;
    }
}
