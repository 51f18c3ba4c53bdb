/* Stand-in for Trust Wallet Core's wallet.core.jni.DataVector (native library not served here):
 * a list of byte arrays, as TransactionCompiler takes its signatures and public keys. */
package wallet.core.jni;

import java.util.ArrayList;
import java.util.List;

public class DataVector {
    private final List<byte[]> items = new ArrayList<>();

    public void add(byte[] data) {
        items.add(data.clone());
    }

    public int size() {
        return items.size();
    }

    public byte[] get(int index) {
        return items.get(index).clone();
    }
}
