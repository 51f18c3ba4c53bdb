package com.selsatec.epc.common.util;

import java.util.HashMap;

/**
 * A map for request parameters that is filled in a chain: RestHashMap.create().with("uid", uid).with(...).
 */
public class RestHashMap<K, V> extends HashMap<K, V>
{
	private static final long serialVersionUID = -2853719560215846313L;

	public static RestHashMap<String, Object> create()
	{
		return new RestHashMap<String, Object>();
	}

	public RestHashMap<K, V> with(K key, V value)
	{
		put(key, value);
		return this;
	}
}
