/*
 * Holds a record type code plus the nickname and user id it belongs to, with Gson conversion to
 * and from JSON.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

public class GroupVoipRecordMeta {
    /**
     * Values for recordType; no constant is defined between BUSY (3) and ENDED (10).
     */
    public static final int RECORD_TYPE_STARTED = 0;

    public static final int RECORD_TYPE_NO_RESPONSE = 1;

    public static final int RECORD_TYPE_REJECTED = 2;

    public static final int RECORD_TYPE_BUSY = 3;

    public static final int RECORD_TYPE_ENDED = 10;

    private int recordType;

    private String recordNickname;

    private String recordUserId;

    /**
     * Leaves recordType at 0, which equals RECORD_TYPE_STARTED, and both strings null; Gson also
     * uses this constructor, so fields missing from the JSON get the same defaults.
     */
    public GroupVoipRecordMeta() {

    }

    public GroupVoipRecordMeta(String recordNickname, String recordUserId, int recordType) {
        this.recordNickname = recordNickname;
        this.recordUserId = recordUserId;
        this.recordType = recordType;
    }

    public static GroupVoipRecordMeta fromJSON(String json){
        return new Gson().fromJson(json, GroupVoipRecordMeta.class);
    }

    public String getRecordNickname() {
        return recordNickname;
    }

    public int getRecordType() {
        return recordType;
    }

    public String getRecordUserId() {
        return recordUserId;
    }

    public void setRecordNickname(String recordNickname) {
        this.recordNickname = recordNickname;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setRecordUserId(String recordUserId) {
        this.recordUserId = recordUserId;
    }
}
