package com.selsatec.chat.logic.chat_friend;

import static com.selsatec.chat.logic.main.MainScreens.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.im.ImClients.idleUntil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.common.ChatWalletHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationMessageViewActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.ShareReceiveActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.service.MessageSyncForegroundService;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.im.dto.MsgType;

import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.account.AccountService;
import app.ui.ChatBubbles;
import app.ui.Lists;
import app.ui.Touch;
import app.im.ImClients;
import app.ui.Touch;
import app.alarm.AlarmMessageDto;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;

/** One-to-one chat jobs: Alice logs in through the app's IM login; Bob is a bare IM client. */
@RunWith(RobolectricTestRunner.class)
public class FriendChatJobsTest {

    /** One server for the class: the app keeps its REST host and session between tests. */
    private static final StandInServer server = new StandInServer();
    private static int port;
    private Store.User alice, bob;
    private LocalSocketProvider bobDevice;
    private final BlockingQueue<Protocal> bobIn = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        if (port == 0) port = server.start(0);
        System.setProperty("security.server", "127.0.0.1:" + port);
        AndroidKeyStoreProvider.install();
        alice = server.store.newUser();
        bob = server.store.newUser();
        alice.nickname = "Alice";
        bob.nickname = "Bob";
        server.store.friends.computeIfAbsent(alice.uid, k -> new HashMap<>()).put(bob.uid, "");
        server.store.friends.computeIfAbsent(bob.uid, k -> new HashMap<>()).put(alice.uid, "");
        token = server.store.newSession(alice.uid, "phone", "android").token;
        UserEntity me = new UserEntity();
        me.setUser_uid(alice.uid);
        me.setToken(token);
        me.setNickname("Alice");
        aliceKeys = rsa();
        me.setPublicKey(b64(aliceKeys.getPublic().getEncoded()));
        me.setPrivateKey(b64(aliceKeys.getPrivate().getEncoded()));
        bobKeys = rsa();
        bob.publicKey = b64(bobKeys.getPublic().getEncoded());
        MyApplication app = MyApplication.getInstance();
        app.getCoreManager().setLocalUserInfo(me);
        assertTrue(ImClients.appLogin(Robolectric.buildActivity(Activity.class).setup().get(), alice.uid, token));
        // the IM login loads the friend list in the background (LoginSessionHandler); friends a test adds come after it
        idleUntil(() -> app.getCoreManager().getFriendsListProvider().containsFriend(bob.uid));
        assertTrue(app.getCoreManager().getFriendsListProvider().containsFriend(bob.uid));

