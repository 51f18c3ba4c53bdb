package com.selsatec.chat.logic.moments;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import app.common.AppUtils;
import app.moments.AssetFileCache;
import app.moments.ImageSizeUtils;
import app.moments.MomentsLog;
import app.moments.MediaUrls;
import app.moments.MomentsPublishValidator;
import app.moments.NotificationCard;
import app.s3.S3UploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uploads moment media to S3 one file at a time and turns results into NotificationCard items,
 * type 1 for images and type 2 for videos.
 */
public abstract class MomentsMediaUploader {

    // 默认走 S3 直传

    public interface ProgressListener {
        void onProgress(float percent);
    }

    public interface UploadListener {
        void onSuccess(List<NotificationCard> items);

        void onEmpty();

        void onFailure();
    }

    public interface SingleUploadCallback {
        void onSuccess(NotificationCard item);

        void onEmpty();

        void onFailure();
    }

    private interface ByteProgressListener {
        void onBytes(long bytes, long totalBytes);
    }

    interface UploadCompletion {
        void onComplete(boolean success);
    }

    /**
     * Every entry point checks this; when false, uploads report onEmpty or a false completion
     * without touching S3.
     */
    public static boolean isS3Enabled() {
        return true;
    }

    /**
     * Images upload one after another, each started from the previous completion; a null callback
     * does nothing, and a null or empty list reports onEmpty.
     */
    public static void uploadImages(String userId, List<String> imagePathList, UploadListener callback,
                                    ProgressListener progressListener) {
        if (callback == null) return;
        if (!isS3Enabled() || imagePathList == null || imagePathList.isEmpty()) {
            callback.onEmpty();
            return;
        }
        MomentsLog.logInfo("开始 S3 上传图片 uid=" + userId + " count=" + imagePathList.size());
        // The total is measured once up front so progress covers the whole batch.
        long totalBytes = calcTotalSize(imagePathList);
        uploadImageAt(userId, imagePathList, 0, new ArrayList<>(), 0L, totalBytes, callback, progressListener);
    }

    public static void uploadVideo(String userId, String videoPath, SingleUploadCallback callback,
                                   ProgressListener progressListener) {
        if (callback == null || TextUtils.isEmpty(videoPath) || !isS3Enabled()) {
            if (callback != null) {
                callback.onEmpty();
            }
            return;
        }
        if (!MomentsPublishValidator.isValidMediaPath(videoPath)) {
            MomentsLog.logWarn("视频源文件无效 path=" + videoPath);
            callback.onFailure();
            return;
        }
        File file = new File(videoPath);
        String cacheRoot = MediaUrls.getFingerPrint();
        // The file's MD5 is the content key in the object paths; an empty hash aborts with
        // onFailure.
        String md5 = AppUtils.getFileMd5(videoPath);
        if (TextUtils.isEmpty(md5)) {
            MomentsLog.logWarn("视频 MD5 计算失败 path=" + videoPath);
            callback.onFailure();
            return;
        }
        long videoDurationMs = AppUtils.getVideoDuration(videoPath);
        // The path timestamp is derived from the video duration, not the current time.
        long videoTimestamp = MediaUrls.roundToSecond(videoDurationMs);
        String publishObjectKey = MediaUrls.buildVideoPath(userId, cacheRoot, videoTimestamp, md5);
        String publishKey = MediaUrls.buildVideoUrlPath(userId, cacheRoot, videoTimestamp, md5);
        if (TextUtils.isEmpty(publishObjectKey) || TextUtils.isEmpty(publishKey)) {
            callback.onFailure();
            return;
        }
        // getVideoSize must return at least two values; both are read for logging and for the
        // card.
        int[] videoSize = AppUtils.getVideoSize(videoPath);
        MomentsLog.logInfo("开始 S3 上传视频 uid=" + userId
                + " s3Key=" + publishKey
                + " publishObjectKey=" + publishObjectKey
                + " durationMs=" + videoDurationMs
                + " size=" + videoSize[0] + "x" + videoSize[1]);
        // Progress during the video upload is measured against the video alone; the thumbnail is
        // added to the total later.
        long totalBytes = file.length();
        // The file is uploaded under the URL-path key; publishObjectKey is what ends up in the
        // card.
        uploadToS3(file, publishKey, guessVideoMime(MediaUrls.getSafeFileName(videoPath)),
                new VideoUploadTask(videoPath, callback, progressListener, totalBytes, publishObjectKey,
                        videoSize, md5, videoDurationMs, userId, cacheRoot, videoTimestamp),
                (bytes, fileTotal) -> reportVideoProgress(progressListener, totalBytes, bytes, fileTotal));
    }

