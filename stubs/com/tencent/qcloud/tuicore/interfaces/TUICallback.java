package com.tencent.qcloud.tuicore.interfaces;

/** Stand-in for TUICore's result callback (not served). */
public abstract class TUICallback {
    public abstract void onSuccess();

    public abstract void onError(int errorCode, String errorMessage);
}
