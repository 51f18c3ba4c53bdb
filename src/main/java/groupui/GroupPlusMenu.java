/*
 * Builds the group chat's plus-menu grid by taking the base chat menu's items and appending two
 * group-only entries. What each entry does is decided by the action that createItemAction returns
 * for its number.
 */
package groupui;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.GridPager;
import com.selsatec.chat.R;

import java.util.ArrayList;

import app.chat.ui.ChatPlusMenu;

/** The group chat's plus menu: the chat menu's items 1 to 9, then 10 mention members and 11 red envelope. */
public abstract class GroupPlusMenu extends ChatPlusMenu {

    public GroupPlusMenu(Activity activity, FrameLayout container) {
        super(activity, container);
    }

    @Override
    protected ArrayList<GridPager.GridItem> buildItems() {
        // The base list comes first and the new items are appended after it, so both new entries
        // show after all of the chat menu's entries.
        ArrayList<GridPager.GridItem> items = super.buildItems();
        // Number 10 is the mention entry; it reuses the contact item's selector drawable.
        items.add(new GridPager.GridItem(createItemAction(activity, 10),
                activity.getResources().getString(R.string.group_plus_mention), activity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));
        items.add(new GridPager.GridItem(createItemAction(activity, 11),
                activity.getResources().getString(R.string.red_envelope), activity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
        return items;
    }
}
