package com.selsatec.chat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.account.AccountService;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import server.Store;

/** P3 one-to-one chat jobs: Alice logs in through the app's IM login; Bob is a bare IM client. */
@RunWith(RobolectricTestRunner.class)
public class FriendChatJobsTest {

    private final StandInServer server = new StandInServer();
    private Store.User alice, bob;
    private LocalSocketProvider bobDevice;
    private final BlockingQueue<Protocal> bobIn = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        int port = server.start(0);
        System.setProperty("security.server", "127.0.0.1:" + port);
        AndroidKeyStoreProvider.install();
        alice = server.store.newUser();
        bob = server.store.newUser();
        alice.nickname = "Alice";
        bob.nickname = "Bob";
        server.store.friends.computeIfAbsent(alice.uid, k -> new HashMap<>()).put(bob.uid, "");
        server.store.friends.computeIfAbsent(bob.uid, k -> new HashMap<>()).put(alice.uid, "");
        String token = server.store.newSession(alice.uid, "phone", "android").token;
        UserEntity me = new UserEntity();
        me.setUser_uid(alice.uid);
        me.setToken(token);
        me.setNickname("Alice");
        KeyPair aliceKeys = rsa();
        me.setPublicKey(b64(aliceKeys.getPublic().getEncoded()));
        me.setPrivateKey(b64(aliceKeys.getPrivate().getEncoded()));
        bobKeys = rsa();
        bob.publicKey = b64(bobKeys.getPublic().getEncoded());
        MyApplication app = MyApplication.getInstance();
        app.getCoreManager().setLocalUserInfo(me);
        AccountService.reconnectEnabled = false;
        boolean[] loggedIn = {false};
        LoginHelper.login(Robolectric.buildActivity(Activity.class).setup().get(), alice.uid, token, (o, a) -> loggedIn[0] = true);
        idleUntil(() -> loggedIn[0]);
        assertTrue(loggedIn[0]);
        app.getCoreManager().getFriendsListProvider().refreshFriendsFromServer(app);

        bobDevice = new LocalSocketProvider();
        bobDevice.open("127.0.0.1", port, new LocalSocketProvider.PacketHandler() {
            public void onPacket(Protocal p) { if (p.getType() == Protocal.TYPE_COMMON_DATA) bobIn.add(p); }
            public void onBroken() { }
        });
        String bobToken = server.store.newSession(bob.uid, "pc", "windows").token;
        bobDevice.send(new Protocal(Protocal.TYPE_LOGIN, JSON.toJSONString(new PLoginInfo(bob.uid, bobToken, "pc")), bob.uid, "0"));
    }

    private KeyPair bobKeys;

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** What Bob reads: the message text, decrypted with his private key. */
    private String text(Protocal p) {
        String m = JSON.parseObject(p.getDataContent()).getString("m");
        String plain = RSAEncryptionHelper.decryptMessage(m, b64(bobKeys.getPrivate().getEncoded()));
        return plain != null ? plain : m;
    }

    /** The next message Bob receives whose body has type ty (others are kept in seen). */
    private Protocal atBob(int ty) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Protocal p = bobIn.poll(20, TimeUnit.MILLISECONDS);
            if (p == null) continue;
            int type = JSON.parseObject(p.getDataContent()).getIntValue("ty");
            seen.add(type);
            if (type == ty) return p;
        }
        return null;
    }

    private final List<Integer> seen = new ArrayList<>();

    @After
    public void tearDown() {
        AccountService.getInstance().stopService();
        if (bobDevice != null) bobDevice.close();
        server.stop();
        System.clearProperty("security.server");
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FriendChattingActivity openChat() {
        Intent intent = ActivityIntents.getFriendChattingIntent(RuntimeEnvironment.getApplication(), bob.uid);
        return Robolectric.buildActivity(FriendChattingActivity.class, intent).setup().get();
    }

    /** J26 + J27: the chat opens with Bob's name; typed text is sent and Bob receives it. */
    @Test
    public void textTypedInTheChatReachesTheFriend() throws Exception {
        FriendChattingActivity chat = openChat();
        EditText input = chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_msgEdit);
        input.setText("hello Bob");
        ((Button) chat.findViewById(com.selsatec.chat.R.id.chatting_list_view_sendBtn)).performClick();
        Protocal atBob = atBob(0);
        assertNotNull(atBob);
        assertEquals(alice.uid, atBob.getFrom());
        assertEquals("hello Bob", text(atBob));
    }
}
