/*
 * Keeps one in-memory set of temporary S3 credentials for the process and hands it out only while
 * it is more than an hour from expiry. getValidCredentials checks the cached set against a
 * server-time estimate built from the last heartbeat. When the set is missing or near expiry, and
 * the caller is off the main thread, it fetches the user's settings over HTTP, parses the
 * S3Credentials object and stores it through updateCredentials. Every stored set raises a static
 * version counter, and a successful refresh also resets S3ClientHolder and the upload manager's
 * transfer utility. The three public instance methods are synchronized on the singleton, so a
 * refresh and a read never interleave.
 */
package app.s3;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.concurrent.atomic.AtomicLong;

public class CredentialsManager {

    /** 凭证版本号，每次 updateCredentials 成功后 +1，用于 S3 客户端缓存失效。 */
    private static final AtomicLong credentialVersion = new AtomicLong(0L);

    /** 当前 S3 客户端使用的 STS 凭证。 */
    private volatile StsCredentials cachedCredentials;

    /** 有效期阈值：服务器时间(ms)距 expiration 小于该值视为过期，强制服务端刷新。 */
    private static final long CREDENTIAL_EXPIRED_SERVER_MS = 1 * 3600L * 1000L;

    /** 距上次心跳超过该时长(ms)时，心跳下发的服务器时间视为失效。 */
    private static final long HEARTBEAT_STALE_MS = 1800000L;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile CredentialsManager instance;

    /** 脱敏 AccessKey，避免日志泄露；前6位可用于辨认。 */
    private static String maskAccessKey(String ak) {
        // Null or keys shorter than 6 characters are masked completely, so no part of a short key
        // reaches the log.
        if (ak == null || ak.length() < 6) return "***";
        return ak.substring(0, 6) + "***";
    }

    private CredentialsManager() {}

    /**
     * Lock-free read. S3ClientHolder compares it with the version saved beside its cached client
     * to detect a newer credential set.
     */
    public static long getCredentialVersion() {
        return credentialVersion.get();
    }

    /**
     * 以心跳下发的 NOW 为准（服务器时间），未收到过或距上次心跳超过 HEARTBEAT_STALE_MS 则用当前时间。
     */
    private static long getEffectiveServerTime() {
        // Values of 0 or less mean no heartbeat has been recorded, and both must be positive for
        // the heartbeat path.
        long heartbeatServerMs = WidgetUtils.lastHeartbeatServerTime;
        long heartbeatReceivedAt = WidgetUtils.lastHeartbeatLocalTime;
        long now = System.currentTimeMillis();
        // Long.MAX_VALUE marks "never received", which fails the staleness test below and prints
        // as "never" in the log.
        long sinceHeartbeat = (heartbeatReceivedAt > 0) ? (now - heartbeatReceivedAt) : Long.MAX_VALUE;
        String source;
        long effective;
        if (heartbeatServerMs > 0 && heartbeatReceivedAt > 0 && sinceHeartbeat <= HEARTBEAT_STALE_MS) {
            // Only elapsed local time is added to the server stamp, so a wrong device clock does
            // not shift the result. Example: heartbeat server time 1,000,000 received 60,000 ms
            // ago gives 1,060,000.
            effective = heartbeatServerMs + sinceHeartbeat;
            source = "用心跳估算 now=" + effective + " (心跳=" + heartbeatServerMs + " 距今=" + (sinceHeartbeat / 1000) + "s)";
        } else {
            effective = now;
            source = "心跳过期或无效，用本机时间 now=" + effective + " (上次心跳距今=" + (sinceHeartbeat == Long.MAX_VALUE ? "从未" : (sinceHeartbeat / 1000) + "s") + " 阈值=" + (HEARTBEAT_STALE_MS / 1000) + "s)";
        }
        Log.d("S3_SDK", "[Credentials] getEffectiveServerTimeMs: " + source);
        return effective;
    }

    public static CredentialsManager getInstance() {
        if (instance == null) {
            synchronized (CredentialsManager.class) {
                if (instance == null) {
                    Log.d("S3_SDK", "[Credentials] getInstance: 首次创建");
                    instance = new CredentialsManager();
                }
            }
        }
        return instance;
    }

    /**
     * 判断凭证是否已过期或即将过期（以当前服务器时间判断）。
     * @param credentials 待检查的 STS 凭证
     * @return true 表示已过期或需刷新，false 表示有效。credentials 为 null 时返回 true
     */
    private boolean isCredentialExpired(StsCredentials credentials) {
        // A null set is always treated as expired, which sends callers to a refresh.
        if (credentials == null) {
            return true;
        }
        long now = getEffectiveServerTime();
        long exp = credentials.getExpiration();
        long threshold = exp - CREDENTIAL_EXPIRED_SERVER_MS;
        // Equality counts as expired, so a set is refreshed the moment it enters the final hour.
        boolean expired = now >= threshold;
        Log.d("S3_SDK", "[Credentials] isCredentialExpired: accessKey=" + maskAccessKey(credentials.getAccessKey()) + " exp=" + exp + " threshold=" + threshold + " effectiveNow=" + now + " => " + (expired ? "已过期/需刷新" : "有效"));
        return expired;
    }

