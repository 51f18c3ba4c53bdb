/* Stand-in for ZXingLite's com.king.zxing.analyze.MultiFormatAnalyzer: hands each frame to zxing's
 * MultiFormatReader with the config's hints, within its scan area (the whole frame, or a centred
 * square of areaRectRatio moved by the offsets), also trying the inverted image when asked. */
package com.king.zxing.analyze;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.decode.DecodeConfig;

public class MultiFormatAnalyzer implements Analyzer {
    private final DecodeConfig config;
    private final MultiFormatReader reader = new MultiFormatReader();

    @SuppressWarnings("unchecked")
    public MultiFormatAnalyzer(DecodeConfig config) {
        this.config = config != null ? config : new DecodeConfig();
        reader.setHints(this.config.getHints());
    }

    /**
     * Here a frame is a Bitmap read as RGB pixels, while ZXingLite's analyzers decode CameraX
     * ImageProxy frames.
     */
    @Override
    public Result analyze(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        if (!config.isFullAreaScan()) {
            int side = (int) (Math.min(w, h) * config.getAreaRectRatio());
            int left = Math.max(0, Math.min(w - side, (w - side) / 2 + config.getAreaRectHorizontalOffset()));
            int top = Math.max(0, Math.min(h - side, (h - side) / 2 + config.getAreaRectVerticalOffset()));
            source = source.crop(left, top, side, side);
        }
        Result result = decode(source);
        if (result == null && config.isLuminanceInvert()) {
            result = decode(source.invert());
        }
        return result;
    }

    private Result decode(LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
