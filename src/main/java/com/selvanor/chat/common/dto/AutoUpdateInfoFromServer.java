package com.selvanor.chat.common.dto;

/**
 * The "update_info" part of the login reply: whether a newer client exists, where to get it and
 * whether the update is forced. Read with Gson, so the field names are the JSON keys.
 */
public class AutoUpdateInfoFromServer
{
	private boolean needUpdate = false;
	private String latestClientAPKVercionCode = null;
	private String latestClientAPKFileSize = null;
	private String updateURL = null;
	private String updateContent = null;
	private boolean mustUpdate = false;

	public boolean isNeedUpdate()
	{
		return needUpdate;
	}

	public String getLatestClientAPKVercionCode()
	{
		return latestClientAPKVercionCode;
	}

	public String getLatestClientAPKFileSize()
	{
		return latestClientAPKFileSize;
	}

	public String getUpdateURL()
	{
		return updateURL;
	}

	public String getUpdateContent()
	{
		return updateContent;
	}

	public boolean getMustUpdate()
	{
		return mustUpdate;
	}
}
