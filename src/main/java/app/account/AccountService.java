package app.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.network.http.ServerHosts;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.core.LocalSocketProvider;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import java.io.IOException;

import app.transport.SendEngine;
import event.LoginListener;
import event.MessageListener;
import event.QosNotifyListener;

/**
 * The IM client core: holds the connection to the IM server and the login state, and hands what
 * the server sends to the registered listeners on the main thread.
 */
public class AccountService
{
	private static final String TAG = "AccountService";

	/** Whether a broken connection logs in again by itself. */
	public static boolean reconnectEnabled = true;

	private static AccountService instance;

	/** Asked when the server refuses a message with a code: true when the receiver has blocked the sender. */
	public interface VerifyCodeListener
	{
		boolean verify(String toUserId, String code);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LocalSocketProvider socket = new LocalSocketProvider();
	private Context context;
	private volatile boolean loggedIn = false;
	private volatile PLoginInfo loginInfo = null;
	private LoginListener loginListener;
	private MessageListener messageListener;
	private QosNotifyListener qosNotifyListener;
	private VerifyCodeListener verifyCodeListener;

	public static synchronized AccountService getInstance()
	{
		if (instance == null)
			instance = new AccountService();
		return instance;
	}

	public void init(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public boolean isConnected()
	{
		return socket.isOpen();
	}

	public boolean isConnectedToServer()
	{
		return isConnected();
	}

	public boolean isLoggedIn()
	{
		return loggedIn && socket.isOpen();
	}

	public boolean isOnline()
	{
		return isLoggedIn();
	}

	public PLoginInfo getLoginInfo()
	{
		return loginInfo;
	}

	public String getLoginUserId()
	{
		PLoginInfo info = loginInfo;
		return info == null ? null : info.getLoginUserId();
	}

	public String getCurrentUserId()
	{
		return getLoginUserId();
	}

	public void setLoginListener(LoginListener loginListener)
	{
		this.loginListener = loginListener;
	}

	public void setMessageListener(MessageListener messageListener)
	{
		this.messageListener = messageListener;
	}

	public QosNotifyListener getQosNotifyListener()
	{
		return qosNotifyListener;
	}

	public void setQosNotifyListener(QosNotifyListener qosNotifyListener)
	{
		this.qosNotifyListener = qosNotifyListener;
	}

	public VerifyCodeListener getVerifyCodeListener()
	{
		return verifyCodeListener;
	}

	public void setVerifyCodeListener(VerifyCodeListener verifyCodeListener)
	{
		this.verifyCodeListener = verifyCodeListener;
	}

	/**
	 * Opens the connection (to ConfigEntity's server, or the ServerHosts address when that is set)
	 * and sends the login packet; the result comes to the login listener.
	 */
	public boolean sendLogin(PLoginInfo info)
	{
		return connect(info) && sendLoginPacket(info);
	}

	/** Sends the login packet on the open connection. */
	public boolean sendLoginPacket(PLoginInfo info)
	{
		return send(new Protocal(Protocal.TYPE_LOGIN, JSON.toJSONString(info), info.getLoginUserId(), "0"));
	}

	/** Opens the connection to the IM server for this login. */
	public boolean connect(PLoginInfo info)
	{
		this.loginInfo = info;
		try
		{
			String host = ConfigEntity.serverIP;
			int port = ConfigEntity.serverPort;
			String server = ServerHosts.address();
			if (server != null)
			{
				host = server.substring(0, server.lastIndexOf(':'));
				port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
			}
			socket.open(host, port, packetHandler);
		}
		catch (IOException e)
		{
			Log.w(TAG, "IM server can't be reached: " + e.getMessage());
			return false;
		}
		return true;
	}

	public boolean send(Protocal p)
	{
		return socket.send(p);
	}

	/** Tells the server this client logs out, then closes the connection. */
	/** Pauses the reconnect polling (after a logout). */
	public void pause()
	{
		reconnectEnabled = false;
	}

	public void logout()
	{
		SendEngine.getInstance().sendLogout();
	}

	/** Marks the session as ended and closes the connection. */
	public void closeSession()
	{
		loggedIn = false;
		socket.close();
	}

	public void stopService()
	{
		closeSession();
		loginInfo = null;
		SendEngine.getInstance().clearPending();
	}

	private final LocalSocketProvider.PacketHandler packetHandler = new LocalSocketProvider.PacketHandler()
	{
		@Override
		public void onPacket(Protocal p)
		{
			handlePacket(p);
		}

		@Override
		public void onBroken()
		{
			loggedIn = false;
			mainHandler.post(() -> {
				if (loginListener != null)
					loginListener.onDisconnected(-1);
				SendEngine.getInstance().reportAllLost();
			});
			PLoginInfo info = loginInfo;
			if (reconnectEnabled && info != null)
				new Thread(() -> sendLogin(info), "im-relogin").start();
		}
	};

	private void handlePacket(Protocal p)
	{
		switch (p.getType())
		{
			case Protocal.TYPE_LOGIN_RESPONSE:
			{
				JSONObject r = JSON.parseObject(p.getDataContent());
				int code = r.getIntValue("code");
				loggedIn = code == 0;
				mainHandler.post(() -> {
					if (code == 0 && messageListener != null)
						messageListener.onServerTime(p.getSm());
					if (loginListener != null)
						loginListener.onLoginResult(code, r.getString("msg"), p.getSm());
				});
				break;
			}
			case Protocal.TYPE_COMMON_DATA:
				mainHandler.post(() -> {
					if (messageListener != null)
						messageListener.onReceiveMessage(p.getFp(), p.getFrom(), p.getDataContent(), p.getTypeu(), p.getSm());
				});
				break;
			case Protocal.TYPE_RECEIVED:
				mainHandler.post(() -> SendEngine.getInstance().onAck(p));
				break;
			case Protocal.TYPE_KICKOUT:
			{
				PKickoutInfo info = JSON.parseObject(p.getDataContent(), PKickoutInfo.class);
				closeSession();
				mainHandler.post(() -> {
					if (loginListener != null)
						loginListener.onKickout(info);
				});
				break;
			}
			case Protocal.TYPE_ERROR:
			{
				JSONObject r = JSON.parseObject(p.getDataContent());
				mainHandler.post(() -> {
					if (messageListener != null)
						messageListener.onError(r.getIntValue("errorCode"), r.getString("errorMsg"));
				});
				break;
			}
			default:
				Log.w(TAG, "unknown packet type " + p.getType());
		}
	}
}
