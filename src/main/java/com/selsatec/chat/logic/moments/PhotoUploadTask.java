package com.selsatec.chat.logic.moments;

import java.io.File;
import java.util.List;

/**
 * Keeps one image upload's state so the S3 completion can resume the sequential batch through
 * onImageUploaded.
 */
public final class PhotoUploadTask implements MomentsMediaUploader.UploadCompletion {
    public final String path;
    public final MomentsMediaUploader.UploadListener callback;
    public final List resultList;
    /**
     * Position the card takes in resultList, its size when this upload started; position below is
     * the index in sourceList.
     */
    public final int index;
    /**
     * Holds the object-path key stored in the card, not the key the file was uploaded under.
     */
    public final String publishObjectKey;
    public final int[] imageSize;
    /**
     * Bytes of the images finished before this one, used as the progress base.
     */
    public final long uploadedBytes;
    public final File file;
    public final MomentsMediaUploader.ProgressListener progressListener;
    public final long totalBytes;
    public final String uid;
    public final List sourceList;
    public final int position;

    public PhotoUploadTask(String path, MomentsMediaUploader.UploadListener callback, List resultList,
                    int index, String publishObjectKey, int[] imageSize, long uploadedBytes, File file,
                    MomentsMediaUploader.ProgressListener progressListener, long totalBytes,
                    String uid, List sourceList, int position) {
        this.path = path;
        this.callback = callback;
        this.resultList = resultList;
        this.index = index;
        this.publishObjectKey = publishObjectKey;
        this.imageSize = imageSize;
        this.uploadedBytes = uploadedBytes;
        this.file = file;
        this.progressListener = progressListener;
        this.totalBytes = totalBytes;
        this.uid = uid;
        this.sourceList = sourceList;
        this.position = position;
    }

    @Override
    public final void onComplete(boolean success) {
        MomentsMediaUploader.onImageUploaded(path, callback, resultList, index, publishObjectKey, imageSize,
                uploadedBytes, file, progressListener, totalBytes, uid, sourceList, position, success);
    }
}
