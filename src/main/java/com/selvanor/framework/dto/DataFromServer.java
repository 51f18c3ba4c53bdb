package com.selvanor.framework.dto;

import java.io.Serializable;

/**
 * A REST reply: whether the server did the work, its code (0 on success, 1 when the token is no
 * longer known) and the value it returned, usually JSON text.
 */
public class DataFromServer implements Serializable
{
	private static final long serialVersionUID = 3795134920391837421L;

	private boolean success = false;
	private int code = 0;
	private Object returnValue = null;

	public static DataFromServer createDefaultFailed()
	{
		DataFromServer dfs = new DataFromServer();
		dfs.setSuccess(false);
		dfs.setCode(-1);
		return dfs;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
	}
}
