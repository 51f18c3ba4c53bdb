// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabase (the served
// AAR needs its native libsqlcipher.so, which can't load here). Hands each call on to Android's own
// SQLite database; the passphrase is not applied, so the file is not encrypted.
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Offers only the instance calls shown; the library's class also has static open methods that take
 * a passphrase.
 */
public class SQLiteDatabase {

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) { db.execSQL(sql); }
    public void execSQL(String sql, Object[] args) { db.execSQL(sql, args); }
    public Cursor rawQuery(String sql, String[] args) { return db.rawQuery(sql, args); }

    public Cursor query(String table, String[] columns, String selection, String[] args,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, args, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] args,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, args, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) { return db.insert(table, nullColumnHack, values); }
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflict) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflict);
    }
    public int update(String table, ContentValues values, String where, String[] args) { return db.update(table, values, where, args); }
    public int delete(String table, String where, String[] args) { return db.delete(table, where, args); }

    public void beginTransaction() { db.beginTransaction(); }
    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }
    public void endTransaction() { db.endTransaction(); }
    public boolean inTransaction() { return db.inTransaction(); }

    public SQLiteStatement compileStatement(String sql) { return new SQLiteStatement(db.compileStatement(sql)); }

    public boolean isOpen() { return db.isOpen(); }
    public void close() { db.close(); }
}
