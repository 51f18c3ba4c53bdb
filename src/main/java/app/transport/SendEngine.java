package app.transport;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;


import app.account.AccountService;

import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import event.QosNotifyListener;

/**
 * Sends packets over the IM connection: login, logout and messages. A message sent with QoS is
 * kept until the server confirms it; unconfirmed, it is sent again SendConfig.retryTimes times and
 * then reported lost. Codes: 0 = sent, otherwise the reason it was not.
 */
public class SendEngine
{
	public static final int CODE_NOT_CONNECTED = 204;
	public static final int CODE_NOT_LOGGED_IN = 205;
	public static final int CODE_TOO_LARGE = 206;
	/** Time after which an unconfirmed QoS message is sent again or counts as lost. */
	static final long QOS_TIMEOUT_MS = 5000;

	private static SendEngine instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Pending> pending = new LinkedHashMap<>();

	private static class Pending
	{
		final Protocal packet;
		long sentAt;
		int retries;

		Pending(Protocal packet)
		{
			this.packet = packet;
			this.sentAt = System.currentTimeMillis();
		}
	}

	public static synchronized SendEngine getInstance()
	{
		if (instance == null)
			instance = new SendEngine();
		return instance;
	}

	public int sendLogout()
	{
		AccountService account = AccountService.getInstance();
		String uid = account.getLoginUserId();
		int code = CODE_NOT_CONNECTED;
		if (account.isConnected() && account.send(new Protocal(Protocal.TYPE_LOGOUT, null, uid, "0")))
			code = 0;
		account.closeSession();
		return code;
	}

	public int sendCommonData(String dataContent, String toUserId, boolean qos, String fp, int typeu)
	{
		AccountService account = AccountService.getInstance();
		if (!account.isLoggedIn())
			return CODE_NOT_LOGGED_IN;
		if (dataContent.getBytes(StandardCharsets.UTF_8).length > SendConfig.maxPacketSize)
			return CODE_TOO_LARGE;
		Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, dataContent, account.getLoginUserId(), toUserId);
		p.setTypeu(typeu);
		p.setQos(qos);
		p.setFp(fp != null ? fp : Protocal.genFingerPrint());
		if (p.isQos())
			track(p);
		if (!account.send(p))
		{
			synchronized (pending)
			{
				pending.remove(p.getFp());
			}
			return CODE_NOT_CONNECTED;
		}
		return 0;
	}

	private void track(Protocal p)
	{
		boolean first;
		synchronized (pending)
		{
			first = pending.isEmpty();
			pending.put(p.getFp(), new Pending(p));
		}
		if (first)
			mainHandler.postDelayed(this::checkPending, QOS_TIMEOUT_MS);
	}

	/** The server's receipt: code "0" = delivered or stored for the receiver. */
	public void onAck(Protocal ack)
	{
		Pending sent;
		synchronized (pending)
		{
			sent = pending.remove(ack.getFp());
		}
		if (sent == null)
			return;
		String code = ack.getDataContent();
		AccountService account = AccountService.getInstance();
		QosNotifyListener listener = account.getQosNotifyListener();
		if (listener == null)
			return;
		AccountService.VerifyCodeListener verify = account.getVerifyCodeListener();
		if (code != null && !"0".equals(code) && verify != null && verify.verify(sent.packet.getTo(), code))
		{
			ArrayList<Protocal> lost = new ArrayList<>();
			lost.add(sent.packet);
			listener.onLostMessages(lost);
		}
		else
			listener.onAckReceived(ack.getFp(), ack.getSm());
	}

	private void checkPending()
	{
		ArrayList<Protocal> lost = new ArrayList<>();
		ArrayList<Protocal> resend = new ArrayList<>();
		boolean more;
		long now = System.currentTimeMillis();
		synchronized (pending)
		{
			for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); )
			{
				Pending p = it.next();
				if (now - p.sentAt < QOS_TIMEOUT_MS)
					continue;
				if (p.retries < SendConfig.retryTimes)
				{
					p.retries++;
					p.sentAt = now;
					resend.add(p.packet);
				}
				else
				{
					it.remove();
					lost.add(p.packet);
				}
			}
			more = !pending.isEmpty();
		}
		for (Protocal p : resend)
			AccountService.getInstance().send(p);
		notifyLost(lost);
		if (more)
			mainHandler.postDelayed(this::checkPending, QOS_TIMEOUT_MS);
	}

	/** The connection broke: every unconfirmed message is lost. */
	public void reportAllLost()
	{
		ArrayList<Protocal> lost = new ArrayList<>();
		synchronized (pending)
		{
			for (Pending p : pending.values())
				lost.add(p.packet);
			pending.clear();
		}
		notifyLost(lost);
	}

	public void clearPending()
	{
		synchronized (pending)
		{
			pending.clear();
		}
	}

	private void notifyLost(ArrayList<Protocal> lost)
	{
		QosNotifyListener listener = AccountService.getInstance().getQosNotifyListener();
		if (!lost.isEmpty() && listener != null)
			listener.onLostMessages(lost);
	}

	/**
	 * Connects in the background and reports on the main thread whether the login can go out (0)
	 * or not; only then is the login packet sent, so that the observers registered on that report
	 * are in place before the login's result comes to the login listener.
	 */
	public abstract static class SocketCallback extends AsyncTask<Object, Integer, Integer>
	{
		private final PLoginInfo loginInfo;

		protected SocketCallback(PLoginInfo loginInfo)
		{
			this.loginInfo = loginInfo;
		}

		public void send()
		{
			execute();
		}

		@Override
		protected Integer doInBackground(Object... params)
		{
			return AccountService.getInstance().connect(loginInfo) ? 0 : CODE_NOT_CONNECTED;
		}

		@Override
		protected void onPostExecute(Integer code)
		{
			onLoginSent(code);
			if (code == 0)
				new Thread(() -> AccountService.getInstance().sendLoginPacket(loginInfo), "im-login").start();
		}

		protected abstract void onLoginSent(int code);
	}
}
