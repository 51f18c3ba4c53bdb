/*
 * Static helpers for group membership and group creation built on HttpRestHelper results and the
 * GroupCache. joinGroup first queries the group, then checks membership with isGroupMember, which
 * uses the cached member list and falls back to the server. A member is done once the group is
 * cached; a non-member is refused at 10 or more members, and otherwise addMemberToGroup sends an
 * invite with the message id and token. After a confirmed invite, addMemberToGroup fetches the
 * group again and stores it. fetchGroupIfMember and createGroupWithFriend each create a secret
 * group whose member list holds only the login user, and parsed groups without a type default to
 * "10".
 */
package app.chat.group2;

import android.content.Context;
import android.text.TextUtils;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.cache.dto.GroupMember4Cache;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 加群业务辅助类
 */
public abstract class GroupJoinHelper {

    /**
     * Returns null unless the login user appears in the group's member list, taken from the cache
     * or the server. The result is a newly created secret group named after getGroupMemberNickname
     * for groupId, not the queried group.
     */
    public static GroupEntity fetchGroupIfMember(Context context, UserEntity loginUser, String groupId) {
        if (context == null || loginUser == null || TextUtils.isEmpty(groupId)) {
            return null;
        }
        ArrayList<GroupMemberEntity> members = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupMembers(groupId);
        if (members == null || members.isEmpty()) {
            DataFromServer groupMembers = HttpRestHelper.queryGroupMembers(groupId);
            if (groupMembers == null || !groupMembers.isSuccess() || groupMembers.getReturnValue() == null) {
                return null;
            }
            // Server fallback is used only when the cache has no members for this id.
            members = HttpRestHelper.parseGroupMemberList((String) groupMembers.getReturnValue());
        }
        if (members == null || members.isEmpty()) {
            return null;
        }

        String ownerUid = loginUser.getUser_uid();
        boolean found = false;
        for (GroupMember4Cache member : members) {
            if (member != null && TextUtils.equals(member.getUser_uid(), ownerUid)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }

        ArrayList<GroupMemberEntity> selectedUsers = buildSelfMemberList(context, loginUser);
        String groupName = GroupCache.getGroupMemberNickname(context, groupId);
        DataFromServer result = HttpRestHelper.createSecretGroup(loginUser.getUser_uid(), groupName, selectedUsers);
        if (result == null || !result.isSuccess() || result.getReturnValue() == null) {
            return null;
        }
        GroupEntity group = HttpRestHelper.parseGroupEntity((String) result.getReturnValue());
        // A parsed group counts only with a non-empty g_id; this check and the "10" type default
        // are repeated at every parse site in this class.
        if (group != null && group.getG_id() != null && !group.getG_id().isEmpty()) {
            if (group.getG_type() == null || group.getG_type().isEmpty()) {
                group.setG_type("10");
            }
            return group;
        }
        return null;
    }

    /**
     * Rejects a friend with an empty uid or the login user's own uid. The created group's member
     * list comes from buildSelfMemberList, so the friend's uid is used only in these checks.
     */
    public static GroupEntity createGroupWithFriend(Context context, UserEntity loginUser, UserEntity friend) {
        if (context == null || loginUser == null || friend == null) return null;
        String selectedUserId = friend.getUser_uid();
        if (selectedUserId == null || selectedUserId.isEmpty() || selectedUserId.equals(loginUser.getUser_uid())) {
            return null;
        }
        ArrayList<GroupMemberEntity> selectedUsers = buildSelfMemberList(context, loginUser);
        String groupName = GroupCache.getGroupMemberNickname(context, null);

        DataFromServer result = HttpRestHelper.createSecretGroup(loginUser.getUser_uid(), groupName, selectedUsers);
        if (result == null || !result.isSuccess() || result.getReturnValue() == null) return null;

        GroupEntity group = HttpRestHelper.parseGroupEntity((String) result.getReturnValue());
        if (group != null && group.getG_id() != null && !group.getG_id().isEmpty()) {
            if (group.getG_type() == null || group.getG_type().isEmpty()) {
                group.setG_type("10");
            }
            return group;
        }
        return null;
    }

    public static boolean quitGroup(Context context, String groupId, UserEntity loginUser) {
        if (context == null || groupId == null || groupId.isEmpty() || loginUser == null) return false;
        // Sends the owner request with the login user's group nickname; true only on a successful
        // server result.
        DataFromServer result = HttpRestHelper.sendGroupOwnerRequest(loginUser.getUser_uid(),
                GroupCache.getGroupMemberNickname(context, groupId), groupId);
        return result != null && result.isSuccess();
    }

    /**
     * 加群流程
     * @param context 上下文
     * @param roomId 群ID
     * @param messageId 邀请消息ID
     * @param token 邀请码
     * @param loginUser 当前登录用户
     * @return 0-成功 1-失败 2-入群失败 3-群成员已满
     */
    public static int joinGroup(Context context, String roomId, String messageId, 
                                String token, UserEntity loginUser) {
        if (context == null || TextUtils.isEmpty(roomId) || loginUser == null) {
            return 1; // 失败
        }

        GroupCache groupCache = MyApplication.getInstance().getCoreManager().getGroupsProvider();

        if (groupCache == null) {
            return 1; // 失败
        }
        DataFromServer data = HttpRestHelper.queryGroupInfo(roomId, loginUser.getUser_uid());
        GroupEntity group = null;
        // A failed query or a group without a g_id returns 1 before any membership check.
        if (data != null && data.isSuccess() && data.getReturnValue() != null) {
            String response = (String) data.getReturnValue();
            group = HttpRestHelper.parseGroupEntityJson(response);
            if (group == null || TextUtils.isEmpty(group.getG_id())) {
                return 1; // 群信息解析异常，返回错误
            }
            // 未设置群类型时默认为 "10"
            if (group.getG_type() == null || group.getG_type().isEmpty()) {
                group.setG_type("10");
            }
        } else {
            return 1; // 查询群信息失败，返回错误
        }
        // 检查用户是否已在群中
        boolean isMember = false;
        if (group != null) {
            isMember = isGroupMember(roomId, loginUser);
        }
        
        // 如果用户已在群中
        if (isMember) {
            // 本地没有该群时写入缓存
            if (groupCache.findGroup(roomId) == null) {
                groupCache.saveAutoClearTime(group);
            }
            return 0; // 成功
        }

        // 群成员数大于等于 10 时，返回 3
        int memberCount = getMemberCount(roomId);
        if (memberCount >= 10) {
            return 3; // 群成员已满
        }

        // 不在群中 -> 入群操作
        boolean joinSuccess = addMemberToGroup(context, roomId, messageId, token, loginUser);
        if (!joinSuccess) {
            return 2; // 入群失败
        }

        return 0; // 成功
    }

    /**
     * 检查用户是否是群成员
     */
    public static boolean isGroupMember(String roomId, UserEntity loginUser) {
        // A null uid list, a failed query or an unparsable list all return false, so a network
        // failure reads as not a member.
        if (TextUtils.isEmpty(roomId) || loginUser == null) {
            return false;
        }

        // 先检查本地缓存
        GroupCache groupCache = MyApplication.getInstance().getCoreManager().getGroupsProvider();
        ArrayList<GroupMemberEntity> members = null;
        if (groupCache != null) {
            members = groupCache.getGroupMembers(roomId);
        }
        if (members == null || members.isEmpty()) {
            // 本地没有成员列表，从服务器获取
            DataFromServer result = HttpRestHelper.queryGroupMembers(roomId);
            if (result == null || !result.isSuccess() || result.getReturnValue() == null) {
                return false;
            }
            members = HttpRestHelper.parseGroupMemberList((String) result.getReturnValue());
        }

        if (members == null) {
            return false;
        }

        String currentUserUid = loginUser.getUser_uid();
        for (GroupMemberEntity member : members) {
            if (member != null && TextUtils.equals(member.getUser_uid(), currentUserUid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 将用户添加到群聊
     */
    public static boolean addMemberToGroup(Context context, String roomId, 
                                          String inviteMessageId, String roomToken, 
                                          UserEntity loginUser) {
        if (context == null || TextUtils.isEmpty(roomId) || loginUser == null) {
            return false;
        }

        GroupCache groupCache = MyApplication.getInstance().getCoreManager().getGroupsProvider();
        if (groupCache == null) {
            return false;
        }
        // 先检查是否已经在群中
        if (groupCache.findGroup(roomId) != null && isGroupMember(roomId, loginUser)) {
            // 已经在群中，直接返回成功
            return true;
        }

        // Without an invite message id no request is sent, so a non-member cannot join.
        if (TextUtils.isEmpty(inviteMessageId)) {
            return false;
        }
        // One row of the form [roomId, user uid, nickname], with a null nickname sent as "".
        ArrayList<ArrayList<String>> toUserList = new ArrayList<>();
        ArrayList<String> selected = new ArrayList<>();
        selected.add(roomId);
        selected.add(loginUser.getUser_uid());
        String nickName = loginUser.getNickname();
        selected.add(nickName != null ? nickName : "");
        toUserList.add(selected);
        
        // 带 messageId 和 token 添加成员
        DataFromServer df = HttpRestHelper.inviteGroupMembers("0",inviteMessageId,roomToken != null ? roomToken : "", roomId,toUserList,false);

        if (df != null && df.isSuccess()) {
            // String.valueOf turns a null return value into "null", which fails the check below.
            String flag =String.valueOf(df.getReturnValue());
            // Only "1" counts as joined, and true also needs the follow-up group query to parse
            // and be cached; an accepted invite followed by a failed query returns false.
            if ("1".equals(flag)) {
                // 重新获取群信息并更新本地缓存
                DataFromServer data = HttpRestHelper.queryGroupInfo(roomId, loginUser.getUser_uid());

                if (data != null && data.isSuccess() && data.getReturnValue() != null) {
                    String response = (String) data.getReturnValue();
                    GroupEntity group = HttpRestHelper.parseGroupEntityJson(response);
                    if (group != null && !TextUtils.isEmpty(group.getG_id())) {
                        // 未设置群类型时默认为 "10"
                        if (group.getG_type() == null || group.getG_type().isEmpty()) {
                            group.setG_type("10");
                        }
                        groupCache.saveAutoClearTime(group);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 获取群成员数量
     */
    public static int getMemberCount(String roomId) {
        // Returns -1 for an empty id or a failed query, 0 when parsing yields null, and otherwise
        // the parsed list size.
        if (roomId == null || roomId.isEmpty()) {
            return -1;
        }
        DataFromServer result = HttpRestHelper.queryGroupMembers(roomId);
        if (result != null && result.isSuccess() && result.getReturnValue() != null) {
            String payload = (String) result.getReturnValue();
            ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGroupMemberList(payload);
            if (members == null) {
                return 0;
            }
            return members.size();
        }
        return -1;
    }

    /**
     * Builds a one-element list for the login user, with the nickname from getGroupMemberNickname
     * with a null group id and the user's avatar file name.
     */
    private static ArrayList<GroupMemberEntity> buildSelfMemberList(Context context, UserEntity loginUser) {
        ArrayList<GroupMemberEntity> selectedUsers = new ArrayList<>(1);
        GroupMemberEntity self = new GroupMemberEntity();
        self.setUser_uid(loginUser.getUser_uid());
        self.setNickname(GroupCache.getGroupMemberNickname(context, null));
        self.setUserAvatarFileName(loginUser.getUserAvatarFileName());
        selectedUsers.add(self);
        return selectedUsers;
    }
}
