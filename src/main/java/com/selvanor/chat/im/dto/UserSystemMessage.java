/*
 * Gson-mapped user system message with an int sort, a reason, the changer's nickname and an
 * auto-clear time kept as text. It has no logic beyond getters, setters and a toString that lists
 * all four fields.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.annotations.SerializedName;

public class UserSystemMessage {
    /**
     * Being an int, it reads 0 when the key is missing; the three String fields stay null instead.
     */
    @SerializedName("sort")
    private int sort;
    
    @SerializedName("reason")
    private String reason;
    
    @SerializedName("changedByNickName")
    private String changedByNickName;
    
    /** 自动清空时间 */
    @SerializedName("autoClearMessageTime")
    private String autoClearMessageTime;
    
    public String getAutoClearMessageTime() {
        return autoClearMessageTime;
    }
    
    /**
     * Stores the value as received, with no parsing or validation.
     */
    public void setAutoClearMessageTime(String autoClearMessageTime) {
        this.autoClearMessageTime = autoClearMessageTime;
    }
    
    public int getSort() {
        return sort;
    }
    
    public void setSort(int sort) {
        this.sort = sort;
    }
    
    public String getReason() {
        return reason;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
    
    public String getChangedByNickName() {
        return changedByNickName;
    }
    
    public void setChangedByNickName(String changedByNickName) {
        this.changedByNickName = changedByNickName;
    }
    
    @Override
    public String toString() {
        return "UserSystemMessage{" +
                "sort=" + sort +
                ", reason='" + reason + '\'' +
                ", changedByNickName='" + changedByNickName + '\'' +
                ", autoClearMessageTime='" + autoClearMessageTime + '\'' +
                '}';
    }
}
