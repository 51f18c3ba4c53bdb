package voice;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import app.chat.group2.LiveLocationSharing;

/**
 * Back on a chat screen while this chat is sharing its live location: asks whether to end the
 * sharing (as the friend chat does), and leaves the screen only after it ended.
 */
public class RecordingBackHandler {

    /** Returns true when the back press was taken (a confirm dialog is shown); chat type 2 is a group. */
    public static boolean interceptBack(Activity activity, int chatType, String id) {
        boolean sharing = chatType == 2 ? LiveLocationSharing.isHostGroup(id) : LiveLocationSharing.isDirectPeer(id);
        if (!sharing || !(activity instanceof FragmentActivity)) {
            return false;
        }
        new AlertDialogs.Builder(activity)
                .setMessage(R.string.live_location_leave_chat_end_sharing_message)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_yes, (dialog, which) ->
                        LiveLocationSharing.performExit((FragmentActivity) activity, null, activity::finish, null))
                .show();
        return true;
    }
}
