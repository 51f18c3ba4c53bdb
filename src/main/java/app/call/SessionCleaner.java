package app.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.qcloud.tuicore.TUILogin;

/**
 * Ends the call session on logout: a running TUI call is hung up, the user is signed out of the
 * call service and the process-wide call state is reset. The session core calls clear() from a
 * background thread; the work runs on the main thread, where the call observers run.
 */
public class SessionCleaner {
    private static SessionCleaner instance;
    private final Context context;

    private SessionCleaner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new SessionCleaner(context);
        }
        return instance;
    }

    public void clear() {
        new Handler(Looper.getMainLooper()).post(this::clearNow);
    }

    private void clearNow() {
        if (TUILogin.isUserLogined()) {
            TUICallEngine engine = TUICallEngine.createInstance(context);
            if (engine.getCurrentCallId() != null) {
                engine.hangup(null);
            }
            TUILogin.logout(null);
        }
        MyApplication.callInProgress = false;
        MyApplication.inCall = false;
        MyApplication.callConnected = false;
        MyApplication.tailkingSuccess = false;
        MyApplication.showCallFloatWindow = false;
        MyApplication.hasSentCallRecord = false;
        MyApplication.hasSentRejectOrNoResponse = false;
        MyApplication.groupCallInitiatedBySelf = false;
        MyApplication.currentCallIsCaller = false;
        MyApplication.currentCallFriendId = null;
        MyApplication.currentCallUserId = null;
        MyApplication.currentCallGroupId = null;
    }
}
