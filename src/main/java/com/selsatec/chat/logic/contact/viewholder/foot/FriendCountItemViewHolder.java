package com.selsatec.chat.logic.contact.viewholder.foot;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import friend.FooterItem;

/**
 好友数的footer呈现界面封装类。
 */
public class FriendCountItemViewHolder extends FooterItemViewHolder<FooterItem> {

	/**
	 * Shadows the inherited adapter field. Both hold the same instance given to the constructor.
	 */
	private FriendListAdapter adapter = null;
	private TextView countTextView;

	public FriendCountItemViewHolder(Fragment fragment, FriendListAdapter adapter, View convertView) {
		super(fragment, adapter, convertView);

		this.adapter = adapter;

		countTextView = convertView.findViewById(R.id.countTextView);
	}

	@Override
	public void onBind(FooterItem footerItem) {
		// The count comes from the adapter, not from the footer item, so it follows the data the
		// adapter currently holds.
		int count = this.adapter.getDataCount();

		// Zero friends shows a dedicated message instead of a formatted "0".
		if (count == 0) {
			countTextView.setText(this.countTextView.getResources().getString(R.string.no_friends));
		} else {
			countTextView.setText(countTextView.getResources().getString(R.string.number_of_friends_format, String.valueOf(count)));
		}
	}

}
