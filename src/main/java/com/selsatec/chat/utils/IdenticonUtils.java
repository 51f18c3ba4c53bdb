/*
 * Draws a 120 by 120 pixel picture from text, with null treated as empty. md5 supplies 18 bytes:
 * three of them set the colour, and fifteen decide which cells of the left three columns are
 * filled. Each filled cell is mirrored into the right-hand columns, so the same text always yields
 * the same picture.
 */
package com.selsatec.chat.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Identicons for wallet addresses: a 5x5 left-right mirrored pattern in one colour, both taken
 * from the MD5 of the text, so the same address always gets the same picture.
 */
public final class IdenticonUtils {

    private static final int CELLS = 5;
    private static final int CELL_SIZE = 24;

    private IdenticonUtils() {
    }

    public static Bitmap createAvatar(String text) {
        byte[] hash = md5(text == null ? "" : text);
        // Bytes 0 to 2 give red, green and blue. The background is a fixed light grey.
        int color = Color.rgb(hash[0] & 0xFF, hash[1] & 0xFF, hash[2] & 0xFF);
        int size = CELLS * CELL_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(240, 240, 240));
        Paint paint = new Paint();
        paint.setColor(color);
        for (int row = 0; row < CELLS; row++) {
            // (5 + 1) / 2 = 3 columns are read per row. The middle column is its own mirror, so
            // its cells are drawn twice in the same place.
            for (int col = 0; col < (CELLS + 1) / 2; col++) {
                // Row r, column c uses the low bit of byte 3 + 3r + c, so the last cell reads byte
                // 3 + 12 + 2 = 17.
                if ((hash[3 + row * 3 + col] & 1) == 0) {
                    continue;
                }
                canvas.drawRect(col * CELL_SIZE, row * CELL_SIZE, (col + 1) * CELL_SIZE, (row + 1) * CELL_SIZE, paint);
                int mirror = CELLS - 1 - col;
                canvas.drawRect(mirror * CELL_SIZE, row * CELL_SIZE, (mirror + 1) * CELL_SIZE, (row + 1) * CELL_SIZE, paint);
            }
        }
        return bitmap;
    }

    private static byte[] md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // MD5 gives 16 bytes, but the pattern reads up to index 17. Wrapping the index makes
            // bytes 16 and 17 repeat digest bytes 0 and 1.
            byte[] out = new byte[18];
            for (int i = 0; i < out.length; i++) {
                out[i] = d[i % d.length];
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
