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
import app.im.WalletLogins;
import app.transport.SendConfig;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import keystore.AndroidKeyStoreProvider;

/** J17: the IM session starts with the app. J18 + J19: after the IM login the sync service pulls the messages missed meanwhile into the account's database. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest extends WalletLogins.OnServer {

    /** J17: with the launcher screen up (nobody logged in) the IM core is there: SDK set for the IM server, listeners, caches. */
    @Test
    public void imSessionStartsWithTheApp() throws Exception {
        AndroidKeyStoreProvider.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchScreenActivity.class);
        Robolectric.buildActivity(LaunchScreenActivity.class, launch).setup();
        java.lang.reflect.Field core = MyApplication.class.getDeclaredField("coreManager"); // before anything asks for it
        core.setAccessible(true);
        assertNotNull(core.get(MyApplication.getInstance()));
        assertEquals("im.server.example:9919", ConfigEntity.serverIP + ":" + ConfigEntity.serverPort);
        assertTrue(AccountService.getInstance().getQosNotifyListener() instanceof QosLostNotifier);
        assertFalse(AccountService.reconnectEnabled);
        assertEquals(10240, SendConfig.maxPacketSize);
        assertNotNull(MyApplication.getInstance().getCoreManager().getAlarmsProvider());
    }

    @Test
    public void missedFriendMessageLandsInTheDatabase() throws Exception {
        AndroidKeyStoreProvider.install();
        UserEntity bob = login("0xb19000000000000000000000000000000000b19b");
        UserEntity alice = login("0xa19000000000000000000000000000000000a19a");
        MsgBody4Friend body = MsgBody4Friend.constructFriendChatMsgBody(bob.getUser_uid(), alice.getUser_uid(),
                RSAEncryptionHelper.encryptMessage("while you were away", alice.getPublicKey()), 0);
        server.store.addMessage("fp-j19", bob.getUser_uid(), alice.getUser_uid(), JSON.toJSONString(body), 3, System.currentTimeMillis() - 1000);

        new LoginSessionHandler(RuntimeEnvironment.getApplication()).onLoginResult(0, "", System.currentTimeMillis());
        Intent start = null;
        for (int i = 0; i < 1000 && start == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(start);
        Robolectric.buildService(MessageSyncForegroundService.class, start).create().startCommand(0, 1);

        String table = UnifiedChatHistoryTable.tableNameForUser(alice.getUser_uid());
        String text = null;
        for (int i = 0; i < 1000 && text == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            if (!DatabaseManager.tableExists(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(false), alice.getUser_uid())) continue;
            try (Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(false)
                    .rawQuery("SELECT text FROM " + table + " WHERE finger_print_of_protocal=?", new String[]{"fp-j19"})) {
                if (c.moveToFirst()) text = c.getString(0);
            }
        }
        assertEquals("while you were away", text);
    }
}
