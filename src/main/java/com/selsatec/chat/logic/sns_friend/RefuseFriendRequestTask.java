/*
 * Rejects a friend request shown by FriendReqProcessActivity: the body from buildRequestBody is
 * sent off the main thread through MessageSender, and the integer code is handled in
 * onPostExecute. On code 0, the friend-request badge and the alarm unread count each drop by one,
 * and a toast names the requester. The result is then set to not agreed and the activity finishes.
 * Any other code shows a warning toast naming the requester and leaves the screen open.
 */
package com.selsatec.chat.logic.sns_friend;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;

import app.chat.forward.MessageSender;

import java.text.MessageFormat;

import app.common.BackgroundTask;

class RefuseFriendRequestTask extends BackgroundTask {

    final FriendReqProcessActivity requestActivity;

    @Override
    protected void onPostExecute(Object result) {
        this.handleRefuseResult((Integer) result);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return MessageSender.rejectFriendRequest(this.requestActivity
                , this.requestActivity.buildRequestBody());
    }

    protected void handleRefuseResult(Integer returnCode) {
        // Zero is the only success code. The result is set before finish so FriendsReqListActivity
        // receives it and removes the request's row.
        if (returnCode == 0) {
            MyApplication.getInstance().getIMClientManager().getFriendReqBadgeProvider().addToCounter(-1, true);

            MyApplication.getInstance().getIMClientManager().getAlarmsProvider().addUnreadBadge(AlarmsProvider.TYPE_FRIEND_REQUEST, null, -1);
            MyApplication.getInstance().getIMClientManager().getAlarmsProvider().fetchFriendRequestTime(requestActivity);

            WidgetUtils.showToast(this.requestActivity
                    , MessageFormat.format(requestActivity.getResString(R.string.sns_friend_request_process_form_refuse_friend_request)
                            , requestActivity.requestUser.getNickname(), requestActivity.requestUser.getUser_uid())
                    , WidgetUtils.ToastType.OK);
            requestActivity.setProcessResult(false);
            this.requestActivity.finish();
        } else {
            WidgetUtils.showToast(this.requestActivity
                    , MessageFormat.format(requestActivity.getResString(R.string.sns_friend_request_process_form_refuse_friend_request_failure)
                            , requestActivity.requestUser.getNickname(), requestActivity.requestUser.getUser_uid())
                    , WidgetUtils.ToastType.WARN);
        }
    }


    RefuseFriendRequestTask(FriendReqProcessActivity requestActivity) {
        this.requestActivity = requestActivity;
    }
}
