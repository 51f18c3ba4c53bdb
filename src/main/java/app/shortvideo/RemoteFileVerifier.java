/*
 * Checks whether a short video named in a message already exists on the remote store with the
 * expected size. verifyRemoteFile first checks its arguments, then requires the file name prefix
 * to match the message fingerprint. It then builds a download URL through VideoFileUtils and asks
 * probeRemoteSize for the remote length. The probe tries a HEAD request and then a one-byte Range
 * GET, sharing one lazily built OkHttpClient with 15-second connect and read timeouts that follows
 * redirects. Probe errors, including network exceptions, become -1, which verifyRemoteFile turns
 * into false.
 */
package app.shortvideo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

abstract class RemoteFileVerifier {

        /**
         * Shared by both probes and built once. It is volatile so the double-checked locking in
         * getHttpClient hands other threads a fully built client.
         */
        private static volatile OkHttpClient httpClient;

        private static OkHttpClient getHttpClient() {
            // The unlocked read skips the lock once the client exists. The second check inside the
            // lock stops two threads that both saw null from each building a client.
            if (httpClient == null) {
                synchronized (RemoteFileVerifier.class) {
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

        /**
         * Returns -1 when the value is null, empty or not a decimal number. Whitespace is trimmed
         * first, so " 1024 " gives 1024.
         */
        private static long parseContentLength(String v) {
            if (TextUtils.isEmpty(v)) {
                return -1;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * 从 Content-Range（如 "bytes 0-0/12345"）中解析文件总长度
         */
        private static long parseContentRangeTotal(String contentRange) {
            if (TextUtils.isEmpty(contentRange)) {
                return -1;
            }
            // The total is whatever follows the last slash. For "bytes 0-0/12345", last is 9 and
            // the parsed text is "12345".
            int last = contentRange.lastIndexOf('/');
            // A slash at the very end, as in "bytes 0-0/", leaves nothing to parse and gives -1. A
            // non-numeric total fails parseLong and also gives -1.
            if (last < 0 || last >= contentRange.length() - 1) {
                return -1;
            }
            try {
                return Long.parseLong(contentRange.substring(last + 1).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * 先用 HEAD 探测远端文件长度，失败时再用 Range GET 探测
         */
        private static long probeRemoteSize(String downloadUrl) {
            // A successful HEAD with a positive Content-Length is the answer. A non-2xx code or an
            // exception is logged and falls through to the Range probe, and so does a success
            // whose length is missing or zero.
            try {
                Request head = new Request.Builder().url(downloadUrl).head().build();
                try (Response r = getHttpClient().newCall(head).execute()) {
                    if (r.isSuccessful()) {
                        long cl = parseContentLength(r.header("Content-Length"));
                        if (cl > 0) {
                            return cl;
                        }
                    } else {
                        Log.d("ShortVideoS3Remote", "HEAD httpCode=" + r.code() + " url=" + downloadUrl);
                    }
                }
            } catch (Exception e) {
                Log.d("ShortVideoS3Remote", "HEAD: " + e.getMessage());
            }
            try {
                // Asks for the first byte only. A server that honours ranges answers 206 and puts
                // the full size after the slash in Content-Range.
                Request rangeReq = new Request.Builder()
                        .url(downloadUrl)
                        .header("Range", "bytes=0-0")
                        .get()
                        .build();
                try (Response r = getHttpClient().newCall(rangeReq).execute()) {
                    if (r.code() == 206) {
                        long total = parseContentRangeTotal(r.header("Content-Range"));
                        if (total > 0) {
                            return total;
                        }
                    }
                    // A server that ignores Range answers 200 with the whole file, and its
                    // Content-Length is then the size. try-with-resources closes the response
                    // without the body being read.
                    if (r.isSuccessful() && r.code() == 200) {
                        long cl = parseContentLength(r.header("Content-Length"));
                        if (cl > 0) {
                            return cl;
                        }
                    } else {
                        // A 206 whose Content-Range gives no positive total also lands here,
                        // because only a 200 takes the Content-Length path.
                        Log.d("ShortVideoS3Remote", "GET Range httpCode=" + r.code() + " url=" + downloadUrl);
                    }
                }
            } catch (Exception e) {
                Log.d("ShortVideoS3Remote", "GET Range: " + e.getMessage());
            }
            // -1 means the size could not be learned. verifyRemoteFile treats any value of 0 or
            // less as failure.
            return -1;
        }

        private static boolean isUploadEnabled() {
            return true;
        }

        /**
         * 校验远端文件：文件名前缀须与消息指纹码一致，且远端长度与期望大小相符（期望大小不大于0时不比较）
         */
        static boolean verifyRemoteFile(Context context, String videoFileName,
                                        String videoFileMd5, long videoFileSize, String fingerPrint) {
            // Any missing argument rejects the file before network work starts. videoFileSize is
            // not checked here; a value of 0 or less only turns off the size comparison later.
            if (!isUploadEnabled() || context == null || TextUtils.isEmpty(videoFileName)
                    || TextUtils.isEmpty(videoFileMd5) || TextUtils.isEmpty(fingerPrint)) {
                return false;
            }
            // The file name prefix must equal the fingerprint. The comparison ignores case and trims
            // the fingerprint.
            String pathFp = VideoFileUtils.getFileNamePrefix(videoFileName);
            if (pathFp == null || !pathFp.equalsIgnoreCase(fingerPrint.trim())) {
                Log.d("ShortVideoS3Remote", "fp mismatch pathFp=" + pathFp + " msgFp=" + fingerPrint);
                return false;
            }
            String downloadUrl = VideoFileUtils.getVideoDownloadUrl(context, videoFileName, videoFileMd5);
            // Only a URL beginning with "http", so http or https, is probed. Any other result
            // returns false without a request.
            if (TextUtils.isEmpty(downloadUrl) || !downloadUrl.startsWith("http")) {
                return false;
            }
            long remote = probeRemoteSize(downloadUrl);
            if (remote <= 0) {
                Log.d("ShortVideoS3Remote", "probe length failed url=" + downloadUrl);
                return false;
            }
            // Example: expected 5000 and remote 5000 passes. Expected 0 and remote 5000 also
            // passes, because the comparison is skipped. Expected 5000 and remote 4999 fails.
            if (videoFileSize > 0 && remote != videoFileSize) {
                Log.d("ShortVideoS3Remote", "size mismatch remote=" + remote + " expected=" + videoFileSize);
                return false;
            }
            return true;
        }
    }
