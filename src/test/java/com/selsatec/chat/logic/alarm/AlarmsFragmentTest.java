/*
 * Checks the Chats tab and the alarms screen against a logged-in session from
 * WalletLogins.OnServer. A guest alarm with unread messages shows its count, and it reads zero
 * once its chat screen is built. A friend's messages fill the list, while the world chat's message
 * goes only to its own row outside the list. Silencing the world chat from its chat screen changes
 * that row's icon. Reopening the main screen checks that each change lasts into a fresh screen.
 */
package com.selsatec.chat.logic.alarm;


import static app.im.ImClients.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainScreens;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.im.ImEventDispatcher;
import app.im.WalletLogins;
import app.ui.Lists;
import app.ui.Touch;
import keystore.AndroidKeyStoreProvider;

/** The conversation list shows a chat's unread count and a tap opens the chat, clearing it; the world chat has its own row. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsFragmentTest extends WalletLogins.OnServer {

    @Test
    public void unreadRowOpensItsChatAndIsRead() {
        AlarmsProvider alarms = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
        // A guest alarm for u42 with 2 unread messages, so its row must show "2".
        alarms.putAlarm(AlarmsProvider.TYPE_GUEST, "u42", "Stranger", "hello", System.currentTimeMillis(),
                2, false, "fp-1", null);

        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.main_alarms_listView);
        assertNotNull(list);
        View row = Lists.row(list, 0);
        assertEquals("2", ((TextView) row.findViewById(R.id.main_alarms_item_flagNumView)).getText().toString());

        // The tap only starts TempChattingActivity. The count is cleared once that chat screen is
        // built and set up, so it is built before the count is checked.
        Lists.tapItem(list, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TempChattingActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(TempChattingActivity.class, next).setup();
        assertEquals(0, alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, "u42").getUnreadCount());
    }

    /** A friend's messages stay in the friend's row; the world chat's row shows the world chat's own message, also when the Chats tab opens again. */
    @Test
    public void worldChatRowShowsOnlyTheWorldChat() throws Exception {
        AndroidKeyStoreProvider.install();
        UserEntity bob = login("0xb23000000000000000000000000000000000b23b");
        UserEntity alice = login("0xa23000000000000000000000000000000000a23a");
        // The two are made friends on the server and the app's friend list is refreshed from it
        // before any message arrives.
        befriend(alice, bob);
        MyApplication.getInstance().getCoreManager().getFriendsListProvider().refreshFriendsFromServer(RuntimeEnvironment.getApplication());
        DatabaseManager.createUnifiedChatTable(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true), alice.getUser_uid());
        MainActivity main = MainScreens.mainScreen();
        ListView list = main.findViewById(R.id.main_alarms_listView);
        TextView world = main.findViewById(R.id.main_alarms_bbs_message_alarm_msgView);

        friendSays(bob, alice, "fp-f1", "Morning! Still on for the 8:15 ferry?");
        // One row means the friend's chat is listed and the world chat is not among the list's
        // rows.
        idleUntil(() -> list.getCount() == 1);
        assertEquals("Morning! Still on for the 8:15 ferry?", ((TextView) Lists.row(list, 0).findViewById(R.id.main_alarms_item_msgView)).getText().toString());
        Touch.reachable(main.findViewById(R.id.main_alarms_bbs_click_hintRL)); // the world row shows its click hint
        assertFalse(world.isShown());

        // A group message body from Bob, handed straight to ImEventDispatcher's receive path.
        new ImEventDispatcher(RuntimeEnvironment.getApplication()).onReceiveMessage("fp-w1", "0", new com.google.gson.Gson().toJson(
                MsgBody4Group.constructGroupChatMsgBody(0, bob.getUser_uid(), "Bob", "-1", "hello world", null, null)), 45, 0);
        idleUntil(() -> world.isShown());
        friendSays(bob, alice, "fp-f2", "See you at the pier");
        // Waits for the row to show Bob's newer text. The world row must keep the world message,
        // prefixed with the sender's name.
        idleUntil(() -> "See you at the pier".equals(((TextView) Lists.row(list, 0).findViewById(R.id.main_alarms_item_msgView)).getText().toString()));
        assertEquals("Bob: hello world", ((TextView) Touch.reachable(world)).getText().toString());
        // Once the world row carries a message, its click hint is hidden.
        assertFalse(main.findViewById(R.id.main_alarms_bbs_click_hintRL).isShown());
        // A fresh main screen must show the world message again, not lose it to the friend's later
        // one.
        TextView reopened = MainScreens.mainScreen().findViewById(R.id.main_alarms_bbs_message_alarm_msgView);
        assertEquals("Bob: hello world", ((TextView) Touch.reachable(reopened)).getText().toString());
    }

    /** The world row's icon shows the world chat's silence once the user turns the chat's tone off there. */
    @Test
    public void worldRowIconShowsTheWorldChatSilenced() throws Exception {
        login("0xa24000000000000000000000000000000000a24a");
        MainActivity main = MainScreens.mainScreen();
        ImageView icon = (ImageView) Touch.reachable(main.findViewById(R.id.main_alarms_bbs_silenceImageView));
        // Before any silencing, the row shows the member icon.
        assertEquals(R.drawable.bbs_chatting_layout_member_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping the world row starts the group chat. The test builds that screen from the
        // started intent and taps its silence button.
        Touch.tap(main.findViewById(R.id.main_alarms_bbs_layout));
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Touch.tap(chat.findViewById(R.id.multi_chatting_list_view_silenceBtn));
        // A new main screen must pick up the silence set in the chat.
        ImageView reopened = MainScreens.mainScreen().findViewById(R.id.main_alarms_bbs_silenceImageView);
        assertEquals(R.drawable.bbs_chatting_layout_silence_icon, shadowOf(((ImageView) Touch.reachable(reopened)).getDrawable()).getCreatedFromResId());
    }
}
