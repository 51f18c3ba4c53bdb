package com.selsatec.chat.logic.moments;

/**
 * Keeps the video upload's state until S3 completes, then hands it to uploadVideoEntry to continue
 * with the thumbnail.
 */
public final class VideoUploadTask implements MomentsMediaUploader.UploadCompletion {
    public final String path;
    public final MomentsMediaUploader.SingleUploadCallback callback;
    public final MomentsMediaUploader.ProgressListener progressListener;
    public final long length;
    /**
     * Holds the video's object-path key, which goes into the published card.
     */
    public final String publishKey;
    public final int[] videoSize;
    public final String s3Key;
    public final long durationMs;
    public final String uid;
    /**
     * Holds the cache-root fingerprint, not an object key; uploadVideoEntry receives it as
     * cacheRoot.
     */
    public final String publishObjectKey;
    /**
     * Duration-derived timestamp shared by the video and thumbnail paths.
     */
    public final long timestamp;

    public VideoUploadTask(String path, MomentsMediaUploader.SingleUploadCallback callback,
                    MomentsMediaUploader.ProgressListener progressListener, long length,
                    String publishKey, int[] videoSize, String s3Key, long durationMs,
                    String uid, String publishObjectKey, long timestamp) {
        this.path = path;
        this.callback = callback;
        this.progressListener = progressListener;
        this.length = length;
        this.publishKey = publishKey;
        this.videoSize = videoSize;
        this.s3Key = s3Key;
        this.durationMs = durationMs;
        this.uid = uid;
        this.publishObjectKey = publishObjectKey;
        this.timestamp = timestamp;
    }

    @Override
    public final void onComplete(boolean success) {
        MomentsMediaUploader.uploadVideoEntry(path, callback, progressListener, length, publishKey,
                videoSize, s3Key, durationMs, uid, publishObjectKey, timestamp, success);
    }
}
