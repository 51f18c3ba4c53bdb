/* Stand-in for Trust Wallet Core's native library (not served by any registry here).
 * It is empty: System.loadLibrary("TrustWalletCore") succeeds, and the wallet.core Java classes
 * in stubs/ do their work in Java. */
