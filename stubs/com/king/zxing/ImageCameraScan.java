/* Stand-in for ZXingLite's camera scan (its CameraX preview is not served): the camera is a
 * device, so its frames come from an image file, named by the system property "camera.frame"
 * (a run sets it). Each frame goes to the analyzer; a found code goes to the activity's callback,
 * and unless that takes it, back to the caller as SCAN_RESULT. */
package com.king.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.Result;
import com.king.zxing.analyze.Analyzer;

import java.io.File;

public class ImageCameraScan extends CameraScan {
    public static final String FRAME_PROPERTY = "camera.frame";

    private final Activity activity;
    private final OnScanResultCallback callback;
    private Analyzer analyzer;
    private volatile boolean released;

    public ImageCameraScan(Activity activity, OnScanResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public CameraScan setPlayBeep(boolean playBeep) {
        return this;
    }

    @Override
    public CameraScan setVibrate(boolean vibrate) {
        return this;
    }

    @Override
    public CameraScan setNeedAutoZoom(boolean needAutoZoom) {
        return this;
    }

    @Override
    public CameraScan setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    @Override
    public void startCamera() {
        String path = System.getProperty(FRAME_PROPERTY);
        if (path == null || !new File(path).isFile() || analyzer == null) {
            Log.w("ImageCameraScan", "no camera frame (" + FRAME_PROPERTY + "=" + path + ")");
            return;
        }
        Bitmap frame = BitmapFactory.decodeFile(path);
        Result result = frame == null ? null : analyzer.analyze(frame);
        if (result != null) {
            new Handler(Looper.getMainLooper()).post(() -> onResult(result));
        }
    }

    private void onResult(Result result) {
        if (released || (callback != null && callback.onScanResultCallback(result))) {
            return;
        }
        Intent data = new Intent();
        data.putExtra(SCAN_RESULT, result.getText());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @Override
    public void release() {
        released = true;
    }
}
