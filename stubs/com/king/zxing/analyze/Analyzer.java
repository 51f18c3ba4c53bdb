/* Stand-in for ZXingLite's com.king.zxing.analyze.Analyzer: decodes one camera frame. */
package com.king.zxing.analyze;

import android.graphics.Bitmap;

import com.google.zxing.Result;

public interface Analyzer {
    /** The code found in the frame, or null. */
    Result analyze(Bitmap frame);
}
