/*
 * A single test builds everything it needs in its body: a StandInServer on the port it gets back,
 * two users with sessions, and the singleton AccountService logged in as Alice. Bob connects as a
 * bare LocalSocketProvider whose handler queues only typeu 7 packets. Alice's message listener
 * writes "typeu:content" strings into received, and the final assertions parse the first of these.
 * tearDown stops the client, closes Bob's socket when one was opened, stops the server and clears
 * security.server.
 */
package app.chat.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.im.ImClients.idleUntil;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;

import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.account.AccountService;
import app.im.MessageSender;
import app.transport.SendEngine;
import event.LoginListener;
import event.MessageListener;
import server.StandInServer;
import server.Store;

/**
 * A friend request and its answer over IM: the app's client sends a friend request to "0" (typeu 5, the body
 * MessageSender.addFriend builds); the other user receives it (typeu 7) with the note, accepts
 * (typeu 8) and the asker receives the new friend (typeu 10). The screens that start these wait
 * for the core to compile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendRequestImTest {

    /**
     * JUnit makes a new instance per test, so each run gets its own server.
     */
    private final StandInServer server = new StandInServer();
    private final List<String> received = new ArrayList<>();
    /**
     * Stays null if the test fails before opening it, which is why tearDown checks for null.
     */
    private LocalSocketProvider bobDevice;

    @After
    public void tearDown() {
        AccountService.getInstance().stopService();
        if (bobDevice != null) bobDevice.close();
        server.stop();
        // Cleared so a later test that reads security.server does not reach this stopped server.
        System.clearProperty("security.server");
    }

    @Test
    public void friendRequestReachesTheOtherUserAndAcceptingMakesThemFriends() throws Exception {
        int port = server.start(0);
        System.setProperty("security.server", "127.0.0.1:" + port);
        Store.User alice = server.store.newUser(), bob = server.store.newUser();
        alice.nickname = "Alice";
        String aliceToken = server.store.newSession(alice.uid, "phone", "android").token;
        // Bob's session is for a different device kind from Alice's.
        String bobToken = server.store.newSession(bob.uid, "pc", "windows").token;

        AccountService account = AccountService.getInstance();
        account.init(ApplicationProvider.getApplicationContext());
        // Set after init, so this value is the one the test runs with.
        AccountService.reconnectEnabled = false;
        List<Integer> logins = new ArrayList<>();
        account.setLoginListener(new LoginListener() {
            public void onLoginResult(int code, String msg, Long time) { logins.add(code); }
            public void onDisconnected(int code) { }
            public void onKickout(PKickoutInfo info) { }
        });
        account.setMessageListener(new MessageListener() {
            // A typeu 10 answer is stored as "10:" followed by its JSON, which the substring below
            // strips off.
            public void onReceiveMessage(String fp, String from, String content, int typeu, long time) { received.add(typeu + ":" + content); }
            public void onError(int code, String msg) { }
            public void onServerTime(long time) { }
        });
        new SendEngine.SocketCallback(new PLoginInfo(alice.uid, aliceToken, "android")) {
            @Override
            protected void onLoginSent(int code) { }
        }.send();
        // Waits until a login result arrives, then requires exactly one result with code 0.
        idleUntil(() -> !logins.isEmpty());
        assertEquals(List.of(0), logins);

        BlockingQueue<Protocal> bobIn = new LinkedBlockingQueue<>();
        bobDevice = new LocalSocketProvider();
        bobDevice.open("127.0.0.1", port, new LocalSocketProvider.PacketHandler() {
            // Only typeu 7 packets are queued, so Bob's login response and any other traffic never
            // reach bobIn, and the poll below returns the request itself.
            public void onPacket(Protocal p) { if (p.getTypeu() == UserProtocalsType.MT07_OF_ADD_FRIEND_REQUEST_INFO_SERVER$TO$B) bobIn.add(p); }
            public void onBroken() { }
        });
        bobDevice.send(new Protocal(Protocal.TYPE_LOGIN, JSON.toJSONString(new PLoginInfo(bob.uid, bobToken, "pc")), bob.uid, "0"));

        CMDBody4AddFriendRequest ask = new CMDBody4AddFriendRequest();
        ask.setLocalUserUid(alice.uid);
        ask.setFriendUserUid(bob.uid);
        ask.setDesc("hello from Alice");
        // Friend requests go to the server address "0"; a 0 return means the send was accepted.
        assertEquals(0, MessageSender.send(ApplicationProvider.getApplicationContext(), "0", new Gson().toJson(ask), true, UserProtocalsType.MT05_OF_ADD_FRIEND_REQUEST_A$TO$SERVER));

        // Waits up to 20 s; a null here makes the next line throw.
        Protocal request = bobIn.poll(20, TimeUnit.SECONDS);
        UserEntity asker = new Gson().fromJson(request.getDataContent(), UserEntity.class);
        assertEquals(alice.uid, asker.getUser_uid());
        // The request's note arrives in the ex1 field of the asker's UserEntity.
        assertEquals("hello from Alice", asker.getEx1());

        CMDBody4ProcessFriendRequest accept = new CMDBody4ProcessFriendRequest();
        accept.setLocalUserUid(bob.uid);
        accept.setSrcUserUid(alice.uid);
        // Bob's acceptance also goes to "0", naming himself as the local user and Alice as the
        // requester.
        Protocal answer = new Protocal(Protocal.TYPE_COMMON_DATA, new Gson().toJson(accept), bob.uid, "0");
        answer.setTypeu(UserProtocalsType.MT08_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_AGREE);
        bobDevice.send(answer);

        idleUntil(() -> !received.isEmpty());
        // The received string itself is the failure message, so a wrong typeu shows what actually
        // arrived.
        assertTrue(received.get(0), received.get(0).startsWith("10:"));
        // substring(3) drops the three characters "10:", so "10:{...}" becomes "{...}".
        UserEntity newFriend = new Gson().fromJson(received.get(0).substring(3), UserEntity.class);
        assertEquals(bob.uid, newFriend.getUser_uid());
        // is_friend 1 marks Bob as now a friend in the entity Alice receives.
        assertEquals(1, newFriend.getIs_friend());
    }
}
