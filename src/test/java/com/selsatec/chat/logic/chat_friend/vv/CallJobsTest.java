package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.tencent.cloud.tuikit.engine.call.TUICallDefine;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.qcloud.tuicore.TUILogin;

import org.junit.Test;
import static com.selsatec.chat.logic.main.MainScreens.contactsRow;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import android.app.Activity;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;
import org.robolectric.Robolectric;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.widget.GridView;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.fastjson.JSON;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.logic.sns_group.GroupsActivity;
import android.view.View;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.im.dto.MsgType;
import com.tencent.cloud.tuikit.engine.call.TUICallObserver;
import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import org.junit.After;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import app.account.AccountService;
import app.ui.Touch;
import app.im.ImClients;
import app.im.WalletLogins;
import app.ui.Lists;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;

/** Call jobs: from the main screen against the server stand-in, or through the call observer the app registers after its IM login. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private static StandInServer server;
    private UserEntity me;
    private Store.User alice, bob;
    private LocalSocketProvider bobDevice;
    private final BlockingQueue<Protocal> bobIn = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        if (bobDevice == null) return;
        AccountService.getInstance().stopService();
        bobDevice.close();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Alice logs in through the app's IM and call logins, friends with Bob, whose bare IM client collects what he receives. */
    private void aliceAndBob() throws Exception {
        if (server == null) WalletLogins.start(server = new StandInServer());
        AndroidKeyStoreProvider.install();
        me = WalletLogins.login(server, "0xa11ce" + System.nanoTime());
        me.setWxUsersig("usersig"); // as LoginHelper.LoginTask takes it from the login's devices
        alice = server.store.users.get(me.getUser_uid());
        bob = server.store.newUser();
        bob.nickname = "Bob";
        bob.publicKey = me.getPublicKey();
        server.store.friends.computeIfAbsent(alice.uid, k -> new HashMap<>()).put(bob.uid, "");
        server.store.friends.computeIfAbsent(bob.uid, k -> new HashMap<>()).put(alice.uid, "");
        ImClients.appLogin(Robolectric.buildActivity(Activity.class).setup().get(), alice.uid, me.getToken());
        MyApplication app = MyApplication.getInstance();
        assertTrue(app.getCoreManager().getFriendsListProvider().refreshFriendsFromServer(app));
        bobDevice = ImClients.logIn(server, bob.uid, bobIn); // Bob comes online after Alice's roster loaded: the server tells her
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The main screen's contacts tab, Bob's row: his chat. */
    private FriendChattingActivity chatFromContacts() throws Exception {
        return Robolectric.buildActivity(FriendChattingActivity.class, contactsRow(3)).setup().get();
    }

    /** The next packet of typeu that Bob receives from Alice; for a chat message (typeu 3), of body type ty. */
    private Protocal atBob(int typeu, int ty) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Protocal p = bobIn.poll(20, TimeUnit.MILLISECONDS);
            if (p != null && p.getTypeu() == typeu && (typeu != UserProtocalsType.MT03_OF_CHATTING_MESSAGE || JSON.parseObject(p.getDataContent()).getIntValue("ty") == ty)) {
                assertEquals(alice.uid, p.getFrom());
                return p;
            }
        }
        throw new AssertionError("nothing of typeu " + typeu + " / ty " + ty + " reached Bob");
    }

    /** The chat's voice call item (contacts tab, Bob) rings Bob after the block and mute checks; when he hangs up, Alice's chat sends him the call record. */
    @Test
    public void voiceCallFromTheChatRingsTheFriendAndEndsWithARecord() throws Exception {
        aliceAndBob();
        List<TUICallDefine.MediaType> rung = new ArrayList<>();
        TUICallEngine bobCalls = TUICallEngine.instanceOf(bob.uid);
        bobCalls.addObserver(new TUICallObserver() {
            @Override
            public void onCallReceived(String callId, String callerId, List<String> callees,
                                       TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
                rung.add(mediaType);
            }
        });
        FriendChattingActivity chat = chatFromContacts();
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        idleUntil(() -> chat.findViewById(R.id.chat_functions_grid) != null);
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 2);
        idleUntil(() -> !rung.isEmpty());
        assertEquals(Arrays.asList(TUICallDefine.MediaType.Audio), rung);
        bobCalls.accept(null);
        bobCalls.hangup(null);
        String record = RSAEncryptionHelper.decryptMessage(JSON.parseObject(atBob(UserProtocalsType.MT03_OF_CHATTING_MESSAGE, MsgType.TYPE_VOIP$RECORD).getDataContent()).getString("m"), me.getPrivateKey());
        assertEquals(3, JSON.parseObject(record).getIntValue("recordType")); // a call that took place
    }

    /** A flag that turns true when a call rings on the engine. */
    private static boolean[] ringsOn(TUICallEngine engine) {
        boolean[] rung = {false};
        engine.addObserver(new TUICallObserver() {
            @Override
            public void onCallReceived(String callId, String callerId, List<String> callees,
                                       TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
                rung[0] = true;
            }
        });
        return rung;
    }

    /** After Alice's own call to Bob, Bob calls her back; she answers, and his hang-up leaves the record to him, the caller. */
    @Test
    public void callBackFromTheFriendIsNotRecordedByTheCallee() throws Exception {
        aliceAndBob();
        TUICallEngine bobCalls = TUICallEngine.instanceOf(bob.uid);
        boolean[] rung = ringsOn(bobCalls);
        FriendChattingActivity chat = chatFromContacts();
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        idleUntil(() -> chat.findViewById(R.id.chat_functions_grid) != null);
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 2);
        idleUntil(() -> rung[0]);
        bobCalls.accept(null);
        bobCalls.hangup(null);
        atBob(UserProtocalsType.MT03_OF_CHATTING_MESSAGE, MsgType.TYPE_VOIP$RECORD);
        bobCallsBackUnrecordedByAlice(bobCalls);
    }

    /** The same when Alice left her chat during her call: the call back, in her chat opened again, is still Bob's to record. */
    @Test
    public void callBackAfterLeavingTheChatIsNotRecordedByTheCallee() throws Exception {
        aliceAndBob();
        TUICallEngine bobCalls = TUICallEngine.instanceOf(bob.uid);
        boolean[] rung = ringsOn(bobCalls);
        org.robolectric.android.controller.ActivityController<FriendChattingActivity> first = Robolectric.buildActivity(FriendChattingActivity.class, contactsRow(3)).setup();
        FriendChattingActivity chat = first.get();
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        idleUntil(() -> chat.findViewById(R.id.chat_functions_grid) != null);
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 2);
        idleUntil(() -> rung[0]);
        bobCalls.accept(null);
        Touch.tap(chat.findViewById(R.id.chatting_list_view_backToFriendsBtn)); // the title bar's back
        assertTrue(chat.isFinishing());
        first.pause().stop().destroy(); // as the system ends a finished screen
        bobCalls.hangup(null);
        chatFromContacts();
        bobCallsBackUnrecordedByAlice(bobCalls);
    }

    /** Bob calls Alice, she answers and he hangs up: she, the callee, sends him no call record. */
    private void bobCallsBackUnrecordedByAlice(TUICallEngine bobCalls) throws Exception {
        bobCalls.calls(Arrays.asList(alice.uid), TUICallDefine.MediaType.Audio, null, null);
        TUICallEngine.createInstance(MyApplication.getInstance()).accept(null);
        bobCalls.hangup(null);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Protocal p = bobIn.poll(20, TimeUnit.MILLISECONDS);
            assertFalse("Alice sent a call record", p != null && p.getTypeu() == UserProtocalsType.MT03_OF_CHATTING_MESSAGE && JSON.parseObject(p.getDataContent()).getIntValue("ty") == MsgType.TYPE_VOIP$RECORD);
        }
    }

    /** Carol's chat, left in the back stack, has no part in calls from Bob's chat: neither Bob's reject nor a call he takes sends Carol a call record. */
    @Test
    public void callFromAnotherChatSendsTheChatBehindNoRecord() throws Exception {
        aliceAndBob();
        Store.User carol = server.store.newUser();
        carol.nickname = "Carol";
        carol.publicKey = me.getPublicKey();
        server.store.friends.get(alice.uid).put(carol.uid, "");
        server.store.friends.computeIfAbsent(carol.uid, k -> new HashMap<>()).put(alice.uid, "");
        assertTrue(MyApplication.getInstance().getCoreManager().getFriendsListProvider().refreshFriendsFromServer(MyApplication.getInstance()));
        Intent row3 = contactsRow(3), row4 = contactsRow(4);
        boolean bobAt3 = bob.uid.equals(com.selsatec.chat.utils.ActivityIntents.parseFriendChattingArgs(row3).get(0));
        Robolectric.buildActivity(FriendChattingActivity.class, bobAt3 ? row4 : row3).setup().pause().stop(); // Carol's chat, left behind
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, bobAt3 ? row3 : row4).setup().get();
        TUICallEngine bobCalls = TUICallEngine.instanceOf(bob.uid);
        boolean[] rung = ringsOn(bobCalls);
        for (int call = 0; call < 2; call++) {
            Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn)); // the item closes the menu
            idleUntil(() -> chat.findViewById(R.id.chat_functions_grid) != null && chat.findViewById(R.id.chat_functions_grid).isShown());
            rung[0] = false;
            Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 2);
            idleUntil(() -> rung[0]);
            if (call == 0) {
                bobCalls.reject(null);
            } else {
                bobCalls.accept(null);
                bobCalls.hangup(null);
            }
            atBob(UserProtocalsType.MT03_OF_CHATTING_MESSAGE, MsgType.TYPE_VOIP$RECORD);
        }
        assertFalse("Carol got a call record", server.store.messages.stream().anyMatch(m -> m.to.equals(carol.uid)
                && m.typeu == UserProtocalsType.MT03_OF_CHATTING_MESSAGE && JSON.parseObject(m.content).getIntValue("ty") == MsgType.TYPE_VOIP$RECORD));
    }

    /** The call checks: while a call runs, or to a friend Alice blocked, the chat's video call item rings nobody. */
    @Test
    public void callIsRefusedDuringACallAndToABlockedFriend() throws Exception {
        aliceAndBob();
        List<String> rung = new ArrayList<>();
        TUICallEngine.instanceOf(bob.uid).addObserver(new TUICallObserver() {
            @Override
            public void onCallReceived(String callId, String callerId, List<String> callees,
                                       TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
                rung.add(callerId);
            }
        });
        FriendChattingActivity chat = chatFromContacts();
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn));
        idleUntil(() -> chat.findViewById(R.id.chat_functions_grid) != null);
        GridView grid = chat.findViewById(R.id.chat_functions_grid);
        MyApplication.callInProgress = true;
        Lists.tapItem(grid, 3); // video call
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith(chat.getString(R.string.call_in_progress_tip)));
        MyApplication.callInProgress = false;
        server.store.block(alice.uid, bob.uid, true);
        Touch.tap(chat.findViewById(R.id.chatting_list_view_plusBtn)); // the item closed the menu
        idleUntil(grid::isShown);
        Lists.tapItem(grid, 3);
        idleUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith(chat.getString(R.string.operation_failed)));
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith(chat.getString(R.string.operation_failed)));
        assertTrue(rung.isEmpty());
    }

    /** The group chat's voice call item opens the member picker; the picked member is rung in a call of the group. */
    @Test
    public void groupCallRingsThePickedMembers() throws Exception {
        aliceAndBob();
        idleUntil(() -> shadowOf(MyApplication.getInstance()).peekNextStartedService() != null); // the login's friend and group syncs ended
        Store.User carol = server.store.newUser();
        carol.nickname = "Carol";
        Store.Group team = server.store.newGroup(alice.uid, "Team");
        team.members.put(alice.uid, "Alice");
        team.members.put(bob.uid, "Bob");
        team.members.put(carol.uid, "Carol");
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(MyApplication.getInstance()));
        java.util.Map<String, String> rung = new HashMap<>(); // callee -> the call's group
        for (String uid : Arrays.asList(bob.uid, carol.uid))
            TUICallEngine.instanceOf(uid).addObserver(new TUICallObserver() {
                @Override
                public void onCallReceived(String callId, String callerId, List<String> callees,
                                           TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
                    rung.put(uid, info.chatGroupId);
                }
            });
        Activity groups = Robolectric.buildActivity(GroupsActivity.class, contactsRow(1)).setup().get();
        RecyclerView rows = groups.findViewById(R.id.groupchat_groups_list_listView);
        idleUntil(() -> rows.getChildCount() == 1);
        Touch.tap(Lists.row(rows, 0));
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_plusBtn));
        idleUntil(() -> chat.findViewById(R.id.chat_functions_grid) != null);
        Lists.tapItem((GridView) chat.findViewById(R.id.chat_functions_grid), 2); // voice call
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        GroupMemberActivity picker = Robolectric.buildActivity(GroupMemberActivity.class, pick).setup().get();
        android.widget.ListView members = picker.findViewById(R.id.groupchat_groupmember_list_listView);
        idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = Lists.row(members, i);
            if (((android.widget.TextView) row.findViewById(R.id.groupchat_groupmember_list_item_nameView)).getText().toString().equals("Carol"))
                Touch.tap(row.findViewById(R.id.groupchat_groupmember_list_item_contentLL));
        }
        Touch.tap(picker.getTitleBar().getRightGeneralButton());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(java.util.Collections.singletonMap(carol.uid, team.gid), rung);
        TUICallEngine.createInstance(MyApplication.getInstance()).hangup(null);
    }

    /** Bob asks Alice (her chat with him open) for a video call; her ring screen, as the chat starts it. */
    private VideoCallComeActivity ringFromBob(FriendChattingActivity chat) throws Exception {
        com.selsatec.chat.utils.LoginInfoStore.setMsgToneOpen(MyApplication.getInstance(), false); // Robolectric plays no raw audio
        bobAsks(UserProtocalsType.MT17_OF_VIDEO$VOICE$REQUEST_REQUESTING$FROM$A);
        Intent[] come = new Intent[1]; // screens an earlier login started are passed over
        idleUntil(() -> (come[0] = shadowOf(chat).getNextStartedActivity()) != null
                && come[0].getComponent().getClassName().equals(VideoCallComeActivity.class.getName()));
        return Robolectric.buildActivity(VideoCallComeActivity.class, come[0]).setup().get();
    }

    /** Bob's client sends Alice a call request (IM typeu) holding his uid. */
    private void bobAsks(int typeu) {
        Protocal request = new Protocal(Protocal.TYPE_COMMON_DATA, bob.uid, bob.uid, alice.uid);
        request.setTypeu(typeu);
        request.setFp(Protocal.genFingerPrint());
        bobDevice.send(request);
    }

    /**
     * Bob, who came online after Alice's roster loaded, sends a video call request; it rings in his open chat; answered,
     * the call screen sends Bob a switch to voice, then the hang-up and the call record. When his connection drops he shows offline.
     */
    @Test
    public void legacyCallScreenSignalsTheFriend() throws Exception {
        aliceAndBob();
        FriendChattingActivity chat = chatFromContacts();
        VideoCallComeActivity ring = ringFromBob(chat);
        Touch.tap(ring.findViewById(R.id.video_call_come_acceptBtn));
        Intent[] answer = new Intent[1];
        idleUntil(() -> (answer[0] = shadowOf(MyApplication.getInstance()).getNextStartedActivity()) != null && answer[0].getComponent() != null);
        org.robolectric.android.controller.ActivityController<VideoActivityNew> screen = Robolectric.buildActivity(VideoActivityNew.class, answer[0]).setup();
        VideoActivityNew call = screen.get();
        Touch.tap(call.findViewById(R.id.video_room_videoOrOnlyVoiceSwitchBtn));
        assertEquals(alice.uid, atBob(UserProtocalsType.MT15_OF_VIDEO$VOICE_SWITCH$TO$VOICE$ONLY, 0).getDataContent());
        Touch.tap(call.findViewById(R.id.video_room_exitChattingBtn));
        Touch.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        atBob(UserProtocalsType.MT14_OF_VIDEO$VOICE_END$CHATTING, 0);
        atBob(UserProtocalsType.MT03_OF_CHATTING_MESSAGE, MsgType.TYPE_VOIP$RECORD);
        assertTrue(call.isFinishing());
        screen.pause().stop().destroy(); // as the system ends a finished screen

        UserEntity bobHere = MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfo(bob.uid);
        assertTrue(bobHere.isOnline());
        bobDevice.close();
        idleUntil(() -> !bobHere.isOnline());
        assertFalse(bobHere.isOnline());
    }

    /** Bob is no longer Alice's friend when she accepts his ringing call: the call screen opens and closes instead of crashing. */
    @Test
    public void callAcceptedFromAFriendNoLongerListedCloses() throws Exception {
        aliceAndBob();
        VideoCallComeActivity ring = ringFromBob(chatFromContacts());
        MyApplication.getInstance().getCoreManager().getFriendsListProvider().removeFriendByUid(bob.uid); // as a deletion by Bob does
        Touch.tap(ring.findViewById(R.id.video_call_come_acceptBtn));
        Intent[] answer = new Intent[1];
        idleUntil(() -> (answer[0] = shadowOf(MyApplication.getInstance()).getNextStartedActivity()) != null && answer[0].getComponent() != null);
        assertEquals(VideoActivityNew.class.getName(), answer[0].getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<VideoActivityNew> screen = Robolectric.buildActivity(VideoActivityNew.class, answer[0]).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy(); // a screen finished in onCreate goes straight to onDestroy
    }

    /** An incoming call answered marks the app in a call; the caller's hang-up ends it. */
    @Test
    public void answeredCallIsTrackedUntilHangUp() {
        MyApplication app = MyApplication.getInstance();
        TUILogin.login(app, 1, "500001", "sig", null);
        MyApplication.reRegisterCallObserver(); // as LoginHelper does once the IM login succeeds
        TUICallEngine bob = TUICallEngine.instanceOf("500002");
        bob.calls(Arrays.asList("500001"), TUICallDefine.MediaType.Video, null, null);
        TUICallEngine.createInstance(app).accept(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.callInProgress);
        bob.hangup(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MyApplication.callInProgress);
    }

    /** An incoming video call after an earlier wallet's session in this process (logged out, another wallet logs in): Bob's video call rings; declined, Bob is told and gets the call record. */
    @Test
    public void videoCallDeclinedAfterAnEarlierLoginTellsTheCaller() throws Exception {
        aliceAndBob();
        idleUntil(() -> shadowOf(MyApplication.getInstance()).peekNextStartedService() != null); // the login's friend and group syncs ended
        bobDevice.close();
        LoginActivity.logout(MyApplication.getInstance(), true, null); // the me tab's Exit
        idleUntil(() -> MyApplication.getInstance().getCoreManager().getLocalUserInfo() == null);
        aliceAndBob();
        VideoCallComeActivity ring = ringFromBob(chatFromContacts());
        assertEquals("Bob", ((android.widget.TextView) ring.findViewById(R.id.video_call_come_friendNickNameView)).getText().toString());
        Touch.tap(ring.findViewById(R.id.video_call_come_rejectBtn));
        assertEquals(alice.uid, atBob(UserProtocalsType.MT20_OF_VIDEO$VOICE$REQUEST_REJECT$TO$A, 0).getDataContent());
        atBob(UserProtocalsType.MT03_OF_CHATTING_MESSAGE, MsgType.TYPE_VOIP$RECORD);
        assertTrue(ring.isFinishing());
    }

    /** Bob's real-time voice request, answered in the dialog over his chat, tells him it was accepted (typeu 34); leaving the chat ends it and tells him (35). */
    @Test
    public void acceptedVoiceRequestTellsTheCallerAndItsEndToo() throws Exception {
        aliceAndBob();
        FriendChattingActivity chat = chatFromContacts();
        bobAsks(UserProtocalsType.MT31_OF_REAL$TIME$VOICE$REQUEST_REQUESTING$FROM$A);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Touch.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(alice.uid, atBob(34, 0).getDataContent());
        Touch.tap(chat.findViewById(R.id.chatting_list_view_backToFriendsBtn)); // the title bar's back
        Touch.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(alice.uid, atBob(UserProtocalsType.MT35_OF_REAL$TIME$VOICE_END$CHATTING, 0).getDataContent());
        assertTrue(chat.isFinishing());
    }
}
