package com.tencent.cloud.tuikit.engine.common;

/**
 * Stand-in for Tencent TUICallEngine's common definitions (the engine is not served; see
 * TUICallEngine). Only the types and values the app names: the result callback, the room id and
 * the video encoder/render settings CallConfig stores as ordinals.
 */
public class TUICommonDefine {

    /** Result of an engine request. */
    public interface Callback {
        void onSuccess();

        void onError(int errCode, String errMsg);
    }

    /** A call room: numeric or string id. */
    public static class RoomId {
        public int intRoomId;
        public String strRoomId = "";
    }

    public static class VideoEncoderParams {
        public enum Resolution { Resolution_640_360, Resolution_960_540, Resolution_1280_720, Resolution_1920_1080 }

        public enum ResolutionMode { Landscape, Portrait }
    }

    public static class VideoRenderParams {
        public enum FillMode { Fill, Fit }

        public enum Rotation { Rotation_0, Rotation_90, Rotation_180, Rotation_270 }
    }
}
