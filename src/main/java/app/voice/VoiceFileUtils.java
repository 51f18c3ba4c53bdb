/*
 * Builds local names, directories and download URLs for voice files, reads a duration out of a
 * file name, and uploads recorded voice files to S3 in the background. sendVoice resolves the
 * message's file name, finds the file under the chat voice directory or the profile voice
 * directory, checks its size, then hands name, user uid, path and target URL to a VoiceUploadTask.
 * That task blocks its worker thread until the S3 upload callback fires, may register a profile
 * voice with the server, and then reports back through the caller's status callbacks. The upload
 * and getVoiceDownloadUrl both use the "ChatVoice/" key prefix, so a name uploaded here can be
 * downloaded by that same name.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoiceMeta;
import com.selsatec.chat.logic.profile.voice.PVoiceFiles;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.filesend.ChatFilePaths;
import app.s3.S3UploadManager;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * 语音文件管理
 *
 */
public abstract class VoiceFileUtils
{
    /**
     * 日志输出tag.
     */
    private final static String TAG = "s";

    /**
     * 根据留言时间戳和留言文件id拼出文件名（该文件名包含文件后缀），格式为"留言时间戳_语音文件id.m4a".
     * <p>
     * 例如："1431350420393_85355D5B6DD9E16E491635A29FAB8787.m4a"。
     *
     * @param voiceLeaveTimestamp 语音留言发出的时间戳
     * @param fileNameNoExt       文件名（必须是无后缀的）
     * @return 返回语音文件名（有后缀），失败返回null
     */
    public static String buildVoiceFileName(final long voiceLeaveTimestamp, String fileNameNoExt)
    {
        // A null id yields null rather than a name containing "null", so callers must check the
        // result.
        if (fileNameNoExt == null)
        {
            Log.w(TAG, "无效的参数：fileNameNoExt == null!");
            return null;
        }

        // 语音文件的后缀（扩展名）均为".m4a"
        return String.valueOf(voiceLeaveTimestamp) + "_" + fileNameNoExt + ".m4a";
    }

    /**
     * 根据留言文件id（不含目录路径、不含后缀扩展名）拼出带后缀的完整文件名，格式为"留言文件id.m4a".
     *
     * @param fileNameNoExt 文件名（必须是无后缀的）
     * @return 返回语音文件名（有后缀），失败返回null
     */
    public static String buildM4aFileName(String fileNameNoExt)
    {
        if (fileNameNoExt == null)
        {
            Log.w(TAG, "无效的参数：fileNameNoExt == null!");
            return null;
        }

        // 语音文件的后缀（扩展名）均为".m4a"
        return fileNameNoExt + ".m4a";
    }

    /**
     * 解析出语音留言的长度。
     * <p>
     * 解析成功时返回省略小数位以后的时长（单位：秒），否则返回0
     *
     * @param fileName 原始数据中的或sd卡上的语音文件名，可以是"filename"也可以是"length_filename"的形式
     * @return 省略小数位以后的时长（单位：秒）
     */
    public static int parseVoiceDuration(String fileName)
    {
        // Stays 0 when the name has no underscore, when the chosen part is empty, or when that
        // part isn't a decimal long, because the caught exception leaves it unchanged.
        int duration = 0;
        if (fileName != null && fileName.contains("_"))
        {
            String baseName = fileName;
            int slash = baseName.lastIndexOf('/');
            // Strips any directory prefix, but only when the slash isn't the last character, so
            // "a/b/" keeps its full text.
            if (slash >= 0 && slash < baseName.length() - 1)
                baseName = baseName.substring(slash + 1);
            String[] parts = baseName.split("_", -1);
            String durationPart = null;
            // A first part of 32 or more characters that contains '-' is taken as an id, and the
            // milliseconds are read from the second part: "<id with dashes>_4200_x.m4a" picks
            // "4200". Otherwise the first part is the milliseconds: "5300_abc.m4a" picks "5300".
            if (parts.length >= 2 && parts[0].length() >= 32 && parts[0].contains("-"))
                durationPart = parts[1];
            else if (parts.length >= 1)
                durationPart = parts[0];
            if (durationPart != null && !durationPart.isEmpty())
            {
                try
                {
                    // Integer division drops the fraction, so 5300 ms gives 5 s and 999 ms gives
                    // 0.
                    duration = (int) (Long.parseLong(durationPart) / 1000L);
                }
                catch (Exception e0)
                {
                }
            }
        }
        return duration;
    }

