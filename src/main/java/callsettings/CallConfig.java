/*
 * Holds process-wide call settings as mutable static fields that callers read and overwrite
 * directly. The static block fills them with defaults the first time the class is used. Only the
 * ring bell comes from stored preferences, so it holds whatever was saved when the class loaded.
 */
package callsettings;

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.qcloud.tuicore.util.SPUtils;

public abstract class CallConfig {
    public static String sdkAppId;
    public static String userId;
    public static String userSig;
    public static String callBell;
    public static boolean muted;
    public static boolean cameraOn;
    public static boolean micOn;
    public static boolean speakerOn;
    public static int callType;
    public static String roomId;
    public static int timeoutSeconds;
    public static String groupId;
    public static String callerId;
    public static int encoderResolution;
    public static int encoderMode;
    public static int renderFillMode;
    public static int renderRotation;
    public static int maxMembers;

    static {
        sdkAppId = "";
        userId = "";
        userSig = "";
        callBell = SPUtils.getInstance("per_profile_tuicallkit").getString("per_call_bell");
        muted = false;
        cameraOn = true;
        micOn = true;
        speakerOn = true;
        callType = 0;
        roomId = "";
        timeoutSeconds = 30;//总控制时长
        groupId = "";
        CallConfig.callerId = "";
        // The encoder and render fields keep an enum constant's ordinal, not the constant itself.
        // Turning one back means indexing that enum's values() array, and reordering the enum
        // changes what a stored number means.
        encoderResolution = TUICommonDefine.VideoEncoderParams.Resolution.Resolution_640_360.ordinal();
        encoderMode = TUICommonDefine.VideoEncoderParams.ResolutionMode.Portrait.ordinal();
        renderFillMode = TUICommonDefine.VideoRenderParams.FillMode.Fill.ordinal();
        renderRotation = TUICommonDefine.VideoRenderParams.Rotation.Rotation_0.ordinal();
        maxMembers = 6;
    }
}
