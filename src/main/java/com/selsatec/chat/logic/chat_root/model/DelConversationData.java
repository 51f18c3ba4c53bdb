/*
 * Describes a conversation-deletion event and works out which local session it affects. The fields
 * travel as JSON through Gson, and resolveLocalSessionId combines alarmType, includeOtherSide,
 * alarmId and the caller's chat and login ids to pick a session id or null.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 删除会话数据
 */
public class DelConversationData implements Serializable {
    private String alarmId;
    private int alarmType;
    private long delTimeStamp;
    private int includeOtherSide;

    /**
     * includeOtherSide defaults to 0, so single chats built this way only resolve when chatId
     * equals loginUid.
     */
    public DelConversationData(String alarmId, int alarmType, long delTimeStamp){
        this(alarmId, alarmType, delTimeStamp, 0);
    }

    public DelConversationData(String alarmId, int alarmType, long delTimeStamp, int includeOtherSide) {
        this.alarmId = alarmId;
        this.alarmType = alarmType;
        this.delTimeStamp = delTimeStamp;
        this.includeOtherSide = includeOtherSide;
    }

    public static DelConversationData fromJSON(String json){
        return new Gson().fromJson(json, DelConversationData.class);
    }

    public String getAlarmId() {
        return alarmId;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public long getDelTimeStamp() {
        return delTimeStamp;
    }

    public int getIncludeOtherSide() {
        return includeOtherSide;
    }

    /**
     * 根据当前登录用户推导本地需要删除的 sessionId。
     * <p>
     * 单聊按事件字段 {@link #includeOtherSide} 区分处理。
     * 返回 null 表示当前端不需要处理。
     */
    public String resolveLocalSessionId(String chatId, String loginUid) {
        // Type 10 is treated as 9; only 4 and 8 take the single-chat path, and every other type
        // returns alarmId unchanged.
        int normalizedType = alarmType == 10 ? 9 : alarmType;
        boolean isDm = normalizedType == 4 || normalizedType == 8;
        if (!isDm) {
            return alarmId;
        }
        // Example: alarmType 8, includeOtherSide 1, chatId u2, loginUid u1 gives u2; with chatId
        // u1 or either id null it falls back to alarmId.
        if (includeOtherSide == 1) {
            return (chatId != null && loginUid != null && !chatId.equals(loginUid))
                ? chatId
                : alarmId;
        }
        if (chatId != null && loginUid != null && chatId.equals(loginUid)) {
            return alarmId;
        }
        // Reached when includeOtherSide is not 1 and chatId is null, loginUid is null or the two
        // differ.
        return null;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setDelTimeStamp(long delTimeStamp) {
        this.delTimeStamp = delTimeStamp;
    }

    public void setIncludeOtherSide(int includeOtherSide) {
        this.includeOtherSide = includeOtherSide;
    }
}
