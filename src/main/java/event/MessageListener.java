package event;

/**
 * IM data events: a message from another user (typeu = the app's message type, timestamp = the
 * server's time for it), an error the server reports, and the server's time after login.
 */
public interface MessageListener
{
	void onReceiveMessage(String fingerPrint, String fromUserId, String dataContent, int typeu, long timestamp);

	void onError(int errorCode, String errorMsg);

	void onServerTime(long timestamp);
}
