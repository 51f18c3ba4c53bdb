/* Stand-in for ZXingLite's com.king.zxing.CameraScan (zxing-lite 2.x is not buildable here: its
 * CameraX dependencies are not served): the scan result extra and its parser, and the scan settings
 * the capture screens make. The camera is a device: ImageCameraScan feeds it from an image. */
package com.king.zxing;

import android.content.Intent;

import com.google.zxing.Result;
import com.king.zxing.analyze.Analyzer;

public abstract class CameraScan {
    public static final String SCAN_RESULT = "SCAN_RESULT";

    /** Told of each decoded code; returning false lets the scan hand the text back and close. */
    public interface OnScanResultCallback {
        boolean onScanResultCallback(Result result);
    }

    public abstract CameraScan setPlayBeep(boolean playBeep);

    public abstract CameraScan setVibrate(boolean vibrate);

    public abstract CameraScan setNeedAutoZoom(boolean needAutoZoom);

    public abstract CameraScan setAnalyzer(Analyzer analyzer);

    public abstract void startCamera();

    public abstract void release();

    public static String parseScanResult(Intent data) {
        return data != null ? data.getStringExtra(SCAN_RESULT) : null;
    }
}
