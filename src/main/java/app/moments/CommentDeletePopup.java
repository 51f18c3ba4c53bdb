/*
 * A transparent, focusable popup that holds a single delete button; a tap dismisses the popup and
 * then forwards the click to the given listener. showAboveView measures the content and places it
 * centred horizontally, 6dp above an anchor view, in the anchor's root window.
 */
package app.moments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selsatec.chat.R;

public class CommentDeletePopup extends PopupWindow {

	public CommentDeletePopup(Activity activity, final View.OnClickListener deleteListener) {
		super(activity);
		View popupView = LayoutInflater.from(activity).inflate(R.layout.moments_comment_delete_popup, null);
		// Dismissing comes first, so the popup is already gone when the listener runs; a null
		// listener only dismisses.
		View.OnClickListener listener = v -> onDeleteClicked(deleteListener, v);
		popupView.findViewById(R.id.moments_comment_delete_btn).setOnClickListener(listener);
		setContentView(popupView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable with a background set lets a tap outside the popup, or
		// the back key, close it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The 4dp elevation is converted to pixels with the screen density.
		setElevation(4f * activity.getResources().getDisplayMetrics().density);
	}

	private void onDeleteClicked(View.OnClickListener deleteListener, View v) {
		dismiss();
		if (deleteListener != null) {
			deleteListener.onClick(v);
		}
	}

	public void showAboveView(View anchorView) {
		View popupView = getContentView();
		// The popup has not been laid out before it is shown, so UNSPECIFIED specs are used to get
		// the content's natural size.
		popupView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
		);
		int popupWidth = popupView.getMeasuredWidth();
		int popupHeight = popupView.getMeasuredHeight();
		int[] anchorOnScreen = new int[2];
		anchorView.getLocationOnScreen(anchorOnScreen);
		View root = anchorView.getRootView();
		int[] rootOnScreen = new int[2];
		root.getLocationOnScreen(rootOnScreen);
		// Positions are relative to the root view, which showAtLocation with NO_GRAVITY uses as
		// origin; e.g. an anchor at x=100 that is 200 wide with an 80-wide popup gives x = 100 +
		// 60 = 160.
		int x = anchorOnScreen[0] - rootOnScreen[0] + (anchorView.getWidth() - popupWidth) / 2;
		int y = anchorOnScreen[1] - rootOnScreen[1] - popupHeight - dpToPx(anchorView, 6);
		// Both coordinates are clamped to 0, so near the top edge the popup sits at y=0 and may
		// cover the anchor.
		showAtLocation(root, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
	}

	private static int dpToPx(View view, int dp) {
		float density = view.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 6dp at density 2.625 is 15.75, which becomes 16.
		return (int) (dp * density + 0.5f);
	}
}
