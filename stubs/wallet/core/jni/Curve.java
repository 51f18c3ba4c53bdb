/* Stand-in for Trust Wallet Core's wallet.core.jni.Curve (a native library not served here):
 * the two curves the app derives keys on. */
package wallet.core.jni;

public enum Curve {
    SECP256K1,
    ED25519
}
