package com.selsatec.chat.logic.contact.viewholder.foot;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import friend.FooterItem;

/**
 * 好友列表底部数据项的界面封装基类。
 * <p>
 * 说明：要显示什么内容由抽象类的子类来负责。
 * */
public abstract class FooterItemViewHolder<T extends FooterItem>  extends RecyclerView.ViewHolder {

	protected Fragment fragment;
	protected FriendListAdapter adapter;

	/**
	 * Keeps the fragment and adapter so subclasses can read list state, as the count footer does.
	 */
	public FooterItemViewHolder(Fragment fragment, FriendListAdapter adapter, View convertView) {
		super(convertView);

		this.fragment = fragment;
		this.adapter = adapter;
	}

	/**
	 * Called on every bind. Each subclass decides what its footer shows.
	 */
	abstract public void onBind(T value);
}
