package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import friend.BaseFriendItem;

/**
 * 好友列表头部数据项的界面封装基类。
 * <p>
 * 说明：要显示什么内容由抽象类的子类去实现。
 * */
public abstract class HeaderItemViewHolder<T extends BaseFriendItem>  extends RecyclerView.ViewHolder  {

	protected Fragment fragment;
	protected FriendListAdapter adapter;

	/**
	 * The fragment and adapter are stored for subclasses. This base class itself does not use
	 * them.
	 */
	public HeaderItemViewHolder(Fragment fragment, FriendListAdapter adapter, View convertView) {
		super(convertView);

		this.fragment = fragment;
		this.adapter = adapter;
	}

	/**
	 * Called on each bind. Subclasses with static layouts may leave it empty.
	 */
	abstract public void onBind(T value);
}
