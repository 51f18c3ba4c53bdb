/*
 * Handles the outcome of a voice re-upload that RetryTask starts through VoiceFileUtils.sendVoice,
 * reading every value it needs from the owning RetryTask. A success marks the message processed,
 * sends it by chat type and refreshes the list. A failure marks it failed, and progress marks it
 * processing and refreshes.
 */
package app.voice;

import com.selsatec.chat.logic.chat_root.model.Message;

class ResultCallback implements Message.SendStatusSecondaryResult {
    final RetryTask owner;

    ResultCallback(RetryTask owner) {
        this.owner = owner;
    }
    // 处理后续
    @Override
    public void processOk() {
        // Set before dispatching, so the refresh below already shows the processed state.
        owner.message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
        VoiceSender.dispatchSendByChatType(
                owner.activity,
                owner.chatType,
                owner.peerId,
                owner.chatId,
                owner.message.getText(),
                owner.fingerPrint,
                owner.observer);
        VoiceSender.refreshChatList(owner.activity, owner.chatType);
    }

    @Override
    public void processFaild() {
        // The reason is only logged; markSendFailed also sets both status fields and refreshes the
        // list.
        VoiceSender.markSendFailed(owner.activity, owner.chatType, owner.message, "voice upload failed");
    }

    @Override
    public void processing() {
        owner.message.setSendStatusSecondary(Message.SendStatusSecondary.processing);
        VoiceSender.refreshChatList(owner.activity, owner.chatType);
    }
}