    private static void uploadImageAt(String userId, List<String> imagePathList, int index, List<NotificationCard> result,
                                      long uploadedBytes, long totalBytes, UploadListener callback,
                                      ProgressListener progressListener) {
        // End of the list; an empty result is reported as onFailure, never as onSuccess with an
        // empty list.
        if (index >= imagePathList.size()) {
            if (result.isEmpty()) {
                callback.onFailure();
            } else {
                callback.onSuccess(result);
            }
            return;
        }

        String localPath = imagePathList.get(index);
        // One invalid file or failed hash aborts the rest of the batch, and images uploaded before
        // it are not reported.
        if (!MomentsPublishValidator.isValidMediaPath(localPath)) {
            MomentsLog.logWarn("图片源文件无效 index=" + index + " path=" + localPath);
            callback.onFailure();
            return;
        }
        File file = new File(localPath);
        String md5 = AppUtils.getFileMd5(localPath);
        if (TextUtils.isEmpty(md5)) {
            MomentsLog.logWarn("图片 MD5 计算失败 path=" + localPath);
            callback.onFailure();
            return;
        }

        String publishObjectKey = MediaUrls.buildPicturePath(userId, md5);
        String publishKey = MediaUrls.buildPictureUrlPath(userId, md5);
        if (TextUtils.isEmpty(publishObjectKey) || TextUtils.isEmpty(publishKey)) {
            callback.onFailure();
            return;
        }

        // The card index is the count of cards so far, kept apart from the source index.
        int nextIndex = result.size();
        int[] imageSize = ImageSizeUtils.getImageSize(localPath);
        MomentsLog.logInfo("S3 上传图片 (" + (index + 1) + "/" + imagePathList.size() + ") s3Key=" + publishKey
                + " publishObjectKey=" + publishObjectKey
                + " size=" + imageSize[0] + "x" + imageSize[1]);

        // Every image is sent as image/jpeg whatever its actual format.
        uploadToS3(file, publishKey, "image/jpeg",
                new PhotoUploadTask(localPath, callback, result, nextIndex, publishObjectKey,
                        imageSize, uploadedBytes, file, progressListener, totalBytes, userId,
                        imagePathList, index),
                (bytes, fileTotal) -> reportImageProgress(progressListener, totalBytes, uploadedBytes, bytes, fileTotal));
    }

    /**
     * An S3 failure on a file that still validates reports onEmpty; onFailure comes only when the
     * source file is no longer valid.
     */
    private static void handleImageUploaded(String localPath, UploadListener callback, List<NotificationCard> result,
                                            int index, String publishObjectKey, int[] imageSize, long uploadedBytes,
                                            File file, ProgressListener progressListener, long totalSize,
                                            String userId, List<String> imagePathList, int currentIndex,
                                            boolean success) {
        if (!success) {
            if (!MomentsPublishValidator.isValidMediaPath(localPath)) {
                callback.onFailure();
            } else {
                callback.onEmpty();
            }
            return;
        }
        result.add(new NotificationCard(1, index, publishObjectKey, null, null, null, imageSize[0], imageSize[1]));
        // Reassigns the local copy only; the running total travels on through the recursive call.
        uploadedBytes += file.length();
        reportSimpleProgress(progressListener, totalSize, uploadedBytes);
        uploadImageAt(userId, imagePathList, currentIndex + 1, result, uploadedBytes, totalSize, callback, progressListener);
    }

