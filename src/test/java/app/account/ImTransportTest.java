/*
 * Each test starts a fresh StandInServer, points ServerHosts.PROPERTY at its port, and creates two
 * users, each with a session token. setUp wires the shared AccountService singleton's listeners
 * into lists that record login results, received messages, acknowledged fingerprints and lost
 * fingerprints. Alice logs in through the app's client via login(). Bob joins as a raw
 * LocalSocketProvider via device(); those sockets are kept in devices and closed in tearDown. The
 * tests then wait on the lists with idleUntil, which idles the main looper so listener callbacks
 * have run before each assertion.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.im.ImClients.idleUntil;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.network.http.ServerHosts;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;

import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.im.MessageSender;
import app.transport.SendEngine;
import event.LoginListener;
import event.MessageListener;
import event.QosNotifyListener;
import server.StandInServer;
import server.Store;

/** The app's IM client against the server stand-in; the second user is a bare socket client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MyApplication waits for the core to compile
public class ImTransportTest {

    private StandInServer server;
    private Store.User alice, bob;
    private String aliceToken, bobToken;
    private final List<Object> loginEvents = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> acked = new ArrayList<>();
    private final List<String> lost = new ArrayList<>();
    private final AccountService account = AccountService.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        // The port returned by start is written into the property, and device() later splits it
        // back out of this "host:port" value.
        System.setProperty(ServerHosts.PROPERTY, "127.0.0.1:" + server.start(0));
        alice = server.store.newUser();
        bob = server.store.newUser();
        // These tokens are what the logins present; the refused-login test ends Alice's session
        // first so her token no longer works.
        aliceToken = server.store.newSession(alice.uid, "phone", "android").token;
        bobToken = server.store.newSession(bob.uid, "phone", "android").token;
        account.init(ApplicationProvider.getApplicationContext());
        // Set after init, so this value holds for the test whatever init assigns.
        AccountService.reconnectEnabled = false;
        account.setLoginListener(new LoginListener() {
            // Login codes are stored as Integers and the other events as strings, so a test can
            // compare the whole list, for example List.of(1025).
            public void onLoginResult(int code, String msg, Long time) { loginEvents.add(code); }
            public void onDisconnected(int code) { loginEvents.add("disconnected"); }
            public void onKickout(PKickoutInfo info) { loginEvents.add("kickout " + info.getCode()); }
        });
        account.setMessageListener(new MessageListener() {
            public void onReceiveMessage(String fp, String from, String content, int typeu, long time) {
                // Recorded as "from:typeu:content"; a chat message from Bob with typeu 3 becomes
                // bob.uid + ":3:{\"m\":\"hi\"}".
                received.add(from + ":" + typeu + ":" + content);
            }
            public void onError(int code, String msg) { }
            public void onServerTime(long time) { }
        });
        account.setQosNotifyListener(new QosNotifyListener() {
            public void onAckReceived(String fp, long time) { acked.add(fp); }
            public void onLostMessages(ArrayList<Protocal> messages) {
                for (Protocal p : messages) lost.add(p.getFp());
            }
        });
    }

    @After
    public void tearDown() {
        // AccountService is a singleton shared across tests, and only the blocked-recipient test
        // sets this listener, so it is cleared here to keep it out of later tests.
        account.setVerifyCodeListener(null);
        account.stopService();
        // Bob's sockets are closed before the server stops.
        devices.forEach(LocalSocketProvider::close);
        server.stop();
        // Cleared so the next test's setUp writes its own server's port.
        System.clearProperty(ServerHosts.PROPERTY);
    }

    /**
     * Sends Alice's login through SendEngine and waits for the first login event. It then asserts
     * only that the send call returned 0, so it also passes when the server refuses the login and
     * reports 1025.
     */
    private void login(String uid, String token) throws InterruptedException {
        // A one-element array, so the anonymous callback can write the code back.
        int[] sent = {-1};
        new SendEngine.SocketCallback(new PLoginInfo(uid, token, "android")) {
            @Override
            protected void onLoginSent(int code) { sent[0] = code; }
        }.send();
        idleUntil(() -> !loginEvents.isEmpty());
        assertEquals(0, sent[0]);
    }

    /** A second device: logs uid in over a bare socket and collects what the server sends it. */
    private BlockingQueue<Protocal> device(String uid, String token) throws Exception {
        BlockingQueue<Protocal> in = new LinkedBlockingQueue<>();
        LocalSocketProvider socket = new LocalSocketProvider();
        socket.open("127.0.0.1", Integer.parseInt(System.getProperty(ServerHosts.PROPERTY).split(":")[1]),
                new LocalSocketProvider.PacketHandler() {
                    public void onPacket(Protocal p) { in.add(p); }
                    public void onBroken() { }
                });
        // Bob logs in as a "pc" client, addressed to "0", with the login info encoded as JSON.
        socket.send(new Protocal(Protocal.TYPE_LOGIN, JSON.toJSONString(new PLoginInfo(uid, token, "pc")), uid, "0"));
        devices.add(socket);
        return in;
    }

    /**
     * Declared after its first use; field initialisers still run before setUp, so device() always
     * finds the list.
     */
    private final List<LocalSocketProvider> devices = new ArrayList<>();

    @Test
    public void textMessageIsRoutedBetweenTwoLoggedInUsers() throws Exception {
        login(alice.uid, aliceToken);
        assertEquals(0, loginEvents.get(0));
        assertTrue(account.isLoggedIn());
        BlockingQueue<Protocal> bobIn = device(bob.uid, bobToken);
        // The first packet Bob's socket gets is the login response; if the 20 s poll returns null,
        // getType throws.
        assertEquals(Protocal.TYPE_LOGIN_RESPONSE, bobIn.poll(20, TimeUnit.SECONDS).getType());

        String fp = Protocal.genFingerPrint();
        // The fingerprint is chosen here so the acknowledgement can be matched to it exactly.
        assertEquals(0, MessageSender.sendWithFingerprint(ApplicationProvider.getApplicationContext(), bob.uid, "{\"m\":\"hello\"}", true, fp, UserProtocalsType.MT03_OF_CHATTING_MESSAGE));
        Protocal atBob = bobIn.poll(20, TimeUnit.SECONDS);
        assertEquals(alice.uid, atBob.getFrom());
        assertEquals("{\"m\":\"hello\"}", atBob.getDataContent());
        assertEquals(UserProtocalsType.MT03_OF_CHATTING_MESSAGE, atBob.getTypeu());
        idleUntil(() -> !acked.isEmpty());
        // Exactly one acknowledgement arrived, and it carries the message's fingerprint.
        assertEquals(List.of(fp), acked);

        Protocal reply = new Protocal(Protocal.TYPE_COMMON_DATA, "{\"m\":\"hi\"}", bob.uid, alice.uid);
        reply.setTypeu(UserProtocalsType.MT03_OF_CHATTING_MESSAGE);
        // devices holds only Bob's socket, so index 0 is Bob's connection.
        devices.get(0).send(reply);
        idleUntil(() -> !received.isEmpty());
        assertEquals(List.of(bob.uid + ":3:{\"m\":\"hi\"}"), received);
    }

    /** A refused IM login (the server's 1025) reaches the login listener; the client stays logged out and sends nothing. */
    @Test
    public void refusedLoginLeavesTheClientLoggedOut() throws Exception {
        // With its session ended, Alice's token is refused at login.
        server.store.endSession(aliceToken);
        login(alice.uid, aliceToken);
        assertEquals(List.of(1025), loginEvents);
        assertFalse(account.isLoggedIn());
        // When logged out, send returns CODE_NOT_LOGGED_IN instead of queueing the message.
        assertEquals(SendEngine.CODE_NOT_LOGGED_IN, MessageSender.send(ApplicationProvider.getApplicationContext(), bob.uid, "x", true, UserProtocalsType.MT03_OF_CHATTING_MESSAGE));
    }

    @Test
    public void messageToAUserWhoBlockedTheSenderIsReportedLost() throws Exception {
        // Bob blocks Alice before she sends anything.
        server.store.block(bob.uid, alice.uid, true);
        List<String> asked = new ArrayList<>();
        account.setVerifyCodeListener((to, code) -> asked.add(to + "/" + code));
        login(alice.uid, aliceToken);
        String fp = Protocal.genFingerPrint();
        MessageSender.sendWithFingerprint(ApplicationProvider.getApplicationContext(), bob.uid, "{\"m\":\"x\"}", true, fp, UserProtocalsType.MT03_OF_CHATTING_MESSAGE);
        idleUntil(() -> !lost.isEmpty());
        // The verify-code listener was called once, with Bob's uid as both arguments.
        assertEquals(List.of(bob.uid + "/" + bob.uid), asked);
        assertEquals(List.of(fp), lost);
        // A lost message is never acknowledged.
        assertTrue(acked.isEmpty());
    }
}
