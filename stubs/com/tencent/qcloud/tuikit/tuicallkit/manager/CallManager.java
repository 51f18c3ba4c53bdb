package com.tencent.qcloud.tuikit.tuicallkit.manager;

import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.qcloud.tuicore.TUILogin;

import java.util.List;

/**
 * Stand-in for TUICallKit's call manager (Kotlin singleton, reached from Java through its
 * Companion). It invites users into the running call through the TUICallEngine stand-in.
 */
public class CallManager {
    public static final Companion Companion = new Companion();
    private static CallManager instance;

    public static final class Companion {
        private Companion() {
        }

        public synchronized CallManager getInstance() {
            if (instance == null) instance = new CallManager();
            return instance;
        }
    }

    public void inviteUser(List<String> userIdList, TUICommonDefine.Callback callback) {
        TUICallEngine.createInstance(TUILogin.getAppContext()).inviteUser(userIdList, callback);
    }
}
