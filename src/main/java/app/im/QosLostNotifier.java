/*
 * Routes QoS callbacks from the messaging layer to QosAckHelper, holding the Context that the
 * helper uses for its database writes.
 */
package app.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import java.util.ArrayList;

import event.QosNotifyListener;
import net.x52im.mobileimsdk.server.protocal.Protocal;

public class QosLostNotifier implements QosNotifyListener {
    private static final String tag = "l";
    private Context context;

    public QosLostNotifier(Context context) {
        this.context = context;
    }

    @Override
    public void onAckReceived(String messageFingerPrint, long messageTime) {
        // A null fingerprint is ignored. Matching tries the one-to-one cache, then the group
        // cache, and through short-circuiting calls the QoS ack handler only when neither matched;
        // only a miss in all three is logged.
        if (messageFingerPrint != null) {
            boolean succForSingle = QosAckHelper.onSingleQosAck(this.context, messageFingerPrint, messageTime);
            boolean succForGroup = false;
            if (!succForSingle) {
                succForGroup = QosAckHelper.onGroupQosAck(this.context, messageFingerPrint, messageTime);
            }
            if (succForSingle || succForGroup || MyApplication.getInstance().getCoreManager().getQosAckHandler().handleAck(messageFingerPrint)) {
                return;
            }
            Log.d(tag, "【QoS】指纹是" + messageFingerPrint + "的应答包没有找到匹配目标，意味着目前应用层不用理会此类应答包，忽略之...");
        }
    }

    @Override
    public void onLostMessages(ArrayList<Protocal> lostMessages) {
        Log.d(tag, "【QoS丢包通知】收到系统的未实时送达消息通知，当前共有" + lostMessages.size() + "个包QoS保证机制结束，判定为【无法实时送达】！");
        // The single pass removes the entries it matched, so the second size check skips the group
        // pass once every entry was handled, and the group pass sees only what remains.
        if (lostMessages.size() > 0) {
            QosAckHelper.onSingleQosLost(this.context, lostMessages);
        }
        if (lostMessages.size() > 0) {
            QosAckHelper.onGroupQosLost(this.context, lostMessages);
        }
    }
}
