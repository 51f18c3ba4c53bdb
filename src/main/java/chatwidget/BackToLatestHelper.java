package chatwidget;

import android.app.Activity;
import android.view.View;

/**
 * The "back to latest" button of a chat screen, shown while the user has scrolled up; a tap hands
 * over to onBackToLatestClicked.
 */
public abstract class BackToLatestHelper {
	private final View layout;

	public BackToLatestHelper(Activity activity, int layoutId, int contentId) {
		layout = activity.findViewById(layoutId);
		layout.setVisibility(View.GONE);
		layout.setOnClickListener(v -> onBackToLatestClicked());
		View content = activity.findViewById(contentId);
		if (content != null && content != layout) {
			content.setOnClickListener(v -> onBackToLatestClicked());
		}
	}

	protected abstract void onBackToLatestClicked();

	public void show() {
		layout.setVisibility(View.VISIBLE);
	}

	public void hide() {
		layout.setVisibility(View.GONE);
	}
}
