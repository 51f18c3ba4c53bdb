/*
 * Decides whether a cached voice file still matches its message. The fingerprint prefix of the
 * file name must equal the message fingerprint, and the remote byte size must be positive and,
 * when an expected size is given, equal to it. VoiceFileUtils turns the cached path into a URL.
 * The size probe tries a HEAD request and falls back to a one-byte ranged GET, sharing one lazily
 * built OkHttp client across calls. Every failed step returns false instead of throwing.
 */
package app.voice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 对缓存的语音文件做 HTTP 级别的校验：比对路径中的指纹与消息指纹，并探测远端文件大小。
 */
abstract class RemoteFileChecker {

    private static final String TAG = "VoiceS3Remote";
    /**
     * Volatile for the double-checked initialization in buildHttpClient.
     */
    private static volatile OkHttpClient httpClient;

    private static boolean isEnabled() {
        return true;
    }

    /**
     * 检查本地缓存是否仍与远端一致。
     *
     * @param context    上下文
     * @param cachedPath 本地缓存文件路径或 key
     * @param expectedSize 消息中携带的期望大小（byte）
     * @param msgFingerprint 消息携带的指纹
     * @return true 表示指纹一致且远端大小可探测并与期望大小相符，否则 false。
     */
    static boolean verifyCachedFile(Context context,
                                    String cachedPath,
                                    long expectedSize,
                                    String msgFingerprint) {
        if (!isEnabled() || context == null) {
            return false;
        }
        if (TextUtils.isEmpty(cachedPath) || TextUtils.isEmpty(msgFingerprint)) {
            return false;
        }
        String pathFp = extractFingerprint(cachedPath);
        // Case-insensitive. The message fingerprint is trimmed, but the path fingerprint is not.
        if (pathFp == null || !pathFp.equalsIgnoreCase(msgFingerprint.trim())) {
            Log.d(TAG, "fp mismatch pathFp=" + pathFp + " msgFp=" + msgFingerprint);
            return false;
        }
        String logical = VoiceFileUtils.getVoiceDownloadUrl(context, cachedPath, false);
        // Only URLs starting with "http" are probed, which includes https.
        if (TextUtils.isEmpty(logical) || !logical.startsWith("http")) {
            return false;
        }
        // Blocking: up to two requests, each with 15 s connect and read timeouts.
        long remoteSize = probeRemoteLength(logical);
        if (remoteSize <= 0) {
            Log.d(TAG, "probe length failed url=" + logical);
            return false;
        }
        // An expected size of 0 or less skips this comparison, so only a positive remote size is
        // required.
        if (expectedSize > 0 && remoteSize != expectedSize) {
            Log.d(TAG, "size mismatch remote=" + remoteSize + " expected=" + expectedSize);
            return false;
        }
        return true;
    }

    /** 取路径最后一段中第一个 '_' 之前的部分作为指纹。 */
    private static String extractFingerprint(String path) {
        // Examples: "voice/ab12_3.amr" gives "ab12"; "voice/_x.amr" has '_' at index 0 and gives
        // null; a path without '/' gives null.
        if (path == null || !path.contains("/")) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int idx = name.indexOf('_');
        if (idx > 0) {
            return name.substring(0, idx);
        }
        return null;
    }

    private static OkHttpClient buildHttpClient() {
        if (httpClient == null) {
            synchronized (RemoteFileChecker.class) {
                if (httpClient == null) {
                    // Built once and shared by every probe. It follows redirects, so a redirected
                    // URL still reports the final target's size.
                    httpClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .followRedirects(true)
                            .build();
                }
            }
        }
        return httpClient;
    }

    private static long probeRemoteLength(String url) {
        // 先尝试 HEAD 获取完整大小
        try {
            // A failed HEAD, a missing or zero length, or an exception all fall through to the
            // ranged GET.
            Request head = new Request.Builder().url(url).head().build();
            try (Response resp = buildHttpClient().newCall(head).execute()) {
                if (resp.isSuccessful()) {
                    long len = parseContentLength(resp.header("Content-Length"));
                    if (len > 0) {
                        return len;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "HEAD: " + e.getMessage());
        }
        // HEAD 未取得大小时，用 GET + Range: bytes=0-0 仅取 1 字节，从 206 的 Content-Range 解析总大小
        try {
            Request range = new Request.Builder()
                    .url(url)
                    .header("Range", "bytes=0-0")
                    .get()
                    .build();
            try (Response resp = buildHttpClient().newCall(range).execute()) {
                // Example: "Content-Range: bytes 0-0/1234" gives 1234.
                if (resp.code() == 206) {
                    long total = parseRangeTotal(resp.header("Content-Range"));
                    if (total > 0) {
                        return total;
                    }
                }
                // 服务端忽略 Range 返回 200 时，用 Content-Length
                if (resp.isSuccessful() && resp.code() == 200) {
                    // A 200 response here means the Range header was ignored, so Content-Length is
                    // the full size.
                    long len = parseContentLength(resp.header("Content-Length"));
                    if (len > 0) {
                        return len;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "GET Range: " + e.getMessage());
        }
        // Neither request produced a positive size.
        return -1;
    }

    private static long parseContentLength(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }

    /** 解析 Content-Range: bytes 0-0/1234 得到总大小 1234 */
    private static long parseRangeTotal(String contentRange) {
        if (TextUtils.isEmpty(contentRange)) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        // A header without '/' or ending in '/' is rejected. A non-numeric total such as "*" fails
        // parsing and also gives -1.
        if (slash < 0 || slash >= contentRange.length() - 1) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }
}
