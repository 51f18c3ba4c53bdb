/*
 * Starts a short video upload and keeps the chat message's send status in step with it.
 * uploadShortVideo builds an UploadCallback whose completion step marks the message done. It then
 * refuses a second upload under the same MD5 and checks its arguments and the local user. When S3
 * is enabled it calls uploadVideo from chunk 1; otherwise it first asks the server which chunk to
 * resume from. uploadVideo starts a background thread that sends the first-frame thumbnail to S3,
 * then queues a BigFileUploader task on the shared UploadManager. That task reports back through
 * UploadCallback, which writes progress, success or failure into the Message, updates the database
 * on failure and notifies the upload manager's observer.
 */
package app.shortvideo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.Observer;

import app.filesend.ChatFilePaths;
import app.s3.S3UploadManager;
import app.upload.UploadListener;
import app.upload.UploadManager;
import app.upload.BigFileUploader;
import app.util.StringUtils;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * Holds only static entry points and the nested callback type. Callers use uploadShortVideo;
 * uploadVideo is reached only from it.
 */
public abstract class ShortVideoUploader
{
    /**
     * 日志标记，方便过滤
     */
    public static final String TAG = "c";

    /**
     * 实际上传操作：先在后台线程把首帧缩略图上传到S3，再把视频加入大文件上传任务。
     *
     * @param uploadManager   大文件上传管理器
     * @param callback        上传结果回调
     * @param fileName        要上传到服务端的文件名
     * @param filePath        要上传的文件路径
     * @param fileMd5         要上传的文件MD5
     * @param startChunkIndex 起始分块索引（从1开始）
     */
    private static void uploadVideo(UploadManager uploadManager, UploadCallback callback, String fileName,
                                    String filePath, String fileMd5, int startChunkIndex) {
        // 计算本地缩略图文件名
        String finalFileName = ChatFilePaths.getBaseName(fileName);
        // When getBaseName yields null or empty, the raw fileName is used instead, so
        // buildThumbFileName still gets a name to work with.
        if (finalFileName == null || finalFileName.isEmpty()) {
            finalFileName = fileName;
        }
        String thumbFileName = VideoFileUtils.buildThumbFileName(finalFileName);
        // The thumbnail must already be in the local image directory under the derived name. This
        // method never creates it, and a missing file only skips the thumbnail step.
        File thumbFile = new File(VideoFileUtils.getImageDirWithSlash() + thumbFileName);

        if (thumbFile.exists()) {
            Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u7f29\u7565\u56fe\u6587\u4ef6\u5df2\u5b58\u5728\uff0c\u51c6\u5907\u4e0a\u4f20\u7f29\u7565\u56fe: " + thumbFile.getAbsolutePath());
            boolean s3Enabled = isS3Enabled();
            if (s3Enabled) {
                try {
                    // 构建S3缩略图路径
                    String videoFileNamePrefix = VideoFileUtils.getFileNamePrefix(fileName);
                    String thumbFileNameForS3 = null;

                    // Example: for "dir/sub/x.mp4", lastSlash points at the second slash and
                    // folderPath is "dir/sub". The key becomes "dir/sub/" + prefix + "_thumb_" +
                    // fileMd5 + ".jpg", beside the video's folder. A name without a slash, or a
                    // null prefix, uses the flat "thumb_" form built from the MD5 alone.
                    if (fileName != null && fileName.contains("/") && videoFileNamePrefix != null) {
                        // 保持子文件夹结构
                        int lastSlash = fileName.lastIndexOf('/');
                        String folderPath = fileName.substring(0, lastSlash);
                        thumbFileNameForS3 = folderPath + "/" + videoFileNamePrefix + "_thumb_" + fileMd5 + ".jpg";
                    } else {
                        // 平铺目录
                        thumbFileNameForS3 = "thumb_" + VideoFileUtils.buildThumbFileNameFromMd5(fileMd5);
                    }

                    // Both layouts sit under the ChatVideo/ key prefix, so the nested example
                    // becomes "ChatVideo/dir/sub/...".
                    String s3ThumbPath = "ChatVideo/" + thumbFileNameForS3;
                    Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u542f\u52a8\u7f29\u7565\u56fe\u4e0a\u4f20\u5230S3\uff08\u540e\u53f0\u7ebf\u7a0b\uff0c\u5ef6\u8fdf100ms\uff09: s3Key=" + s3ThumbPath);

                    // 在新线程中上传，避免阻塞视频上传
                    // The video task is queued without waiting for this thread, and thumbnail
                    // failures are only logged. The thread starts before the uploadManager null
                    // check below, so it still runs when the video upload is refused.
                    new Thread(() -> uploadThumbnailToS3(s3ThumbPath, thumbFile)).start();

                    Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u7f29\u7565\u56fe\u4e0a\u4f20\u4efb\u52a1\u5df2\u542f\u52a8\uff08\u540e\u53f0\u7ebf\u7a0b\uff0c\u5ef6\u8fdf100ms\uff09\uff0c\u7ee7\u7eed\u4e0a\u4f20\u89c6\u9891");
                } catch (Exception e) {
                    // 缩略图上传失败不影响视频上传
                    Log.e(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u542f\u52a8\u7f29\u7565\u56fe\u4e0a\u4f20\u5230S3\u5f02\u5e38\uff0c\u4f46\u7ee7\u7eed\u4e0a\u4f20\u89c6\u9891", e);
                }
            } else {
                Log.d(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011S3\u672a\u542f\u7528\uff0c\u7f29\u7565\u56fe\u5c06\u5728\u89c6\u9891\u4e0a\u4f20\u6210\u529f\u540e\u4e0a\u4f20\u5230\u670d\u52a1\u5668");
            }
        } else {
            Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u7f29\u7565\u56fe\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u7f29\u7565\u56fe\u4e0a\u4f20: " + thumbFile.getAbsolutePath());
        }

        // Failure is reported with -1 for the HTTP code, chunk and chunk count. Every early exit
        // in this class uses these same placeholders.
        if (uploadManager == null) {
            Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011UploadManager\u4e0d\u80fd\u662fnull\uff0c\u672c\u6b21\u4e0a\u4f20\u53d6\u6d88!");
            callback.onFailure(fileName, fileMd5, filePath, -1, -1, -1);
            return;
        }
        Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u8981\u4e0a\u4f20\u7684\u5927\u6587\u4ef6\u8def\u5f84\u662f\uff1a" + filePath
                + "\uff0c \u4e0a\u4f20\u9a6c\u4e0a\u5f00\u59cb.......");

        // fileMd5 serves as the task id, and the same MD5 is what uploadShortVideo passes to
        // isUploadingById to refuse duplicates. setChunk carries the 1-based chunk to start from,
        // so a resume can skip chunks the server already has.
        BigFileUploader task = new BigFileUploader.Builder()
                .setFileName(fileName)
                .setTaskId(fileMd5)
                .setUrl(ServerHosts.toServer("https://file.example/ShortVideoUploader"))
                .setFilePath(filePath)
                .setChunk(startChunkIndex) // 从指定的分块索引开始上传
                .setFileMd5(fileMd5)
                .setListener(callback).build();
        // Results arrive later through callback, which is registered as the task's listener.
        uploadManager.addUploadTask(task);
    }

    /**
     * 检查S3是否启用
     */
	private static boolean isS3Enabled() {
		return true;

	}

    /**
     * 后台线程中延迟100ms后把缩略图上传到S3。
     */
    private static void uploadThumbnailToS3(String s3Key, File thumbFile) {
        try {
            // The sleep runs only on the background thread, so it delays the thumbnail upload and
            // not the queuing of the video task.
            Thread.sleep(100L);
            Log.d(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u540e\u53f0\u7ebf\u7a0b\u5f00\u59cb\u6267\u884c\u7f29\u7565\u56fe\u4e0a\u4f20: s3Key=" + s3Key);

            // Nothing here waits for the result or retries. ThumbnailUploadListener only logs the
            // outcome.
            S3UploadManager.getInstance().uploadFile(
                    thumbFile,
                    s3Key,
                    "image/jpeg",
                    8 * 1024 * 1024L,
                    new ThumbnailUploadListener(s3Key)
            );
        } catch (InterruptedException e) {
            Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u7f29\u7565\u56fe\u4e0a\u4f20\u5ef6\u8fdf\u88ab\u4e2d\u65ad", e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here before the thread ends.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure, whether from getInstance or uploadFile, is logged and swallowed
            // so the thread ends without an uncaught exception.
            Log.e(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u540e\u53f0\u7ebf\u7a0b\u6267\u884c\u7f29\u7565\u56fe\u4e0a\u4f20\u5f02\u5e38", e);
        }
    }

    /**
     * 上传短视频文件：检查参数与重复任务后开始（或续传）大文件上传。
     */
    public static void uploadShortVideo(Context context, String videoFileName, String videoFilePath, String videoFileMd5,
                                        Message message, Observer observer) {
        // Runs after onSuccess has set progress to 100. The try path clears skipServerUpload
        // before doing any work, so the finally block does not mark the message or notify a second
        // time.
        UploadCallback callback = new UploadCallback(context, message) {
            @Override
            protected void onSendComplete()
            {
                boolean skipServerUpload = true;
                try
                {
                    // 首帧缩略图已在视频上传前上传到S3，跳过服务器上传
                    Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20-\u4e0a\u4f20\u9996\u5e27\u9884\u89c8\u56fe\u3011S3\u5df2\u542f\u7528\uff0c\u7f29\u7565\u56fe\u5df2\u5728\u89c6\u9891\u4e0a\u4f20\u524d\u4e0a\u4f20\u5230S3\uff0c\u8df3\u8fc7\u670d\u52a1\u5668\u4e0a\u4f20");
                    skipServerUpload = false;
                    message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                    notifyObserver(videoFileName, videoFileMd5, videoFilePath);
                    // The caller's observer gets null for both the observable and data. This
                    // differs from notifyObserver, which sends the file name, MD5 and path.
                    if (observer != null)
                    {
                        observer.update(null, null);
                    }
                    return;
                }
                catch (Exception e)
                {
                    Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20-\u5904\u7406\u9996\u5e27\u9884\u89c8\u56fe\u3011\u4e0a\u4f20\u9996\u5e27\u903b\u8f91\u65f6\u51fa\u9519\u4e86\u3010NO\u3011\uff0c\u539f\u56e0\uff1a" + e.getMessage(), e);
                }
                finally
                {
                    // The flag is still true only when the log call at the top of try threw. The
                    // finally block then does the marking and notifying, and the code below
                    // updates the caller's observer. An exception thrown after the flag was
                    // cleared skips this block but still reaches that observer call.
                    if (skipServerUpload)
                    {
                        message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                        notifyObserver(videoFileName, videoFileMd5, videoFilePath);
                    }
                }
                if (observer != null)
                {
                    observer.update(null, null);
                }
            }
        };

        // Without an upload manager nothing can be queued. Control falls to the end of the method,
        // which fails the message and shows an alert.
        UploadManager uploadManager = MyApplication.getInstance(context).getCoreManager().getUploadManager();
        if (uploadManager != null) {
            // An upload already registered under this MD5 means the same content is in flight. The
            // new request is failed rather than queued twice, and onFailure marks this message as
            // failed.
            if (uploadManager.isUploadingById(videoFileMd5)) {
                Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u8981\u4e0a\u4f20\u5927\u6587\u4ef6\uff1a" + videoFilePath
                        + "\uff0c \u5df2\u5b58\u5728\u76f8\u540c\u7684\u4e0a\u4f20\u4efb\u52a1\uff0c\u672c\u6b21\u4efb\u52a1\u6ca1\u6709\u7ee7\u7eed\uff01");
                callback.onFailure(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                return;
            }
            // All three values are required. Only null is rejected here; an empty string passes.
            if (videoFilePath != null && videoFileName != null && videoFileMd5 != null) {
                UserEntity localUser = MyApplication.getInstance(context).getCoreManager().getLocalUser();
                if (localUser != null) {
                    // With S3 enabled the resume query is skipped and the upload starts at chunk
                    // 1.
                    if (isS3Enabled()) {
                        Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011S3 \u5df2\u542f\u7528\uff0c\u8df3\u8fc7 1015-23-7 \u5927\u6587\u4ef6\u67e5\u8be2\uff0c\u76f4\u63a5\u4e0a\u4f20");
                        uploadVideo(uploadManager, callback, videoFileName, videoFilePath, videoFileMd5, 1);
                        return;
                    }
                    // 先向服务端查询断点续传信息
                    new AsyncTask<String, Integer, DataFromServer>() {
                        @Override
                        protected DataFromServer doInBackground(String... params) {
                            return HttpRestHelper.queryBigFileUploadInfo(videoFileMd5, localUser.getUser_uid(), 1);
                        }

                        @Override
                        protected void onPostExecute(DataFromServer result) {
                            if (result != null && result.isSuccess()) {
                                if (result.getReturnValue() == null) {
                                    Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u3010HTTP\u5206\u5757\u3011\u67e5\u8be2\u65ad\u70b9\u7eed\u4f20\u4fe1\u606f\u8fd4\u56de\u4e3a\u7a7a\uff0c\u672c\u6b21\u4efb\u52a1\u6ca1\u6709\u7ee7\u7eed\uff01\uff08videoFilePath="
                                            + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "\uff09");
                                    callback.onFailure(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                                    return;
                                }
                                // The return value is cast to String before parsing. retCode then
                                // picks the case: "1" ends in success, "2" resumes from the
                                // server's chunk count, and any other value, including a missing
                                // one, starts at chunk 1.
                                JSONObject json = HttpRestHelper.parseJSONObject((String) result.getReturnValue());
                                String retCode = json.getString("retCode");
                                String chunkCountInServer = json.getString("chunkCount");
                                Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u3010HTTP\u5206\u5757\u3011\u65ad\u70b9\u7eed\u4f20\u4fe1\u606f\uff1aretCode="
                                        + retCode + ", chunkCountInServer=" + chunkCountInServer + "\uff08videoFilePath=" + videoFilePath
                                        + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "\uff09");
                                if ("1".equals(retCode)) {
                                    // 文件已在服务器上，直接视为上传成功
                                    Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u3010HTTP\u5206\u5757\u3011\u6587\u4ef6\u5df2\u5728\u81ea\u5efa\u670d\u52a1\u5668\uff0c\u8df3\u8fc7\u4e0a\u4f20");
                                    // Success is reported with -1 chunk values. onSuccess still
                                    // sets progress to 100 and runs onSendComplete, just as after
                                    // a real upload.
                                    callback.onSuccess(videoFileName, videoFileMd5, videoFilePath, -1, -1);
                                    return;
                                }
                                int startChunk = 1;
                                if ("2".equals(retCode)) {
                                    // 部分已上传，从服务端记录的分块续传
                                    startChunk = StringUtils.getInt(chunkCountInServer, 1);
                                    Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u3010HTTP\u5206\u5757\u3011\u4ece\u7b2c"
                                            + startChunk + "\u5757\u7eed\u4f20");
                                } else {
                                    Log.d(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u3010HTTP\u5206\u5757\u3011\u4ece\u672a\u4e0a\u4f20\u8fc7\uff0c\u4ece\u7b2c"
                                            + 1 + "\u5757\u5f00\u59cb");
                                }
                                uploadVideo(uploadManager, callback, videoFileName, videoFilePath, videoFileMd5, startChunk);
                                return;
                            }
                            // Reached when the query returned null or a non-success result. The
                            // log shows the return value, or "null" when there was no result.
                            Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u3010HTTP\u5206\u5757\u3011\u4ece\u670d\u52a1\u7aef\u67e5\u8be2\u8be5\u6587\u4ef6\u7684\u4fe1\u606f\u5931\u8d25\u4e86\uff0c\u539f\u56e0\u662f\uff1a"
                                    + (result != null ? result.getReturnValue() : "null")
                                    + "\uff0c\u672c\u6b21\u4efb\u52a1\u6ca1\u6709\u7ee7\u7eed\uff01\uff08videoFilePath="
                                    + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5
                                    + "\uff09");
                            callback.onFailure(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                        }
                    }.execute();
                    return;
                }
                // A null local user cancels the upload, because the resume query needs the user's
                // uid.
                Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u4e0a\u4f20\u77ed\u89c6\u9891\u65f6\uff0clocalUser\u4e0d\u5e94\u4e3anull\uff0c\u672c\u6b21\u4e0a\u4f20\u53d6\u6d88!");
                callback.onFailure(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
                return;
            }
            Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20\u3011\u76f8\u5173\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u672c\u6b21\u4e0a\u4f20\u53d6\u6d88\uff08videoFilePath="
                    + videoFilePath + ", videoFileName=" + videoFileName + ", videoFileMd5=" + videoFileMd5 + "\uff09!");
            callback.onFailure(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
            return;
        }
        // Reached only when no UploadManager exists. Besides marking the message failed, this path
        // also shows the user an alert.
        callback.onFailure(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
        WidgetUtils.showAlert(context, "\u63d0\u793a",
                "\u77ed\u89c6\u9891\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u91cd\u542fAPP\u540e\u518d\u8bd5\uff01");
    }

    /**
     * 大文件上传回调：更新消息发送状态并通知界面。
     */
    abstract static class UploadCallback implements UploadListener
    {
        /**
         * context is used for database and application lookups. message is the message whose
         * status fields these callbacks change.
         */
        protected Context context;
        protected Message message;


        public UploadCallback(Context context, Message msg)
        {
            this.context = context;
            message = msg;
        }

        @Override
        public void onFailure(String file, String fileMd5, String filePath, int httpCode, int chunk,
                              int chunks)
        {
            // The log prints chunk - 1. With the -1 placeholders passed from ShortVideoUploader,
            // the logged pair reads -2/-1.
            Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20-onError\u3011errorCode=" + httpCode + ",file=" + file + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);
            // 标记消息发送失败
            message.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
            // The in-memory message is marked failed before the database write, so the UI shows
            // the failure even if that write fails.
            message.setSendStatus(Message.SendStatus.sendFaild);
            try {
                // 数据库中同步更新发送状态为失败
                UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
                String fp = message.getFingerPrintOfProtocal();
                // The database row is keyed by the local user's uid and the message fingerprint.
                // Without either one, only the in-memory message is marked failed.
                if (loginUser != null && fp != null) {
                    UnifiedChatHistoryTable tb = UnifiedChatHistoryTable.newInstance(context);
                    tb.openDatabase();
                    try {
                        tb.updateSendStatus(loginUser.getUser_uid(), fp, Message.SendStatus.sendFaild);
                    } finally {
                        // close sits in finally so the table is closed even when updateSendStatus
                        // throws. That exception then reaches the outer catch and is only logged.
                        tb.close();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "\u3010\u77ed\u89c6\u9891\u6d88\u606f\u3011\u66f4\u65b0\u6570\u636e\u5e93\u53d1\u9001\u72b6\u6001\u5931\u8d25: " + message.getFingerPrintOfProtocal(), e);
            }
            // Observers are notified even when the database update failed.
            notifyObserver(file, fileMd5, filePath);
        }

        @Override
        public void onPaused(String fileName, String fileMd5, String filePath, int chunk, int chunks)
        {
            // Pausing only logs; the message status is left as it was.
            Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20-onPause\u3011" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);
        }

        @Override
        public void onSuccess(String file, String fileMd5, String filePath, int chunk, int chunks)
        {
            Log.i(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20-onUploadSuccess\u3011" + file + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);

            // 上传成功时将进度设置为100%
            message.setSendStatusSecondaryProgress(100);
            // Progress is set to 100 and published before onSendComplete runs, so observers see a
            // full bar before the message is marked done.
            notifyObserver(file, fileMd5, filePath);

            onSendComplete();
        }

        @Override
        public void onProgress(String file, String fileMd5, String filePath, int percentComplete, int chunk, int chunks)
        {
            Log.d(TAG, "\u3010\u77ed\u89c6\u9891\u4e0a\u4f20-onUploading-[" + (chunk - 1) + '/' + chunks + "]-%" + percentComplete + "\u3011"
                    + file + ",\u4e0a\u4f20\u8fdb\u5ea6\uff1a" + percentComplete);
            // Every progress report sets the status to processing again, along with the
            // percentage.
            message.setSendStatusSecondary(Message.SendStatusSecondary.processing);
            message.setSendStatusSecondaryProgress(percentComplete);
            notifyObserver(file, fileMd5, filePath);
        }

        /**
         * 视频上传成功后的后续处理。
         */
        protected abstract void onSendComplete();

        /**
         * 通知上传管理器中的观察者更新界面。
         */
        protected void notifyObserver(String fileName, String fileMd5, String filePath)
        {
            // The manager is looked up on each call instead of being stored. A missing manager or
            // observer makes the notification do nothing.
            UploadManager uploadManager = MyApplication.getInstance(context).getCoreManager().getUploadManager();
            if (uploadManager == null)
            {
                return;
            }
            Observer observer = uploadManager.getObserver();
            if (observer != null)
            {
                // The data array is always ordered file name, MD5, path.
                observer.update(null, new Object[]{fileName, fileMd5, filePath});
            }
        }
    }
}
