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
}
