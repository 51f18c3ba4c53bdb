/*
 * Receives the result of one thumbnail upload to S3 and only logs it, tagged with the key given at
 * construction. It changes no state and throws nothing, so a thumbnail failure does not reach the
 * video upload.
 */
package app.shortvideo;

import android.util.Log;

import app.s3.S3UploadManager;

/**
 * 缩略图上传到S3的结果监听器
 */
class ThumbnailUploadListener implements S3UploadManager.UploadCallback {
        private final String s3Key;

        public ThumbnailUploadListener(String s3Key) {
            this.s3Key = s3Key;
        }

        @Override
        public void onUploaded(String keyOrUrl, String s3Url) {
            Log.i(ShortVideoUploader.TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u2705 \u7f29\u7565\u56fe\u4e0a\u4f20\u5230S3\u6210\u529f: " + s3Key);
        }

        @Override
        public void onProgress(long done, long total, double fraction) {
            // fraction is scaled by 100 for the log, so 0.25 prints as 25.0%.
            Log.d(ShortVideoUploader.TAG, "\u7f29\u7565\u56fe\u4e0a\u4f20\u8fdb\u5ea6: " + (fraction * 100) + "%");
        }

        @Override
        public void onError(Exception e) {
            // 缩略图上传失败不影响视频上传，不抛出异常
            Log.e(ShortVideoUploader.TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u274c \u7f29\u7565\u56fe\u4e0a\u4f20\u5230S3\u5931\u8d25: " + s3Key, e);
        }
    }
