/*
 * Records how far a chat has been read: the id of the chat that was read, the timestamp of the
 * last read message, and the chat type. fromJSON builds one with Gson, and any field missing from
 * the JSON keeps its Java default of null or 0.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class ReadMessageData implements Serializable {
	// 被阅读的Id，如果是单聊，即为单聊对象的uid，如果是群聊，即为群聊的groupId
	private String beReadId;
	// 已读聊天记录的时间戳
	private long readTimeStamp;
	// 已读聊天记录的消息类型，单聊即为ChatType.CHAT，群聊即为ChatType.GROUP_CHAT
	private int chatType;
	
	public ReadMessageData(long timeStamp, String beReadId, int chatType) {
		this.readTimeStamp = timeStamp;
		this.beReadId = beReadId;
		this.chatType = chatType;
	}
	

	public String getBeReadId() {
		return beReadId;
	}
	public int getChatType() {
		return chatType;
	}
	public long getReadTimeStamp() {
		return readTimeStamp;
	}
	public void setBeReadId(String beReadId) {
		this.beReadId = beReadId;
	}
	public void setChatType(int chatType) {
		this.chatType = chatType;
	}
	public void setReadTimeStamp(long readTimeStamp) {
		this.readTimeStamp = readTimeStamp;
	}


	public static ReadMessageData fromJSON(String json) {
		return new Gson().fromJson(json, ReadMessageData.class);
	}
}
