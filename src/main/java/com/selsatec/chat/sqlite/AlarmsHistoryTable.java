/*
 * Stores the conversation list ("alarms" history) of the logged-in account, with one row per
 * account, alarmType and dataId. The public methods take an AlarmMessageDto, get the account uid
 * from the base class, and build SQL selections from quoted literals. They then hand off to the
 * base update, query, insert and count helpers, or to the database directly for delete. The three
 * edit-draft columns map to the DTO's extraString2 (fingerprint), extraString4 (content) and
 * extraString3 (origin content), in both directions. Apart from isFingerPrintExists, which opens
 * and closes the database itself, every method uses the base dbHelper as set by an earlier
 * openDatabase call.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.chat.cache.AlarmsProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.alarm.AlarmMessageDto;
import app.util.StringUtils;

public class AlarmsHistoryTable extends BaseSqliteTable {

    private static final String TAG = AlarmsHistoryTable.class.getSimpleName();

    /**
     * Created by the first getInstance call using the Context that call passes; later calls ignore
     * their argument.
     */
    private static AlarmsHistoryTable instance = null;

    /**
     * Chooses the is_always_top filter that listRecords puts into its selection.
     */
    public enum FindHistotyType {
        OnlyAlwaysTopRecords,//只查找alwaysTop
        OnlyNotAlwaysTopRecords,//只查找非alwaysTop
        IncludeAll,//不区分alwaysTop
    }

    /**
     * 根据dataId和type来更新置顶与否（即更新某条记录的标记）
     *
     * @return 影响的记录数
     */
    private long updateAlwaysTopRecord(String acountUid,
                                       boolean setAsAlwaysTop, String type, String dataId) {
        ContentValues values = new ContentValues();
        // Pinning is stored as "1" or SQL NULL, never "0". listRecords filters with "is null" /
        // "is not null" and reads the value back with "1".equals.
        values.put("is_always_top",
                setAsAlwaysTop ? "1" : null);
        // The update time is text in the device's local time zone, for example "2020-01-02
        // 03:04:05".
        values.put("_update_time",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Callers always pass a type. If dataId is null, the clause is "_acount_uid='u1' and
        // alarmType='3'", which updates every row of that type for the account.
        String whereClause = buildWhereClause(acountUid, type, dataId);
        return super.updateRows(getTableName(), values, whereClause);
    }

    /**
     * 根据dataId和type来更新字段（即更新某条记录）
     *
     * @return 影响的记录数
     */
    private long updateRecordFields(String acountUid, String title,
                                    String content, long time, String flaynum, String extra_string1,
                                    boolean isAlwaysTop, boolean isAtMe, String protocal, String avatarFileName,
                                    String editDraftFingerprint, String editDraftContent, String editDraftOriginContent,
                                    String type, String dataId) {
        // Overwrites every listed column from the arguments, so a null title or content in the DTO
        // clears the stored value.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("alarm_content", content);
        values.put("date", time);
        values.put("flag_num", flaynum);
        values.put("extra_string1", extra_string1);
        values.put("is_always_top",
                isAlwaysTop ? "1" : null);
        values.put("is_at_me", isAtMe ? "1"
                : null);
        values.put("alarms_protocal", protocal);
        values.put("avatar_file_name", avatarFileName);
        values.put("edit_draft_fingerprint", editDraftFingerprint);
        values.put("edit_draft_content", editDraftContent);
        values.put("edit_draft_origin_content", editDraftOriginContent);
        values.put("_update_time",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String whereClause = buildWhereClause(acountUid, type, dataId);
        return super.updateRows(getTableName(), values, whereClause);
    }

    /***
     * build where clause
     */
    private String buildWhereClause(String accountUid, String alarmType, String dataId) {
        // For account u1, type "3" and dataId "g9", this yields "_acount_uid='u1' and
        // alarmType='3' and dataId='g9'". A null type or dataId leaves its condition out.
        String where = "_acount_uid" + "=" + sqlValue(accountUid);
        where += (alarmType == null ? "" : (" and " + "alarmType" + "=" + sqlValue(alarmType)));
        where += (dataId == null ? "" : (" and " + "dataId" + "=" + sqlValue(dataId)));
        return where;
    }

    private static String sqlValue(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so a'b
        // becomes 'a''b'. Because of String.valueOf, a null value becomes the literal text 'null'
        // rather than SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private Cursor queryRecords(String accountUid, String whereClause) {
        // listRecords reads these columns by position 0 to 13, so the order here must match the
        // indexes used there.
        String columns[] = {"alarmType",
                "dataId",
                "title",
                "alarm_content",
                "date",
                "flag_num",
                "extra_string1",
                "is_always_top",
                "is_at_me",
                "alarms_protocal",
                "avatar_file_name",
                "edit_draft_fingerprint",
                "edit_draft_content",
                "edit_draft_origin_content"};
        // Any extra clause is appended after "and". listRecords passes text ending in "order by
        // date asc", which works because the whole selection goes after WHERE and no separate
        // orderBy is given.
        String where = "_acount_uid" + "=" + sqlValue(accountUid);
        where += (whereClause == null ? "" : (" and " + whereClause));

        return super.queryRows(columns, where);
    }


    private long insertRecord(String accountUid, String type, String dataId,
                              String title, String content, long time, String flaynum,
                              boolean isAtMe, String protocal, String source, String avatarFileName,
                              String editDraftFingerprint, String editDraftContent, String editDraftOriginContent) {
        // is_always_top is not written here, so a new row takes the column's default whatever the
        // DTO's pinned flag is. updateAlwaysTop or updateRecord must set it afterwards.
        ContentValues values = new ContentValues();
        values.put("_acount_uid", accountUid);
        values.put("alarmType", type);
        values.put("dataId", dataId);
        values.put("title", title);
        values.put("alarm_content", content);
        values.put("date", time);
        values.put("flag_num", flaynum);
        values.put("is_at_me", isAtMe ? "1"
                : null);
        // The source argument is stored in extra_string1; saveRecord fills it from
        // getExtraString1.
        values.put("extra_string1", source);
        values.put("alarms_protocal", protocal);
        values.put("avatar_file_name", avatarFileName);
        values.put("edit_draft_fingerprint", editDraftFingerprint);
        values.put("edit_draft_content", editDraftContent);
        values.put("edit_draft_origin_content", editDraftOriginContent);
        // Inserts with CONFLICT_IGNORE, so on a constraint clash the existing row stays as it is
        // and -1 is returned.
        return super.insertRow(getTableName(), null, values);
    }

    private AlarmsHistoryTable(Context context) {
        super(context);
    }

    public static AlarmsHistoryTable getInstance(Context ctx) {
        // Lazy creation with no locking; the instance is kept for the life of the process.
        if (instance == null) {
            instance = new AlarmsHistoryTable(ctx);
        }

        return instance;
    }

    @Override
    public String getTableName() {
        return "alarms_history";
    }

    public long countRecords(int messageType, String dataId) {
        String accountUid = this.getAccountUid();
        // When nobody is logged in, the count is 0 rather than an error.
        if (accountUid == null)
            return 0;

        // alarmType is matched as text (for example '3'), the same form that saveRecord writes
        // through String.valueOf.
        String where = "_acount_uid" + "=" + sqlValue(accountUid);
        where += (" and " + "alarmType" + "=" + sqlValue(String.valueOf(messageType)));
        where += (" and " + "dataId" + "=" + sqlValue(dataId));

        return super.countRows(getTableName(), where);
    }

    /***
     * 查找消息列表中的消息记录
     */
    public ArrayList listRecords(FindHistotyType type) {
        ArrayList alarms = new ArrayList();

        String accountUid = this.getAccountUid();
        if (accountUid == null)
            return alarms;

        String where = "";

        // Switching on a null type throws NullPointerException. Each case adds its own ascending
        // date order, so rows come back oldest first.
        switch (type) {
            case IncludeAll:
                where = " 1=1 order by date asc";
                break;
            case OnlyAlwaysTopRecords:
                where = " " + "is_always_top"
                        + " is not null order by date asc";
                break;
            case OnlyNotAlwaysTopRecords:
                where = " " + "is_always_top"
                        + " is null order by date asc";
        }
        Cursor cursor = this.queryRecords(accountUid, where);

        // For an empty result moveToFirst fails, isAfterLast is already true, and the loop never
        // runs, so an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // Each row is parsed in its own try, so a row that fails is logged and skipped while
            // the rest still load.
            try {

                AlarmMessageDto am = new AlarmMessageDto();
                // alarmType is stored as text; anything that does not parse becomes message type
                // 0.
                am.setMessageType(StringUtils.parseIntOrDefault(cursor.getString(0), 0));
                am.setDataId(cursor.getString(1));
                am.setTitle(cursor.getString(2));
                am.setAlarmContent(cursor.getString(3));
                am.setDate(cursor.getLong(4));
                am.setFlagNum(cursor.getString(5));
                am.setExtraString1(cursor.getString(6));
                // A stored "1" means true; NULL or any other value means false.
                am.setAlwaysTop("1".equals(cursor.getString(7)));
                am.setAtMe("1".equals(cursor.getString(8)));
                am.setProtocal(cursor.getString(9));
                String avatarFileName = cursor.getString(10);
                am.setAvatarFileName(avatarFileName);
                // 加载编辑中草稿相关字段
                if (cursor.getColumnCount() > 11) {
                    // queryRecords always requests 14 columns, so this branch runs. It restores
                    // the draft fields into the same extraString slots that saveRecord and
                    // updateRecord write from.
                    String editDraftFp = cursor.getString(11);
                    String editDraftContent = cursor.getString(12);
                    String editDraftOrigin = cursor.getString(13);
                    am.setExtraString2(editDraftFp);
                    am.setExtraString4(editDraftContent);
                    am.setExtraString3(editDraftOrigin);
                }
                if (am.getMessageType() == AlarmsProvider.TYPE_GUEST) {
                    Log.d(TAG, "📖 从数据库加载陌生人会话，dataId=" + am.getDataId() + "，title=" + am.getTitle() + "，avatarFileName=" + avatarFileName);
                }
                alarms.add(am);

                Log.i(TAG, am.toString());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            cursor.moveToNext();
        }

        cursor.close();
        return alarms;
    }

    /**
     * 保存消息记录
     */
    public long saveRecord(AlarmMessageDto am) {
        // -1 is returned for "not logged in", for a null DTO, and for a failed or ignored insert
        // alike.
        String accountUid = this.getAccountUid();
        if (accountUid == null) {
            return -1;
        }

        if (am != null) {
            return insertRecord(accountUid, String.valueOf(am.getMessageType()), am.getDataId(), am.getTitle(),
                    am.getAlarmContent(), am.getDate(), am.getFlagNum(),
                    am.isAtMe(), am.getProtocal(), am.getExtraString1(), am.getAvatarFileName(),
                    am.getExtraString2(), am.getExtraString4(), am.getExtraString3());
        }
        return -1;
    }

    /**
     * 检查指定 fingerprint 的消息记录是否已存在
     * 不使用 getAccountUid()，直接传入参数
     *
     * @param accountUid 账号 UID
     * @param dataId 会话的 dataId（好友 uid 或群 id）
     * @param fingerPrint 消息指纹（对应 alarms_protocal 字段）
     * @return true 记录存在，false 记录不存在或参数为空
     */
    public boolean isFingerPrintExists(String accountUid, String dataId, String fingerPrint) {
        // null and "" are both rejected here, before the database is touched.
        if (TextUtils.isEmpty(accountUid) || TextUtils.isEmpty(dataId) || TextUtils.isEmpty(fingerPrint)) {
            Log.e(TAG, "isFingerPrintExists: 参数为空");
            return false;
        }

        Cursor cursor = null;
        try {
            // Unlike the other methods, this one opens the database itself and closes it in the
            // finally block on every path.
            openDatabase();
            String whereClause = "_acount_uid" + "=" + sqlValue(accountUid) + " " +
                    "AND " + "dataId" + "=" + sqlValue(dataId) + " " +
                    "AND " + "alarms_protocal" + "=" + sqlValue(fingerPrint);
            String[] columns = {"_id"};
            cursor = super.queryRows(columns, whereClause);

            // The record exists exactly when at least one _id row comes back. Any exception is
            // logged and reported as false.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "查询指纹码失败", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            try {
                super.close();
            } catch (Exception e) {
                Log.w(TAG, "关闭数据库失败", e);
            }
        }
    }

    /**
     * 更新置顶状态
     */
    public long updateAlwaysTop(AlarmMessageDto am) {
        String accountUid = this.getAccountUid();
        if (accountUid == null)
            return -1;

        if (am != null) {
            // Only is_always_top and _update_time change; the other columns of the matched rows
            // are left alone.
            return updateAlwaysTopRecord(accountUid, am.isAlwaysTop(),
                    String.valueOf(am.getMessageType()), am.getDataId());
        }

        return -1;
    }

    /**
     * 整体更新一条记录信息
     */
    public long updateRecord(AlarmMessageDto am) {
        String accountUid = this.getAccountUid();
        if (accountUid == null)
            return -1;
        if (am != null) {
            // Rewrites all content columns of the row matched by account, message type and dataId,
            // including the pinned and @-me flags.
            return updateRecordFields(accountUid, am.getTitle(),
                    am.getAlarmContent(), am.getDate(), am.getFlagNum(),
                    am.getExtraString1(), am.isAlwaysTop(), am.isAtMe(),
                    am.getProtocal(), am.getAvatarFileName(),
                    am.getExtraString2(), am.getExtraString4(), am.getExtraString3(),
                    String.valueOf(am.getMessageType()), am.getDataId());
        }
        return -1;
    }

    /**
     * 删除一条消息记录（会话从列表移除时）
     */
    public long deleteRecord(int messageType, String dataId) {
        String accountUid = this.getAccountUid();
        if (accountUid == null)
            return -1;
        // Uses bound arguments instead of quoted literals and returns the number of rows deleted.
        // A null dataId becomes the text "null" through String.valueOf.
        return dbHelper.getDatabase(true).delete(getTableName(),
                "_acount_uid=? and alarmType=? and dataId=?",
                new String[]{accountUid, String.valueOf(messageType), String.valueOf(dataId)});
    }
}
