/*
 * Encrypts text with a Base64 X.509 RSA public key and decrypts it with a Base64 PKCS#8 private
 * key, using RSA/ECB/PKCS1Padding and blocks sized for a 2048-bit key: 245 plaintext bytes in, 256
 * ciphertext bytes out per block. Parsed private keys are kept in an access-ordered cache of at
 * most six entries keyed by a SHA-256 digest of the key bytes, guarded by LOCK. Single-block
 * decryption reuses a per-thread Cipher whose generation tag must match CIPHER_GENERATION; reset
 * clears the key cache and bumps that counter so cached keys and ciphers are replaced.
 */
package com.selsatec.chat.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 本地工具类：提供使用公钥进行加密及使用私钥进行解密的方法
 * 自动分块处理超长数据
 */
public abstract class RSAEncryptionHelper {
    
    // 保护密钥缓存和相关操作的锁
    private static final Object LOCK = new Object();
    // LRU策略：最多缓存6个密钥
    private static final int MAX_KEY_CACHE_SIZE = 6;
    
    // 使用LinkedHashMap实现简单的LRU缓存
    private static final LinkedHashMap<String, PrivateKey> KEY_CACHE = 
            new LinkedHashMap<String, PrivateKey>(MAX_KEY_CACHE_SIZE, 0.75f, true) {
        // Called by LinkedHashMap after each put; with access order enabled by the constructor's
        // true flag, a seventh distinct key evicts the least recently used one.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PrivateKey> eldest) {
            // 当超过最大缓存大小时自动删除最少使用的项
            return size() > MAX_KEY_CACHE_SIZE;
        }
    };
    
    // 用于存储Cipher及其创建generation的holder
    private static final class CipherHolder {
        /**
         * Replaced when null or when generation differs from CIPHER_GENERATION.
         */
        Cipher cipher;
        /**
         * The CIPHER_GENERATION value that was current when cipher was created.
         */
        int generation;
    }
    
    // 每个线程持有各自的CipherHolder，首次访问时由Supplier创建
    @SuppressWarnings("unchecked")
    private static final Supplier<CipherHolder> CIPHER_SUPPLIER = () -> new CipherHolder();
    /**
     * Each thread gets its own empty holder on its first get, since Cipher instances are not safe
     * to share between threads.
     */
    private static final ThreadLocal<CipherHolder> CIPHER_HOLDER = new ThreadLocal<CipherHolder>() {
        @Override
        protected CipherHolder initialValue() {
            return CIPHER_SUPPLIER.get();
        }
    };
    
    // generation counter，用于在reset时递增，使所有ThreadLocal中的Cipher重新初始化
    private static final AtomicInteger CIPHER_GENERATION = new AtomicInteger(0);
    
    /**
     * 重置加密助手工具类的状态
     * 在账户变更时应调用此方法以防止跨账户资源复用
     */
    public static void reset() {
        // 清空密钥缓存
        synchronized (LOCK) {
            // Cache access is always inside LOCK because a LinkedHashMap in access order changes
            // its structure even on get.
            KEY_CACHE.clear();
        }
        // 递增generation使所有ThreadLocal中的Cipher在下次访问时重新初始化
        CIPHER_GENERATION.incrementAndGet();
        // 同时清理当前线程的缓存中的Cipher，防止被继续使用
        CIPHER_HOLDER.remove();
    }
    
    /**
     * 使用私钥解密数据
     * 自动处理超长数据的分块解密
     * 
     * @param encrypted 加密后的数据
     * @param privateKey RSA私钥
     * @return 解密后的数据
     * @throws GeneralSecurityException 当解密过程中发生错误时抛出
     */
    private static byte[] decryptBytes(byte[] encrypted, PrivateKey privateKey) throws GeneralSecurityException {
        // 不超过一个密文块（256 字节）时直接解密
        if (encrypted.length <= 256) {
            // 数据量小，直接解密
            Cipher cipher = getCipher();
            // Data of up to 256 bytes is one ciphertext block; the per-thread Cipher is
            // re-initialized on every call, so it never carries a previous key or mode.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encrypted);
        } else {
            // 数据量大，分块解密
            return decryptInBlocks(encrypted, privateKey);
        }
    }
    
    /**
     * 使用私钥对消息进行解密
     * 该方法接收一个Base64编码的私钥字符串和加密后的数据，使用私钥进行解密
     * 
     * @param encryptedMessage 待解密的数据（Base64编码字符串）
     * @param privateKeyBase64 Base64编码格式的RSA私钥
     * @return 解密后的明文字符串，如果解密失败则返回null
     */
    public static String decryptMessage(String encryptedMessage, String privateKeyBase64) {
        if (TextUtils.isEmpty(encryptedMessage)) {
            // Null or empty input is returned as given, while a missing key returns null, so
            // callers can tell the two apart.
            return encryptedMessage;
        }
        if (TextUtils.isEmpty(privateKeyBase64)) {
            return null;
        }
        try {
            // Throws IllegalArgumentException on bad Base64, which the catch below turns into null
            // just like a security failure.
            PrivateKey privateKey = getPrivateKey(privateKeyBase64);
            
            // 将加密的消息从Base64转换为字节数组
            byte[] encryptedBytes = Base64.decode(encryptedMessage, Base64.NO_WRAP);
            
            // 使用私钥进行分块解密（如果需要）
            byte[] decryptedBytes = decryptBytes(encryptedBytes, privateKey);
            
            // 将解密后的字节数组转换为UTF-8编码的字符串
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // 捕获并记录异常信息，便于调试
            Log.e("RSAEncryptionHelper", "decryptMessage failed: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 使用私钥分块解密超长数据
     * 
     * @param encrypted 加密后的数据
     * @param privateKey 私钥
     * @return 解密后的数据
     * @throws GeneralSecurityException 解密过程中的异常
     */
    private static byte[] decryptInBlocks(byte[] encrypted, PrivateKey privateKey) throws GeneralSecurityException {
        // 每个密文块大小为 256 字节
        int blockSize = 256;
        // Ceiling division: 768 bytes give 3 blocks, and 700 bytes give 2 full blocks plus a
        // remainder, so also 3.
        int numBlocks = encrypted.length / blockSize;
        if (encrypted.length % blockSize != 0) {
            numBlocks++;
        }
        
        // Capacity assumes at most 245 plaintext bytes per block, e.g. 3 blocks reserve 735 bytes;
        // it is only an initial size and grows if needed.
        ByteArrayOutputStream output = new ByteArrayOutputStream(numBlocks * (blockSize - 11));
        
        // 为整个过程创建Cipher实例，避免反复创建
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        
        // 初始化一次即可
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        
        // Each doFinal decrypts one independent block, and a Cipher returns to its initialized
        // state after doFinal, so one init serves the whole loop; the last block takes whatever
        // bytes remain.
        for (int i = 0; i < encrypted.length; i += blockSize) {
            byte[] block = cipher.doFinal(encrypted, i, Math.min(blockSize, encrypted.length - i));
            try {
                output.write(block);
            } catch (IOException e) {
                // ByteArrayOutputStream.write(byte[]) is declared with IOException; it is wrapped
                // so the method keeps its GeneralSecurityException signature.
                throw new GeneralSecurityException("Failed to buffer decrypted data", e);
            }
        }
        
        return output.toByteArray();
    }
    
    /**
     * 使用RSA公钥对消息进行加密
     * 自动分块处理超长数据
     * 
     * @param message 需要加密的原始消息
     * @param publicKeyPem 公钥字符串（Base64编码），用于加密
     * @return 加密后的消息（Base64编码），如果加密失败则返回null
     */
    public static String encryptMessage(String message, String publicKeyPem) {
        if (message == null || message.isEmpty()) {
            // A null or empty message is returned unchanged; a missing key gives null.
            return message;
        }
        if (publicKeyPem == null || publicKeyPem.isEmpty()) {
            return null;
        }
        try {
            // 解码Base64格式的公钥
            byte[] keyBytes = Base64.decode(publicKeyPem, Base64.NO_WRAP);
            // The public key is parsed on every call; unlike private keys it is not cached.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            
            // 使用RSA加密算法
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            
            // 如果数据超过最大可加密长度，需要分块处理
            byte[] encryptedBytes = encryptInBlocks(messageBytes, publicKey);
            
            // 将加密后的字节转换为Base64编码的字符串
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // 加密失败返回null
            return null;
        }
    }
    
    /**
     * 使用公钥分块加密超长数据
     * 
     * @param data 原始数据
     * @param publicKey 公钥
     * @return 加密后的数据
     * @throws Exception 加密过程中的异常
     */
    private static byte[] encryptInBlocks(byte[] data, PublicKey publicKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // PKCS1Padding 下每个明文块最多 245 字节
        int maxBlockSize = 245;
        
        // 计算需要多少个块
        int numBlocks = data.length / maxBlockSize;
        // Ceiling division: a 500-byte message gives 500/245 = 2 with remainder 10, so 3 blocks.
        if (data.length % maxBlockSize != 0) {
            numBlocks++;
        }
        
        // 预分配ByteArrayOutputStream大小
        ByteArrayOutputStream output = new ByteArrayOutputStream(numBlocks * 256);
        
        // 为整个过程创建Cipher实例，避免反复创建
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        
        // 初始化一次即可
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        
        // Each chunk of up to 245 bytes is encrypted separately into one 256-byte block, so 3
        // chunks yield 768 bytes, which decryptInBlocks later splits back at 256.
        for (int i = 0; i < data.length; i += maxBlockSize) {
            // 计算当前块的大小
            int blockSize = Math.min(maxBlockSize, data.length - i);
            // 复用同一个cipher实例
            byte[] block = cipher.doFinal(data, i, blockSize);
            output.write(block);
        }
        
        // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
        // returns everything written.
        output.close();
        return output.toByteArray();
    }
    
    // 将SHA-256摘要转换为Base64并用作LRU的key，使用SHA-256减少冲突并避免存储原始密钥
    private static String sha256Base64(byte[] data) {
        try {
            // The digest serves as the cache key, so the map never holds the key bytes themselves
            // as its keys.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // 理论上不会发生，保守返回简单哈希
            return Integer.toString(Arrays.hashCode(data));
        }
    }
    
    /**
     * 获取RSA私钥对象（带缓存）
     * 使用LRU策略缓存最多6个私钥
     * 
     * @param privateKeyPem 私钥字符串（Base64编码）
     * @return RSA私钥对象
     * @throws NoSuchAlgorithmException 当RSA算法不可用时
     * @throws InvalidKeySpecException 当密钥格式无效时
     */
    private static PrivateKey getPrivateKey(String privateKeyPem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Throws IllegalArgumentException on bad Base64; decryptMessage and preparePrivateKey both
        // catch it.
        byte[] keyBytes = Base64.decode(privateKeyPem, Base64.NO_WRAP);
        // 使用SHA-256摘要作为LRU缓存key，避免存储原始密钥，降低冲突概率
        String cacheKey = sha256Base64(keyBytes);
        
        // 快速缓存命中返回
        synchronized (LOCK) {
            PrivateKey cached = KEY_CACHE.get(cacheKey);
            // On a hit the decoded bytes are zeroed before returning, as on the miss path.
            if (cached != null) {
                Arrays.fill(keyBytes, (byte) 0);
                return cached;
            }
        }

        // 未命中时解析私钥并放入缓存（锁外执行以减少竞争）
        // 复制字节后尽快清空原始数组以缩短敏感数据在内存中的存活时间
        byte[] keyCopy = Arrays.copyOf(keyBytes, keyBytes.length);
        // Parsing happens outside LOCK, so two threads missing on the same key may both parse it;
        // the later put simply replaces the earlier entry with an equivalent key.
        Arrays.fill(keyBytes, (byte) 0); // 立即清空原始字节数组

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyCopy);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

        synchronized (LOCK) {
            // Access order moves this entry to most recent; a put that exceeds six entries
            // triggers eviction through removeEldestEntry.
            KEY_CACHE.put(cacheKey, privateKey);
        }

        // 使用完成后立即清空副本缓冲区，减少敏感数据暴露窗口
        Arrays.fill(keyCopy, (byte) 0);

        return privateKey;
    }
    
    /**
     * 获取Cipher对象（从ThreadLocal缓存）
     * 
     * @return RSA Cipher实例
     * @throws NoSuchAlgorithmException 当RSA算法不可用时
     * @throws NoSuchPaddingException 当填充方式不可用时
     */
    @SuppressWarnings("unchecked")
    private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        CipherHolder holder = CIPHER_HOLDER.get();
        // Compared with the holder's tag: after reset increments the counter, each thread's next
        // call sees a mismatch and creates a new Cipher.
        int currentGeneration = CIPHER_GENERATION.get();
        
        // 只有当holder中的Cipher为null或generation不匹配时才创建新的Cipher
        // 这允许Cipher在多次调用之间被复用；generation不匹配时（reset之后），
        // 会创建新Cipher并更新generation标记
        if (holder.cipher == null || holder.generation != currentGeneration) {
            // Cipher对象非线程安全，ThreadLocal保证每个线程独立持有
            holder.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Recording the generation lets later calls on this thread reuse the Cipher until the
            // next reset.
            holder.generation = currentGeneration;
        }
        return holder.cipher;
    }

    /**
     * 预热：解析私钥并放入缓存。
     */
    public static void preparePrivateKey(String privateKeyBase64) {
        // Parses and caches the key ahead of use, so a later decryptMessage with the same key hits
        // the cache; failures are only logged.
        if (TextUtils.isEmpty(privateKeyBase64)) {
            return;
        }
        try {
            getPrivateKey(privateKeyBase64);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e("RSAEncryptionHelper", "preparePrivateKey failed: " + e.getMessage());
        }
    }

    /**
     * Alias returning exactly what decryptMessage returns.
     */
    public static String decrypt(String encryptedMessage, String privateKeyBase64) { return decryptMessage(encryptedMessage, privateKeyBase64); }
}
