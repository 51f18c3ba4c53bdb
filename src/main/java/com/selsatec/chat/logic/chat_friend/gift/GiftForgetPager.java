/*
 * Pager of gift cells used to ask a friend for a gift. It fills the base class hooks.
 * requestForgetGift sends a gift-request message for the gift ident to friendUid and removes the
 * gift from the view when MessageSender notifies the observer. createPageAdapter builds each page
 * as a GridPager on this class's own layouts and swaps in GiftForgetAdapter, which also fills a
 * hint line on each cell.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.GridPager;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.chat.forward.MessageSender;

/**
 * 求礼物时的专属GridView分页控件。
 */
public class GiftForgetPager extends GiftPagerBase
{
	public GiftForgetPager(Activity act, String friendUid)
	{
		// 绑定内容视图布局
		super(act, friendUid, R.layout.widget_simple_viewpager
				, R.id.widget_simple_viewpager_layoutBottom
				, R.id.widget_simple_viewpager_viewPager);
	}

	@Override
	protected void requestForgetGift(final Gift gift)
	{
		// The gift is removed only inside the observer callback, and the argument of that callback
		// is ignored.
		MessageSender.sendGiftGet(this.activity, this.friendUid, gift.getGift_ident(), new Observer() {

			@Override
			public void update(Observable o, Object arg)
			{
				// 从视图中移除
				removeGift(gift);
			}
		});
	}
	
	@Override
	protected GridPager createPageAdapter(final Activity activity, ArrayList pagesItem)
	{
		// Every page uses the forget-gift layouts, with the passed name and image view ids for the
		// standard cell fields.
		return new GridPager(activity
				, R.layout.chatting_gift_forget_gridview // 每页的布局
				, R.id.chatting_gift_forget_gridview_id // 每页中 GridView 的 id
				, R.layout.chatting_gift_forget_gridview_item // 格子项布局
				, R.id.chatting_gift_forget_gridview_item_nameView
				, R.id.chatting_gift_forget_gridview_item_imageView
				, pagesItem)
		{
			@Override
			protected GridAdapter createGridAdapter(Activity act, int gridItemLayoutId, int gridItemNameViewId, int gridItemImageViewId, ArrayList pageItems)
			{
				// Overriding createGridAdapter is what makes cells use GiftForgetAdapter and so
				// show the hint text.
				GiftForgetAdapter adapter = new GiftForgetAdapter(act, gridItemLayoutId, gridItemNameViewId, gridItemImageViewId);
				adapter.setItems(pageItems);
				return adapter;
			}
		};
	}

	private class GiftForgetAdapter extends GridPager.GridAdapter
	{
		public GiftForgetAdapter(Activity act, int gridItemLayoutId, int gridItemNameViewId, int gridItemImageViewId)
		{
			super(act, gridItemLayoutId, gridItemNameViewId, gridItemImageViewId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean firstLoad =(convertView == null);
			// The data of every cell must be a Gift, or this cast throws.
			Gift gift = (Gift)items.get(position).getData();
			
			if(firstLoad)
			{
				convertView = inflater.inflate(layoutId, null);
			}
			
			TextView nameView = (TextView)convertView.findViewById(nameViewId);
			ImageView imageView = (ImageView)convertView.findViewById(imageViewId);
			// The hint view is looked up by a fixed id, so any item layout used with this adapter
			// must contain it.
			TextView hintView = (TextView)convertView.findViewById(R.id.chatting_gift_forget_gridview_item_hintView);
			
			nameView.setText(gift.getGift_name());
			GiftsMeta.showGiftDrawable(context, imageView, gift.getRes_drawable_id());
			// The hint is a fixed prefix plus the gift name, for example "我想要 " followed by the
			// name of the gift in this cell.
			hintView.setText("我想要 "+gift.getGift_name());
			
			return convertView;
		}
	}
}
