package com.selsatec.chat.logic.contact;

import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;
import server.Store;

/** The contacts part's jobs from the main screen's contacts tab, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private StandInServer server;
    private Store.User me, bob;

    @Before
    public void logIn() throws Exception {
        server = new StandInServer();
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
        me = server.store.newUser();
        me.nickname = "Alice";
        bob = server.store.newUser();
        bob.nickname = "Bob";
        server.store.friends.computeIfAbsent(me.uid, k -> new java.util.LinkedHashMap<>()).put(bob.uid, null);
        server.store.friends.computeIfAbsent(bob.uid, k -> new java.util.LinkedHashMap<>()).put(me.uid, null);
        java.security.KeyPair keys = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        me.publicKey = java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        UserEntity user = new UserEntity();
        user.setPublicKey(me.publicKey);
        user.setPrivateKey(java.util.Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        user.setUser_uid(me.uid);
        user.setNickname(me.nickname);
        user.setToken(server.store.newSession(me.uid, "Pixel-abc123", "android").token);
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(user);
        // what the IM login does next (LoginSessionHandler): the friend list comes from the server
        MyApplication.getInstance().getCoreManager().getFriendCache().syncFriendsFromServer(MyApplication.getInstance(), null);
        waitFor(() -> MyApplication.getInstance().getCoreManager().getFriendCache().getFriend(bob.uid) != null);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("security.server");
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** J49: the contacts tab lists the friends under their letter after the three headers; tapping one opens the chat. */
    @Test
    public void contactsTabListsFriendsAndOpensChat() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_contacts).performClick();
        RecyclerView list = main.findViewById(R.id.usersRecyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        System.out.println("[contacts] " + texts(list));
        assertTrue(texts(list).contains("Bob"));
        assertTrue(texts(list).contains("B"));
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), next.getComponent().getClassName());
    }
}
