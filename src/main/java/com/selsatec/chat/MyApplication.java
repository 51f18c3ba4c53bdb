package com.selsatec.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.selsatec.chat.logic.main.loginimpl.MessageParams;
import com.tencent.cloud.tuikit.engine.call.TUICallDefine;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.call.TUICallObserver;

import java.util.List;

import app.common.ActivityStack;
import app.session.ImSessionManager;

/**
 * The application. Holds the IM session core (ImSessionManager, started with the app), tracks live
 * activities (ActivityStack, started count) and keeps the process-wide flags the screens share.
 */
public class MyApplication extends GeneratedApplication {

    private static MyApplication instance;

    // ---- process-wide state shared by the screens ----
    /** App health flag: stays -1 until the launch screen sets 1; -1 on the main screen means the
     *  process was restarted without the launch route, and the app is relaunched. */
    public static int appHealthCheckFlag = -1;
    /** Set while files shared when logged out (LaunchScreenActivity's "isFromShare") wait for the login. */
    public static boolean launchedFromShare;
    public static MessageParams messageSyncParams;
    public static long loginTimestamp;
    /** Start time of this process. */
    public static long processStartTimeMillis = System.currentTimeMillis();
    public static String loginSessionId;
    public static String syncStartFingerprint = "";
    public static String pendingNotificationMessage;
    public static String lastLeftActivity;
    /** The files last shared to the app (ShareReceiveActivity). */
    public static List sharedUris;
    public static int openFromConversation;
    public static boolean historyLoading;
    public static boolean messageSyncReceiving;
    public static boolean messageReceiving;
    public static boolean messageSyncStarting;
    // calls
    public static boolean callInProgress;
    public static boolean inCall;
    public static boolean callConnected;
    public static boolean tailkingSuccess;
    public static boolean showCallFloatWindow;
    public static boolean hasSentCallRecord;
    public static boolean hasSentRejectOrNoResponse;
    public static boolean groupCallInitiatedBySelf;
    public static boolean currentCallIsCaller;
    public static String currentCallFriendId;
    public static String currentCallUserId;
    public static String currentCallGroupId;
    // message editing
    public static boolean editingMessage;
    public static boolean editMode;
    public static boolean editSendAsNew;
    public static boolean editAsNewMessage;
    public static String editfpForMessage;
    public static String editOriginalText = "";
    // one-shot UI flags
    public static boolean splashLoaded;
    public static boolean pageLoaded;
    public static boolean inputMethodShown;
    public static boolean imAnimationShown;
    public static boolean enteredHome;
    public static boolean enteredEvaActivity;
    public static boolean circleSelectionLoaded;

    private ImSessionManager coreManager;
    private int startedActivities;

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        getCoreManager();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().push(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().remove(activity);
            }
        });
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static MyApplication getApplication(Context context) {
        if (context != null && context.getApplicationContext() instanceof MyApplication) {
            return (MyApplication) context.getApplicationContext();
        }
        return instance;
    }

    public static MyApplication from(Context context) {
        return getApplication(context);
    }

    public static MyApplication fromContext(Context context) {
        return getApplication(context);
    }

    public static MyApplication getInstance(Context context) {
        return getApplication(context);
    }

    public static Context getAppContext() {
        return instance;
    }

    /** The IM session core; built (SDK set up, caches created) when the app starts. */
    public synchronized ImSessionManager getCoreManager() {
        if (coreManager == null) {
            coreManager = new ImSessionManager(this);
        }
        return coreManager;
    }

    public ImSessionManager getIMClientManager() {
        return getCoreManager();
    }

    public ImSessionManager getClientManager() {
        return getCoreManager();
    }

    public ImSessionManager getSessionManager() {
        return getCoreManager();
    }

    public ImSessionManager getImSessionManager() {
        return getCoreManager();
    }

    public ImSessionManager getIMManager() {
        return getCoreManager();
    }

    public ImSessionManager getAccountManager() {
        return getCoreManager();
    }

    public ImSessionManager getAppCore() {
        return getCoreManager();
    }

    /** True while at least one activity of the app is started (visible). */
    public boolean hasActivitiesStarted() {
        return startedActivities > 0;
    }

    public boolean isAppInForeground() {
        return hasActivitiesStarted();
    }

    /**
     * Registers the app's call observer again after a TUI login, on the engine of the user now
     * signed in (and off the previous one). It keeps the process-wide call flags for calls taken
     * anywhere in the app, also while no chat screen is open: a call in progress blocks a second
     * one until it ends.
     */
    public static void reRegisterCallObserver() {
        if (callObserverEngine != null) {
            callObserverEngine.removeObserver(CALL_OBSERVER);
        }
        callObserverEngine = TUICallEngine.createInstance(getAppContext());
        callObserverEngine.addObserver(CALL_OBSERVER);
    }

    private static TUICallEngine callObserverEngine;

    private static final TUICallObserver CALL_OBSERVER = new TUICallObserver() {
        @Override
        public void onCallBegin(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
            callInProgress = true;
        }

        @Override
        public void onCallCancelled(String callerId) {
            callEnded();
        }

        @Override
        public void onCallEnd(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallEndReason reason,
                              String userId, long totalTime, TUICallDefine.CallObserverExtraInfo info) {
            callEnded();
        }

        private void callEnded() {
            callInProgress = false;
            inCall = false;
            callConnected = false;
            // also for a call whose end no friend chat screen saw (its onCallEnd clears it too)
            tailkingSuccess = false;
        }
    };
}
