/*
 * Sends a text payload to one user through the shared SendEngine instance, optionally with a QoS
 * fingerprint that later acknowledgements or loss reports can be matched against.
 */
package app.im;

import android.content.Context;
import android.util.Log;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class MessageSender {
    private static final String tag = "m";

    public static int send(Context context, String toUserId, String dataContent, boolean QoS, int typeu) {
        // A fingerprint is generated only for QoS sends; non-QoS sends pass null.
        String fp = QoS ? Protocal.genFingerPrint() : null;
        return sendWithFingerprint(context, toUserId, dataContent, QoS, fp, typeu);
    }

    public static int sendWithFingerprint(Context context, String toUserId, String dataContent, boolean QoS, String fp, int typeu) {
        int code = 0;
        // Null or empty content returns 0 without touching the engine; 0 is also returned when
        // getInstance yields null, otherwise the engine's code is returned.
        if (dataContent == null || dataContent.length() <= 0) {
            Log.w(tag, "message为null或length<=0，请检查参数.");
            return 0;
        }
        app.transport.SendEngine sender = app.transport.SendEngine.getInstance();
        if (sender != null) {
            code = sender.sendCommonData(dataContent, toUserId, QoS, fp, typeu);
        }
        return code;
    }
}
