package event;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import java.util.ArrayList;

/**
 * Delivery reports of messages sent with QoS: the server's receipt of one message, or the
 * messages that could not be delivered.
 */
public interface QosNotifyListener
{
	void onAckReceived(String fingerPrint, long messageTime);

	void onLostMessages(ArrayList<Protocal> lostMessages);
}
