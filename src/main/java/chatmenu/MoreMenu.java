/*
 * Supplies the eleven items of the friend chat's plus menu to FunctionsPanel, which builds the
 * grid only on the first show. A subclass handles taps in onItemClick using the ids listed here.
 */
package chatmenu;

import android.app.Activity;
import android.widget.FrameLayout;

import chat.ui.FunctionsPanel;
import com.selsatec.android.widget.GridPager.GridItem;
import com.selsatec.chat.R;

import java.util.ArrayList;

/**
 * The friend chat's plus menu. Ids: 1 photo, 2 camera, 3 voice call, 4 video call, 5 gift, 6 file,
 * 7 short video, 8 location, 9 user card, 10 group card, 11 token transfer.
 */
public abstract class MoreMenu extends FunctionsPanel {

	/**
	 * Only hands activity and container on; no items are built until show is first called.
	 */
	public MoreMenu(Activity activity, FrameLayout container) {
		super(activity, container);
	}

	@Override
	protected ArrayList<GridItem> buildItems() {
		// List order is display order. Ids 5 and 10 share one icon, as do 6 and 11, so those items
		// are told apart only by their label and id.
		ArrayList<GridItem> list = new ArrayList<GridItem>();
		list.add(item(1, R.string.photo, R.drawable.chat_plus_func_image_selector));
		list.add(item(2, R.string.user_info_take_photo, R.drawable.chat_plus_func_photo_selector));
		list.add(item(3, R.string.general_voip_voice_desc, R.drawable.chat_plus_func_audio_selector));
		list.add(item(4, R.string.general_voip_video_desc, R.drawable.chat_plus_func_video_selector));
		list.add(item(5, R.string.general_gift_send_desc, R.drawable.chat_plus_func_contact2_selector));
		list.add(item(6, R.string.general_bigfile_desc, R.drawable.chat_plus_func_file_selector));
		list.add(item(7, R.string.general_shortvideo_desc, R.drawable.chat_plus_func_shortvideo_selector));
		list.add(item(8, R.string.general_location_desc, R.drawable.chat_plus_func_location_selector));
		list.add(item(9, R.string.general_card_user_desc, R.drawable.chat_plus_func_contact_selector));
		list.add(item(10, R.string.general_card_group_desc, R.drawable.chat_plus_func_contact2_selector));
		list.add(item(11, R.string.action_transfer, R.drawable.chat_plus_func_file_selector));
		return list;
	}

	/**
	 * Label and icon are read from resources each time the list is built, and the tap action
	 * created here reports id to onItemClick.
	 */
	private GridItem item(int id, int labelRes, int iconRes) {
		return new GridItem(createItemAction(activity, id), activity.getResources().getString(labelRes),
				activity.getResources().getDrawable(iconRes));
	}
}
