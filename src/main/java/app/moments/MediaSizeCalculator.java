/*
 * Fits one image or video into a frame 75% of the display width wide and 110% of it tall, keeping
 * the source aspect ratio where it can, then raises each side to at least 120 dp.
 */
package app.moments;

import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;

/**
 * 单张图片/视频的显示尺寸计算：按源图宽高比适配到显示宽度 75% × 110% 的底框。
 */
public abstract class MediaSizeCalculator {

    /**
     * 源宽高无效时按 16:9 处理；结果宽高均不小于 120dp。
     */
    public static int[] calcFitSize(Context context, int displayWidth, int srcW, int srcH)
    {
        if (srcW <= 0) {
            srcW = 16;}
        if (srcH <= 0) {
            srcH = 9;}

        int frameW  = (int) (displayWidth * 0.75f);
        int frameH  = (int) (displayWidth * 1.1f );


        int resultW, resultH;
        // Integer math truncates: with displayWidth 1000 and a 1920×1080 source, frameW is 750,
        // frameH is 1100, and sH is 750 × 1080 / 1920 = 421, giving 750×421.
        int sH = frameW * srcH / srcW;
        if (srcW >= srcH)
        {
            // 横图 / 正方形：优先吃满宽度，高度超框时按 frameH 等比缩放
            if (sH > frameH )
            {
                resultW = srcW * frameH / srcH;
                resultH = frameH;
            }
            else
            {
                resultW = frameW;
                resultH = sH;
            }
        }
        else
        {
                // Portrait example: a 1080×1920 source at displayWidth 1000 gives sH 1333, capped
                // to 1100, then sW = 1100 × 1080 / 1920 = 618, so the result is 618×1100.
                resultH = Math.min(frameH,sH);

                int sW = resultH * srcW/srcH;
                if (sW <= frameW)
                {
                    resultW = sW;
                }
                else
                {
                    resultW = frameW;
                    resultH = sH;
                }
        }
        // The 120 dp floor is applied to each side independently, so a 4000×100 source at width
        // 1000 becomes 750 wide but is raised to 120 dp tall.
        return new int[]{Math.max(resultW, WidgetUtils.dip2px(context, 120)),Math.max(resultH, WidgetUtils.dip2px(context,120))};
    }

}
