/*
 * Decides whether a UID is blocked by looking it up first among friends and then among known
 * users, treating a block value of 1 in either record as blocked.
 */
package com.selsatec.chat.utils;

import android.util.Log;

import androidx.annotation.Nullable;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * 黑名单检查工具类
 * 提供统一的方法检查用户是否在黑名单中
 */
public abstract class BlacklistChecker {
    private static final String TAG = "c";

    /**
     * 检查用户是否在黑名单中
     * 需要同时检查好友数据和用户数据中的黑名单状态
     *
     * @param uid 用户UID
     * @return true表示用户在黑名单中，false表示不在黑名单中
     */
    public static boolean isBlacklisted(@Nullable String uid) {
        // Null or empty UIDs are never reported as blocked.
        if (uid == null || uid.isEmpty()) {
            return false;
        }
        try {
            // 检查好友数据中的黑名单状态
            UserEntity friendEntity = MyApplication.getInstance()
                    .getCoreManager().getFriendsProvider().getFriendByUid(uid);
            if (friendEntity != null && friendEntity.getBlock() == 1) {
                return true;
            }
            // 检查用户数据中的黑名单状态
            UserEntity userEntity = MyApplication.getInstance()
                    .getCoreManager().getUsersProvider().getUser(uid);
            return userEntity != null && userEntity.getBlock() == 1;
        } catch (Exception e) {
            // Any lookup failure is logged and reported as not blocked, so callers never see an
            // exception.
            Log.e(TAG, "检查用户是否在黑名单中时出错: uid=" + uid, e);
            return false;
        }
    }
}
