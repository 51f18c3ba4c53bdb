/* Stand-in for ZXingLite's com.king.zxing.CaptureActivity (only a base here): shows the
 * subclass's layout, lets it set up the camera scan, and starts the camera (ImageCameraScan). */
package com.king.zxing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

public class CaptureActivity extends AppCompatActivity implements CameraScan.OnScanResultCallback {
    private CameraScan cameraScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        initCameraScan();
        cameraScan.startCamera();
    }

    public int getLayoutId() {
        return 0;
    }

    public void initCameraScan() {
        cameraScan = new ImageCameraScan(this, this);
    }

    public CameraScan getCameraScan() {
        return cameraScan;
    }

    @Override
    public boolean onScanResultCallback(Result result) {
        return false;
    }

    @Override
    protected void onDestroy() {
        if (cameraScan != null) {
            cameraScan.release();
        }
        super.onDestroy();
    }
}
