package app.common;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds and reads the intents of the image screens (ImageViewActivity and its subclasses
 * PreviewAndSendActivity, PreviewAndUploadActivity, ViewPhotoActivity) and of the short video
 * player. A data type says where the image or video comes from: 0 a local path, 1 a content Uri,
 * 2 a remote URL (with the directory it is saved into).
 */
public class ImageIntents {
    public static final int DATA_TYPE_PATH = 0;
    public static final int DATA_TYPE_URI = 1;
    public static final int DATA_TYPE_URL = 2;

    static final String KEY_ACTION_TYPE = "__actionType__";
    static final String KEY_SOURCE = "__source__";
    static final String KEY_WIDTH = "__width__";
    static final String KEY_HEIGHT = "__height__";
    static final String KEY_ARGS = "__args__";
    static final String KEY_VIDEO_TYPE = "__videoType__";
    static final String KEY_VIDEO_SOURCE = "__videoSource__";
    static final String KEY_VIDEO_SAVE_DIR = "__videoSaveDir__";

    /** The screens are named, so this file builds before them. */
    static final String IMAGE_VIEWER = "com.selsatec.android.widget.ImageViewActivity";
    static final String VIDEO_PLAYER = "com.selsatec.android.shortvideo.ShortVideoPlayerActivity";

    /**
     * The common intent of the image screens: actionType (the data type for a viewer), the source
     * (a path, Uri or URL; the owner's uid for the profile photo screens), a width and height (-1
     * when unknown) and up to six screen-specific strings, read back in the same order by
     * {@link #parseImageIntent}.
     */
    public static Intent buildImageIntent(Context context, int actionType, String source, Class<?> target,
                                          int width, int height, String arg1, String arg2, String arg3,
                                          String arg4, String arg5, String arg6) {
        Intent intent = new Intent(context, target);
        return putImageExtras(intent, actionType, source, width, height, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    private static Intent putImageExtras(Intent intent, int actionType, String source, int width, int height,
                                         String... args) {
        intent.putExtra(KEY_ACTION_TYPE, actionType);
        intent.putExtra(KEY_SOURCE, source);
        intent.putExtra(KEY_WIDTH, width);
        intent.putExtra(KEY_HEIGHT, height);
        intent.putExtra(KEY_ARGS, args);
        return intent;
    }

    /**
     * Order: 0 actionType (Integer), 1 source, 2 width (Integer), 3 height (Integer), 4..9 the six
     * strings given to buildImageIntent (null where not given).
     */
    public static ArrayList<Object> parseImageIntent(Intent intent) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(intent.getIntExtra(KEY_ACTION_TYPE, DATA_TYPE_PATH));
        list.add(intent.getStringExtra(KEY_SOURCE));
        list.add(intent.getIntExtra(KEY_WIDTH, -1));
        list.add(intent.getIntExtra(KEY_HEIGHT, -1));
        String[] args = intent.getStringArrayExtra(KEY_ARGS);
        list.addAll(Arrays.asList(args != null ? Arrays.copyOf(args, 6) : new String[6]));
        return list;
    }

    private static Intent viewerIntent(Context context, int dataType, String source, String saveDir) {
        Intent intent = new Intent().setClassName(context, IMAGE_VIEWER);
        return putImageExtras(intent, dataType, source, -1, -1, saveDir, null, null, null, null, null);
    }

    /** Shows a local image file. */
    public static Intent buildImageViewIntent(Context context, String path) {
        return viewerIntent(context, DATA_TYPE_PATH, path, null);
    }

    public static Intent buildLocalImageIntent(Context context, String path) {
        return buildImageViewIntent(context, path);
    }

    /** Downloads the image at url into saveDir, then shows it. */
    public static Intent buildImageDownloadViewIntent(Context context, String url, String saveDir) {
        return viewerIntent(context, DATA_TYPE_URL, url, saveDir);
    }

    public static Intent buildRemoteImageIntent(Context context, String url, String saveDir) {
        return buildImageDownloadViewIntent(context, url, saveDir);
    }

    /** A remote URL is downloaded into saveDir and shown; anything else is shown as a local path. */
    public static Intent createViewIntent(Context context, String pathOrUrl, String saveDir) {
        boolean remote = pathOrUrl != null && (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://"));
        return remote ? buildImageDownloadViewIntent(context, pathOrUrl, saveDir) : buildImageViewIntent(context, pathOrUrl);
    }

    private static Intent videoIntent(Context context, int dataType, String source, String saveDir) {
        return new Intent().setClassName(context, VIDEO_PLAYER)
                .putExtra(KEY_VIDEO_TYPE, dataType)
                .putExtra(KEY_VIDEO_SOURCE, source)
                .putExtra(KEY_VIDEO_SAVE_DIR, saveDir);
    }

    /** Plays a local video file. */
    public static Intent buildVideoPlayIntent(Context context, String path) {
        return videoIntent(context, DATA_TYPE_PATH, path, null);
    }

    public static Intent createLocalVideoIntent(Context context, String path) {
        return buildVideoPlayIntent(context, path);
    }

    /** Downloads the video at url into saveDir, then plays it. */
    public static Intent buildVideoDownloadPlayIntent(Context context, String url, String saveDir) {
        return videoIntent(context, DATA_TYPE_URL, url, saveDir);
    }

    public static Intent createRemoteVideoIntent(Context context, String url, String saveDir) {
        return buildVideoDownloadPlayIntent(context, url, saveDir);
    }

    /** Order: 0 data type (Integer), 1 path or URL, 2 save directory. */
    public static ArrayList<Object> parseShortVideoPlayerIntent(Intent intent) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(intent.getIntExtra(KEY_VIDEO_TYPE, DATA_TYPE_PATH));
        list.add(intent.getStringExtra(KEY_VIDEO_SOURCE));
        list.add(intent.getStringExtra(KEY_VIDEO_SAVE_DIR));
        return list;
    }
}
