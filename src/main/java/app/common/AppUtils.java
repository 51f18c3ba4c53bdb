/*
 * Static helpers with no shared state beyond the log tag. They cover a cache directory, the
 * clipboard, duration and badge text, app name, file MD5, video frame, duration and size, pinyin
 * conversion, keyboard show and hide, resource formatting, email and network checks, array
 * membership and saving bitmaps. Most methods catch their own exceptions, log them and return a
 * fallback such as false, null, 0, {0, 0} or "". Video helpers create a MediaMetadataRetriever,
 * read from it and release it in finally. saveBitmap picks between the MediaStore insert path and
 * the direct DCIM/Camera file path based on AndroidVersion.isAndroidQ().
 */
package app.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hash.FileHasher;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import app.util.StringUtils;

/**
 * App工具类（封装一些杂七杂八的常用方法）
 */
public abstract class AppUtils {

    // ==================================================================  Fields ==================================================================

    private static final String TAG = "h0"; // 日志TAG

    // ==================================================================  Public Methods ==================================================================

    /**
     * The app's cache root for chat media (external cache, else internal), or null before the
     * application exists.
     */
    public static File getDefaultCacheDir() {
        // The application singleton can be null early in process start-up, so callers must handle
        // a null directory.
        Context app = com.selsatec.chat.MyApplication.getInstance();
        if (app == null)
            return null;
        File dir = app.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, so the internal
        // cache directory is the fallback.
        return dir != null ? dir : app.getCacheDir();
    }

    /**
     * 将指定的文本复制到剪切板上
     *
     * @param context 上下文
     * @param text 要复制的字符串
     * @return 复制成功返回true哦，否则为false
     */
    public static boolean copyToClipboard(Context context, String text) {
        boolean ret = false;

        try {
            // Any failure, including a missing clipboard service, is caught below, so the method
            // reports false instead of throwing.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            ret = true;
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }

        return ret;
    }

    /**
     * 将以秒为单位的时长，转换为00:00:00格式的时间
     *
     * @param ss 要转换的时长数量，单位：秒
     * @return 00:00:00格式的时间字符串（不满1小时时为00:00格式）
     */
    public static String formatDuration(int ss) {
        // Each field is compared against 9 so that values 0 to 9 get a leading zero and 10 and
        // above are printed as they are.
        final BigDecimal base = BigDecimal.valueOf(9);

        // 先得到秒数
        BigDecimal tmpBigDecimal = BigDecimal.valueOf(ss);
        BigDecimal div = BigDecimal.valueOf(60);
        // Index 1 of divideAndRemainder is the remainder, so for 36000 s this yields 0 seconds.
        BigDecimal seconds = tmpBigDecimal.divideAndRemainder(div)[1];

        // 计算出分钟数（忽略不满1分钟的时间）
        tmpBigDecimal = tmpBigDecimal.subtract(seconds);
        // seconds is subtracted first so this divide is exact. BigDecimal.divide without a
        // MathContext throws ArithmeticException on a non-terminating quotient such as 3725/60.
        BigDecimal minutes = tmpBigDecimal.divide(div).divideAndRemainder(div)[1];

        // 计算出小时数（忽略不满1分钟的时间）
        BigDecimal hours = tmpBigDecimal.divideToIntegralValue(BigDecimal.valueOf(3600));

        // Hours are not wrapped. 3725 s gives seconds=5, minutes=2, h=1 and "01:02:05". 125 s
        // gives h=0, so the hour field is dropped and the result is "02:05".
        int h = hours.intValue();

        // 拼接时间字符串
        String ret = "";
        if (h > 0) {
            // For 36000 s, hours is 10, which is above 9, so no zero is prepended; minutes =
            // 36000/60 = 600, 600 mod 60 = 0, giving "10:00:00".
            if (hours.compareTo(base) > 0) {
                ret += "";
            } else {
                ret += "" + "0";
            }
            ret += hours.intValue() + ":";
        }

        // Minutes are always printed, even when zero, so the shortest output is "00:SS".
        if (minutes.compareTo(base) > 0) {
            ret += minutes.intValue() + ":";
        } else {
            ret += "" + "0" + minutes.intValue() + ":";
        }

        String secondsText;
        // Seconds get the same two-digit padding rule, for example 7 becomes "07".
        if (seconds.compareTo(base) > 0) {
            secondsText = seconds.intValue() + "";
        } else {
            secondsText = "" + "0" + seconds.intValue();
        }
        ret += secondsText;

        return ret;
    }

