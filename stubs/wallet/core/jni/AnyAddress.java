/* Stand-in for Trust Wallet Core's wallet.core.jni.AnyAddress (native library not served here):
 * checks an address for a coin and gives it in the form CoinType derives. */
package wallet.core.jni;

import java.security.InvalidParameterException;

public class AnyAddress {
    private final String description;

    public AnyAddress(String address, CoinType coin) {
        description = coin.normalize(address);
        if (description == null) throw new InvalidParameterException("Invalid address");
    }

    public String description() {
        return description;
    }
}
