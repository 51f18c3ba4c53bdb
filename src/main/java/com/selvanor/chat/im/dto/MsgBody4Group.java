/*
 * Builds and parses group chat message bodies. The constructor gives every instance cy 2.
 * constructGroupChatMsgBody fills the inherited f, t, m and ty fields from its from, to, message
 * and msgType arguments, and also sets the nickname, parent fingerprint and @-list. The
 * system-message overloads pass type TYPE_SYSTEAM$INFO, sender "0", an empty nickname and no
 * @-list. parseFromSender decodes a full body with the shared Gson. parseGroupAutoClearMsg decodes
 * a server auto-clear notice into a private holder, then rebuilds it as a system-info group body.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.JsonSyntaxException;

public class MsgBody4Group extends MsgBody4Guest implements ParentFingerPrint {

    protected String parentFp = null;

    /**
     * Null until set; null means the body carries no @-list.
     */
    protected String[] at = null;

    public static MsgBody4Group constructGroupSystenMsgBody(String to, String message) {
        // Same as the three-argument form with a null parent fingerprint.
        return constructGroupSystenMsgBody(to, message, null);
    }


    public static MsgBody4Group constructGroupSystenMsgBody(String to, String message, String parentFp) {
        // The sender is the literal "0", the nickname is empty, and the @-list is null.
        return constructGroupChatMsgBody(TYPE_SYSTEAM$INFO, "0", "", to, message, parentFp, null);
    }

    public MsgBody4Group() {
        super();
        // Set after super(), so it overrides whatever the parent constructor assigned. Gson also
        // calls this no-arg constructor, so parsed bodies get cy 2 unless the JSON supplies its
        // own cy.
        cy = 2;
    }

    public static MsgBody4Group constructGroupChatMsgBody(int msgType, String from, String fromNickName, String to, String message, String parentFp, String[] at) {
        MsgBody4Group msgBodyRoot = new MsgBody4Group();
        msgBodyRoot.setF(from);
        msgBodyRoot.setNickName(fromNickName);
        msgBodyRoot.setT(to);
        msgBodyRoot.setM(message);
        msgBodyRoot.setTy(msgType);
        msgBodyRoot.setParentFp(parentFp);
        msgBodyRoot.setAt(at);
        return msgBodyRoot;
    }

    public static MsgBody4Group parseFromSender(String json) {
        try {
            // Malformed JSON returns null. Null or empty input also yields null from Gson rather
            // than an exception.
            return MsgBodyRoot.GSON.fromJson(json, MsgBody4Group.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * 解析服务端群自动清空聊天记录时间修改消息
     */
    public static MsgBody4Group parseGroupAutoClearMsg(String json) {
        System.out.println("收到服务端发过来的群自动清空时间修改消息：" + json );
        try {

            AutoClearMsgTemp autoClearMsg = MsgBodyRoot.GSON.fromJson(json, AutoClearMsgTemp.class);
            // Gson returns null for empty input, so both an empty payload and one without gid end
            // here. changedByUid, notificationContent and parentFp are not checked and may be null
            // in the built body.
            if (autoClearMsg == null || autoClearMsg.gid == null) {
                System.out.println("群自动清空消息解析失败：核心字段缺失");
                return null;
            }
            // notificationContent 作为通知正文，changedByUid 作为 from
            return MsgBody4Group.constructGroupChatMsgBody(
                    MsgType.TYPE_SYSTEAM$INFO,
                    autoClearMsg.changedByUid,
                    "",
                    autoClearMsg.gid,
                    autoClearMsg.notificationContent,
                    autoClearMsg.parentFp,
                    null);
        } catch (JsonSyntaxException e) {
            System.out.println("群自动清空消息解析异常：" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /** 群自动清空时间修改消息的映射（用于 parseGroupAutoClearMsg） */
    private static class AutoClearMsgTemp {
        String autoClearMessageTime;
        String changedByUid;
        String f;
        String ff;
        String gid;
        boolean needSendToFrom;
        String notificationContent;
        String parentFp;
    }

    public String[] getAt() {
        return at;
    }

    @Override
    public String getParentFp() {
        return this.parentFp;
    }


    public void setAt(String[] at) {
        this.at = at;
    }


    @Override
    public void setParentFp(String parentFp) {
        this.parentFp = parentFp;
    }
}
