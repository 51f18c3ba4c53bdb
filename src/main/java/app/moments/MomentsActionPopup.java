/*
 * Builds a small popup with a like/unlike item and a comment item, and places it right-aligned
 * just above a tapped view. The constructor inflates the layout, picks the like label from
 * isLiked, and routes both items through onActionClicked, which closes the popup before forwarding
 * the click to the caller's listener. showAboveView measures the content itself and then computes
 * coordinates relative to the anchor's root view.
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
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 朋友圈点赞/评论操作项弹出面板
 */
public class MomentsActionPopup extends PopupWindow {

    public MomentsActionPopup(Activity activity, boolean isLiked, final View.OnClickListener listener) {
        super(activity);

        View root = LayoutInflater.from(activity).inflate(R.layout.moments_action_popup, null);
        TextView likeView = root.findViewById(R.id.moments_action_like);
        likeView.setText(isLiked ? R.string.moments_action_unlike : R.string.moments_action_like);

        // One shared wrapper serves both items, so the caller tells them apart by the clicked
        // view's id.
        final View.OnClickListener wrapper = v -> onActionClicked(listener, v);
        likeView.setOnClickListener(wrapper);
        root.findViewById(R.id.moments_action_comment).setOnClickListener(wrapper);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, together with the non-null transparent background
        // below, let a tap outside the popup close it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Elevation is 4dp expressed in pixels, e.g. 12px at density 3.
        setElevation(activity.getResources().getDisplayMetrics().density * 4.0F);
    }

    private static int dpToPx(View anchor, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 4dp at density 2.625
        // gives 10.5 + 0.5 = 11.
        return (int) (dp * anchor.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void onActionClicked(View.OnClickListener target, View v) {
        // The popup is closed before the listener runs; a null listener just closes it.
        dismiss();
        if (target != null) {
            target.onClick(v);
        }
    }

    public void showAboveView(View anchor) {
        View content = getContentView();
        // Unspecified specs give the content its natural size; the popup has not been shown yet,
        // so its own width and height are not known.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = content.getMeasuredWidth();
        int popupHeight = content.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        View rootView = anchor.getRootView();
        int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);

        // Right edges line up: anchor left + anchor width − popup width, in root-view coordinates,
        // e.g. anchor at 900 with width 60 and popup width 300 gives x = 660 when the root is at
        // 0.
        int x = location[0] - rootLocation[0] - popupWidth + anchor.getWidth();
        // The popup's bottom sits 4dp above the anchor's top.
        int y = location[1] - rootLocation[1] - popupHeight - dpToPx(anchor, 4);

        // Negative coordinates are clamped to 0, so an anchor near the top or left edge still
        // leaves the popup on screen.
        showAtLocation(rootView, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }
}
