package com.tencent.cloud.tuikit.engine.call;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;

/**
 * Stand-in for Tencent TUICallEngine's call definitions (not served; see TUICallEngine): media
 * type, call parameters, the extra information observers receive and why a call ended.
 */
public class TUICallDefine {

    public enum MediaType { Unknown, Audio, Video }

    public enum CallEndReason { Unknown, Hangup, Reject, NoResponse, Offline, LineBusy, Canceled }

    /** Offline push text, parsed from JSON by the app. */
    public static class OfflinePushInfo {
        public String title;
        public String desc;
    }

    public static class CallParams {
        public TUICommonDefine.RoomId roomId;
        /** Seconds the callees ring before the call counts as unanswered. */
        public int timeout = 30;
        public String userData = "";
        public String chatGroupId = "";
        public OfflinePushInfo offlinePushInfo;
    }

    public static class CallObserverExtraInfo {
        public TUICommonDefine.RoomId roomId;
        public String chatGroupId;
        public String userData;
    }
}
