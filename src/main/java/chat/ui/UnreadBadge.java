package chat.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * The "new messages" badge of a chat screen: counts messages that arrived while the list was not
 * at the bottom; a tap hands over to onBadgeClicked (which scrolls down) and clears the count.
 */
public abstract class UnreadBadge {
	private final View layout;
	private final TextView content;
	private int unread;

	public UnreadBadge(Activity activity, int layoutId, int contentId) {
		layout = activity.findViewById(layoutId);
		content = activity.findViewById(contentId);
		layout.setVisibility(View.GONE);
		layout.setOnClickListener(v -> {
			onBadgeClicked();
			reset();
		});
	}

	protected abstract void onBadgeClicked();

	public void increment(int count) {
		unread += count;
		content.setText(String.valueOf(unread));
		layout.setVisibility(View.VISIBLE);
	}

	public void reset() {
		unread = 0;
		layout.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return layout.getVisibility() == View.VISIBLE;
	}
}
