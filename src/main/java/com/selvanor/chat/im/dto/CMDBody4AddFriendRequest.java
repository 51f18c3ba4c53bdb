package com.selvanor.chat.im.dto;

/** Command body of a friend request: who asks, whom, and the greeting. */
public class CMDBody4AddFriendRequest {
    private String localUserUid;
    private String friendUserUid;
    private String desc;

    public String getLocalUserUid() { return localUserUid; }
    public void setLocalUserUid(String localUserUid) { this.localUserUid = localUserUid; }
    public String getFriendUserUid() { return friendUserUid; }
    public void setFriendUserUid(String friendUserUid) { this.friendUserUid = friendUserUid; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
}
