package com.tencent.imsdk.v2;

/** Stand-in for Tencent IM SDK's value callback (IM SDK not served whole; see V2TIMManager). */
public interface V2TIMValueCallback<T> {
    void onSuccess(T t);

    void onError(int code, String desc);
}
