/* Stand-in for ZXingLite's com.king.zxing.util.CodeUtils: makes a QR code bitmap (with an optional
 * logo in its middle) and reads one from a bitmap, handing on to zxing's core library. */
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;

import java.util.EnumMap;
import java.util.Map;

import app.decode.DecodeConfig;

public final class CodeUtils {
    private CodeUtils() {
    }

    /** A square QR code of heightPix pixels for content, with logo (if any) drawn in its middle. */
    public static Bitmap createQRCode(String content, int heightPix, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix, hints);
            int[] pixels = new int[heightPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < heightPix; x++) {
                    pixels[y * heightPix + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(heightPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, heightPix, 0, 0, heightPix, heightPix);
            if (logo != null) {
                int side = heightPix / 5, start = (heightPix - side) / 2;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect(start, start, start + side, start + side), null);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the QR code in bitmap, or null when none is found. */
    public static String parseQRCode(Bitmap bitmap) {
        DecodeConfig config = new DecodeConfig().setHints(DecodeFormatManager.QR_CODE_HINTS).setFullAreaScan(true);
        Result result = bitmap == null ? null : new MultiFormatAnalyzer(config).analyze(bitmap);
        return result != null ? result.getText() : null;
    }
}
