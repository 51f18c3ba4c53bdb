package com.selsatec.chat.logic.sns_group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupMessageReadDetailActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.LoginInfo2;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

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
import java.util.function.BooleanSupplier;

import app.chat.group.GroupMemberUtils;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;

/** P4 group jobs, against the server stand-in, logged in through the app's REST login. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    private static StandInServer server;
    private static int port;

    @Before
    public void server() throws Exception {
        if (server == null) {
            server = new StandInServer();
            port = server.start(0);
        }
        System.setProperty("security.server", "127.0.0.1:" + port);
        AndroidKeyStoreProvider.install();
    }

    /** Logs a wallet in (REST 1013, as LoginHelper.LoginTask posts it) and makes it the local user. */
    static UserEntity login(String wallet) {
        LoginInfo2 info = new LoginInfo2();
        info.setUser_walletaddress(wallet);
        info.setDeviceInfo("robolectric");
        info.setOsType("Android");
        String reply = (String) HttpRestHelper.login(info).getReturnValue();
        UserEntity user = HttpRestHelper.parseUserEntityEscaped(JSON.parseObject(reply).getString("authed_info"));
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(user);
        return user;
    }

    /** A group the local user owns with the given members (REST 1016-24-7), synced as the IM login syncs it. */
    static GroupEntity group(UserEntity owner, UserEntity... members) {
        ArrayList<GroupMemberEntity> list = new ArrayList<>();
        for (UserEntity m : members) {
            GroupMemberEntity e = new GroupMemberEntity();
            e.setUser_uid(m.getUser_uid());
            e.setNickname(m.getNickname());
            list.add(e);
        }
        GroupEntity g = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.createGroup(owner.getUser_uid(), owner.getNickname(), list).getReturnValue());
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(RuntimeEnvironment.getApplication()));
        return g;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** J40: the groups page lists the groups the server holds for me; a row opens the group chat. */
    @Test
    public void browseMyGroups() throws Exception {
        UserEntity friend = login("0xf40000000000000000000000000000000000f40b");
        UserEntity me = login("0xf40000000000000000000000000000000000f40a");
        GroupEntity g = group(me, friend);
        Activity page = Robolectric.buildActivity(GroupsActivity.class,
                ActivityIntents.getGroupsIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        RecyclerView list = page.findViewById(R.id.groupchat_groups_list_listView);
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        TextView name = list.getChildAt(0).findViewById(R.id.groupchat_groups_list_item_nameView);
        assertEquals(g.getG_name(), name.getText().toString());
        list.getChildAt(0).performClick();
        Intent chat = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(g.getG_id(), ActivityIntents.parseGroupChattingArgs(chat).get(0));
    }

    /** J46: members whose read cursor reaches the message are under "read", the others under "unread". */
    @Test
    public void whoReadAGroupMessage() throws Exception {
        UserEntity a = login("0xf46000000000000000000000000000000000f46a");
        UserEntity b = login("0xf46000000000000000000000000000000000f46b");
        UserEntity me = login("0xf46000000000000000000000000000000000f46c");
        GroupEntity g = group(me, a, b);
        long sent = 1_700_000_000_000L;
        // a's read receipt arrives (IncomingMessageHandler marks it); b has read only older messages
        GroupMemberUtils.markRead(RuntimeEnvironment.getApplication(), g.getG_id(), a.getUser_uid(), sent + 5, 2);
        GroupMemberUtils.markRead(RuntimeEnvironment.getApplication(), g.getG_id(), b.getUser_uid(), sent - 5, 2);
        Activity page = Robolectric.buildActivity(GroupMessageReadDetailActivity.class,
                GroupMessageReadDetailActivity.createIntent(RuntimeEnvironment.getApplication(), g.getG_id(), sent, "fp")).setup().get();
        TextView read = page.findViewById(R.id.group_message_read_detail_tab_read);
        TextView unread = page.findViewById(R.id.group_message_read_detail_tab_unread);
        await(() -> read.getText().toString().equals("Read (1)"));
        assertEquals("Unread (1)", unread.getText().toString());
    }

    /** J44: the owner renames the group in group settings; the server and the local group hold the new name. */
    @Test
    public void renameGroupInSettings() throws Exception {
        UserEntity friend = login("0xf44000000000000000000000000000000000f44b");
        UserEntity me = login("0xf44000000000000000000000000000000000f44a");
        GroupEntity g = group(me, friend);
        Activity page = Robolectric.buildActivity(GroupInfoActivity.class,
                ActivityIntents.getGroupInfoIntent(RuntimeEnvironment.getApplication(), g)).setup().get();
        page.findViewById(R.id.group_info_name_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_info_edit_input)).setText("Night shift");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView name = page.findViewById(R.id.group_info_name);
        await(() -> name.getText().toString().equals("Night shift"));
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(g.getG_id(), me.getUser_uid()).getReturnValue());
        assertEquals("Night shift", onServer.getG_name());
    }

    /** J45: a QR code "gid_sharer" opens the join page; joining makes me a member and opens the group chat. */
    @Test
    public void joinGroupByQrCode() throws Exception {
        UserEntity owner = login("0xf45000000000000000000000000000000000f45a");
        GroupEntity g = group(owner);
        UserEntity me = login("0xf45000000000000000000000000000000000f45b");
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(RuntimeEnvironment.getApplication()));
        Activity page = Robolectric.buildActivity(JoinGroupActivity.class, ActivityIntents.getJoinGroupIntent(
                RuntimeEnvironment.getApplication(), g.getG_id() + "_" + owner.getUser_uid(), 0)).setup().get();
        TextView name = page.findViewById(R.id.groupchat_join_group_nameView);
        await(() -> g.getG_name().equals(name.getText().toString()));
        page.findViewById(R.id.groupchat_join_group_okBtn).performClick();
        await(page::isFinishing);
        Intent chat = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(g.getG_id(), ActivityIntents.parseGroupChattingArgs(chat).get(0));
        assertNotNull(MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(g.getG_id()));
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(g.getG_id(), me.getUser_uid()).getReturnValue());
        assertEquals("2", onServer.getG_member_count());
    }

    /** J43: the owner picks a member in the member list and removes them; the server's group loses them. */
    @Test
    public void ownerRemovesAMember() throws Exception {
        UserEntity a = login("0xf43000000000000000000000000000000000f43a");
        UserEntity b = login("0xf43000000000000000000000000000000000f43b");
        UserEntity me = login("0xf43000000000000000000000000000000000f43c");
        GroupEntity g = group(me, a, b);
        GroupMemberActivity page = Robolectric.buildActivity(GroupMemberActivity.class,
                ActivityIntents.getGroupMemberIntent(RuntimeEnvironment.getApplication(), 1, g.getG_id(), true, null)).setup().get();
        ListView list = page.findViewById(R.id.groupchat_groupmember_list_listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.groupchat_groupmember_list_item_nameView);
            if (name.getText().toString().equals(a.getNickname()))
                row.findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
        }
        page.getTitleBar().getRightGeneralButton().performClick();
        await(page::isFinishing);
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(g.getG_id(), me.getUser_uid()).getReturnValue());
        assertEquals("2", onServer.getG_member_count());
    }

    /** J41: "+" on an empty groups page opens the friend picker; a chosen friend and I make a new group, whose chat opens. */
    @Test
    public void createGroupFromChosenFriends() throws Exception {
        UserEntity friend = login("0xf41000000000000000000000000000000000f41b");
        UserEntity me = login("0xf41000000000000000000000000000000000f41a");
        // we are friends (the friend request job); the IM login loads the roster
        server.store.friends.computeIfAbsent(me.getUser_uid(), k -> new java.util.HashMap<>()).put(friend.getUser_uid(), "");
        server.store.friends.computeIfAbsent(friend.getUser_uid(), k -> new java.util.HashMap<>()).put(me.getUser_uid(), "");
        assertTrue(MyApplication.getInstance().getCoreManager().getFriendsListProvider().refreshFriendsFromServer(RuntimeEnvironment.getApplication()));
        assertTrue(MyApplication.getInstance().getCoreManager().getGroupsProvider().syncGroupsFromServer(RuntimeEnvironment.getApplication()));
        Activity groups = Robolectric.buildActivity(GroupsActivity.class,
                ActivityIntents.getGroupsIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        ShadowLooper.idleMainLooper();
        groups.findViewById(R.id.groupchat_groups_list_view_addGroupLL).performClick();
        Intent pick = Shadows.shadowOf(groups).getNextStartedActivity();
        GroupMemberActivity page = Robolectric.buildActivity(GroupMemberActivity.class, pick).setup().get();
        ListView list = page.findViewById(R.id.groupchat_groupmember_list_listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
        page.getTitleBar().getRightGeneralButton().performClick();
        await(page::isFinishing);
        String gid = (String) ActivityIntents.parseGroupChattingArgs(Shadows.shadowOf(page).getNextStartedActivity()).get(0);
        GroupEntity onServer = HttpRestHelper.parseGroupEntityJson((String) HttpRestHelper.queryGroupInfo(gid, me.getUser_uid()).getReturnValue());
        assertEquals(me.getUser_uid(), onServer.getG_owner_user_uid());
        assertEquals("2", onServer.getG_member_count());
    }
}
