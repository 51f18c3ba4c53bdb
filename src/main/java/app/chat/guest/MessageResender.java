/*
 * Sends a stored chat message to a friend again, either as a resend of the same message or as a
 * forward. Both public entry points run through resendOrForward, which checks the message, reads
 * its type and its type-specific meta from the text object, and hands off to one sender. Image,
 * voice, file and short-video senders receive the forward flag directly. Text and Lottie choose
 * between resend and a fresh send from the message fingerprint. Contact and location make the same
 * call either way, and bad input or an unknown type ends in an alert.
 */
package app.chat.guest;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.LottieMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selvanor.chat.im.dto.MsgType;

import java.util.Observer;

import app.filesend.FileSender2;
import app.shortvideo.ShortVideoSender;
import app.voice.VoiceSender;
import app.session.DigitStrings;

/**
 * 消息重发类
 */
public abstract class MessageResender {

	/**
	 * 重发一条消息。
	 */
	public static void resend(Activity act, Message message, String friendUid, String friendNickname) {
		// A resend always passes isForward false and no observer, so callers of this method get no
		// send-result callback.
		resendOrForward(act, false, message, friendUid, friendNickname, null);
	}
	
	/**
	 * 对本地消息之：重发或转发。<br>
	 * 转发本质上就是发送一条与当前消息内容相同的消息给对端。<br>
	 * <b>注意：本方法会根本当前m的msg_type来决定重发或转发的消息类型</b>
	 * @param act 调用所在的Activity
	 * @param isForward true表示此方法的调用目标是转发，否则是直接重发
	 * @param message 待重发或转发的消息
	 * @param messageSendObsOfForward 发送结果观察者（可为null）
	 */
	public static void resendOrForward(Activity act, boolean isForward, Message message, String friendUid, String friendNickname, Observer messageSendObsOfForward) {
		
		// A null message is rejected in both modes. A resend also needs an outgoing message, while
		// a forward accepts incoming messages too.
		if(message == null || (!isForward && !message.isOutgoing()))
		{
			WidgetUtils.showAlert(act, act.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息"+(isForward?"转发":"重发")+"！");
			return;
		}
		
		// Types not matched below fall through to the unsupported-type alert at the end.
		int msgType = message.getMsgType();
		if(msgType == MsgType.TYPE_TEXT)
		{
			// When forwarding, opMessage is null, so sendTextMessage takes the fresh-send path.
			// When resending, the original is passed so its fingerprint can be reused.
			sendTextMessage(act, friendUid, friendNickname, message.getText(), isForward ? null : message, messageSendObsOfForward);
		}
		else if(msgType == MsgType.TYPE_IMAGE)
		{
			// Unlike the other types, the image meta is rebuilt by turning the text object into a
			// string and parsing it with fromJSON, not by casting.
			ImageMeta imgMeta = ImageMeta.fromJSON(message.getTextObject().toString());
			sendImageMessage(act, isForward, friendUid, friendNickname, imgMeta, messageSendObsOfForward);
		}
		else if(msgType == MsgType.TYPE_VOICE)
		{
			// For voice, the message text is used as the audio file path.
			sendVoiceMessage(act, isForward, friendUid, friendNickname, message.getText(), messageSendObsOfForward);
		}
		else if(msgType == MsgType.TYPE_FILE)
		{
			// The cast requires the text object of a file message to be a FileMeta, or it throws
			// ClassCastException.
			FileMeta file = (FileMeta) message.getTextObject();
			sendFileMessage(act, isForward, friendUid, friendNickname, file.getFilePath(), file.getFileMd5()
		    							, file.getFileLength(), file.getFileName(), messageSendObsOfForward);
		}
		else if(msgType == MsgType.TYPE_SHORTVIDEO)
		{
			FileMeta file = (FileMeta) message.getTextObject();
			// The original message is passed even when forwarding, so its fingerprint reaches the
			// video sender in both modes.
			sendVideoMessage(act, isForward, friendUid, friendNickname, file, message, messageSendObsOfForward);
		}
		else if(msgType == MsgType.TYPE_CONTACT)
		{
			ContactMeta contact = (ContactMeta) message.getTextObject();
			// Contact and location messages take no isForward flag, so resend and forward
			// make the same call.
			sendContactCard(act, friendUid, friendNickname, contact, messageSendObsOfForward);
		}
		else if(msgType == MsgType.TYPE_LOCATION)
		{
			LocationMeta location = (LocationMeta) message.getTextObject();
			sendLocation(act, friendUid, friendNickname, location, messageSendObsOfForward);
		}
		else if(msgType == MsgType.TYPE_LOTTIE)
		{
			// A forward with a meta is sent as a new message here. A resend, or a forward whose
			// meta is null, goes to sendLottie, which ignores a null meta.
			if(isForward && message.getTextObject() != null)
				GuestMessageSender.sendLottieMessage(act, friendUid, friendNickname, (LottieMeta) message.getTextObject(), messageSendObsOfForward);
			else
				sendLottie(act, friendUid, friendNickname, message, messageSendObsOfForward);
		}
		else{
			// The alert shows the raw numeric type code.
			WidgetUtils.showAlert(act, act.getResources().getString(R.string.general_prompt), "暂时不支持"+(isForward?"转发":"重发")+"类型为"+message.getMsgType()+"的消息！");
			return;
		}
	}
	
	/**
	 * 重发文件消息。
	 * @param fullFilePath
	 * @param fileLength
	 * @param fileName
	 * @see MessageResender#resend(Activity, Message, String, String)
	 */
	private static void sendFileMessage(Context act, boolean isForward, String friendUid, String friendNickname, String fullFilePath, String md5
			, long fileLength, String fileName, Observer messageSendObsOfForward)
	{
		FileSender2.createAndSendFile(act, isForward, friendUid, friendNickname, DigitStrings.ONE, fullFilePath, md5, fileLength, fileName, messageSendObsOfForward);
	}
	
	/**
	 * 重发图片消息。
	 * @see MessageResender#resend(Activity, Message, String, String)
	 */
	private static void sendImageMessage(Context act, boolean isForward, String friendUid, String friendNickname, ImageMeta imgMeta, Observer messageSendObsOfForward)
	{
    	PreviewAndSendActivity.sendImageMessage(act, isForward, friendUid, friendNickname, DigitStrings.ONE, imgMeta, messageSendObsOfForward);
	}
	
	/**
	 * 重发视频消息（仅当context为Activity时发送）
	 */
	private static void sendVideoMessage(Context context, boolean isForward, String friendUid, String friendNickname, FileMeta meta, 
			Message opMessage, Observer messageSendObsOfForward) {
		// Non-Activity contexts return silently: no alert is shown and the observer is never
		// passed on.
		if (!(context instanceof Activity)) {
			return ;
		}
		
		// A missing message gives a null fingerprint, and a missing meta gives 0 for width, height
		// and duration.
		ShortVideoSender.resendShortVideo((Activity) context, isForward, DigitStrings.ONE, 
				friendUid, friendNickname, meta, 
				opMessage != null ? opMessage.getFingerPrintOfProtocal() : null, 
				messageSendObsOfForward, meta != null ? meta.getVideoWidth() : 0, 
						meta != null ? meta.getVideoHeight() : 0, 
								meta != null ? meta.getDuration() : 0);
	}
	
	/**
	 * 重发文本消息。
	 * @see MessageResender#resend(Activity, Message, String, String)
	 */
	private static void sendTextMessage(Activity act, String friendUid, String friendNickname, String text, Message opMessage
			, Observer messageSendObsOfForward)
	{
		// For example, a forward arrives with opMessage null and is sent fresh with a null fourth
		// argument. A resend whose message has a non-empty fingerprint reuses that fingerprint
		// instead.
		if(opMessage == null || TextUtils.isEmpty(opMessage.getFingerPrintOfProtocal()))
			GuestMessageSender.sendQuoteMessage(act, friendUid, friendNickname, text, null, messageSendObsOfForward);
		else
		{
			GuestMessageSender.resendQuoteMessage(act, friendUid, friendNickname, text, opMessage, opMessage.getFingerPrintOfProtocal(), messageSendObsOfForward);
		}
	}
	
	/**
	 * 重发语音消息。
	 * @param fullFilePath
	 * @see MessageResender#resend(Activity, Message, String, String)
	 */
	private static void sendVoiceMessage(Context act, boolean isForward, String friendUid, String friendNickname, String fullFilePath
			, Observer messageSendObsOfForward)
	{
		// Pass-through: the forward flag and path go straight to VoiceSender.
		VoiceSender.sendVoiceWithObserver(act, isForward, friendUid, friendNickname, DigitStrings.ONE, fullFilePath, messageSendObsOfForward);
	}
	
	/**
	 *  重发、转发位置消息
	 * @param location
	 * @see MessageResender#resend(Activity, Message, String, String)
	 */
	private static void sendLocation(Activity act, String chatUserId, String fromUserName, LocationMeta location
			, Observer messageSendObsOfForward)
	{
		// Callers pass friendUid and friendNickname into chatUserId and fromUserName, in that order,
		// and they go on unchanged.
		GuestMessageSender.sendLocationMessage(act, chatUserId, fromUserName, location, messageSendObsOfForward);
	}
	
	/**
	 * 重发、转发名片消息
	 */
	private static void sendContactCard(Activity act, String chatUserId, String fromUserName, ContactMeta contactMeta
			, Observer messageSendObsOfForward)
	{
		// Same argument order as sendLocation: friendUid then friendNickname.
		GuestMessageSender.sendContactMessage(act, chatUserId, fromUserName, contactMeta, messageSendObsOfForward);
	}
	
	/**
	 * 重发、转发Lottie消息
	 * @see MessageResender#resend(Activity, Message, String, String)
	 */
	private static void sendLottie(Activity act, String friendUid, String friendNickname, Message message
			, Observer messageSendObsOfForward)
	{
		// A null message or a null meta below ends the call silently, without an alert.
		if (message == null) {
			return;
		}
		
		LottieMeta lottieMeta = (LottieMeta) message.getTextObject();
		if (lottieMeta == null) {
			return;
		}
		
		// Any message with a fingerprint takes the resend path. Forwards are sent as new
		// messages before reaching here.
		if (!TextUtils.isEmpty(message.getFingerPrintOfProtocal())) {
			// Reusing the fingerprint makes this a resend of the existing message rather than a
			// new one.
			GuestMessageSender.resendLottieMessage(act, friendUid, friendNickname, lottieMeta, message.getFingerPrintOfProtocal(), message, messageSendObsOfForward);
		} else {
			GuestMessageSender.sendLottieMessage(act, friendUid, friendNickname, lottieMeta, messageSendObsOfForward);
		}
	}
}
