package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import app.common.AppUtils;

import friend.FriendGroup;

/**
 好友请求的header的呈现界面封装类。
 */
public class FriendRequestItemViewHolder extends HeaderItemViewHolder<FriendGroup> {

	private TextView unreadRequestCountTextView;

	private FriendGroup value;


	public FriendRequestItemViewHolder(Fragment fragment, FriendListAdapter adapter, View convertView) {
		super(fragment, adapter, convertView);

		unreadRequestCountTextView = convertView.findViewById(R.id.unreadFriendRequestCountTextView);
	}

	@Override
	public void onBind(FriendGroup value) {
		this.value = value;
		// For this header the group's count is the unread friend request count.
		int unreadRequestCount = value.getCount();
		unreadRequestCountTextView.setText(AppUtils.formatBadgeCount(unreadRequestCount));
		// The badge is hidden at zero or below, so the formatted count only shows when it is
		// positive.
		unreadRequestCountTextView.setVisibility(unreadRequestCount > 0 ? View.VISIBLE : View.GONE);
	}
}
