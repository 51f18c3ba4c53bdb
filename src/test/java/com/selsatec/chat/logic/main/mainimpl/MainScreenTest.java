/*
 * Robolectric tests that build the main screen with GeniusService's binder registered for binding,
 * then give it input from two directions: call messages handed to the core manager's observer
 * center, and a scan result delivered to onActivityResult. Each test then pops the next activity
 * the main screen started and checks its class and extras. main() runs first in each test and
 * empties the started-activity queue, so the next intent read is the one the test's own input
 * caused.
 */
package com.selsatec.chat.logic.main.mainimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.king.zxing.CameraScan;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.service.GeniusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import keystore.AndroidKeyStoreProvider;

/** The main screen's glue: scanned codes (request 1018) and the call requests its observers take. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns a MainActivity that has been set up, whose posted tasks have run, and whose
     * started-activity queue is empty.
     */
    private static MainActivity main() {
        AndroidKeyStoreProvider.install();
        // the system binds the main screen's (no-op) service
        GeniusService genius = Robolectric.buildService(GeniusService.class).create().get();
        // Robolectric's bindService delivers a binder only for a component name registered here,
        // so the main screen's bind to GeniusService would otherwise get no service.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), GeniusService.class), genius.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks that setup posted, so any activity they start is queued before the loop below
        // empties the queue.
        ShadowLooper.idleMainLooper();
        // Each call pops one queued intent, so the empty loop stops once the queue is drained.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) { }
        return main;
    }

    /** A legacy video call request (IM typeu 17) from an online friend opens the incoming call screen; a voice one (31) opens his chat ringing. */
    @Test
    public void callRequestsOpenTheCallScreenOrTheRingingChat() {
        MainActivity main = main();
        UserEntity bob = new UserEntity();
        bob.setUser_uid("510002");
        bob.setNickname("Bob");
        bob.setIs_friend(1);
        bob.setLiveStatus(UserEntity.LIVE_STATUS_ONLINE);
        // The friend manager must hold 510002 as an online friend before the message arrives,
        // because the call screen is expected only for an online friend.
        MyApplication.getInstance().getCoreManager().getFriendManager().addFriend(bob);

        // Type 17 is the video request from the doc above, and the same id 510002 fills both uid
        // arguments.
        MyApplication.getInstance().getCoreManager().getObserverCenter().onReceiveMessage("fp-v", "510002", "510002", 17, 0);
        ShadowLooper.idleMainLooper(); // the observers run on the main thread
        // getNextStartedActivity removes the intent it returns, so the voice check below sees only
        // the intent that the second message started.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(VideoCallComeActivity.class.getName(), next.getComponent().getClassName());

        MyApplication.getInstance().getCoreManager().getObserverCenter().onReceiveMessage("fp-a", "510002", "510002", 31, 0);
        ShadowLooper.idleMainLooper();
        next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("510002", next.getStringExtra(ActivityIntents.KEY_CHAT_WITH_FRIEND_UID_4_CHAT));
        assertTrue(next.getBooleanExtra(ActivityIntents.KEY_STARTUP_REAL_TIME_VOICE_CALLING_4_CHAT, false));
    }

    @Test
    public void scannedPcLoginCodeOpensItsConfirmation() {
        MainActivity main = main();
        // Request code 1018 with RESULT_OK and a SCAN_RESULT extra is what the scanner would
        // return for a pc-login code.
        main.onActivityResult(1018, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, "pigeon://pc-login?scene=s42"));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // A null here would mean the scan result started nothing.
        assertNotNull(next);
        assertEquals(com.selsatec.chat.logic.pc_login.PcLoginConfirmActivity.class.getName(), next.getComponent().getClassName());
    }
}
