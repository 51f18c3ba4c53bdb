/*
 * Stores and reads rows of the user_group table, each identified by the logged-in account UID
 * together with a group ID (g_id), including the group's public and private keys and its type.
 * Every query and update builds the same two-column WHERE clause, with values passed through
 * escapeSql to double single quotes. insertOrUpdateGroup first asks existsGroup whether the pair
 * is present, then either updates that row or inserts a new one. The key getters read one column
 * of the first matching row and close their cursors in finally blocks. One lazily created instance
 * is shared through getInstance.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.util.StringUtils;

/**
 * 群信息数据访问类
 * 用于管理群聊相关的数据库操作，包括保存和查询公私钥等核心功能
 */
public class GroupDao extends BaseSqliteTable {
    private final static String TAG = "g";
    /**
     * Created once under the class lock; later getInstance calls return it whatever Context they
     * pass.
     */
    private static GroupDao INSTANCE;

    /**
     * 获取Group数据访问实例（单例模式）
     * 确保在整个应用生命周期中只有一个GroupDao实例
     * 
     * @param context 上下文，用于初始化数据库访问
     * @return GroupDao实例，用于操作群信息数据库
     */
    public static GroupDao getInstance(Context context) {
        if (INSTANCE == null) {  // 第一次检查，避免不必要的同步开销
            synchronized (GroupDao.class) {
                if (INSTANCE == null) {  // 第二次检查，确保线程安全
                    INSTANCE = new GroupDao(context);  // 创建新实例
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 检查群是否已存在
     * 
     * @param accountUid 当前登录用户的UID
     * @param groupId    群ID
     * @return true表示群已存在，false表示群不存在
     */
    private boolean existsGroup(String accountUid, String groupId) {
        Cursor cursor = null;
        try {
            String selection = "_acount_uid='" + escapeSql(accountUid) + "' AND g_id='" + escapeSql(groupId) + "'";
            // Only _id is fetched because the presence of a first row is all that is needed; the
            // finally block closes the cursor on both the true and false paths.
            cursor = super.queryRows(new String[]{"_id"}, selection);
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String getTableName() {
        return "user_group";  // 群信息表名：user_group
    }

    /**
     * 根据当前用户UID和群ID查询群的私钥
     * 
     * @param accountUid 当前登录用户的UID
     * @param groupId    群的ID
     * @return 群的私钥，如果未找到则返回null
     */
    public String getPrivateKey(String accountUid, String groupId) {
        // 检查账号UID和群ID是否有效
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(groupId)) {
            // An empty account UID or group ID returns null without touching the database.
            return null;
        }
        
        Cursor cursor = null;
        try {
            // 使用联合查询条件：账号UID和群ID
            cursor = super.queryRows(new String[]{"private_key"}, 
                "_acount_uid='" + escapeSql(accountUid) + "' AND g_id='" + escapeSql(groupId) + "'");
            
            // 如果查询到记录，则返回私钥
            if (cursor != null && cursor.moveToFirst()) {
                // If several rows share the pair, the first one's key is returned; any query or
                // column-lookup exception is logged below and ends in null.
                return cursor.getString(cursor.getColumnIndex("private_key"));
            }
        } catch (Exception e) {
            Log.e(TAG, "查询群私钥失败", e);
        } finally {
            // 确保数据库游标被正确关闭，防止内存泄漏
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // 未找到私钥，返回null
        return null;
    }

    /**
     * 根据当前用户UID和群ID查询群的公钥
     * 
     * @param accountUid 当前登录用户的UID
     * @param groupId    群的ID
     * @return 群的公钥，如果未找到则返回null
     */
    public String getPublicKey(String accountUid, String groupId) {
        // 检查账号UID和群ID是否有效
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(groupId)) {
            return null;
        }
        
        Cursor cursor = null;
        try {
            // 使用联合查询条件：账号UID和群ID
            cursor = super.queryRows(new String[]{"public_key"}, 
                "_acount_uid='" + escapeSql(accountUid) + "' AND g_id='" + escapeSql(groupId) + "'");
            
            // 如果查询到记录，则返回公钥
            if (cursor != null && cursor.moveToFirst()) {
                // Same flow as getPrivateKey, reading the public_key column instead.
                return cursor.getString(cursor.getColumnIndex("public_key"));
            }
        } catch (Exception e) {
            Log.e(TAG, "查询群公钥失败", e);
        } finally {
            // 确保数据库游标被正确关闭，防止内存泄漏
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // 未找到公钥，返回null
        return null;
    }

    /**
     * 插入或更新群信息，包含公私钥对
     * 根据账号UID和群ID判断群是否已存在
     * 
     * @param accountUid    当前登录用户的UID
     * @param groupId       群ID
     * @param groupStatus   群状态
     * @param groupName     群名称
     * @param ownerUid      群所有者UID
     * @param ownerName     群所有者昵称
     * @param nicknameInGroup 当前用户在群中的昵称
     * @param mute          免打扰标志
     * @param notice        群公告
     * @param memberCount   群成员数量
     * @param createTime    群创建时间
     * @param publicKey     群公钥
     * @param privateKey    群私钥
     * @param groupType     群类型，为null时存为"0"
     * @return 插入/更新的结果，失败返回-1
     */
    public long insertOrUpdateGroup(
            String accountUid, String groupId, String groupStatus,
            String groupName, String ownerUid, String ownerName,
            String nicknameInGroup, int mute, String notice, 
            String memberCount, String createTime, String publicKey,
            String privateKey, String groupType) {
        
        // 检查必要参数是否有效
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(groupId)) {
            Log.e(TAG, "insertOrUpdateGroup: 账号UID或群ID不能为空");
            return -1;
        }

        // 判断群是否已存在于数据库中
        boolean exists = existsGroup(accountUid, groupId);

        // 构建包含所有群信息的ContentValues对象
        ContentValues values = new ContentValues();
        // Every column is written, so on update null arguments replace stored values with NULL;
        // only g_type gets a default.
        values.put("_acount_uid", accountUid);          // 当前用户UID
        values.put("g_id", groupId);                    // 群ID
        values.put("g_status", groupStatus);            // 群状态
        values.put("g_name", groupName);                // 群名称
        values.put("g_owner_user_uid", ownerUid);       // 群所有者UID
        values.put("g_owner_name", ownerName);          // 群所有者昵称
        values.put("nickname_ingroup", nicknameInGroup); // 群内昵称
        values.put("mute", mute);                       // 免打扰设置
        values.put("g_notice", notice);                 // 群公告
        values.put("g_member_count", memberCount);      // 成员数量
        values.put("create_time", createTime);          // 创建时间
        values.put("public_key", publicKey);            // 群公钥
        values.put("private_key", privateKey);          // 群私钥
        // A null groupType is stored as "0" on both insert and update, so an update with null
        // resets an existing type to "0".
        values.put("g_type", groupType != null ? groupType : "0");  // 群类型，默认"0"

        // existsGroup ran before this try, so an exception from that read reaches the caller; only
        // failures of the write itself are turned into -1 here.
        try {
            // The update uses the same account/group clause that existsGroup matched on, so it
            // targets the rows just found.
            if (exists) {
                // 如果群已存在，更新群信息
                return super.updateRows("user_group", values, "_acount_uid='" + escapeSql(accountUid) + "' AND g_id='" + escapeSql(groupId) + "'");
            } else {
                // 如果群不存在，插入新记录
                return super.insertRow("user_group", null, values);
            }
        } catch (Exception e) {
            // 捕获并记录异常，便于后续调试
            Log.e(TAG, "操作群信息失败: " + e.getMessage(), e);
            return -1;  // 操作失败返回-1
        }
    }

    /**
     * 根据账号ID和群号更新群类型。
     *
     * @param accountUid 账号ID
     * @param groupId    群号
     * @param groupType  群类型
     * @return 更新的结果，失败返回-1
     */
    public long updateGroupType(String accountUid, String groupId, String groupType) {
        // groupType must be non-null but may be empty; there is no existence check, so a pair with
        // no row gets no insert.
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(groupId) || groupType == null) {
            Log.e(TAG, "updateGroupType: 参数不能为空");
            return -1;
        }
        // Only g_type is put, so the other columns of the matching row keep their values.
        ContentValues values = new ContentValues();
        values.put("g_type", groupType);
        String where = "_acount_uid='" + escapeSql(accountUid) + "' AND g_id='" + escapeSql(groupId) + "'";
        try {
            return super.updateRows("user_group", values, where);
        } catch (Exception e) {
            Log.e(TAG, "更新群类型失败: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles single quotes so a value stays within its quoted literal, e.g. g'1 becomes g''1
        // in g_id='g''1'; null passes through.
        return value == null ? null : value.replace("'", "''");
    }

    private GroupDao(Context context) {
        super(context);
    }

    /**
     * Alias that returns exactly what getPrivateKey returns for the same arguments.
     */
    public String queryGroupPrivateKey(String accountUid, String groupId) { return getPrivateKey(accountUid, groupId); }
    /**
     * Another alias of getPrivateKey with identical behavior.
     */
    public String getGroupPrivateKey(String accountUid, String groupId) { return getPrivateKey(accountUid, groupId); }
}
