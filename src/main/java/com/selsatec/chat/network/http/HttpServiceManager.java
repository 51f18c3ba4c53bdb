/*
 * Hands out RequestService objects by name from one shared instance, creating one on first request
 * for any of four known names and adding it to the parent's store so later calls reuse it.
 */
package com.selsatec.chat.network.http;

import app.common.RequestService;
import app.common.ResponseChecker;

public class HttpServiceManager extends ResponseChecker
{
	private static HttpServiceManager instance;
	public HttpServiceManager()
	{}
	public static HttpServiceManager getInstance()
	{
		if(instance==null)
			instance = new HttpServiceManager();
		return instance;
	}
	@Override
	public RequestService getService(String name) {
		RequestService service = super.getServices().get(name);
		// Only a miss in the parent's store reaches the name checks. An unknown name that was
		// never stored returns null.
		if(null==service)
		{
			if("default_service".equals(name))
			{
				service = new ReverseGeocoder(name, "https://data.service.example/", "rest_post");
				super.addService(name, service);
			}
			else if("read_service".equals(name))
			{
				service = new ReverseGeocoder(name, "https://read.service.example/", "rest_post");
				super.addService(name, service);
			}
			else if("moments_write_service".equals(name))
			{
				service = new ReverseGeocoder(name, "https://moments.service.example/", "rest_post");
				super.addService(name, service);
			}
			else if("moments_read_service".equals(name))
			{
				service = new ReverseGeocoder(name, "https://moments.service.example/", "rest_post");
				super.addService(name, service);
			}
		}
			
		return service;
	}
	
}
