/*
 * Accepts a friend request shown by FriendReqProcessActivity: the body from buildRequestBody is
 * sent off the main thread through MessageSender, and the integer code is handled back on the main
 * thread in onPostExecute. A code of 0 is success. On success the friend-request badge and the
 * alarm unread count each drop by one, and the activity's result is set to agreed. After a 500 ms
 * delay the chat with the requester is opened if the requester is by then in the local friend
 * list. Any other code leaves the activity open with a warning toast.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Handler;
import android.os.Looper;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.alarm.AlarmsFragment;

import app.chat.forward.MessageSender;

import app.common.BackgroundTask;

class AgreeFriendRequestTask extends BackgroundTask {

    final FriendReqProcessActivity requestActivity;

    @Override
    protected void onPostExecute(Object result) {
        this.handleAgreeResult((Integer) result);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return MessageSender.acceptFriendRequest(this.requestActivity
                , this.requestActivity.buildRequestBody());
    }

    private void openChatWithFriend() {
        // Second and last check: the chat opens only if the friend list now holds the requester,
        // but the activity finishes either way so it never stays open waiting.
        if (MyApplication.getInstance().getIMClientManager().getFriendsListProvider().findFriend(requestActivity.requestUser.getUser_uid()) != null) {
            AlarmsFragment.startChatActivity(requestActivity, requestActivity.requestUser.getUser_uid(),requestActivity.requestUser.getNickname(), null, 0L);
        }
        requestActivity.finish();
    }

    protected void handleAgreeResult(Integer returnCode) {
        // The result intent is set before the delayed finish so the calling list receives it.
        if (returnCode == 0) {
            MyApplication.getInstance().getIMClientManager().getFriendReqBadgeProvider().addToCounter(-1, true);

            MyApplication.getInstance().getIMClientManager().getAlarmsProvider().addUnreadBadge(AlarmsProvider.TYPE_FRIEND_REQUEST, null, -1);
            MyApplication.getInstance().getIMClientManager().getAlarmsProvider().fetchFriendRequestTime(requestActivity);

            requestActivity.setProcessResult(true);

            // 延迟跳转到聊天界面
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(() -> waitThenOpenChat(), 500);
        } else {
            WidgetUtils.showToast(this.requestActivity
                    , this.requestActivity.getResString(R.string.sns_friend_request_process_form_send_request_failure_tip)
                    , WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * Tries to open the chat at once. If the requester is not yet in the friend list, it retries
     * once through openChatWithFriend 500 ms later, so the chat opens at most about one second
     * after success.
     */
    private void  waitThenOpenChat(){
        if (MyApplication.getInstance().getIMClientManager().getFriendsListProvider().findFriend(requestActivity.requestUser.getUser_uid()) != null) {
            AlarmsFragment.startChatActivity(requestActivity, requestActivity.requestUser.getUser_uid(),requestActivity.requestUser.getNickname(), null, 0L);
            requestActivity.finish();
        }else {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(this::openChatWithFriend, 500);
        }

    }


    AgreeFriendRequestTask(FriendReqProcessActivity requestActivity) {
        this.requestActivity = requestActivity;
    }
}
