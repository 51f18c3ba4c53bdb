/*
 * Holds the recognition settings as plain mutable fields with defaults. They are read through
 * getters and written through setters that each return the same instance, so calls can be chained,
 * e.g. new DecodeConfig().setFullAreaScan(true).setAreaRectRatio(0.6f). No setter checks its
 * argument or derives one field from another. Any combination of flags, a null rect or hints map,
 * or a ratio outside 0 to 1 is stored exactly as passed. toString prints every field for logging.
 */
package app.decode;

import android.graphics.Rect;

import com.king.zxing.DecodeFormatManager;

import java.util.Map;

/**
 * <p>识别参数配置类。</p>
 * <p>isMultiDecode用于设置是否识别多个二维码；</p>
 * <p>isSupportLuminanceInvert用于设置是否支持识别反色二维码；</p>
 * <p>isSupportVerticalCode用于设置是否识别垂直二维码；</p>
 * <p>analyzeAreaRect、isFullAreaScan、areaRectVerticalOffset、areaRectHorizontalOffset用于设置识别区域；</p>
 * <p>hints用于设置Zxing识别参数，可传入EnumMap类型，设置更多细致参数。默认使用 DecodeFormatManager.DEFAULT_HINTS。</p>
 */
public class DecodeConfig {
    /**
     * Holds the DecodeFormatManager.DEFAULT_HINTS instance itself, and getHints returns it without
     * copying. If that map is mutable, changing it affects every config still using the default.
     */
    private Map            hints                      = DecodeFormatManager.DEFAULT_HINTS;
    /**
     * Defaults to true and is the only flag here that starts enabled; the inversion and vertical
     * flags and their multi-decode variants start false as Java boolean defaults.
     */
    private boolean       multiDecode                = true;
    private boolean       luminanceInvert;
    private boolean       luminanceInvertMultiDecode;
    private boolean       verticalCode;
    private boolean       verticalCodeMultiDecode;
    //扫描区域部分
    private Rect          analyzeAreaRect;
    /**
     * Set explicitly to false, the same as the boolean default, so a fresh config asks for no
     * full-area scan and has no analyzeAreaRect.
     */
    private boolean       fullAreaScan               = false;
    /**
     * Default 0.8f; setAreaRectRatio stores any float, including zero, negatives or values above
     * 1, without clamping.
     */
    private float         areaRectRatio              = 0.8f;
    private int           areaRectVerticalOffset;
    private int           areaRectHorizontalOffset;

    /**
     * Returns the stored Rect itself, which is null until setAnalyzeAreaRect is called; Rect is
     * mutable, so edits through this reference change the config.
     */
    public Rect getAnalyzeAreaRect() {
        return analyzeAreaRect;
    }

    public int getAreaRectHorizontalOffset() {
        return areaRectHorizontalOffset;
    }

    public float getAreaRectRatio() {
        return areaRectRatio;
    }

    public int getAreaRectVerticalOffset() {
        return areaRectVerticalOffset;
    }

    public Map getHints() {
        return hints;
    }

    public boolean isFullAreaScan() {
        return fullAreaScan;
    }

    public boolean isMultiDecode() {
        return multiDecode;
    }

    public boolean isLuminanceInvert() {
        return luminanceInvert;
    }

    public boolean isLuminanceInvertMultiDecode() {
        return luminanceInvertMultiDecode;
    }

    public boolean isVerticalCode() {
        return verticalCode;
    }

    public boolean isVerticalCodeMultiDecode() {
        return verticalCodeMultiDecode;
    }

    // 上面是getters.

    public DecodeConfig setAreaRectHorizontalOffset(int areaRectHorizontalOffset) {
        this.areaRectHorizontalOffset = areaRectHorizontalOffset;
        return this;
    }

    public DecodeConfig setAreaRectRatio(float areaRectRatio) {
        this.areaRectRatio = areaRectRatio;
        return this;
    }

    public DecodeConfig setAreaRectVerticalOffset(int areaRectVerticalOffset) {
        this.areaRectVerticalOffset = areaRectVerticalOffset;
        return this;
    }

    public DecodeConfig setFullAreaScan(boolean fullAreaScan) {
        this.fullAreaScan = fullAreaScan;
        return this;
    }

    /**
     * Replaces the default hints; passing null stores null rather than restoring
     * DecodeFormatManager.DEFAULT_HINTS, so getHints then returns null.
     */
    public DecodeConfig setHints(Map hints) {
        this.hints = hints;
        return this;
    }

    public DecodeConfig setMultiDecode(boolean multiDecode) {
        this.multiDecode = multiDecode;
        return this;
    }

    public DecodeConfig setLuminanceInvert(boolean luminanceInvert) {
        this.luminanceInvert = luminanceInvert;
        return this;
    }

    public DecodeConfig setLuminanceInvertMultiDecode(boolean luminanceInvertMultiDecode) {
        this.luminanceInvertMultiDecode = luminanceInvertMultiDecode;
        return this;
    }

    public DecodeConfig setVerticalCode(boolean verticalCode) {
        this.verticalCode = verticalCode;
        return this;
    }

    public DecodeConfig setVerticalCodeMultiDecode(boolean verticalCodeMultiDecode) {
        this.verticalCodeMultiDecode = verticalCodeMultiDecode;
        return this;
    }

    /**
     * Keeps the caller's Rect by reference, so later edits the caller makes to it also show up
     * here.
     */
    public DecodeConfig setAnalyzeAreaRect(Rect analyzeAreaRect) {
        this.analyzeAreaRect = analyzeAreaRect;
        return this;
    }

    @Override
    public String toString() {
        // Labels follow the isSupport names from the class Javadoc rather than the field names,
        // e.g. luminanceInvert prints as isSupportLuminanceInvert.
        return "DecodeConfig{" +
                "hints=" + hints +
                ", isMultiDecode=" + multiDecode +
                ", isSupportLuminanceInvert=" + luminanceInvert +
                ", isSupportLuminanceInvertMultiDecode=" + luminanceInvertMultiDecode +
                ", isSupportVerticalCode=" + verticalCode +
                ", isSupportVerticalCodeMultiDecode=" + verticalCodeMultiDecode +
                ", analyzeAreaRect=" + analyzeAreaRect +
                ", isFullAreaScan=" + fullAreaScan +
                ", areaRectRatio=" + areaRectRatio +
                ", areaRectVerticalOffset=" + areaRectVerticalOffset +
                ", areaRectHorizontalOffset=" + areaRectHorizontalOffset +
                '}';
    }
}
