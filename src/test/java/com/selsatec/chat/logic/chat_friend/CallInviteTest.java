/*
 * Sets up a running audio call between Alice (400001) and Bob (400002) through TUICallEngine. It
 * then opens FriendCallInviteMemberActivity with Bob marked as already in the call. Picking Carol
 * (400003) and confirming must make Carol's engine receive one call from Alice and finish the
 * picker. Both sides hang up at the end.
 */
package com.selsatec.chat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.tencent.cloud.tuikit.engine.call.TUICallDefine;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.call.TUICallObserver;
import com.tencent.qcloud.tuicore.TUILogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.Lists;
import app.ui.Touch;

/**
 * Inviting a friend into a running call rings the friend and closes the picker. The picker's
 * caller is the call UI's hook (not in the sources), so the test opens it as that hook would.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInviteTest {

    /**
     * A friend entry with its uid, name, a public key made from the uid, and the friend flag set
     * to 1.
     */
    private static UserEntity user(String uid, String name) {
        UserEntity u = new UserEntity();
        u.setUser_uid(uid);
        u.setNickname(name);
        u.setPublicKey("pk-" + uid);
        u.setIs_friend(1);
        return u;
    }

    @Test
    public void friendIsInvitedIntoRunningCall() {
        MyApplication app = MyApplication.getInstance();
        app.getCoreManager().setLocalUserInfo(user("400001", "Alice"));
        app.getCoreManager().getFriendManager().addFriend(user("400002", "Bob"));
        app.getCoreManager().getFriendManager().addFriend(user("400003", "Carol"));
        // The call engine acts as 400001, so both the call and the invite come from Alice.
        TUILogin.login(app, 1, "400001", "sig", null);
        List<String> rung = new ArrayList<>();
        // Carol's engine instance records the caller of each call it receives.
        TUICallEngine.instanceOf("400003").addObserver(new TUICallObserver() {
            @Override
            public void onCallReceived(String callId, String callerId, List<String> calleeIdList,
                                       TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
                rung.add(callerId);
            }
        });
        // Alice calls Bob and Bob's instance accepts, so the invite goes into a call that is
        // already running.
        TUICallEngine.createInstance(app).calls(Arrays.asList("400002"), TUICallDefine.MediaType.Audio, null, null);
        TUICallEngine.instanceOf("400002").accept(null);

        FriendCallInviteMemberActivity page = Robolectric.buildActivity(FriendCallInviteMemberActivity.class,
                new Intent().putStringArrayListExtra("alreadyInCallList", new ArrayList<>(Arrays.asList("400002")))).setup().get();
        ListView list = page.findViewById(R.id.groupchat_groupmember_list_listView);
        // At most 1000 rounds of idling plus a 20 ms sleep, about 20 seconds, for the background
        // load to fill the list.
        for (int i = 0; i < 1000 && list.getAdapter().getCount() == 0; i++) { // the list loads in the background
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        View carol = null;
        // Finds Carol's row by its id text. If her row never appears, carol stays null and the tap
        // below throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = Lists.row(list, i);
            String id = ((android.widget.TextView) row.findViewById(R.id.groupchat_groupmember_list_item_idView)).getText().toString();
            if (id.contains("400003")) carol = row;
        }
        Touch.tap(carol.findViewById(R.id.groupchat_groupmember_list_item_contentLL));
        // The title bar's right button confirms the choice and sends the invite.
        Touch.tap(page.getTitleBar().getRightGeneralButton());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("400001"), rung);
        assertTrue(page.isFinishing());
        TUICallEngine.createInstance(app).hangup(null);
        TUICallEngine.instanceOf("400002").hangup(null);
    }
}
