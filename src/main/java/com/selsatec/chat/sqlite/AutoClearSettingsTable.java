/*
 * Keeps each account's per-conversation auto-clear setting, keyed by _acount_uid plus the
 * conversation id stored in _uid. saveSetting looks for an existing row and then updates or
 * inserts it. getTimeRange and queryAllTimeRanges read time_range back, opening the database first
 * and closing it in finally. saveSetting and queryLatestSetting instead use a dbHelper left by an
 * earlier openDatabase call. The last three public methods are aliases that delegate to
 * saveSetting, getTimeRange and queryAllTimeRanges.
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

/**
 * 会话自动清空设置的本地 SQLite 表
 */
public class AutoClearSettingsTable extends BaseSqliteTable {

    private static final String TAG = "a";

    private static AutoClearSettingsTable instance = null;

    /**
     * Double-checked creation that stores the application context, so the singleton never holds
     * onto the caller's Activity.
     */
    public static AutoClearSettingsTable getInstance(Context ctx) {
        if (instance == null) {
            synchronized (AutoClearSettingsTable.class) {
                if (instance == null) {
                    instance = new AutoClearSettingsTable(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AutoClearSettingsTable(Context context) {
        super(context);
    }

    private static String sqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public String getTableName() {
        return "auto_clear_settings";
    }

    /**
     * 新增或更新清空配置
     *
     * @return 更新时为受影响行数，插入时为新行 id；-1 表示失败
     */
    public long saveSetting(String accountUid, String conversationId, int conversationType,
                            int timeRange, long startTime, long lastTime) {
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(conversationId)) {
            Log.e(TAG, "insertSetting failed: accountUid or conversationId is empty");
            return -1L;
        }

        // 检查记录是否已存在
        String dependentWhere = "_uid" + "=" + sqlValue(conversationId) + " " +
                "AND " + "_acount_uid" + "=" + sqlValue(accountUid);
        // The existence check and the write that follows are two separate statements with no
        // transaction around them.
        Cursor cursor = super.queryRows(new String[]{"_id"}, dependentWhere);
        boolean exists = (cursor != null && cursor.moveToFirst());
        if (cursor != null) cursor.close();

        // _uid is only added on insert, because on update the selection already pins the row to
        // this conversation.
        ContentValues values = new ContentValues();
        values.put("_acount_uid", accountUid);
        values.put("conversation_type", conversationType);
        values.put("time_range", timeRange);
        values.put("start_time", startTime);
        values.put("last_time", lastTime);

        if (exists) {
            long rows = super.updateRows(getTableName(), values, dependentWhere);
            // Zero updated rows is reported as -1, so callers see one failure code for both paths.
            return rows > 0 ? rows : -1L;
        } else {
            values.put("_uid", conversationId);
            // Returns the new row id, or -1 if the insert is ignored because of a conflict.
            return super.insertRow(getTableName(), null, values);
        }
    }

    /**
     * 查询最新一条清空设置
     */
    public Cursor queryLatestSetting(String accountUid, String conversationId) {
        // Returns null on empty input or on error. Otherwise the caller owns the returned cursor
        // and must close it.
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(conversationId)) {
            Log.e(TAG, "getLatestSetting: 参数为空");
            return null;
        }
        try {
            // ORDER BY and LIMIT are appended inside the selection; this works because query
            // places the selection text after WHERE. The resulting query returns at most one row,
            // the one with the newest _update_time.
            String dependentWhere = "_acount_uid" + "=" + sqlValue(accountUid) + " " +
                    "AND " + "_uid" + "=" + sqlValue(conversationId) + " " +
                    "ORDER BY " + "_update_time" + " DESC LIMIT 1";
            String[] columns = {"time_range", "_update_time"};
            return super.queryRows(columns, dependentWhere);
        } catch (Exception e) {
            Log.e(TAG, "查询最新设置失败", e);
            return null;
        }
    }

    /**
     * 获取指定会话的自动清空时间范围，未找到时返回 0
     */
    public int getTimeRange(String accountUid, String conversationId) {
        if (StringUtils.isEmpty(accountUid) || StringUtils.isEmpty(conversationId)) {
            Log.e(TAG, "getTimeRangeByConversation: 参数为空");
            return 0;
        }
        Cursor cursor = null;
        try {
            // The database is closed in finally even on the success return, so every call opens it
            // again.
            openDatabase();
            String dependentWhere = "_uid" + "=" + sqlValue(conversationId) + " " +
                    "AND " + "_acount_uid" + "=" + sqlValue(accountUid);
            cursor = super.queryRows(
                    new String[]{"time_range"},
                    dependentWhere);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is read. If the pair has several rows, which one
                // counts depends on SQLite's row order.
                return cursor.getInt(cursor.getColumnIndexOrThrow("time_range"));
            }
        } catch (Exception e) {
            Log.e(TAG, "查询会话清空周期失败", e);
            return 0;
        } finally {
            if (cursor != null) cursor.close();
            try {
                super.close();
            } catch (Exception e) {
                Log.w(TAG, "关闭数据库连接失败", e);
            }
        }
        // Reached when no row matches. "No setting", "empty arguments" and "query failed" all
        // return 0.
        return 0;
    }

    /**
     * 查询该用户所有会话的自动清空设置
     *
     * @param accountUid 当前用户 UID
     * @return 返回 Map，Key 为会话 Conversation ID (uid)，Value 为对应的 time_range
     */
    public Map queryAllTimeRanges(String accountUid) {
        // Keys are conversation ids (String) and values are time ranges (Integer). The map is
        // returned empty on bad input or error.
        Map map = new HashMap();

        if (StringUtils.isEmpty(accountUid)) {
            Log.e(TAG, "queryAllSessionTimeRanges: accountUid为空，返回空Map");
            return map;
        }

        Cursor cursor = null;
        try {
            // 1. 打开数据库
            openDatabase();

            String dependentWhere = "_acount_uid" + "=" + sqlValue(accountUid);

            // 2. 仅查询这两个字段
            cursor = super.queryRows(
                    new String[]{
                            "_uid",
                            "time_range"
                    },
                    dependentWhere);

            // 3. 将结果装入 Map
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String conversationId = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
                    int timeRange = cursor.getInt(cursor.getColumnIndexOrThrow("time_range"));
                    // A later row with the same _uid overwrites the earlier entry in the map.
                    map.put(conversationId, timeRange);
                } while (cursor.moveToNext());
            }
            Log.d(TAG, "查询到" + map.size() + "条会话的自动清空设置");
        } catch (Exception e) {
            Log.e(TAG, "查询所有会话清空周期失败", e);
        } finally {
            if (cursor != null) cursor.close();
            try {
                super.close();
            } catch (Exception e) {
                Log.w(TAG, "关闭数据库连接失败", e);
            }
        }

        return map;
    }

    public long saveAutoClearSetting(String accountUid, String conversationId, int conversationType,
                                     int timeRange, long startTime, long lastTime) {
        return saveSetting(accountUid, conversationId, conversationType, timeRange, startTime, lastTime);
    }
    public int getAutoClearRange(String accountUid, String conversationId) { return getTimeRange(accountUid, conversationId); }
    public Map getAutoClearTimes(String accountUid) { return queryAllTimeRanges(accountUid); }
}
