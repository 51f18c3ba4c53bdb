package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Guest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


import keystore.AndroidKeyStoreProvider;
import server.StandInServer;

/** J20 + J22: a stranger's message arriving over IM goes to the chat list with its unread count and a notification. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {

    private static final StandInServer server = new StandInServer();

    @BeforeClass
    public static void start() throws Exception {
        WalletLogins.start(server);
    }

    @AfterClass
    public static void stop() {
        WalletLogins.stop(server);
    }

    private UserEntity login(String wallet) throws Exception {
        return WalletLogins.login(server, wallet);
    }

    @Test
    public void strangersMessageIsListedAndNotified() throws Exception {
        AndroidKeyStoreProvider.install();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        UserEntity bob = login("0xb20000000000000000000000000000000000b20b");
        server.store.users.get(bob.getUser_uid()).nickname = "Bob";
        UserEntity alice = login("0xa20000000000000000000000000000000000a20a");
        MyApplication.getInstance().getCoreManager().initialize();
        // the account's chat table, as the sync after the IM login makes it
        DatabaseManager.createUnifiedChatTable(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true), alice.getUser_uid());

        MsgBody4Guest body = MsgBody4Guest.constructGuestChatMsgBody(0, bob.getUser_uid(), "Bob", alice.getUser_uid(),
                RSAEncryptionHelper.encryptMessage("hi there", alice.getPublicKey()));
        new ImEventDispatcher(RuntimeEnvironment.getApplication()).onReceiveMessage("fp-j20", bob.getUser_uid(), JSON.toJSONString(body), 43, 0);

        AlarmsProvider alarms = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
        for (int i = 0; i < 100 && alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, bob.getUser_uid()) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, bob.getUser_uid()));
        assertEquals(1, alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, bob.getUser_uid()).getUnreadCount());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        String shown = String.valueOf(Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0)).getContentText());
        assertTrue(shown, shown.contains("hi there"));
    }
}
