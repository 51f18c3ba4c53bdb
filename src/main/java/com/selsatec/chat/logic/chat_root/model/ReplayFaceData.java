/*
 * Pairs a message fingerprint with a sticker name. toJSON and fromJSON turn it into JSON and back
 * through Gson, using the field names as keys.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class ReplayFaceData implements Serializable {
	/**
	 * 对应消息的fp,
	 */
	private String fpForMessage;
	/**
	 * 贴图名称
	 */
	private String faceName;

	public ReplayFaceData(String fpForMessage, String faceName) {
		this.fpForMessage = fpForMessage;
		this.faceName = faceName;
	}
	public String getFaceName() {
		return faceName;
	}
	public String getFpForMessage() {
		return fpForMessage;
	}
	public void setFaceName(String faceName) {
		this.faceName = faceName;
	}
	public void setFpForMessage(String fpForMessage) {
		this.fpForMessage = fpForMessage;
	}

	/**
	 * Uses the same field-name keys as fromJSON, so the two calls round-trip.
	 */
	public String toJSON() {
		return new Gson().toJson(this);
	}
	public static ReplayFaceData fromJSON(String json) {
		return new Gson().fromJson(json, ReplayFaceData.class);
	}
	
}
