package com.tencent.qcloud.tuikit.tuicallkit;

import android.content.Context;

import com.tencent.cloud.tuikit.engine.call.TUICallDefine;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.qcloud.tuicore.TUILogin;

import java.util.List;

/**
 * Stand-in for Tencent TUICallKit (the call UI kit; not served, no UI here). It places calls
 * through the TUICallEngine stand-in, keeps the signed-in user's call profile in the IM stand-in
 * and keeps the UI switches it is given.
 */
public class TUICallKit {
    private static TUICallKit instance;
    private final Context context;
    private boolean floatWindow;
    private boolean virtualBackground;
    private boolean incomingBanner;
    /** The last call's room-join type as the app passes it (null for group calls). */
    private Integer roomJoinType;

    private TUICallKit(Context context) {
        this.context = context;
    }

    public static synchronized TUICallKit createInstance(Context context) {
        if (instance == null) {
            instance = new TUICallKit(context == null ? null : context.getApplicationContext());
        }
        return instance;
    }

    public void calls(List<String> userIdList, TUICallDefine.MediaType mediaType, TUICallDefine.CallParams params,
                      TUICommonDefine.Callback callback, Integer roomJoinType) {
        this.roomJoinType = roomJoinType;
        TUICallEngine.createInstance(context).calls(userIdList, mediaType, params, callback);
    }

    public void setSelfInfo(String nickname, String avatar, TUICommonDefine.Callback callback) {
        String userId = TUILogin.getLoginUser();
        if (userId == null) {
            if (callback != null) callback.onError(-1001, "not logged in");
            return;
        }
        V2TIMUserFullInfo info = new V2TIMUserFullInfo(userId);
        info.setNickname(nickname);
        info.setFaceUrl(avatar);
        V2TIMManager.getInstance().setSelfInfo(info);
        if (callback != null) callback.onSuccess();
    }

    public void enableFloatWindow(boolean enable) {
        floatWindow = enable;
    }

    public void enableVirtualBackground(boolean enable) {
        virtualBackground = enable;
    }

    public void enableIncomingBanner(boolean enable) {
        incomingBanner = enable;
    }
}
