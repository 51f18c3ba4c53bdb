/* Stand-in for Trust Wallet Core's wallet.core.jni.PrivateKey (native library not served here):
 * 32 key bytes; the Ed25519 public key and signature come from BouncyCastle, secp256k1 from web3j. */
package wallet.core.jni;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.web3j.crypto.ECKeyPair;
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

    /** Ed25519 signature (64 bytes) of message. */
    public byte[] signEd25519(byte[] message) {
        byte[] sig = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(bytes, 0, message, 0, message.length, sig, 0);
        return sig;
    }

    ECKeyPair secp256k1() {
        return ECKeyPair.create(Numeric.toBigInt(bytes));
    }
}
