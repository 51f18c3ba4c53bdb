/*
 * Runs REST session jobs against a local StandInServer that each test starts, with
 * ServerHosts.PROPERTY pointing the app's REST calls at its port. restLogin performs the shared
 * REST login step; one test then logs in over IM with the returned uid and token, and the other
 * logs out and checks that a later request is rejected and raises HttpRestHelper's static
 * token-invalid flag.
 */
package com.selsatec.chat.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.framework.dto.LogoutInfo;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.account.AccountService;
import app.transport.SendEngine;
import event.LoginListener;
import server.StandInServer;

/** REST session jobs through HttpRestHelper and the REST transport, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestSessionTest {

    private static final String WALLET = "0x52908400098527886e0f7030069857d2e4169ee7";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        // The value start returns is used as the port, so each test talks only to its own server.
        System.setProperty(ServerHosts.PROPERTY, "127.0.0.1:" + server.start(0));
    }

    @After
    public void tearDown() {
        // AccountService is a singleton, so the IM session the first test opens is stopped here
        // before its server goes away; clearing the property keeps a later test from reaching this
        // stopped port.
        AccountService.getInstance().stopService();
        server.stop();
        System.clearProperty(ServerHosts.PROPERTY);
    }

    private static UserEntity restLogin() {
        LoginInfo2 li = new LoginInfo2();
        li.setUser_walletaddress(WALLET);
        li.setDeviceInfo("robolectric");
        li.setOsType(LoginInfo2.OS_TYPE_ANDRIOD);
        DataFromServer ds = HttpRestHelper.login(li);
        assertTrue(ds.isSuccess());
        // The reply is a JSON string whose authed_info field holds the user entity in escaped
        // form, which parseUserEntityEscaped turns back into a UserEntity.
        JSONObject reply = JSON.parseObject((String) ds.getReturnValue());
        return HttpRestHelper.parseUserEntityEscaped(reply.getString("authed_info"));
    }

    @Test
    public void newWalletUserLogsInOverRestThenIm() {
        UserEntity user = restLogin();
        // The server creates a user for a wallet it has not seen, and the uid the app gets back
        // must be that stored user's uid.
        assertEquals(server.store.userByWallet(WALLET).uid, user.getUser_uid());

        List<Integer> results = new ArrayList<>();
        AccountService.getInstance().setLoginListener(new LoginListener() {
            public void onLoginResult(int code, String msg, Long time) { results.add(code); }
            public void onDisconnected(int code) { }
            public void onKickout(PKickoutInfo info) { }
        });
        new SendEngine.SocketCallback(new PLoginInfo(user.getUser_uid(), user.getToken(), "android")) {
            @Override
            protected void onLoginSent(int code) { }
        }.send();
        // Polls for up to 20 s: idling the main looper runs callbacks posted to it, and yielding
        // lets the socket thread progress; the loop ends at the first recorded result.
        for (long end = System.currentTimeMillis() + 20000; results.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Comparing the whole list requires exactly one result, code 0, by the time the loop
        // ended.
        assertEquals(List.of(0), results);
        assertTrue(AccountService.getInstance().isLoggedIn());
    }

    @Test
    public void requestWithATokenTheServerNoLongerKnowsIsReportedOnce() {
        UserEntity user = restLogin();
        // Makes this user the app's current user, so the requests below are made as this user.
        MyApplication.getInstance().getCoreManager().setCurrentUser(user);
        LogoutInfo logout = new LogoutInfo();
        logout.setUid(user.getUser_uid());
        assertTrue(HttpRestHelper.logout(logout).isSuccess());

        // The flag is static, so it is reset here and the assertion below sees only what this
        // request sets.
        HttpRestHelper.tokenInvalidNotified = false;
        DataFromServer ds = HttpRestHelper.queryMomentsFeed("{}");
        assertFalse(ds.isSuccess());
        // After logout the server no longer knows the token; code 1 is what the helper returns for
        // that refusal.
        assertEquals(1, ds.getCode());
        assertTrue(HttpRestHelper.tokenInvalidNotified);
    }
}
