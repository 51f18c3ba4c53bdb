/*
 * Derives a 32-character database passphrase from a user ID and public key and keeps it only in a
 * static in-memory reference. initialize must run before borrowPassphrase. It uses the user ID as
 * an HMAC-SHA256 key, expands the public key into 128 bytes, maps bytes to characters, patches in
 * any missing character class, and then swaps in the result. borrowPassphrase hands out copies of
 * the stored array, and clearPassphrase zeroes it and resets the database manager.
 * borrowPassphrase, clearPassphrase and initialize are synchronized on the class.
 */
package security;

import android.text.TextUtils;
import android.util.Log;

import com.selsatec.chat.sqlite.DatabaseManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 负责在运行时生成和缓存 32 位数据库密码。
 * <p>
 * 设计目标：
 * <ol>
 *     <li>密码仅在应用运行期间存在于内存中，不会持久化到磁盘。</li>
 *     <li>基于用户 ID 和用户公钥通过 HMAC-SHA256 确定性派生，确保登出-重登后密码不变。</li>
 *     <li>生成的密码包含大小写字母、数字与英文常见符号。</li>
 * </ol>
 * </p>
 */
public abstract class DatabaseKeyManager {

    private static final int PASSPHRASE_LENGTH = 32;
    private static final char[] ALL_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*()_-+=[]{}|:;<>,.?/~"
                    .toCharArray();
    private static final char[] LOWER_CHARS = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final char[] DIGIT_CHARS = "0123456789".toCharArray();
    private static final char[] SYMBOL_CHARS = "!@#$%^&*()_-+=[]{}|:;<>,.?/~".toCharArray();

    /**
     * Holds null until initialize succeeds and again after clearPassphrase.
     */
    private static final AtomicReference<char[]> passphrase = new AtomicReference<>();

    public static synchronized char[] borrowPassphrase() {
        char[] currentPassphrase = passphrase.get();
        // Throws IllegalStateException both before the first initialize and after a
        // clearPassphrase.
        if (currentPassphrase == null) {
            throw new IllegalStateException("数据库密钥尚未初始化，请确保在登录成功后调用 initialize()");
        } else {
            // A copy lets the caller wipe its array without affecting the stored one, and a later
            // wipe of the stored array leaves borrowed copies intact.
            char[] borrowed = currentPassphrase.clone();
            Log.d("DatabaseKeyManager", "borrowPassphrase");
            return borrowed;
        }
    }

    public static synchronized void clearPassphrase() {
        // The reference is detached first, so isInitialized reports false before the old array is
        // zeroed and the database manager is reset.
        char[] current = passphrase.getAndSet(null);
        wipe(current);
        DatabaseManager.resetToDefaultDatabase();
    }

