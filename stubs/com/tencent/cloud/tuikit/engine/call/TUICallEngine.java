/*
 * Observers and callbacks are called synchronously on the calling thread, except the no-answer
 * timeout, which is posted to the main looper; in the SDK they come back after signalling crosses
 * the call service. Engines live in a static map keyed by user ID, so several users' engines can
 * exist in one process and reach each other's observers directly.
 */
package com.tencent.cloud.tuikit.engine.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.qcloud.tuicore.TUILogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Tencent TUICallEngine (a call service on TRTC; not served, and a call service is not
 * rebuilt here). It is a plain in-process switchboard: each signed-in user has one engine, a call
 * placed rings the callees' engines (their observers get onCallReceived), accept / reject / hang-up
 * reach the other side's observers, and a call nobody answers ends after the call's timeout. No
 * media flows.
 */
public class TUICallEngine {
    private static final Map<String, TUICallEngine> ENGINES = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String userId;
    private final List<TUICallObserver> observers = new ArrayList<>();
    private Call current;
    private boolean multiDevice;

    private TUICallEngine(String userId) {
        this.userId = userId;
    }

    /** The engine of the user signed in through TUILogin. */
    public static TUICallEngine createInstance(Context context) {
        // context is ignored, and the engine returned depends on TUILogin's current user, so a
        // different sign-in yields a different engine, whereas the SDK's createInstance hands back
        // one shared instance.
        return instanceOf(TUILogin.getLoginUser());
    }

    /** The engine of the given user (another device signed in to the same call service). */
    public static synchronized TUICallEngine instanceOf(String userId) {
        String key = userId == null ? "" : userId;
        TUICallEngine engine = ENGINES.get(key);
        if (engine == null) {
            engine = new TUICallEngine(key);
            ENGINES.put(key, engine);
        }
        return engine;
    }