    public static String getVoiceDir(Context ctx) {
        File cacheDir = AppUtils.getDefaultCacheDir();
        // Returns null when the default cache directory is missing or doesn't exist.
        if (cacheDir == null || !cacheDir.exists()) return null;
        return cacheDir.getAbsolutePath() + "/rainbowchatx_pro/voice";
    }
    public static String getVoiceDirWithSlash(Context ctx) {
        // Null passes through from getVoiceDir; otherwise a trailing "/" is added so a bare file
        // name can be appended directly.
        String voiceDir = getVoiceDir(ctx);
        if (voiceDir == null) return null;
        return voiceDir + "/";
    }

    /**
     * A non-empty name gives the S3 URL under "ChatVoice/", and needDump is ignored. Only the
     * fallback server URL carries need_dump as "1" or "0" along with the logged-in user's uid, and
     * that fallback is null when no user entity is set.
     */
    public static String getVoiceDownloadUrl(Context ctx, String fileName, boolean needDump) {
        if (fileName != null && !fileName.isEmpty())
            return S3Url.buildS3Url("ChatVoice/" + fileName);
        return (MyApplication.getApplication(ctx).getCoreManager().getUserEntity() != null) ? (ServerHosts.toServer("https://files.example/BinaryDownloader") + "?action=voice_d" + "&user_uid=" + MyApplication.getApplication(ctx).getCoreManager().getUserEntity().getUser_uid() + "&file_name=" + fileName + "&need_dump=" + (needDump ? "1" : "0")) : null;
    }

    /**
     * Reports through statusResult: processing() comes first, then processFaild() on an early exit
     * or a caught exception, and later processOk() or processFaild() from the upload task.
     * toMyVoice picks the profile voice directory and the MyVoiceUploader target instead of the
     * chat voice directory and MsgVoiceUploader. The context is cast to Activity for the task, and
     * a failed cast lands in the outer catch as a failure.
     */
    public static void sendVoice(Context context, String fileName, final Message.SendStatusSecondaryResult statusResult, boolean toMyVoice)
    {
        if (statusResult != null)
            statusResult.processing();
        // 参数有效性检查
        if (fileName == null)
        {
            Log.d(TAG, "【SendVoice】要上传的语音留言文件名居然是null!");

            if (statusResult != null)
                statusResult.processFaild();
            return;
        }
        // From here fileName is the resolved name, used as the upload key and to pick the MIME type.
        fileName = VoiceMeta.resolveFileName(fileName);
        try
        {
            // 取出裸文件名，取不到时沿用原名
            String voiceFileName = ChatFilePaths.getBaseName(fileName);
            // If ChatFilePaths gives no base name, the resolved name itself is appended to the
            // directory.
            if (voiceFileName == null || voiceFileName.isEmpty())
                voiceFileName = fileName;

            // 语音留言文件在本地的绝对路径
            File voiceFile = new File((toMyVoice?PVoiceFiles.getPVoiceDirWithSlash(context):getVoiceDirWithSlash(context)) + voiceFileName);

            // 上传文件前的大小检查
            try
            {
                // Files over 1048576 bytes (1 MiB) stop here with a warning toast. File.length
                // reports 0 for a missing file, so a missing file passes this check.
                if (voiceFile.length() > 1048576L)
                {
                    WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_so_big), WidgetUtils.ToastType.WARN);
                    Log.e(TAG, "【SendVoice】要发送的语音留言大小大于" + 1048576L
                            + "字节，上传（到服务端）没有继续！");

                    if (statusResult != null)
                        statusResult.processFaild();
                    return;
                }
            }
            catch (Exception e)
            {
                // A failure in the size check is only logged, and the method goes on to the
                // upload.
                Log.e(TAG, "【SendVoice】尝试将音留言临时文件数据读取出来时出错了，"
                        + e.getMessage() + "，上传将不能继续！", e);
            }

