/*
 * Carries an automatic message-clearing setting, a number plus a notification text, and converts
 * it to and from JSON with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 自动清理对话内容
 */
public class AutoClearMessageData implements Serializable {
    /**
     * Gson uses field names as JSON keys, so this value is written as autoClearMessageTime even
     * though its accessors say AutoClearRange; renaming the field changes the JSON.
     */
    private int autoClearMessageTime;
    private String notificationContent;

    public AutoClearMessageData(int autoClearMessageTime, String notificationContent) {
        this.autoClearMessageTime = autoClearMessageTime;
        this.notificationContent = notificationContent;
    }

    public static AutoClearMessageData fromJSON(String json){
        return new Gson().fromJson(json, AutoClearMessageData.class);
    }

    public int getAutoClearRange() {
        return autoClearMessageTime;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public void setAutoClearRange(int autoClearMessageTime) {
        this.autoClearMessageTime = autoClearMessageTime;
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
    }

    public String toJSON(){
        return new Gson().toJson(this);
    }
}
