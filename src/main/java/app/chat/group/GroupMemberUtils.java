/*
 * Sorts a group's members by whether they have read a given message, and records per-member read
 * positions. Member lists come from the group cache, falling back to a server query whose result
 * is written back into the cache. Read positions live in GroupMemberReadCursorTable, keyed by the
 * local user, the group and the member. markRead writes them and splitMembers reads them back to
 * decide each member's side. Display names and avatars are resolved per member from the member
 * record, the roster and the user info provider.
 */
package app.chat.group;

import android.content.Context;
import android.text.TextUtils;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.GroupMemberReadCursorTable;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;


public abstract class GroupMemberUtils {

    /**
     * Loads members through loadMembers and then partitions them, so the cache-or-server lookup
     * happens before any read cursor is consulted.
     */
    public static MemberPartition splitMembersByReadState(Context context, String groupId, long messageTimestamp) {
        return splitMembers(context, groupId, messageTimestamp, loadMembers(context, groupId));
    }

    // Splits the members other than the local user into those whose read time reaches
    // messageTimestamp and the rest, each sorted by display name.
    public static MemberPartition splitMembers(Context context, String groupId, long messageTimestamp, List<GroupMemberEntity> members) {
        List<GroupMemberItem> readMembers = new ArrayList<>();
        List<GroupMemberItem> unreadMembers = new ArrayList<>();

        // Invalid input yields a partition of two empty lists rather than null, so callers can
        // iterate the result without checks.
        if (context == null || TextUtils.isEmpty(groupId) || messageTimestamp <= 0) {
            return new MemberPartition(readMembers, unreadMembers);
        }

        UserEntity self = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (self == null || TextUtils.isEmpty(self.getUser_uid())) {
            return new MemberPartition(readMembers, unreadMembers);
        }

        if (members == null || members.isEmpty()) {
            return new MemberPartition(readMembers, unreadMembers);
        }

        // Starts empty so that if opening or querying the table throws, every member falls into
        // the unread list instead of the call failing.
        Map<String, Long> localRead = Collections.emptyMap();
        GroupMemberReadCursorTable table = null;
        // The table is opened only for this one query and is closed in finally even when the query
        // throws; close errors are also swallowed.
        try {
            table = GroupMemberReadCursorTable.getInstance(context);
            table.open();
            localRead = table.queryReadCursors(self.getUser_uid(), groupId);
        } catch (Exception ignored) {
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ignored) {
                }
            }
        }

        String selfUid = self.getUser_uid();
        for (GroupMemberEntity member : members) {
            if (member == null || TextUtils.isEmpty(member.getUser_uid())) {
                continue;
            }
            if (TextUtils.equals(member.getUser_uid(), selfUid)) {
                continue;
            }
            GroupMemberItem item = toDisplayItem(groupId, member);
            Long readAt = localRead.get(member.getUser_uid());
            // Read means the stored cursor is at least the message time. With messageTimestamp
            // 1000, a cursor of 1000 counts as read, while 999 or no entry counts as unread.
            if (readAt != null && readAt >= messageTimestamp) {
                readMembers.add(item);
            } else {
                unreadMembers.add(item);
            }
        }

        Collections.sort(readMembers, (left, right) -> compareByName(left, right));
        Collections.sort(unreadMembers, (left, right) -> compareByName(left, right));
        return new MemberPartition(readMembers, unreadMembers);
    }

    /**
     * Returns a new ArrayList in every path, so callers may add or remove entries without changing
     * the cached list.
     */
    public static ArrayList<GroupMemberEntity> loadMembers(Context context, String groupId) {
        if (context == null || TextUtils.isEmpty(groupId)) {
            return new ArrayList<>();
        }

        GroupCache provider = MyApplication.getInstance().getCoreManager().getGroupInfoProvider();
        ArrayList<GroupMemberEntity> cached = provider.getGroupMembers(groupId);
        if (cached != null && !cached.isEmpty()) {
            return new ArrayList<>(cached);
        }

        try {
            // Network and parse exceptions are swallowed, and only a non-empty parsed list is
            // written into the cache and returned.
            DataFromServer result = HttpRestHelper.queryGroupMembers(groupId);
            if (result != null && result.isSuccess() && result.getReturnValue() != null) {
                ArrayList<GroupMemberEntity> fetched = HttpRestHelper.parseGroupMemberList((String) result.getReturnValue());
                if (fetched != null && !fetched.isEmpty()) {
                    provider.setGroupMembers(groupId, fetched);
                    return new ArrayList<>(fetched);
                }
            }
        } catch (Exception ignored) {
        }
        // Reached only when the cache held nothing usable, so this always yields an empty list.
        return cached != null ? new ArrayList<>(cached) : new ArrayList<>();
    }

    /**
     * Null display names compare as empty strings, so those members sort first, ignoring case.
     */
    private static int compareByName(GroupMemberItem left, GroupMemberItem right) {
        String leftLabel = left.getDisplayName() != null ? left.getDisplayName() : "";
        String rightLabel = right.getDisplayName() != null ? right.getDisplayName() : "";
        return leftLabel.compareToIgnoreCase(rightLabel);
    }

    /**
     * Stores, under the local user's id, that peerId has read groupId up to messageTimestamp.
     * Missing ids, non-positive times and any messageSource other than 0 or 2 make it return
     * without writing.
     */
    public static void markRead(Context context, String groupId, String peerId, long messageTimestamp, int messageSource) {
        if (context == null || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(peerId) || messageTimestamp <= 0) {
            return;
        }
        if (messageSource != 2 && messageSource != 0) {
            return;
        }

        UserEntity self = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (self == null || TextUtils.isEmpty(self.getUser_uid())) {
            return;
        }

        GroupMemberReadCursorTable table = null;
        try {
            table = GroupMemberReadCursorTable.getInstance(context);
            table.open();
            table.upsertReadCursor(self.getUser_uid(), groupId, peerId, messageTimestamp);
        } catch (Exception ignored) {
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The name falls back from the in-group nickname to the nickname and then to the uid. An
     * avatar missing from the member record triggers lookups that may also replace the name.
     */
    private static GroupMemberItem toDisplayItem(String groupId, GroupMemberEntity member) {
        String uid = member.getUser_uid();
        String nickName = member.getNickname_ingroup();
        if (TextUtils.isEmpty(nickName)) {
            nickName = member.getNickname();
        }
        if (TextUtils.isEmpty(nickName)) {
            nickName = uid;
        }

        String avatarFileName = member.getUserAvatarFileName();
        if (TextUtils.isEmpty(avatarFileName)) {
            // A roster friend's remark overrides any name chosen so far. For example, a member
            // whose nickname is Ann and whose friend remark is Annie ends up shown as Annie.
            UserEntity publicUser = MyApplication.getInstance().getCoreManager().getRosterProvider().findFriend(uid);
            if (publicUser != null) {
                String remark = publicUser.getNickNameWithRemark();
                if (!TextUtils.isEmpty(remark)) {
                    nickName = remark;
                }
                avatarFileName = publicUser.getUserAvatarFileName();
            }
        }

        if (TextUtils.isEmpty(avatarFileName)) {
            UserEntity publicPeer = MyApplication.getInstance().getCoreManager().getUserInfoProvider().getUser(uid);
            if (publicPeer != null) {
                // The user provider's remark replaces only a name that is still the bare uid, so
                // it never overrides a nickname or a friend remark.
                if (TextUtils.isEmpty(nickName) || TextUtils.equals(nickName, uid)) {
                    String remark = publicPeer.getNickNameWithRemark();
                    if (!TextUtils.isEmpty(remark)) {
                        nickName = remark;
                    }
                }
                avatarFileName = publicPeer.getUserAvatarFileName();
            }
        }

        if (TextUtils.isEmpty(nickName)) {
            nickName = uid;
        }

        return new GroupMemberItem(uid, nickName, avatarFileName);
    }

    /**
     * In splitMembers results, first holds the members who have read the message and second holds
     * the rest.
     */
    public static class MemberPartition {
        public final List<GroupMemberItem> first;
        public final List<GroupMemberItem> second;

        public MemberPartition(List<GroupMemberItem> first, List<GroupMemberItem> second) {
            this.first = first;
            this.second = second;
        }
    }
}
