// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteOpenHelper: opens the
// named database with Android's own SQLiteOpenHelper and passes it, wrapped, to the subclass's
// onConfigure/onCreate/onUpgrade. The passphrase, hook and error handler are not used.
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper delegate;
    private SQLiteDatabase wrapped;

    /**
     * cursorFactory and minimumSupportedVersion are ignored as well: Android's helper gets a null
     * factory and no minimum version, where the library uses both.
     */
    public SQLiteOpenHelper(Context context, String name, byte[] password, Object cursorFactory, int version,
                            int minimumSupportedVersion, DatabaseErrorHandler errorHandler, Object hook,
                            boolean enableWriteAheadLogging) {
        delegate = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
        delegate.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) wrapped = new SQLiteDatabase(db);
        return wrapped;
    }

    public SQLiteDatabase getWritableDatabase() { return wrap(delegate.getWritableDatabase()); }
    public SQLiteDatabase getReadableDatabase() { return wrap(delegate.getReadableDatabase()); }
    public void close() { delegate.close(); }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
