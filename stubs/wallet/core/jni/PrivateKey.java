/* Stand-in for Trust Wallet Core's wallet.core.jni.PrivateKey (native library not served here):
 * 32 key bytes; the Ed25519 public key and signature come from BouncyCastle, secp256k1 from web3j. */
package wallet.core.jni;

import java.util.Arrays;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

public class PrivateKey {
    private final byte[] bytes;

    public PrivateKey(byte[] data) {
        if (data.length != 32) throw new IllegalArgumentException("Invalid private key");
        bytes = data.clone();
    }

    public byte[] data() {
        return bytes.clone();
    }

    public PublicKey getPublicKeyEd25519() {
        byte[] pub = new byte[Ed25519.PUBLIC_KEY_SIZE];
        Ed25519.generatePublicKey(bytes, 0, pub, 0);
        return new PublicKey(pub, PublicKeyType.STARKEX);
    }

    /** ED25519: the 64-byte signature of the message. SECP256K1: r, s and the recovery id of
     * the 32-byte digest. */
    public byte[] sign(byte[] digest, Curve curve) {
        if (curve == Curve.ED25519) {
            byte[] sig = new byte[Ed25519.SIGNATURE_SIZE];
            Ed25519.sign(bytes, 0, digest, 0, digest.length, sig, 0);
            return sig;
        }
        Sign.SignatureData data = Sign.signMessage(digest, secp256k1(), false);
        byte[] sig = Arrays.copyOf(data.getR(), 65);
        System.arraycopy(data.getS(), 0, sig, 32, 32);
        sig[64] = (byte) (data.getV()[0] - 27);
        return sig;
    }

    ECKeyPair secp256k1() {
        return ECKeyPair.create(Numeric.toBigInt(bytes));
    }
}
