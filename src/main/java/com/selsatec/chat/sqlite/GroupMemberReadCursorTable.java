/*
 * Stores, for each account, group and member, the newest timestamp up to which that member has
 * read the group. upsertReadCursor reads the stored value first and only writes when the new
 * timestamp is larger, so the mark never moves backwards. It then updates the row if one exists or
 * inserts it otherwise. queryReadCursors returns every member's mark for a group as a map. Neither
 * method opens the database, so both use the base dbHelper from an earlier openDatabase call.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.util.StringUtils;

public class GroupMemberReadCursorTable extends BaseSqliteTable {

    private static final String TAG = "b";

    private static GroupMemberReadCursorTable instance = null;

    /**
     * Double-checked creation that stores the application context rather than the caller's.
     */
    public static GroupMemberReadCursorTable getInstance(Context ctx) {
        if (instance == null) {
            synchronized (GroupMemberReadCursorTable.class) {
                if (instance == null) {
                    instance = new GroupMemberReadCursorTable(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private GroupMemberReadCursorTable(Context context) {
        super(context);
    }

    private static String sqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public String getTableName() {
        return "group_member_read_cursor";
    }

    /**
     * 更新群成员已读游标（不存在时插入）。
     *
     * 输入：accountUid/groupId/memberUserId/readTimeStamp
     * 输出：影响行数或新插入行 id；0 表示未更新；-1 表示失败
     */
    public long upsertReadCursor(String accountUid, String groupId, String memberUserId, long readTimeStamp) {
        // Empty ids or a timestamp of zero or less are rejected with -1 before the database is
        // touched.
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(groupId)
                || StringUtils.isEmpty(memberUserId) || readTimeStamp <= 0) {
            return -1;
        }

        String where = "_acount_uid" + "=" + sqlValue(accountUid) + " " +
                "AND " + "_gid" + "=" + sqlValue(groupId) + " " +
                "AND " + "_member_uid" + "=" + sqlValue(memberUserId);

        boolean exists = false;
        long currentReadTimeStamp = 0L;
        Cursor cursor = null;
        try {
            String[] columns = {"_read_time_stamp"};
            // If this query fails, the error is logged and the row is treated as missing, so the
            // code falls through to an insert.
            cursor = super.queryRows(columns, where);
            if (cursor != null && cursor.moveToFirst()) {
                exists = true;
                currentReadTimeStamp = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "query read cursor failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 已读水位保持单调递增，旧值不允许回退覆盖。
        if (exists && readTimeStamp <= currentReadTimeStamp) {
            // With a stored value of 1000, an incoming 1000 or 900 returns 0 and writes nothing,
            // while 1200 goes on to update the row.
            return 0;
        }

        // The key columns are written on update too; they carry the same values that the selection
        // already matches.
        ContentValues values = new ContentValues();
        values.put("_acount_uid", accountUid);
        values.put("_gid", groupId);
        values.put("_member_uid", memberUserId);
        values.put("_read_time_stamp", readTimeStamp);

        try {
            if (exists) {
                return super.updateRows(getTableName(), values, where);
            } else {
                // Returns the new row id, or -1 when CONFLICT_IGNORE skips the insert.
                return super.insertRow(getTableName(), null, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "upsert read cursor failed", e);
            return -1;
        }
    }

    /**
     * 批量查询群成员已读游标。
     *
     * 输入：accountUid/groupId
     * 输出：Map<member_uid, read_time_stamp>，key 为群成员 UID，value 为该成员的群已读水位。
     */
    public Map queryReadCursors(String accountUid, String groupId) {
        // Keys are member uids (String) and values are read timestamps (Long). The map is empty on
        // bad input or when the query fails.
        Map cursorMap = new HashMap();
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(groupId)) {
            return cursorMap;
        }

        String where = "_acount_uid" + "=" + sqlValue(accountUid) + " " +
                "AND " + "_gid" + "=" + sqlValue(groupId);
        Cursor cursor = null;
        try {
            String[] columns = {
                    "_member_uid",
                    "_read_time_stamp"
            };
            cursor = super.queryRows(columns, where);
            if (cursor != null) {
                // A new cursor starts before the first row, so calling moveToNext first still
                // visits every row.
                while (cursor.moveToNext()) {
                    String memberUserId = cursor.getString(0);
                    long readTimeStamp = cursor.getLong(1);
                    // Rows with an empty member uid are skipped, and a repeated uid keeps the
                    // value from the later row.
                    if (!StringUtils.isEmpty(memberUserId)) {
                        cursorMap.put(memberUserId, readTimeStamp);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "query read cursors failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cursorMap;
    }
}
