/*
 * Holds one selectable send target apart from its source list: chat type, id, name, avatar file
 * name and extra info, plus a selection flag. The class is Serializable, but selected is
 * transient, so a deserialized copy always starts unselected.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * 要选择的非原始目标数据。
 */
public class TargetEntity implements Serializable
{
	/**
	 * “@所有人”时使用的目标聊天类型。
	 */
	public final static int TARGET_CHAT_TYPE_FOR_AT_ALL = 991;
	
	/**
	 * Defaults to -1 until setTargetChatType is called; any int is accepted, including
	 * TARGET_CHAT_TYPE_FOR_AT_ALL.
	 */
	private int targetChatType = -1;
	private String targetId;
	private String targetName;
	private String userAvatarFileName;
	private String targetOtherInfo;
	/** 是否被选中 */
	private transient boolean selected = false;
	
	public int getTargetChatType()
	{
		return targetChatType;
	}
	
	public String getTargetId()
	{
		return targetId;
	}
	
	public String getTargetName()
	{
		return targetName;
	}
	
	public String getTargetOtherInfo()
	{
		return targetOtherInfo;
	}
	
	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public void setTargetChatType(int targetChatType)
	{
		this.targetChatType = targetChatType;
	}
	
	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}
	
	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}
	
	public void setTargetOtherInfo(String targetOtherInfo)
	{
		this.targetOtherInfo = targetOtherInfo;
	}
	
	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}
	
}
