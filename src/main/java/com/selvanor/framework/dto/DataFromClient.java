/*
 * Serializable request holder with chainable setters for processor, job dispatch and action ids,
 * and for old and new payloads. setNewData adds the shared request flag and this object's token to
 * a JSON-object string. The token is therefore included only if setToken is called before
 * setNewData.
 */
package com.selvanor.framework.dto;

import com.selsatec.android.widget.WidgetUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFromClient implements Serializable
{
	private static final long serialVersionUID = 336408924788567851L;

	/**
	 * Joins the positive ids with "-" and skips any id that is zero or negative. Examples: (12, 3,
	 * 0) gives "12-3", (0, 5, 7) gives "-5-7", and all zeros give "".
	 */
	public static String constructHttpInterfaceNum(int processorId, int jobDispatchId, int actionId)
	{
		String nums = "";
		if (processorId > 0)
			nums += String.valueOf(processorId);
		if (jobDispatchId > 0)
			nums += "-" + String.valueOf(jobDispatchId);
		if (actionId > 0)
			nums += "-" + String.valueOf(actionId);
		return nums;
	}

	public static DataFromClient newInstance()
	{
		return new DataFromClient();
	}

	protected boolean doInput = true;
	/**
	 * The defaults are negative, so constructHttpInterfaceNum leaves these ids out until they are
	 * set.
	 */
	protected int processorId = -9999999;
	protected int jobDispatchId = -9999999;
	protected int actionId = -9999999;
	protected String token = null;

	protected Object newData;

	protected Object oldData;
	protected int device = -1;

	public int getActionId()
	{
		return actionId;
	}

	public int getDevice()
	{
		return device;
	}

	public int getJobDispatchId()
	{
		return jobDispatchId;
	}

	public Object getNewData()
	{
		return newData;
	}

	public Object getOldData()
	{
		return oldData;
	}

	public int getProcessorId()
	{
		return processorId;
	}

	public String getToken()
	{
		return token;
	}

	public boolean isDoInput()
	{
		return doInput;
	}

	public DataFromClient setActionId(int actionId)
	{
		this.actionId = actionId;
		return this;
	}

	public void setDevice(int device)
	{
		this.device = device;
	}

	public void setDoInput(boolean doInput)
	{
		this.doInput = doInput;
	}

	public DataFromClient setJobDispatchId(int unitId)
	{
		this.jobDispatchId = unitId;
		return this;
	}

	/**
	 * The payload is stored as given. A String whose trimmed form starts with "{" and ends with
	 * "}" is parsed. A non-empty WidgetUtils.requestFlag is added as "ff" and a non-empty token as
	 * "token". The string is re-serialized only if something was added, so its original formatting
	 * otherwise survives. A parse error or a non-String payload leaves the value untouched.
	 */
	public DataFromClient setNewData(Object newData)
	{
		this.newData = newData;

		if (newData instanceof String)
		{
			String jsonText = (String) newData;
			if (jsonText.trim().startsWith("{") && jsonText.trim().endsWith("}"))
			{
				try
				{
					JSONObject jsonObject = new JSONObject(jsonText);
					boolean changed = false;
					String requestFlag = WidgetUtils.requestFlag;
					if (requestFlag != null && requestFlag.length() > 0)
					{
						changed = true;
						jsonObject.put("ff", requestFlag);
					}
					if (this.token != null && this.token.length() > 0)
					{
						changed = true;
						jsonObject.put("token", this.token);
					}
					if (changed)
						this.newData = jsonObject.toString();
				}
				catch (JSONException e)
				{
				}
			}

		}
		return this;
	}

	public DataFromClient setOldData(Object oldData)
	{
		this.oldData = oldData;
		return this;
	}

	public DataFromClient setProcessorId(int processorId)
	{
		this.processorId = processorId;
		return this;
	}

	public void setToken(String token)
	{
		this.token = token;
	}
}
