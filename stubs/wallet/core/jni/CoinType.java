/* Stand-in for Trust Wallet Core's wallet.core.jni.CoinType (native library not served here): the
 * four coins the app names, their default derivation paths, and address derivation and checks.
 * ETHEREUM (also used for BSC): EIP-55 Keccak address of the secp256k1 key (web3j). TRON: 0x41 and
 * the same 20 bytes, Base58Check. SOLANA: the Ed25519 public key in Base58.
 * TON is a stand-in: the address has TON's user-friendly form (tag, workchain 0, 32-byte account id,
 * CRC16, URL-safe Base64, non-bounceable), but the account id is the SHA-256 of the Ed25519 public
 * key, not the hash of a deployed wallet contract's state. */
package wallet.core.jni;

import java.util.Arrays;
import java.util.Base64;

import org.web3j.crypto.Keys;
import org.web3j.utils.Numeric;

public enum CoinType {
    ETHEREUM(Curve.SECP256K1, "m/44'/60'/0'/0/0"),
    SOLANA(Curve.ED25519, "m/44'/501'/0'"),
    TON(Curve.ED25519, "m/44'/607'/0'"),
    TRON(Curve.SECP256K1, "m/44'/195'/0'/0/0");

    private static final int TON_NON_BOUNCEABLE = 0x51;

    private final Curve curve;
    private final String path;

    CoinType(Curve curve, String path) {
        this.curve = curve;
        this.path = path;
    }

    Curve curve() {
        return curve;
    }

    public String derivationPath() {
        return path;
    }

    public String deriveAddress(PrivateKey key) {
        switch (this) {
            case ETHEREUM:
                return Keys.toChecksumAddress(Keys.getAddress(key.secp256k1().getPublicKey()));
            case TRON:
                byte[] tron = new byte[21];
                tron[0] = 0x41;
                System.arraycopy(Numeric.hexStringToByteArray(Keys.getAddress(key.secp256k1().getPublicKey())), 0, tron, 1, 20);
                return Base58.encode(tron);
            case SOLANA:
                return Base58.encodeNoCheck(key.getPublicKeyEd25519().data());
            default:
                return tonAddress(0, Hash.sha256(key.getPublicKeyEd25519().data()));
        }
    }

    public boolean validate(String address) {
        return normalize(address) != null;
    }

    /** The address in this coin's usual form, or null when it isn't a valid address. */
    String normalize(String address) {
        if (address == null) return null;
        switch (this) {
            case ETHEREUM:
                return address.matches("0x[0-9a-fA-F]{40}") ? Keys.toChecksumAddress(address) : null;
            case TRON:
                byte[] tron = Base58.decode(address);
                return tron != null && tron.length == 21 && tron[0] == 0x41 ? address : null;
            case SOLANA:
                byte[] sol = Base58.decodeNoCheck(address);
                return sol != null && sol.length == 32 ? address : null;
            default:
                return normalizeTon(address);
        }
    }

    private static String normalizeTon(String address) {
        if (address.matches("-?[0-9]+:[0-9a-fA-F]{64}")) {
            int colon = address.indexOf(':');
            return tonAddress(Integer.parseInt(address.substring(0, colon)), Numeric.hexStringToByteArray(address.substring(colon + 1)));
        }
        if (address.length() != 48) return null;
        byte[] raw;
        try {
            raw = Base64.getUrlDecoder().decode(address.replace('+', '-').replace('/', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
        int crc = crc16(raw, 34);
        int tag = raw[0] & 0x7f;
        if ((tag != 0x11 && tag != TON_NON_BOUNCEABLE) || ((raw[34] & 0xff) << 8 | (raw[35] & 0xff)) != crc) return null;
        return tonAddress(raw[1], Arrays.copyOfRange(raw, 2, 34));
    }

    private static String tonAddress(int workchain, byte[] accountId) {
        byte[] raw = new byte[36];
        raw[0] = (byte) TON_NON_BOUNCEABLE;
        raw[1] = (byte) workchain;
        System.arraycopy(accountId, 0, raw, 2, 32);
        int crc = crc16(raw, 34);
        raw[34] = (byte) (crc >> 8);
        raw[35] = (byte) crc;
        return Base64.getUrlEncoder().encodeToString(raw);
    }

    /** CRC-16/XMODEM of the first length bytes. */
    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
