/* Stand-in for ZXingLite's com.king.zxing.DecodeFormatManager: zxing decode hints for all formats
 * and for QR codes only. */
package com.king.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class DecodeFormatManager {
    public static final Map<DecodeHintType, Object> DEFAULT_HINTS = hints(EnumSet.allOf(BarcodeFormat.class));
    public static final Map<DecodeHintType, Object> QR_CODE_HINTS = hints(EnumSet.of(BarcodeFormat.QR_CODE));

    private DecodeFormatManager() {
    }

    private static Map<DecodeHintType, Object> hints(EnumSet<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }
}
