/*
 * Rewrites the names inside a moment into the names the user sees, using the current user and the
 * friend cache held by the application's core manager. Each lookup tries the uid first and falls
 * back to an exact match on a friend's nickname or remark. When a user is found, that user's
 * name-with-remark replaces the raw name. resolveNicknames fills in missing liker uids before
 * resolving names, so likers known only by nickname can still be tied to a friend. Likers and
 * comments are changed in place.
 */
package app.moments;

import android.text.TextUtils;

import model.AvatarInfo;
import model.MomentItem;
import model.MomentItem.MomentComment;
import model.MomentItem.MomentLiker;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友圈昵称解析。
 */
public final class MomentsNicknames {

    private MomentsNicknames() {
    }

    public static void resolveNicknames(MomentItem moment) {
        if (moment == null) {
            return;
        }
        moment.setAuthorNickname(resolveDisplayName(moment.getAuthorUid(), moment.getAuthorNickname()));
        // Must run before the liker loop, because the uids it fills let resolveDisplayName look
        // the liker up by id.
        resolveLikers(moment);
        List<MomentLiker> likers = moment.getLikers();
        if (likers != null && !likers.isEmpty()) {
            for (MomentLiker liker : likers) {
                if (liker == null) {
                    continue;
                }
                liker.nickname = resolveDisplayName(liker.uid, liker.nickname);
            }
            // The liker name list is rebuilt from the liker objects and drops any liker whose
            // resolved name is empty.
            moment.setLikerNames(extractLikerNames(likers));
        } else {
            // With no liker objects, the plain name list is resolved by name alone, since no uid
            // is available.
            List<String> likerNames = moment.getLikerNames();
            if (likerNames != null && !likerNames.isEmpty()) {
                List<String> resolvedNames = new ArrayList<>(likerNames.size());
                for (String likerName : likerNames) {
                    resolvedNames.add(resolveDisplayName(null, likerName));
                }
                moment.setLikerNames(resolvedNames);
            }
        }
        resolveComments(moment.getComments());
        List<String> mentionNicknames = moment.getMentionNicknames();
        List<String> mentionUids = moment.getMentionUids();
        // Nicknames pair with uids by index, and a uid with no nickname at its index resolves with
        // a null name. When there are no uids, the nickname list is left as it is.
        if (mentionUids != null && !mentionUids.isEmpty()) {
            List<String> resolvedMentions = new ArrayList<>(mentionUids.size());
            for (int i = 0; i < mentionUids.size(); i++) {
                String rawNickname = mentionNicknames != null && i < mentionNicknames.size()
                        ? mentionNicknames.get(i) : null;
                resolvedMentions.add(resolveDisplayName(mentionUids.get(i), rawNickname));
            }
            moment.setMentionNicknames(resolvedMentions);
        }
    }

    public static void resolveComments(List<MomentComment> comments) {
        if (comments == null) {
            return;
        }
        for (MomentComment comment : comments) {
            if (comment == null) {
                continue;
            }
            comment.nickname = resolveDisplayName(comment.fromUid, comment.nickname);
            // Skipped when empty, so a comment that has a toUid but no reply name does not gain
            // one.
            if (!TextUtils.isEmpty(comment.toName)) {
                comment.toName = resolveDisplayName(comment.toUid, comment.toName);
            }
        }
    }

