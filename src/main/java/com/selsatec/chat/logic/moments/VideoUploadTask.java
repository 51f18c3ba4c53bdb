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
    public final String publishObjectKey;
    public final int[] videoSize;
    public final String md5;
    public final long durationMs;
    public final String uid;
    /**
     * Holds the cache-root fingerprint; uploadVideoEntry receives it as cacheRoot.
     */
    public final String cacheRoot;
    /**
     * Duration-derived timestamp shared by the video and thumbnail paths.
     */
    public final long timestamp;

    public VideoUploadTask(String path, MomentsMediaUploader.SingleUploadCallback callback,
                    MomentsMediaUploader.ProgressListener progressListener, long length,
                    String publishObjectKey, int[] videoSize, String md5, long durationMs,
                    String uid, String cacheRoot, long timestamp) {
        this.path = path;
        this.callback = callback;
        this.progressListener = progressListener;
        this.length = length;
        this.publishObjectKey = publishObjectKey;
        this.videoSize = videoSize;
        this.md5 = md5;
        this.durationMs = durationMs;
        this.uid = uid;
        this.cacheRoot = cacheRoot;
        this.timestamp = timestamp;
    }

    @Override
    public final void onComplete(boolean success) {
        MomentsMediaUploader.uploadVideoEntry(path, callback, progressListener, length, publishObjectKey,
                videoSize, md5, durationMs, uid, cacheRoot, timestamp, success);
    }
}
