/*
 * Robolectric tests covering the chat app's IM startup and offline-message sync. The first test
 * opens the launcher screen and checks the SDK settings, listeners and caches that startup leaves
 * in place. The other two create accounts through the inherited login helper and server, queue
 * messages for alice while she is not connected, and then bring on her IM login. Robolectric only
 * records started services, so each test takes the recorded intent from the shadow application and
 * runs the sync service's create and start steps itself. The waits alternate sleeping with idling
 * the main looper, so work on other threads and callbacks posted to the main thread both get to
 * run.
 */
package com.selsatec.chat.logic.main.loginimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.service.MessageSyncForegroundService;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


import app.account.AccountService;
import app.im.LoginSessionHandler;
import app.im.QosLostNotifier;
import app.im.ImClients;
import app.im.WalletLogins;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import app.transport.SendConfig;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import keystore.AndroidKeyStoreProvider;

/** The IM session starts with the app. After the IM login the sync service pulls the messages missed meanwhile into the account's database; the conversation list counts them. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest extends WalletLogins.OnServer {

    /** With the launcher screen up (nobody logged in) the IM core is there: SDK set for the IM server, listeners, caches. */
    @Test
    public void imSessionStartsWithTheApp() throws Exception {
        // Done first in every test, before any activity, login or encryption call runs.
        AndroidKeyStoreProvider.install();
        // Builds the same MAIN/LAUNCHER intent a home screen would send, aimed at the launch
        // activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchScreenActivity.class);
        // setup() takes the activity through create, start and resume, so app and screen startup
        // both run.
        Robolectric.buildActivity(LaunchScreenActivity.class, launch).setup();
        // Reading the private field by reflection checks what startup itself stored, without going
        // through a getter.
        java.lang.reflect.Field core = MyApplication.class.getDeclaredField("coreManager"); // before anything asks for it
        core.setAccessible(true);
        assertNotNull(core.get(MyApplication.getInstance()));
        assertEquals("im.server.example:9919", ConfigEntity.serverIP + ":" + ConfigEntity.serverPort);
        assertTrue(AccountService.getInstance().getQosNotifyListener() instanceof QosLostNotifier);
        // Automatic reconnect must stay off while nobody is logged in.
        assertFalse(AccountService.reconnectEnabled);
        assertEquals(10240, SendConfig.maxPacketSize);
        assertNotNull(MyApplication.getInstance().getCoreManager().getAlarmsProvider());
    }

    /**
     * A message stored on the server for alice before her IM login must show up as plain text in
     * her history table once the sync service has run.
     */
    @Test
    public void missedFriendMessageLandsInTheDatabase() throws Exception {
        AndroidKeyStoreProvider.install();
        UserEntity bob = login("0xb19000000000000000000000000000000000b19b");
        UserEntity alice = login("0xa19000000000000000000000000000000000a19a");
        // Encrypted with alice's public key, as the sending client does; the table is expected to
        // hold the plain text.
        MsgBody4Friend body = MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), alice.getUser_uid(),
                RSAEncryptionHelper.encryptMessage("while you were away", alice.getPublicKey()), 0);
        // Stored under fingerprint "fp-missed" with a timestamp one second in the past, so the
        // query below can find this exact row.
        server.store.addMessage("fp-missed", bob.getUser_uid(), alice.getUser_uid(), JSON.toJSONString(body), 3, System.currentTimeMillis() - 1000);

        // Calls the login-result callback directly, without a socket; the loop below expects it to
        // start a service.
        new LoginSessionHandler(RuntimeEnvironment.getApplication()).onLoginResult(0, "", System.currentTimeMillis());
        Intent start = null;
        // At most 1000 rounds of 50 ms, about 50 seconds, before the assertion fails with a null
        // intent.
        for (int i = 0; i < 1000 && start == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(start);
        // The service is built from the recorded intent and driven by hand with flags 0 and start
        // id 1.
        Robolectric.buildService(MessageSyncForegroundService.class, start).create().startCommand(0, 1);

        String table = UnifiedChatHistoryTable.tableNameForUser(alice.getUser_uid());
        String text = null;
        for (int i = 0; i < 1000 && text == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // Querying a table that does not exist yet would throw, so the round is skipped until
            // it is created.
            if (!DatabaseManager.tableExists(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(false), alice.getUser_uid())) continue;
            try (Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(false)
                    .rawQuery("SELECT text FROM " + table + " WHERE finger_print_of_protocal=?", new String[]{"fp-missed"})) {
                // text stays null until the row appears, which keeps the loop going.
                if (c.moveToFirst()) text = c.getString(0);
            }
        }
        assertEquals("while you were away", text);
    }

    /** Bob's two messages sent while the app was off are unread 2 after the IM login's sync; one more makes 3. */
    @Test
    public void missedMessagesCountOnceInTheChatList() throws Exception {
        AndroidKeyStoreProvider.install();
        UserEntity bob = login("0xb23000000000000000000000000000000000b23b");
        UserEntity alice = login("0xa23000000000000000000000000000000000a23a");
        befriend(alice, bob);
        java.util.concurrent.BlockingQueue<Protocal> bobIn = new java.util.concurrent.LinkedBlockingQueue<>();
        // Bob's device gets its own live connection; protocols it receives go into bobIn.
        LocalSocketProvider bobDevice = ImClients.logIn(server, bob.getUser_uid(), bobIn);
        try {
            for (String text : new String[]{"are you there?", "call me"}) bobWrites(bobDevice, bob, alice, text);
            Thread.sleep(200); // the stand-in holds them for Alice
            // Alice logs in only after both messages have been sent, so they count as missed.
            assertTrue(ImClients.appLogin(Robolectric.buildActivity(android.app.Activity.class).setup().get(), alice.getUser_uid(), alice.getToken(),
                    () -> AccountService.getInstance().isLoggedIn()));
            // A one-element array lets the lambda store the intent it finds, since captured locals
            // must be effectively final.
            Intent[] sync = new Intent[1];
            // Each call removes the next recorded start, so other services are passed over until
            // the sync service's intent comes up.
            ImClients.idleUntil(() -> (sync[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                    && MessageSyncForegroundService.class.getName().equals(sync[0].getComponent().getClassName()));
            Robolectric.buildService(MessageSyncForegroundService.class, sync[0]).create().startCommand(0, 1);
            AlarmsProvider alarms = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
            // Waits until the sync has finished and bob's conversation entry exists.
            ImClients.idleUntil(() -> !MessageSyncHelper.isSyncRunning() && alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.getUser_uid()) != null);
            Thread.sleep(500); // anything else the login brings
            ShadowLooper.idleMainLooper();
            // Exactly 2, not more, checks that each missed message is counted only once.
            assertEquals(2, alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.getUser_uid()).getUnreadCount());
            bobWrites(bobDevice, bob, alice, "hello?");
            // Waits for any change from 2 and then requires 3, so a jump past 3 still fails.
            ImClients.idleUntil(() -> alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.getUser_uid()).getUnreadCount() != 2);
            assertEquals(3, alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.getUser_uid()).getUnreadCount());
        } finally {
            // Runs even when an assertion fails, closing bob's connection and stopping the account
            // service.
            bobDevice.close();
            AccountService.getInstance().stopService();
        }
    }

    /** Bob's client writes to Alice as the app does: typeu 3, the text encrypted with her public key. */
    private static void bobWrites(LocalSocketProvider bobDevice, UserEntity bob, UserEntity alice, String text) {
        MsgBody4Friend body = MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), alice.getUser_uid(),
                RSAEncryptionHelper.encryptMessage(text, alice.getPublicKey()), 0);
        Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, JSON.toJSONString(body), bob.getUser_uid(), alice.getUser_uid());
        p.setTypeu(UserProtocalsType.MT03_OF_CHATTING_MESSAGE);
        // A fresh fingerprint for every call keeps each message distinct.
        p.setFp(Protocal.genFingerPrint());
        bobDevice.send(p);
    }
}
