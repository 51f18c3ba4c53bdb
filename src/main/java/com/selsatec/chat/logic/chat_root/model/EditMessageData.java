/*
 * Carries an edit to an existing message: the new content, a nickname and uid, and fpForMessage,
 * with Gson conversion to and from JSON.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class EditMessageData implements Serializable {
    private String editedContent;
    private String fpForMessage;
    private String nickName;
    private String uid;

    /**
     * All four parameters are Strings and fpForMessage comes last, unlike the field order, so
     * callers must keep this order; the compiler cannot catch a swap.
     */
    public EditMessageData(String editedContent, String nickName, String uid, String fpForMessage) {
        this.editedContent = editedContent;
        this.nickName = nickName;
        this.uid = uid;
        this.fpForMessage = fpForMessage;
    }

    public static EditMessageData fromJSON(String json) {
        return new Gson().fromJson(json, EditMessageData.class);
    }

    public String getEditedContent() {
        return editedContent;
    }

    public String getFpForMessage() {
        return fpForMessage;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUid() {
        return uid;
    }

    public void setEditedContent(String editedContent) {
        this.editedContent = editedContent;
    }

    public void setFpForMessage(String fpForMessage) {
        this.fpForMessage = fpForMessage;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
