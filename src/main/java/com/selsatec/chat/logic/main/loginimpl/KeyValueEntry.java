/*
 * Holds a Long key and a String value, both fixed at construction and only read through getters.
 */
package com.selsatec.chat.logic.main.loginimpl;

public class KeyValueEntry {
	private Long key;
	private String value;

	public String getValue() {
		return value;
	}

	public Long getKey() {
		return key;
	}

	public KeyValueEntry(Long key, String value) {
		this.key = key;
		this.value = value;
	}
}
