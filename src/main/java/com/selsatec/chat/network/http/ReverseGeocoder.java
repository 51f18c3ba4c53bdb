package com.selsatec.chat.network.http;

import android.util.Log;

import app.common.InsecureHttps;
import app.common.RequestService;
import app.session.ImSessionManager;

import com.alibaba.fastjson.JSON;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The REST service HttpServiceManager creates: posts each DataFromClient as JSON to the base URL
 * plus the action path and reads the reply as a DataFromServer (hosts as ServerHosts sets them).
 */
public class ReverseGeocoder implements RequestService
{
	private static final String TAG = "ReverseGeocoder";

	private final String name;
	private final String baseUrl;
	private final String action;

	public ReverseGeocoder(String name, String baseUrl, String action)
	{
		this.name = name;
		this.baseUrl = baseUrl;
		this.action = action;
	}

	@Override
	public DataFromServer invoke(DataFromClient request)
	{
		try
		{
			// the host is resolved on each request, so the "security.server" setting can change
			String url = ServerHosts.toServer(baseUrl) + action;
			HttpURLConnection conn = InsecureHttps.openConnection(url);
			// a logout is sent after the local user is cleared: it carries the token of the session it ends
			String token = request.getProcessorId() == -2
					? ImSessionManager.takeSessionToken(JSON.parseObject(String.valueOf(request.getNewData())).getString("uid")) : null;
			if (token == null)
				token = ImSessionManager.getCurrentUserToken();
			if (token != null && conn.getRequestProperty("Authorization") == null)
				conn.setRequestProperty("Authorization", token);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
			{
				try
				{
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; )
						body.write(buf, 0, n);
				}
				finally
				{
					in.close();
				}
			}
			if (status != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP " + status + " from " + name);
			return JSON.parseObject(body.toString("UTF-8"), DataFromServer.class);
		}
		catch (Exception e)
		{
			Log.w(TAG, "[" + name + "] request to " + baseUrl + action + " failed", e);
			DataFromServer failed = DataFromServer.createDefaultFailed();
			failed.setReturnValue(e);
			return failed;
		}
	}
}
