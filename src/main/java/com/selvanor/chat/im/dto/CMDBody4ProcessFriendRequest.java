package com.selvanor.chat.im.dto;

/** Command body of an answer to a friend request: the requester and the answering user. */
public class CMDBody4ProcessFriendRequest {
    private String localUserUid;
    private String localUserNickName;
    private String srcUserUid;

    public String getLocalUserUid() { return localUserUid; }
    public void setLocalUserUid(String localUserUid) { this.localUserUid = localUserUid; }
    public String getLocalUserNickName() { return localUserNickName; }
    public void setLocalUserNickName(String localUserNickName) { this.localUserNickName = localUserNickName; }
    public String getSrcUserUid() { return srcUserUid; }
    public void setSrcUserUid(String srcUserUid) { this.srcUserUid = srcUserUid; }
}
