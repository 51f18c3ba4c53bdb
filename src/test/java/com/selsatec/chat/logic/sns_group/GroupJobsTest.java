/*
 * Drives the group chat screens under Robolectric against a local StandInServer: each test logs
 * users in, makes a group, then acts through the screens or through another user's client. The
 * static helpers login and group set up accounts and a synced group. imLogin opens my IM session,
 * runs the message sync service by hand and connects Bob's bare client, whose received packets
 * fill bobIn for atBob to read, while bobWrites sends as Bob. The navigation helpers walk from the
 * main screen and build each next activity from the intent the tap started. The server lives in
 * static fields shared by all tests, and the local user is whichever account was set last, so
 * tests log the other members in before me.
 */
package com.selsatec.chat.logic.sns_group;

import static com.selsatec.chat.logic.main.MainScreens.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainScreens;
import com.selsatec.chat.logic.qrcode.QRCodeGenerateActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.service.MessageSyncForegroundService;
import com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_group.GroupMessageReadDetailActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.im.dto.MsgType;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.chat.group.GroupMemberUtils;
import app.account.AccountService;
import app.im.ImClients;
import app.im.WalletLogins;
import app.ui.ChatBubbles;
import app.ui.Lists;
import app.ui.Touch;
import keystore.AndroidKeyStoreProvider;
import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import server.StandInServer;

