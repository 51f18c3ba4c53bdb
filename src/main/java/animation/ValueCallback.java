/*
 * Supplies a value for an animated property: computeValue packs the frame data into one
 * LottieFrameInfo held by the callback and hands it to getValue. By default getValue returns the
 * value given at construction, and subclasses can override it to compute a result from the frame
 * data.
 */
package animation;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.value.LottieFrameInfo;

/**
 * 实时的动画参数，可以将实际计算的过程，放在callback的内部
 */
public class ValueCallback {

    protected Object value;
    private final LottieFrameInfo helper = new LottieFrameInfo();
    private BaseKeyframeAnimation animation;

    public ValueCallback() {
        value = null;
    }

    public ValueCallback(Object value) {
        this.value = value;
    }

    /**
     * 将帧信息填入 helper 后交给 getValue 计算结果
     */
    public final Object computeValue(float startFrame, float endFrame, Object startValue,
                                     Object endValue, float linearKeyframeProgress,
                                     float interpolatedKeyframeProgress, float overallProgress) {
        // The same helper object is refilled on every call, so an override should read it during
        // the call rather than keep a reference.
        return getValue(helper.set(startFrame, endFrame, startValue, endValue, linearKeyframeProgress, interpolatedKeyframeProgress, overallProgress));
    }

    public Object getValue(LottieFrameInfo frameInfo) {
        return value;
    }

    public final void setAnimation(BaseKeyframeAnimation animation) {
        // Stores the animation this callback is attached to.
        this.animation = animation;
    }
}
