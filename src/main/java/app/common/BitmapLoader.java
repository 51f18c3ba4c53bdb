package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bitmap decoding, scaling and saving for chat images, thumbnails and QR codes.
 */
public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    /** Decodes a drawable resource. */
    public static Bitmap loadBitmap(Context context, int resId) {
        return decodeResource(context, resId);
    }

    /** Decodes an image from a content or file Uri; null when it can't be read. */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "cannot decode " + uri, e);
            return null;
        }
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /** JPEG-compresses the bitmap into outFile at the given quality (0-100). */
    public static boolean compressToFile(Bitmap bitmap, int quality, File outFile) {
        if (bitmap == null || outFile == null)
            return false;
        File dir = outFile.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Log.w(TAG, "cannot save " + outFile, e);
            return false;
        }
    }

    public static boolean saveToFile(Bitmap bitmap, int quality, File outFile) {
        return compressToFile(bitmap, quality, outFile);
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, int quality, File outFile) {
        return compressToFile(bitmap, quality, outFile);
    }

    /**
     * The factor that fits the bitmap within maxWidth x maxHeight (above 1 when it is smaller).
     */
    public static float computeDecreasePercent(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
            return 1f;
        return Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
    }

    /** Scales by percent; the source is recycled when recycleSource and a new bitmap was made. */
    public static Bitmap scale(Bitmap bitmap, float percent, boolean recycleSource) {
        if (bitmap == null || percent == 1f)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(percent, percent);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycleSource && scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }

    /** Decode options whose sample size brings the file near reqWidth x reqHeight. */
    public static BitmapFactory.Options getSampleOptions(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
                sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return options;
    }
}
