/*
 * Builds the URL for downloading or resuming a chat file, and works out file names and the local
 * folder that file transfers use. All methods are static and keep no state. stripUuidPrefix relies
 * on getBaseName, and getFileRootDirWithSlash relies on getFileRootDir. RemoteFileChecker passes
 * only a remote path to buildDownloadUrl, so the storage branch is taken.
 */
package app.filesend;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * 文件发送相关的路径与 URL 工具方法。
 */
public abstract class ChatFilePaths {

    /** 文件下载/断点续传 URL */
    public static String buildDownloadUrl(Context ctx, String fileMd5, long skipLength, String remotePath) {
        // A non-empty remote path wins over the other arguments. fileMd5 and skipLength are then
        // ignored and no logged-in user is needed.
        if (remotePath != null && !remotePath.isEmpty()) {
            return S3Url.buildS3Url("ChatFile/" + remotePath);
        }
        // Without a remote path the URL identifies the file by the local user's uid plus md5, so a
        // missing local user yields null instead of a URL.
        UserEntity myInfo = MyApplication.getApplication(ctx).getCoreManager().getLocalUserInfo();
        if (myInfo == null) {
            return null;
        }
        // The values are appended to the query as they are. skipLength is the byte offset to
        // resume from, e.g. 0 for a full download.
        return ServerHosts.toServer("https://files.example/BigFileDownloader")
                + "?user_uid=" + myInfo.getUser_uid()
                + "&file_md5=" + fileMd5
                + "&skip_length=" + skipLength;
    }

    /**
     * 从文件名中移除 36 位 UUID 加 "_" 的前缀。
     * 例如: "{36位UUID}_filename.ext" → "filename.ext"
     */
    public static String stripUuidPrefix(String fileName) {
        if (fileName == null || fileName.isEmpty()) return null;
        String base = getBaseName(fileName);
        if (base == null) return fileName;
        // Index 36 is the character right after a 36-character prefix. The length test demands at
        // least one character after the underscore, so a 37-character name ending in '_' is
        // returned whole. Only the underscore position is checked, not what the prefix contains.
        if (base.length() > 37 && base.charAt(36) == '_') {
            return base.substring(37);
        }
        return base;
    }

    /** 从路径中提取文件名（不含目录） */
    public static String getBaseName(String path) {
        if (path == null || path.isEmpty()) return null;
        // Only '/' counts as a separator: "a/b/c.txt" gives "c.txt", and a path ending in '/'
        // gives an empty string.
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    public static String getFileRootDir() {
        File androidCacheFolder = AppUtils.getDefaultCacheDir();
        // Returns null when the cache folder is unavailable or not yet on disk. The subfolder
        // itself is not created here.
        if (androidCacheFolder == null || !androidCacheFolder.exists()) {
            return null;
        }
        return androidCacheFolder.getAbsolutePath() + "/rainbowchatx_pro/file";
    }

    public static String getFileRootDirWithSlash() {
        String rootDir = getFileRootDir();
        // A missing root stays null here, so callers cannot build a path on a root that does not
        // exist.
        return rootDir == null ? null : rootDir + "/";
    }
}
