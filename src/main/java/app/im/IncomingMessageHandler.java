/*
 * Turns each incoming IM packet into local state changes and UI signals: call signalling,
 * one-to-one, guest and group chat, group and personal system notices, friend events and presence.
 * Every public static handler parses the raw body with a helper parser and resolves the friend,
 * guest or group from the session manager's caches. It then notifies an Observer or the active
 * call screen, writes local tables, or hands a built Message to GroupMessageHandler,
 * GuestMessageHandler or MessageDispatcher. A packet whose sender uid equals the logged-in uid
 * came from another device of this account. It is rebuilt as an outgoing entry, or, for control
 * types such as read receipts, face replies, edits, deletions and clears, applied locally. Content
 * is RSA-decrypted first when a private key is at hand, and self-sent guest syncs run on a
 * background thread.
 */
package app.im;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.DraftManager;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.model.AutoClearMessageData;
import com.selsatec.chat.logic.chat_root.model.DelConversationData;
import com.selsatec.chat.logic.chat_root.model.DelFriendData;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.RedEnvelopeMeta;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.logic.chat_root.model.SendMeta;
import com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.GroupDao;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.ChatBroadcasts;
import com.selsatec.chat.utils.LocaleUtils;
import com.selsatec.chat.utils.NotificationHelper2;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selsatec.chat.utils.SoundPlayer;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4GroupTypeChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.selvanor.chat.im.dto.GroupSystemMessage;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.chat.im.dto.UserSystemMessage;

import app.alarm.AlarmMessageDto;

import app.call.CallScreen;

import app.chat.forward.MessageDispatcher;
import app.chat.forward.MessageSendHelper;
import app.chat.forward.MessageSender;

import app.chat.friend.DeleteFriendTask;

import app.chat.group.GroupMemberUtils;
import app.chat.group.GroupMessageHandler;
import app.chat.group.GroupMessageSender;

import app.chat.guest.GuestMessageHandler;
import app.chat.guest.GuestMessageSender;

import app.session.ImSessionManager;

import app.util.ThreadUtils2;

import app.util.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收包处理解析逻辑.
 *
 * */
public abstract class IncomingMessageHandler
{
	/**
	 * Log tag used by nearly every log call in this class; only the guest debug block at the top
	 * of handleGuestMessage logs under its own tag.
	 */
	private static final String TAG = "j";

	/**
	 * 陌生人多端同步消息的处理计数：记录已排入后台处理的同步消息数.
	 */
	private static final AtomicInteger guestSyncCounter = new AtomicInteger(0);

