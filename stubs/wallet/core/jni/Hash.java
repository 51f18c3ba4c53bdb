/* Stand-in for Trust Wallet Core's wallet.core.jni.Hash (native library not served here):
 * hands on to web3j and BouncyCastle. */
package wallet.core.jni;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class Hash {
    public static byte[] keccak256(byte[] data) {
        return org.web3j.crypto.Hash.sha3(data);
    }

    public static byte[] sha256(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
