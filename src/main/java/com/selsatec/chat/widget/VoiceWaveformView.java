/*
 * Draws an amplitude array as a row of vertically centred rounded bars, coloured in two tones that
 * are split by playback progress. setAmplitudes stores a copy of the samples.
 * updateDisplayAmplitudes then picks a bar count from the usable width and resamples the samples
 * to that many peaks. onSizeChanged and onDraw rerun it when the width or data changes. onDraw
 * paints every bar in the unplayed colour, then clips to the played fraction and repaints the same
 * bars in the played colour.
 */
package com.selsatec.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.selsatec.chat.R;

/**
 * 语音波形：以圆角矩形条（象形条，非连续曲线）绘制振幅数组。
 * 已播部分左起裁剪后以已播颜色重绘，其余为未播颜色。
 */
public class VoiceWaveformView extends View {

    /**
     * Raw samples, or null when none were given; onDraw draws nothing while it is null.
     */
    private float[] amplitudes;
    /** 按当前视图宽度从 {@link #amplitudes} 降采样后的绘制用数组 */
    private float[] displayAmplitudes;

    private final Paint unplayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept in 0..1 by setPlaybackProgress.
     */
    private float playbackProgress;
    private int unplayedColor;
    private int playedColor;

    /**
     * Reused for every bar so drawing builds no new rectangle per bar.
     */
    private final RectF barRect = new RectF();

    public VoiceWaveformView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoiceWaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void init(Context context) {
        unplayedPaint.setStyle(Paint.Style.FILL);
        playedPaint.setStyle(Paint.Style.FILL);
        // Starts with the incoming colour pair until a caller picks a style or sets colours.
        setOutgoingStyle(false);
        playbackProgress = 0f;
    }

    /**
     * 将采样降至 targetCount 点，每段取最大值（峰值）。
     */
    private static float[] downsample(float[] src, int targetCount) {
        if (src == null || src.length == 0) {
            return new float[0];
        }
        // A non-positive target keeps the source length, which then takes the clone path below.
        if (targetCount <= 0) {
            targetCount = src.length;
        }
        if (src.length == targetCount) {
            return src.clone();
        }
        float[] out = new float[targetCount];
        int n = src.length;
        for (int i = 0; i < targetCount; i++) {
            // Segments split the source evenly: with 10 samples and 4 outputs the ranges are
            // [0,2), [2,5), [5,7) and [7,10).
            int start = (int) Math.floor(i * n / (double) targetCount);
            int end = (int) Math.floor((i + 1) * n / (double) targetCount);
            // When the target exceeds the source, a segment can come out empty; for example, 3
            // samples to 12 gives start 0 and end 0 for i=1. Widening to one sample repeats it.
            if (end <= start) {
                end = start + 1;
            }
            if (end > n) {
                end = n;
            }
            // Peaks start at 0, so a segment holding only negative samples yields 0.
            float peak = 0f;
            for (int j = start; j < end; j++) {
                if (src[j] > peak) {
                    peak = src[j];
                }
            }
            out[i] = peak;
        }
        return out;
    }

