/*
 * Pre-checks publish parameters before a post is sent. isPublishParamsValid chooses a rule by
 * publish mode. The image and video modes both use isValidMediaPath, which accepts remote and
 * asset references without checking them and requires a local path to be an existing, non-empty
 * regular file.
 */
package app.moments;

import android.text.TextUtils;

import com.selsatec.chat.logic.moments.MomentsPublishParams;

import java.io.File;
import java.util.List;

/**
 * 朋友圈发布链路的参数预校验工具。
 */
public abstract class MomentsPublishValidator {

    /**
     * 判断一张图片路径是否可用：
     * - 远程 URL / 资源引用（http/asset）视为合法
     * - 本地路径必须存在且为非空文件
     *
     * @param path 图片 URL 或本地路径
     * @return 合法时 true
     */
    public static boolean isValidMediaPath(String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return false;
        }
        if (AssetFileCache.isHttpUrl(path) || AssetFileCache.isAssetPath(path))
        {
            return true;
        }
        File f = new File(path);
        // Directories and zero-length files are rejected.
        return f.exists() && f.isFile() && f.length() > 0;
    }

    /**
     * 对发布参数做快速校验。
     * 文字模式与未知模式直接通过；图片模式至少需要一条合法路径；视频模式校验视频路径。
     *
     * @param params 发布参数，可能为 null
     * @return 合法时 true
     */
    public static boolean isPublishParamsValid(MomentsPublishParams params)
    {
        if (params == null)
        {
            return false;
        }
        switch (params.getPublishMode())
        {
            case 0: // 文字
                return true;
            case 1: // 图片
                List<String> images = params.getImagePaths();
                if (images == null || images.isEmpty())
                {
                    return false;
                }
                // One usable path is enough for the whole list to pass; invalid entries are not
                // removed from params.
                boolean anyValid = false;
                for (String path : images)
                {
                    if (isValidMediaPath(path))
                    {
                        anyValid = true;
                    }
                }
                return anyValid;
            case 2: // 视频
                return isValidMediaPath(params.getVideoPath());
            default:
                return true;
        }
    }
}
