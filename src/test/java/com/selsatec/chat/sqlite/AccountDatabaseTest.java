/*
 * Checks that the app keeps one encrypted database per logged-in account and falls back to a
 * shared default file after logout. Tests build users with user(), which gives each a fresh RSA
 * pair, and switch accounts through the session manager's setCurrentUser. name() derives the file
 * name the app is expected to use from the uid, and path() opens the current database first so
 * that the file exists before the test looks for it. Two further tests write older-schema files at
 * that name before login, to exercise the upgrade path and the rebuild after a failed upgrade.
 */
package com.selsatec.chat.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.util.Base64;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.alarm.AlarmsActivity;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import app.session.ImSessionManager;
import app.ui.Lists;
import app.ui.Touch;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import security.DatabaseKeyManager;

/** Login switches to the account's own keyed database and RSA keys; logout goes back to the default one. */
@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {

    /**
     * Each call generates a new 2048-bit key pair; the standard encodings, Base64 without line
     * breaks, become the user's public and private key strings.
     */
    private static UserEntity user(String uid) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        UserEntity u = new UserEntity();
        u.setUser_uid(uid);
        u.setPublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        u.setPrivateKey(Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
        return u;
    }

    private static SQLiteDatabase db() {
        return DatabaseManager.getInstance(MyApplication.getInstance()).getDatabase(true);
    }

    /** The account's database file name. */
    private static String name(String uid) throws Exception {
        // The first 8 bytes of the SHA-256 of the UTF-8 uid are read as an unsigned number (signum
        // 1, so a high first bit gives no minus sign) and printed as exactly 16 zero-padded hex
        // digits.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
        return String.format("pigeonchat_secure_%016x.db", new BigInteger(1, Arrays.copyOf(h, 8)));
    }

    /** The account's database file that is open now (opening it creates it). */
    private static String path(String uid) throws Exception {
        // Opening comes first because opening creates the file; without it an account not yet
        // opened would fail the list check.
        db();
        String name = name(uid);
        assertTrue(name, Arrays.asList(MyApplication.getInstance().databaseList()).contains(name));
        return name;
    }

    @Test
    public void eachAccountGetsItsOwnDatabaseUntilLogout() throws Exception {
        ImSessionManager core = MyApplication.getInstance().getCoreManager();
        UserEntity alice = user("400001"), bob = user("400002");

        core.setCurrentUser(alice);
        path(alice.getUser_uid());
        // While an account is current, its database passphrase is 32 bytes.
        assertEquals(32, DatabaseKeyManager.borrowPassphrase().length);
        String secret = RSAEncryptionHelper.encryptMessage("hi Alice", alice.getPublicKey());
        assertEquals("hi Alice", RSAEncryptionHelper.decryptMessage(secret, alice.getPrivateKey()));
        // The probe row marks Alice's database, so the later steps can tell which file is open.
        db().execSQL("CREATE TABLE IF NOT EXISTS probe(v TEXT)");
        db().execSQL("INSERT INTO probe VALUES(?)", new Object[]{"alice"});

        core.setCurrentUser(bob);
        path(bob.getUser_uid());
        // Bob's database has no probe table at all, proving it is a separate file from Alice's.
        try (Cursor c = db().rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{"probe"})) {
            assertEquals(0, c.getCount());
        }

        core.logoutAndRelease();
        db();
        // After logoutAndRelease, the database opened is the default file without a uid suffix.
        assertTrue(Arrays.asList(MyApplication.getInstance().databaseList()).contains("pigeonchat_secure.db"));
        core.setCurrentUser(null);
        // With no current user there is no account key, so borrowing the passphrase throws.
        assertThrows(IllegalStateException.class, DatabaseKeyManager::borrowPassphrase);
        core.setCurrentUser(alice);
        path(alice.getUser_uid());
        // Back as Alice, her one probe row is still there, so her file and key survived the
        // switches.
        try (Cursor c = db().rawQuery("SELECT v FROM probe", null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** A database left by app version 34 (no user_group yet) is upgraded at login; its conversation still shows in the Chats list. */
    @Test
    public void olderAccountDatabaseKeepsItsConversationsAfterUpgrade() throws Exception {
        UserEntity carol = user("450001");
        carol.setUser_walletaddress("0xc50000000000000000000000000000000000c50a");
        java.io.File file = MyApplication.getInstance().getDatabasePath(name(carol.getUser_uid()));
        file.getParentFile().mkdirs();
        // The file is written with the framework's SQLiteDatabase, not SQLCipher, at the exact
        // path the app derives for Carol.
        try (android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE alarms_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, _acount_uid TEXT, alarmType TEXT, dataId TEXT,"
                    + " title TEXT, alarm_content TEXT, date INTEGER, flag_num TEXT, extra_string1 TEXT, is_always_top TEXT, is_at_me TEXT,"
                    + " alarms_protocal TEXT, avatar_file_name TEXT, _update_time TIMESTAMP)");
            old.execSQL("CREATE TABLE user_friend (_id INTEGER PRIMARY KEY AUTOINCREMENT, _acount_uid TEXT NOT NULL, _avatar_name TEXT, whatsup TEXT,"
                    + " user_uid TEXT NOT NULL, nickname TEXT, user_sex TEXT, friendremark TEXT, friendmute INTEGER DEFAULT 0,"
                    + " is_friend INTEGER DEFAULT 0, public_key TEXT, _update_time TIMESTAMP)");
            // One guest-type row with unread count 1; its text is what the Chats list must show
            // after the upgrade.
            old.execSQL("INSERT INTO alarms_history (_acount_uid, alarmType, dataId, title, alarm_content, date, flag_num) VALUES (?,?,?,?,?,?,?)",
                    new Object[]{carol.getUser_uid(), String.valueOf(AlarmsProvider.TYPE_GUEST), "u77", "Stranger", "see you at noon",
                            System.currentTimeMillis(), "1"});
            // Setting version 34 makes the app's open run its upgrade steps from 34 onward.
            old.setVersion(34);
        }

        MyApplication.getInstance().getCoreManager().setCurrentUser(carol);
        // Logging in opens and upgrades the file; the Chats screen then reads it, and idling the
        // looper lets its list fill.
        AlarmsActivity chats = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chats.findViewById(R.id.main_alarms_listView);
        assertEquals("see you at noon", ((TextView) Touch.reachable(Lists.row(list, 0).findViewById(R.id.main_alarms_item_msgView))).getText().toString());
    }

    /** An upgrade step fails at login (a version 32 file without alarms_history): the tables are dropped and built again, so the account's database opens. */
    @Test
    public void failedUpgradeRebuildsTheAccountDatabase() throws Exception {
        UserEntity dave = user("460001");
        java.io.File file = MyApplication.getInstance().getDatabasePath(name(dave.getUser_uid()));
        file.getParentFile().mkdirs();
        try (android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE user_friend (_id INTEGER PRIMARY KEY AUTOINCREMENT, _acount_uid TEXT NOT NULL, user_uid TEXT NOT NULL)");
            old.execSQL("CREATE TABLE user_group (_id INTEGER PRIMARY KEY AUTOINCREMENT, _acount_uid TEXT NOT NULL, g_id TEXT NOT NULL)");
            // Version 32 with no alarms_history table makes an upgrade step fail, which sends the
            // helper into a drop-and-rebuild.
            old.setVersion(32);
        }

        MyApplication.getInstance().getCoreManager().setCurrentUser(dave);
        // Selecting is_friend works only on the rebuilt user_friend table, because the old one had
        // no such column; the rebuilt table is empty.
        try (Cursor c = db().rawQuery("SELECT user_uid, is_friend FROM user_friend", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
