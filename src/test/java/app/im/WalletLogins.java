package app.im;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.LoginInfo2;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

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
