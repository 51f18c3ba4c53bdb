package event;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * IM connection events: the login result (0 = logged in; timestamp = the server's time), a lost
 * connection, and a kick-out by the server.
 */
public interface LoginListener
{
	void onLoginResult(int errorCode, String errorMsg, Long timestamp);

	void onDisconnected(int errorCode);

	void onKickout(PKickoutInfo kickoutInfo);
}
