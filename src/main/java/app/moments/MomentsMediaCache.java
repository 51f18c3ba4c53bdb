/*
 * Copies media picked through a content URI into a moments_publish folder under the app cache and
 * returns the copy's absolute path, or null on failure. The MIME type comes from the
 * ContentResolver first and falls back to the URI's file extension. That type drives both the
 * image/video checks and the extension of the copied file. cacheImage and cacheVideo differ only
 * in the file-name prefix and the extension used when no type is known.
 */
package app.moments;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * 朋友圈发布媒体缓存：将外部 URI 复制到应用私有缓存目录。
 */
public abstract class MomentsMediaCache {

    private static File getPublishCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "moments_publish");
        // The folder is created on first use. The mkdirs result is ignored: if the folder cannot
        // be made, opening the output stream in copyUriToCache throws and that method returns
        // null.
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 获取朋友圈发布媒体缓存目录绝对路径（以路径分隔符结尾）。
     */
    public static String getPublishCacheDirPath(Context context) {
        String path = getPublishCacheDir(context).getAbsolutePath();
        // The trailing separator lets callers append a file name directly.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }

    private static String getMimeType(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String type = context.getContentResolver().getType(uri);
        if (!TextUtils.isEmpty(type)) {
            // Lower-casing lets the image/ and video/ prefix checks match whatever case the
            // resolver reports.
            return type.toLowerCase(Locale.US);
        }
        // Fallback: the extension is parsed from the URI string, e.g. ".../clip.MP4" gives "MP4",
        // which is looked up as "mp4" to get video/mp4.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (TextUtils.isEmpty(ext)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }

    public static boolean isImage(Context context, Uri uri) {
        String mime = getMimeType(context, uri);
        return mime != null && mime.startsWith("image/");
    }

    public static boolean isVideo(Context context, Uri uri) {
        String mime = getMimeType(context, uri);
        return mime != null && mime.startsWith("video/");
    }

    public static String cacheImage(Context context, Uri sourceUri) {
        return copyUriToCache(context, sourceUri, "image", ".jpg");
    }

    public static String cacheVideo(Context context, Uri sourceUri) {
        return copyUriToCache(context, sourceUri, "video", ".mp4");
    }

    private static String getFileExtension(Context context, Uri uri, String fallback) {
        String mime = getMimeType(context, uri);
        if (!TextUtils.isEmpty(mime)) {
            // For example, image/png maps to "png" and returns ".png"; an unknown or missing type
            // uses the fallback.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (!TextUtils.isEmpty(ext)) {
                return "." + ext;
            }
        }
        return fallback;
    }

    private static String copyUriToCache(Context context, Uri sourceUri, String prefix, String fallbackExt) {
        if (context == null || sourceUri == null) {
            return null;
        }
        File cacheDir = getPublishCacheDir(context);
        String ext = getFileExtension(context, sourceUri, fallbackExt);
        // The name is the prefix, the current time in milliseconds and the absolute URI hash, then
        // the extension. The timestamp keeps repeated copies of one URI apart.
        File outFile = new File(cacheDir, prefix + "_" + System.currentTimeMillis() + "_" + Math.abs(sourceUri.hashCode()) + ext);
        // Try-with-resources closes both streams; the output file is opened in overwrite mode.
        try (InputStream in = context.getContentResolver().openInputStream(sourceUri);
             FileOutputStream out = new FileOutputStream(outFile, false)) {
            if (in == null) {
                return null;
            }
            // Copies in 8 KB chunks until read returns −1.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            // Only a non-empty copy counts as success; otherwise the method falls through to
            // return null.
            if (outFile.exists() && outFile.length() > 0) {
                return outFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // On any exception the partly written file is deleted before returning null.
            if (outFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }
            return null;
        }
        return null;
    }
}
