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
    public final String thumbKey;
    public final MomentsMediaUploader.SingleUploadCallback callback;
    /**
     * Fields are passed positionally: path holds the video's object key, imageSize the video
     * dimensions, uid the MD5 key and timestamp the duration in ms.
     */
    public final String path;
    public final int[] imageSize;
    public final String uid;
    public final long timestamp;

    public ThumbnailUploadTask(File file, MomentsMediaUploader.ProgressListener progressListener, long length,
                        String thumbKey, MomentsMediaUploader.SingleUploadCallback callback, String path,
                        int[] imageSize, String uid, long timestamp) {
        this.file = file;
        this.progressListener = progressListener;
        this.length = length;
        this.thumbKey = thumbKey;
        this.callback = callback;
        this.path = path;
        this.imageSize = imageSize;
        this.uid = uid;
        this.timestamp = timestamp;
    }

    @Override
    public final void onComplete(boolean success) {
        MomentsMediaUploader.completeFileUpload(file, progressListener, length, thumbKey, callback,
                path, imageSize, uid, timestamp, success);
    }
}
