/* Stand-in for Trust Wallet Core's wallet.core.jni.PublicKeyType (native library not served here):
 * only the constant the app names. */
package wallet.core.jni;

public enum PublicKeyType {
    STARKEX
}
