/*
 * Combines the app-version signature with the night-mode bits of the current configuration, so
 * cached entries differ between light and dark mode. create gathers both values, and the digest
 * takes the version key first and the mode after it.
 */
package cache.key;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

// 缓存签名：应用版本号 + UI 模式
public final class UiModeSignature implements Key {
    private final int uiMode;
    private final Key delegate;

    private UiModeSignature(int uiMode, Key signature) {
        this.uiMode = uiMode;
        this.delegate = signature;
    }

    public static Key create(Context context) {
        Key key = AppVersionSignature.getSignature(context);
        // Only the night bits are kept, so other uiMode changes, such as the device type, leave
        // the key as it is.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeSignature(uiMode, key);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        delegate.updateDiskCacheKey(messageDigest);
        // The mode goes in as four big-endian bytes, which is ByteBuffer's default order.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(uiMode);
        messageDigest.update(byteBuffer.array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UiModeSignature) {
            UiModeSignature other = (UiModeSignature) o;
            return uiMode == other.uiMode && delegate.equals(other.delegate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(
                delegate,
                uiMode);
    }
}
