package com.example.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

import java.math.BigInteger;
import java.util.Arrays;

import app.qrcode.AddressParser;
import wallet.core.java.AnySigner;
import wallet.core.jni.Base58;
import wallet.core.jni.CoinType;
import wallet.core.jni.Curve;
import wallet.core.jni.HDWallet;
import wallet.core.jni.PrivateKey;
import wallet.core.jni.proto.Tron;

/**
 * Wallet creation, import, login signing and TRON signing, through the wallet-core calls that
 * ChatWalletHelper, CryptoAssetManager.init and TRONWalletActivity make (ChatWalletHelper and
 * CryptoAssetManager don't compile yet, so their calls are repeated here), and AddressParser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletKeysTest {
    private static final String MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    /** ETH, TRON, SOL and TON addresses as CryptoAssetManager.init derives them. */
    private static String[] addresses(String mnemonic) {
        HDWallet wallet = new HDWallet(mnemonic, "");
        return new String[] {
                wallet.getAddressForCoin(CoinType.ETHEREUM),
                CoinType.TRON.deriveAddress(wallet.getKeyByCurve(Curve.SECP256K1, CoinType.TRON.derivationPath())),
                CoinType.SOLANA.deriveAddress(wallet.getKeyByCurve(Curve.ED25519, "m/44'/501'/0'/0'")),
                CoinType.TON.deriveAddress(wallet.getKeyByCurve(Curve.ED25519, CoinType.TON.derivationPath())),
        };
    }

    /** ChatWalletHelper.checkSeedInvild. */
    private static boolean accepted(String seed) {
        try {
            new HDWallet(seed, "");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** ChatWalletHelper.bytesFromSignature: r, s, v. */
    private static byte[] bytesFromSignature(Sign.SignatureData signature) {
        byte[] sigBytes = new byte[65];
        System.arraycopy(signature.getR(), 0, sigBytes, 0, 32);
        System.arraycopy(signature.getS(), 0, sigBytes, 32, 32);
        System.arraycopy(signature.getV(), 0, sigBytes, 64, 1);
        return sigBytes;
    }

    @Test
    public void createdWalletReimportsToTheSameAddresses() {
        HDWallet created = new HDWallet(128, "");
        assertEquals(12, created.mnemonic().split(" ").length);
        String[] first = addresses(created.mnemonic());
        assertArrayEquals(first, addresses(created.mnemonic()));
        String[] chains = {"evm", "tron", "solana", "ton"};
        for (int i = 0; i < chains.length; i++) {
            assertEquals(chains[i], AddressParser.parse(first[i]).getChain());
        }
        // The standard BIP39/BIP44 test phrase gives the addresses other wallets give.
        String[] known = addresses(MNEMONIC);
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", known[0]);
        assertEquals("TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH", known[1]);
        assertEquals("HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk", known[2]);
    }

    @Test
    public void mnemonicWithAWrongWordIsRefused() {
        assertTrue(accepted(MNEMONIC));
        assertFalse(accepted(MNEMONIC.replace("about", "abouts")));
        assertFalse(accepted(MNEMONIC.replace("about", "abandon")));
    }

    @Test
    public void loginMessageSignatureVerifiesAgainstWalletAddress() throws Exception {
        HDWallet wallet = new HDWallet(MNEMONIC, "");
        // storeHDKey: the address kept for the wallet
        PrivateKey key = wallet.getKeyForCoin(CoinType.ETHEREUM);
        String address = CoinType.ETHEREUM.deriveAddress(key);
        // signWithHDWallet + createSignMessage
        byte[] message = "{\"address\":\"login\"}".getBytes();
        Credentials credentials = Credentials.create(Numeric.toHexString(new HDWallet(MNEMONIC, "")
                .getKeyForCoin(CoinType.ETHEREUM).data()));
        String signed = Numeric.toHexString(bytesFromSignature(Sign.signMessage(message, credentials.getEcKeyPair())));

        byte[] sig = Numeric.hexStringToByteArray(signed);
        BigInteger publicKey = Sign.signedMessageToKey(message, new Sign.SignatureData(sig[64],
                Arrays.copyOfRange(sig, 0, 32), Arrays.copyOfRange(sig, 32, 64)));
        assertEquals(address.toLowerCase(), "0x" + Keys.getAddress(publicKey));
    }

    @Test
    public void tronTransactionIdIsSignedByTheWalletKey() throws Exception {
        PrivateKey key = new HDWallet(MNEMONIC, "").getKeyByCurve(Curve.SECP256K1, CoinType.TRON.derivationPath());
        byte[] txId = Hash.sha256("raw_data".getBytes());
        Tron.SigningInput input = Tron.SigningInput.newBuilder().setTxId(Numeric.toHexStringNoPrefix(txId))
                .setPrivateKey(ByteString.copyFrom(key.data())).build();
        byte[] sig = AnySigner.sign(input, CoinType.TRON, Tron.SigningOutput.parser()).getSignature().toByteArray();

        BigInteger publicKey = Sign.signedMessageHashToKey(txId, new Sign.SignatureData((byte) (sig[64] + 27),
                Arrays.copyOfRange(sig, 0, 32), Arrays.copyOfRange(sig, 32, 64)));
        byte[] tron = new byte[21];
        tron[0] = 0x41;
        System.arraycopy(Numeric.hexStringToByteArray(Keys.getAddress(publicKey)), 0, tron, 1, 20);
        assertEquals(CoinType.TRON.deriveAddress(key), Base58.encode(tron));
    }
}
