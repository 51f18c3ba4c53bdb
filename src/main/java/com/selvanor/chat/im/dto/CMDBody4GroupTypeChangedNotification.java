/*
 * Holds the body of a group-type change notification: who made the change, the group id, the new
 * type value, an optional notification text, and a parent fingerprint read and written through the
 * ParentFingerPrint methods. Every field is a plain string, and none of them is checked.
 */
package com.selvanor.chat.im.dto;

/**
 * 群类型变更通知的正文
 */
public class CMDBody4GroupTypeChangedNotification implements ParentFingerPrint {

    /** 变更操作者 uid */
    private String changedByUid;

    /** 新的群类型 */
    private String g_type;

    /** 群 id */
    private String gid;

    /** 通知文本 */
    private String notificationContent = null;

    /**
     * Starts as null and changes only through setParentFp. It is protected, so subclasses can read
     * it directly.
     */
    protected String parentFp = null;

    public String getChangedByUid() {
        return changedByUid;
    }

    /** 新的群类型 */
    public String getG_type() {
        return g_type;
    }

    public String getGid() {
        return gid;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    @Override
    public String getParentFp() {
        return this.parentFp;
    }

    public void setChangedByUid(String changedByUid) {
        this.changedByUid = changedByUid;
    }

    public void setG_type(String g_type) {
        this.g_type = g_type;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
    }

    @Override
    public void setParentFp(String parentFp) {
        this.parentFp = parentFp;
    }
}
