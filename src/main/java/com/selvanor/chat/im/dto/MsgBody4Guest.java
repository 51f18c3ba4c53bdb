package com.selvanor.chat.im.dto;

import com.google.gson.JsonSyntaxException;

/**
 * Message body to a stranger (guest chat, cy 1): the base fields plus the sender's nickname, which
 * the receiver has no roster entry for.
 */
public class MsgBody4Guest extends MsgBodyRoot {

    protected String nickName = null;

    public MsgBody4Guest() {
        super();
        cy = 1;
    }

    public static MsgBody4Guest constructGuestChatMsgBody(int msgType, String from, String fromNickName, String to, String message) {
        MsgBody4Guest body = new MsgBody4Guest();
        body.setF(from);
        body.setNickName(fromNickName);
        body.setT(to);
        body.setM(message);
        body.setTy(msgType);
        return body;
    }

    public static MsgBody4Guest parseFromSender(String json) {
        try {
            return MsgBodyRoot.GSON.fromJson(json, MsgBody4Guest.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }

    @Override
    public String toString() {
        return MsgBodyRoot.GSON.toJson(this);
    }
}
