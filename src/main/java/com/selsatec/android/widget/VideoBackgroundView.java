/*
 * Video view for a muted, looping background. A video asset is copied once into the cache
 * directory and then played from that file path.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 循环、静音播放的背景视频。
 */
public class VideoBackgroundView extends VideoView {
    private static final String TAG = "VideoBackgroundView";

    public VideoBackgroundView(Context context) {
        super(context);
    }

    public VideoBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 把 assets 中的视频复制到缓存目录（已存在则不再复制）后循环播放；assets 中没有该文件时不播放。
     */
    public void copyAssetToCacheAndPlay(Context context, String assetPath) {
        // Slashes become underscores so a nested asset path maps to one flat cache file name, e.g.
        // "video/bg.mp4" becomes "video_bg.mp4".
        File file = new File(context.getCacheDir(), assetPath.replace('/', '_'));
        // A missing or zero-length file is copied again. A file that exists and has data is reused
        // without comparing it to the asset.
        if (!file.isFile() || file.length() == 0) {
            try (InputStream in = context.getAssets().open(assetPath);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int r; (r = in.read(buf)) > 0; ) {
                    out.write(buf, 0, r);
                }
            } catch (Exception e) {
                Log.w(TAG, "背景视频不可用: " + assetPath, e);
                // A partial copy is removed so the next call retries the copy instead of reusing a
                // broken, non-empty file.
                file.delete();
                return;
            }
        }
        // Looping and volume belong to the MediaPlayer, which is only handed over once the video
        // is prepared.
        setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
        });
        setVideoPath(file.getAbsolutePath());
        start();
    }
}
