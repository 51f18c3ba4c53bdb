/*
 * Rich-text message body: a title, a description, a picture URL and a grid of interaction items in
 * which each inner list is one row. Gson reads and writes it through the SerializedName keys, so
 * the Java names can change without changing the JSON. Message.parseTextObject has no branch for
 * rich text, so getTextObject returns the raw string, and fromJson is needed to get this object.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RichTextMessageData implements Serializable {

	@SerializedName("msgTitle")
	private String messageTitle;
	@SerializedName("msgDesc")
	private String messageDescription;
	@SerializedName("msgPicture")
	private String messagePictureUrl;
	@SerializedName("interactionRows")
	private List<List<InteractionItem>> interactionRows;

	/**
	 * The parameter order is title, picture, description, unlike the field order. Swapping the two
	 * string arguments compiles and stores the wrong values.
	 */
	public RichTextMessageData(String messageTitle, String messagePictureUrl, String messageDescription, List<List<InteractionItem>> interactionRows) {
		this.messageTitle = messageTitle;
		this.messagePictureUrl = messagePictureUrl;
		this.messageDescription = messageDescription;
		this.interactionRows = interactionRows;
	}

	public List<List<InteractionItem>> getInteractionRows() {
		return interactionRows;
	}
	public String getMessageDescription() {
		return messageDescription;
	}

	public String getMessagePictureUrl() {
		return messagePictureUrl;
	}
	public String getMessageTitle() {
		return messageTitle;
	}

	public void setInteractionRows(List<List<InteractionItem>> interactionRows) {
		this.interactionRows = interactionRows;
	}
	public void setMessageDescription(String messageDescription) {
		this.messageDescription = messageDescription;
	}
	public void setMessagePictureUrl(String messagePictureUrl) {
		this.messagePictureUrl = messagePictureUrl;
	}
	public void setMessageTitle(String msgTitle) {
		this.messageTitle = msgTitle;
	}

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	public static RichTextMessageData fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, RichTextMessageData.class);
	}

	
	/**
	 * One cell of an interaction row: a value and its description, written as itemValue and
	 * itemDesc in JSON.
	 */
	public static class InteractionItem implements Serializable {

		@SerializedName("itemValue")
		private String itemValue;
		@SerializedName("itemDesc")
		private String itemDescription;

		public InteractionItem(String itemValue, String itemDescription) {
			this.itemValue = itemValue;
			this.itemDescription = itemDescription;
		}
		public String getItemDescription() {
			return itemDescription;
		}
		public String getItemValue() {
			return itemValue;
		}
		public void setItemDescription(String itemDescription) {
			this.itemDescription = itemDescription;
		}
		public void setItemValue(String itemValue) {
			this.itemValue = itemValue;
		}
	}

}
