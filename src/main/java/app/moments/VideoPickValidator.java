/*
 * Checks a picked video file before it is attached to a post. The checks run in order: the file
 * exists, its size is within the limit, then its duration. Each failure shows its own toast or
 * alert and returns false. The duration limit comes from the two constants at the end of the
 * class.
 */
package app.moments;

import android.content.Context;
import android.text.TextUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.io.File;

import app.common.AppUtils;
import app.util.StringUtils;

public abstract class VideoPickValidator {

    /**
     * 校验选中的视频：文件大小上限 2GB；
     * 时长：最少 1 秒，最多 {@value #MAX_DURATION_MINUTES} 分钟：
     * <ul>
     *   <li>&lt;1 秒：拒绝并提示过短；</li>
     *   <li>超过 {@value #MAX_DURATION_MINUTES} 分钟：阻断并提示。</li>
     * </ul>
     */
    public static boolean isValidVideo(Context context, String videoPath)
    {
        if (context == null || TextUtils.isEmpty(videoPath))
        {
            return false;
        }
        File file = new File(videoPath);
        if (!file.exists() || !file.isFile())
        {
            WidgetUtils.showToast(context, R.string.moments_publish_media_pick_failed, WidgetUtils.ToastType.WARN);
            return false;
        }
        long size = file.length();
        // 2147483648 bytes is 2³¹, that is 2 GiB. An empty file also fails here and is reported
        // with the same size-limit alert.
        if (size <= 0 || size > 2147483648L)
        {
            // The same limit as a double, passed to StringUtils.formatFileSize for the message.
            double maxSize = 2.147483648E9;
            WidgetUtils.showAlert(context, context.getString(R.string.chat_sendvideo_file_size_limit_title),
                    context.getString(R.string.chat_sendvideo_file_size_limit_message, StringUtils.formatFileSize(maxSize, 0)));
            return false;
        }
        long durationMs = AppUtils.getVideoDuration(videoPath);
        // A duration of 0 or less skips both duration checks, so such a video is accepted.
        if (durationMs > 0 && durationMs < 1000)
        {
            // 短于 1 秒：提示后直接阻断
            WidgetUtils.showToast(context, R.string.moments_video_duration_too_short, WidgetUtils.ToastType.INFO);
            return false;
        }
        // MAX_DURATION_MS is 1 × 60 × 1000 = 60,000 ms, so exactly 60,000 ms passes and 60,001 ms
        // fails.
        if (durationMs > MAX_DURATION_MS)
        {
            // 超过 1 分钟：阻断并提示
            WidgetUtils.showToast(context,
                    context.getString(R.string.moments_video_duration_too_long, MAX_DURATION_MINUTES),
                    WidgetUtils.ToastType.INFO);
            return false;
        }
        return true;
    }

    /** 发送视频最大时长（分钟） */
    private static final int MAX_DURATION_MINUTES = 1;
    /** 发送视频最大时长（毫秒） */
    private static final long MAX_DURATION_MS = MAX_DURATION_MINUTES * 60L * 1000L;
}