        bobDevice = device(bob, bobIn);
    }

    private KeyPair bobKeys, aliceKeys;
    private String token;

    /** A bare IM client logged in as user; the chat messages it receives go to in. */
    private static LocalSocketProvider device(Store.User user, BlockingQueue<Protocal> in) throws Exception {
        return ImClients.logIn(server, user.uid, in);
    }

    /** Bob's client writes to Alice as the app does: the text encrypted with her public key. */
    private void bobSends(String text) {
        bobSends(MsgType.TYPE_TEXT, text);
    }

    /** Bob's client sends a message of type ty whose content is text. */
    private void bobSends(int ty, String text) {
        JSONObject body = new JSONObject();
        body.put("f", bob.uid);
        body.put("t", alice.uid);
        body.put("ty", ty);
        body.put("m", RSAEncryptionHelper.encryptMessage(text, b64(aliceKeys.getPublic().getEncoded())));
        Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, body.toJSONString(), bob.uid, alice.uid);
        p.setTypeu(UserProtocalsType.MT03_OF_CHATTING_MESSAGE);
        p.setFp(Protocal.genFingerPrint());
        bobDevice.send(p);
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** What Bob reads: the message text, decrypted with his private key. */
    private String text(Protocal p) {
        String m = JSON.parseObject(p.getDataContent()).getString("m");
        String plain = RSAEncryptionHelper.decryptMessage(m, b64(bobKeys.getPrivate().getEncoded()));
        return plain != null ? plain : m;
    }

    /** The next message Bob receives whose body has type ty (others are kept in seen). */
    private Protocal atBob(int ty) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Protocal p = bobIn.poll(20, TimeUnit.MILLISECONDS);
            if (p == null) continue;
            int type = ty(p);
            seen.add(type);
            if (type == ty) return p;
        }
        return null;
    }

    private final List<Integer> seen = new ArrayList<>();

    @After
    public void tearDown() {
        AccountService.getInstance().stopService();
        if (bobDevice != null) bobDevice.close();
        // an image that loads late (Glide answers on the main thread) must not lay this test's screens out in the next test's setup
        for (android.view.View window : new java.util.ArrayList<>(android.view.WindowManagerGlobal.getInstance().getWindowViews()))
            android.view.WindowManagerGlobal.getInstance().removeView(window, true);
    }

    private FriendChattingActivity openChat() {
        Intent intent = ActivityIntents.getFriendChattingIntent(RuntimeEnvironment.getApplication(), bob.uid);
        return Robolectric.buildActivity(FriendChattingActivity.class, intent).setup().get();
    }

    /** The chats tab's list, once it has Bob's row; returns its position. */
    private int bobsRow(ListView rows) throws InterruptedException {
        int[] at = {-1};
        idleUntil(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                if (bob.uid.equals(((AlarmMessageDto) rows.getAdapter().getItem(i)).getDataId())) return (at[0] = i) >= 0;
            return false;
        });
        assertTrue(at[0] >= 0);
        return at[0];
    }

    /** From the main screen: Bob's message waits in the chats tab; his row opens the chat, which shows it and his name, and sends him a read receipt. */
    @Test
    public void openingTheChatShowsHistoryAndTellsTheFriendItWasRead() throws Exception {
        bobSends("hi Alice");
        idleUntil(() -> server.store.messages.stream().anyMatch(m -> m.delivered));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = mainScreen();
        ListView rows = main.findViewById(R.id.main_alarms_listView);
        int row = bobsRow(rows);
        Lists.tapItem(rows, row);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), open.getComponent().getClassName());
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, open).setup().get();
        idleUntil(() -> chat.getMessageListAdapter().getCount() > 0);
        assertEquals("Bob", ((TextView) chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_nickNameView)).getText().toString());
        assertEquals(1, chat.getMessageListAdapter().getCount());
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        Protocal receipt = atBob(MsgType.TYPE_READ);
        assertNotNull("read receipt; Bob saw " + seen, receipt);
        assertEquals(alice.uid, receipt.getFrom());
    }

    /** A chat with someone not (or no longer) a friend, as his notification opens the chat: the chat says so and its button closes it. */
    @Test
    public void chatWithSomeoneNotAFriendSaysSoAndCloses() {
        Store.User carol = server.store.newUser();
        Intent notified = ActivityIntents.getFriendChattingIntent(RuntimeEnvironment.getApplication(), carol.uid);
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, notified).setup().get();
        android.app.AlertDialog hint = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertTrue(String.valueOf(shadowOf(hint).getMessage()).contains(carol.uid));
        Touch.tap(hint.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertTrue(chat.isFinishing());
    }

    /** The chat opens with Bob's name; typed text is sent and Bob receives it. */
    @Test
    public void textTypedInTheChatReachesTheFriend() throws Exception {
        FriendChattingActivity chat = openChat();
        EditText input = chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_msgEdit);
        input.setText("hello Bob");
        Touch.tap(chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_sendBtn));
        Protocal atBob = atBob(MsgType.TYPE_TEXT);
        assertNotNull(atBob);
        assertEquals(alice.uid, atBob.getFrom());
        assertEquals("hello Bob", text(atBob));
    }

    private static void send(FriendChattingActivity chat, String text) {
        ((EditText) chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_msgEdit)).setText(text);
        Touch.tap(chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_sendBtn));
    }

    /** The history sync the login starts, run as the system would start it: it makes the account's chat table. */
    private static void syncAfterLogin() throws InterruptedException {
        Intent[] sync = new Intent[1];
        idleUntil(() -> (sync[0] = shadowOf(MyApplication.getInstance()).getNextStartedService()) != null
                && sync[0].getComponent().getClassName().equals(MessageSyncForegroundService.class.getName()));
        Robolectric.buildService(MessageSyncForegroundService.class, sync[0]).create().startCommand(0, 1);
        idleUntil(() -> !MessageSyncHelper.isSyncRunning());
    }

    private static Message lastMessage(FriendChattingActivity chat) {
        return (Message) chat.getMessageListAdapter().getItem(chat.getMessageListAdapter().getCount() - 1);
    }

    /**
     * From the menu of a long-pressed bubble, Alice quotes Bob's message, edits her own, then revokes it, then deletes
     * Bob's for both; Bob receives each, and the revoked and deleted ones leave her chat and database.
     */
    @Test
    public void quoteEditAndRevokeFromTheMessageMenuReachTheFriend() throws Exception {
        syncAfterLogin();
        bobSends("lunch?");
        FriendChattingActivity chat = openChat();
        idleUntil(() -> chat.getMessageListAdapter().getCount() > 0);
        ListView messages = chat.findViewById(R.id.chatting_list_view_listView);
        Message bobs = lastMessage(chat);
        ChatBubbles.fromMenu(ChatBubbles.bubble(messages, 0), R.string.chat_menu_quote);
        send(chat, "yes");
        JSONObject quote = JSON.parseObject(atBob(MsgType.TYPE_TEXT).getDataContent());
        assertEquals("yes", RSAEncryptionHelper.decryptMessage(quote.getString("m"), b64(bobKeys.getPrivate().getEncoded())));
        assertEquals(bobs.getFingerPrintOfProtocal(), quote.getString("quote_fp"));
        assertEquals(bob.uid, quote.getString("quote_sender_uid"));

        idleUntil(() -> chat.getMessageListAdapter().getCount() > 1);
        Message mine = lastMessage(chat);
        assertTrue(mine.isOutgoing());
        ChatBubbles.fromMenu(ChatBubbles.bubble(messages, 1), R.string.chat_menu_edit);
        send(chat, "yes, at noon");
        Protocal edit = atBob(MsgType.TYPE_EDIT);
        assertNotNull("edit; Bob saw " + seen, edit);
        assertTrue(text(edit), text(edit).contains("yes, at noon"));

        ChatBubbles.fromMenu(ChatBubbles.bubble(messages, 1), R.string.chat_menu_revoke);
        Protocal revoke = atBob(MsgType.TM_TYPE_MULTI_DELETIONS);
        assertNotNull("revoke; Bob saw " + seen, revoke);
        assertTrue(text(revoke), text(revoke).contains(mine.getFingerPrintOfProtocal()));
        idleUntil(() -> chat.getMessageListAdapter().getCount() == 1);
        assertEquals(bobs.getFingerPrintOfProtocal(), lastMessage(chat).getFingerPrintOfProtocal());
        MyApplication app = MyApplication.getInstance();
        assertEquals(bobs.getFingerPrintOfProtocal(), app.getCoreManager().getMessagesProvider().getLastMessage(app, bob.uid).getFingerPrintOfProtocal());

        ChatBubbles.fromMenu(ChatBubbles.bubble(messages, 0), R.string.chat_menu_delete);
        Lists.tapItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1); // "delete for both"
        Protocal deleted = atBob(MsgType.TM_TYPE_MULTI_DELETIONS);
        assertNotNull("delete; Bob saw " + seen, deleted);
        assertTrue(text(deleted), text(deleted).contains(bobs.getFingerPrintOfProtocal()));
        idleUntil(() -> chat.getMessageListAdapter().getCount() == 0);
        assertEquals(0, chat.getMessageListAdapter().getCount());
        assertNull(app.getCoreManager().getMessagesProvider().getLastMessage(app, bob.uid));
    }

    /**
     * The chat title opens the chat settings; mute is kept locally; the auto-clear time (a week) is kept by the server, whose
     * friend list (as the next IM login loads it) answers it; block reaches the server.
     */
    @Test
    public void chatSettingsMuteAndBlockTheFriend() throws Exception {
        FriendChattingActivity chat = openChat();
        Touch.tap(chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_nickNameView));
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatInfoActivity.class.getName(), next.getComponent().getClassName());
        ChatInfoActivity info = Robolectric.buildActivity(ChatInfoActivity.class, next).setup().get();
        Touch.tap(info.findViewById(com.selsatec.chat.R.id.action_btn4));
        assertTrue(LoginInfoStore.isMuted(info, bob.uid));

        Touch.tap(info.findViewById(com.selsatec.chat.R.id.main_more_settings_auto_clear));
        Touch.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.selsatec.chat.R.id.auto_clear_history_one_week));
        idleUntil(() -> server.store.chatAutoClear.containsKey(Store.chatKey(alice.uid, bob.uid)));
        MyApplication app = MyApplication.getInstance();
        assertTrue(app.getCoreManager().getFriendsListProvider().refreshFriendsFromServer(app));
        assertEquals(Integer.valueOf(7), app.getCoreManager().getFriendsListProvider().getFriendInfo(bob.uid).getAutoClearMessageTime());

        Touch.tap(info.findViewById(com.selsatec.chat.R.id.main_more_settings_block));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Touch.tap(popup.getContentView().findViewById(com.selsatec.chat.R.id.menu_item_block_confirm_ok));
        idleUntil(() -> server.store.isBlocked(alice.uid, bob.uid));
        assertTrue(server.store.isBlocked(alice.uid, bob.uid));
    }

    /** A guest chat with a stranger; the text reaches the stranger's client. */
    @Test
    public void guestChatTextReachesTheStranger() throws Exception {
        Store.User carol = server.store.newUser();
        carol.nickname = "Carol";
        BlockingQueue<Protocal> carolIn = new LinkedBlockingQueue<>();
        LocalSocketProvider carolDevice = device(carol, carolIn);
        try {
            Intent intent = ActivityIntents.getTempChattingIntent(RuntimeEnvironment.getApplication(), carol.uid, "Carol");
            TempChattingActivity chat = Robolectric.buildActivity(TempChattingActivity.class, intent).setup().get();
            ((EditText) chat.findViewById(com.selsatec.chat.R.id.temp_chatting_list_view_msgEdit)).setText("hello stranger");
            Touch.tap(chat.findViewById(com.selsatec.chat.R.id.temp_chatting_list_view_sendBtn));
            Protocal text = await(carolIn, 0, p -> p.getDataContent().contains("hello stranger"));
            assertNotNull(text);
            assertEquals(alice.uid, text.getFrom());
        } finally {
            carolDevice.close();
        }
    }

    /** A guest chat with someone already a friend: pressing and dragging on hold-to-talk asks once to switch to the friend chat. */
    @Test
    public void guestChatHoldToTalkWithAFriendAsksOnce() {
        Intent intent = ActivityIntents.getTempChattingIntent(RuntimeEnvironment.getApplication(), bob.uid, "Bob");
        TempChattingActivity chat = Robolectric.buildActivity(TempChattingActivity.class, intent).setup().get();
        View talk = Touch.reachable(chat.findViewById(R.id.temp_chatting_list_view_sendVoiceBtn));
        int shown = ShadowDialog.getShownDialogs().size();
        long down = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP})
            talk.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /** Bob's message forwarded from the menu of its long-pressed bubble; Dave, chosen in the chooser, gets a copy. */
    @Test
    public void forwardedMessageReachesTheChosenFriend() throws Exception {
        Store.User dave = newFriend("Dave");
        BlockingQueue<Protocal> daveIn = new LinkedBlockingQueue<>();
        LocalSocketProvider daveDevice = device(dave, daveIn);
        try {
            bobSends("lunch?");
            FriendChattingActivity chat = openChat();
            idleUntil(() -> chat.getMessageListAdapter().getCount() > 0);
            ChatBubbles.fromMenu(ChatBubbles.bubble(chat.findViewById(R.id.chatting_list_view_listView), 0), R.string.chat_menu_forward);
            Intent choose = shadowOf(chat).getNextStartedActivity();
            assertEquals(TargetChooseActivity.class.getName(), choose.getComponent().getClassName());
            TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose).setup().get();
            Touch.tap(chooser.findViewById(R.id.target_choose_list_view_friendsRb));
            choose(chooser, dave.uid);
            shadowOf(chat).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            Protocal copy = await(daveIn, 0, p -> ty(p) == 0);
            assertNotNull(copy);
            assertEquals(alice.uid, copy.getFrom());
            assertEquals("lunch?", JSON.parseObject(copy.getDataContent()).getString("m"));
        } finally {
            daveDevice.close();
        }
    }

    /** A new friend of Alice's, known to the app's friend list. */
    private Store.User newFriend(String name) {
        Store.User user = server.store.newUser();
        user.nickname = name;
        server.store.friends.get(alice.uid).put(user.uid, "");
        server.store.friends.computeIfAbsent(user.uid, k -> new HashMap<>()).put(alice.uid, "");
        MyApplication.getInstance().getCoreManager().getFriendsListProvider().refreshFriendsFromServer(RuntimeEnvironment.getApplication());
        return user;
    }

    /** The first message in that matches, idling the app meanwhile, its clock moved on by stepMs each round. */
    private static Protocal await(BlockingQueue<Protocal> in, long stepMs, Predicate<Protocal> match) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            Protocal p = in.poll(20, TimeUnit.MILLISECONDS);
            if (p != null && match.test(p)) return p;
        }
        return null;
    }

    /** The body type of a chat message (typeu 3); -1 for what isn't one (the server's presence notices). */
    private static int ty(Protocal p) {
        return p.getTypeu() == UserProtocalsType.MT03_OF_CHATTING_MESSAGE ? JSON.parseObject(p.getDataContent()).getIntValue("ty") : -1;
    }

    /** The user taps the row of uid in the chooser, once the shown list holds it (a tab's list replaces the recent chats loaded first), and confirms. */
    private static void choose(TargetChooseActivity chooser, String uid) throws InterruptedException {
        RecyclerView rows = chooser.findViewById(R.id.target_choose_list_listView);
        View[] row = {null};
        idleUntil(() -> {
            for (int i = 0; i < rows.getAdapter().getItemCount() && row[0] == null; i++) {
                View shown = Lists.row(rows, i);
                if (((TextView) shown.findViewById(R.id.target_choose_list_item_idView)).getText().toString().endsWith(uid))
                    row[0] = shown;
            }
            return row[0] != null;
        });
        Touch.tap(row[0].findViewById(R.id.target_choose_list_item_contentLL));
        Touch.tap(chooser.getTitleBar().getRightGeneralButton());
    }

    /** The plus menu's user card opens the friend chooser; the chosen friend Dave reaches Bob as a card (type 7). */
    @Test
    public void contactCardFromThePlusMenuReachesTheFriend() throws Exception {
        Store.User dave = newFriend("Dave");
        FriendChattingActivity chat = openChat();
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 8);
        Intent choose = shadowOf(chat).getNextStartedActivity();
        assertEquals(TargetChooseActivity.class.getName(), choose.getComponent().getClassName());
        TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose).setup().get();
        choose(chooser, dave.uid);
        shadowOf(chat).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Protocal card = atBob(MsgType.TYPE_CONTACT);
        assertNotNull("card; Bob saw " + seen, card);
        assertEquals(dave.uid, JSON.parseObject(text(card)).getString("uid"));
    }

    /** A long press on Bob's row in the chats tab deletes the conversation for both: Bob is told (type 95), the row and the stored messages go; Bob's own delete for both clears Alice's side. */
    @Test
    public void conversationDeletedForBothFromTheChatsTab() throws Exception {
        bobSends("hi Alice");
        MainActivity main = mainScreen();
        ListView rows = main.findViewById(R.id.main_alarms_listView);
        int row = bobsRow(rows);
        Touch.longPress(Lists.row(rows, row));
        Touch.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete_conversation_for_both));
        Protocal deleted = atBob(MsgType.TYPE_DEL_CONVERSATION);
        assertNotNull("delete; Bob saw " + seen, deleted);
        assertEquals(4, JSON.parseObject(text(deleted)).getIntValue("alarmType"));
        MyApplication app = MyApplication.getInstance();
        AlarmsProvider alarms = app.getCoreManager().getAlarmsProvider();
        assertNull(alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.uid));
        assertNull(app.getCoreManager().getMessagesProvider().getLastMessage(app, bob.uid));

        // the other way: Bob deletes the conversation for both, and Alice's chat with him goes
        bobSends("still there?");
        idleUntil(() -> alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.uid) != null);
        bobSends(MsgType.TYPE_DEL_CONVERSATION, "{\"alarmId\":\"" + alice.uid + "\",\"alarmType\":4,\"delTimeStamp\":" + (System.currentTimeMillis() + 60000) + ",\"includeOtherSide\":1}");
        idleUntil(() -> alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.uid) == null);
        assertNull(alarms.findAlarmByType(AlarmsProvider.TYPE_FRIEND, bob.uid));
        assertNull(app.getCoreManager().getMessagesProvider().getLastMessage(app, bob.uid));
    }

    /** Hold-to-talk on the first ask for the microphone: the system cancels the held touch while it asks; granted afterwards, nothing records. */
    @Test
    public void holdToTalkCancelledWhileTheMicrophoneIsAskedForRecordsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        FriendChattingActivity chat = openChat();
        View talk = Touch.reachable(chat.findViewById(R.id.chatting_list_view_voiceRecordBtn));
        long down = android.os.SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_CANCEL, 10, 10, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.getSupportFragmentManager().findFragmentByTag("PermissionRequester").onRequestPermissionsResult(1,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.findViewById(R.id.chat_voice_recording_group).isShown());
    }

    /** The face button opens the sticker board; a tapped sticker reaches Bob as an animated sticker (type 11). */
    @Test
    public void stickerFromTheFaceBoardReachesTheFriend() throws Exception {
        FriendChattingActivity chat = openChat();
        Touch.tap(chat.findViewById(R.id.chatting_list_view_openFaceBtn));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        FaceBoardView board = chat.findViewById(R.id.i_faceboard);
        assertTrue(board.isFacePanelShowing());
        Touch.tap(Lists.row((RecyclerView) board.findViewById(R.id.face_group_list), 0));
        Protocal sticker = atBob(MsgType.TYPE_LOTTIE);
        assertNotNull("sticker; Bob saw " + seen, sticker);
        assertTrue(text(sticker), text(sticker).contains("lottie_default_2"));
    }

    /** Tapping the bubble of Bob's location opens the location screen with his place. */
    @Test
    public void locationBubbleOpensTheLocationScreen() throws Exception {
        bobSends(MsgType.TYPE_LOCATION, "{\"locationTitle\":\"Harbour\",\"latitude\":1.29,\"longitude\":103.85}");
        FriendChattingActivity chat = openChat();
        idleUntil(() -> chat.getMessageListAdapter().getCount() > 0);
        Touch.tap(ChatBubbles.bubble(chat.findViewById(R.id.chatting_list_view_listView), 0));
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(LocationMessageViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Harbour", ((LocationMeta) open.getSerializableExtra("extra_location_meta")).getLocationTitle());
    }

    /** Text sent while the IM link is down is kept as failed; once logged in again, the chat's auto-retry sends it to Bob. */
    @Test
    public void failedTextIsRetriedWhenTheLinkIsBack() throws Exception {
        FriendChattingActivity chat = openChat();
        AccountService.getInstance().closeSession();
        send(chat, "sent offline");
        idleUntil(() -> chat.getMessageListAdapter().getCount() > 0);
        assertEquals(Message.SendStatus.sendFaild, lastMessage(chat).getSendStatus());
        boolean[] back = {false};
        LoginHelper.login(chat, alice.uid, token, (o, a) -> back[0] = true);
        idleUntil(() -> back[0]);
        Protocal retried = await(bobIn, 1500, p -> ty(p) == 0);
        assertNotNull(retried);
        assertEquals("sent offline", text(retried));
    }

    /** A file shared from another app goes through the chooser to Bob, who receives it as a file message (type 5). */
    @Test
    public void fileSharedFromAnotherAppReachesTheChosenFriend() throws Exception {
        ShareReceiveActivity receiver = Robolectric.buildActivity(ShareReceiveActivity.class, share()).setup().get();
        Intent choose = shadowOf(receiver).getNextStartedActivity();
        assertEquals(TargetChooseActivity.class.getName(), choose.getComponent().getClassName());
        TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose).setup().get();
        choose(chooser, bob.uid);
        Protocal sent = await(bobIn, 50, p -> ty(p) == 5);
        assertNotNull(sent);
        assertTrue(text(sent), text(sent).contains("notes.txt"));
        idleUntil(chooser::isFinishing);
        assertTrue(chooser.isFinishing());
    }

    /** What another app's share sheet sends: one text file. */
    private static Intent share() throws java.io.IOException {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        java.nio.file.Files.write(file.toPath(), "shared notes".getBytes());
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /** A file shared from another app when logged out, and the user backs out of the launch screen: the share screen closes instead of loading on. */
    @Test
    public void fileSharedWhileLoggedOutClosesWhenTheLoginIsLeft() throws Exception {
        AccountService.getInstance().stopService();
        ShareReceiveActivity receiver = Robolectric.buildActivity(ShareReceiveActivity.class, share()).setup().get();
        Intent login = shadowOf(receiver).getNextStartedActivity();
        LaunchScreenActivity splash = Robolectric.buildActivity(LaunchScreenActivity.class, login).setup().get();
        splash.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
        shadowOf(receiver).receiveResult(login, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        assertTrue(receiver.isFinishing());
    }

    /** A file shared from another app when logged out: the share goes through the launch screen's auto-login with the saved wallet, then on to the chooser. */
    @Test
    public void fileSharedWhileLoggedOutGoesOnAfterTheLogin() throws Exception {
        AccountService.getInstance().stopService();
        MyApplication app = MyApplication.getInstance();
        ChatWalletHelper wallet = new ChatWalletHelper(app);
        wallet.createHDKey();
        LoginInfoStore.saveLoginInfo(app, new LoginInfoToSave("", "", wallet.currentWallet.address, null, null, null));
        app.getSharedPreferences("isFirstUse", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShareReceiveActivity receiver = Robolectric.buildActivity(ShareReceiveActivity.class, share()).setup().get();
        Intent login = shadowOf(receiver).getNextStartedActivity();
        assertEquals(LaunchScreenActivity.class.getName(), login.getComponent().getClassName());

        LaunchScreenActivity splash = Robolectric.buildActivity(LaunchScreenActivity.class, login).setup().get();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        splash.getWindow().getDecorView().draw(canvas); // the splash fades in as its window draws, then routes
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        splash.getWindow().getDecorView().draw(canvas);
        idleUntil(splash::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        assertEquals(wallet.currentWallet.address, app.getCoreManager().getLocalUserInfo().getUser_walletaddress());
        // the login's friend and group syncs end in the message sync service; they are waited for so they don't reach into the next test
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MessageSyncForegroundService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        shadowOf(receiver).receiveResult(login, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent choose = shadowOf(receiver).getNextStartedActivity();
        assertEquals(TargetChooseActivity.class.getName(), choose.getComponent().getClassName());
    }
}