    public void addObserver(TUICallObserver observer) {
        if (observer != null && !observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(TUICallObserver observer) {
        observers.remove(observer);
    }

    public void enableMultiDeviceAbility(boolean enable, TUICommonDefine.Callback callback) {
        // The flag is stored but never read, so nothing changes; in the SDK it lets a call ring
        // every device the user is signed in on.
        multiDevice = enable;
        if (callback != null) callback.onSuccess();
    }

    public void calls(List<String> userIdList, TUICallDefine.MediaType mediaType, TUICallDefine.CallParams params,
                      TUICommonDefine.Callback callback) {
        if (TextUtils.isEmpty(userId)) {
            fail(callback, -1001, "not logged in");
            return;
        }
        if (userIdList == null || userIdList.isEmpty() || userIdList.contains(userId)) {
            fail(callback, -1002, "invalid user list");
            return;
        }
        if (current != null) {
            fail(callback, -1003, "already in a call");
            return;
        }
        Call call = new Call(userId, mediaType, params == null ? new TUICallDefine.CallParams() : params);
        current = call;
        call.joined.add(userId);
        if (callback != null) callback.onSuccess();
        ring(call, userIdList);
        call.finishIfAlone();
    }

    public void inviteUser(List<String> userIdList, TUICommonDefine.Callback callback) {
        Call call = current;
        if (call == null || call.ended) {
            fail(callback, -1004, "not in a call");
            return;
        }
        if (callback != null) callback.onSuccess();
        ring(call, userIdList);
    }

    public void accept(TUICommonDefine.Callback callback) {
        Call call = current;
        if (call == null || !call.pending.remove(userId)) {
            fail(callback, -1005, "no call to accept");
            return;
        }
        call.joined.add(userId);
        if (callback != null) callback.onSuccess();
        if (call.beganAt == 0) {
            call.beganAt = SystemClock.elapsedRealtime();
            for (String id : call.joined) instanceOf(id).each(o -> o.onCallBegin(call.callId, call.mediaType, call.extra));
        } else {
            each(o -> o.onCallBegin(call.callId, call.mediaType, call.extra));
        }
    }

    public void reject(TUICommonDefine.Callback callback) {
        Call call = current;
        if (call == null || !call.pending.remove(userId)) {
            fail(callback, -1005, "no call to reject");
            return;
        }
        current = null;
        if (callback != null) callback.onSuccess();
        instanceOf(call.callerId).each(o -> o.onUserReject(userId));
        call.finishIfAlone();
    }

    public void hangup(TUICommonDefine.Callback callback) {
        Call call = current;
        if (call == null) {
            fail(callback, -1004, "not in a call");
            return;
        }
        if (callback != null) callback.onSuccess();
        if (call.beganAt == 0 && userId.equals(call.callerId)) {
            call.cancel();
        } else {
            call.leave(userId, userId);
        }
    }

    /** The call this user is in or is rung for, or null. */
    public String getCurrentCallId() {
        return current == null ? null : current.callId;
    }

    private void ring(Call call, List<String> userIdList) {
        for (String id : userIdList) {
            if (call.joined.contains(id) || call.pending.contains(id)) continue;
            TUICallEngine callee = instanceOf(id);
            if (callee.current != null) {
                each(o -> o.onUserLineBusy(id));
                continue;
            }
            call.pending.add(id);
            callee.current = call;
            List<String> callees = new ArrayList<>(call.pending);
            callee.each(o -> o.onCallReceived(call.callId, call.callerId, callees, call.mediaType, call.extra));
        }
        MAIN.postDelayed(call::timeOut, call.params.timeout * 1000L);
    }

    private void each(Consumer action) {
        for (TUICallObserver o : new ArrayList<>(observers)) action.accept(o);
    }

    private static void fail(TUICommonDefine.Callback callback, int code, String msg) {
        if (callback != null) callback.onError(code, msg);
    }

    private interface Consumer {
        void accept(TUICallObserver o);
    }

    private static final class Call {
        final String callId = UUID.randomUUID().toString();
        final String callerId;
        final TUICallDefine.MediaType mediaType;
        final TUICallDefine.CallParams params;
        final TUICallDefine.CallObserverExtraInfo extra = new TUICallDefine.CallObserverExtraInfo();
        final Set<String> pending = new LinkedHashSet<>();
        final Set<String> joined = new LinkedHashSet<>();
        long beganAt;
        boolean ended;

        Call(String callerId, TUICallDefine.MediaType mediaType, TUICallDefine.CallParams params) {
            this.callerId = callerId;
            this.mediaType = mediaType;
            this.params = params;
            extra.roomId = params.roomId;
            extra.chatGroupId = params.chatGroupId;
            extra.userData = params.userData;
        }

        /** Callees still ringing get no answer; a call nobody joined is cancelled. */
        void timeOut() {
            if (ended) return;
            for (String id : new ArrayList<>(pending)) {
                pending.remove(id);
                TUICallEngine callee = instanceOf(id);
                callee.current = null;
                callee.each(o -> o.onCallCancelled(callerId));
                instanceOf(callerId).each(o -> o.onUserNoResponse(id));
            }
            finishIfAlone();
        }

        /** Before anyone answered: ends the call when nobody is left ringing. */
        void finishIfAlone() {
            if (ended || beganAt != 0 || !pending.isEmpty()) return;
            ended = true;
            for (String id : joined) {
                TUICallEngine engine = instanceOf(id);
                engine.current = null;
                engine.each(o -> o.onCallCancelled(callerId));
            }
        }

        void cancel() {
            ended = true;
            for (String id : pending) {
                TUICallEngine callee = instanceOf(id);
                callee.current = null;
                callee.each(o -> o.onCallCancelled(callerId));
            }
            pending.clear();
            TUICallEngine caller = instanceOf(callerId);
            caller.current = null;
            caller.each(o -> o.onCallCancelled(callerId));
        }

        /** One party leaves a running call; with fewer than two left it ends for everyone. */
        void leave(String who, String endedBy) {
            if (ended) return;
            long total = beganAt == 0 ? 0 : (SystemClock.elapsedRealtime() - beganAt) / 1000L;
            List<String> leaving = new ArrayList<>();
            if (pending.remove(who)) {
                instanceOf(who).current = null;
                return;
            }
            joined.remove(who);
            leaving.add(who);
            if (joined.size() < 2 && (pending.isEmpty() || joined.isEmpty())) {
                ended = true;
                leaving.addAll(joined);
                joined.clear();
                for (String id : pending) {
                    instanceOf(id).current = null;
                    instanceOf(id).each(o -> o.onCallCancelled(callerId));
                }
                pending.clear();
            }
            for (String id : leaving) {
                TUICallEngine engine = instanceOf(id);
                engine.current = null;
                // Each onCallEnd here carries CallEndReason.Hangup; reject, no answer and cancel
                // come only as other callbacks, so the enum's other reasons never appear, unlike
                // in the SDK.
                engine.each(o -> o.onCallEnd(callId, mediaType, TUICallDefine.CallEndReason.Hangup, endedBy, total, extra));
            }
        }
    }
}
