/*
 * Handles an incoming video-call request whose notification data is the caller's uid. The caller
 * is looked up in the friends list, and then the cases are checked in order. During a real-time
 * chat, or while the video screen is running, the user only sees an alert naming the caller.
 * Otherwise an online caller opens the incoming-call screen, and a caller who is offline or
 * unknown is only logged.
 */
package app.chat.forward;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;

import call.CallStatus;

import java.text.MessageFormat;
import java.util.Observable;

import app.common.ObserverBase;

public class VideoCallRequestObserver extends ObserverBase {

    private static final String TAG = "h0";

    private Activity activity;


    public VideoCallRequestObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Observable observable, Object data) {
        final String A_UID = (String) data;
        // This lookup gives null for a uid that is not in the friends list; the alerts then leave
        // the name out, and the call is dropped.
        UserEntity callerInfo = MyApplication.getApplication(activity).getCoreManager().getFriendsListProvider().getFriendInfoByUid(A_UID);

        // The uid must parse as an int, or parseInt throws before any of the checks run.
        System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));

        if (CallStatus.isRealTimeChatting()) {
            new AlertDialogs.AlertDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.general_prompt))
                    .setMessage(MessageFormat.format(
                            activity.getString(R.string.video_chat_request_at_real_time_chating),
                            callerInfo != null ? (callerInfo.getNickNameWithRemark() + " ") : ""
                    )
                    ).setPositiveButton(activity.getString(R.string.general_got_it), null)
                    .show();
        }
        else if(VideoActivityNew.isRunning()) {
            new AlertDialogs.AlertDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.general_prompt))
                    .setMessage(MessageFormat.format(
                            activity.getString(R.string.video_chat_request_at_video_chating),
                            callerInfo != null ? (callerInfo.getNickNameWithRemark() + " ") : ""
                    )
                    ).setPositiveButton(activity.getString(R.string.general_got_it), null)
                    .show();
        }
        else {
            if (callerInfo != null && callerInfo.isOnline()) {
                Log.i(TAG, "！接收到的视频请求用户的UID是：" + A_UID + ",user_id=" + callerInfo.getUser_uid());
                // The intent uses the uid stored on the friend entry, not the raw notification
                // string.
                activity.startActivity(ActivityIntents.getVideoCallComeIntent(activity, callerInfo.getUser_uid()));
            } else {
                Log.w(TAG, "！！！！！！！！！接收到的视频请求用户的UID是：" + A_UID + "，但他现在不在线，视频聊天取消！");
            }
        }

    }
}
