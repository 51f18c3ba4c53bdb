/*
 * Describes one segment of an animation: a start and end value, the frames where the segment
 * begins and ends, and up to three interpolators. Frame numbers are turned into 0–1 progress using
 * the composition's start frame and duration, and containsFrame tests a point against that
 * progress. Progress and the Float or Integer forms of the values are computed on first request
 * and then cached in fields. A keyframe built without a composition always spans progress 0 to 1,
 * and a keyframe with none of the three interpolators counts as a hold.
 */
package animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import com.airbnb.lottie.LottieComposition;

/**
 * 用一个数据结构关联动画每一帧的起始值 结束值 和插值
 */
@SuppressWarnings("unused")
public class Keyframe {
    /**
     * When null, the progress getters skip all computation and return 0 and 1.
     */
    private final LottieComposition composition;
    public final Object startValue;
    /**
     * endValue and endFrame can be reassigned after construction, but only until the matching
     * getter has cached its result; later changes are not seen.
     */
    public Object endValue;
    public final float startFrame;
    public Float endFrame;
    public final Interpolator startInterpolator;
    public final Interpolator endInterpolator;
    public final Interpolator zInterpolator;
    /**
     * Each cache starts at a fixed marker value, and its getter fills the cache only while the
     * field still equals that marker.
     */
    private float cachedStartValue = -3987645.8f;
    private float cachedEndValue = -3987645.8f;
    private int cachedStartIntValue = 784923401;
    private int cachedEndIntValue = 784923401;
    private float cachedStartProgress = Float.MIN_VALUE;
    private float cachedEndProgress = Float.MIN_VALUE;
    /**
     * Only startInterpolator is set here, so isHold is false exactly when the interpolator passed
     * in is non-null.
     */
    public Keyframe(LottieComposition composition, Object startValue, Object endValue,
                    Interpolator startInterpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startInterpolator = startInterpolator;
        this.endInterpolator = null;
        this.zInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
    /**
     * The start interpolator stays null; a hold results only if both interpolators passed in are
     * null.
     */
    public Keyframe(LottieComposition composition, Object startValue, Object endValue,
            Interpolator endInterpolator, Interpolator zInterpoloator ,float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startInterpolator = null;
        this.endInterpolator = endInterpolator;
        this.zInterpolator= zInterpoloator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    protected Keyframe(LottieComposition composition, Object startValue, Object endValue,
            Interpolator startInterpolator, Interpolator endInterpolator, Interpolator zInterpoloator, float startFrame,
            Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startInterpolator = startInterpolator;
        this.endInterpolator = endInterpolator;
        this.zInterpolator = zInterpoloator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
    /**
     * Keyframe holding a single value as both its start and end value.
     */
    public Keyframe(Object startValue) {
        composition = null;
        this.startValue = startValue;
        this.endValue = startValue;
        startInterpolator = null;
        endInterpolator = null;
        zInterpolator = null;
        startFrame = Float.MIN_VALUE;
        endFrame = Float.MAX_VALUE;
    }

    public PointF startPoint = null;
    public PointF endPoint = null;

    /**
     * Keyframe holding a start and end value without composition or interpolators.
     */
    private Keyframe(Object startValue, Object endValue) {
        composition = null;
        this.startValue = startValue;
        this.endValue = endValue;
        startInterpolator = null;
        endInterpolator = null;
        zInterpolator = null;
        startFrame = Float.MIN_VALUE;
        endFrame = Float.MAX_VALUE;
    }

    @SuppressWarnings("SameParameterValue")
    public Keyframe createWithValues(Object startValue, Object endValue) {
        return new Keyframe(startValue, endValue);
    }

    /**
     * Whether the given progress lies within this keyframe's start and end progress.
     */
    public boolean containsFrame(float frame) {
        // The range is half-open: with start 0.25 and end 0.5, a frame of 0.5 is rejected and
        // falls to the keyframe that starts there.
        return frame >= getStartProgress() && frame < getEndProgress();
    }

    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        }
        if (cachedEndProgress == Float.MIN_VALUE) {
            // A null end frame extends the keyframe to the end of the animation.
            if (endFrame == null) {
                cachedEndProgress = 1f;
            } else {
                // Example: composition starts at frame 0 and lasts 100 frames, startFrame 20,
                // endFrame 50: start progress 0.2, duration 30/100 = 0.3, end progress 0.5.
                float startProgress = getStartProgress();
                float durationFrames = endFrame - startFrame;
                float durationProgress = durationFrames / composition.getDurationFrames();
                cachedEndProgress = startProgress + durationProgress;
            }
        }
        return cachedEndProgress;
    }

    public float getEndValue() {
        if (cachedEndValue == -3987645.8f) {
            // Unboxes endValue, so it throws ClassCastException if the value is not a Float and
            // NullPointerException if it is null.
            cachedEndValue = (Float) endValue;
        }
        return cachedEndValue;
    }

    public int getEndIntValue() {
        if (cachedEndIntValue == 784923401) {
            // Same cast rule as getEndValue, but endValue must be an Integer.
            cachedEndIntValue = (Integer) endValue;
        }
        return cachedEndIntValue;
    }

    /**
     * @return The progress in the animation (from 0-1) at which this keyframe starts.
     *
     * @see #getEndProgress()
     */
    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        }
        if (cachedStartProgress == Float.MIN_VALUE) {
            // The composition's start frame is subtracted first: composition start 10, duration
            // 100, startFrame 30 gives (30 - 10) / 100 = 0.2.
            cachedStartProgress =
                    (startFrame - composition.getStartFrame())
                            / composition.getDurationFrames();
        }
        return cachedStartProgress;
    }

    public float getStartValue() {
        if (cachedStartValue == -3987645.8f) {
            cachedStartValue = (Float) startValue;
        }
        return cachedStartValue;
    }

    public int getStartIntValue() {
        if (cachedStartIntValue == 784923401) {
            cachedStartIntValue = (Integer) startValue;
        }
        return cachedStartIntValue;
    }

    /**
     * Whether this keyframes represents a hold frame.
     */
    public boolean isHold() {
        // A keyframe counts as a hold only when all three interpolator fields are null.
        return startInterpolator == null && endInterpolator == null && zInterpolator==null;
    }

    @Override
    public String toString() {
        // Only the start interpolator is printed; the end and z interpolators do not appear.
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + startInterpolator +
                '}';
    }
}
