/*
 * Carries a clear-chat notice: nickname and uid, when it happened, the chat type and beClearId,
 * passed as JSON through Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 此类用于做清空聊天信息通知
 */
public class DeleteMessageData implements Serializable {
    private int chatType;
    private long clearTimeStamp;
    private String nickName;
    private String uid;
    private String beClearId;

    /**
     * Parameter order differs from field order: nickName and uid come first, beClearId last, and
     * the three Strings can be swapped without a compile error.
     */
    public DeleteMessageData(String nickName, String uid, long clearTimeStamp, int chatType, String beClearId) {
        this.nickName = nickName;
        this.uid = uid;
        this.clearTimeStamp = clearTimeStamp;
        this.chatType = chatType;
        this.beClearId = beClearId;
    }

    /**
     * A missing chatType or clearTimeStamp parses as 0 and missing strings as null; Gson returns
     * null for null input.
     */
    public static DeleteMessageData fromJSON(String json){
        return new Gson().fromJson(json, DeleteMessageData.class);
    }

    public String getBeClearId() {
        return beClearId;
    }

    public int getChatType() {
        return chatType;
    }

    public long getClearTimeStamp() {
        return clearTimeStamp;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUid() {
        return uid;
    }

    public void setBeClearId(String beClearId) {
        this.beClearId = beClearId;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setClearTimeStamp(long clearTimeStamp) {
        this.clearTimeStamp = clearTimeStamp;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
