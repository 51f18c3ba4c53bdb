package com.selvanor.chat.im.dto;

/**
 * Message body to a friend (cy 0).
 */
public class MsgBody4Friend extends MsgBodyRoot {

    public static MsgBody4Friend constructFriendChatMsgBody(String from, String to, String message, int msgType) {
        MsgBody4Friend body = new MsgBody4Friend();
        body.setF(from);
        body.setT(to);
        body.setM(message);
        body.setTy(msgType);
        return body;
    }

    /** A system line in a friend chat. */
    public static MsgBody4Friend constructFriendSystemMsgBody(String to, String from, String message) {
        return constructFriendChatMsgBody(from, to, message, TYPE_SYSTEAM$INFO);
    }
}
