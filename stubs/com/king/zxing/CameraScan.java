/* Stand-in for ZXingLite's com.king.zxing.CameraScan (zxing-lite 2.x is not buildable here: its
 * CameraX dependencies are not served): the scan result extra and its parser. */
package com.king.zxing;

import android.content.Intent;

public abstract class CameraScan {
    public static final String SCAN_RESULT = "SCAN_RESULT";

    public static String parseScanResult(Intent data) {
        return data != null ? data.getStringExtra(SCAN_RESULT) : null;
    }
}