	/**
	 * Forwards a peer's rejection of an outgoing video call to the outgoing-call observer. The
	 * observer gets the integer 0 as its payload, not the uid. The uid parsed from the content
	 * appears only in the log line written when no observer is registered.
	 */
	public static void handleVideoCallReject(Context context, String messageContent, Observer videoCallOutObserver)
	{
		System.out.println("NTMD:收到拒绝了！！！！！！！！！！！！！！");

		// The uid is taken from the content with toCleanText; the other video handlers in this
		// class use toDisplayText for the same purpose.
		String remoteUserUid = MessageSender.toCleanText(messageContent);

		//【以下代码只适合停留在视频聊天界面，收到对方同意的通知，然后立即进入聊天界面】
        if(videoCallOutObserver != null)
        {
        	// The Observable argument is null and the payload is 0, so observers shared with the
        	// cancel handler must tell the two cases apart by payload type: cancel sends a uid
        	// String, this sends an Integer.
        	videoCallOutObserver.update(null, 0);
        }
        else
        {
        	Log.d(TAG, "收到了来自"+remoteUserUid+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
	}

	/**
	 * 处理收到的"实时语音"聊天请求.
	 */
	public static void handleRealTimeVoiceRequest(Context context, String messageContent,
										Observer realTimeVoiceCallComeObserver, Observer realTimeAcceptedObserver)
	{
		// Routes an incoming real-time voice request. In the foreground, the incoming-call
		// observer takes precedence, then the accepted observer. Each of these branches returns,
		// so at most one observer is told. A status-bar notification is shown only when the app is
		// in the background or both observers are null.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		// The uid comes from rawText; the null check below is the only validation, so an empty
		// string still proceeds to the observers or the notification.
		String remoteUserUid = MessageSendHelper.rawText(messageContent);
		// A null uid stops handling before any UI or notification work; the log line concatenates
		// the null so it reads as UID=null.
		if (remoteUserUid==null)
		{
			Log.w(TAG, "收到了好友的[实时语音]聊天请求，但传过来的UID=" + remoteUserUid + ",这中间肯定出错了！");
			return;
		}

		// Foreground state is read once and reused both for choosing the observer path and for the
		// fallback log text.
		boolean isAppInForeground = MyApplication.getInstance().isAppInForeground();

		if (isAppInForeground)
		{
			// The incoming-call observer is tried first because it returns immediately; the
			// accepted observer is consulted only when the first one is null.
			if(realTimeVoiceCallComeObserver != null)
			{
				Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
				realTimeVoiceCallComeObserver.update(null, remoteUserUid);
				return;
			}
			if(realTimeAcceptedObserver != null)
			{
				Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
				realTimeAcceptedObserver.update(null, remoteUserUid);
				return;
			}
		}

		// Reached when the app is in the background, or in the foreground with both observers
		// null.
		Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isAppInForeground+"）！");

		// 获取对方昵称，因为通知栏，要显示另一方给自己设置的昵称
		UserEntity friendInfo = coreService.getFriendsProvider().getFriendInfo(remoteUserUid);
		// Fallback label when the caller has no friend entry: for uid 1001 the notification shows
		// null(1001).
		String nickname = friendInfo != null?friendInfo.getNickNameWithRemark():"null("+remoteUserUid+")";
		// 显示Notification
		NotificationHelper2.showRealTimeChatRequestNotification(context, remoteUserUid, nickname);
	}

	
	/**
	 * 实时语音时，对方取消掉本次实时语音指令处理.
	 */
	public static void handleRealTimeVoiceCancel(Context context, String messageContent, Observer realTimeVoiceCallComeObserver)
	{
		// Unlike the accept handler, the cancel passes the remote uid itself to the observer, so
		// the UI can tell which request was withdrawn.
		String remoteUserUid = MessageSendHelper.echoText(messageContent);

		//【以下代码只适合停留在视频聊天界面，收到对方取消的通知，然后立即退出】
		if(realTimeVoiceCallComeObserver != null)
        {
			realTimeVoiceCallComeObserver.update(null, remoteUserUid);
        }
        else
        {
        	Log.d(TAG, "收到了来自"+remoteUserUid+"的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
        }
	}
	
	/**
	 * 实时语音时，接受码处理.
	 */
	public static void handleRealTimeVoiceAccept(Context context, String messageContent, Observer realTimeVoiceCallOutObserver)
	{
		// The uid is parsed only for the log line; the observer gets 0, the same payload the video
		// reject handler sends.
		String remoteUserUid = MessageSendHelper.passThroughText(messageContent);

		//【以下代码只适合停留在视频聊天界面，收到对方同意的通知，然后立即进入聊天界面】
        if(realTimeVoiceCallOutObserver != null)
        {
			realTimeVoiceCallOutObserver.update(null, 0);
        }
        else
        {
        	Log.d(TAG, "收到了来自"+remoteUserUid+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
	}

	/**
	 * 实时语音结束的指令.
	 *
	 */
	public static void handleRealTimeVoiceEnd(Context context, String messageContent)
	{
		// Ends an active real-time voice call. When the session manager holds a call screen, the
		// partner-left hint is shown and then finish() is called on that same screen. With no call
		// screen the command is only logged.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		String remoteUserUid = MessageSendHelper.identityText(messageContent);

		// The call screen is fetched from the session manager on each command, so a call that
		// already closed yields null here and nothing is shown.
		CallScreen realTimeCallBackManager = coreService.getCallbackHandler();
		if(realTimeCallBackManager != null)
		{
			realTimeCallBackManager.showHint(context.getString(R.string.partnet_exit_talk), true);
			realTimeCallBackManager.finish();
		}
		else
			Log.d(TAG, "收到了来自"+remoteUserUid+"的实时语音聊天：结束本次实时语音聊天指令.");
	}

	/**
	 * Entry point for guest (non-friend) chat packets. The sender field decides the path. This
	 * account's own sends from another device are decrypted and queued for background processing.
	 * Packets from the other party go synchronously to GuestMessageHandler. In both cases the
	 * sender's temporary-friend entry is refreshed afterwards.
	 */
	public static void handleGuestMessage(Context context, String fingerPrintOfProtocal, String msg, long incrementServerSyncIntervalTimestamp) {
		Log.d("GuestAvatarDebug", "========================================");
		Log.d("GuestAvatarDebug", "🌐 服务器发来的陌生人消息原始 JSON:");
		Log.d("GuestAvatarDebug", "  fingerPrintOfProtocal: " + fingerPrintOfProtocal);
		Log.d("GuestAvatarDebug", "  msg (原始JSON): " + msg);
		Log.d("GuestAvatarDebug", "========================================");
		// The body is parsed once for the log and again for use; the logging parse does not feed
		// the later one.
		Log.d(TAG, GuestMessageSender.parseGuestBody(msg).toString());
		MsgBody4Guest msgBody = GuestMessageSender.parseGuestBody(msg);

		// 自己在其它端发出的陌生人消息（多端同步）
		if(msgBody.getF().equals(MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid()))
		{
			// ⭐ 解密多端同步的陌生人消息
			MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(msg);
			// Typing indicators carry no content, so decryption is skipped for them.
			if (msgBodyRoot.getTy() != MsgType.TYPE_TYPING) {
				// ⭐ 优先使用 s 字段（发送给自己的消息）
				String fieldS = msgBodyRoot.getS();
				
				// The s field is preferred for self-sent syncs; when it is null or empty the m
				// field is left as received.
				if (fieldS != null && !fieldS.isEmpty()) {
					// 尝试解密 s 字段
					UserEntity currentUser = MyApplication.getInstance().getSessionManager().getCurrentUser();
					// Decryption needs the current user's RSA key pair; without it the body
					// continues undecrypted.
					if (currentUser != null && currentUser.hasRSAKeys()) {
						try {
							String decryptedContent = RSAEncryptionHelper.decrypt(fieldS, currentUser.getPrivateKey());
							// The plaintext is written into both parsed objects. The background
							// handler looks up the peer with msgBodyRoot.getT() but reads type and
							// content from msgBody, so both must hold the same m.
							if (decryptedContent != null && !decryptedContent.isEmpty()) {
								// 更新 m 字段
								msgBodyRoot.setM(decryptedContent);
								// 更新 msgBody 对象的 m 字段
								msgBody.setM(decryptedContent);
								Log.d(TAG, "✅ 陌生人多端同步消息已解密（s字段），消息类型: " + msgBodyRoot.getTy());
							} else {
								Log.w(TAG, "⚠️ 陌生人多端同步消息解密失败，使用 m 字段原文");
							}
						} catch (Exception e) {
							Log.e(TAG, "❌ 陌生人多端同步消息解密异常，使用 m 字段原文", e);
						}
					}
				}
			}
			
			// Every self-sent guest sync is scheduled on the background thread; the counter
			// tracks how many are pending.
			guestSyncCounter.incrementAndGet();

			// The lambda captures both parsed bodies, the context, the sync timestamp and the
			// fingerprint. handleGuestMessageAsync decrements the counter as its first step, so
			// the counter reflects tasks not yet started.
			ThreadUtils2.execute(() -> {
				handleGuestMessageAsync(msgBodyRoot, msgBody, context, incrementServerSyncIntervalTimestamp, fingerPrintOfProtocal);
			});
		}
		else
		{
			// Incoming guest messages from the other party skip the s-field decryption above.
			// msgBody is passed in two argument positions, with 0 and true, true as fixed flags.
			GuestMessageHandler.handleGuestMessage(context, fingerPrintOfProtocal, msgBody, 0, true, true, msgBody, incrementServerSyncIntervalTimestamp);
		}

		// This runs on the calling thread for both branches, so for a self-sent sync the
		// temp-friend refresh can happen before the background task has processed the message.
		if(MyApplication.getInstance().getSessionManager().getFriendsProvider().isTempFriend(msgBody.getF()))
			MyApplication.getInstance().getSessionManager().getFriendsProvider().refreshTempFriend(msgBody.getF());
	}
	
	/**
	 * 处理收到群聊消息的解析.
	 */
	@SneakyThrows
	public static void handleGroupMessage(Context context, String fingerPrintOfProtocal, String msg, long incrementServerSyncIntervalTimestamp)
	{
		// Handles a group chat packet. It first resolves the group: the world chat gets a
		// synthetic entity, any other gid is looked up in the group cache. An unknown group is
		// handed to addPendingMessage with the fingerprint, raw body and timestamp. For a known
		// group the m field is decrypted with the group private key, then self-sent syncs are
		// split into red envelopes, control commands and ordinary messages, and everything else
		// goes to deliverGroupMessage.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		// 解析群聊消息中的发送者uid、群id、聊天内容等信息
		Log.d(TAG, GroupMessageSender.parseMsgBody4Group(msg).toString());
		// Parsed twice, once for the log and once for use, as in the guest handler.
		MsgBody4Group msgBody = GroupMessageSender.parseMsgBody4Group(msg);
		
		String gid = msgBody.getT();
		GroupEntity ge=null;

		// World-chat ids never come from the cache; a fresh world-group entity is created for
		// every packet.
		if(GroupEntity.isWorldChat(gid))
		{
			ge= GroupCache.createWorldGroup();
		
		}
		else
		{
			 ge = coreService.getGroupInfoProvider().findGroup(gid);
			
		}
		if(ge!= null)
		{
			// A second, independent parse of the raw packet; the self-sync branches read from
			// msgBodyRoot while delivery uses msgBody, which is why decryption updates both.
			MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(msg);
			if (msgBodyRoot.getTy() != MsgType.TYPE_TYPING) {
				String fieldM = msgBodyRoot.getM();
				if (fieldM != null && !fieldM.isEmpty()) {
					// 获取群私钥：优先从内存缓存获取，然后从SQLite数据库获取
					String groupPrivateKey = null;
					// The key lookup queries the group cache again instead of reusing ge. For the
					// world chat the key therefore depends on what findGroup returns for that gid,
					// and otherwise falls back to the database.
					GroupEntity groupEntity = MyApplication.getInstance().getSessionManager().getGroupInfoProvider().findGroup(gid);
					if (groupEntity != null && groupEntity.getPrivateKey() != null) {
						groupPrivateKey = groupEntity.getPrivateKey();
						Log.d(TAG, "✅ 从内存获取群私钥: " + gid);
					} else {
						// 内存中没有，从SQLite数据库获取
						try {
							// The key is queried under the current user's uid and the gid. A
							// database hit is copied into the cached entity, so the next message
							// for this group takes the in-memory path.
							GroupDao groupDao = GroupDao.getInstance(context);
							groupDao.open();
							groupPrivateKey = groupDao.queryGroupPrivateKey(MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid(), gid);
							groupDao.close();
							if (groupPrivateKey != null) {
								// 将私钥保存到GroupEntity中，下次可以直接使用内存中的私钥
								if (groupEntity != null) {
									groupEntity.setPrivateKey(groupPrivateKey);
								}
								Log.d(TAG, "✅ 从数据库获取群私钥: " + gid);
							}
						} catch (Exception e) {
							Log.e(TAG, "查询群私钥失败", e);
						}
					}
					
					// Without a key the m field stays as received, and the message continues with
					// the undecrypted text.
					if (groupPrivateKey != null) {
						try {
							String decryptedContent = RSAEncryptionHelper.decrypt(fieldM, groupPrivateKey);
							if (decryptedContent != null && !decryptedContent.isEmpty()) {
								// 更新 msgBodyRoot 的 m 字段
								msgBodyRoot.setM(decryptedContent);
								// 更新 msgBody 对象的 m 字段
								msgBody.setM(decryptedContent);
								Log.d(TAG, "✅ 群多端同步消息已解密（m字段），消息类型: " + msgBodyRoot.getTy());
							} else {
								Log.w(TAG, "⚠️ 群消息解密失败，使用原文");
							}
						} catch (Exception e) {
							Log.e(TAG, "❌ 群消息解密异常，使用原文", e);
						}
					}
				}
			}

			// Type 30 is a red envelope. One sent by the current user from another device is
			// rebuilt here as an outgoing entry marked sent. One from another member skips the
			// self-sync branches because of the else, and is delivered by deliverGroupMessage at the
			// end.
			if(msgBody.getTy()==MsgType.TYPE_REDENVOLOPE)
			{
				//判断是不是自己的红包
				if(msgBodyRoot.getF().equals(MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid()))
				{
					// The red-envelope meta is read from the possibly decrypted m. The entry is
					// built as outgoing with the protocol fingerprint and forced to beReceived,
					// since the send already succeeded on the other device.
					Message messageContent = MessageExt.createChatMsgEntity_OUTGO_REDENVELOPE(MsgBodyRoot.GSON.fromJson(msgBodyRoot.getM(), RedEnvelopeMeta.class), fingerPrintOfProtocal);
					messageContent.setSendStatus(Message.SendStatus.beReceived);
					MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(msgBodyRoot.getT());
					// 投递到群聊消息处理器
					GroupMessageHandler.storeAndNotify(context, gid, messageContent, msgBody, ge.getG_name(), 0);
					// Returning here keeps the envelope out of deliverGroupMessage, which would
					// otherwise show it a second time as an incoming message.
					return;
				}
			}
			else if(msgBodyRoot.getF().equals(MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid()))
			{
				// Each branch of this chain handles one control type synced from the current
				// user's other device. Each returns before the ordinary-message handling further
				// down.
				if(msgBody.getTy() == MsgType.TYPE_READ)
				{
					//已读回执
					ReadMessageData rmd=MsgBodyRoot.GSON.fromJson(msgBody.getM(), ReadMessageData.class);
					if(rmd!=null)
					{
						try
						{
							// Marks messages read up to the receipt timestamp using read mode 2.
							// If this throws, the method returns, and the conversation-list
							// refresh below is skipped.
							GroupMemberUtils.markRead(context, gid, msgBody.getF(), rmd.getReadTimeStamp(), 2);
						}
						catch (Exception e)
						{
							Log.w(TAG, e);
							return;
						}
					}

					// 刷新message列表，显示已读状态的图标
					try
					{
						AlarmsProvider p=MyApplication.getInstance().getSessionManager().getAlarmsProvider();
						if(p!=null)
						{
							// The receipt timestamp is applied to the list, then the unread count
							// for beReadId is reset to 0. When rmd is null the call throws inside
							// this try and is only logged.
							AlarmsProvider.updateReadStatus(context, rmd.getChatType(), msgBody.getT(), rmd.getReadTimeStamp(), true, true);
							p.setUnreadCount(AlarmsProvider.TYPE_GROUP, rmd.getBeReadId(), 0, true);
						}
					}
					catch (Exception e) 
					{
						Log.w(TAG, e);
					}

					return;
					
				}
				else if(msgBody.getTy() == MsgType.TM_TYPE_FACE_REPLY)
				{
					try
					{
						// The face-reply record is keyed by the sync timestamp, so a reaction
						// re-synced with the same timestamp produces the same record.
						String faceReplyJson = msgBody.getM();
						ReplayFaceData data = MsgBodyRoot.GSON.fromJson(faceReplyJson, ReplayFaceData.class);
						if (null == data)
						{
							Log.w(TAG, "invalid face reply data");
							return;
						}

						String faceMessageFP = data.getFpForMessage();
						String from = msgBody.getF();
						String to = msgBody.getT();
						String faceName = data.getFaceName();
						FaceReplyRecord record = new FaceReplyRecord(incrementServerSyncIntervalTimestamp, faceName);

						UnifiedChatHistoryTable dbChatHistory = null;
						try
						{
							dbChatHistory = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
							dbChatHistory.open();
							// The reply is stored before the in-memory map is updated. The cache
							// is then re-selected by fingerprint so an open chat screen can pick
							// up the reaction.
							dbChatHistory.saveGroupFaceReply(faceMessageFP, from, record);

							// Chat type 2 here matches the group code used across this class: 0
							// for friends, 1 for guests, 2 for groups.
							AbstractChattingActivity.updateFaceReplyMap(2, faceMessageFP, to, from, faceName, record);

							MyApplication.getInstance().getSessionManager().getGroupMessagesProvider().selectByFingerprint(to, faceMessageFP);
						}
						catch (Exception e)
						{
							Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
						}
						finally
						{
							// The table is closed in finally, so a failed save or map update does
							// not leave the connection open; a close failure is only logged.
							if (dbChatHistory!=null)
							{
								try
								{
									dbChatHistory.close();
								}
								catch (Exception e)
								{
									Log.w(TAG, "关闭数据库连接失败", e);
								}
							}
						}
					}
					catch(Exception e)
					{
						Log.e(TAG, "handle received face reply failed", e);
					}
					return;
				}
				else if(msgBody.getTy() == MsgType.TYPE_TYPING)
				{
					// A typing indicator from the user's own other device needs no local action.
					return;
				}
				else if(msgBody.getTy() == MsgType.TYPE_DEL_CONVERSATION)
				{
					// The group's list index is read before the alarm is removed and then used to
					// remove the group at that index. Draft and stored-conversation cleanup runs
					// last, with failures only logged.
					DelConversationData delConversationData=MsgBodyRoot.GSON.fromJson(msgBody.getM(), DelConversationData.class);
					String alarmId= delConversationData.getAlarmId();
					
					int idx=MyApplication.getInstance().getSessionManager().getGroupInfoProvider().indexOfGroup(alarmId);
					MyApplication.getInstance().getSessionManager().getAlarmsProvider().removeAlarm(alarmId);
					
					MyApplication.getInstance().getSessionManager().getGroupInfoProvider().removeGroupAt(idx, true);
					try {
						DraftManager.getInstance(context).clearDraft(2, alarmId);
						AlarmsProvider.clearConversation(context, 2, alarmId);
					} catch (Exception e) {
						Log.w(TAG,"清理删除会话草稿失败: alarmId="+alarmId, e);
					}
					return;
					
				}
				else if (msgBody.getTy() == MsgType.TYPE_EDIT)
				{
					// The edit is applied to the stored message through chat type 2 and the group
					// id, the m field carrying the target fingerprint and the new text.
					EditMessageData editData = MsgBodyRoot.GSON.fromJson(msgBody.getM(), EditMessageData.class);
					try {
						AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
						if (p != null) {
							String fp = editData.getFpForMessage();
							AlarmsProvider.applyMessageEdit(context, 2, msgBody.getT(), fp, editData.getEditedContent(), true, true);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					// 被编辑的是会话列表中的最后一条消息时，更新会话列表
					AlarmMessageDto alarm = MyApplication.getInstance().getSessionManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GROUP, ge.getG_id());
					// The conversation row is rewritten only when the edited message is the one it
					// currently previews, which is matched by fingerprint.
					if (alarm != null && alarm.getFingerPrint().equals(editData.getFpForMessage()))
					{
						MyApplication.getInstance(context).getSessionManager().getAlarmsProvider().addGroupAlarm(msgBody.getTy(), ge.getG_id(), ge.getG_name(), msgBody.getNickName(), editData.getEditedContent(), 0, 0, false, alarm.getFingerPrint());
					}
					return;
				}
				else if (msgBody.getTy() == MsgType.TM_TYPE_MULTI_DELETIONS)
				{
					// 多条消息删除指令处理
					MultiMessagesDelMeta multiDelMeta = MultiMessagesDelMeta.fromJSON(msgBody.getM());
					if (multiDelMeta != null && multiDelMeta.getFpsForMessages() != null)
					{
						try {
							String[] fpArr = multiDelMeta.getFpsArray();
							// At most the first 10 fingerprints are processed. For example, 12
							// fingerprints delete 10, and entries that are blank after trimming
							// are skipped.
							int maxDel = Math.min(fpArr.length, 10);
							AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if (p != null) {
								for (int i = 0; i < maxDel; i++) {
									String fp = fpArr[i].trim();
									if (!fp.isEmpty()) {
										// 注意：fromUser 传群名称
										AlarmsProvider.deleteMessages(context, 2, fp, msgBody.getT(), null, ge.getG_name(), 100);
									}
								}
							}
						} catch (Exception e) {
							Log.w(TAG, "处理多选删除指令失败（群聊）", e);
						}
					}
					return;
				}
				else if (msgBody.getTy() == MsgType.TM_TYPE_MULTI_DELETION)
				{
					try {
						// Older single-deletion format: one fingerprint carried in a RevokedMeta,
						// deleted with the same arguments as the multi-delete loop.
						RevokedMeta revoked = MsgBodyRoot.GSON.fromJson(msgBody.getM(), RevokedMeta.class);
						if (revoked != null && revoked.getFpForMessage() != null) {
							AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if (p != null) {
								// 注意：fromUser 传群名称
								AlarmsProvider.deleteMessages(context, 2, revoked.getFpForMessage(), msgBody.getT(), null, ge.getG_name(), 100);
							}
						}
					} catch (Exception e) {
						Log.w(TAG, "处理旧格式删除指令失败（群聊）", e);
					}
					return;
				}
				else if (msgBody.getTy() == MsgType.TM_TYPE_CLEAR_MSG)
				{
					try {
						AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
						if (p != null) {
							// The clear is applied with the sync timestamp, so messages up to that
							// moment are affected.
							AlarmsProvider.applyAutoClear(context, 2, ge.getG_id(), incrementServerSyncIntervalTimestamp, true, true);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}

					// 在会话列表展示自动销毁标签
					MyApplication.getInstance(context)
							.getSessionManager()
							.getAlarmsProvider()
							.addGroupAlarm(msgBody.getTy(),
									msgBody.getT(),
									ge.getG_name(),
									msgBody.getNickName(),
									msgBody.getM(),
									0,
									0,
									false,
									msgBody.getParentFp());
					return;
				}

				// 屏蔽群聊重复同步
				Message duplicate = coreService.getGroupMessagesProvider().findByParentFingerprint(ge.getG_id(), msgBody.getParentFp());
				if(duplicate != null)
					return;
				
				// 准备聊天消息实体Message对象
				Message messageEntity = MessageExt.prepareChatMessageData_outgoing(msgBodyRoot.getTy(), msgBodyRoot.getM(), msgBody.getParentFp());
				// 无条件地为自已发出去的消息指定状态为"已发出"
				messageEntity.setSendStatus(Message.SendStatus.beReceived);
				// File, voice, image and short-video entries also get processOk as secondary
				// status; other types keep whatever default the prepared entity has.
				if(msgBodyRoot.getTy() == MsgType.TYPE_FILE || msgBodyRoot.getTy() == MsgType.TYPE_VOICE || msgBodyRoot.getTy() == MsgType.TYPE_IMAGE || msgBodyRoot.getTy() == MsgType.TYPE_SHORTVIDEO) {
					messageEntity.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
				}

				// ⭐ 设置引用消息字段（从 msgBodyRoot 中读取）
				if (msgBodyRoot.getQuote_content() != null) {
					messageEntity.setQuote_content(msgBodyRoot.getQuote_content());
					messageEntity.setQuote_fp(msgBodyRoot.getQuote_fp());
					messageEntity.setQuote_type(msgBodyRoot.getQuote_type());
					messageEntity.setQuote_sender_uid(msgBodyRoot.getQuote_sender_uid());
					messageEntity.setQuote_sender_nick(msgBodyRoot.getQuote_sender_nick());
					messageEntity.setQuote_status(msgBodyRoot.getQuote_status());
				}
				MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(msgBodyRoot.getT());
				// 投递到群聊消息处理器
				GroupMessageHandler.storeAndNotify(context, gid, messageEntity, msgBody, ge.getG_name(), 0);
				return;
			}

			// 投递群聊消息
			GroupMessageHandler.deliverGroupMessage(context, fingerPrintOfProtocal,
					ge.getG_id(), ge.getG_name(), msgBody, 0, true, true, msgBody, incrementServerSyncIntervalTimestamp);
		}
		else
		{
			Log.w(TAG, "来自userid="+msgBody.getF()+"的群聊消息虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！"+msg);
			
			// The raw packet, fingerprint and timestamp are queued by gid instead of discarded.
			coreService.addPendingMessage(fingerPrintOfProtocal, msg, gid, incrementServerSyncIntervalTimestamp);
		}
	}

	/**
	 * 处理"自己被邀请加入群聊"的通知.
	 */
	public static void handleInvitedToGroup(Context context, String msg)
	{
		// Adds a group the user was invited into. The group is added to the local list and a join
		// notification is shown. A grey system line naming the inviter is written into the chat,
		// and the conversation list is refreshed so the new group's name and avatar appear.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		CMDBody4MyselfBeInvitedGroupResponse ge = GroupMessageSender.parseMyselfBeInvitedGroupResponse(msg);
		Log.d(TAG, ge!=null ? ge.toString(): null);
		if(ge != null)
		{
			// 将新群加入本地群列表中
			coreService.getGroupInfoProvider().addInvitedGroup(ge);
			NotificationHelper2.showGroupJoinedNotification(context, ge.getG_name(), ge.getG_id());

			// The inviter's nickname is wrapped in double quotes before the fixed invitation text;
			// a null nickname becomes the word null inside the quotes.
			String groupInfo = "\""+ge.getInitveBeNickName()+"\"邀请您加入了群聊";

			// 发送系统群聊消息（小灰色条）
			GroupMessageHandler.sendSystemGroupMessage(context,
					ge.getG_id(), ge.getG_name(), groupInfo, 0, true, true, null, false);
			
			//列表刷新，显示群头像和名称
			AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
			if(p!=null)
			{
				p.refreshAlarms();
				Log.d(TAG, "【被拉进群】已触发会话列表刷新，群ID=" + ge.getG_id());
			}
		}
		else
		{
			Log.w(TAG, "来自gid=null的加群成功后通知，但ge==null，本条通知将被忽略！！");
		}
	}
	
	/**
	 * 处理群聊系统指令/通知（MT47）.
	 */
	public static void handleGroupSystemCommand(Context context, String fromUserId, String msg)
	{
		// Handles group command MT47 by delivering it into the group chat with a null fingerprint
		// and a 0 timestamp. The world chat uses a synthetic entity; other gids must be in the
		// group cache or the command is only logged.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		// 解析群聊消息中的发送者uid、群id、聊天内容等信息
		MsgBody4Group msgBody = GroupMessageSender.parseMsgBody4Group(msg);
		Log.d(TAG, msgBody !=null ? msgBody.toString():null);
		
		// A null parse result throws here, since getT is called without a null check even though
		// the log line above allows for null.
		String gid = msgBody.getT();
		GroupEntity ge=null;

		if(GroupEntity.isWorldChat(gid))
		{
			ge= GroupCache.createWorldGroup();
		
		}
		else
		{
			 ge = coreService.getGroupInfoProvider().findGroup(gid);
		}
		
		if(ge!= null)
		{
			// 投递系统指令
			GroupMessageHandler.deliverGroupMessage(context, null,
					ge.getG_id(), ge.getG_name(), msgBody, 0, true, true, msgBody, 0);
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT47指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * 处理群被解散的通知（MT48）.
	 */
	public static void handleGroupDismissed(Context context, String fromUserId, String msg)
	{
		// Handles group dismissal MT48. The notice is delivered into the chat first, so it is
		// written while the group is still cached. The conversation and the cached group are then
		// removed, and an exit broadcast lets any open screen for this group close.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		// 解析群聊消息中的发送者uid、群id、聊天内容等信息
		MsgBody4Group msgBody = GroupMessageSender.parseMsgBody4Group(msg);
		Log.d(TAG, msgBody !=null ? msgBody.toString():null);
		
		
		String gid = msgBody.getT();
		// Same resolution as the other group handlers: a synthetic world group, or a cache lookup
		// that may return null.
		GroupEntity ge = GroupEntity.isWorldChat(gid) ? GroupCache.createWorldGroup() : coreService.getGroupInfoProvider().findGroup(gid);
		
		if(ge!= null)
		{
			// 投递系统指令
			GroupMessageHandler.deliverGroupMessage(context, null,
					ge.getG_id(), ge.getG_name(), msgBody, 0, true, true, msgBody, 0);
			MyApplication.getInstance().getSessionManager().getAlarmsProvider().removeAlarm(ge.getG_id());
			coreService.getGroupInfoProvider().removeGroup(ge.getG_id());
			
			MyApplication.getInstance().getSessionManager().getGroupInfoProvider().indexOfGroup(ge.getG_id());
			
			//① 通知UI
			MyApplication.getInstance().getSessionManager().getAlarmsProvider().removeAlarm(ge.getG_id());

			// The same ACTION_EXIT_GROUP_CHAT action is sent by the kick and member-exit handlers.
			// Only the action_name extra tells them apart: dissmiss_group here, kick_group and
			// exit_group there.
			Intent intent = new Intent("ACTION_EXIT_GROUP_CHAT");
			intent.putExtra("groupId", ge.getG_id());
			intent.putExtra("action_name", "dissmiss_group");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT48指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * 处理被踢出群的通知（MT49）.
	 */
	public static void handleGroupKicked(Context context, String fromUserId, String msg)
	{
		// Handles removal of the current user from a group (MT49). The notice is delivered, then
		// the group leaves the cache and its conversation is removed. The broadcast carries
		// action_name kick_group.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		// 解析群聊消息中的发送者uid、群id、聊天内容等信息
		MsgBody4Group msgBody = GroupMessageSender.parseMsgBody4Group(msg);
		Log.d(TAG, msgBody !=null ? msgBody.toString():null);
		

		String gid = msgBody.getT();
		GroupEntity ge=null;

		if(GroupEntity.isWorldChat(gid))
		{
			ge= GroupCache.createWorldGroup();
		
		}
		else
		{
			 ge = coreService.getGroupInfoProvider().findGroup(gid);
		}
		
		if(ge!= null)
		{
			// 投递系统指令
			GroupMessageHandler.deliverGroupMessage(context, null,
					ge.getG_id(), ge.getG_name(), msgBody, 0, true, true, msgBody, 0);
			// This path reaches removeGroup through getInstance(context); the dismiss handler uses
			// the cached coreService.
			MyApplication.getInstance(context).getSessionManager().getGroupInfoProvider().removeGroup(ge.getG_id());
			MyApplication.getInstance().getSessionManager().getGroupInfoProvider().indexOfGroup(ge.getG_id());
			
			//① 通知UI
			MyApplication.getInstance().getSessionManager().getAlarmsProvider().removeAlarm(ge.getG_id());

			Intent intent = new Intent("ACTION_EXIT_GROUP_CHAT");
			intent.putExtra("groupId", ge.getG_id());
			intent.putExtra("action_name", "kick_group");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT49指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * 处理成员退群的通知（MT50）.
	 */
	public static void handleGroupMemberExit(Context context, String fromUserId, String msg)
	{
		// Handles a member leaving (MT50). The notice is delivered and the group avatar marked
		// updated. The raw JSON is then scanned for a comma-separated delOprId. If the current
		// user is in that list, the group, its conversation and any open chat screen are torn
		// down.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		// 解析群聊消息中的发送者uid、群id、聊天内容等信息
		MsgBody4Group msgBody = GroupMessageSender.parseMsgBody4Group(msg);
		Log.d(TAG, msgBody !=null ? msgBody.toString():null);


		String gid = msgBody.getT();
		GroupEntity ge=null;

		if(GroupEntity.isWorldChat(gid))
		{
			ge= GroupCache.createWorldGroup();
		
		}
		else
		{
			 ge = coreService.getGroupInfoProvider().findGroup(gid);
		}
		
		if(ge!= null)
		{
			// 投递系统指令
			GroupMessageHandler.deliverGroupMessage(context, null,
					ge.getG_id(), ge.getG_name(), msgBody, 0, true, true, msgBody, 0);

			// The group avatar is marked updated whether or not the current user is the one
			// leaving.
			MyApplication.getInstance().getSessionManager().getGroupInfoProvider().markGroupImageUpdated(ge);

			try {
				JSONObject jsonObject = new JSONObject(msg);
				// 通过键名获取值
				String delOprId = jsonObject.optString("delOprId");
				if (!TextUtils.isEmpty(delOprId))
				{
					String[] arr =  delOprId.isEmpty() ? new String[]{} : delOprId.split(",");
					String me = MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid();
					int length = arr.length;
					// Example: delOprId "u1,u2" with current uid u2 matches on the second entry.
					// Entries are compared untrimmed, so "u1, u2" would not match u2.
					for (int i = 0; i < length; i++) {
						// 退群的是自己
						if (arr[i].equals(me)) {
							MyApplication.getInstance().getSessionManager().getGroupInfoProvider().indexOfGroup(ge.getG_id());
							coreService.getGroupInfoProvider().removeGroup(ge.getG_id());
							// ① 通知UI
							MyApplication.getInstance().getSessionManager().getAlarmsProvider().removeAlarm(ge.getG_id());

							Intent intent = new Intent("ACTION_EXIT_GROUP_CHAT");
							intent.putExtra("groupId", ge.getG_id());
							intent.putExtra("action_name", "exit_group");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							return;
						}
					}
					// A non-empty delOprId that does not contain the current user ends handling
					// here; the member list itself is not touched in this method.
					return;
				}
			} catch (JSONException e) {
				// Only a body that is not a JSON object reaches this catch; the exception is
				// printed and the method ends normally.
				e.printStackTrace();
				System.out.println("未找到delOprId字段");
			}


		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT50指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * 处理群名被修改的通知.
	 */
	public static void handleGroupNameChanged(Context context, String msg)
	{
		// Applies a group rename notice. If the cached name already equals the new one, the method
		// returns before writing anything. Otherwise a blank new name leaves the old one in place,
		// yet the system message and the name broadcast still go out.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		CMDBody4GroupNameChangedNotification notification = GroupMessageSender.parseGroupNameChangedNotification(msg);
		Log.d(TAG, notification != null ? notification.toString() : null);

		// A null parse result throws here; only the log line above allows for null.
		String gid = notification.getGid();
		GroupEntity ge = coreService.getGroupInfoProvider().findGroup(gid);
		if (ge != null)
		{
			// equals is called on the cached name, so a group cached without a name throws here.
			if (ge.getG_name().equals(notification.getNnewGroupName()))
				return;

			if (!StringUtils.isStringEmpty(notification.getNnewGroupName(), true))
				ge.setG_name(notification.getNnewGroupName());

			String notificationContent = notification.getNotificationContent();
			// The system message and the broadcast both read the name from the entity, so with a
			// blank notified name they carry the old name.
			GroupMessageHandler.sendSystemGroupMessage(context, ge.getG_id(), ge.getG_name(), notificationContent, 0, true, true, null, false);
			ChatBroadcasts.notifyGroupNameChanged(MyApplication.getInstance(), ge.getG_id(), ge.getG_name());
		}
		else
		{
			Log.w(TAG, "来自gid="+gid+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}
	}

	/**
	 * 处理群类型被修改的通知（MT54）.
	 */
	public static void handleGroupTypeChanged(Context context, String msg)
	{
		// Applies a group type change (MT54). The new type is written to the entity and through
		// updateGroupType. An optional system line is added, and a group-info refresh broadcast is
		// sent. Notices with no body or no gid are dropped.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		CMDBody4GroupTypeChangedNotification notification = GroupMessageSender.parseGroupTypeChangedNotification(msg);
		Log.d(TAG, "processMT54: " + (notification != null ? notification.toString() : null));

		if (notification == null || notification.getGid() == null)
		{
			Log.w(TAG, "processMT54: 消息体解析失败");
			return;
		}

		String gid = notification.getGid();
		GroupEntity ge = coreService.getGroupInfoProvider().findGroup(gid);
		if (ge != null)
		{
			// An unchanged type ends handling before any storage, message or broadcast; a cached
			// null type always counts as changed.
			if (ge.getG_type() != null && ge.getG_type().equals(notification.getG_type()))
			{
				Log.d(TAG, "processMT54: 群类型未变化，跳过更新");
				return;
			}

			// A blank notified type leaves the entity unchanged, but updateGroupType is still
			// called with that notified value on the next line.
			if (!StringUtils.isStringEmpty(notification.getG_type(), true))
				ge.setG_type(notification.getG_type());
			coreService.getGroupInfoProvider().updateGroupType(context, notification.getGid(), notification.getG_type());

			String notificationContent = notification.getNotificationContent();
			// The system line is optional: an empty or missing notificationContent writes nothing
			// into the chat.
			if (notificationContent != null && !notificationContent.isEmpty())
			{
				GroupMessageHandler.sendSystemGroupMessage(context, ge.getG_id(), ge.getG_name(), notificationContent, 0, true, true, null, false);
			}

			if (!TextUtils.isEmpty(notification.getGid()))
			{
				Intent intent = new Intent("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
				intent.putExtra("KEY_GROUP_ID", notification.getGid());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			Log.d(TAG, "✅ processMT54: 已处理群类型修改消息，gid=" + notification.getGid() + ", gType=" + notification.getG_type());
		}
		else
		{
			Log.w(TAG, "来自gid="+gid+"的群类型被改通知，但ge==null，本条通知将被忽略！！");
		}
	}

	/**
	 * 处理陌生人多端同步消息（在后台线程中执行）.
	 */
	@SneakyThrows
	private static void handleGuestMessageAsync(MsgBodyRoot msgBodyRoot, MsgBody4Guest msgBody, Context context, long incrementServerSyncIntervalTimestamp, String fingerPrintOfProtocal)
	{
		// Background half of a self-synced guest message. It fetches the recipient's profile over
		// HTTP to get a nickname and avatar. Then it applies the synced control command or stores
		// the message as an outgoing entry. With no HTTP result, or a result that does not parse,
		// nothing further happens.
		System.currentTimeMillis();
		// The counter is lowered as the very first step of the background task, before the
		// user-info HTTP query. The pending count therefore drops as soon as this task starts,
		// not when it finishes.
		guestSyncCounter.decrementAndGet();
		
		// A blocking HTTP lookup of the recipient. The background thread is what keeps it off the
		// caller's thread, and @SneakyThrows lets any checked exception escape without a throws
		// clause.
		Object syncResultOb = HttpRestHelper.queryUserInfo(false, null, msgBodyRoot.getT()).getReturnValue();

		if(syncResultOb!=null)
		{
			String responseData = (String)syncResultOb;
			UserEntity ue = HttpRestHelper.parseUserEntity(responseData);
			if(ue != null)
			{
				String nickname = ue.getNickname();

					// A read receipt updates read status for the receipt's chat type and beReadId,
					// then clears the guest conversation's unread count; rmd being null throws
					// inside the try and is only logged.
					if(MsgType.TYPE_READ == msgBody.getTy())
					{
						//已读回执
						ReadMessageData rmd=MsgBodyRoot.GSON.fromJson(msgBody.getM(), ReadMessageData.class);
						
						try {
							AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if(p!=null) {
								AlarmsProvider.updateReadStatus(context, rmd.getChatType(), rmd.getBeReadId(), rmd.getReadTimeStamp(), true, true);
								p.setUnreadCount(AlarmsProvider.TYPE_GUEST, msgBody.getT(), 0, true);
							}
						}
						catch (Exception e) 
						{
							Log.w(TAG, e);
						}
						return;
					}
					else if(MsgType.TM_TYPE_FACE_REPLY == msgBody.getTy())
					{
						// Same storage steps as the group face reply, but it calls saveFaceReply
						// with chat type 1 and refreshes through the one-to-one messages provider.
						try
						{
							ReplayFaceData data = MsgBodyRoot.GSON.fromJson(msgBody.getM(), ReplayFaceData.class);
							if (null == data)
							{
								Log.w(TAG, "invalid face reply data");
								return;
							}

							String faceMessageFP = data.getFpForMessage();
							String from = msgBody.getF();
							String to = msgBody.getT();
							String faceName = data.getFaceName();
							FaceReplyRecord record = new FaceReplyRecord(incrementServerSyncIntervalTimestamp, faceName);

							UnifiedChatHistoryTable dbChatHistory = null;
							try
							{
								dbChatHistory = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
								dbChatHistory.open();
								dbChatHistory.saveFaceReply(faceMessageFP, from, record);
								AbstractChattingActivity.updateFaceReplyMap(1, faceMessageFP, to, from, faceName, record);
								MyApplication.getInstance().getSessionManager().getMessagesProvider().refreshFaceReply(to, faceMessageFP);
							}
							catch (Exception e)
							{
								Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
							}
							finally
							{
								if (dbChatHistory!=null)
								{
									try
									{
										dbChatHistory.close();
										Log.d(TAG, "FaceReply[Guest]: DB closed");
									}
									catch (Exception e)
									{
										Log.w(TAG, "关闭数据库连接失败", e);
									}
								}
							}
						}
						catch(Exception e)
						{
							Log.e(TAG, "handle received face reply failed", e);
						}
						return;
					}
					else if (MsgType.TM_TYPE_AUTO_CLEAR_MSG == msgBody.getTy())
					{
						// An auto-clear notice is stored only when no message with this
						// fingerprint exists for the recipient, so a repeated sync writes nothing.
						if (MyApplication.getInstance().getSessionManager().getMessagesProvider().findMessage(msgBody.getT(), fingerPrintOfProtocal) == null)
						{
							Message messageData = MessageExt.prepareChatMessageData_outgoing(msgBody.getTy(), msgBody.getM(), fingerPrintOfProtocal);
							messageData.setSendStatus(Message.SendStatus.beReceived);
							GuestMessageHandler.replyMessage(context, msgBody.getT(), nickname, messageData);

							AutoClearMessageData data = MsgBodyRoot.GSON.fromJson(msgBody.getM(), AutoClearMessageData.class);
							int autoClearRange = data.getAutoClearRange();
							String currentLoginUserUid = MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid();
							AutoClearSettingsTable settingsTable = AutoClearSettingsTable.getInstance(context);
							// Expiry is computed from the server sync timestamp, not the device
							// clock, so all devices derive the same deadline from the same notice.
							long expirationTime = WidgetUtils.calcExpirationTime(incrementServerSyncIntervalTimestamp, autoClearRange);
							String notificationContent = data.getNotificationContent();
							String userAvatarFileName = ue.getUserAvatarFileName();
							// The conversation row shows the notice text with 0 and 0 counters and
							// the peer avatar fetched above.
							MyApplication.getInstance().getSessionManager().getAlarmsProvider().addGuestAlarm(context, msgBody.getT(), nickname,
									notificationContent, 0, 0, AlarmsProvider.TYPE_GUEST, fingerPrintOfProtocal, userAvatarFileName);

							try {
								settingsTable.open();
								// Chat type 1 marks a guest setting here; the friend path saves
								// with 0 and the group path with 2.
								settingsTable.saveAutoClearSetting(currentLoginUserUid, msgBody.getT(), 1, autoClearRange, incrementServerSyncIntervalTimestamp, expirationTime);
								Log.d(TAG, "✅ 多端登录-陌生人自动清空设置已保存: " + nickname + ", " + autoClearRange + "天");
							} catch (Exception e) {
								Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
							} finally {
								if (settingsTable!=null){
									try {
										settingsTable.close();
									} catch (Exception e) {
										Log.w(TAG, "关闭数据库连接失败", e);
									}
								}
							}
							// 直接通知会话列表刷新标签（不走正常消息流程，不计入未读数）
							AlarmsProvider alarms = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if (alarms != null) {
								// A set-type update with null payload tells observers of the alarm
								// list to redraw; the unread count is not changed.
								alarms.getAlarmsData().notifyUpdate(new ArrayListObservable.UpdateEvent(ArrayListObservable.UpdateTypeToObserver.set, null));
								Log.d(TAG, "✅ 已通知会话列表刷新陌生人自动清空标签");
							}
						}

						return;
					}
					else if(MsgType.TYPE_TYPING == msgBody.getTy())
					{

						return;
						
					}
					else if(MsgType.TYPE_DEL_CONVERSATION == msgBody.getTy())
					{
						DelConversationData delConversationData = MsgBodyRoot.GSON.fromJson(msgBody.getM(), DelConversationData.class);
						// Deletion of the whole guest conversation is delegated, passing the
						// sender uid.
						AlarmsProvider.handleConversationDeleted(context, delConversationData, msgBody.getF());
						return;
					}
					else if(MsgType.TYPE_EDIT == msgBody.getTy())
					{
						EditMessageData editData=MsgBodyRoot.GSON.fromJson(msgBody.getM(), EditMessageData.class);
						try {
							AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if(p!=null) {
								String fp = editData.getFpForMessage();
								AlarmsProvider.applyMessageEdit(context, 1, msgBody.getT(), fp, editData.getEditedContent(), true, true);
							}
						}
						catch (Exception e)
						{
							Log.w(TAG, e);
						}
						
						String editContent = editData.getEditedContent();
						AlarmMessageDto alarm = MyApplication.getInstance().getSessionManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GUEST, msgBody.getT());
						// The conversation preview is rewritten with the edited text only when it
						// shows the edited message, and it keeps that message's fingerprint.
						if(alarm != null && alarm.getFingerPrint().equals(editData.getFpForMessage()))
						{
							// 被编辑的是会话列表中的最后一条消息时，更新会话列表
							String userAvatarFileName = ue.getUserAvatarFileName();
							MyApplication.getInstance(context).getSessionManager().getAlarmsProvider().addGuestAlarm(context, msgBody.getT(), nickname, editContent, 0, 0, AlarmsProvider.TYPE_GUEST, alarm.getFingerPrint(), userAvatarFileName);
						}
						return;
					}
					else if (MsgType.TM_TYPE_MULTI_DELETIONS == msgBody.getTy())
					{
						MultiMessagesDelMeta multiDelMeta = MultiMessagesDelMeta.fromJSON(msgBody.getM());
						if (multiDelMeta != null && multiDelMeta.getFpsForMessages() != null) {
							try {
								String[] fpArr = multiDelMeta.getFpsArray();
								// As in the group branch, at most 10 fingerprints are deleted per
								// command and blank entries are skipped. Here the nickname fills
								// the fromUser slot and the group slot is null.
								int maxDel = Math.min(fpArr.length, 10);
								AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
								if (p != null) {
									for (int i = 0; i < maxDel; i++) {
										String fp = fpArr[i].trim();
										if (!fp.isEmpty()) {
											AlarmsProvider.deleteMessages(context, 1, fp, msgBody.getT(), nickname, null, 100);
										}
									}
								}
							} catch (Exception e) {
								Log.w(TAG, "处理多选删除指令失败（陌生人）", e);
							}
						}
						return;
					}
					else if (MsgType.TM_TYPE_MULTI_DELETION == msgBody.getTy())
					{
						try {
							RevokedMeta revoked = MsgBodyRoot.GSON.fromJson(msgBody.getM(), RevokedMeta.class);
							if (revoked != null && revoked.getFpForMessage() != null) {
								AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
								if (p != null) {
									AlarmsProvider.deleteMessages(context, 1, revoked.getFpForMessage(), msgBody.getT(), nickname, null, 100);
								}
							}
						} catch (Exception e) {
							Log.w(TAG, "处理旧格式删除指令失败（陌生人）", e);
						}
						return;
					}
					else if (MsgType.TM_TYPE_CLEAR_MSG == msgBody.getTy())
					{
						try {
							AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if (p != null) {
								// The clear uses chat type 1 and the sync timestamp. The row below
								// is re-added with empty text so the list shows the auto-clear
								// label without a message preview.
								AlarmsProvider.applyAutoClear(context, 1, msgBody.getT(), incrementServerSyncIntervalTimestamp, true, true);
							}
						} catch (Exception e) {
							Log.w(TAG, e);
						}

						// 在会话列表展示自动销毁标签
						String userAvatarFileName = ue.getUserAvatarFileName();
						MyApplication.getInstance(context)
								.getSessionManager()
								.getAlarmsProvider()
								.addGuestAlarm(context,
										msgBody.getT(),
										nickname,
										"",
										0,
										0,
										AlarmsProvider.TYPE_GUEST,
										fingerPrintOfProtocal,
										userAvatarFileName);
						return;
					}

					// 屏蔽重复同步
					Message duplicate = MyApplication.getInstance().getSessionManager().getMessagesProvider().findMessage(msgBody.getT(), fingerPrintOfProtocal);
					if(duplicate != null)
						return;
					
					// 准备聊天消息实体Message对象
					Message messageData = MessageExt.prepareChatMessageData_outgoing(msgBody.getTy(), msgBody.getM(), fingerPrintOfProtocal);
					// 无条件地为自已发出去的消息指定状态为"已发出"
					messageData.setSendStatus(Message.SendStatus.beReceived);
					// Media types also get processOk as secondary status, matching the group and
					// friend self-sync paths.
					if(msgBody.getTy() == MsgType.TYPE_FILE || msgBody.getTy() == MsgType.TYPE_VOICE || msgBody.getTy() == MsgType.TYPE_IMAGE || msgBody.getTy() == MsgType.TYPE_SHORTVIDEO) {
						messageData.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
					}

					// ⭐ 设置引用消息字段
					if (msgBody.getQuote_content() != null) {
						messageData.setQuote_content(msgBody.getQuote_content());
						messageData.setQuote_fp(msgBody.getQuote_fp());
						messageData.setQuote_type(msgBody.getQuote_type());
						messageData.setQuote_sender_uid(msgBody.getQuote_sender_uid());
						messageData.setQuote_sender_nick(msgBody.getQuote_sender_nick());
						messageData.setQuote_status(msgBody.getQuote_status());
					}
					// 投递到陌生人消息处理器
					GuestMessageHandler.replyMessage(context, msgBody.getT(), nickname, messageData);
			}
		}

	}

	/**
	 * 显示成功提示.
	 */
	private static void showSuccessToast(Context givenContext, final String successMessage)
	{
		// Shows an OK-styled toast. The member-removal handler posts its call to the main looper
		// before invoking it.
		WidgetUtils.showToast(givenContext, successMessage, WidgetUtils.ToastType.OK);
	}

	/**
	 * Routes a parsed MT66 notice by its sort value. Values 1 to 10 each go to one private handler
	 * with the same argument list, and any other value is only logged. ge may be null here for
	 * sorts 1 and 2, which the caller lets through.
	 */
	private static void dispatchGroupSystemMessage(Context context, String gid, GroupEntity ge, GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		int sort = systemMsg.getSort();
		Log.d(TAG, "处理群组系统通知，sort=" + sort + ", gid=" + gid);
		
		switch (sort) {
			case 1: // sort=1: 创建群组通知
				handleGroupCreated(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 2: // sort=2: 邀请入群通知
				handleGroupInvited(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 3: // sort=3: 删除群成员通知
				handleGroupMemberRemoved(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 4: // sort=4: 修改群名通知
				handleGroupNameChangedNotice(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 5: // sort=5: 修改群通知通知
				handleGroupNoticeChanged(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 6: // sort=6: 修改群头像通知
				handleGroupAvatarChanged(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 7: // sort=7: 修改群自动销毁时间通知
				handleGroupAutoClearChanged(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 8: // sort=8: 修改群类型通知
				handleGroupTypeChangedNotice(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 9: // sort=9: 群主被改通知
				handleGroupOwnerChanged(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			case 10: // sort=10: 解散群聊通知
				handleGroupDismissedNotice(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			default:
				Log.w(TAG, "未知的群组系统通知类型，sort=" + sort);
				break;
		}
	}
	
	/**
	 * 处理修改群自动销毁时间通知（sort=7）
	 */
	private static void handleGroupAutoClearChanged(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Applies a group auto-clear period change. The group comes from the cache or the notice's
		// embedded entity. A missing nickname or time, or a time that is not an integer, drops the
		// notice. The raw value is stored on the group, and a localized line describing the new
		// period is added to the chat.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理群自动销毁时间修改通知，gid=" + gid 
				+ ", changedByNickName=" + systemMsg.getChangedByNickName()
				+ ", autoClearMessageTime=" + systemMsg.getAutoClearMessageTime());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			// The embedded entity is used only when the caller found no cached group; it is parsed
			// fresh here, not taken from the caller's earlier log parse.
			ge = systemMsg.parseGroupEntity();
		}
		
		if (ge == null) {
			Log.w(TAG, "群自动销毁时间修改通知：群信息不存在，gid=" + gid);
			return;
		}
		
		String changedByNickName = systemMsg.getChangedByNickName();
		String autoClearMessageTimeStr = systemMsg.getAutoClearMessageTime();
		
		if (changedByNickName == null || changedByNickName.isEmpty()
				|| autoClearMessageTimeStr == null || autoClearMessageTimeStr.isEmpty()) {
			Log.w(TAG, "群自动销毁时间修改通知：changedByNickName或autoClearMessageTime为空，gid=" + gid);
			return;
		}
		
		// 解析 autoClearMessageTime（String 类型，需要转换为 int）
		int autoClearTime;
		try {
			// Example: "7" parses to 7, while "7d" fails and drops the whole notice with no system
			// message.
			autoClearTime = Integer.parseInt(autoClearMessageTimeStr);
		} catch (NumberFormatException e) {
			Log.w(TAG, "群自动销毁时间修改通知：autoClearMessageTime格式错误，gid=" + gid + ", value=" + autoClearMessageTimeStr);
			return;
		}
		
		// 更新内存中的群信息
		ge.setAutoClearMessageTime(autoClearTime);
		coreService.getGroupInfoProvider().putGroup(ge);
		
		int timeRange;
		// 36500 is mapped to a range of 0, which selects the disabled wording.
		if (autoClearTime == 36500) {
			// 不允许自动销毁
			timeRange = 0;
		} else {
			timeRange = autoClearTime;
		}
		
		// 构建提示文本
		String hintText;
		if (timeRange == 0) {
			hintText = String.format(context.getResources().getString(
					R.string.auto_clear_history_message_disabled), changedByNickName);
		} else {
			String timeDescription;
			// Only 1, 7 and 30 have a period description. Any other range, for example 3, fills
			// the period placeholder with an empty string.
			if (timeRange == 1) {
				timeDescription = context.getResources().getString(R.string.auto_clear_history_one_day);
			} else if (timeRange == 7) {
				timeDescription = context.getResources().getString(R.string.auto_clear_history_one_week);
			} else if (timeRange == 30) {
				timeDescription = context.getResources().getString(R.string.auto_clear_history_one_month);
			} else {
				timeDescription = "";
			}
			hintText = String.format(context.getResources().getString(
					R.string.auto_clear_history_message), changedByNickName, timeDescription);
		}
		
		// 发送系统通知消息到群聊
		String groupName = (ge.getG_name() != null && !ge.getG_name().isEmpty()) ? ge.getG_name() : gid;
		// isCaller flips the two flags: true sends false, false plus isCaller true, while false
		// sends true, true plus false. The sort handlers below pass these arguments in the same
		// way.
		GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);

		// 直接刷新会话列表以更新"自动销毁"标签（不增加未读数）
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			// The conversation list is refreshed directly, so the auto-clear label updates without
			// counting as an unread message.
			alarms.refreshAlarms();
			Log.d(TAG, "【群自动销毁时间修改通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 群自动销毁时间修改通知处理完成，gid=" + gid + ", autoClearMessageTime=" + autoClearTime + ", hintText=" + hintText);
	}
	
	/**
	 * 处理创建群组通知（sort=1）
	 */
	private static void handleGroupCreated(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Handles a group creation notice. Unless the group is a live-location temporary group, it
		// also posts a created-by-owner line and refreshes the conversation list. Either way the
		// group is cached, whether it came from the cache, the embedded entity or a fallback.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理创建群组通知，gid=" + gid + ", ownerNickName=" + systemMsg.getOwnerNickName());
		
		// 如果 groupEntity 为 null，从系统通知中解析，解析失败则创建基本的群组信息
		if (ge == null) {
			if (systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty())
				ge = systemMsg.parseGroupEntity();
			// A fallback entity is built when the groupEntity string is missing or fails to
			// parse. It gets type "0", in-group "1", and owner uid and name from the notice. The
			// gid is used as the name when the notice carries none.
			if (ge == null) {
				Log.w(TAG, "创建群组通知：群信息不存在，创建新的GroupEntity，gid=" + gid);
				ge = new GroupEntity();
				ge.setG_id(gid);
				ge.setG_owner_user_uid(systemMsg.getOwnerUid());
				ge.setG_owner_name(systemMsg.getOwnerNickName());
				// 如果 groupName 为空，使用 g_id 作为默认名称
				String groupName = systemMsg.getGroupName();
				if (groupName == null || groupName.isEmpty()) {
					groupName = gid;
				}
				ge.setG_name(groupName);
				ge.setG_type("0");
				ge.setImIsInGroup("1");
			}
		}
		
		// 保存群组信息到缓存
		coreService.getGroupInfoProvider().putGroup(ge);

		// 非实时位置共享临时群：展示建群系统消息
		if (!GroupEntity.isLiveLocationTempGroup(ge)) {
			String ownerNickName = systemMsg.getOwnerNickName();
			if (ownerNickName == null || ownerNickName.isEmpty()) {
				// A missing owner nickname falls back to the localized group-owner label in the
				// created-by text.
				ownerNickName = context.getString(R.string.group_owner);
			}
			// MessageFormat fills {0} in the resource string with the owner's name.
			final String hintText = MessageFormat.format(
					context.getResources().getString(R.string.group_created_by_owner),
					ownerNickName);
			GroupMessageHandler.sendSystemGroupMessage(context, ge.getG_id(), ge.getG_name(), hintText,
					incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);

			AlarmsProvider alarms = coreService.getAlarmsProvider();
			if (alarms != null) {
				alarms.refreshAlarms();
				Log.d(TAG, "【创建群组通知】已触发会话列表刷新，群ID=" + gid);
			}
			Log.d(TAG, "✅ 创建群组通知处理完成，gid=" + gid + ", groupName=" + ge.getG_name()
					+ ", hintText=" + hintText);
		} else {
			Log.d(TAG, "实时位置共享临时群：跳过建群系统消息与提示, gid=" + gid);
		}
	}
	
	/**
	 * 处理修改群头像通知（sort=6）
	 */
	private static void handleGroupAvatarChanged(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Applies a group avatar change. It needs a group and a non-empty avatar file name, and
		// returns quietly without either. It updates the entity, the avatar timestamp and the
		// conversation-list avatar, then writes a system line, broadcasts a group-info refresh and
		// refreshes the list.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理修改群头像通知，gid=" + gid + ", g_avatar_file_name=" + systemMsg.getG_avatar_file_name());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			ge = systemMsg.parseGroupEntity();
		}
		
		if (ge == null) {
			Log.w(TAG, "修改群头像通知：群信息不存在，gid=" + gid);
			return;
		}
		
		String g_avatar_file_name = systemMsg.getG_avatar_file_name();
		if (g_avatar_file_name == null || g_avatar_file_name.isEmpty()) {
			Log.w(TAG, "修改群头像通知：g_avatar_file_name为空，gid=" + gid);
			return;
		}
		
		// 更新内存中的群头像
		ge.setGroupAvatarFileName(g_avatar_file_name);
		coreService.getGroupInfoProvider().putGroup(ge);
		
		// 刷新群头像时间戳
		try {
			// Failures here and in the list avatar update are logged and do not stop the system
			// message or the broadcast.
			coreService.getGroupInfoProvider().markGroupImageUpdated(ge);
			Log.d(TAG, "✅ 已刷新群头像时间戳，gid=" + gid);
		} catch (Exception e) {
			Log.e(TAG, "刷新群头像时间戳失败", e);
		}
		
		// 更新会话列表中的群头像（通过 groupId 更新）
		try {
			AlarmsProvider alarms = coreService.getAlarmsProvider();
			if (alarms != null) {
				alarms.updateGroupAvatar(gid, g_avatar_file_name);
				Log.d(TAG, "✅ 已更新会话列表中的群头像，gid=" + gid);
			}
		} catch (Exception e) {
			Log.e(TAG, "更新会话列表中的群头像失败", e);
		}

		// The hint text is built from the application context's resources, while the system
		// message and the broadcast use the passed context.
		Context ctx = MyApplication.getInstance();
		
		// 构建提示文本
		String changedByNickName = systemMsg.getChangedByNickName();
		if (changedByNickName == null || changedByNickName.isEmpty()) {
			changedByNickName = ctx.getString(R.string.group_owner);
		}
		final String hintText = MessageFormat.format(
				ctx.getResources().getString(R.string.group_avatar_changed),
				changedByNickName);
		
		// 发送系统通知消息到群聊
		String groupName = (ge.getG_name() != null && !ge.getG_name().isEmpty()) ? ge.getG_name() : gid;
		GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);
		
		if (!TextUtils.isEmpty(gid)) {
			Intent intent = new Intent("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
			intent.putExtra("KEY_GROUP_ID", gid);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			Log.d(TAG, "✅ 已发送群信息更新广播（修改群头像）: gid=" + gid);
		}

		// 直接刷新会话列表
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			alarms.refreshAlarms();
			Log.d(TAG, "【修改群头像通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 修改群头像通知处理完成，gid=" + gid + ", hintText=" + hintText);
	}
	
	/**
	 * 处理解散群聊通知（sort=10）
	 */
	private static void handleGroupDismissedNotice(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Handles a dismissal notice (sort 10). Unlike the other sort handlers it goes on without
		// a group entity, using the gid as display name. The system line is written first. Then
		// the conversation is removed, the cached group is removed when known, an exit broadcast
		// is sent and the list is refreshed.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理解散群聊通知，gid=" + gid + ", dismissedByNickName=" + systemMsg.getDismissedByNickName());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			ge = systemMsg.parseGroupEntity();
		}
		
		// 如果 groupEntity 还是为 null，使用 g_id 作为默认名称
		String groupName = (ge != null && ge.getG_name() != null && !ge.getG_name().isEmpty()) 
				? ge.getG_name() : gid;
		
		String dismissedByNickName = systemMsg.getDismissedByNickName();
		if (dismissedByNickName == null || dismissedByNickName.isEmpty()) {
			dismissedByNickName = context.getString(R.string.group_owner);
		}
		
		// The template comes from the application's resources rather than the passed context; the
		// group-owner fallback above uses the passed context.
		final String hintText = MessageFormat.format(
				MyApplication.getInstance().getResources().getString(R.string.group_dismissed_by),
				dismissedByNickName );
		
		// 发送系统通知消息到群聊
		GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);
		
		// 1. 删除会话
		MyApplication.getInstance().getSessionManager().getAlarmsProvider().removeAlarm(gid);
		// 2. 从本地群列表缓存中移除
		if (ge != null) {
			coreService.getGroupInfoProvider().removeGroup(gid);
		}
		
		Intent intent = new Intent("ACTION_EXIT_GROUP_CHAT");
		intent.putExtra("groupId", gid);
		intent.putExtra("action_name", "dissmiss_group");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		// 直接刷新会话列表
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			alarms.refreshAlarms();
			Log.d(TAG, "【解散群聊通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 解散群聊通知处理完成，gid=" + gid + ", dismissedBy=" + dismissedByNickName + ", hintText=" + hintText);
	}
	
	/**
	 * 处理修改群名通知（sort=4）
	 */
	private static void handleGroupNameChangedNotice(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Applies a group rename notice from MT66 (sort 4). Unlike the MT-level rename handler,
		// the system line is posted even when the cached name already matches. This handler also
		// needs both the changer's nickname and a non-empty new name.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理群名修改通知，gid=" + gid 
				+ ", changedByNickName=" + systemMsg.getChangedByNickName()
				+ ", newGroupName=" + systemMsg.getNewGroupName());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			ge = systemMsg.parseGroupEntity();
		}
		
		if (ge == null) {
			Log.w(TAG, "群名修改通知：群信息不存在，gid=" + gid);
			return;
		}
		
		String changedByNickName = systemMsg.getChangedByNickName();
		String newGroupName = systemMsg.getNewGroupName();
		if (changedByNickName == null || changedByNickName.isEmpty() 
				|| newGroupName == null || newGroupName.isEmpty()) {
			Log.w(TAG, "群名修改通知：changedByNickName或newGroupName为空，gid=" + gid);
			return;
		}
		
		// 即使群名已经是最新的，也要显示系统通知
		if (ge.getG_name() != null && ge.getG_name().equals(newGroupName)) {
			Log.d(TAG, "群名修改通知：群名已是最新，但继续显示系统通知，gid=" + gid + ", groupName=" + newGroupName);
		} else {
			// 更新内存中的群名
			Log.d(TAG, "群名修改通知：更新缓存中的群名，gid=" + gid + ", oldName=" + ge.getG_name() + ", newName=" + newGroupName);
			ge.setG_name(newGroupName);
			coreService.getGroupInfoProvider().putGroup(ge);
		}
		
		// 构建提示文本
		final String hintText = MessageFormat.format(
				context.getResources().getString(R.string.group_name_changed),
				changedByNickName, newGroupName);
		
		// 无论群名是否已更新，都发送系统通知消息到群聊
		GroupMessageHandler.sendSystemGroupMessage(context, gid, newGroupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);
		
		ChatBroadcasts.notifyGroupNameChanged(MyApplication.getInstance(), ge.getG_id(), ge.getG_name());
		
		if (!TextUtils.isEmpty(gid)) {
			Intent intent = new Intent("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
			intent.putExtra("KEY_GROUP_ID", gid);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			Log.d(TAG, "✅ 已发送群信息更新广播（修改群名）: gid=" + gid);
		}
		
		// 更新会话列表中的群名称
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			// The list title is updated first, and then a full refresh is requested.
			alarms.updateAlarmTitle(AlarmsProvider.TYPE_GROUP, gid, newGroupName, true);
			Log.d(TAG, "✅ 已更新会话列表中的群名称，gid=" + gid + ", newName=" + newGroupName);

			// 直接刷新会话列表
			alarms.refreshAlarms();
			Log.d(TAG, "【群名修改通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 群名修改通知处理完成，gid=" + gid + ", newName=" + newGroupName + ", hintText=" + hintText);
	}
	
	/**
	 * 处理修改群通知通知（sort=5）
	 */
	private static void handleGroupNoticeChanged(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Applies a group notice change (sort 5). Only the changer's nickname is required. A null
		// or empty notice clears the stored notice to an empty string and selects the
		// notice-cleared wording instead of the one that quotes the new text.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理修改群通知通知，gid=" + gid 
				+ ", changedByNickName=" + systemMsg.getChangedByNickName()
				+ ", g_notice=" + systemMsg.getG_notice());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			ge = systemMsg.parseGroupEntity();
		}
		
		if (ge == null) {
			Log.w(TAG, "修改群通知通知：群信息不存在，gid=" + gid);
			return;
		}
		
		String changedByNickName = systemMsg.getChangedByNickName();
		String g_notice = systemMsg.getG_notice();
		
		if (changedByNickName == null || changedByNickName.isEmpty()) {
			Log.w(TAG, "修改群通知通知：changedByNickName为空，gid=" + gid);
			return;
		}
		
		// 更新内存中的群通知（即使为空也要更新）
		ge.setG_notice(g_notice != null ? g_notice : "");
		coreService.getGroupInfoProvider().putGroup(ge);
		
		Context ctx = MyApplication.getInstance();
		// 构建提示文本
		final String hintText;
		if (g_notice != null && !g_notice.isEmpty()) {
			hintText = MessageFormat.format(
					ctx.getResources().getString(R.string.group_notice_changed),
					changedByNickName, g_notice);
		} else {
			hintText = MessageFormat.format(
					ctx.getResources().getString(R.string.group_notice_cleared),
					changedByNickName);
		}
		
		// 发送系统通知消息到群聊
		String groupName = (ge.getG_name() != null && !ge.getG_name().isEmpty()) ? ge.getG_name() : gid;
		GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);

		// 直接刷新会话列表
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			alarms.refreshAlarms();
			Log.d(TAG, "【修改群通知通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 修改群通知通知处理完成，gid=" + gid + ", newNotice=" + (g_notice != null ? g_notice : "(空)") + ", hintText=" + hintText);
	}
	
	/**
	 * 处理群主被改通知（sort=9）
	 */
	private static void handleGroupOwnerChanged(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Applies an owner transfer (sort 9). The new owner's id and nickname are required. The
		// old owner's nickname is optional and chooses between the transfer-from-to wording and
		// the transferred-to wording.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理群主被改通知，gid=" + gid 
				+ ", oldOwnerNickName=" + systemMsg.getOldOwnerNickName()
				+ ", newOwnerNickName=" + systemMsg.getNewOwnerNickName());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			ge = systemMsg.parseGroupEntity();
		}
		
		if (ge == null) {
			Log.w(TAG, "群主被改通知：群信息不存在，gid=" + gid);
			return;
		}
		
		String oldOwnerNickName = systemMsg.getOldOwnerNickName();
		String newOwnerNickName = systemMsg.getNewOwnerNickName();
		String newOwnerId = systemMsg.getNewOwnerId();
		if (newOwnerNickName == null || newOwnerNickName.isEmpty()
				|| newOwnerId == null || newOwnerId.isEmpty()) {
			Log.w(TAG, "群主被改通知：newOwnerNickName或newOwnerId为空，gid=" + gid);
			return;
		}
		
		// 更新内存中的群主信息
		ge.setG_owner_user_uid(newOwnerId);
		ge.setG_owner_name(newOwnerNickName);
		coreService.getGroupInfoProvider().putGroup(ge);
		
		Context ctx = MyApplication.getInstance();
		// 构建提示文本
		final String hintText;
		if (oldOwnerNickName != null && !oldOwnerNickName.isEmpty()) {
			hintText = MessageFormat.format(
					ctx.getResources().getString(R.string.group_owner_transferred),
					oldOwnerNickName, newOwnerNickName);
		} else {
			hintText = MessageFormat.format(
					ctx.getResources().getString(R.string.group_owner_transferred_to),
					newOwnerNickName);
		}
		
		// 发送系统通知消息到群聊
		String groupName = (ge.getG_name() != null && !ge.getG_name().isEmpty()) ? ge.getG_name() : gid;
		GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);
		
		if (!TextUtils.isEmpty(gid)) {
			Intent intent = new Intent("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
			intent.putExtra("KEY_GROUP_ID", gid);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			Log.d(TAG, "✅ 已发送群主更新广播: gid=" + gid);
		}

		// 直接刷新会话列表
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			alarms.refreshAlarms();
			Log.d(TAG, "【群主被改通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 群主被改通知处理完成，gid=" + gid
				+ ", oldOwner=" + (oldOwnerNickName != null ? oldOwnerNickName : "(空)")
				+ ", newOwner=" + newOwnerNickName
				+ ", hintText=" + hintText);
	}
	
	/**
	 * 处理修改群类型通知（sort=8）
	 */
	private static void handleGroupTypeChangedNotice(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Applies a group type change carried in MT66 (sort 8). The type is stored on the entity
		// and through updateGroupType, without the unchanged-type check the MT54 handler has. A
		// system line and a group-info broadcast follow.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理群类型修改通知，gid=" + gid 
				+ ", changedByNickName=" + systemMsg.getChangedByNickName()
				+ ", type=" + systemMsg.getType());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			ge = systemMsg.parseGroupEntity();
		}
		
		if (ge == null) {
			Log.w(TAG, "群类型修改通知：群信息不存在，gid=" + gid);
			return;
		}

		String changedByNickName = systemMsg.getChangedByNickName();
		String type = systemMsg.getType();
		if (changedByNickName == null || changedByNickName.isEmpty()
				|| type == null || type.isEmpty()) {
			Log.w(TAG, "群类型修改通知：changedByNickName或type为空，gid=" + gid);
			return;
		}
		
		// 更新内存中的群类型
		ge.setG_type(type);
		coreService.getGroupInfoProvider().putGroup(ge);
		coreService.getGroupInfoProvider().updateGroupType(context, gid, type);

		// 构建提示文本："1" 为私有群，其它为公开群
		String typeDescription;
		// Only the exact string "1" gives the private wording; any other value, including "2", is
		// described as public.
		if ("1".equals(type)) {
			typeDescription = context.getResources().getString(R.string.general_group_type_private);
		} else {
			typeDescription = context.getResources().getString(R.string.general_group_type_public);
		}
		
		final String hintText = MessageFormat.format(
				context.getResources().getString(R.string.group_type_changed),
				changedByNickName, typeDescription);
		
		// 发送系统通知消息到群聊
		String groupName = (ge.getG_name() != null && !ge.getG_name().isEmpty()) ? ge.getG_name() : gid;
		GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);
		
		// ✅ 发送本地广播，通知相关界面刷新群信息
		if (!TextUtils.isEmpty(gid)) {
			Intent intent = new Intent("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
			intent.putExtra("KEY_GROUP_ID", gid);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			Log.d(TAG, "✅ 已发送群类型更新广播: gid=" + gid);
		}

		// 直接刷新会话列表
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			alarms.refreshAlarms();
			Log.d(TAG, "【群类型修改通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 群类型修改通知处理完成，gid=" + gid + ", newType=" + type + ", hintText=" + hintText);
	}
	
	/**
	 * 处理邀请入群通知（sort=2）
	 */
	private static void handleGroupInvited(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Handles members being invited (sort 2). The group comes first from the notice's embedded
		// entity, which the log text treats as carrying the server's member count. It falls back
		// to the passed entity, then the cache. The invite line is posted unless the group is a
		// live-location temporary group, and the member count is then reconciled.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理邀请入群通知，gid=" + gid 
				+ ", invited=" + systemMsg.getInvited()
				+ ", beInvited=" + systemMsg.getBeInvited());
		
		// 优先使用系统通知中的 groupEntity（包含最新的成员数量等信息）
		GroupEntity updatedGroupEntity = null;
		if (systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			updatedGroupEntity = systemMsg.parseGroupEntity();
			if (updatedGroupEntity != null) {
				Log.d(TAG, "【成员数量调试-邀请成员】使用服务端返回的最新群信息，gid=" + gid 
						+ ", g_member_count=" + updatedGroupEntity.getG_member_count());
			}
		}
		
		// 如果 systemMsg 中没有 groupEntity，使用传入的 ge 参数
		if (updatedGroupEntity == null) {
			updatedGroupEntity = ge;
		}
		
		// 如果传入的 ge 为 null，尝试从内存缓存获取
		if (updatedGroupEntity == null) {
			updatedGroupEntity = coreService.getGroupInfoProvider().findGroup(gid);
		}
		
		// From here ge is the chosen entity and may be the embedded copy rather than the cached
		// one; writing it with putGroup replaces the cached entry.
		ge = updatedGroupEntity;
		
		String invited = systemMsg.getInvited();
		String beInvited = systemMsg.getBeInvited();
		if (invited == null || invited.isEmpty() || beInvited == null || beInvited.isEmpty()) {
			Log.w(TAG, "邀请入群通知：invited或beInvited为空，gid=" + gid);
			return;
		}
		
		// 构建提示文本
		final String hintText = MessageFormat.format(
				context.getResources().getString(R.string.group_invited_members),
				invited, beInvited);
		
		// 发送系统通知消息到群聊（实时位置共享临时群除外）
		String groupName = (ge != null && ge.getG_name() != null && !ge.getG_name().isEmpty()) ? ge.getG_name() : gid;
		// With no entity at all the line is still posted under the gid; it is skipped only for a
		// known live-location temporary group.
		if (ge == null || !GroupEntity.isLiveLocationTempGroup(ge)) {
			GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
					incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);
		}
		
		// 更新群成员数量
		if (ge != null) {
			GroupCache friendsProvider = coreService.getGroupInfoProvider();
			
			if (ge.getG_member_count() != null && !ge.getG_member_count().isEmpty()) {
				// 直接使用群信息中的成员数量
				int newCount = StringUtils.getIntValue(ge.getG_member_count(), 0);
				// 同步更新到本地缓存
				GroupEntity cachedGroup = friendsProvider.findGroup(gid);
				int oldCount = (cachedGroup != null && cachedGroup.getG_member_count() != null && !cachedGroup.getG_member_count().isEmpty()) 
						? StringUtils.getIntValue(cachedGroup.getG_member_count(), 0) 
						: 0;
				if (newCount != oldCount) {
					ge.setG_member_count(String.valueOf(newCount));
					friendsProvider.putGroup(ge);
					Log.d(TAG, "✅ 已更新群成员数量（邀请成员-使用服务端值）: gid=" + gid 
							+ ", 服务端数量=" + newCount + ", 缓存数量=" + oldCount);
				} else {
					Log.d(TAG, "✅ 群成员数量已是最新（邀请成员）: gid=" + gid + ", count=" + newCount);
				}
			} else {
				// 尝试从缓存的成员列表获取
				ArrayList groupMembers = friendsProvider.getGroupMembers(gid);
				if (groupMembers != null && !groupMembers.isEmpty()) {
					int count = groupMembers.size();
					ge.setG_member_count(String.valueOf(count));
					friendsProvider.putGroup(ge);
					Log.d(TAG, "✅ 已更新群成员数量（邀请成员-从缓存）: gid=" + gid + ", count=" + count);
				} else {
					// 如果缓存中没有成员列表，尝试从 beInvited 字段计算
					String memberUidsStr = systemMsg.getBeInvited();
					if (memberUidsStr != null && !memberUidsStr.isEmpty()) {
						// Last resort: the cached count plus non-blank uids in beInvited. Example:
						// cache 5 with beInvited "a,b, " gives 5 + 2 = 7.
						String[] memberUids = memberUidsStr.split(",");
						int invitedCount = 0;
						for (String uid : memberUids) {
							if (uid != null && !uid.trim().isEmpty()) {
								invitedCount++;
							}
						}
						// 获取当前群成员数量（从缓存中获取）
						GroupEntity currentGroup = friendsProvider.findGroup(gid);
						int currentCount = (currentGroup != null && currentGroup.getG_member_count() != null && !currentGroup.getG_member_count().isEmpty()) 
								? StringUtils.getIntValue(currentGroup.getG_member_count(), 0) 
								: 0;
						int newCount = currentCount + invitedCount;
						ge.setG_member_count(String.valueOf(newCount));
						friendsProvider.putGroup(ge);
						Log.d(TAG, "✅ 已更新群成员数量（邀请成员-计算方式）: gid=" + gid 
								+ ", 当前数量=" + currentCount + ", 邀请数量=" + invitedCount + ", 新数量=" + newCount);
					}
				}
			}
		}
		
		if (!TextUtils.isEmpty(gid)) {
			Intent intent = new Intent("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
			intent.putExtra("KEY_GROUP_ID", gid);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			Log.d(TAG, "✅ 已发送群信息更新广播（邀请成员）: gid=" + gid);
		}
		
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			alarms.refreshAlarms();
			Log.d(TAG, "【邀请入群通知】已触发会话列表刷新，群ID=" + gid);
		}
		Log.d(TAG, "✅ 邀请入群通知处理完成，gid=" + gid + ", hintText=" + hintText);
	}
	
	/**
	 * 处理删除群成员通知（sort=3）
	 */
	private static void handleGroupMemberRemoved(Context context, String gid, GroupEntity ge,
			GroupSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Handles members being removed (sort 3). It posts a removal line, drops each removed uid
		// from the cached member list and recomputes the member count. If the current user is
		// among those removed, it removes the conversation and group, broadcasts an exit and shows
		// a toast. Otherwise it broadcasts a group-info refresh and refreshes the list.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "处理删除群成员通知，gid=" + gid 
				+ ", removedUid=" + systemMsg.getRemovedUid()
				+ ", beRemovedUid=" + systemMsg.getBeRemovedUid());
		
		// 如果 groupEntity 为 null，尝试从系统通知中解析
		if (ge == null && systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
			ge = systemMsg.parseGroupEntity();
		}
		
		// 如果 ge 有值，立即更新到内存缓存
		if (ge != null) {
			Log.d(TAG, "【成员数量调试-删除成员】更新群信息到缓存，gid=" + gid 
					+ ", g_member_count=" + ge.getG_member_count());
			// The entity is cached before field validation, so a notice missing removedUid or
			// beRemovedUid still updates the cached group.
			coreService.getGroupInfoProvider().putGroup(ge);
		}
		
		String removedUid = systemMsg.getRemovedUid();
		String removedNickName = systemMsg.getRemovedNickName();
		String beRemovedUid = systemMsg.getBeRemovedUid();
		String beRemovedNickName = systemMsg.getBeRemovedNickName();
		if (removedUid == null || removedUid.isEmpty() || beRemovedUid == null || beRemovedUid.isEmpty()) {
			Log.w(TAG, "删除群成员通知：removedUid或beRemovedUid为空，gid=" + gid);
			return;
		}
		
		// 构建提示文本
		// 显示名称：昵称优先，昵称为空则显示uid
		String removedDisplayName = (removedNickName != null && !removedNickName.isEmpty()) 
				? removedNickName 
				: removedUid;
		
		String beRemovedDisplayName = beRemovedNickName;
		// 如果 beRemovedNickName 为空，从 beRemovedUid 中提取第一个
		if (beRemovedDisplayName == null || beRemovedDisplayName.isEmpty()) {
			// Without a nickname for the removed members, the first uid of the list is shown in
			// quotes. Example: "u7,u8" shows "u7", and "u7" alone also shows "u7".
			String[] memberArray = beRemovedUid.split(",");
			if (memberArray.length > 0 && !memberArray[0].trim().isEmpty()) {
				beRemovedDisplayName = "\"" + memberArray[0].trim() + "\"";
			} else {
				beRemovedDisplayName = "\"" + beRemovedUid.trim() + "\"";
			}
		}
		
		final String hintText = MessageFormat.format(
				context.getResources().getString(R.string.group_removed_members),
				removedDisplayName, beRemovedDisplayName);
		
		// 发送系统通知消息到群聊
		String groupName = (ge != null && ge.getG_name() != null && !ge.getG_name().isEmpty()) ? ge.getG_name() : gid;
		GroupMessageHandler.sendSystemGroupMessage(context, gid, groupName, hintText,
				incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, fingerPrintOfProtocal, isCaller);
		
		// 检查当前用户是否被移除
		String currentUserUid = coreService.getCurrentUser().getUser_uid();
		// The same split is used both for the self check and for the cache removal, and entries
		// are trimmed in both, so "u1, u2" matches u2.
		String[] removedMembers = beRemovedUid.split(",");
		boolean isCurrentUserRemoved = false;
		for (String removedMemberUid : removedMembers) {
			String trimmedUid = removedMemberUid.trim();
			if (!trimmedUid.isEmpty() && trimmedUid.equals(currentUserUid)) {
				isCurrentUserRemoved = true;
				break;
			}
		}
		
		// 从内存缓存中删除群成员
		GroupCache friendsProvider = coreService.getGroupInfoProvider();
		for (String removedMemberUid : removedMembers) {
			String trimmedUid = removedMemberUid.trim();
			if (!trimmedUid.isEmpty()) {
				friendsProvider.removeGroupMember(gid, trimmedUid);
				Log.d(TAG, "删除群成员通知：已从缓存中移除成员，gid=" + gid + ", userId=" + trimmedUid);
			}
		}
		// 更新群成员数量
		if (ge != null) {
			// A cached member list, even an empty one, gives the count directly after the removals
			// above.
			ArrayList groupMembers = friendsProvider.getGroupMembers(gid);
			if (groupMembers != null) {
				int count = groupMembers.size();
				ge.setG_member_count(String.valueOf(count));
				friendsProvider.putGroup(ge);
				Log.d(TAG, "✅ 已手动更新群成员数量: gid=" + gid + ", count=" + count);
			} else {
				// 如果缓存中没有成员列表，按被删除的人数扣减
				int currentCount = StringUtils.getIntValue(ge.getG_member_count(), 0);
				// Without a list, every split entry is subtracted, including blank ones, and the
				// result is floored at 0. Example: count 10 minus "u1,u2" gives 8; count 1 minus
				// three entries gives 0.
				int deleteCount = removedMembers.length;
				int newCount = Math.max(0, currentCount - deleteCount);
				ge.setG_member_count(String.valueOf(newCount));
				friendsProvider.putGroup(ge);
				Log.d(TAG, "✅ 已手动更新群成员数量（计算方式）: gid=" + gid + ", 原数量=" + currentCount + ", 删除=" + deleteCount + ", 新数量=" + newCount);
			}
		}
		
		// When the current user was removed, the refresh broadcast and the list refresh are
		// skipped, and the exit broadcast and toast are sent instead.
		if (isCurrentUserRemoved) {
			Log.d(TAG, "✅ 当前用户被移除出群聊，gid=" + gid + ", 开始清理会话和相关页面");
			
			// ① 删除群聊会话
			AlarmsProvider alarms = coreService.getAlarmsProvider();
			if (alarms != null) {
				alarms.removeAlarm(gid);
				Log.d(TAG, "✅ 已删除群聊会话，gid=" + gid);
			}
			
			// ② 从本地群列表缓存中移除
			coreService.getGroupInfoProvider().removeGroup(gid);
			Log.d(TAG, "✅ 已从本地群列表缓存中移除，gid=" + gid);
			
			// ③ 通知 UI 退出群聊
			Intent exitIntent = new Intent("ACTION_EXIT_GROUP_CHAT");
			exitIntent.putExtra("groupId", gid);
			exitIntent.putExtra("action_name", "exit_group");
			LocalBroadcastManager.getInstance(context).sendBroadcast(exitIntent);
			Log.d(TAG, "✅ 已发送退出群聊广播，gid=" + gid);
			
			// ④ 显示提示
			String groupNameToShow = (ge != null && ge.getG_name() != null && !ge.getG_name().isEmpty()) 
					? ge.getG_name() 
					: gid;
			final String toastMessage = context.getResources().getString(R.string.kick_group) + groupNameToShow;
			// The toast is posted to the main looper because Android toasts need a looper thread
			// and this handler may run on a background one.
			new Handler(Looper.getMainLooper()).post(() -> {
				showSuccessToast(context, toastMessage);
			});
			Log.d(TAG, "✅ 已显示提示：你已被请出群聊" + groupNameToShow);
		} else {
			// 发送广播通知：群信息已更新
			if (!TextUtils.isEmpty(gid)) {
				Intent refreshIntent = new Intent("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
				refreshIntent.putExtra("KEY_GROUP_ID", gid);
				LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
				Log.d(TAG, "✅ 已发送群信息更新广播（删除成员）: gid=" + gid);
			}
		}
		
		// 仅在非被移除场景下刷新会话列表
		if (!isCurrentUserRemoved) {
			AlarmsProvider alarms = coreService.getAlarmsProvider();
			if (alarms != null) {
				alarms.refreshAlarms();
				Log.d(TAG, "【删除群成员通知】已触发会话列表刷新，群ID=" + gid);
			}
		}
		Log.d(TAG, "✅ 删除群成员通知处理完成，gid=" + gid + ", hintText=" + hintText + ", isCurrentUserRemoved=" + isCurrentUserRemoved);
	}
	
	/**
	 * 处理群组系统通知消息（MT66），包括：
	 * <br>
	 * 1、sort=1: 创建群组通知
	 * 2、sort=2: 邀请入群通知
	 * 3、sort=3: 删除群成员通知
	 * 4、sort=4: 修改群名通知
	 * 5、sort=5: 修改群通知通知
	 * 6、sort=6: 修改群头像通知
	 * 7、sort=7: 修改群自动销毁时间通知
	 * 8、sort=8: 修改群类型通知
	 * 9、sort=9: 群主被改通知
	 * 10、sort=10: 解散群聊通知
	 * 
	 */
	public static void handleGroupSystemMessage(Context context, String fingerPrintOfProtocal, String msg, long incrementServerSyncIntervalTimestamp, boolean isCaller)
	{
		// Entry point for MT66 group notices. The outer group body is parsed, and the nested JSON
		// in its m field is parsed again as a GroupSystemMessage. The group is resolved, and one
		// server group sync is tried when it is missing. The notice is then dispatched by its sort
		// value.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "收到MT66群组系统通知消息，msg=" + msg);
		
		// 解析消息体，m字段中包含嵌套的JSON
		MsgBody4Group msgBody = GroupMessageSender.parseMsgBody4Group(msg);
		// Parse failures, an empty gid and an empty m field each end the method with an error log
		// before any lookup.
		if (msgBody == null) {
			Log.e(TAG, "解析MT66消息失败，msg=" + msg);
			return;
		}
		
		String gid = msgBody.getT();
		if (gid == null || gid.isEmpty()) {
			Log.e(TAG, "MT66消息中群ID为空，msg=" + msg);
			return;
		}
		
		// 从m字段中取出嵌套的JSON字符串，再次解析为GroupSystemMessage
		String systemMsgJson = msgBody.getM();
		if (systemMsgJson == null || systemMsgJson.isEmpty()) {
			Log.e(TAG, "MT66消息中m字段为空，msg=" + msg);
			return;
		}
		
		// 【调试日志】m字段的原始JSON字符串
		Log.d(TAG, "【MT66消息JSON】m字段的原始JSON值：" + systemMsgJson);
		
		GroupSystemMessage systemMsg;
		try {
			systemMsg = GroupMessageSender.parseGroupSystemMessage(systemMsgJson);
			if (systemMsg == null) {
				Log.w(TAG, "MT66消息解析失败，systemMsgJson=" + systemMsgJson);
				return;
			} else {
				Log.d(TAG, "MT66消息解析成功，sort=" + systemMsg.getSort() + ", gid=" + gid);
				// The embedded entity is parsed here only to log the result; each sort handler
				// that needs it parses it again.
				if (systemMsg.getGroupEntity() != null && !systemMsg.getGroupEntity().isEmpty()) {
					// 尝试解析 groupEntity JSON 字符串以获取具体信息
					GroupEntity parsedGroupEntity = systemMsg.parseGroupEntity();
					if (parsedGroupEntity != null) {
						Log.d(TAG, "【MT66消息解析】groupEntity解析成功，gid=" + parsedGroupEntity.getG_id() + ", gname=" + parsedGroupEntity.getG_name());
					} else {
						Log.w(TAG, "【MT66消息解析】groupEntity JSON字符串解析失败，原始值=" + systemMsg.getGroupEntity());
					}
				} else {
					Log.d(TAG, "【MT66消息解析】groupEntity为空");
				}
			}
		} catch (Exception e) {
			// Any exception from the nested parse or the logging parse drops the notice.
			Log.e(TAG, "处理MT66消息失败", e);
			return;
		}
		
		// 1. 从缓存中获取群信息
		GroupEntity ge;
		if (GroupEntity.isWorldChat(gid)) {
			ge = GroupCache.createWorldGroup();
		} else {
			ge = coreService.getGroupInfoProvider().findGroup(gid);
		}
		
		// 2. 检查群信息是否存在，如果不存在，尝试刷新群列表
		if (ge == null) {
			Log.w(TAG, "MT66消息：群信息不存在，尝试刷新群列表，gid=" + gid);
			// After a server group sync the cache is queried again right away; whether the sync
			// has finished by then depends on syncGroupsFromServer.
			coreService.getGroupInfoProvider().syncGroupsFromServer(context);
			
			// 重新尝试获取群信息
			ge = coreService.getGroupInfoProvider().findGroup(gid);
		}
		
		// 3. 如果刷新后仍不存在，且不是创建群组通知（sort=1）或邀请入群通知（sort=2），则忽略该消息
		if (ge == null && systemMsg.getSort() != 1 && systemMsg.getSort() != 2) {
			Log.w(TAG, "MT66消息：刷新后群信息仍不存在，gid=" + gid + "，sort=" + systemMsg.getSort() + "，本条通知将被忽略");
			return;
		}

		dispatchGroupSystemMessage(context, gid, ge, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
	}
	
	/**
	 * 处理用户个人系统通知消息（MT67），包括：
	 * <br>
	 * 1、sort=7: 修改个人自动销毁时间通知
	 * 
	 */
	public static void handleUserSystemMessage(Context context, String fingerPrintOfProtocal, String msg, long incrementServerSyncIntervalTimestamp, boolean isCaller)
	{
		// Entry point for MT67 personal system notices. The outer body is parsed with GSON and the
		// nested m JSON with parseUserSystemMessage. Both uids must be present, and only sort 7,
		// the personal auto-clear period, is handled.
		MyApplication.getInstance().getSessionManager();
		
		Log.d(TAG, "收到MT67用户个人系统通知消息，msg=" + msg);
		
		// 先解析外层JSON，获取MsgBody4Friend
		MsgBody4Friend msgBody;
		// A GSON exception and a null result are both logged and end the method.
		try {
			msgBody = MsgBodyRoot.GSON.fromJson(msg, MsgBody4Friend.class);
		} catch (Exception e) {
			Log.e(TAG, "解析MT67消息失败，msg=" + msg, e);
			return;
		}
		if (msgBody == null) {
			Log.e(TAG, "解析MT67消息失败，msgBody为null，msg=" + msg);
			return;
		}
		
		String fromUid = msgBody.getF();
		String toUid = msgBody.getT();
		if (fromUid == null || fromUid.isEmpty() || toUid == null || toUid.isEmpty()) {
			Log.e(TAG, "MT67消息中fromUid或toUid为空，msg=" + msg);
			return;
		}
		
		// 从m字段中取出嵌套的JSON字符串，再次解析为UserSystemMessage
		String systemMsgJson = msgBody.getM();
		if (systemMsgJson == null || systemMsgJson.isEmpty()) {
			Log.e(TAG, "MT67消息中m字段为空，msg=" + msg);
			return;
		}
		
		// 【调试日志】m字段的原始JSON字符串
		Log.d(TAG, "【MT67消息JSON】m字段的原始JSON值：" + systemMsgJson);
		
		UserSystemMessage systemMsg;
		try {
			systemMsg = MessageSender.parseUserSystemMessage(systemMsgJson);
			if (systemMsg == null) {
				Log.w(TAG, "MT67消息解析失败，systemMsgJson=" + systemMsgJson);
				return;
			} else {
				Log.d(TAG, "MT67消息解析成功，sort=" + systemMsg.getSort() + 
						", fromUid=" + fromUid + ", toUid=" + toUid);
			}
		} catch (Exception e) {
			Log.e(TAG, "处理MT67消息失败", e);
			return;
		}
		
		// 根据sort值处理不同类型的个人系统通知
		int sort = systemMsg.getSort();
		switch (sort) {
			case 7: // sort=7: 修改个人自动销毁时间通知
				handleUserAutoClearChanged(context, fromUid, toUid, systemMsg, fingerPrintOfProtocal, incrementServerSyncIntervalTimestamp, isCaller);
				break;
			default:
				Log.w(TAG, "MT67消息：未知的sort值=" + sort + "，暂不处理");
				break;
		}
	}

	/**
	 * 处理群自动清空消息设置的通知.
	 */
	public static void handleGroupAutoClear(Context context, String fingerPrintOfProtocal, String msg, long incrementServerSyncIntervalTimestamp)
	{
		// Handles a group auto-clear setting packet. The range is read from the whole packet JSON,
		// not from an m field. The setting is saved under chat type 2 with an expiry from the sync
		// timestamp, and the packet is then delivered into the group chat.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();

		MsgBody4Group msgBody = MsgBody4Group.parseGroupAutoClearMsg(msg);
		// A null parse result throws here; only a known group continues.
		GroupEntity ge = coreService.getGroupInfoProvider().findGroup(msgBody.getT());
		if (ge != null)
		{
			// Parses the raw packet again as AutoClearMessageData, which is separate from the
			// MsgBody4Group parse used for the group id.
			int autoClearRange = MsgBodyRoot.GSON.fromJson(msg, AutoClearMessageData.class).getAutoClearRange();
			String currentLoginUserUid = MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid();
			AutoClearSettingsTable settingsTable = AutoClearSettingsTable.getInstance(context);
			// Expiry is derived from the server sync timestamp and the range in days as used by
			// calcExpirationTime.
			long expirationTime = WidgetUtils.calcExpirationTime(incrementServerSyncIntervalTimestamp, autoClearRange);
			try {
				settingsTable.open();
				// Chat type 2 marks the setting as a group one for the current user and this group
				// id.
				settingsTable.saveAutoClearSetting(currentLoginUserUid, ge.getG_id(), 2, autoClearRange, incrementServerSyncIntervalTimestamp, expirationTime);
			} catch (Exception e) {
				Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
			} finally {
				if (settingsTable != null) {
					try {
						settingsTable.close();
					} catch (Exception e) {
						Log.w(TAG, "关闭数据库连接失败", e);
					}
				}
			}

			// Delivery happens after the save, whether or not the save succeeded.
			GroupMessageHandler.deliverGroupMessage(context, fingerPrintOfProtocal,
					ge.getG_id(), ge.getG_name(), msgBody, 0, true, true, msgBody, incrementServerSyncIntervalTimestamp);
		}
		else
		{
			Log.w(TAG, "来自gid="+msgBody.getT()+"的加群成功后通知，但ge==null，本条通知将被忽略！！");
		}
	}
	
	/**
	 * 处理修改个人自动销毁时间通知（sort=7）
	 */
	private static void handleUserAutoClearChanged(Context context, String fromUid, String toUid,
			UserSystemMessage systemMsg, String fingerPrintOfProtocal, long incrementServerSyncIntervalTimestamp, boolean isCaller) {
		// Applies a personal auto-clear period change with a friend. The friend is whichever uid
		// is not the current user's. The friend's cached period and the saved setting are updated,
		// and a localized line goes into the one-to-one chat. The list is refreshed, and a
		// friend-info broadcast is sent.
		Log.d(TAG, "处理个人自动清空消息时间修改通知，fromUid=" + fromUid 
				+ ", toUid=" + toUid 
				+ ", changedByNickName=" + systemMsg.getChangedByNickName()
				+ ", autoClearMessageTime=" + systemMsg.getAutoClearMessageTime());
		
		// 格式校验：检查必需字段
		String changedByNickName = systemMsg.getChangedByNickName();
		String autoClearMessageTimeStr = systemMsg.getAutoClearMessageTime();
		
		if (changedByNickName == null || changedByNickName.isEmpty()
				|| autoClearMessageTimeStr == null || autoClearMessageTimeStr.isEmpty()) {
			Log.w(TAG, "个人自动清空消息时间修改通知：changedByNickName或autoClearMessageTime为空，fromUid=" + fromUid + ", toUid=" + toUid);
			return; // 格式校验不通过，不展示
		}
		
		// 格式校验：解析autoClearMessageTime为整数
		int autoClearTime;
		try {
			// Example: "30" parses to 30 and gives the one-month wording; a non-numeric value
			// drops the notice with no system line.
			autoClearTime = Integer.parseInt(autoClearMessageTimeStr);
		} catch (NumberFormatException e) {
			Log.w(TAG, "个人自动清空消息时间修改通知：autoClearMessageTime格式错误，fromUid=" + fromUid + ", toUid=" + toUid + ", value=" + autoClearMessageTimeStr);
			return; // 格式校验不通过，不展示
		}
		
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		String currentUserUid = coreService.getCurrentUser().getUser_uid();
		if (currentUserUid == null) {
			Log.w(TAG, "个人自动清空消息时间修改通知：无法获取当前登录用户信息");
			return;
		}
		
		// 判断哪个是好友（不是当前用户的那个）
		String friendUid;
		// When the current user made the change the friend is toUid; in every other case,
		// including a notice naming neither side, the friend is fromUid.
		if (currentUserUid.equals(fromUid)) {
			// 当前用户是 fromUid，好友是 toUid
			friendUid = toUid;
			Log.d(TAG, "个人自动清空消息时间修改通知：当前用户修改，friendUid=" + friendUid);
		} else {
			// 当前用户是 toUid，好友是 fromUid
			friendUid = fromUid;
			Log.d(TAG, "个人自动清空消息时间修改通知：对方修改，friendUid=" + friendUid);
		}
		
		// 获取好友信息
		UserEntity friendInfo = coreService.getFriendsProvider().getFriendInfo(friendUid);
		// No cached friend entry means nothing is stored or shown for the change.
		if (friendInfo == null) {
			Log.w(TAG, "个人自动清空消息时间修改通知：无法获取好友信息，friendUid=" + friendUid);
			return;
		}
		
		// 更新内存中的好友信息
		friendInfo.setAutoClearMessageTime(autoClearTime);
		coreService.getFriendsProvider().putFriend(friendInfo);
		
		// 更新数据库
		AutoClearSettingsTable settingsTable = null;
		try {
			settingsTable = AutoClearSettingsTable.getInstance(context);
			settingsTable.open();
			// Caches the new period from the updated friend entity, with null as the second
			// argument.
			MessageSyncHelper.cacheAutoClearTime(friendInfo, null);
			
			// 计算时间范围：autoClearTime为36500时，timeRange为0；否则，timeRange为autoClearTime
			int timeRange;
			if (autoClearTime == 36500) {
				// 不允许自动销毁
				timeRange = 0;
			} else {
				timeRange = autoClearTime;
			}
			
			// 保存到数据库
			long currentTime = WidgetUtils.currentTimestamp;
			// Chat type 0 marks a friend setting. A range of 0 saves expiry 0; for example, 36500
			// saves range 0 and expiry 0, while 7 saves range 7 with a computed expiry.
			long rowId = settingsTable.saveAutoClearSetting(
					currentUserUid,
					friendUid,
					0,
					timeRange,
					currentTime,
					timeRange > 0 ? WidgetUtils.calcExpirationTime(currentTime, timeRange) : 0
			);
			
			Log.d(TAG, "【个人自动清空消息时间修改通知】已保存到数据库，friendUid=" + friendUid 
					+ ", autoClearMessageTime=" + autoClearTime 
					+ ", timeRange=" + timeRange 
					+ ", rowId=" + rowId);
		} catch (Exception e) {
			Log.e(TAG, "【个人自动清空消息时间修改通知】保存到数据库失败", e);
		} finally {
			if (settingsTable != null) {
				try {
					settingsTable.close();
				} catch (Exception e) {
					Log.w(TAG, "关闭数据库连接失败", e);
				}
			}
		}
		
		// 构建提示文本
		int timeRange = (autoClearTime == 36500) ? 0 : autoClearTime;
		String hintText;
		if (timeRange == 0) {
			hintText = String.format(context.getResources().getString(
					R.string.auto_clear_history_message_disabled), changedByNickName);
		} else {
			String timeDescription;
			if (timeRange == 1) {
				timeDescription = context.getResources().getString(R.string.auto_clear_history_one_day);
			} else if (timeRange == 7) {
				timeDescription = context.getResources().getString(R.string.auto_clear_history_one_week);
			} else if (timeRange == 30) {
				timeDescription = context.getResources().getString(R.string.auto_clear_history_one_month);
			} else {
				timeDescription = "";
			}
			hintText = String.format(context.getResources().getString(
					R.string.auto_clear_history_message), changedByNickName, timeDescription);
		}
		
		// 发送系统通知消息到对话框
		MessageDispatcher.parseIncomingMessage(context, fingerPrintOfProtocal, friendInfo, hintText, incrementServerSyncIntervalTimestamp, !isCaller, !isCaller, incrementServerSyncIntervalTimestamp, isCaller);

		// 直接刷新会话列表
		AlarmsProvider alarms = coreService.getAlarmsProvider();
		if (alarms != null) {
			alarms.refreshAlarms();
			Log.d(TAG, "【个人自动清空消息时间修改通知】已触发会话列表刷新，fromUid=" + fromUid);
		}
		
		// 发送广播通知，确保相关 UI 都能刷新
		if (!TextUtils.isEmpty(friendUid)) {
			// Friend screens listen for this action with the friend uid under KEY_FRIEND_ID,
			// mirroring the group-info broadcast.
			Intent intent = new Intent("com.selsatec.chat.ACTION_REFRESH_FRIEND_INFO");
			intent.putExtra("KEY_FRIEND_ID", friendUid);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		
		Log.d(TAG, "✅ 个人自动清空消息时间修改通知处理完成，fromUid=" + fromUid + ", toUid=" + toUid 
				+ ", autoClearMessageTime=" + autoClearTime + ", hintText=" + hintText);
	}

	/**
	 * Marks a cached friend online. A uid with no friend entry is ignored and the context argument
	 * is not read.
	 */
	public static void handleUserOnline(Context context, String messageContent)
	{
		String ouid = MessageSender.parseOnlineUid(messageContent);
		UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(ouid);
		if(ue != null)
			ue.online();
	}
	
	/**
	 * Mirror of handleUserOnline; only cached friends are marked offline.
	 */
	public static void handleUserOffline(String messageContent)
	{
		String ouid = MessageSender.parseOfflineUid(messageContent);
		UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(ouid);
		if(ue != null)
			ue.offline();
	}
	
	/**
	 * 处理一对一聊天消息（含自己在其它端发出的多端同步消息）.
	 * 
	 * @param fromUser 消息发送方ID
	 * @param fingerPrintOfProtocal 消息指纹
	 * @param msg 原始消息JSON字符串
	 * @param videoCallComeObserver 视频聊天观察者
	 * @param realTimeVoiceCallComeObserver 实时语音聊天观察者
	 * @param incrementOfServerSyncIntervalTimestamp 增量消息开始时间
	 */
	public static void handleOneToOneMessage(Context context, String fromUser, String fingerPrintOfProtocal, String msg,
									  		 Observer videoCallComeObserver, Observer realTimeVoiceCallComeObserver,
									  		 long incrementOfServerSyncIntervalTimestamp)
	{
		// 获取好友UserEntity
		UserEntity friendInfo = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(fromUser);
		// A sender that is a cached friend goes straight to receiveMessage at the end. The parse
		// and log here do not change what is delivered.
		if(friendInfo != null)
		{
			MsgBodyRoot.parseFromSender(msg);
			Log.w(TAG, "来自userid="+fromUser+"msg"+msg);
		}
		else
		{
			// Reached only when the sender has no friend entry. A sender equal to the logged-in
			// uid means another device of this account sent the message to protocol.getT().
			if (fromUser.equals(MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid())) {
				// ⭐ 自己在其它端发出的消息（多端同步）
				MsgBodyRoot protocol = MsgBodyRoot.parseFromSender(msg);
				// 优先使用 s 字段（发送给自己的消息）
				if (protocol.getTy() != MsgType.TYPE_TYPING && protocol.getS() != null && !protocol.getS().isEmpty()) {
					UserEntity currentUser = MyApplication.getInstance().getSessionManager().getCurrentUser();
					if (currentUser != null && currentUser.hasRSAKeys()) {
						try {
							String decryptedContent = RSAEncryptionHelper.decrypt(protocol.getS(), currentUser.getPrivateKey());
							if (decryptedContent != null && !decryptedContent.isEmpty()) {
								// 更新 m 字段
								protocol.setM(decryptedContent);
								Log.d(TAG, "✅ 多端同步消息已解密（s字段），消息类型: " + protocol.getTy());
							} else {
								Log.w(TAG, "⚠️ 多端同步消息解密失败，使用 m 字段原文");
							}
						} catch (Exception e) {
							Log.e(TAG, "❌ 多端同步消息解密异常，使用 m 字段原文", e);
						}
					}
				}
				
				// Read receipt from another device: the read status is applied for the receipt's
				// chat type and id, then the friend conversation's unread count is cleared.
				if(MsgType.TYPE_READ == protocol.getTy())
				{
					//已读回执
					ReadMessageData rmd=MsgBodyRoot.GSON.fromJson(protocol.getM(), ReadMessageData.class);
					
					try {
						AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
						if(p!=null) {
							AlarmsProvider.updateReadStatus(context, rmd.getChatType(), rmd.getBeReadId(), rmd.getReadTimeStamp(), true, true);
							p.setUnreadCount(AlarmsProvider.TYPE_FRIEND, protocol.getT(), 0, true);
						}
					}
					catch (Exception e) 
					{
						Log.w(TAG, e);
					}	
					
					return;
					
				}
				else if(MsgType.TM_TYPE_FACE_REPLY == protocol.getTy())
				{
					// Same face-reply storage as the guest path, with chat type 0. The parse here
					// is outside any try, so malformed JSON throws to the caller instead of being
					// logged.
					ReplayFaceData data = MsgBodyRoot.GSON.fromJson(protocol.getM(), ReplayFaceData.class);
					if (null == data)
					{
						Log.w(TAG, "invalid face reply data");
						return;
					}

					String faceMessageFP = data.getFpForMessage();
					String from = protocol.getF();
					String to = protocol.getT();
					String faceName = data.getFaceName();
					FaceReplyRecord record = new FaceReplyRecord(incrementOfServerSyncIntervalTimestamp, faceName);

					UnifiedChatHistoryTable dbChatHistory = null;
					try
					{
						dbChatHistory = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
						dbChatHistory.open();
						dbChatHistory.saveFaceReply(faceMessageFP, from, record);
						AbstractChattingActivity.updateFaceReplyMap(0, faceMessageFP, to, from, faceName, record);
						MyApplication.getInstance().getSessionManager().getMessagesProvider().refreshFaceReply(to, faceMessageFP);
					}
					catch (Exception e)
					{
						Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
					}
					finally
					{
						if (dbChatHistory!=null)
						{
							try
							{
								dbChatHistory.close();
							}
							catch (Exception e)
							{
								Log.w(TAG, "关闭数据库连接失败", e);
							}
						}
					}
					return;
				}
				else if(MsgType.TM_TYPE_AUTO_CLEAR_MSG == protocol.getTy())
				{
					// The notice is stored only when the fingerprint is not already saved for the
					// recipient. ue is read without a null check, so an uncached recipient throws
					// at the alarm call.
					if (MyApplication.getInstance().getSessionManager().getMessagesProvider().findMessage(protocol.getT(), fingerPrintOfProtocal) == null)
					{
						UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(protocol.getT());
						Message messageData = MessageExt.prepareChatMessageData_outgoing(protocol.getTy(), protocol.getM(), fingerPrintOfProtocal);
						messageData.setSendStatus(Message.SendStatus.beReceived);
						// The rebuilt entry is saved through saveForwardedMessage rather than
						// finishMessageSaving, which the ordinary self-sync path below uses.
						MessageDispatcher.saveForwardedMessage(context, protocol.getT(), messageData);

						AutoClearMessageData data = MsgBodyRoot.GSON.fromJson(protocol.getM(), AutoClearMessageData.class);
						int autoClearRange = data.getAutoClearRange();
						String currentLoginUserUid = MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid();
						AutoClearSettingsTable settingsTable = AutoClearSettingsTable.getInstance(context);
						long expirationTime = WidgetUtils.calcExpirationTime(incrementOfServerSyncIntervalTimestamp, autoClearRange);
						String notificationContent = data.getNotificationContent();
						MyApplication.getInstance().getSessionManager().getAlarmsProvider().addFriendAlarm(context, protocol.getT(), ue.getNickNameWithRemark(),
								notificationContent, 0, 0, AlarmsProvider.TYPE_FRIEND, fingerPrintOfProtocal);

						try {
							settingsTable.open();
							// Saved under chat type 0 for the recipient uid, with expiry from the
							// sync timestamp and the synced range.
							settingsTable.saveAutoClearSetting(
									currentLoginUserUid,
									ue.getUser_uid(),
									0,
									autoClearRange,
									incrementOfServerSyncIntervalTimestamp,
									expirationTime
							);
						} catch (Exception e) {
							Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
						} finally {
							if (settingsTable!=null){
								try {
									settingsTable.close();
								} catch (Exception e) {
									Log.w(TAG, "关闭数据库连接失败", e);
								}
							}
						}
					}
					return;
				}
				else if(MsgType.TYPE_TYPING == protocol.getTy())
				{

					return;
					
				}
				else if(MsgType.TYPE_DEL_CONVERSATION == protocol.getTy())
				{
					DelConversationData delConversationData = MsgBodyRoot.GSON.fromJson(protocol.getM(), DelConversationData.class);
					AlarmsProvider.handleConversationDeleted(context, delConversationData, protocol.getF());
					return;
				}
				else if (MsgType.TYPE_DEL_FRIEND == protocol.getTy())
				{
					DelFriendData data = MsgBodyRoot.GSON.fromJson(protocol.getM(), DelFriendData.class);
					String friendId = data.getFriendId();
					// The deletion timestamp is read but not used. The friend is looked up and
					// wrapped in a one-element array because DeleteFriendTask takes an array.
					data.getDelTimeStamp();
					UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(friendId);
					UserEntity[] ues={ue};
											
					new DeleteFriendTask(context).deleteFriends(ues);
					
					// The conversation row is removed by its index in the alarm list, looked up by
					// friend type and uid.
					int idx = MyApplication.getInstance().getSessionManager().getAlarmsProvider().getAlarmIndex(AlarmsProvider.TYPE_FRIEND, friendId);
					MyApplication.getInstance().getSessionManager().getAlarmsProvider().removeAlarmAt(context, idx, true);
					return;
				}
				else if(MsgType.TYPE_EDIT == protocol.getTy())
				{
					EditMessageData editData=MsgBodyRoot.GSON.fromJson(protocol.getM(), EditMessageData.class);
					try {
						AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
						if(p!=null) {
							String fp = editData.getFpForMessage();
							// Chat type 0 and the recipient uid select the conversation whose
							// message is edited.
							AlarmsProvider.applyMessageEdit(context, 0, protocol.getT(), fp, editData.getEditedContent(), true, true);
						}
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
					
					String editContent = editData.getEditedContent();
					AlarmMessageDto alarm = MyApplication.getInstance().getSessionManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_FRIEND, protocol.getT());
					// The preview is rewritten only when the alarm's fingerprint equals the edited
					// message's fingerprint.
					if(alarm != null && alarm.getFingerPrint().equals(editData.getFpForMessage()))
					{
						// 被编辑的是会话列表中的最后一条消息时，更新会话列表
						UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(protocol.getT());
						MyApplication.getInstance().getSessionManager().getAlarmsProvider().addFriendAlarm(context, protocol.getT(), ue.getNickNameWithRemark(), editContent, 0, 0, AlarmsProvider.TYPE_FRIEND, alarm.getFingerPrint());
					}
					return;
				}
				else if (MsgType.TM_TYPE_MULTI_DELETIONS == protocol.getTy())
				{
					MultiMessagesDelMeta multiDelMeta = MultiMessagesDelMeta.fromJSON(protocol.getM());
					if (multiDelMeta != null && multiDelMeta.getFpsForMessages() != null) {
						try {
							String[] fpArr = multiDelMeta.getFpsArray();
							int maxDel = Math.min(fpArr.length, 10);
							AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if (p != null) {
								UserEntity friend = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(protocol.getT());
								// Deletions need a cached recipient for the nickname; without one,
								// nothing is deleted. As elsewhere, at most 10 fingerprints are
								// processed.
								if (friend != null) {
									for (int i = 0; i < maxDel; i++) {
										String fp = fpArr[i].trim();
										if (!fp.isEmpty()) {
											AlarmsProvider.deleteMessages(context, 0, fp, protocol.getT(), friend.getNickNameWithRemark(), null, 100);
										}
									}
								}
							}
						} catch (Exception e) {
							Log.w(TAG, "处理多选删除指令失败（好友）", e);
						}
					}
					return;
				}
				else if (MsgType.TM_TYPE_MULTI_DELETION == protocol.getTy())
				{
					try {
						RevokedMeta revoked = MsgBodyRoot.GSON.fromJson(protocol.getM(), RevokedMeta.class);
						if (revoked != null && revoked.getFpForMessage() != null) {
							AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
							if (p != null) {
								UserEntity friend = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(protocol.getT());
								if (friend != null) {
									AlarmsProvider.deleteMessages(context, 0, revoked.getFpForMessage(), protocol.getT(), friend.getNickNameWithRemark(), null, 100);
								}
							}
						}
					} catch (Exception e) {
						Log.w(TAG, "处理旧格式删除指令失败（好友）", e);
					}
					return;
				}
				else if (MsgType.TM_TYPE_CLEAR_MSG == protocol.getTy())
				{
					try {
						AlarmsProvider p = MyApplication.getInstance().getSessionManager().getAlarmsProvider();
						if (p != null) {
							// Clears use chat type 0 and the sync timestamp. The row is then
							// re-added with empty text to show the auto-clear label.
							AlarmsProvider.applyAutoClear(context, 0, protocol.getT(), incrementOfServerSyncIntervalTimestamp, true, true);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}

					UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(protocol.getT());
					MyApplication.getInstance().getSessionManager().getAlarmsProvider().addFriendAlarm(context, protocol.getT(), ue.getNickNameWithRemark(), "", 0, 0, AlarmsProvider.TYPE_FRIEND,
							 fingerPrintOfProtocal);
					return;
				}

				// An existing entry is searched for by the recipient uid, then by the sender uid,
				// then by the current chat's uid. This catches an echo of a message this device
				// itself sent, whichever key it was saved under.
				Message messageData = MyApplication.getInstance().getSessionManager().getMessagesProvider().findMessage(protocol.getT(), fingerPrintOfProtocal);
				// 增加按发送方查询的兼容分支
				if (messageData == null && !TextUtils.isEmpty(protocol.getF())) {
					messageData = MyApplication.getInstance().getSessionManager().getMessagesProvider().findMessage(protocol.getF(), fingerPrintOfProtocal);
				}
				// 尝试用当前会话 ID 继续查询
				if (messageData == null) {
					String sessId = MyApplication.getInstance().getSessionManager().getCurrentChattingUid();
					if (!TextUtils.isEmpty(sessId)) {
						messageData = MyApplication.getInstance().getSessionManager().getMessagesProvider().findMessage(sessId, fingerPrintOfProtocal);
					}
				}
				// 调试日志：MT03自发回声查询
				Log.d("RC_AutoRetry", "mt03-self-echo fp=" + fingerPrintOfProtocal + ", t=" + protocol.getT() + ", f=" + protocol.getF() + ", exists=" + (messageData!=null));
				// Only when all three lookups miss is a new outgoing entry built and saved. This
				// happens for a message sent from another device.
				if(messageData == null)
				{
					UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(protocol.getT());
					// 准备聊天消息实体Message对象
					messageData = MessageExt.prepareChatMessageData_outgoing(protocol.getTy(), protocol.getM(), fingerPrintOfProtocal);
					// 无条件地为自已发出去的消息指定状态为"已发出"
					messageData.setSendStatus(Message.SendStatus.beReceived);
					if(protocol.getTy() == MsgType.TYPE_FILE || protocol.getTy() == MsgType.TYPE_VOICE || protocol.getTy() == MsgType.TYPE_IMAGE || protocol.getTy() == MsgType.TYPE_SHORTVIDEO) {
						messageData.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
					}
					// ⭐ 设置引用消息字段（从 protocol 中读取）
					if (protocol.getQuote_content() != null) {
						messageData.setQuote_content(protocol.getQuote_content());
						messageData.setQuote_fp(protocol.getQuote_fp());
						messageData.setQuote_type(protocol.getQuote_type());
						messageData.setQuote_sender_uid(protocol.getQuote_sender_uid());
						messageData.setQuote_sender_nick(protocol.getQuote_sender_nick());
						messageData.setQuote_status(protocol.getQuote_status());
					}
					// 投递到好友消息处理器
					MessageDispatcher.finishMessageSaving(context, protocol.getT(), messageData, ue, protocol.getM(), protocol.getTy(),
							incrementOfServerSyncIntervalTimestamp);
					Log.w("RC_AutoRetry", "mt03-self-echo inserted-fake fp=" + fingerPrintOfProtocal + ", to=" + protocol.getT());
					return;
				}
				// 若已存在且不是已发送状态，则更新为已发送
				if (messageData.getSendStatus() != Message.SendStatus.beReceived) {
					messageData.setSendStatus(Message.SendStatus.beReceived);
				}
				return;
			}

			// An unknown sender other than "0" is queued as a pending notification with
			// fingerprint, body and timestamp, and the message is not shown now.
			if(!fromUser.equals("0"))
			{
				Log.w(TAG, "来自userid="+fromUser+"的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！msg"+msg);
				MyApplication.getInstance().getSessionManager().addPendingNotification(new ImSessionManager.PendingNotification(fromUser,fingerPrintOfProtocal,msg,incrementOfServerSyncIntervalTimestamp));
				return;
			}

			// 发送方为"0"的消息
			MsgBodyRoot msgBodyRoot = MsgBodyRoot.parseFromSender(msg);
			// For a sender of "0", the inner f field decides. If it is the current user, the
			// content is rebuilt from SendMeta as an outgoing entry to the inner recipient.
			if (msgBodyRoot.getF().equals(MyApplication.getInstance().getSessionManager().getCurrentUser().getUser_uid())) {
				Message messageContent = MessageExt.createChatMsgEntity_OUTGO_SEND(MsgBodyRoot.GSON.fromJson(msgBodyRoot.getM(), SendMeta.class), fingerPrintOfProtocal);
				messageContent.setSendStatus(Message.SendStatus.beReceived);
				
				// ⭐ 获取接收方的好友信息
				UserEntity ue = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(msgBodyRoot.getT());
				
				MessageDispatcher.finishMessageSaving(context, msgBodyRoot.getT(), messageContent, ue, msgBodyRoot.getM(), msgBodyRoot.getTy(), incrementOfServerSyncIntervalTimestamp);
				return;
			}
			// Otherwise the friend entry is looked up by the inner sender, and it may still be
			// null when passed on below.
			friendInfo = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(msgBodyRoot.getF());
		}

		// 投递消息到会话消息列表中，并给用户进行提示等
		MessageDispatcher.receiveMessage(context, fingerPrintOfProtocal, friendInfo, msg, 0, true, true, incrementOfServerSyncIntervalTimestamp);
	}
	
	/**
	 * Handles an incoming friend request. It shows a status-bar notification and adds a request
	 * row to the conversation list. The row is timestamped from the ex10 field, and the
	 * friend-request badge is incremented.
	 */
	public static void handleFriendRequest(Context context, String messageContent)
	{
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		UserEntity ue = MessageSender.parseFriendRequest(messageContent);
		Log.d(TAG, "收到了来自"+ue.getNickname()+"("+ue.getUser_uid()+")的加好友请求！！！");
		
		// 显示通知（在手机顶部状态栏显示一个消息提醒）
		NotificationHelper2.showAddFriendRequestNotification(context, ue);
		
		// ex10 is parsed as a long by getLongValue before use as the row timestamp.
		long ts = StringUtils.getLongValue(ue.getEx10());
		coreService.getAlarmsProvider().addFriendRequestAlarm(ue.getUser_uid(), ue.getNickname(), ts, 1, true, true);

		coreService.getFriendReqBadgeProvider().increment(true);
	}
	
	/**
	 * Handles acceptance of this user's friend request. The parsed user is marked as a friend and
	 * cached. A localized "request accepted" system line then goes into the new chat.
	 */
	public static void handleFriendAccepted(Context context, String messageContent)
	{
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		UserEntity ue = MessageSender.parseNewFriend(messageContent);
		String uid = ue.getUser_uid();
		ue.getNickname();
		Log.d(TAG, "新好友"+ue.getNickname()+"("+ue.getUser_uid()+")已成功添加在好友列表中，可以聊天了！");

		// 设置已是好友的标记值（is_friend==1）
		if(ue.getIs_friend() != 1)
			ue.setIs_friend(1);

		// is_friend is forced to 1 before caching, so the stored entry counts as a friend even if
		// the packet said otherwise.
		coreService.getFriendsProvider().putFriend(ue);

		UserEntity friendInfo = coreService.getFriendsProvider().getFriendInfo(uid);
		String hintText = LocaleUtils.createLocalizedContext(context).getString(R.string.sns_friend_request_process_form_agree_request_complete);

		// The cached entry is preferred for the system line; the parsed entity is used only if the
		// cache returns nothing.
		MessageDispatcher.sendFriendSystemMessage(context, friendInfo == null ? ue : friendInfo, hintText, 0, true, true);
	}
	
	public static void handleFriendRejected(Context context, String messageContent)
	{
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		// Handles a rejected friend request: a prompt sound, a status-bar notification and a
		// rejection row in the conversation list, all keyed by the parsed uid and nickname.
		UserEntity ue = MessageSender.parseFriendRejected(messageContent);
		
		String uid = ue.getUser_uid();
		String nickname = ue.getNickname();
		
		Log.d(TAG, nickname+"("+uid+")拒绝了你的加好友请求哦！");

		// 提示音并在手机顶部显示一个消息提醒
		SoundPlayer.playPromptSound(context);
			
		NotificationHelper2.showAddFriendRejectNotification(context, ue);

		coreService.getAlarmsProvider().addFriendRejectedAlarm(uid, nickname);
	}
	
	/**
	 * 接收到"媒体聊天结束"的消息处理.
	 */
	public static void handleVideoCallEnd(Context context, String messageContent)
	{
		// Ends an active video call the same way handleRealTimeVoiceEnd ends a voice call: the
		// partner-left hint, then finish() on the call screen, or only a log line when none is
		// open.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		String remoteUserUid = MessageSender.toDisplayText(messageContent);

		CallScreen realTimeCallBackManager = coreService.getCallbackHandler();
		if(realTimeCallBackManager != null)
		{
			realTimeCallBackManager.showHint(context.getString(R.string.partnet_exit_talk), true);
			realTimeCallBackManager.finish();
		}
		else
			Log.d(TAG, "收到了来自"+remoteUserUid+"的视频聊天：结束本次音视频聊天指令.");
	}
	
	/**
	 * 接收到"媒体聊天:切换到纯音频聊天模式"的指令.
	 */
	public static void handleSwitchToAudioCall(Context context, String messageContent)
	{
		// Switches the open call screen to audio-only with true as the flag; with no call screen
		// the command is only logged.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		String remoteUserUid = MessageSender.toDisplayText(messageContent);

		CallScreen realTimeCallBackManager = coreService.getCallbackHandler();
		if(realTimeCallBackManager != null)
		{
			realTimeCallBackManager.onVoiceModeEntered(true);
		}
		else
			Log.d(TAG, "收到了来自"+remoteUserUid+"的视频聊天：切换到纯音频聊天模式.");
	}
	
	/**
	 * 接收到"媒体聊天:切换到音视频聊天模式"的指令.
	 */
	public static void handleSwitchToVideoCall(Context context, String messageContent)
	{
		// Counterpart of the audio switch: the open call screen is returned to video mode.
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		String remoteUserUid = MessageSender.toDisplayText(messageContent);

		CallScreen realTimeCallBackManager = coreService.getCallbackHandler();
		if(realTimeCallBackManager != null)
		{
			realTimeCallBackManager.onVideoModeEntered(true);
		}
		else
			Log.d(TAG, "收到了来自"+remoteUserUid+"的视频聊天：切换回音视频聊天模式.");
	}
	
	/**
	 * Handles an incoming video call request. Unlike the voice request, there is a single
	 * observer, and it is used only when the app is in the foreground and the observer is set.
	 * Every other case falls back to a notification that shows the friend's nickname, or null(uid)
	 * for an unknown caller.
	 */
	public static void handleRealTimeVideoRequest(Context context, String messageContent, Observer videoCallComeObserver)
	{
		ImSessionManager coreService = MyApplication.getInstance().getSessionManager();
		
		String remoteUserUid = MessageSender.toDisplayText(messageContent);
		// A null uid ends handling; an empty one would still reach the observer or the
		// notification.
		if (remoteUserUid==null)
		{
			Log.w(TAG, "收到了好友的[实时视频]聊天请求，但传过来的UID=" + remoteUserUid + ",这中间肯定出错了！");
			return;
		}

		boolean isAppInForeground = MyApplication.getInstance().isAppInForeground();

		if (isAppInForeground && videoCallComeObserver != null)
		{
			Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
			videoCallComeObserver.update(null, remoteUserUid);
		}
		else
		{
			Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isAppInForeground+"）！");

			// 获取对方昵称，因为通知栏，要显示另一方给自己设置的昵称
			UserEntity friendInfo = coreService.getFriendsProvider().getFriendInfo(remoteUserUid);
			String nickname = friendInfo != null?friendInfo.getNickNameWithRemark():"null("+remoteUserUid+")";
			// 显示Notification
			NotificationHelper2.showVideoVoiceChatRequestNotification(context, remoteUserUid, nickname);
		}
	}
	
	public static void handleVideoCallCancel(Context context, String messageContent, Observer videoCallOutObserver)
	{
		// The peer withdrew a video call request; the uid, not 0, is passed so the outgoing-call
		// screen can react to the cancel.
		String remoteUserUid = MessageSender.toDisplayText(messageContent);

		//【以下代码只适合停留在视频聊天界面，收到对方取消的通知，然后立即退出】
		if(videoCallOutObserver != null)
        {
			videoCallOutObserver.update(null, remoteUserUid);
        }
        else
        {
        	Log.d(TAG, "收到了来自"+remoteUserUid+"的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
        }
		
	}
}
