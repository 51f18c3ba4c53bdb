/*
 * Builds the list of items for the chat "plus" function grid. Each item pairs an action from
 * createItemAction with a label string and a selector drawable, all read from the activity's
 * resources. The grid shows the items in the order they are added to the list.
 */
package app.chat.ui;

import android.app.Activity;
import android.widget.FrameLayout;

import com.selsatec.android.widget.GridPager;
import com.selsatec.chat.R;

import java.util.ArrayList;

import chat.ui.FunctionsPanel;

public abstract class ChatPlusMenu extends FunctionsPanel {

    public ChatPlusMenu(Activity activity, FrameLayout container) {
        super(activity, container);
    }

    /**
     * The integer passed to createItemAction is the only thing that tells the actions apart. Grid
     * order follows the add calls, not these ids.
     */
    @Override
    protected ArrayList<GridPager.GridItem> buildItems() {

        // A new list is built on each call, so callers never share or change a list returned
        // earlier.
        ArrayList<GridPager.GridItem> objectList = new ArrayList<GridPager.GridItem>();

        objectList.add(new GridPager.GridItem(createItemAction(activity, 1),
                activity.getResources().getString(R.string.photo), activity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));//图片
        objectList.add(new GridPager.GridItem(createItemAction(activity, 2),
                activity.getResources().getString(R.string.user_info_take_photo), activity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));//拍摄
        objectList.add(new GridPager.GridItem(createItemAction(activity, 3),
                activity.getResources().getString(R.string.general_voip_voice_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_audio_selector)));//语音电话
        objectList.add(new GridPager.GridItem(createItemAction(activity, 4),
                activity.getResources().getString(R.string.general_voip_video_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_video_selector)));//视频电话
        objectList.add(new GridPager.GridItem(createItemAction(activity, 5),
                activity.getResources().getString(R.string.general_bigfile_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));//文件
        // Location uses id 7 but is added before short video, which uses id 6, so the list
        // positions and the ids differ from here on. For example, the sixth item has id 7 and the
        // seventh has id 6.
        objectList.add(new GridPager.GridItem(createItemAction(activity, 7),
                activity.getResources().getString(R.string.general_location_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_location_selector)));//位置
        objectList.add(new GridPager.GridItem(createItemAction(activity, 6),
                activity.getResources().getString(R.string.general_shortvideo_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));//短视频

        // The last two entries are the personal and group card actions, with ids 8 and 9. They end
        // the grid, after the media and location items.
        objectList.add(new GridPager.GridItem(createItemAction(activity, 8),
                activity.getResources().getString(R.string.general_card_user_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_contact_selector)));//个人名片
        objectList.add(new GridPager.GridItem(createItemAction(activity, 9),
                activity.getResources().getString(R.string.general_card_group_desc), activity.getResources().getDrawable(R.drawable.chat_plus_func_contact2_selector)));//群名片

        // The list always holds nine items, one for each id from 1 to 9.
        return objectList;
    }

}
