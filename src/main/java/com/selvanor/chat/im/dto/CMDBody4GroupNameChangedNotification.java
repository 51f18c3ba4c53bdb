/*
 * Holds a group rename notice: the group id, the new name and the notice text. Only getters exist,
 * so these values come in through the JSON reader that fills the fields.
 */
package com.selvanor.chat.im.dto;

/** Notice that a group was renamed (JSON from the server). */
public class CMDBody4GroupNameChangedNotification {
    private String gid;
    private String nnewGroupName;
    private String notificationContent;

    public String getGid() { return gid; }
    public String getNnewGroupName() { return nnewGroupName; }
    public String getNotificationContent() { return notificationContent; }

    @Override
    public String toString() {
        // Leaves out notificationContent, so log lines show only which group got which name.
        return "CMDBody4GroupNameChangedNotification{gid=" + gid + ", name=" + nnewGroupName + "}";
    }
}
