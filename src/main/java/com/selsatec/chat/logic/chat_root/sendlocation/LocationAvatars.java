/*
 * Builds the avatar shown for a user on the location-sharing screen from a display name and an
 * avatar file name, both looked up in the login user, group member, friend, user and alarm caches
 * held by the app's core manager. showAvatar sets the ring color according to whether the user is
 * the logged-in one, and renders a local letter avatar as the placeholder. It then passes the
 * resolved file name and its fallback flag to AvatarLoader. LocationMarkers calls resolveAvatar
 * and resolveDisplayName too, so map markers and avatar views use the same lookups. The class
 * keeps no state of its own.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import app.alarm.AlarmMessageDto;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 定位好友头像 (ring + com.selsatec.chat.walletNew.AvatarGenerator)
 */
public abstract class LocationAvatars {
    public static final int MY_COLOR = Color.parseColor("#3D8BFF");

    /**
     * 头像：设置外环颜色，加载头像文件，本地生成的头像作为占位图。
     */
    public static void showAvatar(Context context, String groupId, String userId, String nickName, CircleImageView imageView) {
        // Stops before any lookup when context, view or user id is missing; the resolvers call
        // userId.equals, so a null id must not get past this check.
        if (context == null || imageView == null || TextUtils.isEmpty(userId)) {
            return;
        }
        String displayName = resolveDisplayName(groupId, userId, nickName);
        imageView.setBorderColor(getBorderColor(userId));
        Bitmap bitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(displayName), userId);
        // When the generator returns null, the loader receives a null placeholder instead of a
        // drawable.
        BitmapDrawable avatarDrawable = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        AvatarInfo avatarInfo = resolveAvatar(groupId, userId);
        String fileName = avatarInfo.fileName;
        // AvatarInfo turns a missing name into "", so this turns an empty file name back into null
        // for the loader rather than passing an empty string.
        String s3Url = null;
        if (!TextUtils.isEmpty(fileName)) {
            s3Url = fileName;
        }
        AvatarLoader.loadS3Avatar(context, userId, s3Url, imageView, 0, avatarDrawable, avatarInfo.fromFallback, false);
    }

    /**
     * 解析用户头像信息。
     * 优先级：群成员 > 自己 > 好友 > 用户缓存 > 消息缓存 > 消息头像文件名。
     * 后三种来源的头像标记为 fromFallback。
     */
    // 作用:通过群ID和用户ID解析头像数据。
    public static AvatarInfo resolveAvatar(String groupId, String userId) {
        // 取出当前登录用户
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        // Only the user cache and the two alarm-cache sources set this flag; a name found for the
        // login user, a group member or a friend leaves it false.
        String fileName = null;
        boolean fromFallback = false;

        // 本人:使用登录用户头像
        if (loginUser != null && userId.equals(loginUser.getUser_uid())
                && !TextUtils.isEmpty(loginUser.getUserAvatarFileName())) {
            fileName = loginUser.getUserAvatarFileName();
        }

        // 群成员头像(存在时覆盖本人头像)
        if (!TextUtils.isEmpty(groupId)) {
            GroupMemberEntity member = MyApplication.getInstance().getCoreManager()
                    .getGroupMemberCache().findGroupMember(groupId, userId);
            if (member != null && !TextUtils.isEmpty(member.getUserAvatarFileName())) {
                fileName = member.getUserAvatarFileName();
            }
        }

        // 好友头像
        if (TextUtils.isEmpty(fileName)) {
            UserEntity friend = MyApplication.getInstance().getCoreManager()
                    .getFriendCache().getFriend(userId);
            if (friend != null && !TextUtils.isEmpty(friend.getUserAvatarFileName())) {
                fileName = friend.getUserAvatarFileName();
            }
        }

        // 用户缓存中的头像
        if (TextUtils.isEmpty(fileName)) {
            UserEntity cachedUser = MyApplication.getInstance().getCoreManager()
                    .getUserCache().getUser(userId);
            if (cachedUser != null && !TextUtils.isEmpty(cachedUser.getUserAvatarFileName())) {
                fileName = cachedUser.getUserAvatarFileName();
                fromFallback = true;
            }
        }

        // 消息缓存中的头像
        if (TextUtils.isEmpty(fileName)) {
            AlarmMessageDto alarm = MyApplication.getInstance().getCoreManager()
                    .getAlarmCache().findAlarm(AlarmsProvider.TYPE_GUEST, userId);
            if (alarm != null && !TextUtils.isEmpty(alarm.getAvatarFileName())) {
                fileName = alarm.getAvatarFileName();
                fromFallback = true;
            }
        }

        // 消息中的头像文件名（fallback）
        if (TextUtils.isEmpty(fileName)) {
            String bodyAvatar = MyApplication.getInstance().getCoreManager()
                    .getAlarmCache().findAvatarFileName(AlarmsProvider.TYPE_GUEST, userId);
            if (!TextUtils.isEmpty(bodyAvatar)) {
                fileName = bodyAvatar;
                fromFallback = true;
            }
        }

        // When no source matched, fileName is still null here and the constructor stores it as "".
        return new AvatarInfo(fileName, fromFallback);
    }

    /**
     * 头像解析结果。
     */
    public static final class AvatarInfo {
        public final String fileName;
        public final boolean fromFallback;

        AvatarInfo(String fileName, boolean fromFallback) {
            // Null is stored as "", so callers such as buildCacheKey and loadMarker can use the
            // field without a null check.
            this.fileName = fileName == null ? "" : fileName;
            this.fromFallback = fromFallback;
        }
    }

    public static int getBorderColor(String userId) {
        // isSelf is false for an empty id, so an empty id gets the other-user color.
        return LocationMarkers.isSelf(userId) ? MY_COLOR : LocationMarkers.OTHER_COLOR;
    }

    /**
     * 地图Marker和头像复用的显示名称规则。
     */
    public static String resolveDisplayName(String groupId, String userId, String fallbackName) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        // 优先级1:如果是本人,使用登录用户名称
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        // The login user always returns from this branch, trying the remark name, then the
        // nickname, then the raw id; group and friend names are never consulted for them.
        if (loginUser != null && userId.equals(loginUser.getUser_uid())) {
            String myName = loginUser.getNickNameWithRemark();
            if (TextUtils.isEmpty(myName)) {
                myName = loginUser.getNickname();
            }
            return TextUtils.isEmpty(myName) ? userId : myName;
        }

        // 优先级2:群成员使用群昵称
        if (!TextUtils.isEmpty(groupId)) {
            // A member whose in-group and plain nicknames are both empty does not end the search;
            // it continues to the friend cache.
            GroupMemberEntity member = MyApplication.getInstance().getCoreManager()
                    .getGroupMemberCache().findGroupMember(groupId, userId);
            if (member != null) {
                String groupNickname = member.getNickname_ingroup();
                if (TextUtils.isEmpty(groupNickname)) {
                    groupNickname = member.getNickname();
                }
                if (!TextUtils.isEmpty(groupNickname)) {
                    return groupNickname;
                }
            }
        }

        // 优先级3:好友使用备注/昵称
        UserEntity friend = MyApplication.getInstance().getCoreManager()
                .getFriendCache().getFriend(userId);
        if (friend != null) {
            String friendName = friend.getNickNameWithRemark();
            if (TextUtils.isEmpty(friendName)) {
                friendName = friend.getNickname();
            }
            if (!TextUtils.isEmpty(friendName)) {
                return friendName;
            }
        }

        // The caller's name is used only after every cache lookup fails, and the user id is the
        // last resort, so a non-empty id always yields a non-empty name.
        if (!TextUtils.isEmpty(fallbackName)) {
            return fallbackName;
        }
        return userId;
    }
}
