/* Stand-in for Trust Wallet Core's wallet.core.jni.PublicKey (native library not served here):
 * holds the key bytes it is given. */
package wallet.core.jni;

public class PublicKey {
    private final byte[] data;

    public PublicKey(byte[] data, PublicKeyType type) {
        this.data = data.clone();
    }

    public byte[] data() {
        return data.clone();
    }
}
