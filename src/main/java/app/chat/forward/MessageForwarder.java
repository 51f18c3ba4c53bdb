/*
 * Forwards an existing chat message to another target by sending its content again with the sender
 * that matches its type. forward reads the message type and pulls out the payload, either the
 * plain text or the typed text object. It hands that payload to MessageSender or, for media, to
 * one of the private trigger helpers, which wrap the file, image, short-video and voice senders.
 * forward passes true as the group-chat flag to each helper, each helper adds a null argument and
 * DigitStrings.ZERO, and the caller's callback is passed through unchanged.
 */
package app.chat.forward;

import android.app.Activity;
import android.content.Context;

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

public abstract class MessageForwarder {
    public static void forward(Activity activity, Message message, String target, Observer callback) {
        // A null message only gets an alert and nothing is sent; the callback is not passed on
        // from this path, and activity must be non-null for the alert.
        if (message == null) {
            WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_prompt),"数据不完整，无法进行消息转发！");
            return;
        }
        int type = message.getMsgType();
        switch (type) {
            case MsgType.TYPE_IMAGE: // image
                // The text object is converted to its string form and parsed as JSON into a new
                // ImageMeta, so it must be non-null here.
                triggerSendImage(activity, true, target, ImageMeta.fromJSON(message.getTextObject().toString()), callback);
                break;
            case MsgType.TYPE_TEXT: // Text
                MessageSender.sendQuoteText(activity, target, message.getText(), null, callback);
                break;
            case MsgType.TYPE_LOTTIE: // Lottie
                MessageSender.sendLottie(activity, target, (LottieMeta)message.getTextObject(), callback);
                break;
            case MsgType.TYPE_GIFT$SEND:
                MessageSender.sendGiftSend(activity, target, message.getText(), callback);
                break;
            case MsgType.TYPE_GIFT$GET:
                MessageSender.sendGiftGet(activity, target, message.getText(), callback);
                break;
            case MsgType.TYPE_SHORTVIDEO: // Video
                // Short-video and file messages carry a FileMeta as their text object, and its
                // path, MD5 and name are passed on as they are.
                FileMeta videoMeta = (FileMeta)message.getTextObject();
                triggerSendVideo(activity, true, target,
                        videoMeta.getFilePath(),
                        videoMeta.getFileMd5(),
                        videoMeta.getFileName(),
                        videoMeta.getVideoWidth(),
                        videoMeta.getVideoHeight(),
                        videoMeta.getDuration(),
                        callback
                );
                break;
            case MsgType.TYPE_FILE: // File
                FileMeta fileMeta = (FileMeta)message.getTextObject();
                triggerSendFile(activity, true, target, fileMeta.getFilePath(), fileMeta.getFileMd5(), fileMeta.getFileLength(), fileMeta.getFileName(), callback);
                break;
            case MsgType.TYPE_VOICE:
                // Voice messages are forwarded by handing their text to triggerSendText, which
                // calls VoiceSender.sendVoiceWithObserver.
                triggerSendText(activity, true, target, message.getText(), callback);
                break;
            case MsgType.TYPE_CONTACT: // Contact card
                MessageSender.sendContact(activity, target, (ContactMeta)message.getTextObject(), callback);
                break;
            case MsgType.TYPE_LOCATION: // location
                MessageSender.sendLocation(activity, target, (LocationMeta)message.getTextObject(), callback);
                break;
            // Any type not listed gets an alert that includes the numeric type, and nothing is
            // sent.
            default:
                WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_prompt),"暂时不支持转发类型为"+message.getMsgType()+"的消息！");
                break;
        }
    }
    private static void triggerSendFile(Context context, boolean groupChat, String target, String fileUri, String fileMd5, long fileSize, String fileName, Observer callback) {
        FileSender2.createAndSendFile(context, groupChat, target, null, DigitStrings.ZERO, fileUri, fileMd5, fileSize, fileName, callback);
    }


    private static void triggerSendImage(Context context, boolean groupChat, String target, ImageMeta imageMeta, Observer callback) {
        PreviewAndSendActivity.sendImageMessage(context, groupChat, target, null, DigitStrings.ZERO, imageMeta, callback);
    }

    /**
     * In the call to ShortVideoSender.sendShortVideo, width, height and duration move to the end
     * of the argument list, after the callback.
     */
    private static void triggerSendVideo(Context context, boolean groupChat, String target, String filePath, String fileMd5, String fileName, int width, int height, long duration, Observer callback) {
        ShortVideoSender.sendShortVideo(context, groupChat, target, null, DigitStrings.ZERO,  filePath, fileMd5, fileName, callback, width, height, duration);
    }

    private static void triggerSendText(Context context, boolean groupChat, String target, String text, Observer callback) {
        VoiceSender.sendVoiceWithObserver(context, groupChat, target, null, DigitStrings.ZERO, text, callback);
    }
}
