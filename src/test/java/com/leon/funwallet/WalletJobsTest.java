package com.leon.funwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.example.common.ChatWalletHelper;
import com.leon.funwallet.tokenSupport.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import keystore.AndroidKeyStoreProvider;
import wallet.core.jni.CoinType;
import wallet.core.jni.HDWallet;

/** J72 receive, J77 seed backup and J78 the key store, through the wallet's own screens and classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletJobsTest {
    private Context context;
    private ChatWalletHelper helper;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = ApplicationProvider.getApplicationContext();
        helper = new ChatWalletHelper(context);
        helper.createHDKey();
    }

    /** J78: the mnemonic is stored encrypted, unlocked only to sign; a lost key stops signing. */
    @Test
    public void keyStoreEncryptsAtRestAndUnlocksForSigning() throws Exception {
        String address = helper.currentWallet.address;
        String mnemonic = helper.unpackMnemonic();
        assertEquals(12, mnemonic.split(" ").length);
        byte[] atRest = Files.readAllBytes(new File(ChatWalletHelper.getFilePath(context, address)).toPath());
        assertFalse(new String(atRest).contains(mnemonic.split(" ")[0] + " "));

        KeyService keyService = new KeyService(context);
        assertEquals(address.toLowerCase(), keyService.generateEthCreateAndTransferSigningInput().getAddress());
        assertEquals(new HDWallet(mnemonic, "").getAddressForCoin(CoinType.ETHEREUM), address);

        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry(address);
        try {
            keyService.generateEthCreateAndTransferSigningInput();
            fail("signing without the key store key");
        } catch (IllegalStateException expected) {
        }
    }

    /** J77: seed backup start -> biometric prompt (nothing opens before it succeeds) -> words and their QR. */
    @Test
    public void seedBackupShowsWordsAndQr() throws Exception {
        SeedMainActivity main = Robolectric.buildActivity(SeedMainActivity.class).setup().get();
        main.findViewById(R.id.seed_show_button).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBiometricSuccess(); // the prompt's success callback
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SeedSubActivity.class.getName(), next.getComponent().getClassName());

        SeedSubActivity sub = Robolectric.buildActivity(SeedSubActivity.class, next).setup().get();
        String shown = ((TextView) sub.findViewById(R.id.tv_seed_words)).getText().toString();
        assertTrue(shown.contains(helper.unpackMnemonic()));
        sub.findViewById(R.id.iv_seed_qr_code_text).performClick();
        assertNotNull(((ImageView) sub.findViewById(R.id.iv_seed_qr_code)).getDrawable());
    }

    private HDWallet wallet() {
        try {
            return new HDWallet(helper.unpackMnemonic(), "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** J72: the receive screen shows the chain's address, its QR, and copies it. */
    @Test
    public void receiveShowsAddressQrAndCopies() {
        Constants.addressTRON = wallet().getAddressForCoin(CoinType.TRON);
        Intent intent = new Intent(context, NewMyAddressActivity.class).putExtra("chainName", Constants.chainNameTRON);
        NewMyAddressActivity activity = Robolectric.buildActivity(NewMyAddressActivity.class, intent).setup().get();
        assertEquals(Constants.addressTRON, ((TextView) activity.findViewById(R.id.tv_address)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_qr_code)).getDrawable());
        activity.findViewById(R.id.btn_copy_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Constants.addressTRON, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
