/*
 * Decides whether a file already uploaded for a chat message can be reused when the message is
 * retried. verifyRemoteFile first matches the fingerprint embedded in the remote name against the
 * message's. It then builds a download URL through ChatFilePaths and asks the server for the
 * file's total length without downloading the body, comparing that with the expected size. One
 * lazily built OkHttpClient is shared by all probes. Each probe makes blocking network calls, so
 * it must run off the main thread.
 */
package app.filesend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 远程文件校验。
 *
 * 优先用 HEAD 获取 Content-Length，失败、长度为 0 或未返回长度时再用
 * GET Range: bytes=0-0 兜底，从 206 的 Content-Range 取总长度。
 */
abstract class RemoteFileChecker {

    private static final String TAG = "FileS3Remote";

    /**
     * volatile, so that the double-checked creation in getHttpClient hands a fully built client to
     * other threads.
     */
    private static volatile OkHttpClient httpClient;

    /** 校验开关，当前始终开启 */
    private static boolean isVerifyEnabled() {
        return true;
    }

    /**
     * 校验远程文件是否有效。
     *
     * @param context    上下文
     * @param remotePath 存储路径 uid/toId/fp_fileName
     * @param localSize  本地文件大小（bytes），用于和远程比对
     * @param fp         消息 fingerPrint
     * @return true=远程文件有效，可按同一 fp 重发；false=需要重新上传
     */
    static boolean verifyRemoteFile(Context context, String remotePath, long localSize, String fp) {
        if (!RemoteFileChecker.isVerifyEnabled()) {
            return false;
        }

        if (context == null) {
            return false;
        }
        if (TextUtils.isEmpty(remotePath) || TextUtils.isEmpty(fp)) {
            return false;
        }

        // 1. 从文件名中提取 fp，对比消息 fp
        String fpFromPath = extractFingerprint(remotePath);
        // Only the message fingerprint is trimmed, and the comparison ignores case.
        if (fpFromPath == null || !fpFromPath.equalsIgnoreCase(fp.trim())) {
            Log.d(TAG, "fp mismatch pathFp=" + fpFromPath + " msgFp=" + fp);
            return false;
        }

        // 2. 校验文件大小
        String url = ChatFilePaths.buildDownloadUrl(context, null, 0, remotePath);
        // Also rejects a null result.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return false;
        }

        long remoteSize = probeRemoteLength(url);
        // Zero, a missing length and any probe failure all count as invalid.
        if (remoteSize <= 0) {
            Log.d(TAG, "probe length failed url=" + url);
            return false;
        }

        // A local size of 0 or less means none is known, so any positive remote length passes;
        // e.g. 4096 against 4096 passes, 4096 against 4000 fails.
        if (localSize > 0 && remoteSize != localSize) {
            Log.d(TAG, "size mismatch remote=" + remoteSize + " expected=" + localSize);
            return false;
        }

        return true;
    }

    /**
     * 从存储路径中提取 fp
     *
     * 路径格式: .../{fp}_{fileName}
     *
     * @param filePath 形如 uid/toId/fp_fileName 的路径
     * @return 提取到的 fp，提取失败返回 null
     */
    private static String extractFingerprint(String filePath) {
        // A name without a directory part never yields a fingerprint.
        if (filePath == null || !filePath.contains("/")) return null;

        // 取最后一段：fp_fileName
        String lastSegment = filePath.substring(filePath.lastIndexOf('/') + 1);
        // 取到第一个 _ 之前就是 fp
        int idx = lastSegment.indexOf('_');
        // idx > 0 rejects a segment that starts with '_'. For "u/t/ab_c_d.txt" the result is "ab":
        // the cut is at the first underscore, so underscores in the file name do not matter.
        return idx > 0 ? lastSegment.substring(0, idx) : null;
    }

    /** 先 HEAD，不行再 GET 首字节，不下载正文，只拿文件总长度 */
    private static long probeRemoteLength(String downloadUrl) {
        try {
            // HEAD gives the length when the server reports a positive Content-Length. A
            // non-success status, a missing header or an exception falls through to the ranged
            // GET.
            Request head = new Request.Builder().url(downloadUrl).head().build();
            try (Response resp = getHttpClient().newCall(head).execute()) {
                if (resp.isSuccessful()) {
                    long l = parseContentLength(resp.header("Content-Length"));
                    if (l > 0) {
                        return l;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "HEAD: " + e.getMessage());
        }
        try {
            Request req = new Request.Builder()
                    .url(downloadUrl)
                    .header("Range", "bytes=0-0")
                    .get()
                    .build();
            try (Response resp = getHttpClient().newCall(req).execute()) {
                // 206 means the Range was honoured, and the total length follows the slash in
                // Content-Range.
                if (resp.code() == 206) {
                    long l = parseContentRangeLength(resp.header("Content-Range"));
                    if (l > 0) {
                        return l;
                    }
                }
                // A 200 means the server ignored Range. Its Content-Length is used, and
                // try-with-resources closes the response without reading the body.
                if (resp.isSuccessful() && resp.code() == 200) {
                    long l = parseContentLength(resp.header("Content-Length"));
                    if (l > 0) {
                        return l;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "GET Range: " + e.getMessage());
        }
        // Both attempts failed or reported no positive length.
        return -1L;
    }

    /** 懒加载 OkHttpClient */
    private static OkHttpClient getHttpClient() {
        // Double-checked locking creates the client at most once. Its 15-second connect and read
        // timeouts bound each probe, and it follows redirects.
        if (httpClient == null) {
            synchronized (RemoteFileChecker.class) {
                if (httpClient == null) {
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

    private static long parseContentLength(String header) {
        // A null, empty or non-numeric header gives -1, which callers treat as unknown.
        if (TextUtils.isEmpty(header)) return -1L;
        try {
            return Long.parseLong(header.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Content-Range: bytes 0-0/10485760 → 10485760 */
    private static long parseContentRangeLength(String contentRange) {
        if (TextUtils.isEmpty(contentRange)) return -1L;
        int slash = contentRange.lastIndexOf('/');
        // A missing slash, or one at the very end as in "bytes 0-0/", gives -1. A non-numeric
        // total such as "*" also gives -1 through the parse.
        if (slash < 0 || slash >= contentRange.length() - 1) return -1L;
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
