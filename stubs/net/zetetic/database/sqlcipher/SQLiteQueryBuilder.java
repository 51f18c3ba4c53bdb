// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteQueryBuilder: hands on
// to Android's own SQLiteQueryBuilder.
package net.zetetic.database.sqlcipher;

public class SQLiteQueryBuilder {

    public static String buildQueryString(boolean distinct, String tables, String[] columns, String where,
                                          String groupBy, String having, String orderBy, String limit) {
        return android.database.sqlite.SQLiteQueryBuilder.buildQueryString(distinct, tables, columns, where,
                groupBy, having, orderBy, limit);
    }
}
