/*
 * Encodes text as a square black-and-white QR bitmap of the requested side length using zxing,
 * with UTF-8 text and a one-module quiet zone.
 */
package com.leon.funwallet.tokenSupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/** Square QR code bitmaps (zxing). */
public class QRUtils {
    public static Bitmap createQRImage(Context context, String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // The matrix is copied row by row into an ARGB pixel array at index y * size + x,
            // which setPixels then reads with a stride of size.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception e) {
            // Any encoding or bitmap failure yields null, so callers get no image instead of an
            // exception.
            return null;
        }
    }
}
