package app.common;

import android.content.Context;
import android.widget.Toast;

import com.selvanor.framework.dto.DataFromServer;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the named REST services, and checks replies for the screens that load data.
 */
public abstract class ResponseChecker
{
	private final Map<String, RequestService> services = new HashMap<>();

	public abstract RequestService getService(String name);

	public RequestService getDefaultService()
	{
		return getService("default_service");
	}

	public Map<String, RequestService> getServices()
	{
		return services;
	}

	public void addService(String name, RequestService service)
	{
		services.put(name, service);
	}

	/**
	 * True when the server did the work; otherwise shows what it returned and gives false.
	 */
	public static boolean checkResponse(DataFromServer data, Context context)
	{
		if (data.isSuccess())
			return true;
		Object returnValue = data.getReturnValue();
		if (context != null && returnValue != null)
			Toast.makeText(context, String.valueOf(returnValue), Toast.LENGTH_LONG).show();
		return false;
	}
}
