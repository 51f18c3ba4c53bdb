/*
 * Uploads local files to S3 through one shared TransferUtility and reports progress, completion
 * and failure to a caller-supplied callback. getTransferUtility is the gate for uploading,
 * resuming and cancelling: it asks CredentialsManager for valid credentials, compares them with
 * the access key, expiration, region and version the current instance was built with, and rebuilds
 * from S3ClientHolder's client when any differ. uploadFile first reattaches to an unfinished
 * record with the same key, path and length, otherwise submits a new upload, and observeTransfer
 * then delivers at most one terminal callback for that call. invalidateTransferUtility and the
 * rotation check clear the same bound fields through resetBoundState under this object's monitor.
 */
package app.s3;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.selsatec.chat.MyApplication;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 基于 AWS SDK TransferUtility 的上传管理器。
 *
 * - 上传用 TransferUtility（支持断点续传/暂停恢复）
 * - 凭证轮换后失效 TransferUtility 并在下次使用时重建
 * - 统一在此做上传、进度/结果回调、恢复未完成任务
 */
public class S3UploadManager {

    private static final String TAG = "S3_SDK";
    /**
     * Null until the first successful build and after any reset. Writes happen only under this
     * object's monitor, in getTransferUtility and invalidateTransferUtility, while uploadFile's
     * logging and the transfer listeners read it and the bound fields without the lock.
     */
    @Nullable
    private volatile TransferUtility transferUtility;
    /**
     * These fields record the credentials the current transferUtility was built with;
     * getTransferUtility compares them against fresh credentials to detect rotation, and
     * resetBoundState clears them together with the instance.
     */
    private volatile String boundAccessKey;
    private volatile long boundExpiration;
    private volatile String boundRegion;
    /** 绑定版本，配合 CredentialsManager 版本号可判断当前实例是否为最新换出的凭证 */
    private volatile long boundVersion;
    /** TransferUtility 实例创建时间（毫秒） */
    private volatile long createdAtMs;

    private S3UploadManager() {}

