/*
 * Reads and writes rows of the user_friend table, where each row is keyed by the pair of the
 * logged-in account UID and a friend's UID. Lookups and upserts share queryFriendByUid, which
 * builds a quoted WHERE clause with escapeSql and returns an open Cursor. getPublicKey and
 * insertOrUpdateFriend close that Cursor themselves, while outside callers of queryFriendByUid
 * must close it. All access goes through one lazily created instance obtained from getInstance.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.util.StringUtils;

/**
 * 好友关系数据访问类
 * 用于管理好友相关的数据库操作，包括查询公钥等
 */
public class FriendDao extends BaseSqliteTable {
    private final static String TAG = "f";
    /**
     * Created on the first getInstance call and reused afterwards; the Context passed on later
     * calls is ignored.
     */
    private static FriendDao INSTANCE;

    /**
     * 获取Friend数据访问实例（单例模式）
     * 
     * @param context 上下文
     * @return FriendDao实例
     */
    public static FriendDao getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (FriendDao.class) {
                // Second check inside the lock, so two threads racing past the first check create
                // only one instance.
                if (INSTANCE == null) {
                    INSTANCE = new FriendDao(context);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public String getTableName() {
        return "user_friend";
    }

    /**
     * 根据当前用户UID和好友UID查询好友的公钥
     * 
     * @param accountUid 当前登录用户的UID
     * @param userUid    好友的UID
     * @return 好友的公钥，如果未找到则返回null
     */
    public String getPublicKey(String accountUid, String userUid) {
        // Returns null for empty UIDs or a failed query, so the null checks below cover both
        // cases; if several rows match, only the first one's key is read.
        Cursor cursor = queryFriendByUid(accountUid, userUid);
        if (cursor != null && cursor.moveToFirst()) {
            String publicKey = cursor
                    .getString(cursor.getColumnIndexOrThrow("public_key"));
            cursor.close();
            return publicKey;
        }
        // 确保即使moveToFirst失败也关闭Cursor
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * 插入或更新好友信息
     * @param accountUid 登录账号UID
     * @param userUid 用户UID
     * @param avatarName 头像名称
     * @param whatsup 签名信息
     * @param nickname 昵称
     * @param userSex 性别
     * @param friendRemark 好友备注
     * @param friendMute 是否免打扰
     * @param isFriend 是否是好友
     * @param publicKey 公钥
     * @return 插入或更新的结果，失败返回-1
     */
    public long insertOrUpdateFriend(
            String accountUid, String userUid,
            String avatarName, String whatsup, String nickname, String userSex,
            String friendRemark, int friendMute, int isFriend, String publicKey) {
        // 步骤1：首先验证登录账号UID和用户UID是否有效
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(userUid)) {
            Log.e(TAG, "insertOrUpdateFriend: 账号UID或用户UID不能为空");
            return -1;
        }

        // 步骤2：判断数据库中是否存在该好友信息，使用_acount_uid和user_uid作为查询条件
        boolean exists = false;
        // Existence is decided by a separate read before the write; the cursor is closed right
        // away because only the presence of a first row matters.
        Cursor cursor = queryFriendByUid(accountUid, userUid);
        if (cursor != null && cursor.moveToFirst()) {
            exists = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        
        // 步骤3：准备要存储或更新的内容值
        ContentValues values = new ContentValues();
        // Every column is put, so on update a null argument overwrites the stored value with NULL
        // instead of leaving it unchanged.
        values.put("_acount_uid", accountUid);
        values.put("_avatar_name", avatarName);
        values.put("whatsup", whatsup);
        values.put("user_uid", userUid);
        values.put("nickname", nickname);
        values.put("user_sex", userSex);
        values.put("friendremark", friendRemark);
        values.put("friendmute", friendMute);
        values.put("is_friend", isFriend);
        values.put("public_key", publicKey);
        
        try {
            if (exists) {
                // 步骤4：更新好友信息
                String where = "_acount_uid='" + escapeSql(accountUid) + "' AND user_uid='" + escapeSql(userUid) + "'";
                return super.updateRows("user_friend", values, where);
            } else {
                // 步骤5：插入新的好友信息
                return super.insertRow("user_friend", null, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertOrUpdateFriend 失败：" + "acountUid=" + accountUid + ", userUid=" + userUid, e);
            return -1;
        }
    }

    /**
     * 根据账号UID和用户UID查询好友信息
     * @param accountUid 登录账号UID
     * @param userUid 用户UID
     * @return 好友信息Cursor，如果查询失败则返回null
     */
    public Cursor queryFriendByUid(String accountUid, String userUid) {
        // 步骤1：首先验证登录账号UID和用户UID是否有效
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(userUid)) {
            Log.e(TAG, "queryFriendByUid: 账号UID或用户UID不能为空");
            return null;
        }
        
        // 步骤2：定义查询的字段
        String[] columns = {
            "_id",
            "_acount_uid",
            "_avatar_name",
            "whatsup",
            "user_uid",
            "nickname",
            "user_sex",
            "friendremark",
            "friendmute",
            "is_friend",
            "public_key",
            "_update_time"
        };
        
        // 步骤3：使用_acount_uid和user_uid作为过滤条件查询好友
        String selection = "_acount_uid='" + escapeSql(accountUid) + "' AND user_uid='" + escapeSql(userUid) + "'";
        
        // The returned Cursor is left open for the caller; any exception from the base query is
        // logged and turned into null.
        try {
            // 步骤4：执行查询操作
            return super.queryRows(columns, selection);
        } catch (Exception e) {
            Log.e(TAG, "queryFriendByUid 失败：" + "acountUid=" + accountUid + ", userUid=" + userUid, e);
            return null;
        }
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles single quotes so the value stays inside its quoted literal, e.g. a'b becomes
        // a''b and the clause reads _acount_uid='a''b'; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private FriendDao(Context context) {
        super(context);
    }
}
