package chat.sendmedia;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.S3Url;

import java.io.File;

import app.common.AppUtils;
import app.s3.S3UploadManager;

/**
 * Where chat images live: one local directory (under the app cache) holding sent and received
 * images by their bare file name, and the S3 keys "ChatPicture/" + photo name (chat images) or
 * "ProfilePhoto/" + photo name (profile album). A photo name is "senderUid/peerUid/fp_md5.jpg".
 */
public class LocalImagePathHelper {
    private static final String TAG = LocalImagePathHelper.class.getSimpleName();
    public static final String CHAT_PICTURE = "ChatPicture/";
    public static final String PROFILE_PHOTO = "ProfilePhoto/";

    /** The image directory with a trailing slash, or null while there is no cache directory. */
    public static String getImageDir() {
        File cacheDir = AppUtils.getDefaultCacheDir();
        return cacheDir != null ? cacheDir.getAbsolutePath() + "/rainbowchatx_pro/img/" : null;
    }

    public static String getLocalDir() {
        return getImageDir();
    }

    public static String getLargePicDir() {
        return getImageDir();
    }

    public static String getFullImageDir() {
        return getImageDir();
    }

    public static String getThumbDir() {
        return getImageDir();
    }

    public static String getImageSaveDir() {
        return getImageDir();
    }

    /**
     * Scratch files (camera output, copies being compressed), without a trailing slash. It is the
     * image directory itself: a compressed copy is renamed by its MD5 where it lies and then sent
     * from the image directory.
     */
    public static String getTempFileDir() {
        String dir = getImageDir();
        return dir != null ? dir.substring(0, dir.length() - 1) : null;
    }

    /** The stored name of a compressed image: its MD5 with the jpg extension. */
    public static String buildFileName(String md5) {
        return md5 + ".jpg";
    }

    /** The S3 URL of a chat image (the flag is kept for the callers; the key does not change). */
    public static String getImageUrl(Context context, String photoName, boolean forwardable) {
        return photoName == null || photoName.isEmpty() ? null : S3Url.buildS3Url(CHAT_PICTURE + photoName);
    }

    public static String getPicDownloadUrl(Context context, String photoName, boolean forwardable) {
        return getImageUrl(context, photoName, forwardable);
    }

    public static String getImageDownloadUrl(Context context, String photoName, boolean forwardable) {
        return getImageUrl(context, photoName, forwardable);
    }

    /** The bare file name a photo name is stored under locally. */
    static String baseName(String photoName) {
        return photoName.substring(photoName.lastIndexOf('/') + 1);
    }

    /**
     * Uploads the local copy of an image (a photo name or an image message's JSON text) to S3,
     * under the chat key or, with toProfile, the profile album key. processing is reported first,
     * then processOk or processFaild.
     */
    public static void uploadImage(Context context, String nameOrJson, Message.SendStatusSecondaryResult result,
                                   boolean toProfile) {
        if (result != null)
            result.processing();
        String photoName = nameOrJson;
        try {
            if (photoName != null && photoName.contains("photoWidth"))
                photoName = ImageMeta.fromJSON(photoName).getPhotoName();
        } catch (Exception e) {
            photoName = null;
        }
        String dir = getImageDir();
        File file = photoName == null || dir == null ? null : new File(dir + baseName(photoName));
        if (file == null || !file.isFile()) {
            Log.w(TAG, "no local image to upload: " + nameOrJson);
            if (result != null)
                result.processFaild();
            return;
        }
        String key = (toProfile ? PROFILE_PHOTO : CHAT_PICTURE) + photoName;
        S3UploadManager.getInstance().uploadFile(file, key, "image/jpeg", 8 * 1024 * 1024,
                new S3UploadManager.UploadCallback() {
                    @Override
                    public void onUploaded(String bucket, String objectKey) {
                        if (result != null)
                            result.processOk();
                    }

                    @Override
                    public void onProgress(long bytesTransferred, long totalBytes, double ratio) {
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "image upload failed: " + key, e);
                        if (result != null)
                            result.processFaild();
                    }
                });
    }
}
