/*
 * Describes one member of a group: the group id, the member's in-group nickname, plain nickname,
 * avatar file name and an int member type. These sit on top of GroupMember4Cache, whose user uid
 * update also merges. The transient selected and editable flags hold per-instance state that is
 * not serialized; editable starts as true and selected as false.
 */
package com.selvanor.chat.http.logic.dto;

import com.selvanor.chat.cache.dto.GroupMember4Cache;

public class GroupMemberEntity extends GroupMember4Cache {

	protected String g_id;
	protected String nickname_ingroup;
	protected String nickname;
	protected String userAvatarFileName;

	private int memberType;

	// 是否被选中
	protected transient boolean selected = false;
	// 是否可编辑，默认为true
	protected transient boolean editable = true;

	public String getG_id() {
		return g_id;
	}

	public int getMemberType() {
		return memberType;
	}

	public String getNickname() {
		return nickname;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setNickname_ingroup(String nickname_ingroup) {
		this.nickname_ingroup = nickname_ingroup;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	/**
	 * Merges another member into this one. Non-null strings from gme replace the current values
	 * and null ones keep them. memberType, being a primitive, is always copied, even when it is 0.
	 * selected and editable are never touched.
	 */
	public void update(GroupMemberEntity gme) {
		if (gme == null) {
			return;
		}

		if (gme.getUser_uid() != null) {
			super.setUser_uid(gme.getUser_uid());
		}

		if (gme.getG_id() != null) {
			this.g_id = gme.getG_id();
		}
		if (gme.getNickname_ingroup() != null) {
			this.nickname_ingroup = gme.getNickname_ingroup();
		}
		if (gme.getNickname() != null) {
			this.nickname = gme.getNickname();
		}
		if (gme.getUserAvatarFileName() != null) {
			this.userAvatarFileName = gme.getUserAvatarFileName();
		}
		this.memberType = gme.getMemberType();
	}

}
