package com.selvanor.chat.im.dto;

/** Notice that I was invited into a group (JSON from the server). */
public class CMDBody4MyselfBeInvitedGroupResponse {
    private String g_id;
    private String g_name;
    private String initveBeNickName;

    public String getG_id() { return g_id; }
    public String getG_name() { return g_name; }
    public String getInitveBeNickName() { return initveBeNickName; }

    @Override
    public String toString() {
        return "CMDBody4MyselfBeInvitedGroupResponse{g_id=" + g_id + ", g_name=" + g_name + "}";
    }
}
