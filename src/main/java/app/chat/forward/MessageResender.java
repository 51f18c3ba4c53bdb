/*
 * Sends an outgoing message again to a target, dispatching on its message type; image, voice, file
 * and video helpers get false as the group-chat flag. resend is the entry point without a callback
 * and delegates to resendMessage, which checks the message and then switches on its type to one
 * private helper per type. When the message has a protocol fingerprint, the text and Lottie
 * helpers reuse it through MessageSender's resend variants; without one they send the content as
 * new. The other helpers pass straight through to MessageSender or to the file, image, video and
 * voice senders.
 */
package app.chat.forward;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingMeta;
import com.selsatec.chat.logic.chat_root.model.LottieMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selvanor.chat.im.dto.MsgType;

import java.util.Observer;

import app.filesend.FileSender2;

import app.session.DigitStrings;

import app.shortvideo.ShortVideoSender;

import app.voice.VoiceSender;

public abstract class MessageResender {
    public static void resend(Activity activity, Message message, String target) {
        resendMessage(activity, message, target, null);
    }

    public static void resendMessage(Activity activity, Message message, String target, Observer callback) {
        // Only outgoing messages may be resent; a null or incoming message gets an alert and the
        // method returns without sending.
        if (message == null || !message.isOutgoing()) {
            WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_prompt),"数据不完整，无法进行消息重发！");
            return;
        }
        int type = message.getMsgType();
        switch (type) {
            case MsgType.TYPE_TEXT:
                resendText(activity, target, message, callback);
                break;
            case MsgType.TYPE_IMAGE:
                // The image metadata is rebuilt by parsing the text object's string form as JSON,
                // so a null text object fails at toString.
                resendImage(activity, false, target, ImageMeta.fromJSON(message.getTextObject().toString()), callback);
                break;
            case MsgType.TYPE_VOICE:
                resendShared(activity, false, target, message.getText(), callback);
                break;
            case MsgType.TYPE_LOTTIE:
                resendLottie(activity, target, message, callback);
                break;
            // Gift-send messages go to MessageSender.sendGiftSend through resendRichText, and
            // gift-get messages go to sendGiftGet through resendPlainText, both with the raw
            // message text.
            case MsgType.TYPE_GIFT$SEND:
                resendRichText(activity, target, message.getText(), callback);
                break;
            case MsgType.TYPE_GIFT$GET:
                resendPlainText(activity, target, message.getText(), callback);
                break;
            case MsgType.TYPE_FILE:
                FileMeta fileMeta = (FileMeta)message.getTextObject();
                resendFile(activity, false, target,
                        fileMeta.getFilePath(),
                        fileMeta.getFileMd5(),
                        fileMeta.getFileLength(),
                        fileMeta.getFileName(),
                        callback);
                break;
            case MsgType.TYPE_SHORTVIDEO:
                // Unlike the file case, the whole FileMeta and the message are passed on, so the
                // video helper can read the fingerprint and the dimensions itself.
                FileMeta videoMeta = (FileMeta)message.getTextObject();
                resendVideo(activity, false, target,
                        videoMeta,
                        message,
                        callback
                        );
                break;

            case MsgType.TYPE_CONTACT:
                resendContact(activity, target, (ContactMeta)message.getTextObject(), callback);
                break;
            case MsgType.TYPE_LOCATION:
                resendLocation(activity, target, (LocationMeta)message.getTextObject(), callback);
                break;
            case MsgType.TM_TYPE_LOCATION_SHARE:
                LocationSharingMeta locationSharingMeta = (LocationSharingMeta)message.getTextObject();
                // A location-sharing message with no LocationSharingMeta is skipped silently, with
                // no alert and nothing sent.
                if (locationSharingMeta != null)
                    resendLocationSharing(activity, target, locationSharingMeta, callback);
                break;
            default:
                // Unsupported types get an alert carrying the numeric type, and nothing is sent.
                WidgetUtils.showAlert(activity, activity.getResources().getString(R.string.general_prompt),"暂时不支持重发类型为"+message.getMsgType()+"的消息！");
                break;
        }
    }

    private static void resendContact(Activity activity, String target, ContactMeta contactMeta, Observer callback) {
        MessageSender.sendContact(activity, target, contactMeta, callback);
    }


    private static void resendFile(Context context , boolean groupChat, String target, String fileUri, String fileMd5, long fileSize, String fileName, Observer callback) {
        FileSender2.createAndSendFile(context, groupChat, target, null, DigitStrings.ZERO, fileUri, fileMd5, fileSize, fileName, callback);
    }

    private static void resendPlainText(Activity activity, String target, String text, Observer callback) {
        MessageSender.sendGiftGet(activity, target, text, callback);
    }

    private static void resendRichText(Activity activity, String target, String text, Observer callback) {
        MessageSender.sendGiftSend(activity, target, text, callback);
    }

    private static void resendImage(Context context, boolean groupChat, String target, ImageMeta imageMeta, Observer callback) {
        PreviewAndSendActivity.sendImageMessage(context, groupChat, target, null, DigitStrings.ZERO, imageMeta, callback);
    }

    private static void resendLocation(Activity activity, String target, LocationMeta locationMeta, Observer callback) {
        MessageSender.sendLocation(activity, target, locationMeta, callback);
    }

    private static void resendLocationSharing(Activity activity, String target, LocationSharingMeta locationMeta, Observer callback) {
        MessageSender.sendLocationSharing(activity, target, locationMeta, callback);
    }

    /**
     * Returns silently on a null message or a null LottieMeta. A non-empty fingerprint is passed
     * with the message to MessageSender.resendLottie; an empty or null fingerprint sends the
     * animation as a new Lottie message instead.
     */
    private static void resendLottie(Activity activity, String target, Message message, Observer callback) {
        if (message == null) return;
        LottieMeta sent = (LottieMeta)message.getTextObject();
        if (sent == null) return;

        if (!TextUtils.isEmpty(message.getFingerPrintOfProtocal())) {
            MessageSender.resendLottie(activity, target, sent, message.getFingerPrintOfProtocal(), message, callback);
        } else {
            MessageSender.sendLottie(activity, target, sent, callback);
        }
    }


    /**
     * A null fileMeta or message is tolerated here: the fingerprint becomes null, and width,
     * height and duration fall back to 0.
     */
    private static void resendVideo(Activity activity, boolean groupChat, String target, FileMeta fileMeta, Message message, Observer callback) {
        ShortVideoSender.resendShortVideo(activity, groupChat, DigitStrings.ZERO, target, null,
                fileMeta, message != null ? message.getFingerPrintOfProtocal() : null, callback,
                fileMeta != null ? fileMeta.getVideoWidth() : 0,
                fileMeta != null ? fileMeta.getVideoHeight() : 0,
                fileMeta != null ? fileMeta.getDuration() : 0L);
    }

    /**
     * Does nothing when the message is null or its text is empty. With a fingerprint, the message
     * object is passed twice alongside that fingerprint, with a trailing null; without one, the
     * text goes out through sendQuoteText with the message as its fourth argument.
     */
    private static void resendText(Activity activity, String target, Message message, Observer callback) {
        if (message != null && !TextUtils.isEmpty(message.getText())) {
            if (!TextUtils.isEmpty(message.getFingerPrintOfProtocal())) {
                MessageSender.resendQuoteText(activity, target, message.getText(), message, message.getFingerPrintOfProtocal(), message, callback, null);
            } else {
                MessageSender.sendQuoteText(activity, target, message.getText(), message, callback);
            }
        }
    }

    /**
     * Hands the text to VoiceSender.sendVoiceWithObserver with the same null and DigitStrings.ZERO
     * arguments that the other senders get.
     */
    private static void resendShared(Context context, boolean groupChat, String target, String text, Observer callback) {
        VoiceSender.sendVoiceWithObserver(context, groupChat, target, null, DigitStrings.ZERO, text, callback);
    }
}
