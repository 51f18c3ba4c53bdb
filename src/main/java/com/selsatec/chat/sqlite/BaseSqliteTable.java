/*
 * Base class for the single-table SQLite helpers. It holds a Context and a DatabaseManager that
 * stays null until openDatabase assigns it, and the update, query, insert and count helpers all
 * use that manager. Subclasses supply the table name, and getAccountUid returns the logged-in
 * user's uid so that rows can be scoped per account. close() hands the manager back through
 * release.
 */
package com.selsatec.chat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

public abstract class BaseSqliteTable {

    protected Context context;

    // 数据库助手类实例
    protected DatabaseManager dbHelper;

    public BaseSqliteTable(Context context) {
        this.context = context;
    }

    public abstract String getTableName();

    /**
     * 获取当前登录用户的uid
     *
     * @return 未登录时为 null
     */
    public String getAccountUid() {
        // This is looked up again on every call, so results follow whoever is logged in at that
        // moment; it is null when nobody is.
        UserEntity loginAccount = MyApplication.getApplication(context).getCoreManager().getCurrentUser();
        if (loginAccount != null) {
            return loginAccount.getUser_uid();
        }
        return null;
    }

    /**
     * Every row helper below uses dbHelper, so this must run before the first query or write.
     */
    public void openDatabase() {
        dbHelper = DatabaseManager.getInstance(context);
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.release();
        }
    }

    /**
     * 表格中更新数据
     */
    public long updateRows(String table, ContentValues values, String whereClause) {
        // The where clause is passed as finished SQL with no bind arguments. The result is the
        // number of rows changed.
        return dbHelper.getDatabase(true).update(table, values, whereClause, null);
    }

    /**
     * 表格中查询操作
     */
    public Cursor queryRows(String[] columns, String selection) {
        // Unlike the other helpers, this one always queries getTableName() rather than a table
        // argument.
        return dbHelper.getDatabase(false).query(getTableName(), columns, selection,
                null, null, null, null);
    }

    /**
     * 表格中插入数据
     */
    public long insertRow(String table, String nullColumnHack, ContentValues values) {
        // CONFLICT_IGNORE makes a duplicate insert return -1 and leave the existing row unchanged,
        // instead of throwing.
        return dbHelper.getDatabase(true).insertWithOnConflict(table,
                nullColumnHack, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /***
     * @param table - table name
     * @param selection - where clause
     */
    public long countRows(String table, String selection) {
        // With a null selection it counts the whole table, for example "select count(*) from
        // alarms_history". The cursor is closed in finally, whatever happens.
        Cursor cursor = dbHelper.getDatabase(true).rawQuery("select count(*) from " + table
                + (selection == null ? "" : " where " + selection), null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * These aliases simply delegate to openDatabase and close.
     */
    public void open() { openDatabase(); }
    public void closeDatabase() { close(); }
}
