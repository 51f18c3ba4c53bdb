package com.example.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

/**
 * The login signature (walletSign) that ChatWalletHelper makes for LoginHelper's login request: it
 * recovers to the wallet's address. The server stand-in doesn't check it, so no job test would see a
 * wrong one. Creating, importing and refusing a seed, and TRON signing (checked by the chain
 * stand-in), are in StartLoginJobsTest and WalletChainJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletKeysTest {

    @Test
    public void loginSignatureRecoversToTheWalletAddress() throws Exception {
        AndroidKeyStoreProvider.install();
        ChatWalletHelper helper = new ChatWalletHelper(ApplicationProvider.getApplicationContext());
        helper.createHDKey();
        String address = helper.currentWallet.address;
        byte[] message = ("{\"walletAddress\":\"" + address + "\",\"loginTime\":\"1\"}").getBytes(StandardCharsets.UTF_8);

        byte[] sig = Numeric.hexStringToByteArray(helper.createSignMessage(address, message));
        BigInteger publicKey = Sign.signedMessageToKey(message, new Sign.SignatureData(sig[64],
                Arrays.copyOfRange(sig, 0, 32), Arrays.copyOfRange(sig, 32, 64)));
        assertEquals(address.toLowerCase(), "0x" + Keys.getAddress(publicKey));
    }
}
