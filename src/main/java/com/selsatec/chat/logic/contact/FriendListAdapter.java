/*
 * Supplies a RecyclerView with one flat list made of three sections in order: headers, then friend
 * rows, then footers. Each position is mapped into a section by subtracting the sizes of the
 * sections before it. The view type records the section: a header's type is its index in headers,
 * every friend row is 100, and a footer's type is 200 plus its footer index, so onCreateViewHolder
 * can look the entry up again. Header and footer holders are built by reflection from the class
 * stored in their entry, while friend rows always use FriendItemViewHolder. Clicks are turned into
 * section-local indexes and passed to one ItemClickListener.
 */
package com.selsatec.chat.logic.contact;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.viewholder.FriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.HeaderItemViewHolder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import friend.BaseFriendItem;
import friend.FooterItem;
import friend.FriendItemValue;

/**
 * 一维好友列表的适配器
 */
public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	//
	private static final String TAG = "FriendListAdapter";
	//
	protected Fragment fragment;
	/**
	 * Holds FriendItemValue rows. When it is null the section counts as empty, and setData
	 * replaces the list as a whole.
	 */
	protected List data;// 好友列表数据
	/**
	 * Created on the first addHeader call, and a null list counts as zero headers. Entries are
	 * HeaderEntry objects.
	 */
	protected List headers;// 头部列表
	protected List footers;// 尾部列表
	protected ItemClickListener listener;// 好友item点击监听

	/**
	 * 点击事件监听器
	 */
	public interface ItemClickListener {
		void onHeaderClick(int position);

		void onFriendClick(FriendItemValue friendEntity);

		void onFooterClick(int position);
	}

	/**
	 * 头部实体
	 */
	static class HeaderEntry {
		/**
		 * Must declare a public constructor taking (Fragment, FriendListAdapter, View), because
		 * getConstructor only finds public constructors.
		 */
		Class viewHolderClass;// ViewHolder Class --> HeaderItemViewHolder 的拓展类
		int layoutRes; // layout resource
		BaseFriendItem data;// 显示用

		public HeaderEntry(Class vhc, int layoutRes, BaseFriendItem data) {
			this.viewHolderClass = vhc;
			this.layoutRes = layoutRes;
			this.data = data;
		}
	}

	/**
	 * 尾部实体
	 */
	static class FooterEntry {
		Class viewHolderClass;// ViewHolder Class --> FooterItemViewHolder 的拓展类
		int layoutRes; // layout resource
		FooterItem data;// 显示用

		public FooterEntry(Class vhc, int layoutRes, FooterItem data) {
			this.viewHolderClass = vhc;
			this.layoutRes = layoutRes;
			this.data = data;
		}
	}

	/**
	 * 好友item点击事件
	 */
	private void onFriendClicked(RecyclerView.ViewHolder holder, View view) {
		if (this.listener != null) {
			int position = holder.getAdapterPosition();
			// Turns the adapter position into an index into data. For example, with 3 headers,
			// position 5 gives data.get(2).
			this.listener.onFriendClick((FriendItemValue) this.data.get(position - this.getHeaderCount()));
		}
	}

	/**
	 * item头部点击事件
	 */
	private void onHeaderClicked(RecyclerView.ViewHolder holder, View view) {
		if (this.listener != null) {
			int position = holder.getAdapterPosition();
			// Headers come first, so the adapter position is already the header index.
			this.listener.onHeaderClick(position);
		}
	}

	/**
	 * item尾部点击事件
	 */
	private void onFooterClicked(RecyclerView.ViewHolder holder, View view) {
		if (this.listener != null) {
			int position = holder.getAdapterPosition();
			// Skips the headers and friend rows. For example, with 3 headers and 10 friends,
			// position 13 reports footer 0.
			this.listener.onFooterClick(position - this.getHeaderCount() - this.getDataSize());
		}
	}

	/**
	 * 构造方法
	 */
	public FriendListAdapter(Fragment f) {
		this.fragment = f;// view上下文
	}

	public List getData() {
		return this.data;
	}

	public int getDataCount() {
		return this.getDataSize();
	}

	private int getDataSize() {
		return this.data == null ? 0 : this.data.size();
	}

	public int getFooterCount() {
		return this.footers == null ? 0 : this.footers.size();
	}

	public int getHeaderCount() {
		return this.headers == null ? 0 : this.headers.size();
	}

	@Override
	public int getItemCount() {
		// The order of sections is fixed as headers, then data, then footers, and every position
		// lookup below relies on that order.
		return this.getHeaderCount() + this.getFooterCount() + this.getDataSize();
	}

	@Override
	public int getItemViewType(int position) {
		// Example with 3 headers, 10 friends and 1 footer: position 2 gives type 2, positions 3 to
		// 12 give 100, and position 13 gives 200 + (13 - 3 - 10) = 200.
		if (position < this.getHeaderCount()) {
			return position;
		} else {
			return position - this.getHeaderCount() < this.getDataSize() ? 100
					: 200 + (position - this.getHeaderCount() - this.getDataSize());
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Picks the section from the holder's class rather than from the view type, then applies
		// the same offset arithmetic as getItemViewType.
		if (holder instanceof FriendItemViewHolder) {// 普通好友数据
			((FriendItemViewHolder) holder).onBind((FriendItemValue) this.data.get(position - this.getHeaderCount()));
		} else if (holder instanceof HeaderItemViewHolder) {// 头部数据
			FriendListAdapter.HeaderEntry header = (FriendListAdapter.HeaderEntry) this.headers.get(position);
			((HeaderItemViewHolder) holder).onBind(header.data);
		} else if (holder instanceof com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder) {
			FriendListAdapter.FooterEntry footer = (FriendListAdapter.FooterEntry) this.footers
					.get(position - this.getHeaderCount() - this.getDataSize());
			((com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder) holder).onBind(footer.data);
		}

	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Header types are told apart from the friend type 100 only while there are fewer than 100
		// headers.
		if (viewType < 100) {// 创建头部列表
			FriendListAdapter.HeaderEntry header = (FriendListAdapter.HeaderEntry) this.headers.get(viewType);
			View viewHeader = LayoutInflater.from(this.fragment.getActivity()).inflate(header.layoutRes, parent,
					false);
			HeaderItemViewHolder vhHeader;

			try {
				// Builds the holder through its (Fragment, FriendListAdapter, View) constructor.
				// Any reflection failure is logged and rethrown unchecked, and only the
				// exception's cause is passed on; for a constructor that throws, that cause is the
				// constructor's own exception.
				Constructor constructor = header.viewHolderClass.getConstructor(new Class[] { Fragment.class,
						FriendListAdapter.class, View.class });
				vhHeader = (HeaderItemViewHolder) constructor.newInstance(new Object[] { this.fragment, this, viewHeader });
			} catch (Exception headerException) {
				Log.e(TAG, headerException.getMessage(), headerException);
				throw new RuntimeException("创建 header viewHolder 失败了", headerException.getCause());
			}

			// The listener captures the holder rather than a position, so the position is read
			// when the click happens and stays correct after items shift.
			viewHeader.setOnClickListener(v -> onHeaderClicked(vhHeader, v));
			return vhHeader;
		} else if (viewType == 100) {// 创建普通好友列表
			View viewDatas = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.contact_item_friend, parent,
					false);
			final FriendItemViewHolder vhDatas = new FriendItemViewHolder(this.fragment, this, viewDatas);
			viewDatas.setOnClickListener(v -> onFriendClicked(vhDatas, v));
			return vhDatas;
		} else {// 创建尾部列表
			// Subtracting 200 from the view type gives back the footer's index in footers.
			FriendListAdapter.FooterEntry footer = (FriendListAdapter.FooterEntry) this.footers.get(viewType - 200);
			View viewFooter = LayoutInflater.from(this.fragment.getActivity()).inflate(footer.layoutRes, parent,
					false);
			com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder vhFooter;

			try {
				Constructor constructor = footer.viewHolderClass.getConstructor(new Class[] { Fragment.class,
						FriendListAdapter.class, View.class });
				vhFooter = (com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder) constructor
						.newInstance(new Object[] { this.fragment, this, viewFooter });
			} catch (Exception footerException) {
				Log.e(TAG, footerException.getMessage(), footerException);
				throw new RuntimeException("创建 footer viewHolder 失败了", footerException.getCause());
			}

			viewFooter.setOnClickListener(v -> onFooterClicked(vhFooter, v));
			return vhFooter;
		}

	}

	/**
	 * 添加尾部数据
	 */
	public void addFooter(Class viewHolderClass, int layoutRes, FooterItem data) {
		if (this.footers == null) {
			this.footers = new ArrayList();
		}

		this.footers.add(new FooterEntry(viewHolderClass, layoutRes, data));
		// Footers are appended at the very end, so the new one sits at total count minus 1. For
		// example, 3 headers + 10 friends + 1 footer gives position 13.
		int size = this.getHeaderCount() + this.getDataSize() + this.getFooterCount();
		this.notifyItemInserted(size - 1);
	}

	/**
	 * 添加头部数据
	 */
	public void addHeader(Class viewHolderClass, int layoutRes, BaseFriendItem data) {
		if (this.headers == null) {
			this.headers = new ArrayList();
		}

		// The count is read before adding, so it is the new header's position; every friend row
		// and footer after it moves down by one.
		int size = this.getHeaderCount();
		this.headers.add(new HeaderEntry(viewHolderClass, layoutRes, data));
		this.notifyItemInserted(size);
	}

	/**
	 * 设置点击事件监听
	 */
	public void setListener(final ItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置列表数据
	 */
	public void setData(final List data) {
		// Keeps the caller's list itself rather than a copy, so later changes the caller makes to
		// it show up only after another notification.
		this.data = data;
		this.notifyDataSetChanged();
	}

	/**
	 * 更新头部数据
	 */
	public void updateHeader(int position, BaseFriendItem data) {
		// Keeps the entry's holder class and layout and swaps only the data. The position must be
		// an existing header index, and headers must already exist.
		HeaderEntry headerEntry = (FriendListAdapter.HeaderEntry) this.headers.get(position);
		this.headers.set(position, new HeaderEntry(headerEntry.viewHolderClass, headerEntry.layoutRes, data));
		notifyItemChanged(position);
	}
}