    /**
     * Never returns less than 1, so the progress division cannot divide by zero; missing or
     * non-regular files count as 0. E.g. files of 300 and 700 bytes give 1000, and unreadable
     * files alone give 1.
     */
    private static long calcTotalSize(List<String> paths) {
        long total = 0L;
        if (paths == null || paths.isEmpty()) return 1L;
        for (String path : paths) {
            if (TextUtils.isEmpty(path)) continue;
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                total += file.length();
            }
        }
        return total > 0 ? total : 1L;
    }

    private static void reportSimpleProgress(ProgressListener progressListener, long totalSize, long uploadedBytes) {
        if (progressListener == null || totalSize <= 0) return;
        // Clamped to 0..100; unlike reportProgress it can report 100, so it is used at completed
        // steps.
        float p = (float) (100.0 * uploadedBytes / totalSize);
        progressListener.onProgress(Math.min(100f, Math.max(0f, p)));
    }

    private static void reportImageProgress(ProgressListener progressListener, long totalSize, long uploadedBefore, long currentUploaded, long currentTotal) {
        // currentTotal is ignored; progress is the bytes of finished images plus this image's sent
        // bytes, over the batch total.
        reportProgress(progressListener, totalSize, uploadedBefore, currentUploaded);
    }

    private static void reportVideoProgress(ProgressListener progressListener, long totalSize, long currentUploaded, long currentTotal) {
        reportProgress(progressListener, totalSize, 0L, currentUploaded);
    }

    /**
     * The video is already complete, so its full size is the base for the thumbnail bytes.
     */
    private static void reportThumbProgress(ProgressListener progressListener, long totalSize, long videoSize, long thumbUploaded, long thumbTotal) {
        reportProgress(progressListener, totalSize, videoSize, thumbUploaded);
    }

    /**
     * Capped at 99.99 so byte-level progress never reads as finished; only reportSimpleProgress
     * reaches 100. E.g. base 2,000,000 plus current 1,000,000 of 4,000,000 gives 75.0.
     */
    private static void reportProgress(ProgressListener progressListener, long totalSize, long base, long current) {
        if (progressListener == null || totalSize <= 0) return;
        float p = (float) (100.0 * (base + current) / totalSize);
        progressListener.onProgress(Math.min(99.99f, Math.max(0f, p)));
    }

    private static void uploadToS3(File file, String s3Key, String contentType, UploadCompletion completion, ByteProgressListener byteProgressListener) {
        // A null completion returns without any callback, so the chain above never resumes.
        if (!isS3Enabled() || completion == null) {
            if (completion != null) {
                completion.onComplete(false);
            }
            return;
        }
        S3UploadManager.getInstance().uploadFile(
                file,
                s3Key,
                contentType,
                8 * 1024 * 1024L,
                new S3UploadManager.UploadCallback() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes, double totalProgress) {
                        if (byteProgressListener != null) {
                            byteProgressListener.onBytes(bytesUploaded, totalBytes);
                        }
                    }

                    @Override
                    public void onUploaded(String bucket, String key) {
                        MomentsLog.logInfo("S3 单文件上传成功 key=" + key);
                        completion.onComplete(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        MomentsLog.logError("S3 单文件上传失败 key=" + s3Key, e);
                        completion.onComplete(false);
                    }
                });
    }

    /**
     * Public bridge so the task classes can resume the private image chain; raw lists are passed
     * through unchecked.
     */
    public static void onImageUploaded(String localPath, UploadListener callback, List resultList, int index,
                                String publishObjectKey, int[] imageSize, long uploadedBytes, File file,
                                ProgressListener progressListener, long totalSize, String userId,
                                List imagePathList, int currentIndex, boolean success) {
        handleImageUploaded(localPath, callback, resultList, index, publishObjectKey, imageSize, uploadedBytes,
                file, progressListener, totalSize, userId, imagePathList, currentIndex, success);
    }

    public static void uploadVideoEntry(String localPath, SingleUploadCallback callback,
                                 ProgressListener progressListener, long totalSize, String publishObjectKey,
                                 int[] videoSize, String md5, long videoDurationMs,
                                 String userId, String cacheRoot, long videoTimestamp, boolean success) {
        uploadVideoThumbnail(localPath, callback, progressListener, totalSize, publishObjectKey,
                videoSize, md5, videoDurationMs, userId, cacheRoot, videoTimestamp, success);
    }

    private static void uploadVideoThumbnail(String localPath, SingleUploadCallback callback,
                                             ProgressListener progressListener, long totalSize, String publishObjectKey,
                                             int[] videoSize, String md5, long videoDurationMs,
                                             String userId, String cacheRoot, long videoTimestamp, boolean success) {
        if (!success) {
            if (!MomentsPublishValidator.isValidMediaPath(localPath)) {
                callback.onFailure();
            } else {
                callback.onEmpty();
            }
            return;
        }

        File thumbFile = extractVideoThumbnail(localPath);
        // A missing thumbnail still publishes the video with a null cover and reports 100.
        if (thumbFile == null || !thumbFile.exists()) {
            reportSimpleProgress(progressListener, totalSize, totalSize);
            callback.onSuccess(buildPublishItem(publishObjectKey, null, videoSize, md5, videoDurationMs));
            return;
        }

        // The thumbnail size is floored at 1 byte so the total grows even for an empty file. E.g.
        // a 10,000,000-byte video and a 50,000-byte thumbnail give 10,050,000, so the next line
        // reports about 99.5.
        long thumbTotalSize = totalSize + Math.max(thumbFile.length(), 1L);
        reportSimpleProgress(progressListener, thumbTotalSize, totalSize);

        // Like the video, the thumbnail is uploaded under the URL-path key while the card gets the
        // object-path key.
        String thumbKey = MediaUrls.buildThumbUrlPath(userId, cacheRoot, videoTimestamp, md5);
        String thumbKeyPublish = MediaUrls.buildThumbPath(userId, cacheRoot, videoTimestamp, md5);
        uploadToS3(thumbFile, thumbKey, "image/jpeg",
                new ThumbnailUploadTask(thumbFile, progressListener, thumbTotalSize, thumbKeyPublish, callback,
                        publishObjectKey, videoSize, md5, videoDurationMs),
                (bytes, totalBytes) -> reportThumbProgress(progressListener, thumbTotalSize, totalSize, bytes, totalBytes));
    }

    public static void completeFileUpload(File thumbFile, ProgressListener progressListener, long totalSize,
                                   String thumbKeyPublish, SingleUploadCallback callback,
                                   String publishObjectKey, int[] videoSize, String md5,
                                   long videoDurationMs, boolean success) {
        deleteAndFinish(thumbFile, progressListener, totalSize, thumbKeyPublish, callback,
                publishObjectKey, videoSize, md5, videoDurationMs, success);
    }

    private static void deleteAndFinish(File thumbFile, ProgressListener progressListener, long totalSize,
                                        String thumbKeyPublish, SingleUploadCallback callback,
                                        String publishObjectKey, int[] videoSize, String md5,
                                        long videoDurationMs, boolean success) {
        // The temp thumbnail is deleted in every case; a failed thumbnail upload only drops the
        // cover, and the video is still reported as a success.
        thumbFile.delete();
        reportSimpleProgress(progressListener, totalSize, totalSize);
        callback.onSuccess(buildPublishItem(publishObjectKey, success ? thumbKeyPublish : null, videoSize, md5, videoDurationMs));
    }

    private static NotificationCard buildPublishItem(String publishObjectKey, String thumbUrl, int[] videoSize,
                                                     String md5, long videoDurationMs) {
        // Type 2 marks a video card with index 0; videoSize needs at least two elements.
        return new NotificationCard(2, 0, publishObjectKey, null, null, thumbUrl, videoSize[0], videoSize[1], md5, videoDurationMs);
    }

    private static File extractVideoThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources go through the header-map overload, local paths through the plain
            // one.
            if (AssetFileCache.isHttpUrl(videoPath)) {
                retriever.setDataSource(videoPath, new HashMap<>());
            } else {
                retriever.setDataSource(videoPath);
            }
            // The first frame becomes the cover, written as JPEG quality 85 to a temp file the
            // caller must delete.
            Bitmap bitmap = retriever.getFrameAtTime(0L);
            if (bitmap == null) return null;

            File file = File.createTempFile("moments_thumb_", ".jpg");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return file;
        } catch (Exception e) {
            MomentsLog.logWarn("提取视频封面失败: " + videoPath);
            return null;
        } finally {
            // Release errors are swallowed so they cannot replace the returned file or null.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only .mov, in any case, maps to QuickTime; every other name, null included, is sent as
     * video/mp4.
     */
    private static String guessVideoMime(String filename) {
        String lower = filename == null ? "" : filename.toLowerCase();
        if (lower.endsWith(".mov")) return "video/quicktime";
        return "video/mp4";
    }
}
