/*
 * Clears the chat history of the group shown in the held GroupInfoActivity whenever the Observable
 * it watches notifies; it passes the constant 9 and the group id and ignores arg.
 */
package com.selsatec.chat.logic.sns_group;

import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;

import java.util.Observable;
import java.util.Observer;

class GroupInfoObserver implements Observer {
    final GroupInfoActivity activity;

    GroupInfoObserver(GroupInfoActivity activity) {
        this.activity = activity;
    }
    @Override
    public void update(Observable o, Object arg) {
        ChatInfoActivity.clearChatHistory(activity.getActivity(), 9, activity.groupInfo.getG_id());
    }
}
