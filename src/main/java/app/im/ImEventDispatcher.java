/*
 * Routes incoming instant-messaging traffic to handlers and to UI observers. Protocol packets
 * arrive through onReceiveMessage, which branches on the numeric type and passes the content to
 * static methods of IncomingMessageHandler, together with whichever registered Observer that case
 * needs; any exception thrown there is logged and dropped. Low-level call events arrive through
 * onReceiveEvent, are packed into a Bundle and posted to a Handler, which turns the two accept
 * events into Observer.update calls. Observers are plain fields set by screens through the setters
 * and read at dispatch time, so a null field just means no screen is listening.
 */
package app.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.utils.LocaleUtils;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.vc.sdk.iface.IReceiveEventListener;

import app.chat.forward.MessageSender;

import java.util.Locale;
import java.util.Observer;

import event.MessageListener;

public class ImEventDispatcher implements MessageListener, IReceiveEventListener
{

	/**
	 * Used for resources and preferences, and passed to nearly every IncomingMessageHandler call.
	 */
	private Context context;
	private static final String TAG = "g";
	/**
	 * Each Observer field starts null and is overwritten by its setter, so only the most recently
	 * registered listener of a kind is ever notified.
	 */
	private Observer videoCallRequestObserver = null;
	private Observer friendRequestObserver = null;
	private Observer groupInviteObserver = null;
	private Observer videoCallOutObserver = null;
	private Observer voiceCallInObserver = null;
	// 自己请求实时语音聊天时，对方同意后的Observer
	private Observer realTimeVoiceCallOutObserver = null;
	private Observer videoCallInObserver = null;
	private Observer realTimeVoiceCallInObserver = null;
	private Observer videoCallAcceptObserver = null;
	private Observer giftReceivedObserver = null;
	private Observer chattingRefreshObserver = null;

	public ImEventDispatcher(Context context)
	{
		this.context = context;
	}

