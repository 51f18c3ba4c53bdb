/*
 * Posts and clears status-bar notifications for chat and social events. Each show method builds an
 * Intent from ActivityIntents for the screen to open, plus ticker, title and body text. It hands
 * these to NotificationHelper.createNotification with a fixed leading number per kind: 1 friend
 * request, 2 server error, 4 friend reject, 5 video/voice request, 7 text chat, 9 real-time
 * request, 10 temp chat, 11 group chat, 12 group joined. cancelAll passes those same numbers to
 * NotificationManager.cancel. The friend and server-error methods read strings through
 * LocaleUtils.createLocalizedContext; the others use the given context or fixed text.
 */
package com.selsatec.chat.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;
import app.util.StringUtils;

import java.text.MessageFormat;

public abstract class NotificationHelper2{
	
	/**
	 * Same as cancelAll under another name.
	 */
	public static void clearNotifications(Context context) { cancelAll(context); }

	public static void cancelAll(Context context){
    	NotificationManager nm = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
		// getSystemService can return null, and then nothing is cancelled.
		if(nm != null)
		{
			// 取消本类发出的各类通知
			nm.cancel(1);
			// The numbers cancelled here include every number the show methods in this class pass
			// to createNotification.
			nm.cancel(2);
			nm.cancel(3);
			nm.cancel(4);
			nm.cancel(5);
			nm.cancel(6);
			nm.cancel(7);
			nm.cancel(9);
			nm.cancel(10);
			nm.cancel(11);
			nm.cancel(12);
		}
	}

	public static void showGroupChatMessageNotification(Context context, boolean bbsStyle, int messageType, String messageContent, String fromUserName,
			String groupId, String groupName)
	{
		// Raw content becomes preview text chosen by messageType, rather than being shown as is.
		String message = MessageExt.parseMessageContentPreview(context, messageContent, messageType);

		// When the sender name counts as empty, the plain style drops the "name :" prefix. For
		// example, name "ab" and preview "hi" give "ab :hi", while an empty name gives "hi".
		boolean isAnonoymous = StringUtils.isEmpty(fromUserName, true);
		
		Intent intent = ActivityIntents.getGroupChattingIntent(context, groupId, groupName);
		
		// bbsStyle takes ticker, title and a MessageFormat body from resources, with {0} the
		// sender name and {1} the preview. The plain style uses a fixed ticker and the group name
		// as title, and the name is passed without the anonymity check.
		String tickerText = bbsStyle ? context.getResources().getString(R.string.notification_bbs_text_chatting_message_ticker_text)
				 : "收到1条群聊消息!";
		String infoTitle = bbsStyle ? context.getResources().getString(R.string.notification_bbs_text_chatting_message_info_title)
				: groupName;
		String infoText = bbsStyle ? MessageFormat.format(context.getResources().getString(R.string.notification_bbs_text_chatting_message_info_text), fromUserName, message)
				 : (isAnonoymous ? "" : fromUserName + " :") + message;  

		NotificationHelper.createNotification(11
						, context
						, intent
						, R.drawable.main_alarms_bbschat_message_icon
						, tickerText
						, infoTitle
						, infoText
						, true
						, true
						, false);
	}
	
	public static void showTempChatMessageNotification(Context context, int messageType, String messageContent, String fromUserId, String fromUserName)
	{
		// Template arguments: {0} is the sender name and {1} is the parsed preview.
		Object[] args = new Object[2];
		args[0] = fromUserName;
		args[1] = MessageExt.parseMessageContentPreview(context, messageContent, messageType);
		
    	NotificationHelper.createNotification(10
					, context
					, ActivityIntents.getTempChattingIntent(context, fromUserId, fromUserName)
					, R.drawable.main_alarms_tenpchat_message_icon
					, context.getResources().getString(R.string.notification_temp_text_chatting_message_ticker_text)
					, context.getResources().getString(R.string.notification_temp_text_chatting_message_info_title)
					, MessageFormat.format(context.getResources().getString(R.string.notification_temp_text_chatting_message_info_text), args)
					, true
					, true
					, false);
	}

