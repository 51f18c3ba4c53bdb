/*
 * A single shared Key that adds no bytes to the disk cache digest, so it leaves a cache key
 * unchanged; getInstance always returns the same object.
 */
package cache.key;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/**
 * 空签名单例，不向缓存 key 写入任何数据
 */
public final class EmptySignature implements Key {
    private static final EmptySignature instance = new EmptySignature();

    private EmptySignature() { }

    public static EmptySignature getInstance() { return instance; }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) { }

    @Override
    public String toString() { return "EmptySignature"; }
}
