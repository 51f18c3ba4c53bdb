package com.selsatec.chat.logic.moments;

import java.io.File;

/**
 * Keeps thumbnail upload state; onComplete finishes the video publish whether or not the thumbnail
 * succeeded.
 */
public final class ThumbnailUploadTask implements MomentsMediaUploader.UploadCompletion {
    public final File file;
    public final MomentsMediaUploader.ProgressListener progressListener;
    /**
     * Combined video plus thumbnail byte count, used for the final progress.
     */
    public final long length;
    public final String thumbKeyPublish;
    public final MomentsMediaUploader.SingleUploadCallback callback;
    public final String publishObjectKey;
    public final int[] videoSize;
    public final String md5;
    public final long videoDurationMs;

    public ThumbnailUploadTask(File file, MomentsMediaUploader.ProgressListener progressListener, long length,
                        String thumbKeyPublish, MomentsMediaUploader.SingleUploadCallback callback, String publishObjectKey,
                        int[] videoSize, String md5, long videoDurationMs) {
        this.file = file;
        this.progressListener = progressListener;
        this.length = length;
        this.thumbKeyPublish = thumbKeyPublish;
        this.callback = callback;
        this.publishObjectKey = publishObjectKey;
        this.videoSize = videoSize;
        this.md5 = md5;
        this.videoDurationMs = videoDurationMs;
    }

    @Override
    public final void onComplete(boolean success) {
        MomentsMediaUploader.completeFileUpload(file, progressListener, length, thumbKeyPublish, callback,
                publishObjectKey, videoSize, md5, videoDurationMs, success);
    }
}
