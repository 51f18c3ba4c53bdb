package com.selsatec.chat.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import app.session.ImSessionManager;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import security.DatabaseKeyManager;

/** Login switches to the account's own keyed database and RSA keys; logout goes back to the default one. */
@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {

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

    /** The account's database file that is open now (opening it creates it). */
    private static String path(String uid) throws Exception {
        db();
        byte[] h = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
        String name = String.format("pigeonchat_secure_%016x.db", new BigInteger(1, Arrays.copyOf(h, 8)));
        assertTrue(name, Arrays.asList(MyApplication.getInstance().databaseList()).contains(name));
        return name;
    }

    @Test
    public void eachAccountGetsItsOwnDatabaseUntilLogout() throws Exception {
        ImSessionManager core = MyApplication.getInstance().getCoreManager();
        UserEntity alice = user("400001"), bob = user("400002");

        core.setCurrentUser(alice);
        path(alice.getUser_uid());
        assertEquals(32, DatabaseKeyManager.borrowPassphrase().length);
        String secret = RSAEncryptionHelper.encryptMessage("hi Alice", alice.getPublicKey());
        assertEquals("hi Alice", RSAEncryptionHelper.decryptMessage(secret, alice.getPrivateKey()));
        db().execSQL("CREATE TABLE IF NOT EXISTS probe(v TEXT)");
        db().execSQL("INSERT INTO probe VALUES(?)", new Object[]{"alice"});

        core.setCurrentUser(bob);
        path(bob.getUser_uid());
        try (Cursor c = db().rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{"probe"})) {
            assertEquals(0, c.getCount());
        }

        core.logoutAndRelease();
        db();
        assertTrue(Arrays.asList(MyApplication.getInstance().databaseList()).contains("pigeonchat_secure.db"));
        core.setCurrentUser(null);
        assertThrows(IllegalStateException.class, DatabaseKeyManager::borrowPassphrase);
        core.setCurrentUser(alice);
        path(alice.getUser_uid());
        try (Cursor c = db().rawQuery("SELECT v FROM probe", null)) {
            assertEquals(1, c.getCount());
        }
    }
}
