package com.selvanor.chat.cache.dto;

import java.io.Serializable;

/**
 * The cached part of a group member: the member's user id (GroupMemberEntity adds the rest).
 */
public class GroupMember4Cache implements Serializable {

	protected String user_uid;

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}
}