    private static volatile S3UploadManager instance;
    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * constructed instance, and the second check inside the lock stops two threads from each
     * creating one.
     */
    public static S3UploadManager getInstance() {
        if (instance == null) {
            synchronized (S3UploadManager.class) {
                if (instance == null) {
                    Log.d(TAG, "[Upload] getInstance: 首次创建 S3UploadManager (TransferUtility)");
                    instance = new S3UploadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first six characters reach the log, so a ten-character key logs as its first six
     * followed by "***"; a null key or one shorter than six logs as "***" alone.
     */
    private static String maskAccessKey(String ak) {
        return ak != null && ak.length() >= 6 ? ak.substring(0, 6) + "***" : "***";
    }

    /** 懒加载创建 TransferUtility；凭证轮换后重建 */
    @Nullable
    private TransferUtility getTransferUtility() {
        // The credentials are fetched before this manager's monitor is taken: a refresh holds the
        // CredentialsManager's monitor and then invalidates here, so the other order deadlocks.
        CredentialsManager.StsCredentials sts = CredentialsManager.getInstance().getValidCredentials();
        synchronized (this) {
            // Without credentials the old instance is dropped as well, so a later call that does
            // get credentials builds a fresh one instead of reusing one bound to stale keys.
            if (sts == null) {
                Log.e(TAG, "[Upload] getTransferUtility: 无有效凭证");
                resetBoundState();
                return null;
            }
            // Read inside the lock so the number compared below is the same one stored into
            // boundVersion if a rebuild follows.
            long currentVersion = CredentialsManager.getCredentialVersion();
            // Only meaningful when an instance exists; any single field differing forces a
            // rebuild, e.g. the same access key with a renewed expiration still counts as rotated.
            boolean credentialsChanged = transferUtility != null && (
                    !safeEquals(boundAccessKey, sts.getAccessKey())
                            || boundExpiration != sts.getExpiration()
                            || !safeEquals(boundRegion, sts.getRegion())
                            || boundVersion != currentVersion);
            if (credentialsChanged) {
                Log.w(TAG, "[Upload] getTransferUtility: 发现凭证已轮换，重建 TransferUtility"
                        + " accessKey=" + maskAccessKey(sts.getAccessKey()) + " exp=" + sts.getExpiration() + " region=" + sts.getRegion() + " version=" + currentVersion
                        + " (boundAccessKey=" + maskAccessKey(boundAccessKey) + ", boundExp=" + boundExpiration + ", boundRegion=" + boundRegion + ", boundVersion=" + boundVersion + ", createdAtMs=" + createdAtMs + ")");
                resetBoundState();
            }
            if (transferUtility != null) {
                Log.d(TAG, "[Upload] getTransferUtility: 复用 TransferUtility accessKey=" + maskAccessKey(boundAccessKey)
                        + " exp=" + boundExpiration + " region=" + boundRegion + " version=" + boundVersion + " createdAtMs=" + createdAtMs);
                return transferUtility;
            }
            // At this point transferUtility is already null, so returning early leaves the state
            // empty and the next call tries the build again.
            Context context = MyApplication.getInstance();
            if (context == null) {
                Log.e(TAG, "[Upload] getTransferUtility: Application context 为空");
                return null;
            }
            S3ClientHolder holder = S3ClientHolder.getInstance();
            AmazonS3 client = holder.getS3Client();
            if (client == null) {
                Log.e(TAG, "[Upload] getTransferUtility: S3 客户端为空");
                return null;
            }
            try {
                // The builder gets the application context, and the bound fields are copied from
                // sts only after build() returns, so a throwing build never leaves fields
                // describing an instance that does not exist.
                transferUtility = TransferUtility.builder()
                        .context(context.getApplicationContext())
                        .s3Client(client)
                        .build();
                boundAccessKey = sts.getAccessKey();
                boundExpiration = sts.getExpiration();
                boundRegion = sts.getRegion();
                boundVersion = currentVersion;
                createdAtMs = System.currentTimeMillis();
                Log.i(TAG, "[Upload] getTransferUtility: TransferUtility 创建成功 accessKey=" + maskAccessKey(boundAccessKey)
                        + " exp=" + boundExpiration + " region=" + boundRegion + " version=" + boundVersion + " createdAtMs=" + createdAtMs);
            } catch (Throwable t) {
                Log.e(TAG, "[Upload] getTransferUtility: 创建失败", t);
                // A failed build leaves transferUtility null, so the return below yields null and
                // callers treat the utility as unavailable.
                resetBoundState();
            }
            return transferUtility;
        }
    }

    /**
     * Drops the references only; nothing is called on the old TransferUtility, so transfers it
     * already submitted are not paused or cancelled here.
     */
    private void resetBoundState() {
        transferUtility = null;
        boundAccessKey = null;
        boundExpiration = 0;
        boundRegion = null;
        boundVersion = 0;
        createdAtMs = 0;
    }

    /**
     * Null-tolerant equality: two nulls match, while a null and a non-null never do.
     */
    private static boolean safeEquals(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /** 上传任务状态与进度回调 */
    public interface UploadCallback {
        /** 上传完成：bucket、objectKey */
        void onUploaded(String bucket, String objectKey);
        /** 进度更新：已传输字节数、总字节数、0~1 比例 */
        void onProgress(long bytesTransferred, long totalBytes, double ratio);
        /** 上传失败 */
        void onError(Exception e);
    }

    /**
     * 上传本地文件到 S3（使用 TransferUtility）。objectKey 由调用方决定。
     *
     * @param file        本地文件
     * @param objectKey   S3 对象 Key（相对桶内路径）
     * @param contentType 可选 Content-Type
     * @param callback    进度与结果
     */
    public void uploadFile(@NonNull File file, @NonNull String objectKey,
                           @Nullable String contentType,@NonNull long size,
                           @NonNull UploadCallback callback) {
        // File.length() returns 0 for a missing file, so the single check below rejects both
        // missing and empty files; the length is read once and reused for metadata, reuse matching
        // and the logged total.
        long fileLen = file.length();
        String uploadPath = file.getAbsolutePath();
        Log.i(TAG, "[Upload] uploadTransferUtility 开始 key=" + objectKey + " path=" + uploadPath + " size=" + fileLen);
        if (!file.exists() || fileLen <= 0) {
            Log.e(TAG, "[Upload] uploadTransferUtility 失败: 文件不存在或为空 path=" + uploadPath);
            callback.onError(new IllegalArgumentException("file not exists or empty: " + uploadPath));
            return;
        }
        final TransferUtility tu = getTransferUtility();
        // Credentials are read a second time to obtain the bucket; both this read and the utility
        // must be present or the caller gets onError and nothing is submitted.
        CredentialsManager.StsCredentials sts = CredentialsManager.getInstance().getValidCredentials();
        if (tu == null || sts == null) {
            Log.e(TAG, "[Upload] uploadTransferUtility 失败: 无 TransferUtility 或凭证");
            callback.onError(new IllegalStateException("no TransferUtility or S3 credentials."));
            return;
        }
        long version = CredentialsManager.getCredentialVersion();
        String bucket = sts.getBucket();
        Log.d(TAG, "[Upload] uploadTransferUtility bucket=" + bucket + " key=" + objectKey
                + " credAccessKey=" + maskAccessKey(sts.getAccessKey()) + " credExp=" + sts.getExpiration() + " credRegion=" + sts.getRegion() + " credVersion=" + version
                + " boundAccessKey=" + maskAccessKey(boundAccessKey) + " boundExp=" + boundExpiration + " boundRegion=" + boundRegion + " boundVersion=" + boundVersion + " tuCreatedAtMs=" + createdAtMs);
        TransferObserver transferObserver;
        // Content length is always set from the file; the content type is set only when a
        // non-empty one is given, otherwise it stays unset.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(fileLen);
        if (contentType != null && !contentType.isEmpty()) {
            metadata.setContentType(contentType);
        }
        try {
            // Checking for an existing record first means retrying the same file and key
            // reattaches to the earlier transfer rather than creating a second upload record for
            // the same object.
            TransferObserver existing = findReusableUpload(tu, objectKey, uploadPath, fileLen);
            if (existing != null) {
                Log.i(TAG, "[Upload] 复用已有 TransferUtility 上传 transferId=" + existing.getId()
                        + " key=" + objectKey + " state=" + existing.getState() + " 已传=" + existing.getBytesTransferred() + " 总=" + existing.getBytesTotal());
                // The listener is attached before resuming, so state and progress changes
                // triggered by the resume reach this call's callback.
                observeTransfer(tu, existing, bucket, objectKey, fileLen, callback);
                resumeIfNeeded(tu, existing);
                return;
            }
            transferObserver = tu.upload(bucket, objectKey, file, metadata);
            Log.i(TAG, "[Upload] uploadTransferUtility 已提交 transferId=" + transferObserver.getId() + " key=" + objectKey);
            observeTransfer(tu, transferObserver, bucket, objectKey, fileLen, callback);
        } catch (Exception e) {
            Log.e(TAG, "[Upload] uploadTransferUtility 提交异常 key=" + objectKey, e);
            // Submission errors go to the same onError as transfer failures, giving the caller one
            // failure path.
            callback.onError(e);
        }
    }

    /**
     * 复用 TransferUtility 恢复未完成任务。
     */
    public void resumePendingUploads() {
        TransferUtility tu = getTransferUtility();
        if (tu == null) {
            Log.w(TAG, "[Upload] resumePendingUploads: TransferUtility 不可用，跳过");
            return;
        }
        try {
            // Lists every upload record the TransferUtility knows, not only ones submitted during
            // this process's lifetime.
            List<TransferObserver> observers = tu.getTransfersWithType(TransferType.UPLOAD);
            if (observers == null || observers.isEmpty()) {
                Log.d(TAG, "[Upload] resumePendingUploads: 无未完成任务");
                return;
            }
            Log.i(TAG, "[Upload] resumePendingUploads: 共 " + observers.size() + " 条上传记录");
            int resumed = 0;
            for (TransferObserver ob : observers) {
                TransferState state = ob.getState();
                long transferred = ob.getBytesTransferred();
                long total = ob.getBytesTotal();
                String key = ob.getKey();
                int id = ob.getId();
                // The percentage is built only when the total is positive, avoiding division by
                // zero; with 250 of 1000 bytes it gives 250*100/1000 = 25, logged as "25%".
                String percent = total > 0 ? " 已传=" + transferred + " 总=" + total + " " + (int) (transferred * 100 / total) + "%" : "";
                Log.i(TAG, "[Upload] resumePendingUploads: id=" + id + " key=" + key + " state=" + state + percent);
                // Resumes the same four states isActiveState accepts, IN_PROGRESS included; every
                // other state is only logged. No listener is attached here, so these resumed
                // transfers invoke no UploadCallback until uploadFile reattaches to them.
                if (state == TransferState.PAUSED
                        || state == TransferState.WAITING
                        || state == TransferState.WAITING_FOR_NETWORK
                        || state == TransferState.IN_PROGRESS) {
                    tu.resume(ob.getId());
                    resumed++;
                    Log.i(TAG, "[Upload] resumePendingUploads: 已恢复 transferId=" + id + " key=" + key + " 原状态=" + state);
                } else {
                    Log.d(TAG, "[Upload] resumePendingUploads: 跳过 id=" + id + " state=" + state);
                }
            }
            if (resumed > 0) {
                Log.i(TAG, "[Upload] resumePendingUploads: 共恢复 " + resumed + " 个上传任务");
            }
        } catch (Throwable t) {
            Log.e(TAG, "[Upload] resumePendingUploads 异常", t);
        }
    }

    /**
     * 取消所有未完成的上传。
     */
    public void cancelAllUploads() {
        // Obtaining the utility may build a new instance just to cancel, and it fails quietly when
        // credentials are unavailable.
        TransferUtility tu = getTransferUtility();
        if (tu == null) {
            Log.d(TAG, "[Upload] cancelAllUploads: TransferUtility 不可用，跳过");
            return;
        }
        try {
            // Cancels every upload-type transfer the utility knows, including ones resumed by
            // resumePendingUploads without a callback.
            tu.cancelAllWithType(TransferType.UPLOAD);
            Log.i(TAG, "[Upload] cancelAllUploads: 已取消所有上传任务");
        } catch (Throwable t) {
            Log.e(TAG, "[Upload] cancelAllUploads 异常", t);
        }
    }

    /**
     * 使内部 TransferUtility 失效，下次使用时用最新 CredentialsManager 凭证重建。
     */
    public synchronized void invalidateTransferUtility() {
        // Synchronized so the reset cannot interleave with a rebuild inside getTransferUtility;
        // the next call there finds transferUtility null and builds a new instance.
        Log.w(TAG, "[Upload] invalidateTransferUtility: 主动失效 TransferUtility"
                + " boundAccessKey=" + maskAccessKey(boundAccessKey) + " boundExp=" + boundExpiration + " boundRegion=" + boundRegion + " boundVersion=" + boundVersion + " createdAtMs=" + createdAtMs);
        resetBoundState();
    }

    private void observeTransfer(final TransferUtility tu, TransferObserver transferObserver,
                                 @NonNull final String bucket, @NonNull final String objectKey,
                                 final long totalLen, @NonNull final UploadCallback callback) {
        // One flag per observed transfer guarantees onUploaded or onError fires at most once, e.g.
        // when a FAILED state change and the listener's onError both arrive for the same transfer.
        final AtomicBoolean done = new AtomicBoolean(false);
        // An observer already completed gets onUploaded immediately and no listener is attached.
        if (transferObserver.getState() == TransferState.COMPLETED) {
            if (done.compareAndSet(false, true)) {
                Log.i(TAG, "[Upload] 已存在完成态 transferId=" + transferObserver.getId()
                        + " key=" + objectKey);
                callback.onUploaded(bucket, objectKey);
            }
            return;
        }

        transferObserver.setTransferListener(new TransferListener() {
            // Per-listener state starting at -1, so the first progress event above 0% can always
            // be logged.
            private int lastProgressLog = -1;

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    if (done.compareAndSet(false, true)) {
                        Log.i(TAG, "[Upload] 完成 transferId=" + id + " key=" + objectKey + " 总大小=" + totalLen);
                        callback.onUploaded(bucket, objectKey);
                    }
                } else if (state == TransferState.FAILED || state == TransferState.CANCELED) {
                    Log.e(TAG, "[Upload] 状态变为失败 transferId=" + id + " key=" + objectKey
                            + " state=" + state.name()
                            + " boundAccessKey=" + maskAccessKey(boundAccessKey) + " boundExp=" + boundExpiration + " boundVersion=" + boundVersion);
                    // FAILED and CANCELED both surface as onError, with a message naming the
                    // state.
                    if (done.compareAndSet(false, true)) {
                        Log.e(TAG, "[Upload] 已通知业务层上传失败 transferId=" + id + " key=" + objectKey + " state=" + state.name());
                        callback.onError(new Exception("Transfer " + state.name()));
                    }
                } else if (state == TransferState.WAITING_FOR_NETWORK) {
                    Log.w(TAG, "[Upload] 等待网络 transferId=" + id + " key=" + objectKey);
                } else {
                    Log.d(TAG, "[Upload] 状态 transferId=" + id + " key=" + objectKey + " state=" + state);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Events with an unknown or zero total are dropped entirely, so the ratio below
                // never divides by zero and the callback sees no progress for them.
                if (bytesTotal <= 0) return;
                double ratio = (double) bytesCurrent / bytesTotal;
                int percent = (int) (ratio * 100);
                // Logs at 0% and at 100% or more, otherwise only on a rise that lands on a
                // multiple of five or jumps ten points or more: after 20%, 23% is skipped, 25%
                // logs, and 37% logs (12 points).
                boolean shouldLog = percent >= 100 || percent == 0 || (percent > lastProgressLog && (percent % 5 == 0 || percent - lastProgressLog >= 10));
                if (shouldLog) {
                    lastProgressLog = percent;
                    Log.i(TAG, "[Upload] 进度 transferId=" + id + " key=" + objectKey
                            + " 已传=" + bytesCurrent + " 总=" + bytesTotal + " " + percent + "%");
                }
                // The callback receives every progress event, whether or not it was logged.
                callback.onProgress(bytesCurrent, bytesTotal, ratio);
            }

            @Override
            public void onError(int id, Exception ex) {
                // A null exception is tolerated throughout; the callback then receives a generic
                // Exception instead.
                String msg = ex != null ? ex.getMessage() : "null";
                String cause = ex != null && ex.getCause() != null ? ex.getCause().getMessage() : "";
                Log.e(TAG, "[Upload] onError transferId=" + id + " key=" + objectKey + " msg=" + msg + " cause=" + cause
                        + " boundAccessKey=" + maskAccessKey(boundAccessKey) + " boundExp=" + boundExpiration + " boundRegion=" + boundRegion + " boundVersion=" + boundVersion + " tuCreatedAtMs=" + createdAtMs);
                if (ex != null) {
                    Log.e(TAG, "[Upload] onError transferId=" + id + " key=" + objectKey + " 异常详情", ex);
                }
                if (done.compareAndSet(false, true)) {
                    Log.e(TAG, "[Upload] 已通知业务层上传失败 transferId=" + id + " key=" + objectKey);
                    callback.onError(ex != null ? ex : new Exception("Transfer error"));
                }
            }
        });
    }

    /**
     * Returns the first record matching both key and absolute path whose state is active and whose
     * recorded total is unknown or equal to expectedLen. Any exception while scanning is logged
     * and treated as no match, so uploadFile falls back to a fresh upload.
     */
    @Nullable
    private TransferObserver findReusableUpload(@NonNull TransferUtility tu,
                                                @NonNull String objectKey,
                                                @NonNull String uploadPath,
                                                long expectedLen) {
        try {
            List<TransferObserver> observers = tu.getTransfersWithType(TransferType.UPLOAD);
            if (observers == null || observers.isEmpty()) {
                return null;
            }
            for (TransferObserver ob : observers) {
                // Records match by key, local file path and length.
                if (ob == null || !objectKey.equals(ob.getKey())
                        || !uploadPath.equals(ob.getAbsoluteFilePath())) {
                    continue;
                }
                TransferState state = ob.getState();
                // A completed record is never reused, so the file is sent again.
                if (state == TransferState.COMPLETED) {
                    continue;
                }
                if (!isActiveState(state)) {
                    continue;
                }

                long oldTotal = ob.getBytesTotal();
                // A recorded total of 0 or less passes; an old total of 2048 against a file now
                // 4096 bytes long is skipped so a changed file is not resumed from stale progress.
                if (oldTotal > 0 && oldTotal != expectedLen) {
                    Log.w(TAG, "[Upload] 同 key 旧任务总大小不匹配，跳过复用 transferId=" + ob.getId()
                            + " key=" + objectKey + " path=" + uploadPath + " oldTotal=" + oldTotal + " newTotal=" + expectedLen);
                    continue;
                }
                return ob;
            }
        } catch (Throwable t) {
            Log.w(TAG, "[Upload] findReusableUpload 异常 key=" + objectKey, t);
        }
        return null;
    }

    /**
     * The four states treated as unfinished and resumable; resumePendingUploads and resumeIfNeeded
     * test the same set inline.
     */
    private static boolean isActiveState(@NonNull TransferState state) {
        return state == TransferState.IN_PROGRESS
                || state == TransferState.WAITING
                || state == TransferState.WAITING_FOR_NETWORK
                || state == TransferState.PAUSED;
    }

    /**
     * Resumes only active states; a failed resume is logged and swallowed, and the caller is not
     * notified through the callback.
     */
    private void resumeIfNeeded(@NonNull TransferUtility tu, @NonNull TransferObserver ob) {
        TransferState state = ob.getState();
        if (state == TransferState.PAUSED
                || state == TransferState.WAITING
                || state == TransferState.WAITING_FOR_NETWORK
                || state == TransferState.IN_PROGRESS) {
            try {
                tu.resume(ob.getId());
                Log.i(TAG, "[Upload] resumeIfNeeded: 已恢复 transferId=" + ob.getId()
                        + " key=" + ob.getKey() + " 原状态=" + state);
            } catch (Throwable t) {
                Log.w(TAG, "[Upload] resumeIfNeeded 异常 transferId=" + ob.getId(), t);
            }
        }
    }
}
