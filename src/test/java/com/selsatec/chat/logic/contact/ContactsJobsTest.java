package com.selsatec.chat.logic.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ui.Lists;
import app.ui.Touch;
import server.StandInServer;
import server.Store;

/** The contacts part's jobs from the main screen's contacts tab, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /** One server for the class: the app reads the server's address once. */
    private static StandInServer server;
    private Store.User me, bob;
    private String token;

    @Before
    public void logIn() throws Exception {
        if (server == null) {
            server = new StandInServer();
            System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        }
        UserEntity user = app.im.WalletLogins.login(server, "0xa1ce" + System.nanoTime()); // the app's REST login: the local user is its reply
        me = server.store.users.get(user.getUser_uid());
        me.nickname = "Alice";
        bob = server.store.newUser();
        bob.nickname = "Bob";
        server.store.friends.computeIfAbsent(me.uid, k -> new java.util.LinkedHashMap<>()).put(bob.uid, null);
        server.store.friends.computeIfAbsent(bob.uid, k -> new java.util.LinkedHashMap<>()).put(me.uid, null);
        token = user.getToken();
        MyApplication.appHealthCheckFlag = 1; // the launch screen ran, as at the app's start
        // the main screen binds the app's service, which hands its binder over as a device does
        android.content.ComponentName genius = new android.content.ComponentName(MyApplication.getInstance(), com.selsatec.chat.service.GeniusService.class);
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(genius,
                Robolectric.setupService(com.selsatec.chat.service.GeniusService.class).onBind(new Intent()));
        // what the IM login does next (LoginSessionHandler): the friend list comes from the server
        MyApplication.getInstance().getCoreManager().getFriendCache().syncFriendsFromServer(MyApplication.getInstance(), null);
        waitFor(() -> MyApplication.getInstance().getCoreManager().getFriendCache().getFriend(bob.uid) != null);
    }

    @org.junit.AfterClass
    public static void stop() {
        server.stop();
        server = null;
        System.clearProperty("security.server");
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The main screen's contacts tab, once it lists its three headers and the friends, laid out. */
    private static RecyclerView contactsList(MainActivity main) throws InterruptedException {
        Touch.tap(main.findViewById(R.id.main_tab_contacts));
        RecyclerView list = main.findViewById(R.id.usersRecyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
        return list;
    }

    /** The contacts tab lists the friends under their letter after the three headers; tapping one opens the chat. */
    @Test
    public void contactsTabListsFriendsAndOpensChat() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = contactsList(main);
        System.out.println("[contacts] " + texts(list));
        assertTrue(texts(list).contains("Bob"));
        assertTrue(texts(list).contains("B"));
        Touch.tap(Lists.row(list, 3));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The find form looks a stranger up by UID (the "+" menu that opens it is not in the sources); the profile card shows it and offers a friend request. */
    @Test
    public void findUserByUidOpensProfileCard() throws Exception {
        Store.User carol = server.store.newUser();
        carol.nickname = "Carol";
        android.app.Activity form = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FindFriendFormActivity.class).setup().get();
        ((android.widget.RadioButton) form.findViewById(R.id.sns_add_friend_form_strict_search_radio)).setChecked(true);
        ((TextView) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText("x@");
        Touch.tap(form.findViewById(R.id.sns_add_friend_form_search_btn));
        assertEquals(form.getString(R.string.sns_find_firend_form_check_mail_format),
                ((TextView) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).getError().toString());
        ((TextView) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText(carol.uid);
        Touch.tap(form.findViewById(R.id.sns_add_friend_form_search_btn));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals(com.selsatec.chat.logic.sns_friend.FriendInfoActivity.class.getName(), next[0].getComponent().getClassName());
        android.app.Activity card = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FriendInfoActivity.class, next[0]).setup().get();
        assertTrue(((TextView) card.findViewById(R.id.sns_friend_info_form_uidView)).getText().toString().endsWith(carol.uid));
        assertTrue(texts(card.getWindow().getDecorView()).contains("Carol"));
    }

    private android.app.Activity bobsCard() {
        com.selvanor.chat.http.logic.dto.UserEntity cached = MyApplication.getInstance().getCoreManager().getFriendCache().getFriend(bob.uid);
        return Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FriendInfoActivity.class,
                com.selsatec.chat.utils.ActivityIntents.getFriendInfoIntent(MyApplication.getInstance(), cached)).setup().get();
    }

    private static void clickInLatestPopup(int id) {
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Touch.tap(popup.getContentView().findViewById(id));
    }

    /** The friend's card opens the remark form; the saved remark is on the server and in the friend cache. */
    @Test
    public void remarkIsSaved() throws Exception {
        android.app.Activity card = bobsCard();
        Touch.tap(card.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn));
        android.app.Activity edit = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        ((TextView) edit.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Bobby");
        Touch.tap(((com.selsatec.android.widget.ActivityRoot) edit).getTitleBar().getRightGeneralButton());
        waitFor(edit::isFinishing);
        assertTrue(edit.isFinishing());
        assertEquals("Bobby", server.store.friends.get(me.uid).get(bob.uid));
        assertEquals("Bobby", MyApplication.getInstance().getCoreManager().getFriendCache().getFriend(bob.uid).getFriendRemark());
    }

    /** Blocking from the card marks the friend blocked on the server; the contacts header's block list shows it and unblocks it. */
    @Test
    public void blockAndUnblockThroughBlockList() throws Exception {
        android.app.Activity card = bobsCard();
        Touch.tap(((com.selsatec.android.widget.ActivityRoot) card).getTitleBar().getRightGeneralButton());
        clickInLatestPopup(R.id.sns_friend_info_popmenu_dialog_btn_block);
        clickInLatestPopup(R.id.menu_item_block_confirm_ok);
        waitFor(() -> server.store.isBlocked(me.uid, bob.uid));
        assertTrue(server.store.isBlocked(me.uid, bob.uid));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = contactsList(main);
        Touch.tap(Lists.row(list, 2));
        android.app.Activity blocks = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.BlockListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = blocks.findViewById(R.id.blocklist_list_listView);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertTrue(texts(rows).contains("Bob"));
        Touch.tap(Lists.row(rows, 0));
        clickInLatestPopup(R.id.menu_item_block_confirm_ok);
        waitFor(() -> !server.store.isBlocked(me.uid, bob.uid));
        assertTrue(!server.store.isBlocked(me.uid, bob.uid));
    }

    /** Deleting the friend from the card ends the friendship on the server and drops it from the friend cache. */
    @Test
    public void friendIsDeleted() throws Exception {
        android.app.Activity card = bobsCard();
        Touch.tap(((com.selsatec.android.widget.ActivityRoot) card).getTitleBar().getRightGeneralButton());
        clickInLatestPopup(R.id.sns_friend_info_popmenu_dialog_btn_delete);
        clickInLatestPopup(R.id.delete_friend_confirm_ok);
        Touch.tap(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> MyApplication.getInstance().getCoreManager().getFriendCache().getFriend(bob.uid) == null
                && !server.store.friends.get(me.uid).containsKey(bob.uid));
        assertEquals(null, MyApplication.getInstance().getCoreManager().getFriendCache().getFriend(bob.uid));
        assertTrue(!server.store.friends.get(me.uid).containsKey(bob.uid));
    }

    /** Bob ends the friendship on his side; once the friend list is reloaded (as the IM login loads it), his chat settings open a stranger's chat. */
    @Test
    public void friendRemovedOnTheServerIsNoFriendAfterReload() throws Exception {
        server.store.friends.get(me.uid).remove(bob.uid);
        server.store.friends.get(bob.uid).remove(me.uid);
        com.selsatec.chat.cache.FriendCache cache = MyApplication.getInstance().getCoreManager().getFriendCache();
        cache.syncFriendsFromServer(MyApplication.getInstance(), null);
        waitFor(() -> cache.getFriend(bob.uid) == null);
        android.app.Activity info = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.ChatInfoActivity.class,
                com.selsatec.chat.utils.ActivityIntents.getChatInfoIntent(MyApplication.getInstance(), bob.uid, "Bob")).setup().get();
        Touch.tap(info.findViewById(R.id.action_btn1));
        assertEquals(com.selsatec.chat.logic.chat_guest.TempChattingActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    /** The app's IM login (LoginHelper.login), as the login screen makes it. */
    private void imLogin(android.app.Activity from) throws Exception {
        app.im.ImClients.appLogin(from, me.uid, token);
    }

    /** A stranger's card sends a friend request with a note over IM; the other user receives it. */
    @Test
    public void friendRequestReachesTheOtherUser() throws Exception {
        Store.User carol = server.store.newUser();
        carol.nickname = "Carol";
        com.selvanor.chat.http.logic.dto.UserEntity stranger = new com.selvanor.chat.http.logic.dto.UserEntity();
        stranger.setUser_uid(carol.uid);
        stranger.setNickname(carol.nickname);
        android.app.Activity card = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FriendInfoActivity.class,
                com.selsatec.chat.utils.ActivityIntents.getFriendInfoIntent(MyApplication.getInstance(), stranger)).setup().get();
        imLogin(card);
        Touch.tap(card.findViewById(R.id.sns_friend_info_form_addFriendBtn));
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("hi Carol");
        Touch.tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> server.store.friendRequests.containsKey(carol.uid));
        assertEquals("hi Carol", server.store.friendRequests.get(carol.uid).get(me.uid));
    }

    /** A friend request at the friend limit (Bob is Alice's one friend of one): the request is not sent, and her card stays under the alert that says why. */
    @Test
    public void requestAtTheFriendLimitSaysWhy() throws Exception {
        me.maxFriend = 1;
        token = app.im.WalletLogins.login(server, me.wallets.get("eth")).getToken();
        Store.User carol = server.store.newUser();
        com.selvanor.chat.http.logic.dto.UserEntity stranger = new com.selvanor.chat.http.logic.dto.UserEntity();
        stranger.setUser_uid(carol.uid);
        stranger.setNickname("Carol");
        android.app.Activity card = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FriendInfoActivity.class,
                com.selsatec.chat.utils.ActivityIntents.getFriendInfoIntent(MyApplication.getInstance(), stranger)).setup().get();
        imLogin(card);
        Touch.tap(card.findViewById(R.id.sns_friend_info_form_addFriendBtn));
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        Touch.tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        android.app.AlertDialog limit = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit != dialog && limit.isShowing());
        assertTrue(texts(limit.getWindow().getDecorView()).contains(java.text.MessageFormat.format(card.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), 1)));
        assertFalse(card.isFinishing());
        assertFalse(server.store.friendRequests.containsKey(carol.uid));
    }

    /** The contacts header lists Dave's pending request; its row opens the request with his note. */
    private android.app.Activity davesRequest(Store.User dave) throws Exception {
        server.store.friendRequests.computeIfAbsent(me.uid, k -> new java.util.LinkedHashMap<>()).put(dave.uid, "hi Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        imLogin(main);
        RecyclerView list = contactsList(main);
        Touch.tap(Lists.row(list, 0));
        android.app.Activity requests = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FriendsReqListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        android.widget.ListView rows = requests.findViewById(R.id.main_verification_reminders_list_listView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        Lists.tapItem(rows, 0);
        android.app.Activity process = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity.class,
                shadowOf(requests).getNextStartedActivity()).setup().get();
        assertTrue(texts(process.getWindow().getDecorView()).contains("hi Alice"));
        return process;
    }

    /** Accepting the pending request makes both friends and opens the chat. */
    @Test
    public void pendingRequestIsAcceptedAndChatOpens() throws Exception {
        Store.User dave = server.store.newUser();
        dave.nickname = "Dave";
        android.app.Activity process = davesRequest(dave);
        Touch.tap(process.findViewById(R.id.sns_friend_request_process_form_agreeBtn));
        Intent[] chat = new Intent[1];
        waitFor(() -> (chat[0] = shadowOf(process).getNextStartedActivity()) != null);
        assertTrue(server.store.friends.get(dave.uid).containsKey(me.uid));
        assertEquals(FriendChattingActivity.class.getName(), chat[0].getComponent().getClassName());
    }

    /** Rejecting the request answers it on the server without a friendship and closes the page. */
    @Test
    public void pendingRequestIsRejected() throws Exception {
        Store.User dave = server.store.newUser();
        dave.nickname = "Dave";
        android.app.Activity process = davesRequest(dave);
        Touch.tap(process.findViewById(R.id.sns_friend_request_process_form_rejectBtn));
        waitFor(process::isFinishing);
        assertTrue(process.isFinishing());
        assertTrue(!server.store.friendRequests.get(me.uid).containsKey(dave.uid));
        assertTrue(!server.store.friends.containsKey(dave.uid) || !server.store.friends.get(dave.uid).containsKey(me.uid));
    }

    /** The form's random search lists users from the server; tapping one opens its card. */
    @Test
    public void randomSearchResultsOpenCard() throws Exception {
        android.app.Activity form = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FindFriendFormActivity.class).setup().get();
        ((android.widget.RadioButton) form.findViewById(R.id.sns_add_friend_form_random_search_radio)).setChecked(true);
        ((android.widget.RadioButton) form.findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio)).setChecked(true);
        ((android.widget.RadioButton) form.findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio)).setChecked(true);
        Touch.tap(form.findViewById(R.id.sns_add_friend_form_search_btn));
        android.app.Activity results = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.FindFriendResultActivity2.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        RecyclerView rows = results.findViewById(R.id.sns_friend_list_form_listView);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        Touch.tap(Lists.row(rows, 0));
        assertEquals(com.selsatec.chat.logic.sns_friend.FriendInfoActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    /** An invite goes out only for a well-formed address; the server's answer shows the success message. */
    @Test
    public void inviteByMailIsSent() throws Exception {
        android.app.Activity invite = Robolectric.buildActivity(com.selsatec.chat.logic.sns_friend.InviteFriendActivity.class,
                com.selsatec.chat.utils.ActivityIntents.getInviteFriendIntent(Robolectric.buildActivity(MainActivity.class).get(), null)).setup().get();
        TextView mail = invite.findViewById(R.id.invite_friend_form_sendToMailEdit);
        mail.setText("friend@");
        Touch.tap(invite.findViewById(R.id.invite_friend_form_sendBtn));
        assertEquals(invite.getString(R.string.sns_invite_friend_form_validate_mail_not_format), mail.getError().toString());
        mail.setText("friend@example.org");
        Touch.tap(invite.findViewById(R.id.invite_friend_form_sendBtn));
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(texts(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(invite.getString(R.string.sns_invite_friend_form_send_invite_success_message)));
    }

    /** The contacts tab's search bar opens the search; the keyword typed there lists its results. */
    private static RecyclerView search(MainActivity main, String keyword) throws Exception {
        Touch.tap(main.findViewById(R.id.main_tab_contacts));
        View bar = ((android.view.ViewGroup) main.findViewById(R.id.header_container)).getChildAt(0);
        waitFor(bar::isShown); // the tab shows its content once the friends are loaded
        Touch.tap(bar);
        android.app.Activity search = Robolectric.buildActivity(com.selsatec.chat.logic.search.SearchMainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((com.selsatec.android.widget.SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView().setText(keyword);
        return results(search);
    }

    private static RecyclerView results(android.app.Activity search) throws Exception {
        RecyclerView rows = search.findViewById(R.id.search_result_fragment_recyclerView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        return rows;
    }

    /** Taps the result row showing text; the screen it opens. */
    private static Intent tap(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) Touch.tap(rows.getChildAt(i));
        return shadowOf((android.app.Activity) rows.getContext()).getNextStartedActivity();
    }

    /** Searching friends: typing in the contacts search finds the friend, whose row opens the chat. */
    @Test
    public void searchFindsFriendAndOpensChat() throws Exception {
        RecyclerView rows = search(Robolectric.buildActivity(MainActivity.class).setup().get(), "Bo");
        assertTrue(texts(rows).toString(), texts(rows).contains("Bob"));
        assertEquals(FriendChattingActivity.class.getName(), tap(rows, "Bob").getComponent().getClassName());
    }

    /** The same keyword put in again (pasted over itself) lists its results again. */
    @Test
    public void searchSameKeywordAgainListsItsResults() throws Exception {
        android.app.Activity search = (android.app.Activity) search(Robolectric.buildActivity(MainActivity.class).setup().get(), "Bo").getContext();
        ((com.selsatec.android.widget.SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView().setText("Bo");
        assertTrue(texts(results(search)).contains("Bob"));
    }

    /** Searching groups: the search finds a group I am in by its name; its row opens the group chat. */
    @Test
    public void searchFindsGroupAndOpensGroupChat() throws Exception {
        Store.Group team = server.store.newGroup(me.uid, "Team Rocket");
        team.members.put(me.uid, "Alice");
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(MyApplication.getInstance()));
        RecyclerView rows = search(Robolectric.buildActivity(MainActivity.class).setup().get(), "rock");
        Intent chat = tap(rows, "Team Rocket");
        assertEquals(com.selsatec.chat.logic.chat_group.GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(team.gid, com.selsatec.chat.utils.ActivityIntents.parseGroupChattingArgs(chat).get(0));
    }

    /** Bob wrote to me while I was away (typeu 3, the text encrypted with my public key); the server keeps it. */
    private String bobWrote(String text, long time) {
        com.selvanor.chat.im.dto.MsgBody4Friend body = com.selvanor.chat.im.dto.MsgBody4Friend.constructFriendChatMsgBody(bob.uid, me.uid,
                com.selsatec.chat.utils.RSAEncryptionHelper.encryptMessage(text, me.publicKey), 0);
        return server.store.addMessage(java.util.UUID.randomUUID().toString(), bob.uid, me.uid, com.alibaba.fastjson.JSON.toJSONString(body), 3, time).fp;
    }

    /** Searching the chat history: two of Bob's messages match; his row lists both and the one tapped opens the chat at it. */
    @Test
    public void searchFindsMessagesAndOpensChatAtOne() throws Exception {
        String noon = bobWrote("lunch at noon?", System.currentTimeMillis() - 2000);
        bobWrote("or lunch tomorrow", System.currentTimeMillis() - 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        imLogin(main);
        // after the IM login the app starts its history sync service, which a device would run
        Intent[] sync = new Intent[1];
        waitFor(() -> (sync[0] = shadowOf(MyApplication.getInstance()).getNextStartedService()) != null
                && sync[0].getComponent().getClassName().equals(com.selsatec.chat.service.MessageSyncForegroundService.class.getName()));
        Robolectric.buildService(com.selsatec.chat.service.MessageSyncForegroundService.class, sync[0]).create().startCommand(0, 1);
        String table = com.selsatec.chat.sqlite.UnifiedChatHistoryTable.tableNameForUser(me.uid);
        waitFor(() -> {
            try (android.database.Cursor c = com.selsatec.chat.sqlite.DatabaseManager.getInstance(main).getDatabase(false)
                    .rawQuery("SELECT count(*) FROM " + table + " WHERE text LIKE '%lunch%'", null)) {
                return c.moveToFirst() && c.getInt(0) == 2;
            } catch (RuntimeException noTableYet) {
                return false;
            }
        });
        waitFor(() -> !com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper.isSyncRunning());
        RecyclerView rows = search(main, "lunch");
        assertTrue(texts(rows).toString(), texts(rows).contains("2 related messages"));
        android.app.Activity detail = Robolectric.buildActivity(com.selsatec.chat.logic.search.SearchMsgsDetailActivity.class, tap(rows, "Bob")).setup().get();
        RecyclerView found = results(detail);
        assertEquals(2, found.getAdapter().getItemCount());
        Intent chat = tap(found, "noon");
        assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(noon, chat.getStringExtra(com.selsatec.chat.logic.alarm.AlarmsFragment.EXTRA_LOCATE_MESSAGE_FP));
    }
}
