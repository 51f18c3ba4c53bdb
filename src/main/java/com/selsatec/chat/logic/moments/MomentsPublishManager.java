/*
 * Publishes moments off the main thread: enqueuePublish stores the params by moment id and starts
 * a worker thread. The worker validates the params and, for images (mode 1) or a video (mode 2),
 * uploads through MomentsMediaUploader and then submits from a second thread; other modes submit
 * directly. paramsById holds every publish that is still wanted, activeIds allows one worker per
 * id, and pendingRetries holds the delayed main-thread retry for each id. Each run ends in
 * success, failure (placeholder removed or marked failed) or a retry 3 s later, and a
 * default-network callback restarts waiting media publishes when connectivity returns. Listener
 * callbacks are posted to the main looper through mainHandler.
 */
package com.selsatec.chat.logic.moments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import app.moments.MomentCache;
import app.moments.MomentsErrorUtils;
import app.moments.MomentsLog;
import app.moments.MomentsPostUtils;
import app.moments.MomentsPublishValidator;
import app.moments.NotificationCard;
import app.moments.VideoPickValidator;
import app.common.AppUtils;

import model.MomentItem;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 朋友圈后台发表管理器。
 */
public final class MomentsPublishManager {

    /**
     * Eagerly created singleton, so every caller shares the same maps, handler and listener.
     */
    private static final MomentsPublishManager instance = new MomentsPublishManager();

    public static MomentsPublishManager getInstance() {
        return instance;
    }

    /**
     * Every method here is invoked on the main looper, because the notify methods are only reached
     * through mainHandler posts.
     */
    public interface PublishCallback {
        void onMomentChanged(MomentItem moment);
        void onQueueChanged();
        void onProgress(String momentId, float progress);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * An entry means the publish is still wanted. Success, failure and cancel remove it, and
     * submitToServer and onRetryDelayElapsed check it, so a cancel stops later stages.
     */
    private final Map<String, MomentsPublishParams> paramsById = new ConcurrentHashMap<>();
    /**
     * Ids that have a worker running. The boolean result of add is the guard that keeps a second
     * thread from starting for the same id.
     */
    private final Set<String> activeIds = ConcurrentHashMap.newKeySet();
    /**
     * The scheduled retry runnable is kept so that cancelRetry can remove that exact instance from
     * mainHandler.
     */
    private final Map<String, Runnable> pendingRetries = new ConcurrentHashMap<>();
    /**
     * Uptime of the last posted progress for each id, used for the 150 ms throttle in
     * dispatchProgress.
     */
    private final Map<String, Long> lastProgressTimes = new ConcurrentHashMap<>();
    private PublishCallback listener;
    /**
     * Set only after registration succeeds, so the network callback is registered once.
     */
    private boolean networkCallbackRegistered;

    private MomentsPublishManager() {
    }

