/*
 * Accepts an incoming call for its owning screen. onStart stops the ringtone, then doInBackground
 * passes the friend's numeric account and nickname to CallResponder off the main thread. onResult
 * shows a hint and closes the screen with finishCall, which skips the reject command that a plain
 * finish would send.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.util.Log;

import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import call.CallResponder;

import app.common.BackgroundTask;

class AcceptCallTask extends BackgroundTask {
    final VideoCallComeActivity owner;

    @Override
    protected void onPostExecute(Object returnValue) {
        onResult((Integer) returnValue);
    }

    @Override
    protected void onStart() {
        try {
            // The stop call is wrapped so that a player in a bad state only logs a warning and
            // does not block accepting the call.
            if (owner.ringtonePlayer != null) {
                owner.ringtonePlayer.stop();
            }
        } catch (Exception e) {
            Log.w(VideoCallComeActivity.TAG, e);
        }
    }

    @Override
    protected Integer doInBackground(Object... params) {

        final UserEntity friend = owner.getCore().getFriendList().getFriend(owner.friendAccount);
        // Long.parseLong throws if friendAccount is not numeric. The nickname is null when the
        // friend is not in the local list.
        CallResponder.respond(owner.self(), 2,
                Long.parseLong(owner.friendAccount), friend != null ? friend.getNickname() : null);

        return 0;
    }

    protected void onResult(Integer returnCode) {
        //noinspection ConstantConditions
        int code = returnCode.intValue();

        if (code == 0) {
            owner.showHint(owner.getStr(R.string.video_call_come_received), false);
        } else {
            owner.showHint(owner.getStr(R.string.video_call_come_receive_failure), false);
        }

        // 断开本次通话
        owner.finishCall();
    }

    AcceptCallTask(VideoCallComeActivity owner) {
        this.owner = owner;
    }
}
