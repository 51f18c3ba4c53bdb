/*
 * Callbacks from the member adapter: the add and remove tiles pass the group, and a member row
 * passes that member.
 */
package app.group.member;

import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;

public interface GroupMemberListener {
    void onAddMemberClick(GroupEntity entity);
    void onRemoveMemberClick(GroupEntity entity);
    void onMemberClick(GroupMemberEntity entity);
}
