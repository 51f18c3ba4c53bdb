/*
 * Forwards the two callbacks of a message action popup to the chatting activity. A chosen reply
 * face goes to updateFaceReply, and a menu action goes to onMessageMenuAction together with the
 * host activity captured at construction.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.face.MessageActionPopup;
import com.selsatec.chat.logic.chat_root.face.ReplyFaceManager;
import com.selsatec.chat.logic.chat_root.model.Message;

class FaceReplyListener implements MessageActionPopup.MessageActionCallback {
    final AbstractChattingActivity chattingActivity;
    /**
     * Passed along unchanged with every menu action.
     */
    final Activity hostActivity;

    @Override
    public void onReplyFaceSelected(Message message, ReplyFaceManager.ReplyFaceItem replyFace) {
        chattingActivity.updateFaceReply(message, replyFace);
    }

    @Override
    public void onMenuActionSelected(int action, Message message) {
        chattingActivity.onMessageMenuAction(action, message, hostActivity);
    }

    FaceReplyListener(AbstractChattingActivity chattingActivity, Activity hostActivity) {
        this.chattingActivity = chattingActivity;
        this.hostActivity = hostActivity;
    }
}
