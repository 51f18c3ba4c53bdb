package com.selsatec.chat.logic.search.model;

import java.io.Serializable;

/**
 * One chat-history search hit per conversation: chat type (0 one-to-one, 1 group), the
 * conversation id, how many messages matched and, for a single match, its date, text and
 * fingerprint. Serializable, since it travels as the "msgSummarySS" extra.
 */
public class MsgSummaryContentDTO implements Serializable {

    private int chatType;
    private String dataId;
    private int resultCount;
    private long date;
    private String text;
    private String fp;

    public int getChatType() { return chatType; }
    public void setChatType(int chatType) { this.chatType = chatType; }
    public String getDataId() { return dataId; }
    public void setDataId(String dataId) { this.dataId = dataId; }
    public int getResultCount() { return resultCount; }
    public void setResultCount(int resultCount) { this.resultCount = resultCount; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getFp() { return fp; }
    public void setFp(String fp) { this.fp = fp; }
}
