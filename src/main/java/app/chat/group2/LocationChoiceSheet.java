/*
 * Bottom popup offering to send a location or to share a live location. show() builds the sheet
 * and anchors it at the bottom centre of the Activity's content view, and the initViews override
 * wires the three buttons. Send and share-live each notify the listener and then dismiss the
 * sheet; cancel uses the superclass dismiss listener.
 */
package app.chat.group2;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.chat.R;

/**
 * 位置选择底部弹窗：发送位置、共享实时位置。
 */
public class LocationChoiceSheet extends BottomSheetPopup {

    public interface LocationChoiceListener {
        void onLocationShared();

        void onLocationSent();
    }

    private final LocationChoiceListener listener;
    private Button sendButton;
    private Button shareLiveButton;
    private Button cancelButton;

    public LocationChoiceSheet(Activity activity, LocationChoiceListener listener) {
        // Passes the layout and the popup container id to BottomSheetPopup, with null for its
        // second argument.
        super(activity, null, R.layout.chatting_location_choice_bottom_sheet, R.id.location_choice_pop_layout);
        this.listener = listener;
    }

    /**
     * The listener may be null; the sheet is dismissed either way, and the share-live handler
     * works the same way.
     */
    private void onSendClicked(View v) {
        if (listener != null) {
            listener.onLocationSent();
        }
        dismiss();
    }

    private void onShareLiveClicked(View v) {
        if (listener != null) {
            listener.onLocationShared();
        }
        dismiss();
    }

    public static void show(Activity activity, LocationChoiceListener listener) {
        LocationChoiceSheet sheet = new LocationChoiceSheet(activity, listener);
        // android.R.id.content serves as the anchor view, with zero offsets from the bottom-centre
        // gravity.
        View parent = activity.findViewById(android.R.id.content);
        sheet.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    protected void initViews(View rootView) {
        sendButton = (Button) rootView.findViewById(R.id.location_choice_send);
        shareLiveButton = (Button) rootView.findViewById(R.id.location_choice_share_live);
        cancelButton = (Button) rootView.findViewById(R.id.location_choice_cancel);

        // Each button is wired only if the layout contains it, so a missing id leaves that action
        // inert instead of throwing.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(getDismissListener());
        }
        if (sendButton != null) {
            sendButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    onSendClicked(v);
                }
            });
        }
        if (shareLiveButton != null) {
            shareLiveButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    onShareLiveClicked(v);
                }
            });
        }
    }
}
