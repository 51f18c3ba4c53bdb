/*
 * Builds the local cache directory path and the server download URL for profile voice files.
 * PVoiceViewActivity joins getPVoiceDirWithSlash with a file name to look for a cached copy. When
 * there is none, it passes getDownloadUrl and getPVoiceDir to a download task.
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.AppUtils;

import java.io.File;
import com.selsatec.chat.network.http.ServerHosts;

public abstract class PVoiceFiles
{
    /**
     * 返回PVoice缓存文件所在目录名（之所以没有以"/"结尾，原因是不能保证本目录一定存在）。
     * 缓存根目录不存在时返回null。
     */
    public static String getPVoiceDir(Context context)
    {
        File cacheDir = AppUtils.getDefaultCacheDir();

        // Only the cache root is checked for existence; the pvoice subdirectory itself is neither
        // checked nor created here.
        return cacheDir == null || !cacheDir.exists() ? null : cacheDir.getAbsolutePath() + "/rainbowchatx_pro/pvoice";
    }

    /**
     * 返回以"/"结尾的PVoice缓存文件所在目录名，目录不可用时返回null。
     */
    public static String getPVoiceDirWithSlash(Context context)
    {
        String dirPathWithSlash = getPVoiceDir(context);
        return dirPathWithSlash==null?null:dirPathWithSlash+"/";
    }

    /**
     * 当从服务器下载PVoice文件时的下载地址。
     */
    public static String getDownloadUrl(Context context, String fileName)
    {
        // The URL carries the logged-in user's uid and the file name appended as given, with no
        // encoding. Callers get null when no local user is set.
        if(MyApplication.getApplication(context).getCoreManager().getLocalUserInfo() != null)
        {
            return ServerHosts.toServer("https://file.chat.example/BinaryDownloader?action=pvoice_d")
                    + "&user_uid=" + MyApplication.getApplication(context).getCoreManager().getLocalUserInfo().getUser_uid()
                    + "&file_name=" + fileName;
        }
        return null;
    }
}
