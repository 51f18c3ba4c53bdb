/*
 * Runs as the send callback for a new group text and resets the compose area: it empties the
 * input, drops any quote, redraws the list, runs the group's send-rate check and resets @-mention
 * state outside the world chat.
 */
package com.selsatec.chat.logic.chat_group;

import app.common.ObserverBase;
import app.chat.ui.ThrottleRegistry;

import java.util.Observable;

class ClearInputObserver extends ObserverBase {
    final GroupChattingActivity activity;

    ClearInputObserver(GroupChattingActivity chattingActivity) {
        activity = chattingActivity;
    }

    @Override
    public void onChanged(Observable o, Object obj) {
        activity.msgEdit.setText("");
        if (activity.quoteBar != null) activity.quoteBar.clear();
        activity.refreshChatView();
        ThrottleRegistry.getInstance().getThrottle(activity.toId).checkSendRate();
        if (!activity.isWorldChat() && activity.mentionHelper != null) {
            activity.mentionHelper.reset();
        }
    }
}
