package chat.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.selsatec.android.widget.GridPager;
import com.selsatec.android.widget.GridPager.GridItem;
import com.selsatec.chat.R;

import java.util.ArrayList;

/**
 * Base of the chat screens' plus menus: a grid of functions shown in the bottom container under
 * the input bar. A subclass lists the items (each made with createItemAction(activity, id)) and
 * handles the chosen id in onItemClick.
 */
public abstract class FunctionsPanel {
	protected final Activity activity;
	private final FrameLayout container;
	private GridPager pager;

	public FunctionsPanel(Activity activity, FrameLayout container) {
		this.activity = activity;
		this.container = container;
	}

	/** The grid's items in display order. */
	protected abstract ArrayList<GridItem> buildItems();

	/** Called with the id given to createItemAction when its item is tapped. */
	protected abstract void onItemClick(int id);

	/** The tap action of one item: it reports id to onItemClick. */
	protected GridPager.GridItemListener createItemAction(Activity activity, int id) {
		return new GridPager.GridItemListener(id) {
			@Override
			public void onItemClick(Object data) {
				FunctionsPanel.this.onItemClick((Integer) data);
			}
		};
	}

	public Activity getHostActivity() {
		return activity;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void show() {
		if (pager == null) {
			pager = new GridPager(activity, R.layout.chat_functions_panel, R.id.chat_functions_grid,
					R.layout.chat_functions_panel_item, R.id.chat_functions_item_text, R.id.chat_functions_item_icon,
					(ArrayList) buildItems());
			container.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
		}
		pager.setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (pager != null) {
			pager.setVisibility(View.GONE);
		}
	}

	public void toggle() {
		if (isShowing()) {
			hide();
		} else {
			show();
		}
	}

	public boolean isShowing() {
		return pager != null && pager.getVisibility() == View.VISIBLE && container.getVisibility() == View.VISIBLE;
	}
}
