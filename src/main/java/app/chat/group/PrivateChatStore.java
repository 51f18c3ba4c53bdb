/*
 * Routes a stored chat message to the sender that matches its type, either to forward it to
 * another chat or to resend an outgoing one. dispatch checks that the message exists and is either
 * being forwarded or is outgoing. It then hands each type's payload to a private helper, which
 * calls GroupMessageSender, FileSender2, ShortVideoSender, PreviewAndSendActivity or VoiceSender.
 * The caller's Observer is passed through unchanged to those senders, and unsupported types or
 * unusable input only produce an alert dialog.
 */
package app.chat.group;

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
import app.session.DigitStrings;
import app.shortvideo.ShortVideoSender;
import app.voice.VoiceSender;

public abstract class PrivateChatStore {
	
	public static void forwardMessage(Activity context, Message msg, String toId)
	{
		dispatch(context, false, msg, toId, null);
	}
	/**
	 * 
	 * @param isForward 是否要转发，如果true，表示是要转发消息，否则是要处理重发。
	 */
	public static void dispatch(Activity context, boolean isForward, Message msg, String destChatId, Observer observer)
	{
		// A resend needs an outgoing message, so an incoming message that is not being forwarded
		// falls through to the incomplete-data alert, the same as a null message.
		if(msg != null && (isForward || msg.isOutgoing()))
		{
			switch (msg.getMsgType()) 
			{
			case MsgType.TYPE_TEXT:
				// The original message is passed only when resending, so forwarding a text always
				// takes the fresh-send branch of forwardText.
				forwardText(context, destChatId, msg.getText(), isForward?null:msg, observer);
				break;
			case MsgType.TYPE_FILE:
				FileMeta fm = (FileMeta)msg.getTextObject();
				forwardFile(context, isForward, destChatId, 
						fm.getFilePath(), 
						fm.getFileMd5(), 
						fm.getFileLength(),
						fm.getFileName(),
						observer);
				break;
			case MsgType.TYPE_LOTTIE:
				// When forwarding, a non-null Lottie payload goes straight out as a new send, and
				// a null one sends nothing; resending goes through forwardLottie, which checks the
				// fingerprint.
				if (isForward) {
					LottieMeta lottie = (LottieMeta) msg.getTextObject();
					if (lottie != null)
						GroupMessageSender.sendGroupLottie(context, destChatId, lottie, observer);
				} else
					forwardLottie(context, destChatId, msg, observer);
				break;
			case MsgType.TYPE_IMAGE:
				// The payload object is turned into its string form and parsed back into an
				// ImageMeta before it is handed to the image sender.
				forwardImage(context, isForward, destChatId, ImageMeta.fromJSON(msg.getTextObject().toString()), observer);
				break;
			case MsgType.TYPE_VOICE:
				forwardRichText(context, isForward, destChatId, msg.getText(), observer);
				break;
			case MsgType.TYPE_SHORTVIDEO:
				forwardVideo(context, isForward, destChatId,
						(FileMeta) msg.getTextObject(), msg, observer);
				break;
			case MsgType.TYPE_LOCATION:
				forwardLocation(context, destChatId, (LocationMeta)msg.getTextObject(), observer);
				break;
			case MsgType.TYPE_CONTACT:
				forwardContact(context, destChatId, (ContactMeta)msg.getTextObject(), observer);
				break;
			default:
				// Message types without a case here are refused with an alert that names the type
				// and says whether a forward or a resend was attempted.
				WidgetUtils.showAlertDialog(
						context, 
						context.getResources().getString(R.string.general_prompt),
						"暂时不支持"+(isForward?"转发":"重发")+"类型为"+msg.getMsgType()+"的消息！");
				break;
			}
		}
		else
		{
			WidgetUtils.showAlertDialog(
					context, 
					context.getResources().getString(R.string.general_prompt),
					"数据不完整，无法进行消息"+(isForward?"转发":"重发")+"！");
		}
	}

