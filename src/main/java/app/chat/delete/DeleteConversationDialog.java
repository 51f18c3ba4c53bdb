/*
 * Shows a bottom sheet that asks whether to delete a conversation for the current user only or for
 * both sides, and reports the choice as an integer code. The public show method inflates the
 * layout and puts the other person's name into the both-sides label. Both delete options go
 * through one shared click handler, which closes the sheet and then maps the clicked view's id to
 * 0 (me only) or 1 (both) for the listener.
 */
package app.chat.delete;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public abstract class DeleteConversationDialog {

    public interface OnDeleteOptionListener {
        void onOptionSelected(int optionId);
    }

    private static void dismissDialog(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
    }

    /**
     * Dismisses first, so the sheet closes even when no listener was given; a click from a view
     * with neither delete id is dropped after closing.
     */
    private static void handleOptionClick(BottomSheetDialog bottomSheetDialog, OnDeleteOptionListener onDeleteOptionListener, View view) {

        bottomSheetDialog.dismiss();

        if (onDeleteOptionListener == null) {
            return;
        }

        if (view.getId() == R.id.delete_conversation_for_me_only) {
            onDeleteOptionListener.onOptionSelected(0);

        } else if (view.getId() == R.id.delete_conversation_for_both) {
            onDeleteOptionListener.onOptionSelected(1);
        }
    }

    public static void showDeleteConversationDialog(Activity activity, String otherName, OnDeleteOptionListener onDeleteOptionListener) {
        // Returns without showing anything when there is no activity or it is finishing, since the
        // dialog needs a live activity to attach to.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_delete_conversation_view, null);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(dialogView);

        TextView deleteForBoth = dialogView.findViewById(R.id.delete_conversation_for_both);
        TextView deleteForMe = dialogView.findViewById(R.id.delete_conversation_for_me_only);
        TextView cancel = dialogView.findViewById(R.id.delete_conversation_cancel);

        // A null or blank name such as "  " falls back to a string resource; otherwise the name is
        // trimmed before it is formatted into the label.
        String resolvedName = otherName == null || otherName.trim().isEmpty()
                ? activity.getString(R.string.delete_conversation_other_fallback)
                : otherName.trim();

        deleteForBoth.setText(activity.getString(R.string.delete_conversation_for_both, resolvedName));

        View.OnClickListener optionClickListener = view ->
                handleOptionClick(bottomSheetDialog, onDeleteOptionListener, view);

        deleteForMe.setOnClickListener(optionClickListener);
        deleteForBoth.setOnClickListener(optionClickListener);
        // Cancel only closes the sheet and never reaches the listener.
        cancel.setOnClickListener(view -> dismissDialog(bottomSheetDialog, view));

        bottomSheetDialog.show();
    }
}