/** Group jobs, against the server stand-in, logged in through the app's REST login. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * Started once and kept across tests in static fields, so every test shares its store of
     * users, groups, files and mutes.
     */
    private static StandInServer server;
    /**
     * The port start(0) reported; restAs and the security.server property both use it.
     */
    private static int port;

    @Before
    public void server() throws Exception {
        // Only the first test starts the server; later tests reuse it and its port.
        if (server == null) {
            server = new StandInServer();
            port = server.start(0);
        }
        // Re-set before every test, because transferOwnerOfflineClosesThePicker points this
        // property at the unreachable port 1 partway through.
        System.setProperty("security.server", "127.0.0.1:" + port);
        AndroidKeyStoreProvider.install();
    }

    /** Logs a wallet in (REST 1013, as LoginHelper.LoginTask posts it) and makes it the local user. */
    static UserEntity login(String wallet) {
        // Only the wallet address, device info and OS type are filled in; the server's reply
        // carries the account under "authed_info".
        LoginInfo2 info = new LoginInfo2();
        info.setUser_walletaddress(wallet);
        info.setDeviceInfo("robolectric");
        info.setOsType("Android");
        // The reply is the raw JSON string in the call's return value; authed_info is parsed with
        // the escaped-entity parser.
        String reply = (String) HttpRestHelper.login(info).getReturnValue();
        UserEntity user = HttpRestHelper.parseUserEntityEscaped(JSON.parseObject(reply).getString("authed_info"));
        // Each call replaces the local user, so the last login wins; tests therefore log the other
        // members in first and me last.
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(user);
        return user;
    }

    /** A group the local user owns with the given members (REST 1016-24-7), synced as the IM login syncs it. */
    static GroupEntity group(UserEntity owner, UserEntity... members) {
        // Members carry only uid and nickname; the owner is passed separately to createGroup and
        // is not in this list.
        ArrayList<GroupMemberEntity> list = new ArrayList<>();
        for (UserEntity m : members) {
            GroupMemberEntity e = new GroupMemberEntity();
            e.setUser_uid(m.getUser_uid());
            e.setNickname(m.getNickname());
            list.add(e);
        }
        // The group entity is parsed from the createGroup reply, which includes the id, name and
        // the key pair that tests use to encrypt and decrypt bodies.
        GroupEntity g = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.createGroup(owner.getUser_uid(), owner.getNickname(), list).getReturnValue());
        // Syncs as the current local user, so the owner must be the local user here; the assertion
        // fails the test if the sync reports false.
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(RuntimeEnvironment.getApplication()));
        return g;
    }

    /**
     * Polls up to 400 times, 50 ms apart (about 20 s), and idles the main looper each pass so
     * posted UI work can make the condition true. The final assert checks the condition once more
     * and fails if it still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Bob's IM connection. It is null unless imLogin ran, which tearDown uses to decide whether
     * there are IM sessions to end.
     */
    private LocalSocketProvider bobDevice;
    /**
     * Filled by Bob's client with every packet he receives. JUnit makes a new test instance per
     * test, so each test starts with an empty queue.
     */
    private final BlockingQueue<Protocal> bobIn = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws InterruptedException {
        // Cleared after every test so the next test starts without this property.
        System.clearProperty("camera.frame");
        // the screens' background tasks end before the next test starts
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); )
            Thread.sleep(20);
        // Tests that never called imLogin have no IM sessions to close.
        if (bobDevice == null) return;
        // My app-side IM service is stopped before Bob's socket is closed.
        AccountService.getInstance().stopService();
        bobDevice.close();
    }

    /** I log in through the app's IM login (as after the wallet login); Bob's bare IM client collects what he receives. */
    private void imLogin(UserEntity me, UserEntity bob) throws Exception {
        // the stand-in answers at once, sometimes before the login task hands on its observer: then only the session tells
        assertTrue(ImClients.appLogin(Robolectric.buildActivity(Activity.class).setup().get(), me.getUser_uid(), me.getToken(),
                () -> AccountService.getInstance().isOnline()));
        // the system starts the sync service the login asks for; the sync makes the account's chat table
        Intent sync = null;
        // getNextStartedService consumes intents, so intents for other services are passed over
        // until the sync service shows up, within about 20 s.
        for (int i = 0; i < 400 && sync == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(MessageSyncForegroundService.class.getName())) sync = next;
        }
        assertNotNull(sync);
        // Robolectric only records started services, so the test builds the sync service itself
        // from the captured intent and delivers one start command (flags 0, startId 1).
        Robolectric.buildService(MessageSyncForegroundService.class, sync).create().startCommand(0, 1);
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Done once no sync is running and my uid's chat table exists. The database is closed in
        // finally so that each poll releases its handle, whether the check returns or throws.
        await(() -> {
            if (MessageSyncHelper.isSyncRunning()) return false;
            try {
                return DatabaseManager.tableExists(db.getDatabase(false), me.getUser_uid());
            } finally {
                db.close();
            }
        });
        // Bob connects only after my sync has finished, so his received packets start arriving in
        // bobIn from this point.
        bobDevice = ImClients.logIn(bob.getUser_uid(), bob.getToken(), bobIn);
    }

    /** The body of the next group message of type ty that Bob receives, with the packet's fingerprint as "fp". */
    private JSONObject atBob(int ty) throws Exception {
        // Reads for up to 20 s, 20 ms per poll, idling the main looper so my app keeps sending.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Protocal p = bobIn.poll(20, TimeUnit.MILLISECONDS);
            // Packets of another typeu or another "ty" are taken off the queue and dropped. A call
            // waiting for a text therefore also discards an earlier read receipt or typing notice,
            // so tests must await packets in the order they are sent.
            if (p != null && p.getTypeu() == UserProtocalsType.MT45_OF_GROUP$CHAT$MSG_SERVER$TO$B && JSON.parseObject(p.getDataContent()).getIntValue("ty") == ty)
                return JSON.parseObject(p.getDataContent()).fluentPut("fp", p.getFp());
        }
        // Reached only when the 20 s pass without a matching packet.
        throw new AssertionError("no group message of type " + ty + " at Bob");
    }

    /** Bob's client writes to the group as the app does: typeu 44 to the server, the body's parentFp its fingerprint (returned); m is encrypted with the group's public key, plain in the world chat. */
    private String bobWrites(UserEntity bob, String gid, int ty, String m) {
        // A fresh fingerprint, used both as the packet's fp and as the body's parentFp, so later
        // edits or reads can refer back to this message.
        String fp = Protocal.genFingerPrint();
        MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(ty, bob.getUser_uid(), bob.getNickname(), gid, m, fp, null);
        // The body goes out as Gson JSON inside a common-data packet from Bob's uid to "0".
        Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, new com.google.gson.Gson().toJson(body), bob.getUser_uid(), "0");
        // Marks the packet as a group message from a client to the server; Bob receives group
        // traffic as MT45, which atBob filters on.
        p.setTypeu(UserProtocalsType.MT44_OF_GROUP$CHAT$MSG_A$TO$SERVER);
        p.setFp(fp);
        bobDevice.send(p);
        return fp;
    }

    /** Another user's own client asks the group service (REST 1016-24-action) with that user's token. */
    private static void restAs(UserEntity user, int action, JSONObject newData) throws Exception {
        // The envelope names the group service with processorId 1016 and jobDispatchId 24, plus
        // the action; newData is nested as a JSON string, not an object.
        JSONObject request = new JSONObject().fluentPut("processorId", 1016).fluentPut("jobDispatchId", 24).fluentPut("actionId", action)
                .fluentPut("token", user.getToken()).fluentPut("newData", newData.toJSONString());
        // Posted straight to the server with the given user's token, whoever the app's local user
        // is, so another member can act while my app is running.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/rest_post").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(request.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The test fails unless the reply's "success" flag is true.
        assertTrue(JSON.parseObject(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getBooleanValue("success"));
    }

    /** What the view with the given id starts when clicked on the screen. */
    private static Intent click(Activity screen, int id) {
        return click(screen, screen.findViewById(id));
    }

    private static Intent click(Activity screen, View view) {
        // Drains activities started earlier, so the one checked below is the one this tap started.
        while (Shadows.shadowOf(screen).getNextStartedActivity() != null) { }
        Touch.tap(view);
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        // Fails if the tap started nothing.
        assertNotNull(next);
        return next;
    }

    /** From the main screen: the contacts tab, then its "Groups" header opens my groups. */
    private static GroupsActivity groupsPage() throws Exception {
        // Walks the real path: main screen, the contacts tab, then the header row.
        MainActivity main = mainScreen();
        Touch.tap(main.findViewById(R.id.main_tab_contacts));
        RecyclerView contacts = main.findViewById(R.id.usersRecyclerView);
        // the headers are there at once; the list shows (the loading view gives way) when the friend list arrives
        await(() -> contacts.isShown() && contacts.getAdapter() != null && contacts.getAdapter().getItemCount() >= 3);
        // Clears earlier starts so the intent read below comes from tapping the header.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) { }
        Touch.tap(Lists.row(contacts, 1));
        return Robolectric.buildActivity(GroupsActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** From the main screen to my groups, where the group's row (under its name) opens its chat. */
    private static GroupChattingActivity openFromMainScreen(GroupEntity g) throws Exception {
        GroupsActivity page = groupsPage();
        RecyclerView list = page.findViewById(R.id.groupchat_groups_list_listView);
        // Expects exactly one row, so the local user must belong to this group only.
        await(() -> list.getChildCount() == 1);
        assertEquals(g.getG_name(), ((TextView) list.getChildAt(0).findViewById(R.id.groupchat_groups_list_item_nameView)).getText().toString());
        Touch.tap(Lists.row(list, 0));
        Intent chat = Shadows.shadowOf(page).getNextStartedActivity();
        // The first chat argument of the started intent must be this group's id before the chat is
        // built from it.
        assertEquals(g.getG_id(), ActivityIntents.parseGroupChattingArgs(chat).get(0));
        return Robolectric.buildActivity(GroupChattingActivity.class, chat).setup().get();
    }

    /** The group chat's title avatar opens the group's settings. */
    private static GroupInfoActivity groupSettings(GroupChattingActivity chat) {
        // click fails unless tapping the title's right button starts an activity; that intent
        // becomes the settings page.
        return Robolectric.buildActivity(GroupInfoActivity.class, click(chat, R.id.widget_title_right_viewGroupInfoBtn)).setup().get();
    }

    /**
     * Bob's message waits; the group chat opened from the main screen shows it and tells him it was read; typing is
     * announced, "@" picks Bob, the text reaches him with the mention; an edit follows it.
     */
    @Test
    public void groupTextWithMentionAndEditReachesTheMember() throws Exception {
        UserEntity bob = login("0xf42000000000000000000000000000000000f42b");
        UserEntity me = WalletLogins.login(server, "0xf42000000000000000000000000000000000f42a");
        GroupEntity g = group(me, bob);
        imLogin(me, bob);
        // Group text bodies are encrypted with the group's public key; the tests decrypt Bob's
        // copies with its private key.
        bobWrites(bob, g.getG_id(), 0, RSAEncryptionHelper.encryptMessage("anyone hungry?", g.getPublicKey()));
        // The group's alarm appearing shows that Bob's message has reached my app before the chat
        // is opened.
        await(() -> MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GROUP, g.getG_id()) != null);
        GroupChattingActivity chat = openFromMainScreen(g);
        android.widget.Adapter adapter = ((ListView) chat.findViewById(R.id.multi_chatting_list_view_listView)).getAdapter();
        // The chat loads the waiting message as its only bubble.
        await(() -> adapter.getCount() == 1);
        assertEquals("anyone hungry?", ((Message) adapter.getItem(0)).getText());
        // Advances the main looper's clock by 5.1 s before the read receipt is expected at Bob.
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        // The receipt's "f" field carries my uid as the reader.
        assertEquals(me.getUser_uid(), atBob(MsgType.TYPE_READ).getString("f"));
        EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
        // Typing "@" both announces typing to the group and starts the member chooser, which is
        // read from the started activities below.
        input.setText("@");
        // Consumes the typing notice; atBob would also have dropped it while waiting for the text.
        atBob(MsgType.TYPE_TYPING);
        Intent choose = Shadows.shadowOf(chat).getNextStartedActivity();
        TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose).setup().get();
        RecyclerView members = chooser.findViewById(R.id.target_choose_list_listView);
        await(() -> members.getAdapter().getItemCount() > 0);
        // Selects every row whose shown name equals Bob's nickname.
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            View row = Lists.row(members, i);
            if (bob.getNickname().equals(((TextView) row.findViewById(R.id.target_choose_list_item_nameView)).getText().toString()))
                Touch.tap(row);
        }
        Touch.tap(chooser.getTitleBar().getRightGeneralButton());
        // The chooser's result is handed back to the chat by hand, as Robolectric does not return
        // it.
        Shadows.shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        // Appended after the inserted mention, so with nickname N the input reads "@N lunch?",
        // which the next assert expects.
        input.append("lunch?");
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_sendBtn));
        JSONObject text = atBob(MsgType.TYPE_TEXT);
        assertEquals("@" + bob.getNickname() + " lunch?", RSAEncryptionHelper.decryptMessage(text.getString("m"), g.getPrivateKey()));
        // The mention also travels as uids in the "at" array; Bob's uid is its first entry.
        assertEquals(bob.getUser_uid(), text.getJSONArray("at").getString(0));

        // Waits until the last bubble is my outgoing text, which the edit menu acts on.
        await(() -> adapter.getCount() > 1 && ((Message) adapter.getItem(adapter.getCount() - 1)).isOutgoing());
        ChatBubbles.fromMenu(ChatBubbles.last(chat.findViewById(R.id.multi_chatting_list_view_listView)), R.string.chat_menu_edit);
        input.setText("lunch at noon?");
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_sendBtn));
        String edit = RSAEncryptionHelper.decryptMessage(atBob(MsgType.TYPE_EDIT).getString("m"), g.getPrivateKey());
        // The edit body must contain both the new text and the original message's fingerprint,
        // which ties it to the message it replaces.
        assertTrue(edit, edit.contains("lunch at noon?") && edit.contains(text.getString("fp")));
    }

    /** Five texts sent within six seconds prohibit sending: the countdown shows and a sixth text stays unsent until it ends. */
    @Test
    public void rapidTextsProhibitSendingUntilTheCountdownEnds() throws Exception {
        UserEntity bob = login("0xf49000000000000000000000000000000000f49b");
        UserEntity me = WalletLogins.login(server, "0xf49000000000000000000000000000000000f49a");
        GroupEntity g = group(me, bob);
        imLogin(me, bob);
        GroupChattingActivity chat = openFromMainScreen(g);
        EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
        TextView countdown = chat.findViewById(R.id.multi_chatting_list_view_prohibitText);
        // Each send waits for Bob to receive it and for the input to clear, so all five are
        // accepted before the limit is checked.
        for (int i = 1; i <= 5; i++) {
            input.setText("hi " + i);
            Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_sendBtn));
            atBob(MsgType.TYPE_TEXT);
            await(() -> input.getText().length() == 0);
        }
        // After the fifth text the countdown view is visible.
        assertTrue(countdown.isShown());
        input.setText("hi 6");
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_sendBtn));
        // The sixth send is refused: its text stays in the input.
        assertEquals("hi 6", input.getText().toString());
        // Advancing 30 s of looper time lets the countdown finish.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(!countdown.isShown());
        // The same text is sent once the countdown has ended.
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_sendBtn));
        assertEquals("hi 6", RSAEncryptionHelper.decryptMessage(atBob(MsgType.TYPE_TEXT).getString("m"), g.getPrivateKey()));
    }

    /** Bob edits his message that the group's row in the chats tab shows; the row shows the edited text. */
    @Test
    public void memberEditOfTheLastMessageShowsInTheChatsTab() throws Exception {
        UserEntity bob = login("0xf42000000000000000000000000000000000f42f");
        UserEntity me = WalletLogins.login(server, "0xf42000000000000000000000000000000000f42e");
        GroupEntity g = group(me, bob);
        imLogin(me, bob);
        // The original message's fingerprint is kept so the edit can name the message it replaces.
        String fp = bobWrites(bob, g.getG_id(), 0, RSAEncryptionHelper.encryptMessage("anyone hungry?", g.getPublicKey()));
        await(() -> MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GROUP, g.getG_id()) != null);
        // The edit body (new text, Bob's nickname, uid and the original fingerprint) goes out as
        // Gson JSON, encrypted like any group body and sent as its own message.
        String edit = new com.google.gson.Gson().toJson(new EditMessageData("anyone for pizza?", bob.getNickname(), bob.getUser_uid(), fp));
        bobWrites(bob, g.getG_id(), 92, RSAEncryptionHelper.encryptMessage(edit, g.getPublicKey()));
        ListView rows = mainScreen().findViewById(R.id.main_alarms_listView);
        // Waits until the group's only row no longer ends with the original text, so the assert
        // below sees the row after the edit.
        await(() -> rows.getCount() == 1 && !((TextView) Lists.row(rows, 0).findViewById(R.id.main_alarms_item_msgView)).getText().toString().endsWith("anyone hungry?"));
        // The row shows the sender's nickname, a colon and the edited text.
        assertEquals(bob.getNickname() + ": anyone for pizza?", ((TextView) Lists.row(rows, 0).findViewById(R.id.main_alarms_item_msgView)).getText().toString());
    }

    /** Bob's message comes before my group list holds the group; once the list is synced, the group chat opened from the main screen shows it. */
    @Test
    public void groupMessageBeforeTheGroupListWaitsForIt() throws Exception {
        UserEntity bob = login("0xf50000000000000000000000000000000000f50b");
        UserEntity me = WalletLogins.login(server, "0xf50000000000000000000000000000000000f50a");
        GroupEntity g = group(me, bob);
        imLogin(me, bob);
        // Drops the group locally after my login, so Bob's message arrives while my list lacks its
        // group.
        MyApplication.getInstance().getCoreManager().getGroupsProvider().removeGroup(g.getG_id()); // as before the login's group sync ends
        bobWrites(bob, g.getG_id(), 0, RSAEncryptionHelper.encryptMessage("anyone hungry?", g.getPublicKey()));
        // One second of pumping (20 passes of 50 ms) lets the message reach my app while the group
        // is still missing.
        for (int i = 0; i < 20; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); } // it reaches me and waits for its group
        // Restores the group through a background sync; opening it below then shows the message
        // that waited.
        MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsInBackground(RuntimeEnvironment.getApplication(), null);
        GroupChattingActivity chat = openFromMainScreen(g);
        android.widget.Adapter adapter = ((ListView) chat.findViewById(R.id.multi_chatting_list_view_listView)).getAdapter();
        await(() -> adapter.getCount() == 1);
        assertEquals("anyone hungry?", ((Message) adapter.getItem(0)).getText());
    }

    /** Bob's world-chat message shows in the conversation list's world row; the row opens the world chat, whose text reaches Bob; the tone toggle is kept. */
    @Test
    public void worldChatFromTheConversationList() throws Exception {
        UserEntity bob = login("0xf47000000000000000000000000000000000f47b");
        UserEntity me = WalletLogins.login(server, "0xf47000000000000000000000000000000000f47a");
        imLogin(me, bob);
        MainActivity main = mainScreen();
        // "-1" is the world chat's id; its body is sent as plain text, with no group key.
        bobWrites(bob, "-1", MsgType.TYPE_TEXT, "hello world");
        TextView latest = main.findViewById(R.id.main_alarms_bbs_message_alarm_msgView);
        // The conversation list's world row shows "nickname: text" for the latest message.
        await(() -> latest.getText().toString().equals(bob.getNickname() + ": hello world"));
        // Clears earlier starts so the intent read below comes from tapping the world row.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) { }
        Touch.tap(main.findViewById(R.id.main_alarms_bbs_layout));
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        android.widget.Adapter adapter = ((ListView) chat.findViewById(R.id.multi_chatting_list_view_listView)).getAdapter();
        await(() -> adapter.getCount() == 1);
        assertEquals("hello world", ((Message) adapter.getItem(0)).getText());
        ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText("hi all");
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_sendBtn));
        JSONObject text = atBob(MsgType.TYPE_TEXT);
        // My reply to the world chat carries "-1" as its target and plain text in "m".
        assertEquals("-1", text.getString("t"));
        assertEquals("hi all", text.getString("m"));
        ((android.widget.CheckBox) chat.findViewById(R.id.multi_chatting_list_view_silenceBtn)).setChecked(false);
        assertTrue(com.selsatec.chat.utils.LoginInfoStore.isMsgToneClosed(chat, "-1"));
    }

    /**
     * With the group chat open, the owner renames the group (the title, the group and a system bubble follow), invites Carol
     * (a system bubble, the member count follows), then removes me (the chat closes, the group is gone).
     */
    @Test
    public void groupEventsReachTheOpenChat() throws Exception {
        UserEntity carol = login("0xf48000000000000000000000000000000000f48c");
        UserEntity owner = login("0xf48000000000000000000000000000000000f48b");
        UserEntity me = WalletLogins.login(server, "0xf48000000000000000000000000000000000f48a");
        // The owner must be the local user while group() creates and syncs the group, since the
        // sync runs as the local user.
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(owner); // the owner makes the group on his phone
        GroupEntity g = group(owner, me);
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(me);
        // Here the owner's client plays Bob's part in imLogin, so the owner's IM connection is
        // open.
        imLogin(me, owner);
        GroupChattingActivity chat = openFromMainScreen(g);
        android.widget.Adapter adapter = ((ListView) chat.findViewById(R.id.multi_chatting_list_view_listView)).getAdapter();
        // Lets the opened chat settle so the count taken below includes everything already shown.
        ShadowLooper.idleMainLooper();
        // Action 8 renames the group as the owner.
        restAs(owner, 8, new JSONObject().fluentPut("gid", g.getG_id()).fluentPut("group_name", "Night shift").fluentPut("modify_by_nickname", owner.getNickname()));
        TextView title = chat.findViewById(R.id.multi_chatting_list_view_titileView);
        // Later bubbles are counted from here: the rename adds one, the invite another.
        int before = adapter.getCount();
        await(() -> title.getText().toString().equals("Night shift") && adapter.getCount() == before + 1);
        // The rename's system bubble reads "owner's nickname → new name".
        assertEquals(owner.getNickname() + " → Night shift", ((Message) adapter.getItem(before)).getText());
        assertEquals("Night shift", MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(g.getG_id()).getG_name());

        // Action 24 invites Carol; "members" is a JSON array of [gid, uid, nickname] triples, sent
        // as a string.
        restAs(owner, 24, new JSONObject().fluentPut("src_from", "0").fluentPut("invite_uid", owner.getUser_uid()).fluentPut("invite_to_gid", g.getG_id())
                .fluentPut("members", "[[\"" + g.getG_id() + "\",\"" + carol.getUser_uid() + "\",\"" + carol.getNickname() + "\"]]"));
        await(() -> adapter.getCount() == before + 2);
        assertEquals(java.text.MessageFormat.format(chat.getString(R.string.group_invited_members), owner.getNickname(), carol.getNickname()),
                ((Message) adapter.getItem(before + 1)).getText());
        // The member count is a string; owner, me and Carol make "3".
        assertEquals("3", MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(g.getG_id()).getG_member_count());

        // Action 23 removes me: one triple with my uid and an empty nickname.
        restAs(owner, 23, new JSONObject().fluentPut("gid", g.getG_id()).fluentPut("members", "[[\"" + g.getG_id() + "\",\"" + me.getUser_uid() + "\",\"\"]]"));
        // Being removed closes my open chat, and the group drops out of my local list.
        await(chat::isFinishing);
        assertNull(MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(g.getG_id()));
    }

    /** A file in the group chat: a file picked from the group chat's plus menu is uploaded and its message (type 5) reaches the member. */
    @Test
    public void fileSentInTheGroupChatReachesTheMember() throws Exception {
        UserEntity bob = login("0xf42000000000000000000000000000000000f42d");
        UserEntity me = WalletLogins.login(server, "0xf42000000000000000000000000000000000f42c");
        GroupEntity g = group(me, bob);
        imLogin(me, bob);
        GroupChattingActivity chat = openFromMainScreen(g);
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_plusBtn));
        // Gives the plus panel 100 ms of looper time to show its function grid.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The grid item at position 4 must open LFilePickerActivity, which the next assert checks.
        Lists.tapItem((android.widget.GridView) chat.findViewById(R.id.chat_functions_grid), 4);
        Intent pick = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(com.leon.lfilepickerlibrary.LFilePickerActivity.class.getName(), pick.getComponent().getClassName());
        java.io.File file = new java.io.File(chat.getCacheDir(), "minutes.txt");
        java.nio.file.Files.write(file.toPath(), "group minutes".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The picker's result is handed back by hand, with the chosen path under "paths".
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", new ArrayList<>(java.util.List.of(file.getPath()))));
        JSONObject meta = JSON.parseObject(RSAEncryptionHelper.decryptMessage(atBob(MsgType.TYPE_FILE).getString("m"), g.getPrivateKey()));
        // The upload is found in the server's store under "ChatFile/" plus the fileName from the
        // decrypted message, and must hold the file's exact bytes.
        assertEquals("group minutes", new String(server.store.objects.get("ChatFile/" + meta.getString("fileName")), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Hold-to-talk in the group chat: held for two seconds and let go, the voice goes to S3 ChatVoice/ and reaches the member as a voice message (type 2). */
    @Test
    @org.robolectric.annotation.Config(shadows = app.voice.MediaJobsTest.Microphone.class)
    public void voiceHeldToTalkInTheGroupChatReachesTheMember() throws Exception {
        UserEntity bob = login("0xc10000000000000000000000000000000000c10b");
        UserEntity me = WalletLogins.login(server, "0xc10000000000000000000000000000000000c10a");
        GroupEntity g = group(me, bob);
        imLogin(me, bob);
        GroupChattingActivity chat = openFromMainScreen(g);
        // Recording needs RECORD_AUDIO, granted here before the button is pressed.
        Shadows.shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        View talk = Touch.reachable(chat.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn));
        long down = android.os.SystemClock.uptimeMillis();
        // The press is a raw ACTION_DOWN at (10, 10) inside the button.
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 100 passes, each 10 ms real sleep plus 20 ms of looper time, make 2000 ms of looper time
        // held down while the background recorder runs.
        for (int i = 0; i < 100; i++) { // two seconds of talking; the recorder starts in the background
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The release uses the same downTime as the press and the current uptime as its event
        // time.
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        String voice = RSAEncryptionHelper.decryptMessage(atBob(MsgType.TYPE_VOICE).getString("m"), g.getPrivateKey());
        // The stored file's name is resolved from the decrypted voice body and looked up under
        // "ChatVoice/".
        String name = com.selsatec.chat.logic.chat_root.model.VoiceMeta.resolveFileName(voice);
        assertEquals(4000, server.store.objects.get("ChatVoice/" + name).length);
    }

    /** Forwarding in the group chat: Bob's sticker, forwarded from its bubble's menu to this group, goes out as my own new sticker. */
    @Test
    public void stickerForwardedToTheGroupIsSentAsANewMessage() throws Exception {
        UserEntity bob = login("0xf31000000000000000000000000000000000f31b");
        UserEntity me = WalletLogins.login(server, "0xf31000000000000000000000000000000000f31a");
        GroupEntity g = group(me, bob);
        imLogin(me, bob);
        // A Lottie sticker body, encrypted with the group's key like other group bodies.
        String sticker = new com.google.gson.Gson().toJson(new com.selsatec.chat.logic.chat_root.model.LottieMeta("smile", "lottie_default_2"));
        bobWrites(bob, g.getG_id(), 11, RSAEncryptionHelper.encryptMessage(sticker, g.getPublicKey()));
        await(() -> MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GROUP, g.getG_id()) != null);
        GroupChattingActivity chat = openFromMainScreen(g);
        ListView bubbles = chat.findViewById(R.id.multi_chatting_list_view_listView);
        await(() -> bubbles.getAdapter().getCount() == 1);
        // The original's fingerprint; the forward must carry a different one.
        String fp = ((Message) bubbles.getAdapter().getItem(0)).getFingerPrintOfProtocal();
        ChatBubbles.fromMenu(ChatBubbles.last(bubbles), R.string.chat_menu_forward);
        Intent choose = Shadows.shadowOf(chat).getNextStartedActivity();
        TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose).setup().get();
        // Switches the chooser to its groups list.
        Touch.tap(chooser.findViewById(R.id.target_choose_list_view_groupsRb));
        RecyclerView rows = chooser.findViewById(R.id.target_choose_list_listView);
        // the recent chats load first and list the group too; the groups list shows its id
        await(() -> rows.getAdapter().getItemCount() == 1
                && ((TextView) Lists.row(rows, 0).findViewById(R.id.target_choose_list_item_idView)).getText().toString().endsWith(g.getG_id()));
        Touch.tap(Lists.row(rows, 0).findViewById(R.id.target_choose_list_item_contentLL));
        Touch.tap(chooser.getTitleBar().getRightGeneralButton());
        // The chooser's result is passed back to the chat by hand, as in the mention test.
        Shadows.shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        JSONObject copy = atBob(MsgType.TYPE_LOTTIE);
        assertTrue(RSAEncryptionHelper.decryptMessage(copy.getString("m"), g.getPrivateKey()).contains("lottie_default_2"));
        // A different fingerprint shows the forward went out as a new message, not a resend of
        // Bob's.
        assertTrue(!fp.equals(copy.getString("fp")));
        // My copy shows as a second, outgoing bubble.
        await(() -> bubbles.getAdapter().getCount() == 2 && ((Message) bubbles.getAdapter().getItem(1)).isOutgoing());
    }

    /** From the main screen, my groups list the group the server holds for me under its name; its row opens the group chat. */
    @Test
    public void browseMyGroups() throws Exception {
        UserEntity friend = login("0xf40000000000000000000000000000000000f40b");
        UserEntity me = login("0xf40000000000000000000000000000000000f40a");
        GroupEntity g = group(me, friend);
        // No IM login here: the REST logins and the group sync are enough to list and open the
        // group.
        GroupChattingActivity chat = openFromMainScreen(g);
        assertEquals(g.getG_name(), ((TextView) chat.findViewById(R.id.multi_chatting_list_view_titileView)).getText().toString());
    }

    /** My message in the group chat; a's read receipt arrives, b's doesn't: its read mark opens a under "read", b under "unread". */
    @Test
    public void whoReadAGroupMessage() throws Exception {
        UserEntity a = login("0xf46000000000000000000000000000000000f46a");
        UserEntity b = login("0xf46000000000000000000000000000000000f46b");
        UserEntity me = WalletLogins.login(server, "0xf46000000000000000000000000000000000f46c");
        // Three members besides me; a's client plays Bob's part below.
        GroupEntity g = group(me, a, b);
        imLogin(me, a);
        GroupChattingActivity chat = openFromMainScreen(g);
        ListView messages = chat.findViewById(R.id.multi_chatting_list_view_listView);
        ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText("who read this?");
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_sendBtn));
        // Waits for my text at a before a's read receipt is written.
        atBob(MsgType.TYPE_TEXT);
        // The send date and fingerprint are read only once the message has left the sending state.
        await(() -> messages.getAdapter().getCount() == 1 && ((Message) messages.getAdapter().getItem(0)).getSendStatus() != Message.SendStatus.sending);
        Message sent = (Message) messages.getAdapter().getItem(0);
        // a reports the read with the message's date and fingerprint; the body is encrypted with
        // the group's public key.
        bobWrites(a, g.getG_id(), 94, RSAEncryptionHelper.encryptMessage(
                JSON.toJSONString(new com.selsatec.chat.logic.chat_root.model.ReadMessageData(sent.getDate(), sent.getFingerPrintOfProtocal(), 2)), g.getPublicKey()));
        // Waits until exactly one member is on the read side for this message's date.
        await(() -> GroupMemberUtils.splitMembersByReadState(chat, g.getG_id(), sent.getDate()).first.size() == 1);
        View row = Lists.row(messages, 0);
        // A bubble has three read-mark views; only the one that is shown is tapped.
        View readMark = java.util.stream.Stream.of(R.id.ev_is_read_tv, R.id.ev_is_read_tv_horizontal, R.id.ev_is_read_tv_vertical)
                .<View>map(row::findViewById).filter(View::isShown).findFirst().get(); // the one the bubble shows
        Activity page = Robolectric.buildActivity(GroupMessageReadDetailActivity.class, click(chat, readMark)).setup().get();
        TextView read = page.findViewById(R.id.group_message_read_detail_tab_read);
        TextView unread = page.findViewById(R.id.group_message_read_detail_tab_unread);
        // Of the three members, a has read and b has not; the tabs show one each, so I, the
        // sender, am counted in neither.
        await(() -> read.getText().toString().equals("Read (1)"));
        assertEquals("Unread (1)", unread.getText().toString());
    }

    /** The owner renames the group in its settings, reached from its chat, and mutes it; the server holds the new name and the mute. Quitting closes the chat. */
    @Test
    public void renameGroupInSettings() throws Exception {
        UserEntity friend = login("0xf44000000000000000000000000000000000f44b");
        UserEntity me = login("0xf44000000000000000000000000000000000f44a");
        GroupEntity g = group(me, friend);
        GroupChattingActivity chat = openFromMainScreen(g);
        GroupInfoActivity page = groupSettings(chat);
        Touch.tap(page.findViewById(R.id.group_info_name_row));
        // Tapping the name row opens an edit dialog; its input takes the new name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_info_edit_input)).setText("Night shift");
        Touch.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        TextView name = page.findViewById(R.id.group_info_name);
        await(() -> name.getText().toString().equals("Night shift"));
        // The server's group info, queried as me, must hold the new name.
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(g.getG_id(), me.getUser_uid()).getReturnValue());
        assertEquals("Night shift", onServer.getG_name());
        Touch.tap(page.findViewById(R.id.group_info_mute));
        // The mute reaches the server's store, with value 1 under my uid.
        await(() -> server.store.groupMutes.containsKey(g.getG_id()));
        assertEquals(Integer.valueOf(1), server.store.groupMutes.get(g.getG_id()).get(me.getUser_uid()));

        Touch.tap(page.findViewById(R.id.group_info_quit));
        Touch.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(page::isFinishing);
        // The settings page's result code is passed back to the chat by hand; receiving it closes
        // the chat.
        Shadows.shadowOf(chat).receiveResult(page.getIntent(), Shadows.shadowOf(page).getResultCode(), null);
        assertTrue(chat.isFinishing());
    }

    /** The owner shows the group's QR card from its settings; I scan it from the main screen, join, and the group chat opens. */
    @Test
    public void joinGroupByQrCode() throws Exception {
        UserEntity owner = login("0xf45000000000000000000000000000000000f45a");
        // A group with no members but its owner.
        GroupEntity g = group(owner);
        // The QR card is reached through the owner's chat and its settings.
        Activity card = Robolectric.buildActivity(QRCodeGenerateActivity.class, click(groupSettings(openFromMainScreen(g)), R.id.group_info_qrcode)).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable()).getBitmap();
        // Logging me in makes me the local user; the sync below runs as me, who is not yet in the
        // group.
        UserEntity me = login("0xf45000000000000000000000000000000000f45b");
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(RuntimeEnvironment.getApplication()));
        // The scanned bitmap leads to the join page.
        Activity page = Robolectric.buildActivity(JoinGroupActivity.class, MainScreens.scanned(code)).setup().get();
        TextView name = page.findViewById(R.id.groupchat_join_group_nameView);
        await(() -> g.getG_name().equals(name.getText().toString()));
        assertEquals("1 members", ((TextView) page.findViewById(R.id.groupchat_join_group_descView)).getText().toString());
        Touch.tap(page.findViewById(R.id.groupchat_join_group_okBtn));
        await(page::isFinishing);
        // Joining starts this group's chat and adds the group to my local list.
        Intent chat = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(g.getG_id(), ActivityIntents.parseGroupChattingArgs(chat).get(0));
        assertNotNull(MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(g.getG_id()));
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(g.getG_id(), me.getUser_uid()).getReturnValue());
        // The server now counts the owner and me.
        assertEquals("2", onServer.getG_member_count());
    }

    /** The owner picks a member in the member list of the group's settings and removes them; the server's group loses them. */
    @Test
    public void ownerRemovesAMember() throws Exception {
        UserEntity a = login("0xf43000000000000000000000000000000000f43a");
        UserEntity b = login("0xf43000000000000000000000000000000000f43b");
        UserEntity me = login("0xf43000000000000000000000000000000000f43c");
        GroupEntity g = group(me, a, b);
        GroupMemberActivity page = Robolectric.buildActivity(GroupMemberActivity.class,
                click(groupSettings(openFromMainScreen(g)), R.id.group_info_members_row)).setup().get();
        ListView list = page.findViewById(R.id.groupchat_groupmember_list_listView);
        // Three rows: me, a and b.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            View row = Lists.row(list, i);
            TextView name = row.findViewById(R.id.groupchat_groupmember_list_item_nameView);
            // Only a's row is picked; the title button then removes the picked member.
            if (name.getText().toString().equals(a.getNickname()))
                Touch.tap(row.findViewById(R.id.groupchat_groupmember_list_item_contentLL));
        }
        Touch.tap(page.getTitleBar().getRightGeneralButton());
        await(page::isFinishing);
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(g.getG_id(), me.getUser_uid()).getReturnValue());
        // Three members less a leaves "2".
        assertEquals("2", onServer.getG_member_count());
    }

    /** The owner opens "transfer ownership" in the group's settings while the server can't be reached: the picker closes, the app doesn't crash. */
    @Test
    public void transferOwnerOfflineClosesThePicker() throws Exception {
        UserEntity a = login("0xe65000000000000000000000000000000000e65a");
        UserEntity me = login("0xe65000000000000000000000000000000000e65b");
        GroupEntity g = group(me, a);
        // The transfer intent is captured while the server is reachable.
        Intent transfer = click(groupSettings(openFromMainScreen(g)), R.id.group_info_transfer);
        // Points the app at port 1 so the picker's load fails; @Before sets the real port again
        // for the next test.
        System.setProperty("security.server", "127.0.0.1:1");
        GroupMemberActivity page = Robolectric.buildActivity(GroupMemberActivity.class, transfer).setup().get();
        await(page::isFinishing);
    }

    /** "+" on my (empty) groups page, reached from the main screen, opens the friend picker; a chosen friend and I make a new group, whose chat opens. */
    @Test
    public void createGroupFromChosenFriends() throws Exception {
        UserEntity friend = login("0xf41000000000000000000000000000000000f41b");
        UserEntity me = login("0xf41000000000000000000000000000000000f41a");
        // we are friends (the friend request job); the IM login loads the roster
        server.store.friends.computeIfAbsent(me.getUser_uid(), k -> new java.util.HashMap<>()).put(friend.getUser_uid(), "");
        server.store.friends.computeIfAbsent(friend.getUser_uid(), k -> new java.util.HashMap<>()).put(me.getUser_uid(), "");
        // Both lists are loaded before the groups page opens; the assertions fail the test if
        // either refresh reports false.
        assertTrue(MyApplication.getInstance().getCoreManager().getFriendsListProvider().refreshFriendsFromServer(RuntimeEnvironment.getApplication()));
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(RuntimeEnvironment.getApplication()));
        GroupsActivity groups = groupsPage();
        // The add button is tapped only once my (empty) groups have loaded and it shows.
        await(() -> groups.findViewById(R.id.groupchat_groups_list_view_addGroupLL).isShown()); // shown once my groups are loaded
        Touch.tap(groups.findViewById(R.id.groupchat_groups_list_view_addGroupLL));
        Intent pick = Shadows.shadowOf(groups).getNextStartedActivity();
        GroupMemberActivity page = Robolectric.buildActivity(GroupMemberActivity.class, pick).setup().get();
        ListView list = page.findViewById(R.id.groupchat_groupmember_list_listView);
        // The picker lists my friends, here only the one friend.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Touch.tap(Lists.row(list, 0).findViewById(R.id.groupchat_groupmember_list_item_contentLL));
        Touch.tap(page.getTitleBar().getRightGeneralButton());
        await(page::isFinishing);
        // The new group's id is read from the chat intent the picker started.
        String gid = (String) ActivityIntents.parseGroupChattingArgs(Shadows.shadowOf(page).getNextStartedActivity()).get(0);
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(gid, me.getUser_uid()).getReturnValue());
        assertEquals(me.getUser_uid(), onServer.getG_owner_user_uid());
        assertEquals("2", onServer.getG_member_count());
    }
}
