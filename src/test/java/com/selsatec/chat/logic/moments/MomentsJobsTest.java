package com.selsatec.chat.logic.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import server.Store;

/** P6 moments jobs from the me tab's moments row, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MomentsJobsTest {
    private StandInServer server;
    private Store.User me, bob;

    @Before
    public void logIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new StandInServer();
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        me = server.store.newUser();
        me.nickname = "Alice";
        bob = server.store.newUser();
        bob.nickname = "Bob";
        UserEntity user = new UserEntity();
        user.setUser_uid(me.uid);
        user.setNickname(me.nickname);
        user.setPublicKey("04" + me.uid);
        user.setToken(server.store.newSession(me.uid, "Pixel", "android").token);
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(user);
    }

    @After
    public void stop() {
        server.stop();
    }

    private long publish(String uid, String content) {
        return JSON.parseObject(server.moments.handle(23, "{\"uid\":\"" + uid + "\",\"content\":\"" + content + "\",\"visibility_type\":1}"))
                .getLongValue("post_id");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a list laid out tall enough to hold its rows. */
    private static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 8000);
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** From the main screen's me tab, the moments row opens the timeline. */
    private MomentsActivity openMoments() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_more_settings_momentsBtn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MomentsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MomentsActivity.class, next).setup().get();
    }

    /** J61: the timeline shows the server's posts newest first and keeps the first page in the local cache. */
    @Test
    public void timelineFromServerAndCache() throws Exception {
        publish(bob.uid, "first post");
        publish(me.uid, "second post");
        MomentsActivity moments = openMoments();
        View list = moments.findViewById(R.id.moments_feed_list);
        waitFor(() -> texts(list).contains("first post"));
        List<String> shown = texts(list);
        System.out.println("[moments] " + shown);
        assertTrue(shown.indexOf("second post") < shown.indexOf("first post"));
        waitFor(() -> TimelineCache.loadTimeline(moments, me.uid) != null);
        assertEquals(2, TimelineCache.loadTimeline(moments, me.uid).items.size());
    }
}
