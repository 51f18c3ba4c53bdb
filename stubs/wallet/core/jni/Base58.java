/* Stand-in for Trust Wallet Core's wallet.core.jni.Base58 (native library not served here):
 * Bitcoin-alphabet Base58; encode/decode carry the 4-byte double-SHA-256 check, the NoCheck forms
 * don't. decode returns null when the text or its check is wrong. */
package wallet.core.jni;

import java.math.BigInteger;
import java.util.Arrays;

public class Base58 {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    public static String encode(byte[] data) {
        byte[] check = Hash.sha256(Hash.sha256(data));
        byte[] all = Arrays.copyOf(data, data.length + 4);
        System.arraycopy(check, 0, all, data.length, 4);
        return encodeNoCheck(all);
    }

    public static byte[] decode(String text) {
        byte[] all = decodeNoCheck(text);
        if (all == null || all.length < 4) return null;
        byte[] data = Arrays.copyOf(all, all.length - 4);
        byte[] check = Hash.sha256(Hash.sha256(data));
        return Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(all, all.length - 4, all.length)) ? data : null;
    }

    public static String encodeNoCheck(byte[] data) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, data);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }

    public static byte[] decodeNoCheck(String text) {
        if (text == null) return null;
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < text.length() && text.charAt(zeros) == '1') zeros++;
        for (int i = 0; i < text.length(); i++) {
            int digit = ALPHABET.indexOf(text.charAt(i));
            if (digit < 0) return null;
            n = n.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] body = n.signum() == 0 ? new byte[0] : n.toByteArray();
        if (body.length > 0 && body[0] == 0) body = Arrays.copyOfRange(body, 1, body.length);
        byte[] out = new byte[zeros + body.length];
        System.arraycopy(body, 0, out, zeros, body.length);
        return out;
    }
}