    /**
     * Only likers with an empty uid are changed. First it tries a friend whose nickname or remark
     * equals the liker's name. Failing that, it takes the first commenter on the same moment whose
     * cached friend entry matches that name.
     */
    private static void resolveLikers(MomentItem moment) {
        List<MomentLiker> likers = moment.getLikers();
        if (likers == null || likers.isEmpty()) {
            return;
        }
        List<MomentComment> comments = moment.getComments();
        for (MomentLiker liker : likers) {
            if (liker == null || !TextUtils.isEmpty(liker.uid)) {
                continue;
            }
            UserEntity matchedUser = findUserByName(liker.nickname);
            if (matchedUser != null) {
                liker.uid = matchedUser.getUser_uid();
                continue;
            }
            if (comments != null) {
                for (MomentComment comment : comments) {
                    if (comment == null || TextUtils.isEmpty(comment.fromUid)) {
                        continue;
                    }
                    UserEntity commentUser = findUserById(comment.fromUid);
                    if (commentUser != null && matchesName(liker.nickname, commentUser)) {
                        liker.uid = comment.fromUid;
                        break;
                    }
                }
            }
        }
    }

    private static List<String> extractLikerNames(List<MomentLiker> likers) {
        List<String> likerNames = new ArrayList<>();
        for (MomentLiker liker : likers) {
            if (liker != null && !TextUtils.isEmpty(liker.nickname)) {
                likerNames.add(liker.nickname);
            }
        }
        return likerNames;
    }

    /**
     * Linear scan in the order the friend cache returns uids. The first match wins, so two friends
     * with the same name resolve to the earlier one.
     */
    private static UserEntity findUserByName(String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            return null;
        }
        FriendCache friendCache = MyApplication.getInstance().getCoreManager().getFriendCache();
        if (friendCache == null) {
            return null;
        }
        List<String> uids = friendCache.getFriendUids();
        if (uids == null) {
            return null;
        }
        for (String uid : uids) {
            UserEntity user = friendCache.getCachedFriend(uid);
            if (matchesName(nickname, user)) {
                return user;
            }
        }
        return null;
    }

    private static UserEntity findUserById(String uid) {
        FriendCache friendCache = MyApplication.getInstance().getCoreManager().getFriendCache();
        if (friendCache == null) {
            return null;
        }
        return friendCache.getCachedFriend(uid);
    }

    /**
     * Exact, case-sensitive comparison against the nickname, then the non-empty remark.
     */
    private static boolean matchesName(String nickname, UserEntity user) {
        if (user == null || TextUtils.isEmpty(nickname)) {
            return false;
        }
        if (nickname.equals(user.getNickname())) {
            return true;
        }
        String remark = user.getFriendRemark();
        return !TextUtils.isEmpty(remark) && nickname.equals(remark);
    }

    /**
     * Example: uid "12" is neither the current user nor a cached friend, and nickname "Ann" equals
     * a friend's remark, so that friend's name-with-remark is returned. With no match at all "Ann"
     * itself comes back, and a null or empty nickname gives "".
     */
    public static String resolveDisplayName(String uid, String nickname) {
        UserEntity user = findUserForName(uid, nickname);
        if (user != null) {
            String displayName = user.getNickNameWithRemark();
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
        }
        return TextUtils.isEmpty(nickname) ? "" : nickname;
    }

    /**
     * A non-empty uid is returned unchanged. Otherwise it returns the uid of the first friend
     * matching the name, or null.
     */
    public static String resolveUid(String uid, String nickname) {
        if (!TextUtils.isEmpty(uid)) {
            return uid;
        }
        UserEntity user = findUserByName(nickname);
        return user != null ? user.getUser_uid() : null;
    }

    public static String resolveSenderName(AvatarInfo avatarInfo) {
        if (avatarInfo == null) {
            return "";
        }
        return resolveDisplayName(avatarInfo.senderUid, avatarInfo.senderNickname);
    }

    /**
     * The current user is checked before the friend cache so that one's own uid still resolves. A
     * uid that matches neither still falls back to the name lookup.
     */
    private static UserEntity findUserForName(String uid, String nickname) {
        if (!TextUtils.isEmpty(uid)) {
            UserEntity loginUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (loginUser != null && uid.equals(loginUser.getUser_uid())) {
                return loginUser;
            }
            UserEntity user = findUserById(uid);
            if (user != null) {
                return user;
            }
        }
        return findUserByName(nickname);
    }
}
