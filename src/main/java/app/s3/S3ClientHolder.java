/*
 * Returns one shared AmazonS3 client for as long as the credential snapshot stored beside it still
 * matches. getS3Client asks CredentialsManager for a valid set on every call and compares region,
 * access key, expiration and the global version with that snapshot. On any difference it clears
 * the snapshot, builds a new client with session credentials, timeouts, region and an optional
 * custom endpoint, then records the new snapshot. CredentialsManager calls reset after a refresh,
 * which clears everything so the next call rebuilds.
 */
package app.s3;

import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * Caches an AWS S3 client for the current STS credentials. The client is rebuilt only when the
 * credential snapshot changes (region, access key, expiration, or credential version).
 */
public class S3ClientHolder {

    private static volatile S3ClientHolder instance;

    /**
     * The snapshot fields describe the credentials this client was built with. releaseClient
     * clears them together with the client.
     */
    private volatile AmazonS3 s3Client;
    private volatile String region;
    private volatile String accessKey;
    private volatile long expiry;
    /**
     * Holds the CredentialsManager version read at build time. It is 0 when no client is held.
     */
    private volatile long credentialVersion;

    private S3ClientHolder() {
    }

    /** 脱敏 AccessKey，避免日志泄露；前 6 位可用于辨认。 */
    private static String maskAccessKey(String ak) {
        if (ak == null || ak.length() < 6) return "***";
        return ak.substring(0, 6) + "***";
    }

    /**
     * Double-checked lazy singleton on a volatile field.
     */
    public static S3ClientHolder getInstance() {
        if (instance == null) {
            synchronized (S3ClientHolder.class) {
                if (instance == null) {
                    instance = new S3ClientHolder();
                }
            }
        }
        return instance;
    }

    /**
     * 释放当前持有的 S3 客户端（仅清空引用）并清除缓存的凭证快照。
     */
    private void releaseClient() {
        if (s3Client != null) {
            Log.d("S3_SDK", "[Client] releaseClient: 释放当前 S3 客户端 accessKey=" + maskAccessKey(accessKey) + " exp=" + expiry + " region=" + region + " version=" + credentialVersion);
            s3Client = null;
        }
        // The snapshot is cleared even if no client was held, so the next comparison cannot match
        // stale values.
        region = null;
        accessKey = null;
        expiry = 0L;
        credentialVersion = 0L;
    }

    private static boolean equalsNullSafe(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 懒加载获取 S3 客户端。
     * 使用 CredentialsManager 提供的有效凭证构建 AmazonS3Client，并注入 region。
     * 当 CredentialsManager 中凭证版本号发生变化时，会释放旧客户端并重新创建。
     *
     * @return AmazonS3Client，失败时返回 null
     */
    public synchronized AmazonS3 getS3Client() {
        // Read before getValidCredentials, which may refresh and raise the counter during this
        // call. That refresh calls reset on this holder from inside this synchronized method,
        // which works because Java monitors are reentrant.
        long currentCredentialVersion = CredentialsManager.getCredentialVersion();
        Log.d("S3_SDK", "[Client] getS3Client: 请求 S3 客户端 currentCredentialVersion=" + currentCredentialVersion + " cachedCredentialVersion=" + credentialVersion);

        CredentialsManager.StsCredentials creds =
                CredentialsManager.getInstance().getValidCredentials();
        // No credentials, which includes any main-thread call with an expired cache, also drops
        // the cached client.
        if (creds == null) {
            Log.w("S3_SDK", "[Client] getS3Client: 无有效凭证，返回 null");
            releaseClient();
            return null;
        }

        String newRegion = creds.getRegion();
        String newCredInfo = "accessKey=" + maskAccessKey(creds.getAccessKey()) + " exp=" + creds.getExpiration();

        // After a reset the cached region is null, so this is false and a rebuild follows.
        boolean sameRegion = (newRegion != null && newRegion.equals(region));
        boolean sameAccessKey = equalsNullSafe(creds.getAccessKey(), accessKey);
        boolean sameExp = (creds.getExpiration() == expiry);
        boolean sameVersion = (currentCredentialVersion == credentialVersion);

        // 检查客户端是否可复用
        if (s3Client != null && sameRegion && sameAccessKey && sameExp && sameVersion) {
            Log.d("S3_SDK", "[Client] getS3Client: 复用已缓存客户端 " + newCredInfo + " region=" + newRegion + " version=" + currentCredentialVersion);
            return s3Client;
        }

        Log.w("S3_SDK",
                "[Client] getS3Client: 需要重建客户端 reason=" +
                        " sameRegion=" + sameRegion +
                        ", sameAccessKey=" + sameAccessKey +
                        ", sameExp=" + sameExp +
                        ", sameVersion=" + sameVersion +
                        ", cachedRegion=" + region +
                        ", newRegion=" + newRegion +
                        ", cachedAccessKey=" + maskAccessKey(accessKey) +
                        ", newAccessKey=" + maskAccessKey(creds.getAccessKey()) +
                        ", cachedExp=" + expiry +
                        ", newExp=" + creds.getExpiration() +
                        ", cachedVersion=" + credentialVersion +
                        ", newVersion=" + currentCredentialVersion
        );

        Log.i("S3_SDK", "[Client] getS3Client: 创建新 S3 客户端 " + newCredInfo + " region=" + newRegion + " version=" + currentCredentialVersion);

        // The snapshot is cleared before building so that a failed build leaves nothing
        // half-recorded.
        releaseClient();

        try {
            BasicSessionCredentials sessionCreds = new BasicSessionCredentials(
                    creds.getAccessKey(),
                    creds.getSecretKey(),
                    creds.getSessionToken()
            );

            ClientConfiguration cc = new ClientConfiguration();
            // Values are in ms: 300 s to wait for socket data and 30 s to connect.
            cc.setSocketTimeout(300_000);
            cc.setConnectionTimeout(30_000);

            s3Client = new AmazonS3Client(sessionCreds, cc);
            try {
                // Regions.fromName throws IllegalArgumentException for an unknown name. The client
                // then keeps the SDK default region and the build continues.
                Regions r = Regions.fromName(newRegion);
                s3Client.setRegion(Region.getRegion(r));
                Log.d("S3_SDK", "[Client] getS3Client: 已设置 region=" + newRegion);
            } catch (IllegalArgumentException e) {
                Log.w("S3_SDK", "[Client] getS3Client: region 名称无效", e);
            }
            // the "security.server" setting points S3 at this machine's stand-in
            if (ServerHosts.address() != null) {
                // When an address is set, requests go to that host over http. Path-style access
                // puts the bucket in the URL path instead of the host name.
                s3Client.setEndpoint("http://" + ServerHosts.address());
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }

            // The snapshot is recorded only after the client is fully configured.
            region = newRegion;
            accessKey = creds.getAccessKey();
            expiry = creds.getExpiration();
            credentialVersion = currentCredentialVersion;
            Log.i("S3_SDK", "[Client] getS3Client: 创建成功 cachedAccessKey=" + maskAccessKey(accessKey) + " cachedExp=" + expiry + " cachedRegion=" + region + " cachedVersion=" + credentialVersion);
        } catch (Exception e) {
            Log.e("S3_SDK", "[Client] getS3Client: 创建失败", e);
            // On any build failure the client is nulled, so the method returns null.
            releaseClient();
        }
        return s3Client;
    }

    /**
     * 重置缓存，下次 getS3Client() 时重新创建客户端。
     */
    public synchronized void reset() {
        // Clears through releaseClient under this holder's lock, so it cannot race with a build.
        releaseClient();
    }
}
