package com.selsatec.chat.logic.search.model;

/**
 * One matching message inside a conversation: the summary fields plus who sent it.
 */
public class MsgDetailContentDTO extends MsgSummaryContentDTO {

    private String senderId;
    private String senderDisplayName;

    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getSenderDisplayName() { return senderDisplayName; }
    public void setSenderDisplayName(String senderDisplayName) { this.senderDisplayName = senderDisplayName; }
}
