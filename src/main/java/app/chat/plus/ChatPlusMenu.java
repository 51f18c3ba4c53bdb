/*
 * Supplies the entries for a chat panel built on FunctionsPanel: buildItems returns six GridItem
 * objects, each joining an action from createItemAction with a label string and a selector
 * drawable read from the activity's resources. The class stays abstract, so a subclass supplies
 * whatever the base panel still requires.
 */
package app.chat.plus;

import android.app.Activity;
import android.widget.FrameLayout;

import chat.ui.FunctionsPanel;
import com.selsatec.android.widget.GridPager.GridItem;
import com.selsatec.chat.R;

import java.util.ArrayList;

public abstract class ChatPlusMenu extends FunctionsPanel {

	public ChatPlusMenu(Activity activity, FrameLayout layout) {
		super(activity, layout);
	}

	@Override
	protected ArrayList<GridItem> buildItems() {
		// Items are appended in a fixed order and the list is returned as built; the ids passed to
		// createItemAction are 1, 2, 3, 4, 7 and 8, each used once.
		ArrayList<GridItem> list = new ArrayList<GridItem>();
		list.add(new GridItem(createItemAction(activity, 1), activity.getResources().getString(R.string.photo), activity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		list.add(new GridItem(createItemAction(activity, 2), activity.getResources().getString(R.string.user_info_take_photo), activity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));
		list.add(new GridItem(createItemAction(activity, 3), activity.getResources().getString(R.string.general_bigfile_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
		list.add(new GridItem(createItemAction(activity, 4), activity.getResources().getString(R.string.general_shortvideo_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));
		list.add(new GridItem(createItemAction(activity, 7), activity.getResources().getString(R.string.general_card_user_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));
		list.add(new GridItem(createItemAction(activity, 8), activity.getResources().getString(R.string.general_card_group_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_contact2_selector)));

		return list;
	}
}
