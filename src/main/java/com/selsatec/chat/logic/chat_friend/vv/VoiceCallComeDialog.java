/*
 * Shows a non-cancelable accept/reject dialog for a friend's voice call, and records in a static
 * flag whether such a dialog is up. show sets the flag through onDialogShown, and any dismissal
 * clears it through onDialogDismissed.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.AlertDialog;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

/**
 * Asks the user to answer a real-time voice chat request from a friend. Only one such dialog shows
 * at a time (isCallComing()). Subclasses hook showing, dismissal, accept and reject.
 */
public class VoiceCallComeDialog {
    /**
     * The flag is shared by all instances, so isCallComing answers for whichever dialog was shown
     * last.
     */
    private static boolean callComing;

    private final Activity activity;
    private final String callerUid;
    private AlertDialog dialog;

    public VoiceCallComeDialog(Activity activity, String callerUid) {
        this.activity = activity;
        this.callerUid = callerUid;
    }

    public static boolean isCallComing() {
        return callComing;
    }

    public void show() {
        // Because the dialog is not cancelable, Back does not close it; only one of its two
        // buttons does.
        dialog = new AlertDialogs.AlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.general_prompt))
                .setMessage(activity.getString(R.string.voice_call_come_asking, callerUid))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.voice_call_come_accept), (d, which) -> onCallAccepted())
                .setNegativeButton(activity.getString(R.string.voice_call_come_reject), (d, which) -> onCallRejected())
                .show();
        // The listener is attached after show(); it fires on every dismissal, including after
        // either button.
        dialog.setOnDismissListener(d -> onDialogDismissed());
        onDialogShown();
    }

    /**
     * A subclass that overrides this or onDialogDismissed must call super, or the shared flag will
     * not change.
     */
    protected void onDialogShown() {
        callComing = true;
    }

    protected void onDialogDismissed() {
        callComing = false;
    }

    /**
     * The accept and reject hooks do nothing here; subclasses supply the action.
     */
    protected void onCallAccepted() {
    }

    protected void onCallRejected() {
    }
}
