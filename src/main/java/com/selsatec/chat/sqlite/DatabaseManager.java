/*
 * Keeps one process-wide manager that opens an SQLCipher-encrypted SQLite database for each
 * account, with the file name built from a hash of the account id. Callers get the database
 * through getInstance and then getDatabase. getDatabase reads the passphrase from
 * DatabaseKeyManager and, under a lock, caches a helper keyed by a copy of that passphrase,
 * rebuilding the helper when the key changes. switchDatabase and deleteAccountDatabase change or
 * remove the selected file and discard the singleton, so the next getInstance binds to the current
 * name. The nested helper creates the shared tables on a new file and upgrades older schemas step
 * by step, dropping and rebuilding the tables if a step throws.
 */
package com.selsatec.chat.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import security.DatabaseKeyManager;

/**
 * 数据库管理器类
 */
public class DatabaseManager {
	/**
	 * Log tag used by all logging in this class and its nested helper.
	 */
	public static final String TAG = "c";

	/**
	 * Shared singleton. It is set to null when the database file is switched, reset or deleted, so
	 * the next getInstance builds a new manager bound to the name current at that moment.
	 */
	private static DatabaseManager instance = null;
	/**
	 * Counts getInstance calls minus release calls. It is reset to zero when the singleton is
	 * discarded and does not decide when the helper closes.
	 */
	private static int refCount = 0;

	// 当前切换到的数据库文件名
	private static volatile String currentDbName = "pigeonchat_secure.db";

	/**
	 * File name copied from currentDbName at construction. It never changes for this instance, so
	 * a given manager always opens the same file.
	 */
	private final String dbName;
	/**
	 * Guards helper and keyBytes inside openHelper and closeHelper.
	 */
	private final Object lock = new Object();

	private Context appContext;
	/**
	 * Cached helper, rebuilt by openHelper when it is missing or when the passphrase differs from
	 * keyBytes.
	 */
	private SecureDatabaseHelper helper = null;
	/**
	 * Copy of the passphrase the cached helper was built with. It is the same array handed to the
	 * helper, and closeHelper zero-fills it.
	 */
	private byte[] keyBytes = null;

