/*
 * Uses the server field and the login, befriend and friendSays methods inherited from
 * WalletLogins.OnServer. The first test bypasses the socket: it hands packets straight to an
 * ImEventDispatcher and reads the effects from the alarms provider and from Robolectric's
 * NotificationManager shadow. The second drives a real FriendChattingActivity. It turns Bob's
 * block of Alice on and off on the server and watches each message's status, both in the live
 * Message object and in the send_status column of Alice's chat table. send, retryRounds and
 * storedStatus exist for that second test. notified is used only by the first.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.im.ImClients.idleUntil;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Guest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.account.AccountService;
import keystore.AndroidKeyStoreProvider;

/** A stranger's message arriving over IM goes to the chat list with its unread count and a notification; delivery receipts. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest extends WalletLogins.OnServer {

    @Test
    public void strangersMessageIsListedAndNotified() throws Exception {
        // Both tests install the keystore provider before logging in or touching keys.
        AndroidKeyStoreProvider.install();
        // The test counts posted notifications, so the notification permission is granted up
        // front.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Bob logs in first; his server-side nickname is then set to "Bob", and the notifications
        // are expected to show that name.
        UserEntity bob = login("0xb20000000000000000000000000000000000b20b");
        server.store.users.get(bob.getUser_uid()).nickname = "Bob";
        UserEntity alice = login("0xa20000000000000000000000000000000000a20a");
        // Initialises the core manager before any message is dispatched.
        MyApplication.getInstance().getCoreManager().initialize();
        // the account's chat table, as the sync after the IM login makes it
        DatabaseManager.createUnifiedChatTable(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true), alice.getUser_uid());

        // The body carries only ciphertext made with Alice's public key, so a notification that
        // contains "hi there" shows the message was decrypted.
        MsgBody4Guest body = MsgBody4Guest.constructGuestChatMsgBody(0, bob.getUser_uid(), "Bob", alice.getUser_uid(),
                RSAEncryptionHelper.encryptMessage("hi there", alice.getPublicKey()));
        // Fed directly to the dispatcher as typeu 43, with a fixed fingerprint and time 0, rather
        // than received over a socket.
        new ImEventDispatcher(RuntimeEnvironment.getApplication()).onReceiveMessage("fp-guest", bob.getUser_uid(), JSON.toJSONString(body), 43, 0);

        AlarmsProvider alarms = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
        // Waits until the guest alarm for Bob exists.
        idleUntil(() -> alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, bob.getUser_uid()) != null);
        assertNotNull(alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, bob.getUser_uid()));
        // One message gives an unread count of 1.
        assertEquals(1, alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, bob.getUser_uid()).getUnreadCount());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so this first message posted once and no other notification
        // fired.
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        String shown = String.valueOf(Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0)).getContentText());
        assertTrue(shown, shown.contains("Bob") && shown.contains("hi there"));

        // Bob asks to be friends, then, as a friend, writes: each notification names him
        UserEntity asking = new UserEntity();
        asking.setUser_uid(bob.getUser_uid());
        asking.setNickname("Bob");
        // A typeu 7 friend request from "0", carrying Bob's UserEntity as JSON, the same shape the
        // friend-request flow delivers.
        new ImEventDispatcher(RuntimeEnvironment.getApplication()).onReceiveMessage("fp-request", "0", JSON.toJSONString(asking), 7, 0);
        idleUntil(() -> Shadows.shadowOf(nm).getAllNotifications().size() == 2);
        // The request's notification is looked up under id 1.
        assertTrue(notified(nm, 1), notified(nm, 1).contains("Bob"));
        befriend(alice, bob);
        // Refreshing must succeed so Bob is in Alice's friend list before his friend message
        // arrives.
        assertTrue(MyApplication.getInstance().getCoreManager().getFriendsListProvider().refreshFriendsFromServer(RuntimeEnvironment.getApplication()));
        friendSays(bob, alice, "fp-friend", "see you");
        idleUntil(() -> Shadows.shadowOf(nm).getAllNotifications().size() == 3);
        // A friend's message is shown under id 7; notified puts the title first, so the text must
        // start with "Bob ".
        assertTrue(notified(nm, 7), notified(nm, 7).startsWith("Bob "));
    }

    /** The title and text of the notification the app shows under this id. */
    private static String notified(NotificationManager nm, int id) {
        android.app.Notification n = Shadows.shadowOf(nm).getNotification(id);
        // Title and text are joined with one space.
        return Shadows.shadowOf(n).getContentTitle() + " " + Shadows.shadowOf(n).getContentText();
    }

    /** Runs the chat's auto-retry rounds (one each 1.5 s) until done. */
    private static void retryRounds(BooleanSupplier done) throws InterruptedException {
        // At most 60 rounds. Each advances the main looper by 1.5 s so a retry round can fire,
        // sleeps 100 ms to let network replies arrive, then idles again to run what they posted.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The send status the account's database holds for a message (-1: none). */
    private static int storedStatus(String uid, String fp) {
        // Reads Alice's own chat table by fingerprint; try-with-resources closes the cursor.
        try (Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(false).rawQuery(
                "SELECT send_status FROM " + UnifiedChatHistoryTable.tableNameForUser(uid) + " WHERE finger_print_of_protocal=?", new String[]{fp})) {
            // -1 when no row has this fingerprint.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Types and sends text in the chat with friendUid; returns the message the chat shows for it. */
    private static Message send(FriendChattingActivity chat, String friendUid, String text) throws InterruptedException {
        ((EditText) chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_msgEdit)).setText(text);
        // The send button is tapped after the text is set, so the chat sends this text.
        app.ui.Touch.tap(chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_sendBtn));
        // The chat's live list; it is read again on each wait step, so items added later are seen.
        java.util.List<?> shown = MyApplication.getInstance().getCoreManager().getContactCache().getOrCreateObservable(chat, friendUid).getItems();
        // Waits until the newest listed message carries this text.
        idleUntil(() -> !shown.isEmpty() && text.equals(((Message) shown.get(shown.size() - 1)).getText()));
        assertEquals(text, ((Message) shown.get(shown.size() - 1)).getText());
        // Returns the live Message object, so callers see its send status change as receipts
        // arrive.
        return (Message) shown.get(shown.size() - 1);
    }

    /**
     * The IM server's receipt marks a sent message delivered; one it refuses (the friend blocked Alice) is
     * marked failed, and once the friend takes messages again the chat's auto-retry sends it again under its fingerprint.
     */
    @Test
    public void receiptsMarkMessagesDeliveredOrFailedAndFailedOnesAreSentAgain() throws Exception {
        AndroidKeyStoreProvider.install();
        UserEntity bob = login("0xb21000000000000000000000000000000000b21b");
        UserEntity alice = login("0xa21000000000000000000000000000000000a21a");
        befriend(alice, bob);
        // Logs Alice in the way the login screen does; the boolean result is not checked.
        ImClients.appLogin(Robolectric.buildActivity(Activity.class).setup().get(), alice.getUser_uid(), alice.getToken());
        MyApplication.getInstance().getCoreManager().getFriendsListProvider().refreshFriendsFromServer(RuntimeEnvironment.getApplication());
        // Without this table, storedStatus has nothing to query.
        DatabaseManager.createUnifiedChatTable(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true), alice.getUser_uid()); // as the sync makes it
        // Opens the chat with Bob through the app's own intent.
        ActivityController<FriendChattingActivity> screen = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.getFriendChattingIntent(RuntimeEnvironment.getApplication(), bob.getUser_uid())).setup();
        try {
            Message hello = send(screen.get(), bob.getUser_uid(), "hello");
            // a receipt that comes before the chat lists the sent message finds nothing to mark; the chat's auto-retry then asks the server
            retryRounds(() -> hello.getSendStatus() == Message.SendStatus.beReceived);
            assertEquals(Message.SendStatus.beReceived, hello.getSendStatus());

            // From here Bob blocks Alice, so the server refuses her messages.
            server.store.block(bob.getUser_uid(), alice.getUser_uid(), true);
            Message again = send(screen.get(), bob.getUser_uid(), "still there?");
            // The fingerprint is kept for the database lookups and for the server-side check at
            // the end.
            String fp = again.getFingerPrintOfProtocal();
            // The refused message must reach the failed status in the database.
            retryRounds(() -> storedStatus(alice.getUser_uid(), fp) == Message.SendStatus.sendFaild);
            assertEquals(Message.SendStatus.sendFaild, storedStatus(alice.getUser_uid(), fp));

            // Unblocking lets the auto-retry succeed.
            server.store.block(bob.getUser_uid(), alice.getUser_uid(), false);
            // Both the in-memory message and the stored row must reach delivered.
            retryRounds(() -> again.getSendStatus() == Message.SendStatus.beReceived && storedStatus(alice.getUser_uid(), fp) == Message.SendStatus.beReceived);
            assertEquals(Message.SendStatus.beReceived, again.getSendStatus());
            assertEquals(Message.SendStatus.beReceived, storedStatus(alice.getUser_uid(), fp));
            // Reads the server's message list while holding the store's monitor.
            synchronized (server.store) {
                // The server now holds a message to Bob under the original fingerprint, so the
                // retry reused it.
                assertTrue(server.store.messages.stream().anyMatch(m -> m.fp.equals(fp) && m.to.equals(bob.getUser_uid())));
            }
        } finally {
            // Runs even when an assertion fails, so the activity is torn down and the singleton
            // client stopped before the next test.
            screen.pause().stop().destroy();
            AccountService.getInstance().stopService();
        }
    }
}
