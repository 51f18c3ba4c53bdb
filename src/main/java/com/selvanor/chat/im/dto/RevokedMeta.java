/*
 * Carries what a revoke needs and converts it to and from JSON with MsgBodyRoot's shared Gson
 * instance. Because of that, the field names below are the JSON keys, and renaming one changes the
 * text sent and read.
 */
package com.selvanor.chat.im.dto;

import java.io.Serializable;

/**
 * Body of a revoke (typeu 99): the revoked message's fingerprint, who revoked it and, in groups,
 * whose message it was.
 */
public class RevokedMeta implements Serializable {

    protected String fpForMessage;
    protected String uid;
    protected String nickName;
    protected String beUid;
    protected String beNickName;

    /**
     * Both a null input and any parse failure give null instead of an exception, so callers must
     * check the result for null; for example, fromJSON(null) returns null without calling Gson.
     */
    public static RevokedMeta fromJSON(String json) {
        try {
            return json == null ? null : MsgBodyRoot.GSON.fromJson(json, RevokedMeta.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes every field, so beUid and beNickName are included even for a revoke outside a group.
     */
    public static String toJSON(RevokedMeta meta) {
        return MsgBodyRoot.GSON.toJson(meta);
    }

    public String getFpForMessage() { return fpForMessage; }
    public void setFpForMessage(String fpForMessage) { this.fpForMessage = fpForMessage; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getBeUid() { return beUid; }
    public void setBeUid(String beUid) { this.beUid = beUid; }
    public String getBeNickName() { return beNickName; }
    public void setBeNickName(String beNickName) { this.beNickName = beNickName; }
}
