/*
 * Uploads one local file as a Runnable. run validates the builder-supplied fields and picks an
 * object key and content type from the URL and file name. It then hands the file to the
 * S3UploadManager singleton and blocks the calling thread on a latch until the callback answers or
 * 30 minutes pass. Progress and success go to the UploadListener directly from the callback or
 * worker thread. Failures set state to -1 and pass through a main-looper Handler that maps the
 * state code to a listener method.
 */
package app.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.s3.S3UploadManager;
import app.util.StringUtils;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class BigFileUploader implements Runnable {
    private static final String TAG = "b";
    /**
     * 使用当前时间戳作为 multipart 分割线
     */
    static String BOUNDARY = "----------" + System.currentTimeMillis();
    /**
     * Built once at class load from the static BOUNDARY, so every uploader in the process shares
     * the same timestamp-based boundary string.
     */
    public static final MediaType MULTIPART_TYPE = MediaType.parse("multipart/form-data;boundary=" + BOUNDARY);
    private String taskId;
    private String url;
    private String fileName;
    private String filePath;
    private String fileMd5;
    private HashMap extras;
    /**
     * Status code that the handler switches on: 1 progress, 2 paused, 3 success, -1 failure; the
     * builder default 0 has no case and is ignored.
     */
    private int state;
    private int chunksDone;//此处是已经上传完成的分片的总个数
    private int chunksTotal;
    private Builder builder;
    private OkHttpClient client;
    private UploadListener listener;

    private int errorCode;

    private BigFileUploader(Builder builder) {
        this.builder = builder;
        client = new OkHttpClient();
        taskId = this.builder.taskId;
        url = this.builder.url;
        fileName = this.builder.fileName;
        filePath = this.builder.filePath;
        fileMd5 = this.builder.fileMd5;
        extras = this.builder.extras;
        state = this.builder.state;
        // The builder's chunk value becomes chunksDone, which run requires to be at least 1.
        chunksDone = this.builder.chunk;
        setListener(this.builder.listener);
    }

    /**
     * Returns 100 as soon as chunksDone reaches chunksTotal; otherwise it truncates the ratio,
     * e.g. 3 of 8 chunks gives 0.375 * 100 = 37.5, reported as 37.
     */
    private int computePercent() {
        if (chunksDone >= chunksTotal) {
            return 100;
        }
        int percent = 0;
        double factChunk = chunksTotal * 1.0;
        // Reached with chunksTotal at or below 0 only if chunksDone is lower still, and then 0 is
        // returned instead of dividing by zero.
        if (factChunk > 0) {
            percent = (int) ((chunksDone * 1.0 / factChunk) * 100);
        }
        return percent;
    }

    /**
     * Captures the current state as msg.what at send time and posts it to the main-looper handler.
     * The listener call therefore happens later on the main thread, using whatever chunk counts
     * the fields hold by then.
     */
    private void sendProgress(int progress) {
        Message msg = new Message();
        msg.what = state;
        msg.arg1 = progress;//这个参数带的是进度情况
        handler.sendMessage(msg);
    }

    /**
     * 获取当前上传任务的文件名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Falls back to the URL when no task id was set and stores it; run reads the field directly,
     * so it sees this fallback only if this getter ran first.
     */
    public String getTaskId() {
        if (TextUtils.isEmpty(taskId)) {
            taskId = url;
        }
        return taskId;
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Created with the main looper, so handleMessage runs on the main thread whichever thread sent
     * the message; what selects the listener method and arg1 carries the percent.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            //可以在这里针对不同的 what 值进行不同的处理
            int state = msg.what;
            int progress = msg.arg1;//这个参数带的是进度情况
            // Only case 1 reads arg1; codes without a case, such as the builder default 0, are
            // dropped without any callback.
            switch (state) {
                case 1:
                    listener.onProgress(fileName, fileMd5, filePath, progress, chunksDone, chunksTotal);
                    return;
                case 2:
                    listener.onPaused(fileName, fileMd5, filePath, chunksDone, chunksTotal);
                    return;
                case 3:
                    listener.onSuccess(fileName, fileMd5, filePath, chunksDone, chunksTotal);
                    return;
                case -1:
                    if (listener != null) listener.onFailure(fileName, fileMd5, filePath, errorCode, chunksDone, chunksTotal);
                    return;
            }
        }
    };

    //===================================SET======================================//
    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        private String taskId;
        private String url;
        private String fileName;
        private String filePath;
        private String fileMd5;
        private int state = 0;
        private int chunk;
        private UploadListener listener;
        private HashMap extras;

        /**
         * Each build creates a fresh uploader whose fields are copied from this builder's current
         * values.
         */
        public BigFileUploader build() {
            return new BigFileUploader(this);
        }

        public Builder setChunk(int chunk) {
            this.chunk = chunk;
            return this;
        }

        public Builder setFileMd5(String fileMd5) {
            this.fileMd5 = fileMd5;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setListener(UploadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "【大文件上传】========== run() 方法开始执行 ==========");
        Log.i(TAG, "【大文件上传】任务信息：id=" + taskId + ", url=" + url + ", fileName=" + fileName + 
               ", filePath=" + filePath + ", fileMd5=" + fileMd5 + ", chunck=" + chunksDone);
        
        try {
            // Rejects the task before touching the file when any identifying string is empty by
            // StringUtils.isEmpty or chunksDone is below 1; the thrown IllegalArgumentException is
            // handled by the outer catch.
            if (StringUtils.isEmpty(taskId, true) ||
                    StringUtils.isEmpty(url, true) ||
                    StringUtils.isEmpty(fileName, true) ||
                    StringUtils.isEmpty(filePath, true) ||
                    StringUtils.isEmpty(fileMd5, true) ||
                    chunksDone < 1) {
                String params = "[id=" +taskId+", url=" +url+", fileName=" +fileName+", filePath=" +filePath+", fileMd5=" +fileMd5+", chunck=" +chunksDone + "]";
                Log.i(TAG, "【大文件上传】各参数值：" + params);
                throw new IllegalArgumentException("【大文件上传】无效的参数：" + params);
            }
            File file = new File(filePath);
            // File.length returns 0 for a missing file as well as an empty one, so both are
            // rejected here.
            long fileLen = file.length();
            if (fileLen <= 0) {
                throw new IllegalArgumentException("无效的文件大小：fileName=" + fileName + ", filePath=" + filePath + ", id=" + taskId);
            }

            Log.d(TAG, "【大文件上传】检查S3上传：S3_ENABLED=true, url=" + url + ", fileName=" + fileName);
            boolean isShortVideo = false;
            // This inner try catches anything from key selection through the wait, including an
            // interrupted await, so every failure past validation ends in the same state -1
            // report.
            try {
                // 判断逻辑：URL 路径中包含 ShortVideo 或 shortvideo 等短视频相关关键字
                isShortVideo = url != null && (url.contains("ShortVideo") || url.contains("shortvideo") || url.contains("SHORTVIDEO"));
                Log.d(TAG, "【大文件上传】URL判断：isShortVideo=" + isShortVideo + ", url=" + url);
                if (!isShortVideo) {
                    // 通过 Uploader/Downloader 名称判断短视频上传
                    boolean isShortVideoByUploader = false;
                    if (url != null) {
                        isShortVideoByUploader = url.contains("ShortVideoUploader") ||
                                url.contains("ShortVideoDownloader");
                        if (isShortVideoByUploader) {
                            Log.d(TAG, "【大文件上传】通过Uploader/Downloader判断为短视频");
                        }
                    }
                    isShortVideo = isShortVideoByUploader;
                }
                String s3Key;
                String contentType;

                // The key is the file name under a fixed prefix, so two uploads with the same
                // fileName in the same category target the same key.
                if (isShortVideo) {
                    // S3 路径：ChatVideo/${fileName}
                    s3Key = "ChatVideo/" + fileName;
                    contentType = "video/mp4";
                    Log.i(TAG, "【大文件上传】识别为短视频，s3Key=" + s3Key);
                } else {
                    // 文件上传：根据文件类型确定Content-Type
                    s3Key = "ChatFile/" + fileName;
                    // 根据文件扩展名确定 Content-Type
                    if (fileName.toLowerCase().endsWith(".mp4") || fileName.toLowerCase().endsWith(".mov")) {
                        contentType = "video/mp4";
                    } else if (fileName.toLowerCase().endsWith(".pdf")) {
                        contentType = "application/pdf";
                    } else {
                        contentType = "application/octet-stream";
                    }
                    Log.i(TAG, "【大文件上传】识别为大文件，s3Key=" + s3Key + ", contentType=" + contentType);
                }

                Log.i(TAG, "【大文件上传】开始使用 S3UploadManager 上传，s3Key=" + s3Key + ", filePath=" + filePath);

                final String key = s3Key;
                // A count of 1 releases run on whichever of onUploaded or onError arrives first.
                // The one-element arrays let the anonymous callback hand results back, and the
                // countDown/await ordering makes those writes visible to this thread.
                final CountDownLatch latch = new CountDownLatch(1);
                final boolean[] uploaded = {false};
                final Exception[] errors = {null};
                S3UploadManager.UploadCallback callback = new S3UploadManager.UploadCallback() {
                    @Override
                    public void onUploaded(String objectKey, String urlString) {
                        uploaded[0] = true;
                        latch.countDown();
                    }

                    @Override
                    public void onProgress(long current, long total, double progressFraction) {
                        // 上报进度
                        if (listener != null) {
                            // Goes straight to the listener on the callback's thread rather than
                            // through handler, with chunk counts passed as 0, e.g. a fraction of
                            // 0.425 becomes 42.
                            int percent = (int) (progressFraction * 100);
                            listener.onProgress(fileName, fileMd5, filePath, percent, 0, 0);
                        }
                        Log.d(TAG, "大文件上传进度: " + (progressFraction * 100) + "%");
                    }

                    @Override
                    public void onError(Exception e) {
                        uploaded[0] = false;
                        errors[0] = e;
                        Log.e(TAG, "大文件上传到S3失败", e);
                        // 以 S3_SDK 标签输出错误日志
                        Log.e("S3_SDK",
                                "[BigFile] 业务层收到上传失败 fileName=" + fileName + " key=" + key + " msg="
                                        + (e != null ? e.getMessage() : "null"));
                        latch.countDown();
                    }
                };

                // 调用 S3UploadManager 上传，分块大小 8MB
                S3UploadManager.getInstance().uploadFile(file, key, contentType, 8L * 1024 * 1024, callback);

                // 等待上传完成（最多等待 30 分钟）
                boolean completed = latch.await(30, TimeUnit.MINUTES);

                if (completed && uploaded[0]) {
                    Log.i(TAG, "【大文件上传】【！成功完成】文件" + fileName + "通过 S3UploadManager 上传完成");
                    // Success is reported directly on the thread running run, not through handler,
                    // with chunk counts of 0.
                    state = 3;
                    if (listener != null) {
                        listener.onSuccess(fileName, fileMd5, filePath, 0, 0);
                    }
                    return;
                } else {
                    Log.w(TAG, "【大文件上传】S3上传失败，本次任务直接失败，不再fallback到原有分块上传逻辑");
                    // 记录错误详情
                    if (errors[0] != null) {
                        Log.e(TAG, "S3上传错误详情", errors[0]);
                    }
                    // Failure goes through sendProgress, so onFailure arrives later on the main
                    // thread; the percent computed here rides in arg1, but the -1 case does not
                    // read it.
                    state = -1;
                    sendProgress(computePercent());
                    return;
                }
            } catch (Exception s3Exception) {
                // 异常分支：记录异常，本次任务直接失败
                Log.e(TAG, "【大文件上传】S3上传异常，本次任务直接失败，不再fallback到原有分块上传逻辑", s3Exception);
                state = -1;
                sendProgress(computePercent());
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "【大文件上传】大文件上传中出错了，原因：" + e.getMessage(), e);
            state = -1;
            sendProgress(computePercent());
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