	/**
	 * Creates the manager on the first call and counts every call. The context is used only on
	 * that first call.
	 */
	public static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		refCount++;
		return instance;
	}

	/**
	 * The passphrase is fetched again on each call, so a key change since the last call makes the
	 * helper reopen with the new key.
	 */
	public SQLiteDatabase getDatabase(boolean isWrite) {
		return openDatabase(isWrite);
	}

	/**
	 * Only lowers the counter, clamping it at zero. The helper stays open for reuse and is closed
	 * only by switching, resetting or deleting a database.
	 */
	public void release() {
		refCount--;
		if (refCount <= 0) {
			refCount = 0;
			Log.d(TAG, "close(): retain helper instance for reuse");
		}
	}

	/**
	 * Example: an empty or null id maps to the default name, while any other id maps to the shared
	 * prefix, then 16 hex characters of its hash, then ".db".
	 */
	public static synchronized void switchDatabase(String accountUid) {
		String newDbName;
		if (TextUtils.isEmpty(accountUid)) {
			newDbName = "pigeonchat_secure.db";
		} else {
			String hash = hashAccountId(accountUid);
			newDbName = "pigeonchat_secure_" + hash + ".db";
		}

		// 如果数据库文件名没有变化，不需要关闭和重新打开
		if (TextUtils.equals(currentDbName, newDbName)) {
			// Same file as before, so the open helper and the singleton are kept.
			return;
		}

		// Set before the singleton is dropped, so the replacement manager built by the next
		// getInstance picks up the new name.
		currentDbName = newDbName;
		Log.d(TAG, "切换数据库文件: " + currentDbName);

		if (instance != null) {
			// Closes the helper and zero-fills the cached key before the singleton is dropped.
			instance.closeHelper();
			instance = null;
			refCount = 0;
		}
	}

    public static synchronized void resetToDefaultDatabase() {
        // When the default file is already current, switchDatabase returns early, so the close
        // below still discards an open manager in that case.
        switchDatabase(null);
        if (instance != null) {
            instance.closeHelper();
            instance = null;
            refCount = 0;
        }
    }

	/**
	 * An empty id targets the currently selected file, and the default file is never deleted. Any
	 * exception is logged and swallowed, so the caller cannot tell whether deletion succeeded.
	 */
	public static synchronized void deleteAccountDatabase(Context context, String accountUid) {
		if (context == null) {
			Log.w(TAG, "deleteCurrentAccountDatabase: context为null，跳过删除");
			return;
		}

		try {
			String dbFileName;
			if (!TextUtils.isEmpty(accountUid)) {
				String hash = hashAccountId(accountUid);
				dbFileName = "pigeonchat_secure_" + hash + ".db";
			} else {
				dbFileName = currentDbName;
			}

			// Refuses the default file, including when an empty id resolves to it through
			// currentDbName.
			if (TextUtils.equals(dbFileName, "pigeonchat_secure.db")) {
				Log.w(TAG, "deleteCurrentAccountDatabase: 尝试删除默认数据库，跳过删除");
				return;
			}

			Log.d(TAG, "准备删除账号数据库文件: " + dbFileName);

			// The singleton is discarded even when the file being deleted belongs to an account
			// other than the open one, so the next getDatabase reopens the current file.
			if (instance != null) {
				instance.closeHelper();
				instance = null;
				refCount = 0;
			}

			// getDatabasePath resolves the name under the app's database directory, the same place
			// the helper opens it.
			File dbFile = context.getApplicationContext().getDatabasePath(dbFileName);
			if (dbFile != null && dbFile.exists()) {
				boolean deleted = dbFile.delete();
				if (deleted) {
					Log.i(TAG, "成功删除账号数据库文件: " + dbFileName);
				} else {
					Log.w(TAG, "删除账号数据库文件失败: " + dbFileName);
				}

				// The side files for the rollback journal and the write-ahead log sit next to the
				// main file. They are looked for only when the main file existed.
				File journalFile = new File(dbFile.getParent(), dbFileName + "-journal");
				if (journalFile.exists()) {
					journalFile.delete();
				}

				File walFile = new File(dbFile.getParent(), dbFileName + "-wal");
				if (walFile.exists()) {
					walFile.delete();
				}

				File shmFile = new File(dbFile.getParent(), dbFileName + "-shm");
				if (shmFile.exists()) {
					shmFile.delete();
				}
			} else {
				Log.d(TAG, "账号数据库文件不存在，无需删除: " + dbFileName);
			}

		} catch (Exception e) {
			Log.e(TAG, "删除账号数据库文件时发生异常", e);
		}
	}

	/**
	 * Builds the shared tables on a fresh database. Only the first two statements use IF NOT
	 * EXISTS, so the other three throw if their table already exists. Per-account chat tables are
	 * not created here.
	 */
	public static void createTables(SQLiteDatabase db) {
		Log.d(TAG, "新建数据库表结构.");

		db.execSQL("CREATE TABLE IF NOT EXISTS auto_clear_settings ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_acount_uid TEXT, "
				+ "_uid TEXT  ,"
				+ "conversation_type INTEGER, "
				+ "start_time INTEGER, "
				+ "last_time INTEGER, "
				+ "time_range INTEGER, "
				+ "_update_time TIMESTAMP DEFAULT (datetime('now', 'localtime'))"
				+ ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS group_member_read_cursor ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_acount_uid TEXT NOT NULL, "
				+ "_gid TEXT NOT NULL, "
				+ "_member_uid TEXT NOT NULL, "
				+ "_read_time_stamp INTEGER DEFAULT 0"
				+ ")");

		db.execSQL("CREATE TABLE alarms_history ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_acount_uid TEXT  ,"
				+ "alarmType TEXT,"
				+ "dataId TEXT  ,"
				+ "title TEXT,"
				+ "alarm_content TEXT,"
				+ "date INTEGER,"
				+ "flag_num TEXT,"
				+ "extra_string1 TEXT,"
				+ "is_always_top TEXT,"
				+ "is_at_me TEXT,"
				+ "alarms_protocal TEXT,"
				+ "avatar_file_name TEXT,"
				+ "edit_draft_fingerprint TEXT,"
				+ "edit_draft_content TEXT,"
				+ "edit_draft_origin_content TEXT,"
				+ "_update_time TIMESTAMP default (datetime('now', 'localtime'))"
				+ ")");

		db.execSQL("CREATE TABLE user_friend ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_acount_uid TEXT NOT NULL,"
				+ "_avatar_name TEXT,"
				+ "whatsup TEXT,"
				+ "user_uid TEXT NOT NULL,"
				+ "nickname TEXT,"
				+ "user_sex TEXT,"
				+ "friendremark TEXT,"
				+ "friendmute INTEGER DEFAULT 0,"
				+ "is_friend INTEGER DEFAULT 0,"
				+ "public_key TEXT,"
				+ "_update_time TIMESTAMP default (datetime('now', 'localtime'))"
				+ ");");

		db.execSQL("CREATE TABLE user_group ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "_acount_uid TEXT NOT NULL,"
				+ "g_id TEXT NOT NULL,"
				+ "g_status TEXT,"
				+ "g_name TEXT,"
				+ "g_owner_user_uid TEXT,"
				+ "g_owner_name TEXT,"
				+ "nickname_ingroup TEXT,"
				+ "mute INTEGER DEFAULT 0,"
				+ "g_notice TEXT,"
				+ "g_member_count TEXT,"
				+ "create_time TEXT,"
				+ "_update_time TIMESTAMP default (datetime('now', 'localtime')),"
				+ "public_key TEXT,"
				+ "private_key TEXT,"
				+ "g_type TEXT DEFAULT '0'"
				+ ")");
	}

	/**
	 * Returns false for an empty id and also when the lookup throws, so false does not tell a
	 * missing table apart from a query error.
	 */
	public static boolean tableExists(SQLiteDatabase db, String accountUid) {
		if (TextUtils.isEmpty(accountUid)) {
			return false;
		}

		String tableName = UnifiedChatHistoryTable.tableNameForUser(accountUid);
		Cursor cursor = null;
		try {
			// The table name is a bound parameter, compared exactly against sqlite_master.
			cursor = db.rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { tableName });
			return cursor.getCount() > 0;
		} catch (Exception e) {
			Log.e(TAG, "检查表失败: " + tableName, e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Runs the table statement and then its indexes from UnifiedChatHistoryTable. Failures are
	 * only logged, so a caller can check tableExists afterwards.
	 */
	public static void createUnifiedChatTable(SQLiteDatabase db, String accountUid) {
		if (TextUtils.isEmpty(accountUid)) {
			Log.w(TAG, "账号UID为空，跳过创建表");
			return;
		}

		String tableName = UnifiedChatHistoryTable.tableNameForUser(accountUid);
		Log.d(TAG, "为账号创建表: " + tableName);

		try {
			db.execSQL(UnifiedChatHistoryTable.createTableSql(accountUid));
			UnifiedChatHistoryTable.createIndexes(db, accountUid);
			Log.i(TAG, "表创建成功: " + tableName);
		} catch (Exception e) {
			Log.e(TAG, "创建表失败: " + tableName, e);
		}
	}

	/**
	 * The version arguments are not used. Each run drops the five shared tables and every table
	 * whose name matches the per-account pattern.
	 */
	public static void dropAllTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "开始删除之前的数据库表结构.");

		db.execSQL("DROP TABLE IF EXISTS alarms_history");
		db.execSQL("DROP TABLE IF EXISTS auto_clear_settings");
		db.execSQL("DROP TABLE IF EXISTS group_member_read_cursor");
		db.execSQL("DROP TABLE IF EXISTS user_friend");
		db.execSQL("DROP TABLE IF EXISTS user_group");

		Cursor cursor = null;
		try {
			// Underscores in a LIKE pattern match any single character, not only a literal
			// underscore.
			cursor = db.rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'unified_chat_msg_%'",
					null);
			while (cursor.moveToNext()) {
				String tableName = cursor.getString(0);
				// The table names come from sqlite_master, not from caller input.
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
				Log.d(TAG, "删除账号表: " + tableName);
			}
		} catch (Exception e) {
			Log.e(TAG, "删除账号表失败", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

    /**
     * Stores the application context so the singleton does not hold a shorter-lived one. Each
     * construction also deletes a separate fixed-name database file if it exists.
     */
    private DatabaseManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.appContext.deleteDatabase("rainbowchat_pro.db");
        // Binds this manager to the name selected at this moment. Later switches take effect only
        // through a new instance.
        this.dbName = currentDbName;
        this.helper = null;
    }

	/**
	 * Takes SHA-256 of the UTF-8 id and hex-encodes bytes until 16 characters exist. Example: each
	 * byte adds two hex digits, so after 8 of the 32 bytes the length reaches 16 and the loop
	 * stops. If hashing throws, the suffix becomes "default".
	 */
	private static String hashAccountId(String accountUid) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest(accountUid.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				if (sb.length() >= 16) {
					break;
				}
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.w(TAG, "hash失败，使用默认文件名后缀", e);
			return "default";
		}
	}

    /**
     * Closes and forgets the helper, then zero-fills and drops the stored key copy. All of this
     * runs under the lock, so openHelper cannot hand out the helper partway through.
     */
    private void closeHelper() {
        synchronized (lock) {
            if (helper != null) {
                try {
                    helper.close();
                } catch (Exception e) {
                    // Close failures are logged and ignored so the key is still wiped.
                    Log.w(TAG, "forceCloseInternal close helper", e);
                }
                helper = null;
            }

            if (keyBytes != null) {
                Arrays.fill(keyBytes, (byte) 0);
                keyBytes = null;
            }
        }
    }

	private SQLiteOpenHelper getHelper(byte[] passphraseBytes) {
		return openHelper(passphraseBytes, false);
	}

	/**
	 * Returns the cached helper unless a rebuild is forced, no helper is cached, or the given key
	 * differs by content from keyBytes. The file itself is opened by the later getWritableDatabase
	 * or getReadableDatabase call.
	 */
	private SQLiteOpenHelper openHelper(byte[] passphraseBytes, boolean forceRecreate) {
		synchronized (lock) {
			// 检查缓存的 helper 是否属于当前数据库
			if (helper != null) {
				if (helper instanceof SecureDatabaseHelper) {
					SecureDatabaseHelper secureHelper = helper;
					String helperDbName = secureHelper.getDbName();
					// 如果 helper 管理的数据库不是当前数据库，需要关闭旧的
					if (!TextUtils.equals(helperDbName, this.dbName)) {
						try {
							secureHelper.close();
						} catch (Exception ignored) {
						}
						helper = null;
						keyBytes = null;
					}
				}
			}

			// Arrays.equals compares contents, so an equal passphrase arriving in a new array
			// reuses the helper.
			boolean needRecreate = forceRecreate ||
					helper == null ||
					keyBytes == null ||
					!Arrays.equals(keyBytes, passphraseBytes);
			if (needRecreate) {
				if (helper != null) {
					try {
						helper.close();
					} catch (Exception ignored) {
					}
				}
				// The caller zero-fills passphraseBytes after opening, so the helper and keyBytes
				// need their own copy. Sharing the caller's array would leave both holding zeros.
				byte[] keyCopy = Arrays.copyOf(passphraseBytes, passphraseBytes.length);
				helper = new SecureDatabaseHelper(appContext, dbName, keyCopy);
				keyBytes = keyCopy;
			}
			return helper;
		}
	}

	/**
	 * Matches the exception message without regard to case. A null message counts as no match.
	 */
	private boolean isNotDatabaseError(SQLiteException e) {
		String message = e.getMessage();
		return message != null && message.toLowerCase().contains("file is not a database");
	}

	/**
	 * Closes the helper and removes the main database file, so the forced reopen in tryOpen
	 * creates a new encrypted file.
	 */
	private void deleteUnencryptedDatabase() {
		if (helper != null) {
			try {
				helper.close();
			} catch (Exception ignored) {
			}
			helper = null;
		}

		File dbFile = appContext.getDatabasePath(dbName);
		if (dbFile != null && dbFile.exists()) {
			boolean deleted = dbFile.delete();
			Log.w(TAG, "检测到非加密数据库，已删除旧文件: " + deleted);
		}
		keyBytes = null;
	}

	/**
	 * Throws IllegalStateException before any file access when DatabaseKeyManager has no key. The
	 * borrowed chars and their UTF-8 bytes are wiped in finally blocks whether opening succeeds or
	 * throws.
	 */
	private SQLiteDatabase openDatabase(boolean isWrite) {
		if (!DatabaseKeyManager.isInitialized()) {
			throw new IllegalStateException("Database key not initialized; ensure user login flow sets passphrase before DB access");
		}

		char[] passphraseChars = DatabaseKeyManager.borrowPassphrase();
		try {
			String passphrase = new String(passphraseChars);
			byte[] passphraseBytes = passphrase.getBytes(StandardCharsets.UTF_8);
			Log.d(TAG, "openDatabase");
			try {
				return tryOpen(isWrite, passphraseBytes);
			} finally {
				Arrays.fill(passphraseBytes, (byte) 0);
			}
		} finally {
			DatabaseKeyManager.wipe(passphraseChars);
		}
	}

	/**
	 * Opens through the cached helper. If the file cannot be read as a database, it deletes the
	 * file, forces a new helper with the same key and tries once more. A second failure, or any
	 * other SQLiteException, propagates to the caller.
	 */
	private SQLiteDatabase tryOpen(boolean isWrite, byte[] passphraseBytes) {
		try {
			SQLiteOpenHelper dbHelper = getHelper(passphraseBytes);
			return isWrite ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			Log.w(TAG, "openDatabase failed: " + e.getMessage());
			if (isNotDatabaseError(e)) {
				// Deleting the file loses the data in it, and the reopen runs onCreate to build
				// fresh shared tables.
				deleteUnencryptedDatabase();
				SQLiteOpenHelper dbHelper = openHelper(passphraseBytes, true);
				return isWrite ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
			}
			throw e;
		}
	}

	/**
	 * Helper bound to one file name and key. It creates the schema on a new file and runs stepwise
	 * upgrades on older ones.
	 */
	private static class SecureDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this runs onUpgrade on existing files with their stored version. A new table or
		 * column needs both a step there and an entry in createTables for new files.
		 */
		private static final int DATABASE_VERSION = 40;
		private final String dbName;

		public SecureDatabaseHelper(Context context, String name, byte[] passphrase) {
			// Passes the key bytes and this version; the remaining arguments are null, zero or
			// false.
			super(context, name, passphrase, null, DATABASE_VERSION, 0, null, null, false);
			this.dbName = name;
		}

		/**
		 * Read by openHelper to compare against the manager's file name.
		 */
		public String getDbName() {
			return dbName;
		}

		@Override
		public void onConfigure(SQLiteDatabase db) {
			super.onConfigure(db);
		}

		/**
		 * Called for a new file; only the shared tables are created.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Create Database.");
			createTables(db);
		}

		/**
		 * Runs each step whose version is above oldVersion. Example: from version 35, the steps
		 * for 37, 38, 36, 39 and 40 run in that order, and those for 33 to 35 are skipped. Any
		 * exception that escapes a step drops all tables and rebuilds the shared ones through
		 * onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrade Database from version " + oldVersion + " to " + newVersion);

			try {
				if (oldVersion < 33) {
					Log.d(TAG, "升级到版本33：为 alarms_history 表添加 avatar_file_name 字段");
					// There is no existence check here. If alarms_history is missing or already
					// has the column, the ALTER throws and the fallback at the end rebuilds
					// everything.
					db.execSQL("ALTER TABLE alarms_history ADD COLUMN avatar_file_name TEXT");
					Log.d(TAG, "✅ alarms_history 表升级成功");
				}

				if (oldVersion < 34) {
					Log.d(TAG, "升级到版本34：为 user_friend 表添加 is_friend 和 public_key 字段");
					// Checks for the table first. When it is missing, the table is created with
					// the full current column set instead of being altered.
					Cursor cursor = db.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' AND name='user_friend'",
							null);
					boolean tableExists = cursor.moveToFirst();
					cursor.close();

					if (tableExists) {
						db.execSQL("ALTER TABLE user_friend ADD COLUMN is_friend INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE user_friend ADD COLUMN public_key TEXT");
						Log.d(TAG, "✅ user_friend 表升级成功（添加字段）");
					} else {
						db.execSQL("CREATE TABLE user_friend ( "
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "_acount_uid TEXT NOT NULL,"
								+ "_avatar_name TEXT,"
								+ "whatsup TEXT,"
								+ "user_uid TEXT NOT NULL,"
								+ "nickname TEXT,"
								+ "user_sex TEXT,"
								+ "friendremark TEXT,"
								+ "friendmute INTEGER DEFAULT 0,"
								+ "is_friend INTEGER DEFAULT 0,"
								+ "public_key TEXT,"
								+ "_update_time TIMESTAMP default (datetime('now', 'localtime'))"
								+ ");");
						Log.d(TAG, "✅ user_friend 表创建成功（新表）");
					}
				}

				if (oldVersion < 35) {
					Log.d(TAG, "升级到版本35：为 user_group 表添加 public_key 和 private_key 字段");
					Cursor groupCursor = db.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' AND name='user_group'",
							null);
					boolean groupTableExists = groupCursor.moveToFirst();
					groupCursor.close();

					if (groupTableExists) {
						db.execSQL("ALTER TABLE user_group ADD COLUMN public_key TEXT");
						db.execSQL("ALTER TABLE user_group ADD COLUMN private_key TEXT");
						Log.d(TAG, "✅ user_group 表升级成功（添加字段）");
					} else {
						db.execSQL("CREATE TABLE user_group ( "
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "_acount_uid TEXT NOT NULL,"
								+ "g_id TEXT NOT NULL,"
								+ "g_status TEXT,"
								+ "g_name TEXT,"
								+ "g_owner_user_uid TEXT,"
								+ "g_owner_name TEXT,"
								+ "nickname_ingroup TEXT,"
								+ "mute INTEGER DEFAULT 0,"
								+ "g_notice TEXT,"
								+ "g_member_count TEXT,"
								+ "create_time TEXT,"
								+ "_update_time TIMESTAMP default (datetime('now', 'localtime')),"
								+ "public_key TEXT,"
								+ "private_key TEXT,"
								+ "g_type TEXT DEFAULT '0'"
								+ ")");
						Log.d(TAG, "✅ user_group 表创建成功（新表）");
					}
				}

				if (oldVersion < 37) {
					Log.d(TAG, "升级到版本37：为 user_group 表添加 g_type 字段");
					Cursor groupCursor = db.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' AND name='user_group'",
							null);
					boolean groupTableExists = groupCursor.moveToFirst();
					groupCursor.close();

					if (groupTableExists) {
						Cursor colCursor = db.rawQuery("PRAGMA table_info(user_group)", null);
						boolean hasGType = false;
						try {
							while (colCursor.moveToNext()) {
								if ("g_type".equals(colCursor.getString(1))) {
									hasGType = true;
									break;
								}
							}
						} finally {
							colCursor.close();
						}
						if (!hasGType) {
							db.execSQL("ALTER TABLE user_group ADD COLUMN g_type TEXT DEFAULT '0'");
							Log.d(TAG, "✅ user_group 表升级成功（添加 g_type 字段）");
						}
					} else {
						db.execSQL("CREATE TABLE user_group ( "
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
								+ "_acount_uid TEXT NOT NULL,"
								+ "g_id TEXT NOT NULL,"
								+ "g_status TEXT,"
								+ "g_name TEXT,"
								+ "g_owner_user_uid TEXT,"
								+ "g_owner_name TEXT,"
								+ "nickname_ingroup TEXT,"
								+ "mute INTEGER DEFAULT 0,"
								+ "g_notice TEXT,"
								+ "g_member_count TEXT,"
								+ "create_time TEXT,"
								+ "_update_time TIMESTAMP default (datetime('now', 'localtime')),"
								+ "public_key TEXT,"
								+ "private_key TEXT,"
								+ "g_type TEXT DEFAULT '0'"
								+ ")");
						Log.d(TAG, "✅ user_group 表创建成功（新表）");
					}
				}

				if (oldVersion < 38) {
					Log.d(TAG, "升级到版本38：为 alarms_history 表添加编辑草稿字段");
					db.execSQL("ALTER TABLE alarms_history ADD COLUMN edit_draft_fingerprint TEXT");
					db.execSQL("ALTER TABLE alarms_history ADD COLUMN edit_draft_content TEXT");
					db.execSQL("ALTER TABLE alarms_history ADD COLUMN edit_draft_origin_content TEXT");
					Log.d(TAG, "✅ alarms_history 表升级成功（添加编辑草稿字段）");
				}

				// Runs after the version-38 step. The two steps touch different tables, so their
				// order does not change the resulting schema.
				if (oldVersion < 36) {
					Log.d(TAG, "升级到版本36：为 unified_chat_msg 表添加 send_status 字段");
					Cursor cursor = db.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'unified_chat_msg%'",
							null);
					int upgradedCount = 0;
					try {
						while (cursor.moveToNext()) {
							String tableName = cursor.getString(0);
							// Errors are logged per table and skipped, so one bad table neither
							// stops the others nor triggers the drop-and-rebuild fallback.
							try {
								Cursor checkCursor = db.rawQuery(
										"PRAGMA table_info(" + tableName + ")", null);
								boolean hasSendStatus = false;
								try {
									while (checkCursor.moveToNext()) {
										String columnName = checkCursor.getString(1);
										if ("send_status".equals(columnName)) {
											hasSendStatus = true;
											break;
										}
									}
								} finally {
									checkCursor.close();
								}

								if (!hasSendStatus) {
									// The table name is concatenated into the SQL because
									// identifiers cannot be bound parameters; it comes from
									// sqlite_master.
									db.execSQL("ALTER TABLE " + tableName
											+ " ADD COLUMN send_status INTEGER DEFAULT 0");
									upgradedCount++;
									Log.d(TAG, "✅ " + tableName + " 表升级成功（添加 send_status 字段）");
								} else {
									Log.d(TAG, "⚠️ " + tableName + " 表已存在 send_status 字段，跳过");
								}
							} catch (Exception e) {
								Log.w(TAG, "升级表 " + tableName + " 失败", e);
							}
						}
					} finally {
						cursor.close();
					}
					Log.d(TAG, "✅ unified_chat_msg 表升级完成，共升级 " + upgradedCount + " 个表");
				}

				if (oldVersion < 39) {
					Log.d(TAG, "升级到版本39：为 unified_chat_msg 表添加 is_edited 字段");
					// Same per-table pattern as the version-36 step, here for the is_edited
					// column.
					Cursor cursor = db.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'unified_chat_msg%'",
							null);
					int upgradedCount = 0;
					try {
						while (cursor.moveToNext()) {
							String tableName = cursor.getString(0);
							try {
								Cursor checkCursor = db.rawQuery(
										"PRAGMA table_info(" + tableName + ")", null);
								boolean hasIsEdited = false;
								try {
									while (checkCursor.moveToNext()) {
										String columnName = checkCursor.getString(1);
										if ("is_edited".equals(columnName)) {
											hasIsEdited = true;
											break;
										}
									}
								} finally {
									checkCursor.close();
								}

								if (!hasIsEdited) {
									db.execSQL("ALTER TABLE " + tableName
											+ " ADD COLUMN is_edited INTEGER DEFAULT 0");
									upgradedCount++;
									Log.d(TAG, "✅ " + tableName
											+ " 表升级成功（添加 is_edited 字段）");
								} else {
									Log.d(TAG, "⚠️ " + tableName
											+ " 表已存在 is_edited 字段，跳过");
								}
							} catch (Exception e) {
								Log.w(TAG, "升级表 " + tableName + " 的 is_edited 字段失败", e);
							}
						}
					} finally {
						cursor.close();
					}
					Log.d(TAG, "✅ unified_chat_msg 的 is_edited 字段升级完成，共升级 "
							+ upgradedCount + " 个表");
				}

				if (oldVersion < 40) {
					Log.d(TAG, "升级到版本40：创建 group_member_read_cursor 表");
					// IF NOT EXISTS makes this step a no-op when the table is already there.
					db.execSQL("CREATE TABLE IF NOT EXISTS group_member_read_cursor ( "
							+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "_acount_uid TEXT NOT NULL, "
							+ "_gid TEXT NOT NULL, "
							+ "_member_uid TEXT NOT NULL, "
							+ "_read_time_stamp INTEGER DEFAULT 0"
							+ ")");
					Log.d(TAG, "✅ group_member_read_cursor 表创建成功");
				}
			} catch (Exception e) {
				// Drops the shared and the per-account chat tables but recreates only the shared
				// ones. Per-account tables must be created again through createUnifiedChatTable.
				Log.e(TAG, "数据库升级失败，回退到删除重建方案", e);

				dropAllTables(db, oldVersion, newVersion);
				onCreate(db);
			}
		}
	}

	/**
	 * Delegates to release, so it does not close the helper or the database.
	 */
	public void close() { release(); }
}
