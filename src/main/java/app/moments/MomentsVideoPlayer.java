/*
 * Opens a video for playback from a local path, a remote URL or an asset reference. playVideo
 * first asks resolveVideoPath for a local copy: the cached asset file, a file named after the
 * URL's last segment in the short-video directory, or the path as given. If that copy passes
 * isPlayableFile, it is played. Otherwise a remote URL goes to a download-and-play intent, and any
 * other path is opened if the file merely exists; failing that, a toast reports the failure.
 */
package app.moments;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.selsatec.chat.R;

import java.io.File;

import app.common.AppUtils;
import app.common.ImageIntents;
import app.shortvideo.VideoFileUtils;

public abstract class MomentsVideoPlayer {

    public static void playVideo(Context context, String videoPath)
    {
        if (context == null || TextUtils.isEmpty(videoPath))
        {
            return;
        }
        String localPath = resolveVideoPath(context, videoPath);
        // isPlayableFile also needs getVideoDuration to return a positive value, so an existing
        // file without one skips this branch.
        if (isPlayableFile(localPath))
        {
            context.startActivity(ImageIntents.createLocalVideoIntent(context, localPath));
            return;
        }

        // Reached only when no playable downloaded copy was found; the short-video directory is
        // passed on as the download target.
        if (AssetFileCache.isHttpUrl(videoPath))
        {
            // 使用视频暂存目录下载并播放
            String dir = VideoFileUtils.getShortVideoDir();
            context.startActivity(ImageIntents.createRemoteVideoIntent(context, videoPath, dir));
            return;
        }

        if (AssetFileCache.isAssetPath(videoPath))
        {
            // The first six characters are stripped, as in resolveVideoPath, giving the same
            // cached path again.
            String assetName = videoPath.substring(6);
            localPath = AssetFileCache.getCachedFilePath(context, assetName);
        }

        // An existing file is opened here even if it failed isPlayableFile, which covers a plain
        // local path as well as a cached asset.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists())
        {
            context.startActivity(ImageIntents.createLocalVideoIntent(context, localPath));
            return;
        }
        Toast.makeText(context, R.string.moments_video_play_failed, Toast.LENGTH_SHORT).show();
    }

    /** 解析视频播放路径。 */
    private static String resolveVideoPath(Context context, String videoPath)
    {
        if (TextUtils.isEmpty(videoPath))
        {
            return null;
        }
        if (AssetFileCache.isAssetPath(videoPath))
        {
            String assetName = videoPath.substring(6);
            return AssetFileCache.getCachedFilePath(context, assetName);
        }
        if (!AssetFileCache.isHttpUrl(videoPath))
        {
            return videoPath;
        }
        // 检查资源是否下载好
        String dir = VideoFileUtils.getShortVideoDir();
        if (TextUtils.isEmpty(dir))
        {
            return null;
        }
        // The downloaded copy is looked up by the URL's last segment, so a URL ending in
        // /v/clip.mp4?sig=1 is matched against clip.mp4 in the short-video directory.
        String fileName = extractFileName(videoPath);
        if (TextUtils.isEmpty(fileName))
        {
            return null;
        }
        File candidate = new File(dir, fileName);
        return candidate.exists() ? candidate.getAbsolutePath() : null;
    }

    /** 从完整 URL 中提取文件名（去掉路径 + 查询串）。 */
    private static String extractFileName(String url)
    {
        try
        {
            Uri uri = Uri.parse(url);
            String last = uri != null ? uri.getLastPathSegment() : null;
            if (!TextUtils.isEmpty(last))
            {
                return last;
            }
        }
        catch (Exception ignored)
        {
        }
        // The fallback runs when Uri parsing throws or gives no last segment. It cuts at '?' and
        // keeps the text after the last '/', so a URL ending in '/' gives null.
        int q = url.indexOf('?');
        String noQuery = q >= 0 ? url.substring(0, q) : url;
        int slash = noQuery.lastIndexOf('/');
        if (slash >= 0 && slash < noQuery.length() - 1)
        {
            return noQuery.substring(slash + 1);
        }
        return null;
    }

    /** 判断本地视频文件是否可播放。 */
    private static boolean isPlayableFile(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return false;
        }
        File f = new File(path);
        return f.exists() && f.isFile() && f.length() > 0
                && AppUtils.getVideoDuration(path) > 0;
    }
}