    /**
     * A non-empty server message is mapped through MomentsErrorUtils. Otherwise resId is used,
     * with 0 falling back to general_error; for example, failPublish(params, 0, null) shows
     * general_error.
     */
    private static void showToast(String message, int resId) {
        Context ctx = MyApplication.getInstance();
        if (ctx == null) {
            return;
        }
        String text;
        if (!TextUtils.isEmpty(message)) {
            text = MomentsErrorUtils.getErrorMessage(ctx, message);
        } else {
            text = ctx.getString(resId != 0 ? resId : R.string.general_error);
        }
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 注册状态回调，并监听网络恢复以重试待发表动态。
     */
    public void setListener(PublishCallback listener) {
        this.listener = listener;
        // Only a non-null listener triggers registration. Clearing the listener leaves the network
        // callback registered.
        if (listener != null) {
            registerNetworkCallback();
        }
    }

    /**
     * 取消本地待发表占位并通知队列变更。
     */
    public void cancelPublish(String momentId) {
        if (TextUtils.isEmpty(momentId)) {
            return;
        }
        // The retry is cancelled before params are removed, so a retry that is already scheduled
        // cannot restart the publish. An upload in progress keeps running, but it stops at the
        // paramsById check in submitToServer.
        cancelRetry(momentId);
        paramsById.remove(momentId);
        MomentCache.removeMoment(momentId);
        postQueueChanged();
    }

    /**
     * 启动异步发表流程。
     */
    public void enqueuePublish(UserEntity user, MomentsPublishParams params) {
        // A null user or null params is ignored without any notification.
        if (user == null || params == null) {
            return;
        }
        // If a worker for this id is already active, startPublishThread returns without starting a
        // thread, and that worker keeps using the params object it started with.
        paramsById.put(params.getMomentId(), params);
        MomentsLog.logInfo("入队发表 momentId=" + params.getMomentId()
                + " mode=" + params.getPublishMode()
                + " images=" + (params.getImagePaths() != null ? params.getImagePaths().size() : 0));
        startPublishThread(user, params);
    }

    private void notifyQueueChanged() {
        // The listener is copied into a local, so a concurrent setListener(null) between the check
        // and the call cannot cause a null dereference.
        PublishCallback cb = listener;
        if (cb != null) {
            cb.onQueueChanged();
        }
    }

    private void notifyMomentChanged(MomentItem moment) {
        PublishCallback cb = listener;
        if (cb != null) {
            cb.onMomentChanged(moment);
        }
    }

    private void notifyProgress(String momentId, float progress) {
        PublishCallback cb = listener;
        if (cb != null) {
            cb.onProgress(momentId, progress);
        }
    }

    private void reportImageProgress(MomentsPublishParams params, float fraction) {
        dispatchProgress(params.getMomentId(), fraction, false);
    }

    private void reportVideoProgress(MomentsPublishParams params, float fraction) {
        dispatchProgress(params.getMomentId(), fraction, false);
    }

    /**
     * Runs on the main thread 3 s after scheduling. It does nothing if the publish was cancelled
     * or finished meanwhile, or if a worker was already started, for example by the network
     * callback.
     */
    private void onRetryDelayElapsed(String momentId, UserEntity user, MomentsPublishParams params) {
        pendingRetries.remove(momentId);
        if (!paramsById.containsKey(momentId) || activeIds.contains(momentId)) {
            return;
        }
        startPublishThread(user, params);
    }

    private void publishInBackground(UserEntity user, MomentsPublishParams params, String momentId) {
        try {
            publishWithMedia(user, params);
        } finally {
            // For modes 1 and 2 the upload continues asynchronously, so the active mark must
            // outlive this method. It is released later by submitToServer's finally, failPublish,
            // markPublishFailed or queueForRetry. Mode 0 is released here.
            if (params.getPublishMode() == 0) {
                releaseActive(momentId);
            }
        }
    }

    private void submitPublishRequest(UserEntity user, MomentsPublishParams params, List<NotificationCard> uploadedCards) {
        submitToServer(user, params, uploadedCards);
    }

    private void postQueueChanged() {
        mainHandler.post(() -> notifyQueueChanged());
    }

    private void postMomentChanged(MomentItem moment) {
        mainHandler.post(() -> notifyMomentChanged(moment));
    }

    private void startPublishThread(UserEntity user, MomentsPublishParams params) {
        String momentId = params.getMomentId();
        // If the id is already active, add returns false and no second worker starts.
        if (!activeIds.add(momentId)) {
            return;
        }
        new Thread(() -> publishInBackground(user, params, momentId)).start();
    }

    /**
     * Reached 800 ms after a network becomes available. It needs the app in the foreground, a
     * connection and a current user.
     */
    private void retryPendingPublishes() {
        if (!isAppInForeground()) {
            return;
        }
        MyApplication app = MyApplication.getInstance();
        if (app == null || !AppUtils.isNetworkConnected(app)) {
            return;
        }
        UserEntity user = MyApplication.getInstance().getCoreManager().getCurrentUser();
        if (user == null) {
            return;
        }
        // Iterates over a snapshot list, so workers removing entries during the loop do not change
        // what is visited.
        for (MomentsPublishParams params : new ArrayList<>(paramsById.values())) {
            if (params == null || activeIds.contains(params.getMomentId())) {
                continue;
            }
            // Only publishes with images or a video are restarted here.
            if (!hasMediaToUpload(params)) {
                continue;
            }
            // Invalid params are marked failed instead of being restarted.
            if (!MomentsPublishValidator.isPublishParamsValid(params)) {
                markPublishFailed(params);
                continue;
            }
            startPublishThread(user, params);
        }
    }

    private void registerNetworkCallback() {
        if (networkCallbackRegistered) {
            return;
        }
        Context ctx = MyApplication.getInstance();
        if (ctx == null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // onAvailable is called off the main thread. Posting with an 800 ms delay moves the
            // retry onto mainHandler.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                private void onNetworkReady() {
                    retryPendingPublishes();
                }

                @Override
                public void onAvailable(Network network) {
                    mainHandler.postDelayed(this::onNetworkReady, 800L);
                }
            });
            // Any exception leaves the flag false, so a later setListener call tries to register
            // again.
            networkCallbackRegistered = true;
        } catch (Exception ignore) {
        }
    }

    private boolean isAppInForeground() {
        MyApplication app = MyApplication.getInstance();
        return app != null && app.hasActivitiesStarted();
    }

    /**
     * Mode 1 needs a non-empty image list and mode 2 a non-empty video path. Every other mode
     * returns false, so queueForRetry fails it instead of retrying.
     */
    private boolean hasMediaToUpload(MomentsPublishParams params) {
        if (params == null) {
            return false;
        }
        int mode = params.getPublishMode();
        if (mode == 1) {
            return params.getImagePaths() != null && !params.getImagePaths().isEmpty();
        }
        if (mode == 2) {
            return !TextUtils.isEmpty(params.getVideoPath());
        }
        return false;
    }

    /**
     * An Exception yields its message, or toString() when the message is empty. A non-empty String
     * is returned as is. Anything else yields null, and the toast then falls back to
     * general_error.
     */
    private String extractErrorMessage(DataFromServer dataFromServer) {
        if (dataFromServer == null) {
            return null;
        }
        Object value = dataFromServer.getReturnValue();
        if (value instanceof Exception) {
            String msg = ((Exception) value).getMessage();
            return TextUtils.isEmpty(msg) ? value.toString() : msg;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return null;
    }

    /**
     * Returns true only while the device reports a connection, either for an Exception return
     * value or for an unsuccessful response. When offline it returns false, and submitToServer
     * falls through to a retry. For example, a timeout while online fails permanently, while the
     * same timeout offline is retried.
     */
    private boolean isNetworkError(DataFromServer dataFromServer) {
        if (dataFromServer == null) {
            return false;
        }
        MyApplication app = MyApplication.getInstance();
        boolean networkConnected = app != null && AppUtils.isNetworkConnected(app);
        Object value = dataFromServer.getReturnValue();
        if (value instanceof Exception) {
            return networkConnected;
        }
        return networkConnected && !dataFromServer.isSuccess();
    }

    /**
     * When the local placeholder exists, the server result and uploaded media are applied to it,
     * it is dropped from MomentCache, and it is posted as a changed moment. Otherwise only a queue
     * change is posted. The active mark is released by submitToServer's finally.
     */
    private void onPublishSuccess(MomentsPublishParams params, DataFromServer data, List<NotificationCard> uploadedCards) {
        if (params == null) {
            return;
        }
        String momentId = params.getMomentId();
        cancelRetry(momentId);
        paramsById.remove(momentId);
        clearProgressTime(momentId);
        MomentItem pending = MomentCache.findMoment(momentId);
        if (pending != null) {
            MomentsPostUtils.applyPostResult(pending, data);
            MomentsPostUtils.applyMedia(pending, uploadedCards);
            MomentCache.removeMoment(momentId);
            postMomentChanged(pending);
            return;
        }
        MomentCache.removeMoment(momentId);
        postQueueChanged();
    }

    private void submitToServer(UserEntity user, MomentsPublishParams params, List<NotificationCard> uploadedCards) {
        if (params == null) {
            return;
        }
        // Read before the try block so that the finally block can release the active mark on every
        // exit path.
        String momentId = params.getMomentId();
        try {
            // A cancel or earlier failure removed the params, so nothing is sent.
            if (!paramsById.containsKey(momentId)) {
                return;
            }
            MyApplication app = MyApplication.getInstance();
            // Offline before the request means the publish is retried rather than failed. A null
            // application skips this check.
            if (app != null && !AppUtils.isNetworkConnected(app)) {
                queueForRetry(user, params);
                return;
            }
            int mode = params.getPublishMode();
            // Media modes must have uploaded cards. An empty result fails with the upload-failed
            // message and is not retried.
            if ((mode == 1 || mode == 2)
                    && (uploadedCards == null || uploadedCards.isEmpty())) {
                failPublish(params, R.string.moments_publish_upload_failed, null);
                return;
            }
            String json = MomentsPostUtils.buildPublishJson(user, params.getMomentId(), params.getContent(),
                    uploadedCards, params.getVisibilityType(), params.getVisibilitySelectedIds(),
                    params.getRemindUsers(), params.getLocationMeta(), params.isHideLocation());
            if (TextUtils.isEmpty(json)) {
                failPublish(params, R.string.general_error, null);
                return;
            }
            MomentsLog.logInfo("提交发布接口 momentId=" + momentId
                    + " mode=" + mode
                    + " mediaCount=" + (uploadedCards != null ? uploadedCards.size() : 0));
            if (mode == 1 || mode == 2) {
                // Forces 100% past the throttle, so the UI shows uploads complete while the API
                // call runs.
                dispatchProgress(momentId, 100f, true);
            }
            DataFromServer data = HttpRestHelper.postMomentsUpload(json);
            if (MomentsPostUtils.isSuccessResponse(data)) {
                MomentsLog.logInfo("发布成功 momentId=" + momentId);
                onPublishSuccess(params, data, uploadedCards);
                return;
            }
            // A business error code fails permanently with the server message. The error code is
            // checked before the network check, so such a response is never retried.
            if (MomentsPostUtils.hasErrorCode(data)) {
                String msg = MomentsPostUtils.getResponseMessage(data);
                MomentsLog.logWarn("发布业务失败 momentId=" + momentId + " msg=" + msg);
                failPublish(params, 0, msg);
                return;
            }
            if (isNetworkError(data)) {
                String msg = extractErrorMessage(data);
                MomentsLog.logWarn("发布服务端失败 momentId=" + momentId + " msg=" + msg);
                failPublish(params, 0, msg);
                return;
            }
            // Reached only when the response is neither a success nor a business error and
            // isNetworkError returned false, which means no connection was reported.
            MomentsLog.logWarn("发布网络失败，将重试 momentId=" + momentId);
            queueForRetry(user, params);
        } finally {
            releaseActive(momentId);
        }
    }

    private void cancelRetry(String momentId) {
        Runnable retry = pendingRetries.remove(momentId);
        if (retry != null) {
            mainHandler.removeCallbacks(retry);
        }
    }

    /**
     * Any earlier retry for the id is cancelled first, so at most one delayed retry per id is
     * pending. It fires on the main thread after 3000 ms.
     */
    private void schedulePublishRetry(UserEntity user, MomentsPublishParams params) {
        if (params == null || user == null) {
            return;
        }
        String momentId = params.getMomentId();
        cancelRetry(momentId);
        Runnable retry = () -> onRetryDelayElapsed(momentId, user, params);
        pendingRetries.put(momentId, retry);
        mainHandler.postDelayed(retry, 3000L);
    }

    private void releaseActive(String momentId) {
        if (!TextUtils.isEmpty(momentId)) {
            activeIds.remove(momentId);
        }
    }

    /**
     * Drops all state and removes the placeholder from MomentCache, then shows a toast. Unlike
     * markPublishFailed, no failed entry stays visible.
     */
    private void failPublish(MomentsPublishParams params, int errRes, String errMsg) {
        if (params == null) {
            return;
        }
        cancelRetry(params.getMomentId());
        paramsById.remove(params.getMomentId());
        releaseActive(params.getMomentId());
        clearProgressTime(params.getMomentId());
        MomentCache.removeMoment(params.getMomentId());
        postQueueChanged();
        mainHandler.post(() -> showToast(errMsg, errRes));
    }

    private void queueForRetry(UserEntity user, MomentsPublishParams params) {
        if (params == null) {
            return;
        }
        // The active mark is released first so that the later retry's startPublishThread can claim
        // the id again.
        releaseActive(params.getMomentId());
        if (!paramsById.containsKey(params.getMomentId())) {
            return;
        }
        // Background publishes are failed instead of queued. Retries are also limited to the
        // foreground in retryPendingPublishes.
        if (!isAppInForeground()) {
            failPublish(params, R.string.moments_publish_upload_failed, null);
            return;
        }
        if (!hasMediaToUpload(params)) {
            failPublish(params, R.string.moments_publish_upload_failed, null);
            return;
        }
        paramsById.put(params.getMomentId(), params);
        MomentItem pending = MomentCache.findMoment(params.getMomentId());
        // Status 1 is written and the queue notified only on a change, so repeated retries do not
        // repeat notifications.
        if (pending != null && pending.getPublishStatus() != 1) {
            pending.setPublishStatus(1);
            MomentCache.updateMoment(pending);
            postQueueChanged();
        }
        schedulePublishRetry(user, params);
    }

    /**
     * Keeps the placeholder in MomentCache with status 2 and progress -1 and shows no toast,
     * unlike failPublish, which removes it.
     */
    private void markPublishFailed(MomentsPublishParams params) {
        if (params == null) {
            return;
        }
        cancelRetry(params.getMomentId());
        paramsById.remove(params.getMomentId());
        releaseActive(params.getMomentId());
        clearProgressTime(params.getMomentId());
        MomentItem pending = MomentCache.findMoment(params.getMomentId());
        if (pending != null) {
            pending.setPublishStatus(2);
            pending.setUploadProgress(-1f);
            MomentCache.updateMoment(pending);
        }
        postQueueChanged();
    }

    private void clearProgressTime(String momentId) {
        if (!TextUtils.isEmpty(momentId)) {
            lastProgressTimes.remove(momentId);
        }
    }

    /**
     * Values are clamped to 0–100, for example 120 becomes 100. The cached draft is updated on
     * every call, but listener posts are throttled to one per 150 ms unless force is set or the
     * value reaches 100. For example, with posts at t=1000 and t=1100 the second is skipped, and
     * one at t=1160 is posted.
     */
    private void dispatchProgress(String momentId, float progress, boolean force) {
        if (TextUtils.isEmpty(momentId)) {
            return;
        }
        float clamped = Math.min(100f, Math.max(0f, progress));

        MomentItem cached = MomentCache.findMoment(momentId);

        if (cached != null && cached.isLocalDraft() && cached.isUploadingMedia()) {
            cached.setUploadProgress(clamped);
            MomentCache.updateMoment(cached);
        }

        long now = SystemClock.uptimeMillis();
        Long lastTime = lastProgressTimes.get(momentId);
        if (!force && lastTime != null && now - lastTime < 150L && clamped < 100f) {
            return;
        }
        lastProgressTimes.put(momentId, now);
        mainHandler.post(() -> notifyProgress(momentId, clamped));
    }

    /**
     * Runs on the worker thread. A successful upload hands off to a new submit thread, onFailure
     * marks the publish failed, and onEmpty queues a retry.
     */
    private void publishWithMedia(UserEntity user, MomentsPublishParams params) {
        if (!MomentsPublishValidator.isPublishParamsValid(params)) {
            markPublishFailed(params);
            return;
        }
        int mode = params.getPublishMode();
        if (mode == 1) {
            if (!MomentsMediaUploader.isS3Enabled()) {
                failPublish(params, R.string.moments_publish_s3_required, null);
                return;
            }
            dispatchProgress(params.getMomentId(), 0f, true);
            MomentsMediaUploader.uploadImages(user.getUser_uid(), params.getImagePaths(), new MomentsMediaUploader.UploadListener() {
                @Override
                public void onSuccess(List<NotificationCard> uploadedCards) {
                    MomentsLog.logInfo("S3 图片上传完成 momentId=" + params.getMomentId()
                            + " count=" + (uploadedCards != null ? uploadedCards.size() : 0));
                    startSubmitThread(user, params, uploadedCards);
                }

                @Override
                public void onFailure() {
                    markPublishFailed(params);
                }

                @Override
                public void onEmpty() {
                    queueForRetry(user, params);
                }
            }, fraction -> reportImageProgress(params, fraction));
        } else if (mode == 2) {
            if (!MomentsMediaUploader.isS3Enabled()) {
                failPublish(params, R.string.moments_publish_s3_required, null);
                return;
            }
            MyApplication app = MyApplication.getInstance();
            // When the application instance is null, video validation is skipped.
            if (app != null && !VideoPickValidator.isValidVideo(app, params.getVideoPath())) {
                markPublishFailed(params);
                return;
            }
            dispatchProgress(params.getMomentId(), 0f, true);
            MomentsMediaUploader.uploadVideo(user.getUser_uid(), params.getVideoPath(), new MomentsMediaUploader.SingleUploadCallback() {
                @Override
                public void onSuccess(NotificationCard card) {
                    List<NotificationCard> cards = new ArrayList<>();
                    cards.add(card);
                    MomentsLog.logInfo("S3 视频上传完成 momentId=" + params.getMomentId());
                    startSubmitThread(user, params, cards);
                }

                @Override
                public void onFailure() {
                    markPublishFailed(params);
                }

                @Override
                public void onEmpty() {
                    queueForRetry(user, params);
                }
            }, fraction -> reportVideoProgress(params, fraction));
        } else {
            // Other modes submit right away on this worker thread with no cards. submitToServer
            // accepts that only when the mode is not 1 or 2.
            submitToServer(user, params, null);
        }
    }

    private void startSubmitThread(UserEntity user, MomentsPublishParams params, List<NotificationCard> uploadedCards) {
        // The upload callbacks' thread is left as soon as the submit thread starts; the blocking
        // HTTP call runs on the new named thread.
        new Thread(() -> submitPublishRequest(user, params, uploadedCards), "MomentsPublishApi").start();
    }
}