    private static byte[] hmacSha256(SecretKeySpec key, byte[] payload) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac.doFinal(payload);
    }

    /**
     * 通过多轮 HMAC 扩展派生出 128 字节的熵。
     */
    private static byte[] deriveKey(SecretKeySpec key, String publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Each HMAC-SHA256 round adds 32 bytes, so four rounds with seeds publicKey#0 through
        // publicKey#3 fill the 128 bytes.
        ByteAccumulator accumulator = new ByteAccumulator(128);
        int counter = 0;
        while (!accumulator.isFull()) {
            String seed = publicKey + "#" + counter;
            byte[] digest = hmacSha256(key, seed.getBytes(StandardCharsets.UTF_8));
            accumulator.append(digest);
            counter++;
        }
        return accumulator.toByteArray();
    }

    /**
     * 为缺失的字符类别（小写、大写、数字、符号）各替换一个字符。
     */
    private static void ensureCategories(char[] buffer, SecretKeySpec key, String publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException {
        boolean hasLower = false;
        boolean hasUpper = false;
        boolean hasDigit = false;
        boolean hasSymbol = false;
        // Any character that is not lowercase, uppercase or a digit is counted as a symbol.
        for (char ch : buffer) {
            if (Character.isLowerCase(ch)) {
                hasLower = true;
            } else if (Character.isUpperCase(ch)) {
                hasUpper = true;
            } else if (Character.isDigit(ch)) {
                hasDigit = true;
            } else {
                hasSymbol = true;
            }
        }
        if (hasLower && hasUpper && hasDigit && hasSymbol) {
            return;
        }
        // A separate 32-byte HMAC of the public key plus a fixed suffix supplies the replacements,
        // and pointer gives each missing class its own offset from 0 to 3.
        byte[] entropy = hmacSha256(key, (publicKey + "|categories").getBytes(StandardCharsets.UTF_8));
        int pointer = 0;
        if (!hasLower) {
            replaceWithCategory(buffer, entropy, pointer++, LOWER_CHARS);
        }
        if (!hasUpper) {
            replaceWithCategory(buffer, entropy, pointer++, UPPER_CHARS);
        }
        if (!hasDigit) {
            replaceWithCategory(buffer, entropy, pointer++, DIGIT_CHARS);
        }
        if (!hasSymbol) {
            replaceWithCategory(buffer, entropy, pointer, SYMBOL_CHARS);
        }
    }


    /**
     * 初始化数据库密钥（仅保存在内存，后续调用会覆盖旧值）。
     * <p>
     * 每次传入相同的 {@code userId} 与 {@code publicKey} 时都会生成同样的 32 位密码。
     * </p>
     *
     * @param userId    当前登录用户的唯一标识
     * @param publicKey 用户的公钥
     */
    public static synchronized void initialize(String userId, String publicKey) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId 不能为空");
        }
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException("publicKey 不能为空");
        }
        try {
            // The UTF-8 bytes of userId become the HMAC key, so identical userId and publicKey
            // inputs always yield the same passphrase.
            SecretKeySpec hmacKey = new SecretKeySpec(userId.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            byte[] material = deriveKey(hmacKey, publicKey);
            char[] generated = generatePassphrase(material, hmacKey, publicKey);
            // The new array is published before the old one is zeroed, so the reference never
            // points at a wiped array.
            char[] previous = passphrase.getAndSet(generated);
            wipe(previous);
            Log.d("DatabaseKeyManager", "Passphrase initialized");
        } catch (GeneralSecurityException e) {
            // Key and algorithm errors are rethrown as IllegalArgumentException, and the
            // previously stored passphrase is left unchanged.
            throw new IllegalArgumentException("生成数据库密钥失败: " + e.getMessage(), e);
        }
    }

    public static boolean isInitialized() {
        // Not synchronized; it reads only the atomic reference.
        return passphrase.get() != null;
    }

    private static char[] generatePassphrase(byte[] material, SecretKeySpec key, String publicKey)
            throws InvalidKeyException, NoSuchAlgorithmException {
        char[] buffer = new char[PASSPHRASE_LENGTH];
        int materialIndex = 0;
        for (int i = 0; i < PASSPHRASE_LENGTH; i++) {
            int value = Byte.toUnsignedInt(material[materialIndex++]);
            // ALL_CHARS holds 90 characters, so a byte of 200 maps to 200 % 90 = 20, the character
            // 'u'.
            buffer[i] = ALL_CHARS[value % ALL_CHARS.length];
            // Wraps back to the first byte if the material runs out before all 32 characters are
            // filled.
            if (materialIndex >= material.length) {
                materialIndex = 0;
            }
        }

        ensureCategories(buffer, key, publicKey);
        return buffer;
    }

    private static void replaceWithCategory(char[] buffer, byte[] entropy, int offset, char[] category) {
        if (entropy.length == 0 || category.length == 0) {
            Log.w("DatabaseKeyManager", "replaceWithCategory 调用参数非法，跳过类别修正");
            return;
        }
        // Example with offset 1: entropy[1] = 70 gives position 70 % 32 = 6, and entropy[14] = 200
        // with UPPER_CHARS gives 200 % 26 = 18, so buffer[6] becomes 'S'.
        int position = Byte.toUnsignedInt(entropy[offset % entropy.length]) % buffer.length;
        int categoryIndex = Byte.toUnsignedInt(entropy[(offset + 13) % entropy.length]) % category.length;
        buffer[position] = category[categoryIndex];
    }

    public static void wipe(char[] value) {
        if (value != null) {
            // Zero-fills in place; a null array is ignored.
            Arrays.fill(value, '\0');
        }
    }

    /**
     * 定长字节缓冲，写满后不再追加。
     */
    static class ByteAccumulator {
        private final byte[] buffer;
        private int position = 0;

        ByteAccumulator(int initialCapacity) {
            this.buffer = new byte[initialCapacity];
        }

        void append(byte[] data) {
            // Copies only what still fits: at position 96 a 32-byte digest is copied whole, and at
            // position 120 only 8 bytes are kept.
            int toCopy = Math.min(data.length, buffer.length - position);
            System.arraycopy(data, 0, buffer, position, toCopy);
            position += toCopy;
        }

        boolean isFull() {
            return position >= buffer.length;
        }

        byte[] toByteArray() {
            if (position == buffer.length) {
                // Returns a copy so the internal buffer is never shared with the caller.
                return buffer.clone();
            }
            return Arrays.copyOf(buffer, position);
        }
    }
}