    private void updateDisplayAmplitudes() {
        if (amplitudes == null || amplitudes.length == 0) {
            displayAmplitudes = null;
            return;
        }
        int w = getWidth();
        if (w <= 0) {
            displayAmplitudes = amplitudes;
            return;
        }
        float gapPx = dpToPx(1.2f);
        float barWidthPx = dpToPx(2f);
        float usableW = w - getPaddingLeft() - getPaddingRight();
        if (usableW <= 0) {
            displayAmplitudes = amplitudes;
            return;
        }
        /* sw = n * bw + (n+1) * gap  =>  n = (usableW - gap) / (bw + gap) */
        float denom = barWidthPx + gapPx;
        // Solves for the count that fits the width. At density 1 with 200 px usable: (200-1.2)/3.2
        // = 62.1, which rounds to 62 bars.
        int n = Math.round((usableW - gapPx) / denom);
        if (n < 12) {
            n = 12;
        }
        if (n > 120) {
            n = 120;
        }
        // Resamples only when the count changes. setAmplitudes clears the array first so that new
        // data is always resampled.
        if (displayAmplitudes == null || displayAmplitudes.length != n) {
            displayAmplitudes = downsample(amplitudes, n);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDisplayAmplitudes();
    }

    public void setAmplitudes(@Nullable float[] values) {
        if (values == null || values.length == 0) {
            amplitudes = null;
        } else {
            amplitudes = values.clone();
        }
        displayAmplitudes = null;
        // Without a width the resample waits for onSizeChanged or onDraw.
        if (getWidth() > 0) {
            updateDisplayAmplitudes();
        }
        invalidate();
    }

    /**
     * Overwrites any colours set through setColors.
     */
    public void setOutgoingStyle(boolean outgoing) {
        unplayedColor = getContext().getColor(outgoing ? R.color.chat_voice_wave_unplayed_out : R.color.chat_voice_wave_unplayed_in);
        playedColor = getContext().getColor(outgoing ? R.color.chat_voice_wave_played_out : R.color.chat_voice_wave_played_in);
        unplayedPaint.setColor(unplayedColor);
        playedPaint.setColor(playedColor);
        invalidate();
    }

    public void setPlaybackProgress(float progress) {
        if (progress < 0f) {
            progress = 0f;
        }
        if (progress > 1f) {
            progress = 1f;
        }
        playbackProgress = progress;
        invalidate();
    }

    public float getPlaybackProgress() {
        return playbackProgress;
    }

    /**
     * Takes colour values directly rather than resource ids.
     */
    public void setColors(int unplayed, int played) {
        unplayedColor = unplayed;
        playedColor = played;
        unplayedPaint.setColor(unplayedColor);
        playedPaint.setColor(playedColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] src = amplitudes;
        if (src == null || src.length == 0) {
            return;
        }
        if (displayAmplitudes == null || displayAmplitudes.length == 0) {
            updateDisplayAmplitudes();
        }
        float[] amp = displayAmplitudes;
        int n = amp.length;
        float w = getWidth();
        float h = getHeight();
        if (w <= 0f || h <= 0f) {
            return;
        }
        float gap = dpToPx(1.2f);
        float left0 = getPaddingLeft();
        float left = left0;
        float totalW = w - left0 - getPaddingRight();
        if (totalW <= 0f) {
            return;
        }
        // Bar width is recomputed from the chosen count so that n bars and n+1 gaps fill the
        // width. For example, 200 px and 62 bars give (200-75.6)/62 ≈ 2.01 px.
        float barWidth = (totalW - gap * (n + 1)) / n;
        if (barWidth <= 0) {
            barWidth = 1f;
        }
        left += gap;
        // The radius is capped at 35% of bar width so narrow bars keep straight sides.
        float radius = Math.min(dpToPx(1.5f), barWidth * 0.35f);
        // A full amplitude of 1 gives a bar 88% of the view height, centred by the next line.
        float maxBarH = h * 0.88f;

        // Reapplied each frame so the paint matches the stored colour.
        unplayedPaint.setColor(unplayedColor);
        float x = left;
        for (int i = 0; i < n; i++) {
            float bh = amp[i] * maxBarH;
            float y = (h - bh) / 2f;
            barRect.set(x, y, x + barWidth, y + bh);
            canvas.drawRoundRect(barRect, radius, radius, unplayedPaint);
            x += barWidth + gap;
        }

        // The edge is in view coordinates measured across the padded width: progress 0.5 with 10
        // px left padding and 200 px usable ends at 110.
        float playedRight = playbackProgress * totalW + left0;
        if (playedRight > 0.5f) {
            // Save and restore keep the clip from affecting later drawing on this canvas.
            canvas.save();
            canvas.clipRect(left0, 0, playedRight, h);
            playedPaint.setColor(playedColor);
            x = left;
            for (int i = 0; i < n; i++) {
                float bh = amp[i] * maxBarH;
                float y = (h - bh) / 2f;
                barRect.set(x, y, x + barWidth, y + bh);
                canvas.drawRoundRect(barRect, radius, radius, playedPaint);
                x += barWidth + gap;
            }
            canvas.restore();
        }
    }
}
