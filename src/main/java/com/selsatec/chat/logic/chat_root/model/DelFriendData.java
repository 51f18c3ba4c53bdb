/*
 * Records that a friend was removed, with the friend's id and a deletion timestamp, and converts
 * it to and from JSON with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 删除好友数据
 */
public class DelFriendData implements Serializable {
    private String friendId;
    private long delTimeStamp;

    public DelFriendData(String friendId, long delTimeStamp) {
        this.friendId = friendId;
        this.delTimeStamp = delTimeStamp;
    }

    /**
     * Fields absent from the JSON stay null or 0; malformed text makes Gson throw.
     */
    public static DelFriendData fromJSON(String json){
        return new Gson().fromJson(json, DelFriendData.class);
    }

    public long getDelTimeStamp() {
        return delTimeStamp;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setDelTimeStamp(long delTimeStamp) {
        this.delTimeStamp = delTimeStamp;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }
}
