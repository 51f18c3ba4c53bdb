package com.leon.funwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.example.common.ChatWalletHelper;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.network.http.HttpServiceManager;
import com.selsatec.chat.service.GeniusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.im.WalletLogins;
import app.ui.Touch;
import keystore.AndroidKeyStoreProvider;
import server.StandInServer;
import wallet.core.jni.CoinType;
import wallet.core.jni.HDWallet;

/** The seed backup, from the main screen's me tab, and the key store, through the wallet's own classes. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {
    private final StandInServer server = new StandInServer();
    private Context context;
    private ChatWalletHelper helper;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        context = ApplicationProvider.getApplicationContext();
        WalletLogins.start(server);
        HttpServiceManager.getInstance().getServices().clear(); // its REST services keep the host they were made with
        MyApplication.appHealthCheckFlag = 1; // as the splash screen sets it
        helper = new ChatWalletHelper(context); // create a wallet and log in, as LoginActivity does
        helper.createHDKey();
        WalletLogins.login(server, helper.currentWallet.address);
        GeniusService service = Robolectric.buildService(GeniusService.class).create().get(); // the main screen binds it
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(
                new ComponentName(context, GeniusService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        WalletLogins.stop(server);
    }

    /** Main screen -> me tab -> the row's click; returns the screen it starts. */
    private Intent meTab(int rowId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Touch.tap(main.findViewById(R.id.main_tab_me));
        Touch.tap(main.findViewById(rowId));
        return shadowOf(main).getNextStartedActivity();
    }

    /** The mnemonic is stored encrypted, unlocked only to sign; a lost key stops signing. */
    @Test
    public void keyStoreEncryptsAtRestAndUnlocksForSigning() throws Exception {
        String address = helper.currentWallet.address;
        String mnemonic = helper.unpackMnemonic();
        assertEquals(12, mnemonic.split(" ").length);
        byte[] atRest = Files.readAllBytes(new File(ChatWalletHelper.getFilePath(context, address)).toPath());
        assertFalse(new String(atRest).contains(mnemonic.split(" ")[0] + " "));

        KeyService keyService = new KeyService(context);
        assertEquals(address.toLowerCase(), keyService.ethCredentials().getAddress());
        assertEquals(new HDWallet(mnemonic, "").getAddressForCoin(CoinType.ETHEREUM), address);

        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry(address);
        try {
            keyService.ethCredentials();
            fail("signing without the key store key");
        } catch (IllegalStateException expected) {
        }
    }

    /** The me tab's seed row -> seed backup start -> biometric prompt (nothing opens before it succeeds) -> words and their QR. */
    @Test
    public void seedBackupShowsWordsAndQr() throws Exception {
        SeedMainActivity main = Robolectric.buildActivity(SeedMainActivity.class, meTab(R.id.main_more_settings_seddBtn)).setup().get();
        Touch.tap(main.findViewById(R.id.seed_show_button));
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBiometricSuccess(); // the prompt's success callback
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SeedSubActivity.class.getName(), next.getComponent().getClassName());

        SeedSubActivity sub = Robolectric.buildActivity(SeedSubActivity.class, next).setup().get();
        String shown = ((TextView) sub.findViewById(R.id.tv_seed_words)).getText().toString();
        assertTrue(shown.contains(helper.unpackMnemonic()));
        Touch.tap(sub.findViewById(R.id.iv_seed_qr_code_text));
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((ImageView) sub.findViewById(R.id.iv_seed_qr_code)).getDrawable()).getBitmap();
        assertEquals(helper.unpackMnemonic(), com.king.zxing.util.CodeUtils.parseQRCode(qr));
    }
}
