package app.im;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.ConnectServerDialog;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;

import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.account.AccountService;
import server.StandInServer;

/** Test fixture: the app's own IM login, bare IM clients of other users on the server stand-in, bounded waits. */
public class ImClients {

    /** Idles the main looper until done, for 20 s at the most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's IM login (LoginHelper.login, as the login screen makes it) as uid; true once its callback came. */
    public static boolean appLogin(Activity from, String uid, String token) throws Exception {
        return appLogin(from, uid, token, () -> false);
    }

    /** The same, waiting for the callback or for orElse (the stand-in's answer can beat the app's result observer); true once either came. */
    public static boolean appLogin(Activity from, String uid, String token, BooleanSupplier orElse) throws Exception {
        AccountService.reconnectEnabled = false;
        // the app's one connecting dialog outlives the previous test's activity; Robolectric resets windows, not statics
        java.lang.reflect.Field dialog = ConnectServerDialog.class.getDeclaredField("instance");
        dialog.setAccessible(true);
        dialog.set(null, null);
        MyApplication.editingMessage = false;
        boolean[] loggedIn = {false};
        LoginHelper.login(from, uid, token, (o, a) -> loggedIn[0] = true);
        idleUntil(() -> loggedIn[0] || orElse.getAsBoolean());
        return loggedIn[0] || orElse.getAsBoolean();
    }

    /** A bare IM client of uid on a new session; the chat messages it receives go to in. */
    public static LocalSocketProvider logIn(StandInServer server, String uid, BlockingQueue<Protocal> in) throws Exception {
        return logIn(uid, server.store.newSession(uid, "pc", "windows").token, in);
    }

    /** A bare IM client of uid with token, logged in to the stand-in that security.server names; chat messages go to in. */
    public static LocalSocketProvider logIn(String uid, String token, BlockingQueue<Protocal> in) throws Exception {
        BlockingQueue<Protocal> login = new LinkedBlockingQueue<>();
        LocalSocketProvider device = new LocalSocketProvider();
        device.open("127.0.0.1", Integer.parseInt(System.getProperty("security.server").split(":")[1]), new LocalSocketProvider.PacketHandler() {
            public void onPacket(Protocal p) { (p.getType() == Protocal.TYPE_COMMON_DATA ? in : login).add(p); }
            public void onBroken() { }
        });
        device.send(new Protocal(Protocal.TYPE_LOGIN, JSON.toJSONString(new PLoginInfo(uid, token, "pc")), uid, "0"));
        assertNotNull(login.poll(20, TimeUnit.SECONDS));
        return device;
    }
}
