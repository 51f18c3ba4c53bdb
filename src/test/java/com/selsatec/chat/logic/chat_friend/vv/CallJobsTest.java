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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.FrameLayout;
import app.chat.forward.VoiceCallRequestObserver;
import call.CallStatus;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import org.robolectric.Robolectric;
import static org.junit.Assert.assertEquals;

/** P9 call jobs, driven through the call observer the app registers after its IM login. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /** J89: an incoming call answered marks the app in a call; the caller's hang-up ends it. */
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

    /** J90: accepting on the legacy incoming video call screen opens the call screen on the caller. */
    @Test
    public void acceptedVideoCallOpensCallScreen() throws InterruptedException {
        MyApplication app = MyApplication.getInstance();
        UserEntity bob = new UserEntity();
        bob.setUser_uid("500002");
        bob.setNickname("Bob");
        bob.setIs_friend(1);
        app.getCoreManager().getFriendManager().addFriend(bob);
        com.selsatec.chat.utils.LoginInfoStore.setMsgToneOpen(app, false); // no ringtone: Robolectric plays no raw audio
        VideoCallComeActivity page = Robolectric.buildActivity(VideoCallComeActivity.class,
                ActivityIntents.getVideoCallComeIntent(app, "500002")).setup().get();
        page.findViewById(R.id.video_call_come_acceptBtn).performClick();
        Intent next = null;
        for (int i = 0; i < 150 && next == null; i++) { // the answer runs in the background
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) next = started; // skips intents with no screen named
            Thread.sleep(20);
        }
        assertEquals(VideoActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(500002L, next.getLongExtra("toAccount", 0));
        assertTrue(page.isFinishing());
    }

    /** J92: a legacy voice chat request from an online friend, accepted in its dialog, starts the chat. */
    @Test
    public void acceptedVoiceRequestStartsChat() {
        MyApplication app = MyApplication.getInstance();
        UserEntity bob = new UserEntity();
        bob.setUser_uid("500003");
        bob.setNickname("Bob");
        bob.setIs_friend(1);
        bob.setLiveStatus(UserEntity.LIVE_STATUS_ONLINE);
        app.getCoreManager().getFriendManager().addFriend(bob);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        chat.setContentView(new FrameLayout(chat));
        CallStatus status = new CallStatus(chat); // as FriendChattingActivity joins them
        new VoiceCallRequestObserver(chat, status.getBannerContainer(), status).onChanged(null, "500003");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.isChatting());
        status.release(true);
    }
}
