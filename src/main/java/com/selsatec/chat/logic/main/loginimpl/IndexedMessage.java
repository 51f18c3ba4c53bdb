/*
 * Immutable pairing of a cached Message with an integer index, both fixed in the constructor and
 * read through the two getters.
 */
package com.selsatec.chat.logic.main.loginimpl;

import com.selsatec.chat.logic.chat_root.model.Message;

/**
 * 缓存消息实体
 */
public class IndexedMessage {
	private final Message message;
	private final int index;

	public int getIndex() {
		return index;
	}
	public Message getMessage() {
		return message;
	}

	public IndexedMessage(Message message, int index) {
		this.message = message;
		this.index = index;
	}
}
