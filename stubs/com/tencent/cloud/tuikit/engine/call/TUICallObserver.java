package com.tencent.cloud.tuikit.engine.call;

import java.util.List;

/**
 * Stand-in for Tencent TUICallEngine's observer (not served; see TUICallEngine). The app overrides
 * what it needs; every event is a no-op here.
 */
public abstract class TUICallObserver {

    /** A call rings on this user's side. */
    public void onCallReceived(String callId, String callerId, List<String> calleeIdList,
                               TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
    }

    /** The call ended before it began (cancelled by the caller, or nobody answered). */
    public void onCallCancelled(String callerId) {
    }

    public void onCallBegin(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo info) {
    }

    /** totalTime is in seconds. */
    public void onCallEnd(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallEndReason reason,
                          String userId, long totalTime, TUICallDefine.CallObserverExtraInfo info) {
    }

    public void onUserReject(String userId) {
    }

    public void onUserNoResponse(String userId) {
    }

    public void onUserLineBusy(String userId) {
    }
}
