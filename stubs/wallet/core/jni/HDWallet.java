/* Stand-in for Trust Wallet Core's wallet.core.jni.HDWallet (native library not served here):
 * BIP39 mnemonic and seed from web3j's MnemonicUtils; secp256k1 keys by BIP32 (web3j's
 * Bip32ECKeyPair), Ed25519 keys by SLIP-0010 (HMAC-SHA512 from BouncyCastle, hardened steps only).
 * An invalid mnemonic throws InvalidParameterException, as the library does. */
package wallet.core.jni;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.MnemonicUtils;
import org.web3j.utils.Numeric;

public class HDWallet {
    private final String mnemonic;
    private final byte[] seed;

    /**
     * An unusable strength here fails inside web3j's MnemonicUtils with its own exception, while
     * the library's constructor throws InvalidParameterException when it can't build a wallet.
     */
    public HDWallet(int strength, String passphrase) {
        this(MnemonicUtils.generateMnemonic(randomBytes(strength / 8)), passphrase);
    }

    public HDWallet(String mnemonic, String passphrase) {
        if (mnemonic == null || !MnemonicUtils.validateMnemonic(mnemonic)) {
            throw new InvalidParameterException("Invalid mnemonic");
        }
        this.mnemonic = mnemonic;
        this.seed = MnemonicUtils.generateSeed(mnemonic, passphrase);
    }

    public String mnemonic() {
        return mnemonic;
    }

    public PrivateKey getKeyForCoin(CoinType coin) {
        return getKeyByCurve(coin.curve(), coin.derivationPath());
    }

    public String getAddressForCoin(CoinType coin) {
        return coin.deriveAddress(getKeyForCoin(coin));
    }

    public PrivateKey getKeyByCurve(Curve curve, String derivationPath) {
        int[] path = parsePath(derivationPath);
        if (curve == Curve.SECP256K1) {
            Bip32ECKeyPair key = Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), path);
            return new PrivateKey(Numeric.toBytesPadded(key.getPrivateKey(), 32));
        }
        byte[] node = hmacSha512("ed25519 seed".getBytes(StandardCharsets.US_ASCII), seed);
        for (int index : path) {
            byte[] data = new byte[37];
            System.arraycopy(node, 0, data, 1, 32);
            int hardened = index | Bip32ECKeyPair.HARDENED_BIT;
            for (int i = 0; i < 4; i++) data[33 + i] = (byte) (hardened >>> (24 - 8 * i));
            node = hmacSha512(Arrays.copyOfRange(node, 32, 64), data);
        }
        return new PrivateKey(Arrays.copyOf(node, 32));
    }

    private static int[] parsePath(String path) {
        String[] parts = path.split("/");
        if (!"m".equals(parts[0])) throw new InvalidParameterException("Invalid derivation path");
        int[] indices = new int[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            boolean hardened = part.endsWith("'");
            int index = Integer.parseInt(hardened ? part.substring(0, part.length() - 1) : part);
            indices[i - 1] = hardened ? index | Bip32ECKeyPair.HARDENED_BIT : index;
        }
        return indices;
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) {
        HMac mac = new HMac(new SHA512Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[64];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
