package com.selsatec.chat.network.http;

import java.net.URI;

/**
 * The "security.server" setting (a system property, host:port): when set, every host the code
 * names (REST services, IM server, file servers, S3) is reached at that address over plain HTTP;
 * unset, the code's own hosts stay.
 */
public final class ServerHosts
{
	public static final String PROPERTY = "security.server";

	private ServerHosts()
	{
	}

	/** host:port of the server standing in for all hosts, or null. */
	public static String address()
	{
		String server = System.getProperty(PROPERTY);
		return server == null || server.isEmpty() ? null : server;
	}

	/** The URL itself, or, with the setting, the same path on the setting's address. */
	public static String toServer(String url)
	{
		String server = address();
		if (server == null)
			return url;
		String authority = URI.create(url).getRawAuthority();
		return "http://" + server + url.substring(url.indexOf(authority) + authority.length());
	}
}
