package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import friend.BaseFriendItem;

/**
 添加好友的header的呈现界面封装类。
 */
public class AddFriendItemViewHolder extends HeaderItemViewHolder<BaseFriendItem> {

	public AddFriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View convertView) {
		super(fragment, adapter, convertView);
	}

	/**
	 * This header's look is fixed by its layout, so binding has nothing to update.
	 */
	@Override
	public void onBind(BaseFriendItem value) {
		// 无需显示任何内容
	}
}