	private static void forwardText(Activity context, String destChatId, String text, Message msg, Observer observer) {
		// A message that already carries a protocol fingerprint is resent under that same
		// fingerprint, together with the message itself; otherwise the text goes out as a new
		// message with null in place of the extra data.
		if(msg != null && !TextUtils.isEmpty(msg.getFingerPrintOfProtocal()))
		{
			GroupMessageSender.resendGroupText(
					context
					, destChatId
					, text
					, null
					, msg
					, msg.getFingerPrintOfProtocal()
					, observer);
		}
		else
		{
			GroupMessageSender.sendGroupText(
						context
						, destChatId
						, text
						, null
						, null
						, observer);
		}
	}
	
	private static void forwardFile(Context context, boolean isForward, String destChatId, 
			String filePath, String fileMD5, long fileLength, String fileName, Observer observer) {
		FileSender2.createAndSendFile(context, isForward, destChatId, null
				, DigitStrings.TWO, filePath, fileMD5, fileLength, fileName, observer);
	}

	private static void forwardVideo(Context context, boolean isForward, String destChatId,
			FileMeta fileMeta, Message vMsg, Observer observer) {
		// A context that is not an Activity makes this return without sending and without
		// notifying the observer, because the short-video sender takes an Activity.
		if (!(context instanceof Activity)) {
			return;
		}
		String sFPOfProtocal = null;
		int w, h;
		long duration;
		if (vMsg != null) {
			sFPOfProtocal = vMsg.getFingerPrintOfProtocal();
		}
		if (fileMeta != null) {
			w = fileMeta.getVideoWidth();
			h = fileMeta.getVideoHeight();
			duration = fileMeta.getDuration();
		} else {
			// With no FileMeta, width, height and duration all fall back to 0; the fingerprint
			// likewise stays null when no message is given.
			w = h = 0;
			duration = 0;
		}
		ShortVideoSender.resendShortVideo((Activity) context, isForward, DigitStrings.TWO, destChatId, null,
				fileMeta, sFPOfProtocal, observer, w, h, duration);
	}

	private static void forwardImage(
			Context context
			, boolean isForward
			, String destChatId
			, ImageMeta imgMeta
			, Observer observer) 
	{
		PreviewAndSendActivity.sendImageMessage(context, isForward, destChatId, null, DigitStrings.TWO, imgMeta, observer);
	}
	
	private static void forwardRichText(Context context, boolean isForward, String destChatId
			,String richText, Observer observer)
	{
		VoiceSender.sendVoiceWithObserver(context, isForward, destChatId, null, DigitStrings.TWO, richText, observer);
	}

	private static void forwardLottie(Activity context, String destChatId,
			Message msg, Observer observer) {
		if (msg == null) {
			return;
		}
		LottieMeta lottie = (LottieMeta) msg.getTextObject();
		if (lottie == null) {
			return;
		}
		// Like text, this path receives the message only when resending, so a message with a
		// fingerprint goes out through the resend call.
		if (!TextUtils.isEmpty(msg.getFingerPrintOfProtocal())) // resend
		{
			GroupMessageSender.resendGroupLottie(context, destChatId, lottie,
					msg.getFingerPrintOfProtocal(), msg, observer);
		} else {
			GroupMessageSender.sendGroupLottie(context, destChatId, lottie,
					observer);
		}
	}
	
	private static void forwardContact(Activity context, String destChatId,
			ContactMeta info, Observer observer) {
		// Contact cards are always sent as new messages, with no resend branch, so resending one
		// produces a fresh send.
		GroupMessageSender.sendContactCard(context, destChatId, info, observer);
	}

	private static void forwardLocation(Activity context, String destChatId,
			LocationMeta locationInfo, Observer observer) {
		// Locations, like contact cards, have no resend branch and always go out as a new group
		// location message.
		GroupMessageSender.sendGroupLocation(context, destChatId, locationInfo, observer);
	}
}
