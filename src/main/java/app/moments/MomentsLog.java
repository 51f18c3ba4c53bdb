/*
 * Writes publish-flow messages to the platform log under one tag, and picks either that tag or a
 * separate HTTP tag for a given request.
 */
package app.moments;

import android.util.Log;

import com.selvanor.framework.dto.DataFromClient;

/**
 * 发布流程调试日志。
 */
public final class MomentsLog {

    private static final String TAG_PUBLISH = "MomentsPublish";
    private static final String TAG_HTTP = "MomentsHttp";

    private MomentsLog() {
    }

    public static void logDebug(String message) {
        Log.d(TAG_PUBLISH, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG_PUBLISH, message);
    }

    public static void logWarn(String message) {
        Log.w(TAG_PUBLISH, message);
    }

    public static void logError(String message, Throwable throwable) {
        Log.e(TAG_PUBLISH, message, throwable);
    }

    /**
     * A null request, or any processor/action pair other than the one checked below, gets the HTTP
     * tag.
     */
    public static String getLogTag(DataFromClient dataFromClient) {
        if (dataFromClient == null) {
            return TAG_HTTP;
        }
        // 处理器 1009、动作 0 的请求使用发布日志标签
        if (dataFromClient.getProcessorId() == 1009
            && dataFromClient.getActionId() == 0) {
            return TAG_PUBLISH;
        }
        return TAG_HTTP;
    }
}
