// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteStatement: hands on to
// Android's own SQLiteStatement.
package net.zetetic.database.sqlcipher;

/**
 * Offers only binding, executeInsert and close, unlike the library's fuller statement.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindLong(int index, long value) { statement.bindLong(index, value); }
    public void bindNull(int index) { statement.bindNull(index); }
    public void bindString(int index, String value) { statement.bindString(index, value); }
    public void clearBindings() { statement.clearBindings(); }
    public long executeInsert() { return statement.executeInsert(); }
    public void close() { statement.close(); }
}