    /**
     * 获取App的名称
     *
     * @param context
     * @return
     */
    public static String getAppName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;

        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo;
            // The name comes from the application's label resource in the app's own resources; if
            // the package lookup fails, null is returned after logging.
            return context.getResources().getString(applicationInfo.labelRes);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }

        return null;
    }

    /**
     * 格式化气泡数
     *
     * @param badgeCount
     * @return
     *         if badgeCount <=0 return ""; elseif badgeCount <= 99 return badge else return 99+
     */
    public static String formatBadgeCount(int badgeCount) {
        // Counts of 0 or below give "", 1 to 99 give the number itself, and 100 or more collapse
        // to "99+".
        if (badgeCount > 0 && badgeCount <= 99) {
            return String.valueOf(badgeCount);
        }
        else if (badgeCount > 99) {
            return "99+";
        }
        else {
            return "";
        }
    }

    /**
     * Computes a file's MD5 through FileHasher, returning null if the file cannot be opened or
     * hashing throws; the stream is closed in finally on both paths.
     */
    public static String getFileMd5(String filePath) {
        String resMd5 = null;

        Log.i(TAG, "【开始计算MD5】文件的md5码：" + filePath);

        // 开始计算
        FileInputStream fileInpustStream = null;
        long startTime = -1;
        try {
            startTime = System.currentTimeMillis();
            fileInpustStream = new FileInputStream(filePath);
            // Elapsed time is measured only around opening and hashing, and is logged with the
            // result.
            resMd5 = FileHasher.md5(fileInpustStream);

            Log.i(TAG, "【开始计算MD5】计算文件" + filePath + "的md5码完成，md5=" + resMd5 + "，耗时：" + (System.currentTimeMillis() - startTime) + " ms!");
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        finally {
            if (fileInpustStream != null) {
                try {
                    fileInpustStream.close();
                }
                catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return resMd5;
    }


    /**
     * 获取视频的第一帧画面。
     *
     * @param videoFpath 要获取的视频路径
     * @return 返回视频的第一帧画面
     */
    public static Bitmap getVideoFrame(String videoFpath) {
        Bitmap resBmp = null;

        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoFpath);
            // Asks for the sync frame closest to time 0, so the returned bitmap is the frame
            // nearest the start, or null on any failure.
            resBmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
        catch (Exception e) {
            Log.w(TAG, "获取视频" + videoFpath + "的第一帧时出错了，原因：" + e.getMessage(), e);
        }
        finally {
            if (mmr != null) {
                try {
                    mmr.release();
                }
                catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }

        // Still null here if setDataSource or frame extraction threw, since the catch only logs.
        return resBmp;
    }

    /**
     * 把中文字符串转换成拼音
     *
     * @param inputString
     * @return
     */
    public static String toPinyin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        // Whitespace characters are dropped, characters in the CJK range U+4E00 to U+9FA5 become
        // their first uppercase toneless reading, and every other character is copied unchanged.
        char[] input = inputString.toCharArray();
        StringBuilder output = new StringBuilder();

        for (char curchar : input) {
            if (java.lang.Character.isWhitespace(curchar)) {
                continue;
            }

            if (java.lang.Character.toString(curchar).matches("[\\u4E00-\\u9FA5]+")) {
                String firstChar = "#";
                try {
                    // A character with several readings uses only the first; a null result or an
                    // exception leaves "#" in its place.
                    String[] readings = PinyinHelper.toHanyuPinyinStringArray(curchar, format);
                    if (readings != null) {
                        firstChar = readings[0];
                    }
                    output.append(firstChar);
                }
                catch (Exception e) {
                    Log.w(TAG, e);
                    output.append(firstChar);
                }
            }
            else {
                output.append(curchar);
            }
        }

        String res = output.toString();

        // Input that is empty or only whitespace, such as "  ", ends up as "#", so callers never
        // get an empty string.
        if (TextUtils.isEmpty(res)) {
            res = "#";
        }

        return res;
    }

    /**
     * 获取视频的时长
     *
     * @param videoFpath 要获取的视频的...
     * @return 返回视频的时长，单位：毫秒。如果执行失败，则会返回0哦。
     */
    public static long getVideoDuration(String videoFpath) {
        long duration = 0;
        MediaMetadataRetriever metadataRetriever = null;
        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(videoFpath);
            // The duration metadata is a string of milliseconds; any failure in setDataSource or
            // parsing leaves the result at 0.
            final String durationText = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = StringUtils.toLong(durationText);
        }
        catch (Exception e) {
            Log.w(TAG, "获取视频时长失败，原因是：" + e.getMessage(), e);
        }
        finally {
            if (metadataRetriever != null) {
                try {
                    metadataRetriever.release();
                }
                catch (Exception ee) {
                    Log.w(TAG, ee);
                }
            }
        }

        return duration;
    }

    /**
     * 获取视频的宽、高信息
     *
     * @param videoFpath 要获取的视频的...
     * @return
     *         如果获取视频失败，则会返回int[] fail={0, 0}
     */
    public static int[] getVideoSize(String videoFpath) {
        int[] resSize = new int[]{0, 0};
        MediaMetadataRetriever metadataRetriever = null;

        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(videoFpath);

            String videoWidth = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // If either dimension is missing, {0, 0} is returned early; the finally block still
            // releases the retriever.
            if (videoWidth == null || videoHeight == null) {
                return resSize;
            }

            int videoWidthInt = StringUtils.toInt(videoWidth, 0);
            int videoHeightInt = StringUtils.toInt(videoHeight, 0);

            // 读取旋转角度，常量取不到时退回到键值24
            int rotationdegrees = 0;
            try {
                String rotation;
                try {
                    // The rotation key constant is looked up by reflection; if that lookup throws,
                    // the fallback reads numeric key 24 directly.
                    rotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.class.getField("METADATA_KEY_VIDEO_ROTATION").getInt(null));
                }
                catch (Exception loE) {
                    rotation = metadataRetriever.extractMetadata(24);
                }
                if (rotation != null) {
                    rotationdegrees = StringUtils.toInt(rotation, 0);
                }
            }
            catch (Exception loE2) {
                rotationdegrees = 0;
            }
            // A 90 or 270 degree rotation means the stored frame is sideways, so width and height
            // are swapped to give the displayed size; any other value, including unreadable
            // rotation treated as 0, keeps the stored order.
            if (rotationdegrees == 90 || rotationdegrees == 270) {
                resSize[0] = videoHeightInt;
                resSize[1] = videoWidthInt;
            }
            else {
                resSize[0] = videoWidthInt;
                resSize[1] = videoHeightInt;
            }

        }
        catch (Exception e) {
            Log.w(TAG, "获取视频宽高失败，原因是：" + e.getMessage(), e);
        }
        finally {
            if (metadataRetriever != null) {
                try {
                    metadataRetriever.release();
                }
                catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }

        return resSize;
    }

    /**
     * 关闭（隐藏）输入法键盘
     *
     * @param activity
     * @param inputComponent 输入框控件
     */
    public static void hideKeyboard(Activity activity, EditText inputComponent) {
        if (activity != null && inputComponent != null) {
            inputComponent.clearFocus();
            // Focus is cleared before hiding so the field does not keep the cursor;
            // HIDE_NOT_ALWAYS hides unless the keyboard was forced open.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputComponent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 带参数的字符串，格式如 主体{0}输入占位符你好
     *
     * @param context
     * @param resId 对应string资源id 带占位符的字符串
     * @param args 要传的参数
     * @return
     */
    public static String getFormattedString(Context context, int resId, Object... args) {
        // Uses java.text.MessageFormat, so placeholders are {0}, {1} and so on, and a single quote
        // in the resource text acts as a quoting character rather than a literal.
        return MessageFormat.format(context.getString(resId), args);
    }

    /**
     * 是否是合法的email格式
     *
     * @param email 要格式化判断的邮箱字符串
     * @return 如果是合法的邮箱格式，则返回true哦，否则返回false
     */
    public static boolean isEmail(String email) {
        final String patt = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

        Pattern p = Pattern.compile(patt);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * 判断网络是否连接
     *
     * @param context
     * @return 连接的话 return true
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every reported network is scanned, and the first one in CONNECTED state makes the result
        // true; the type of network is not considered.
        NetworkInfo[] netInfos = cm.getAllNetworkInfo();
        if (netInfos != null) {
            for (int i = 0; i < netInfos.length; i++) {
                if (netInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 判断数组中是否包含指定的字符串
     *
     * @param src 要查找的目标集合
     * @param target 要判断是否存在的字符串
     * @return 如果src存在target, 则返回true, 否则返回false;
     */
    public static boolean isInStringArray(String[] src, String target) {
        boolean flag = false;

        try {
            // Null arguments give false. Otherwise src is sorted in place before the binary
            // search, so the caller's array order is changed by this check.
            if (null == src || target == null) {
                Log.w(TAG, "无效的参数（src=" + src + "， target=" + target + "）！");
            }
            else {
                // 进行排序
                Arrays.sort(src);

                // 查找指定字符串
                final int index = Arrays.binarySearch(src, target);
                // binarySearch returns a negative value when the target is absent, so any index of
                // 0 or more means found.
                flag = index >= 0;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "matchInStringArray时出错了", e);
        }

        return flag;
    }

    /**
     * 保存bitmap到MediaStore图库
     *
     * @param bitmap 需要保存的bitmap图片对象
     * @param context 上下文
     */
    public static boolean saveBitmapToMediaStore(Context context, Bitmap bitmap) {
        boolean result = false;
        OutputStream outputStream = null;
        try {
            // 获取图片需要插入的地址
            Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // The file name is the current time in milliseconds plus ".jpg", so two saves within
            // the same millisecond get the same display name.
            String imageName = System.currentTimeMillis() + ".jpg";

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);  // DISPLAY_NAME 相册中显示的图片名字
            contentValues.put(MediaStore.Images.Media.DESCRIPTION, imageName);   // DESCRIPTION 图片详情描述
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");  //MIME_TYPE 图片的类型
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM); //存储路径
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());   // DATE_ADDED 图片添加到相册中的日期

            //插入图片的uri
            Uri uri = context.getContentResolver().insert(insertUri, contentValues);

            // 获取输出流
            outputStream = context.getContentResolver().openOutputStream(uri);
            // 向系统相册中写入图片
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            // Success means that the insert, opening the stream and compress all ran without
            // throwing; the stream is closed in finally.
            result = true;
        }
        catch (Exception e) {
            Log.w(TAG, e);
            result = false;
        }
        finally {
            // 关闭流
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }

        return result;
    }

    /**
     * 保存bitmap到相册中去
     *
     * @param context 上下文
     * @param bitmap 需要保存的bitmap图片
     * @return 保存成功的话返回true，否则为false
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        // 保存图片到MediaStore图库
        if (AndroidVersion.isAndroidQ()) {
            Log.i(TAG, "是andriod 10以上的手机哦！！！！！！！");
            // The MediaStore path is used here because it sets RELATIVE_PATH instead of writing to
            // a raw file path.
            return saveBitmapToMediaStore(context, bitmap);
        }

        // 保存图片到相册DCIM/Camera目录下
        return saveBitmapToGallery(context, bitmap);
    }

    /**
     * 保存bitmap到相册中去
     *
     * @param bitmap   需要保存的bitmap图片
     * @param context 上下文
     * @return 保存成功的话返回true，否则为false
     */
    public static boolean saveBitmapToGallery(Context context, Bitmap bitmap) {
        Boolean result = true;
        // The target folder is DCIM/Camera under the external storage root; mkdirs below creates
        // it when it is missing.
        String sdRoot = String.valueOf(Environment.getExternalStorageDirectory() + File.separator);
        String dir = Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;

        File file;
        FileOutputStream outStream = null;
        String fileName = "";
        try {
            String galleryPath = sdRoot + dir;
            Log.i(TAG, "》galleryPath=" + galleryPath);
            new File(galleryPath).mkdirs();
            file = new File(galleryPath, System.currentTimeMillis() + ".jpg");
            fileName = file.toString();
            outStream = new FileOutputStream(fileName);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            // 通知媒体库扫描该文件
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            // The scan broadcast asks the media scanner to index the new file so that gallery apps
            // can list it.
            context.sendBroadcast(intent);

        }
        catch (Exception e) {
            Log.w(TAG, e);
            result = false;
        }
        finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            }
            catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        return result;
    }

    /**
     * 弹出输入法键盘
     *
     * @param activity
     * @param inputComponent 输入框控件
     */
    public static void showKeyboard(Activity activity, View inputComponent) {
        if (activity != null && inputComponent != null) {
            // Flag 0 requests the keyboard without forcing it, and nothing happens when either
            // argument is null.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputComponent, 0);
        }
    }
}
