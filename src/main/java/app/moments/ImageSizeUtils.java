/*
 * Reads an image file's pixel size without decoding its pixels, and passes thumbnail sizing on to
 * MediaSizeCalculator; both methods return a {width, height} array.
 */
package app.moments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

/**
 * 图片尺寸相关工具。
 */
public abstract class ImageSizeUtils {

    /** 读取图片原始宽高；失败返回 [0,0]。 */
    public static int[] getImageSize(String path)
    {
        int[] size = new int[]{0, 0};
        if (TextUtils.isEmpty(path))
        {
            return size;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no bitmap, so even a very large image costs little to measure.
        options.inJustDecodeBounds = true;
        try
        {
            BitmapFactory.decodeFile(path, options);
            // An undecodable or missing file leaves the out-values non-positive, so the result
            // stays {0, 0}, the same as for an empty path.
            if (options.outWidth > 0 && options.outHeight > 0)
            {
                size[0] = options.outWidth;
                size[1] = options.outHeight;
            }
        }
        catch (Exception e)
        {
            MomentsLog.logWarn("读取图片尺寸失败 path=" + path);
        }
        return size;
    }

    /**
     * 按显示宽度与源图宽高计算缩略图显示尺寸。
     */
    public static int[] thumbSize(Context context, int displayWidth, int srcW, int srcH)
    {
        return MediaSizeCalculator.calcFitSize(context, displayWidth, srcW, srcH);
    }

}