	public static void showAddFriendRejectNotification(Context context, UserEntity fromUser)
	{	
		// Strings come from the localized context, while the original context still builds the
		// Intent and the notification. fromUser must be non-null, since getNickname is called on
		// it.
		Context lc = LocaleUtils.createLocalizedContext(context);
		
		NotificationHelper.createNotification(4
					, context
					, ActivityIntents.getFriendInfoIntent(context, fromUser)
					, R.drawable.main_alarms_sns_addfriendreject2r_message_icon
					, MessageFormat.format(lc.getString(R.string.notification_sns_add_friend_reject_ticker_text), fromUser.getNickname())
					, lc.getString(R.string.notification_sns_add_friend_reject_info_title)
					, MessageFormat.format(lc.getString(R.string.notification_sns_add_friend_reject_info_text), fromUser.getNickname())
					, true
					, true
					, false);
	}
	public static void showAddFriendRequestNotification(Context context, UserEntity fromUser)
	{
		Context lc = LocaleUtils.createLocalizedContext(context);
		
		NotificationHelper.createNotification(1
					, context
					, ActivityIntents.getFriendReqProcessIntent(context, fromUser)
					, R.drawable.main_alarms_sns_addfriendrequest_message_icon
					, MessageFormat.format(lc.getString(R.string.notification_sns_add_friend_reauest_ticker_text), fromUser.getNickname())
					, lc.getString(R.string.notification_sns_add_friend_reauest_info_title)
					, MessageFormat.format(lc.getString(R.string.notification_sns_add_friend_reauest_info_text), fromUser.getNickname())
					, true
					, true
					, false);
	}
	
	public static void showServerErrorNotification(Context context, String errorMsg)
	{
		Context lc = LocaleUtils.createLocalizedContext(context);
		
		// An empty Intent is passed instead of one from ActivityIntents, and errorMsg is used
		// unchanged as the body.
		NotificationHelper.createNotification(2
					, context
					, new Intent()
					, R.drawable.main_alarms_system_message_icon
					, lc.getString(R.string.notification_sns_add_friend_response_from_server_error_ticker_text)
					, lc.getString(R.string.notification_sns_add_friend_response_from_server_error_info_title)
					, errorMsg
					, true
					, true
					, false);
	}
	
	public static void showGroupJoinedNotification(Context context, String groupName, String groupId)
	{
		// The text is built by concatenating fixed Chinese strings, not resources. Group name "G"
		// gives the ticker 您已加入群聊"G".
		NotificationHelper.createNotification(12
					, context
					, ActivityIntents.getGroupChattingIntent(context, groupId, groupName)
					, R.drawable.main_alarms_sns_addgroupok_cmd_icon
					, "您已加入群聊"+"\""+groupName+"\""
					, "已加入群聊"
					, "您已加入群聊"+"\""+groupName+"\"" + "，点击进入..."
					, true
					, true
					, false);
	}
	
	public static void showRealTimeChatRequestNotification(Context context, String fromUserId, String fromUserName)
	{
		NotificationHelper.createNotification(9
					, context
					, ActivityIntents.getFriendChattingIntentWithVoice(context, fromUserId, true, System.currentTimeMillis())
					, R.drawable.main_alarms_chat_opr_realtime_voice_icon
					, MessageFormat.format(context.getResources().getString(R.string.notification_real_time_chat_request_ticker_text), fromUserName)
					, context.getResources().getString(R.string.notification_real_time_chat_request_info_title)
					, MessageFormat.format(context.getResources().getString(R.string.notification_real_time_chat_request_info_text), fromUserName)
					, true
					, true
					, true);
	}
	
	public static void showTextChatMessageNotification(Context context, String fromUserId, String fromUserName, String messageContent)
	{
		// messageContent goes into the ticker and body as given, without the
		// parseMessageContentPreview step the group and temp methods use.
		NotificationHelper.createNotification(7
					, context
					, ActivityIntents.getFriendChattingIntent(context, fromUserId)
					, R.drawable.main_alarms_chat_message_icon
					, MessageFormat.format(context.getResources().getString(R.string.notification_text_chatting_message_ticker_text), fromUserName, messageContent)
					, MessageFormat.format(context.getResources().getString(R.string.notification_text_chatting_message_info_title), fromUserName)
					, messageContent
					, true
					, false
					, false);
	}
	
	public static void showVideoVoiceChatRequestNotification(Context context, String fromUserId, String fromUserName)
	{
		NotificationHelper.createNotification(5
					, context
					, ActivityIntents.getFriendChattingIntent(context, fromUserId)
					, R.drawable.main_alarms_chat_opr_realtime_video_icon
					, MessageFormat.format(context.getResources().getString(R.string.notification_video_and_voice_chat_request_ticker_text), fromUserName)
					, context.getResources().getString(R.string.notification_video_and_voice_chat_request_info_title)
					, MessageFormat.format(context.getResources().getString(R.string.notification_video_and_voice_chat_request_info_text), fromUserName)
					, true
					, true
					, true);
	}
}
