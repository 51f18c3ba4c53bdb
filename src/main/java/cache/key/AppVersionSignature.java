/*
 * Builds a cache signature from the app's version code for each package name: createSignature runs
 * on a miss, and the result is shared from a concurrent map for the rest of the process.
 */
package cache.key;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.bumptech.glide.load.Key;

/**
 * @brief 按包名缓存的应用版本号签名
 */
public abstract class AppVersionSignature {
    /**
     * Maps each package name to its Key, and each name keeps the first key stored.
     */
    private static final ConcurrentMap versionCache = new ConcurrentHashMap();

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
            return null;
        }
    }

    /**
     * A random token gives a new key each time this runs, but getSignature caches that key per
     * package.
     */
    private static String versionToken(PackageInfo packageInfo) {
        // 取不到版本信息时使用随机值
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    public static Key getSignature(Context context) {
        String packageName = context.getPackageName();
        Key result = (Key) versionCache.get(packageName);
        if (result == null) {
            result = createSignature(context);
            // When another thread stored a key first, its key wins, so every caller shares one.
            Key old = (Key) versionCache.putIfAbsent(packageName, result);
            if (old != null) {
                result = old;
            }
        }
        return result;
    }

    private static Key createSignature(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return new ObjectKey(versionToken(packageInfo));
    }
}