	/**
	 * handleMessage runs on the thread whose Looper was current when this dispatcher was
	 * constructed, so events posted by onReceiveEvent reach observers on that thread rather than
	 * on the caller's.
	 */
	private Handler messageHandler = new Handler(Looper.myLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			// A missing key yields 0, which both branches below treat as an invalid sender.
			long fromAccount = data.getLong("fromAccount", 0);
			// msg.what holds the raw event code given to onReceiveEvent; codes other than 1 and 2
			// are ignored.
			switch (msg.what)
			{
				case 1 :
					// 【VV】收到对方同意实时视频聊天的通知
					System.out.println("NTMD:2同意了！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
					Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");
					if (fromAccount != 0)
					{
						// The account becomes its decimal string, e.g. 10086 becomes "10086"; the
						// notify methods only null-check it and use it for logging.
						final String fromUserId = "" + fromAccount;
						notifyVideoCallAccepted(fromUserId);
					}
					else
					{
						Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;

				case 2 :
					// 【VV】收到对方同意实时语音聊天的通知
					Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");
					if (fromAccount != 0)
					{
						final String fromUserId = "" + fromAccount;
						notifyVoiceCallAccepted(fromUserId);
					}
					else
					{
						Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				default :
					break;
			}
		}
	};

	/**
	 * Builds a Context whose resources use the language chosen in the "AppSettings" preferences,
	 * falling back to the device locale when nothing is saved. As a side effect it also replaces
	 * the process-wide default Locale on every call.
	 */
	private Context createLocalizedContext() {
		// 读取保存的语言设置
		SharedPreferences sharedPreferences = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		String currentLanguage = sharedPreferences.getString("selectedLanguage", null);

		if (currentLanguage == null || currentLanguage.isEmpty()) {
			Locale deviceLocale = Locale.getDefault();
			String languageCode = deviceLocale.getLanguage();
			String countryCode = deviceLocale.getCountry();
			// e.g. a device locale of zh/TW gives "zh_TW"; en with an empty country gives "en".
			currentLanguage = countryCode.isEmpty() ? languageCode : (languageCode + "_" + countryCode);
			// When the full tag is not a key of LocaleUtils.LANGUAGE_NAMES, the bare language code
			// is tried, then "en". Trace for zh/HK: "zh_HK" misses, "zh" is a key so "zh" is
			// chosen, then the rule below turns it into "zh_TW".
			if (!LocaleUtils.LANGUAGE_NAMES.containsKey(currentLanguage)) {
				currentLanguage = LocaleUtils.LANGUAGE_NAMES.containsKey(languageCode) ? languageCode : "en";
				if (LocaleUtils.LANGUAGE_NAMES.containsKey(languageCode) && languageCode.equals("zh") && (countryCode.equals("TW") || countryCode.equals("HK"))) {
					currentLanguage = "zh_TW";
				}
			}
		}

		Locale locale;
		if (currentLanguage.equals("zh_TW")) {
			locale = new Locale("zh", "TW");
		} else if (currentLanguage.contains("_")) {
			String[] parts = currentLanguage.split("_");
			locale = new Locale(parts[0], parts[1]);
		} else {
			locale = new Locale(currentLanguage);
		}
		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		config.setLocale(locale);
		// The localized context is used only for the two system-message cases in onReceiveMessage;
		// every other case gets the plain context.
		return context.createConfigurationContext(config);
	}

	// 收到“实时语音聊天请求”的同意指令
	private void notifyVoiceCallAccepted(String friendUid)
	{
		if (friendUid == null)
		{
			return;
		}

		if (realTimeVoiceCallOutObserver != null)
		{
			realTimeVoiceCallOutObserver.update(null, 1);
		}
		else
		{
			Log.d(TAG, "收到了来自" + friendUid + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
		}
	}

	// 收到“视频聊天请求”的同意指令
	private void notifyVideoCallAccepted(String friendUid)
	{
		if (friendUid == null)
		{
			return;
		}

		if (videoCallOutObserver != null)
		{
			videoCallOutObserver.update(null, 1);
		}
		else
		{
			Log.d(TAG, "收到了来自" + friendUid + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
		}
	}

	@Override
	public void onReceiveMessage(String messageFingerPrint, String fromUserId, String messageContent, int typeu, long timestamp)
	{
		try
		{
			Log.d(TAG, "[typeu=" + typeu + "] IM通道收到来自对象" + fromUserId + "的数据dataContent=" + messageContent + "，fingerPrintOfProtocal=" + messageFingerPrint);

			if (typeu == UserProtocalsType.MT01_OF_ONLINE_NOTIVICATION)
			{
				IncomingMessageHandler.handleUserOnline(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT02_OF_OFFLINE_NOTIVICATION)
			{
				IncomingMessageHandler.handleUserOffline(messageContent);
			}
			else if (typeu == UserProtocalsType.MT43_OF_TEMP$CHAT$MSG_SERVER$TO$B)
			{
				IncomingMessageHandler.handleGuestMessage(context, messageFingerPrint, messageContent, timestamp);
			}
			else if (typeu == UserProtocalsType.MT45_OF_GROUP$CHAT$MSG_SERVER$TO$B)
			{
				IncomingMessageHandler.handleGroupMessage(context, messageFingerPrint, messageContent, timestamp);
			}
			else if (typeu == UserProtocalsType.MT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER)
			{
				IncomingMessageHandler.handleInvitedToGroup(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER)
			{
				IncomingMessageHandler.handleGroupSystemCommand(context, fromUserId, messageContent);
			}
			else if (typeu == UserProtocalsType.MT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER)
			{
				IncomingMessageHandler.handleGroupDismissed(context, fromUserId, messageContent);
			}
			else if (typeu == UserProtocalsType.MT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER)
			{
				IncomingMessageHandler.handleGroupKicked(context, fromUserId, messageContent);
			}
			else if (typeu == UserProtocalsType.MT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER)
			{
				IncomingMessageHandler.handleGroupMemberExit(context, fromUserId, messageContent);
			}
			else if (typeu == UserProtocalsType.MT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER)
			{
				IncomingMessageHandler.handleGroupNameChanged(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT54_OF_GROUP$SYSCMD_GROUP$GROUPTYPE$CHANGED_FROM$SERVER)
			{
				IncomingMessageHandler.handleGroupTypeChanged(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT66_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER)
			{
				// Rebuilt for each packet, so a language change in the settings applies to the
				// next system message without a restart.
				IncomingMessageHandler.handleGroupSystemMessage(createLocalizedContext(), messageFingerPrint, messageContent, timestamp, false);
			}
			else if (typeu == UserProtocalsType.MT67_OF_USER$SYSCMD_COMMON$INFO_FROM$SERVER)
			{
				IncomingMessageHandler.handleUserSystemMessage(createLocalizedContext(), messageFingerPrint, messageContent, timestamp, false);
			}
			else if (typeu == UserProtocalsType.MT06_OF_ADD_FRIEND_REQUEST_RESPONSE$FOR$ERROR_SERVER$TO$A)
			{
				// The error text is parsed twice, once for the log and once for the notification.
				Log.e(TAG, MessageSender.parseErrorMessage(messageContent));
				com.selsatec.chat.utils.NotificationHelper2.showServerErrorNotification(context, MessageSender.parseErrorMessage(messageContent));
			}
			else if (typeu == UserProtocalsType.MT07_OF_ADD_FRIEND_REQUEST_INFO_SERVER$TO$B)
			{
				IncomingMessageHandler.handleFriendRequest(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT10_OF_PROCESS_ADD$FRIEND$REQ_FRIEND$INFO$SERVER$TO$CLIENT)
			{
				IncomingMessageHandler.handleFriendAccepted(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT12_OF_PROCESS_ADD$FRIEND$REQ_SERVER$TO$A_REJECT_RESULT)
			{
				IncomingMessageHandler.handleFriendRejected(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT14_OF_VIDEO$VOICE_END$CHATTING)
			{
				IncomingMessageHandler.handleVideoCallEnd(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT15_OF_VIDEO$VOICE_SWITCH$TO$VOICE$ONLY)
			{
				IncomingMessageHandler.handleSwitchToAudioCall(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT16_OF_VIDEO$VOICE_SWITCH$TO$VOICE$AND$VIDEO)
			{
				IncomingMessageHandler.handleSwitchToVideoCall(context, messageContent);
			}
			else if (typeu == UserProtocalsType.MT19_OF_VIDEO$VOICE$REQUEST_ACCEPT$TO$A)
			{
				// The content is converted to display text and used as the remote uid, then joins
				// the same path as handler case 1.
				String remoteUserUid = MessageSender.toDisplayText(messageContent);
				notifyVideoCallAccepted(remoteUserUid);
			}
			else if (typeu == UserProtocalsType.MT20_OF_VIDEO$VOICE$REQUEST_REJECT$TO$A)
			{
				IncomingMessageHandler.handleVideoCallReject(context, messageContent, videoCallOutObserver);
			}
			else if (typeu == UserProtocalsType.MT17_OF_VIDEO$VOICE$REQUEST_REQUESTING$FROM$A)
			{
				IncomingMessageHandler.handleRealTimeVideoRequest(context, messageContent, videoCallRequestObserver);
			}
			else if (typeu == UserProtocalsType.MT18_OF_VIDEO$VOICE$REQUEST_ABRORT$FROM$A)
			{
				IncomingMessageHandler.handleVideoCallCancel(context, messageContent, voiceCallInObserver);
			}
			else if (typeu == UserProtocalsType.MT35_OF_REAL$TIME$VOICE_END$CHATTING)
			{
				IncomingMessageHandler.handleRealTimeVoiceEnd(context, messageContent);
			}
			else if (typeu == 34)
			{
				IncomingMessageHandler.handleRealTimeVoiceAccept(context, messageContent, realTimeVoiceCallOutObserver);
			}
			else if (typeu == UserProtocalsType.MT31_OF_REAL$TIME$VOICE$REQUEST_REQUESTING$FROM$A)
			{
				// Takes two observers: the incoming voice-call screen and the group-invite
				// listener.
				IncomingMessageHandler.handleRealTimeVoiceRequest(context, messageContent, realTimeVoiceCallInObserver, groupInviteObserver);
			}
			else if (typeu == UserProtocalsType.MT32_OF_REAL$TIME$VOICE$REQUEST_ABRORT$FROM$A)
			{
				IncomingMessageHandler.handleRealTimeVoiceCancel(context, messageContent, videoCallInObserver);
			}
			else if (typeu == UserProtocalsType.MT53_OF_GROUP$SYSCMD_GROUP$AUTOCLEARMESSAGETIME$CHANGED_FROM$SERVER)
			{
				IncomingMessageHandler.handleGroupAutoClear(context, messageFingerPrint, messageContent, timestamp);
			}
			else if (typeu == UserProtocalsType.MT03_OF_CHATTING_MESSAGE)
			{
				// One-to-one chat messages carry the incoming voice observer and the video-accept
				// observer, so the handler can raise call UI for messages that need it.
				IncomingMessageHandler.handleOneToOneMessage(context, fromUserId, messageFingerPrint, messageContent, realTimeVoiceCallInObserver, videoCallAcceptObserver, timestamp);
			}
			else
			{
				// Unknown types are only logged; no exception is thrown and nothing is
				// acknowledged.
				Log.e(TAG, "【非法】来自" + fromUserId + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
			}
		}
		catch (Exception e)
		{
			// Catching here keeps an exception from one packet from propagating back into the
			// receiving SDK callback.
			Log.w(TAG, e);
		}
	}

	@Override
	public void onError(int errorCode, String errorMsg)
	{
		Log.e(TAG, "收到了服务端返回的错误信息：errorCode=" + errorCode + ", errorMsg=" + errorMsg);
	}

	@Override
	public void onServerTime(long timestamp)
	{
		// Server time is stored together with the local wall-clock time it arrived, so both values
		// describe the same moment.
		WidgetUtils.serverTime = timestamp;
		WidgetUtils.serverTimeReceivedAt = System.currentTimeMillis();
	}

	public void setVideoCallInObserver(Observer observer)
	{
		videoCallInObserver = observer;
	}

	public void setGroupInviteObserver(Observer observer)
	{
		this.groupInviteObserver = observer;
	}

	public void setFriendRequestObserver(Observer observer)
	{
		this.friendRequestObserver = observer;
	}

	public void setVideoCallAcceptObserver(Observer observer)
	{
		videoCallAcceptObserver = observer;
	}

	public void setRealTimeVoiceCallInObserver(Observer observer)
	{
		realTimeVoiceCallInObserver = observer;
	}

	/** A friend chat in front takes incoming voice call requests itself (shown as a banner). */
	public void setBannerObserver(Observer observer)
	{
		setRealTimeVoiceCallInObserver(observer);
	}

	public void setGiftReceivedObserver(Observer observer)
	{
		giftReceivedObserver = observer;
	}

	public void setChattingRefreshObserver(Observer observer)
	{
		chattingRefreshObserver = observer;
	}

	/** The call-cancel observer (a video call screen in front), as getCallNotifier hands it out. */
	public void setObserver(Observer observer)
	{
		setVoiceCallInObserver(observer);
	}

	public void setVoiceCallInObserver(Observer observer)
	{
		voiceCallInObserver = observer;
	}

	@Override
	public void onReceiveEvent(int event, long fromAccount, byte[] detail)
	{
		Message message = new Message();
		message.what = event;
		Bundle data = new Bundle();
		data.putLong("fromAccount", fromAccount);
		data.putByteArray("detail", detail);
		message.setData(data);
		messageHandler.sendMessage(message);
	}

	public void setVideoCallOutObserver(Observer observer)
	{
		this.videoCallOutObserver = observer;
	}

	public void setVideoCallRequestObserver(Observer observer)
	{
		videoCallRequestObserver = observer;
	}

}
