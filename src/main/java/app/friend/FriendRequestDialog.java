/*
 * Collects a message for a friend request and sends it after local checks. showRequestDialog
 * builds a subclass whose onMessageEntered calls sendFriendRequest. The constructor inflates the
 * form, show puts it in an alert dialog, and the submit button passes the typed text on and then
 * usually finishes the activity. sendFriendRequest stops on a null uid, the local user's own uid,
 * an existing friend or a full friend list. Otherwise a BackgroundTask sends the request, and its
 * result code becomes a success or failure toast. The static limitDialogShown flag carries the
 * outcome of the limit check back to the submit handler.
 */
package app.friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import app.chat.forward.MessageSender;
import app.common.BackgroundTask;

import java.text.MessageFormat;

public abstract class FriendRequestDialog {

    private Activity activity;
    private String userName;
    private View dialogView = null;
    private EditText messageInput = null;
    /**
     * Static, so it is shared by all instances: sendFriendRequest sets it when the friend limit
     * alert is shown, and onSubmit reads it to keep the activity open behind that alert.
     */
    private static boolean limitDialogShown = false;

    public FriendRequestDialog(Activity activity, String userName) {
        this.activity = activity;
        this.userName = userName;

        // Building the views here ensures the form and its input field exist before show or
        // onSubmit use them.
        setupViews();
    }

    private void setupViews() {
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.sns_friend_request_send_form, activity.findViewById(R.id.sns_friend_request_send_form_LL));
        messageInput = dialogView.findViewById(R.id.sns_friend_request_send_form_editSaySomthing);

        String hintFormat = activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint);
        // MessageFormat fills the pattern's argument placeholders with the user name.
        String hint = MessageFormat.format(hintFormat, userName);
        messageInput.setHint(hint);

        TextView lengthTips = dialogView.findViewById(R.id.sns_friend_request_send_form_moreDescLengthCountView);
        WidgetUtils.setLengthCountView(messageInput, lengthTips);
        WidgetUtils.configureEditText(messageInput, true);
    }

    protected abstract void onMessageEntered(String message);

    private void onSubmit(DialogInterface dialog, int which) {
        String message = String.valueOf(messageInput.getText());
        // The flag is cleared first so a value left by an earlier submit cannot keep the activity
        // open. In the subclass from showRequestDialog, the limit check runs synchronously inside
        // onMessageEntered, so the flag is settled by the time it is read below.
        limitDialogShown = false;
        onMessageEntered(message);
        // Unless the friend limit dialog is showing, the activity finishes straight after handing
        // off the message, so the result toast in sendFriendRequest may run after it is finishing.
        if (!limitDialogShown) {
            activity.finish();
        }
    }

    /**
     * Cancelling only closes the dialog. Unlike submit, it sends nothing and leaves the activity
     * running.
     */
    private static void onCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void sendFriendRequest(Activity activity, String uid, String userName, int maxRegularTwoWayFriendCount, String message) {
        if (uid == null) {
            return;
        }
        // A request to the local user's own uid is refused with a warning toast before the friend
        // and limit checks run.
        if (uid.equals(MyApplication.getInstance(activity).getClientManager().getLocalUserInfo().getUser_uid())) {
            String errorMsg = activity.getString(R.string.sns_friend_info_form_add_self_tip);
            WidgetUtils.showToast(activity, errorMsg, WidgetUtils.ToastType.WARN);
            return;
        }

        if (MyApplication.getInstance(activity).getClientManager().getFriendsProvider().isFriend(uid)) {
            String pattern = activity.getString(R.string.sns_friend_info_form_has_friend_tip);
            String errorMsg = MessageFormat.format(pattern, userName);
            WidgetUtils.showToast(activity, errorMsg, WidgetUtils.ToastType.WARN);
            return;
        }
        // A maximum of zero or less disables the limit. With a maximum of 100, a count of 100
        // already shows the alert because the test is >=.
        if (maxRegularTwoWayFriendCount > 0) {
            int friendCount = MyApplication.getInstance(activity).getClientManager().getFriendsProvider().getFriendCount();
            if (friendCount >= maxRegularTwoWayFriendCount) {
                String errorTitle = MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title), maxRegularTwoWayFriendCount);
                String errorMsg = MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), maxRegularTwoWayFriendCount);
                new AlertDialogs.AlertDialogBuilder(activity)
                        .setTitle(errorTitle)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.general_ok, null)
                        .show();
                // onSubmit reads this flag after the call returns and keeps the activity open
                // while the alert is visible.
                limitDialogShown = true;
                return;
            }
        }

        new BackgroundTask() {

            @Override
            protected void onPostExecute(Object result) {
                // The result is the int code returned by doInBackground, boxed as an Integer.
                Integer code = (Integer) result;
                showResult(code);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                Log.d("FriendReq", "sendAddFriendRequest: doInBackground start, uid=" + uid);
                // In showResult, a code of 0 is reported as success and any other value as
                // failure.
                int code = MessageSender.addFriend(activity, uid, message);
                Log.d("FriendReq", "sendAddFriendRequest: doInBackground end, code=" + code);
                return code;
            }

            protected void showResult(Integer code) {
                Context context = activity;
                Log.d("FriendReq", "onPostExecute: code=" + code + ", activity=" + activity);
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        context = activity;
                    } else {
                        // A finishing activity falls back to the application context when one is available
                        Context app = activity.getApplicationContext();
                        if (app != null) {
                            context = app;
                        }
                    }
                } else {
                    // With no activity, the toast uses the application-wide context instead.
                    context = MyApplication.getAppContext();
                }
                // If no usable context is found, the result is dropped without a toast.
                if (context == null) {
                    return;
                }
                String msg = context.getString(code == 0 ? R.string.sns_friend_info_form_request_success : R.string.sns_friend_info_form_request_fialure);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

        }.execute();
    }

    public static void showRequestDialog(Activity activity, String uid, String userName, int maxRegularTwoWayFriendCount) {
        // The anonymous subclass captures the arguments, so a submitted message passes the same
        // checks as a direct call to sendFriendRequest.
        FriendRequestDialog dialog = new FriendRequestDialog(activity, userName) {
            @Override
            protected void onMessageEntered(String message) {
                sendFriendRequest(activity, uid, userName, maxRegularTwoWayFriendCount, message);
            }
        };
        dialog.show();
    }

    public void show() {
        // The form built in setupViews becomes the dialog content. The positive button routes to
        // onSubmit and the negative button to onCancel.
        new AlertDialogs.AlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.sns_friend_request_send_form_title))
                .setView(dialogView)
                .setPositiveButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt), (dialog, which) -> {
                    onSubmit(dialog, which);
                })
                .setNegativeButton(activity.getString(R.string.general_cancel), (dialog, which) -> {
                    onCancel(dialog, which);
                })
                .show();
    }

}