    /**
     * 从服务器返回的 S3Credentials 中解析过期时间（毫秒），无效时返回 -1。
     */
    private static long parseExpiration(JSONObject s3Credentials) {
        if (s3Credentials == null) return -1;
        // Read as text and parsed as a base-10 long after trimming. A fractional or date-formatted
        // value gives -1, which refreshFromServer rejects.
        String expRaw = s3Credentials.getString("expiration");
        if (TextUtils.isEmpty(expRaw)) return -1;
        try {
            return Long.parseLong(expRaw.trim());
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }

    /**
     * 从服务器拉取最新的凭证并更新内存。
     * 会更新内存中的 S3 凭证并增加版本号，S3ClientHolder 在下次请求时会因版本变化重建客户端。
     *
     * @return true 表示成功更新，false 表示失败或缺少必要字段
     */
    private boolean refreshFromServer() {
        // Blocks on a network request. Every failure, including unexpected exceptions, ends as
        // false with the cached set and version left untouched.
        try {
            MyApplication app = MyApplication.getInstance();
            if (app == null || app.getCoreManager() == null) {
                Log.w("S3_SDK", "[Credentials] refreshFromServer: app 或 IMClientManager 为空");
                return false;
            }

            UserEntity me = app.getCoreManager().getLocalUserInfo();
            String userUid = me != null ? me.getUser_uid() : null;
            if (TextUtils.isEmpty(userUid)) {
                Log.w("S3_SDK", "[Credentials] refreshFromServer: user_uid 为空");
                return false;
            }

            // The result is returned directly, so this thread waits for the whole request. That is
            // why getValidCredentials refuses to call this on the main thread.
            DataFromServer resp = HttpRestHelper.queryUserSettings(userUid);
            if (resp == null || !resp.isSuccess() || resp.getReturnValue() == null) {
                Log.w("S3_SDK", "[Credentials] refreshFromServer: 接口失败 resp=" + (resp != null ? resp.getReturnValue() : "null"));
                return false;
            }

            // The return value is turned into text and parsed as a JSON object. Failures log only
            // the length, since the text may hold secrets.
            String data = String.valueOf(resp.getReturnValue());
            JSONObject body;
            try {
                body = JSON.parseObject(data);
            } catch (Exception e) {
                // 返回内容可能含凭证，只记录长度
                Log.e("S3_SDK", "[Credentials] refreshFromServer: 返回不是JSON: len=" + data.length(), e);
                return false;
            }

            JSONObject s3 = body.getJSONObject("S3Credentials");
            if (s3 == null) {
                Log.w("S3_SDK", "[Credentials] refreshFromServer: 缺少 S3Credentials");
                return false;
            }

            String accessKey = s3.getString("accessKey");
            String secretKey = s3.getString("secretKey");
            String sessionToken = s3.getString("sessionToken");
            // The region is fixed here, not taken from the server response.
            String region = "ap-southeast-1";

            long expiration = parseExpiration(s3);
            // All three secrets and a positive expiration are required. Otherwise nothing in
            // memory changes and the version stays the same.
            if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)
                    || TextUtils.isEmpty(sessionToken)
                    || expiration <= 0) {
                Log.w("S3_SDK", "[Credentials] refreshFromServer: 必填字段缺失或 expiration 无效");
                return false;
            }

            // The old version and keys are captured only for the log below.
            long oldVersion = credentialVersion.get();
            StsCredentials oldCredentials = cachedCredentials;
            String bucket = "sample-media-store";
            // Reentrant call: both callers of this method already hold this instance's lock, which
            // updateCredentials also takes.
            updateCredentials(accessKey, secretKey, sessionToken, expiration, region, bucket); // 成功则自增版本号
            // Dropping the cached client and the transfer utility now means the next upload or
            // download builds them from the new keys rather than the old ones.
            S3ClientHolder.getInstance().reset();
            S3UploadManager.getInstance().invalidateTransferUtility();
            long newVersion = credentialVersion.get();
            Log.i("S3_SDK", "[Credentials] refreshFromServer: 已更新内存凭证并清除 S3 客户端缓存 " +
                    "oldVersion=" + oldVersion + " -> newVersion=" + newVersion +
                    " oldAccessKey=" + maskAccessKey(oldCredentials != null ? oldCredentials.getAccessKey() : null) +
                    " newAccessKey=" + maskAccessKey(accessKey) +
                    " oldExp=" + (oldCredentials != null ? oldCredentials.getExpiration() : -1) +
                    " newExp=" + expiration + " region=" + region);
            return true;
        } catch (Exception e) {
            Log.e("S3_SDK", "[Credentials] refreshFromServer: 异常", e);
            return false;
        }
    }

    /**
     * 获取有效的凭证。
     * 优先使用内存中的凭证，若已过期（用服务器时间判断）或不存在，尝试从服务端同步刷新。
     * @return 有效的 STS 凭证，失败时返回 null
     */
    public synchronized StsCredentials getValidCredentials() {

        // Fast path: a cached set outside the final hour is returned without any network call.
        if (cachedCredentials != null && !isCredentialExpired(cachedCredentials)) {
            Log.d("S3_SDK", "[Credentials] getValidCredentials: 返回缓存有效凭证 accessKey=" + maskAccessKey(cachedCredentials.getAccessKey()) + " exp=" + cachedCredentials.getExpiration() + " region=" + cachedCredentials.getRegion());
            return cachedCredentials;
        }

        Log.w("S3_SDK", "[Credentials] getValidCredentials: " + (cachedCredentials == null ? "无缓存凭证，尝试从服务端刷新" : "缓存凭证距过期不足1小时或已过期（以心跳服务器时间判断），尝试从服务端刷新"));
        // On the main thread no refresh happens, so callers there get null whenever the cache is
        // missing or within an hour of expiry.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w("S3_SDK", "[Credentials] getValidCredentials: 当前在主线程，不发起同步刷新，返回 null");
            return null;
        }
        // Expiry is checked again after a refresh. A server set that itself expires within the
        // hour is stored, but null is still returned.
        if (refreshFromServer() && (cachedCredentials != null && !isCredentialExpired(cachedCredentials))) {
            Log.i("S3_SDK", "[Credentials] getValidCredentials: 服务端刷新成功 accessKey=" + maskAccessKey(cachedCredentials.getAccessKey()) + " exp=" + cachedCredentials.getExpiration() + " region=" + cachedCredentials.getRegion());
            return cachedCredentials;
        }

        Log.w("S3_SDK", "[Credentials] getValidCredentials: 服务端刷新失败或仍过期，返回 null");
        return null;
    }

    /**
     * 从服务器同步刷新凭证并更新内存中的 S3 凭证及版本号。
     *
     * @return true 表示成功，false 表示失败
     */
    public synchronized boolean forceRefresh() {
        // Refreshes even when the cached set is still valid. It has no main-thread check, so it
        // blocks whichever thread calls it.
        Log.i("S3_SDK", "[Credentials] refreshCredentialsFromServer: 手动触发刷新，当前版本=" + credentialVersion.get());
        return refreshFromServer();
    }

    /**
     * 更新内存中的凭证。
     * 由 refreshFromServer 调用，也可供外部在获取到新凭证后调用。
     * 每次成功更新都会增加版本号。
     */
    public synchronized void updateCredentials(String accessKey, String secretKey,
                                               String sessionToken, long expiration, String region, String bucket) {
        // Empty fields make the call a no-op with no version change. The expiration value is not
        // checked here.
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)
                || TextUtils.isEmpty(sessionToken) || TextUtils.isEmpty(region) || TextUtils.isEmpty(bucket)) {
            Log.w("S3_SDK", "[Credentials] updateCredentials: 参数无效，已忽略");
            return;
        }
        // The whole set is replaced by one immutable object through a volatile write, so readers
        // never see a mix of old and new fields.
        cachedCredentials = new StsCredentials(accessKey, secretKey, sessionToken, expiration, region, bucket);

        // Incremented only after the new set is stored, so any version change implies a new cached
        // set.
        long v = credentialVersion.incrementAndGet();
        Log.i("S3_SDK", "[Credentials] updateCredentials: 已更新内存 accessKey=" + maskAccessKey(accessKey) + " exp=" + expiration + " region=" + region + " version=" + v + " sessionTokenLen=" + (sessionToken != null ? sessionToken.length() : 0));
    }

    /**
     * S3 操作所需的 STS 临时凭证，对应服务端 S3Credentials。
     */
    public static class StsCredentials {
        /**
         * All fields are final and set once in the constructor. Expiration is in ms on the same
         * scale as the server time estimate.
         */
        private final String accessKey;
        private final String secretKey;
        private final String sessionToken;
        private final long expiration;
        private final String region;
        private final String bucket;

        /**
         * Does no validation itself. updateCredentials rejects empty fields before calling it.
         */
        public StsCredentials(String accessKey, String secretKey,
                              String sessionToken, long expiration, String region, String bucket) {
            this.accessKey = accessKey;
            this.secretKey = secretKey;
            this.sessionToken = sessionToken;
            this.expiration = expiration;
            this.region = region;
            this.bucket = bucket;
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public long getExpiration() {
            return expiration;
        }

        public String getRegion() {
            return region;
        }

        public String getBucket() {
            return bucket;
        }
    }
}
