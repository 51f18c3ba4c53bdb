package app.im;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.chat.im.dto.MsgType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;

import server.StandInServer;

/** Test fixture: the server stand-in for a test class, and wallets logged in on it. */
public class WalletLogins {

    /** Base of a test class that runs the server stand-in for the class and logs wallets in on it. */
    public abstract static class OnServer {

        protected static final StandInServer server = new StandInServer();

        @BeforeClass
        public static void start() throws Exception {
            WalletLogins.start(server);
        }

        @AfterClass
        public static void stop() {
            WalletLogins.stop(server);
        }

        protected UserEntity login(String wallet) throws Exception {
            return WalletLogins.login(server, wallet);
        }

        /** Makes a and b friends on the server, both ways. */
        protected static void befriend(UserEntity a, UserEntity b) {
            server.store.friends.computeIfAbsent(a.getUser_uid(), k -> new HashMap<>()).put(b.getUser_uid(), "");
            server.store.friends.computeIfAbsent(b.getUser_uid(), k -> new HashMap<>()).put(a.getUser_uid(), "");
        }

        /** A friend's text to me as the IM server hands it over (typeu 3, encrypted with my key). */
        protected static void friendSays(UserEntity from, UserEntity to, String fp, String text) {
            com.alibaba.fastjson.JSONObject said = new com.alibaba.fastjson.JSONObject().fluentPut("f", from.getUser_uid()).fluentPut("t", to.getUser_uid())
                    .fluentPut("ty", MsgType.TYPE_TEXT).fluentPut("m", RSAEncryptionHelper.encryptMessage(text, to.getPublicKey()));
            new ImEventDispatcher(RuntimeEnvironment.getApplication()).onReceiveMessage(fp, from.getUser_uid(), said.toJSONString(), 3, 0);
        }
    }

    public static void start(StandInServer server) throws Exception {
        System.setProperty("security.server", "127.0.0.1:" + server.start(0));
    }

    public static void stop(StandInServer server) {
        server.stop();
        System.clearProperty("security.server");
    }

    /** Logs a wallet in (REST 1013, as LoginHelper.LoginTask posts it) with its RSA keys and makes it the local user. */
    public static UserEntity login(StandInServer server, String wallet) throws Exception {
        LoginInfo2 info = new LoginInfo2();
        info.setUser_walletaddress(wallet);
        info.setDeviceInfo("robolectric");
        info.setOsType("Android");
        String reply = (String) HttpRestHelper.login(info).getReturnValue();
        UserEntity user = HttpRestHelper.parseUserEntityEscaped(JSON.parseObject(reply).getString("authed_info"));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        user.setPublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        user.setPrivateKey(Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
        server.store.users.get(user.getUser_uid()).publicKey = user.getPublicKey();
        MyApplication.getInstance().getCoreManager().setLocalUserInfo(user);
        return user;
    }
}
