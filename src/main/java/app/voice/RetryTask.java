/*
 * Retries delivery of an existing voice message. doInBackground delegates to verifyUpload, which
 * checks through RemoteFileChecker whether the file under this fingerprint and local length is
 * already stored remotely. onPostExecuteImpl then sends the text directly if that check returned
 * TRUE. Otherwise it re-uploads the local file with a ResultCallback, or marks the message failed
 * when the local file is unusable. All fields are fixed at construction and shared with that
 * callback.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

class RetryTask extends AsyncLoadTask {

    final String fileName;
    final String fingerPrint;
    final Message message;
    final String chatType;
    final String peerId;
    final String chatId;
    final Observer observer;
    /**
     * Written only by verifyUpload; stays 0 if the local file is missing or not a regular file.
     */
    private long fileLength = 0L;
    final Activity activity;

    /**
     * The first Context only feeds the superclass. The second is the Activity used for checks,
     * sends and refreshes.
     */
    RetryTask(Context context, boolean showLoading, Activity activity, String fileName, String fingerPrint, Message message, String chatType, String peerId, String chatId, Observer observer) {
        super(context, showLoading);
        this.activity = activity;
        this.fileName = fileName;
        this.fingerPrint = fingerPrint;
        this.message = message;
        this.chatType = chatType;
        this.peerId = peerId;
        this.chatId = chatId;
        this.observer = observer;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return verifyUpload((Void[]) params);
    }

    @Override
    protected void onPostExecuteImpl(Object result) {
        // A message already received by the peer is left untouched, so a late retry never sends it
        // twice.
        if (this.message.getSendStatus() == Message.SendStatus.beReceived) {
            return;
        }
        // A null or FALSE result both fall through to the local-file check and re-upload.
        if (Boolean.TRUE.equals(result)) {
            this.message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
            VoiceSender.dispatchSendByChatType(
                    this.activity,
                    this.chatType,
                    this.peerId,
                    this.chatId,
                    this.message.getText(),
                    this.fingerPrint,
                    this.observer);
            VoiceSender.refreshChatList(this.activity, this.chatType);
            return;
        }
        // Re-uploading needs a regular local file with non-zero length; without one the retry ends
        // as failed.
        if (!VoiceSender.isVoiceFileValid(this.activity, this.fileName)) {
            VoiceSender.markSendFailed(this.activity, this.chatType, this.message, "local voice missing");
            return;
        }
        // From here ResultCallback decides between sending, failing or showing progress.
        VoiceFileUtils.sendVoice(this.activity, this.message.getText(), new ResultCallback(this), false);
    }

    protected Boolean verifyUpload(Void... params) {
        // The length is part of the remote check, so a missing local file is checked with length
        // 0.
        this.fileLength = VoiceSender.getVoiceFileLength(this.activity, this.fileName);
        try {
            return RemoteFileChecker.verifyCachedFile(activity.getApplicationContext(), fileName, fileLength, fingerPrint);
        }
        catch (Throwable e) {
            Log.w(VoiceSender.TAG, "autoRetryVoiceMessage verify", e);
            return Boolean.FALSE;
        }
    }
}
