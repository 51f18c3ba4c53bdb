/*
 * Handles an incoming voice-call request whose notification data is the caller's uid. It returns
 * when there is no activity, warns when a call dialog is already showing, and shows an alert when
 * the call controller reports an active chat. Otherwise an online friend gets a
 * VoiceCallComeDialog. Its hooks hide the given container and clear the controller's showing flag
 * while the dialog is up, restore the container afterwards, and start the chat on accept.
 */
package app.chat.forward;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.selvanor.chat.http.logic.dto.UserEntity;

import call.CallController;

import java.text.MessageFormat;
import java.util.Observable;

import app.common.ObserverBase;

public class VoiceCallRequestObserver extends ObserverBase {

    private static final String TAG = "f0";

    private Activity activity;
    private ViewGroup container;
    private CallController callController;
    public VoiceCallRequestObserver(Activity activity, ViewGroup container, CallController callController) {
        this.activity = activity;
        this.container = container;
        this.callController = callController;
    }

    @Override
    public void onChanged(Observable observable, Object data) {

        if (activity == null) {
            return;
        }

        // A second request while the incoming-call dialog is up gets a warning toast instead of
        // another dialog.
        if (VoiceCallComeDialog.isCallComing()) {
            WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling), WidgetUtils.ToastType.WARN);
            return;
        }

        final String A_UID = (String) data;
        UserEntity callerInfo = MyApplication.getApplication(activity).getCoreManager().getFriendsListProvider().getFriendInfoByUid(A_UID);

        // A null controller counts as not chatting, so the request falls through to the dialog
        // path.
        if(callController != null && callController.isChatting()) {
            new AlertDialogs.AlertDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.general_prompt))
                    .setMessage(MessageFormat.format(
                            activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating),
                            callerInfo != null?(callerInfo.getNickNameWithRemark() + " "):""
                            )
                    ).setPositiveButton(activity.getString(R.string.general_got_it), null)
                    .show();
        }
        else {
            // The uid must parse as an int, or parseInt throws here before the dialog is built.
            System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));
            if (callerInfo != null && callerInfo.isOnline()) {
                Log.i(TAG, "！接收到的视频请求用户的UID是：" + A_UID + ",user_id="+callerInfo.getUser_uid());

                VoiceCallComeDialog dialog = new VoiceCallComeDialog(activity, A_UID) {
                    @Override
                    protected void onDialogShown() {
                        super.onDialogShown();
                        if (callController != null) {
                            callController.setShowing(false);
                        }
                        // container must be non-null; it is hidden while the dialog shows and made
                        // visible again on dismiss.
                        container.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onDialogDismissed() {
                        super.onDialogDismissed();
                        container.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onCallAccepted() {
                        super.onCallAccepted();
                        // Accepting starts the chat through the controller with the uid from the
                        // notification.
                        callController.startChat(false, A_UID, -1);
                    }

                    @Override
                    protected void onCallRejected() {
                        super.onCallRejected();
                    }
                };
                dialog.show();
            }
            else {
                // A caller who is offline or unknown is only logged, and no dialog appears.
                Log.w(TAG, "！接收到的实时语音聊天请求用户的UID是："+ A_UID + "，但他现在不在线，实时语音聊天取消！");
            }
        }
    }
}