            final UserEntity localUser = MyApplication.getApplication(context).getCoreManager().getUserEntity();
            // 音留言临时文件在手机上的绝对路径
            Log.d(TAG, "【SendVoice】========================filePath=" + voiceFile.getAbsolutePath());
            // 本地用户信息存在时才上传
            if (localUser != null)
            {
                // The anonymous subclass maps the task's boolean outcome onto statusResult and
                // allows statusResult to be null.
                VoiceUploadTask uploadTask = new VoiceUploadTask((Activity) context) {
                    @Override
                    protected void onUploadSucceeded() {
                        if(statusResult != null)
                            statusResult.processOk();
                    }
                    @Override
                    protected void onUploadFailed() {
                        if(statusResult != null)
                            statusResult.processFaild();
                    }
                };
                // The argument order is fixed, because doInBackground reads index 0 as the file
                // name, 1 as the uid, 2 as the absolute path and 3 as the server URL. The URL
                // isn't used for the transfer itself; only its suffix decides the profile
                // registration step.
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        fileName
                        , localUser.getUser_uid()   // 本地用户uid
                        , voiceFile.getAbsolutePath()// 要上传的附件（媒体）的绝对位置
                        , toMyVoice ? ServerHosts.toServer("https://files.example/MyVoiceUploader") : ServerHosts.toServer("https://files.example/MsgVoiceUploader"));
            }
            else if (statusResult != null)
                statusResult.processFaild();
        } catch (Exception e){
            if(statusResult != null)
                statusResult.processFaild();
            Log.e(TAG, "【SendVoice】出错了。", e);
        }
    }

    /**
     * Each instance runs one upload on a worker thread. Afterwards it calls onUploadSucceeded or
     * onUploadFailed, depending on the Boolean that doInBackground returns.
     */
    private static abstract class VoiceUploadTask extends AsyncLoadTask {

        private Activity activity = null;

        public VoiceUploadTask(Activity activity) {
            super(activity, false);
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean success = false;
            // Exactly four arguments are required. Any other count, or a null among them, returns
            // false without uploading.
            if (args == null || args.length != 4) {
                Log.e(VoiceUploadTask.class.getSimpleName(), "无效的参数个数：" + (args != null ? args.length : 0));
            } else {
                String fileName = (String) args[0];
                String localUserUid = (String) args[1];
                String filePath = (String) args[2];
                String serverURL = (String) args[3];
                if (fileName == null || (localUserUid == null) || filePath == null || serverURL == null) {
                    Log.e(VoiceUploadTask.class.getSimpleName(), "无效的参数：fileName=" + fileName + ", localUserUid=" + localUserUid + ", filePath=" + filePath + ", serverURL=" + serverURL);
                } else {
                    try {
                        // This is the prefix getVoiceDownloadUrl uses, so the stored object can be
                        // found again by fileName alone.
                        final String key = "ChatVoice/" + fileName;
                        // 等待上传完成
                        final CountDownLatch latch = new CountDownLatch(1);
                        // A one-element array lets the callback hand its outcome back to this
                        // thread, and the latch releases the wait on both success and error.
                        final boolean[] ok = {false};
                        S3UploadManager.getInstance().uploadFile(new File(filePath), key, getMimeType(fileName), 8 * 1024 * 1024, new S3UploadManager.UploadCallback() {
                            @Override public void onProgress(long uploaded, long total, double progress) {
                                Log.d(TAG, "语音消息上传进度: " + (progress * 100) + "%");
                            }
                            @Override public void onUploaded(String k, String etag) {
                                ok[0] = true;
                                latch.countDown();
                            }
                            @Override public void onError(Exception e) {
                                Log.e(TAG, "语音消息上传到S3失败", e);
                                ok[0] = false;
                                latch.countDown();
                            }
                        });
                        // 20秒超时等待
                        latch.await(20, TimeUnit.SECONDS);
                        // If no callback has arrived within 20 seconds, ok[0] is still false and
                        // the upload counts as failed.
                        success = ok[0];
                        if (success) {
                            Log.d(TAG, "语音消息上传到S3成功: " + key);
                        }
                        // A voice intro (sent for MyVoiceUploader) then joins the user's profile voices (resType 1).
                        if (success && serverURL.endsWith("/MyVoiceUploader"))
                            success = HttpRestHelper.submitResource(null, fileName, "1").isSuccess();
                    } catch (Exception e) {
                        Log.e(TAG, "语音消息上传到S3异常", e);
                        success = false;
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // A null result triggers neither callback, so the caller's status stays at processing.
            if (result != null) {
                if ((Boolean) result) {
                    this.onUploadSucceeded();
                } else {
                    this.onUploadFailed();
                }
            }
        }

        /**
         * 根据文件名获取MIME类型
         */
        private static String getMimeType(String fileName) {
            // Matching on the suffix ignores case, so "x.M4A" gives "audio/mp4". An unknown or
            // missing suffix falls back to a generic binary type.
            if (fileName == null) return "application/octet-stream";
            String lowerName = fileName.toLowerCase();
            if (lowerName.endsWith(".amr")) {
                return "audio/amr";
            } else if (lowerName.endsWith(".m4a") || lowerName.endsWith(".mp4")) {
                return "audio/mp4";
            } else if (lowerName.endsWith(".aac")) {
                return "audio/aac";
            } else {
                return "application/octet-stream";
            }
        }

        /**
         * 当服务器端成功完成语音留言文件上传时的回调方法。
         */
        protected abstract void onUploadSucceeded();
        /**
         * 当服务器端不能成功完成语音留言文件上传时的回调方法。
         */
        protected abstract void onUploadFailed();
    }

}
