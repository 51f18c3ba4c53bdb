/*
 * Shows the gifts in the user's package as pages of at most 8 grid cells, with one dot indicator
 * per page, and swaps to an empty panel when the total quantity is 0. loadPackageGifts runs the
 * chain: buildGiftItems turns each map entry into a clickable cell, splitIntoPages groups cells
 * into GridPager pages, buildIndicators makes the dots, setPages installs both, and
 * refreshGiftCount shows the total. Each page adapter recounts every page on notifyDataSetChanged,
 * and receivedGiftObserver reloads everything when new package data arrives. Subclasses get each
 * new total through onGiftQuantityChanged.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.GridPager;
import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackage;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import common.OrderedMap;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 礼物背包分页控件。
 * 继承 {@link SimpleViewPager}，以分页网格的形式展示背包中的礼物。
 */
public abstract class GiftPackagePager extends SimpleViewPager
{
	/** 当前环境 */
	protected Activity activity = null;

	/** 当前礼物数量变化时 */
	protected abstract void onGiftQuantityChanged(int newCount);

	/**
	 * A tap on a cell whose data is a GiftInPackage calls onGiftClicked. Any other data is ignored.
	 */
	protected GridPager.GridItemListener createPackageItem(final Activity activity, Object data)
	{
		return new GridPager.GridItemListener(data)
		{
			@Override
			public void onItemClick(Object data)
			{
				// Only GiftInPackage data opens anything. Clicks on cells with other data, or no
				// data, are dropped.
				if(data != null && data instanceof GiftInPackage)
				{
					GiftInPackage gip = (GiftInPackage) data;
					onGiftClicked(gip);
				}
			}
		};
	}
	
	protected GridPager createPageAdapter(final Activity activity, ArrayList pagesItem)
	{
		return new GridPager(activity
				, R.layout.chatting_gift_package_gridview // 每页的布局
				, R.id.chatting_gift_package_gridview_id // 每页中 GridView 的 id
				, R.layout.chatting_gift_package_gridview_item // 格子项布局
				, R.id.chatting_gift_package_gridview_item_nameView
				, R.id.chatting_gift_package_gridview_item_imageView
				, pagesItem)
		{
			@Override
			protected GridAdapter createGridAdapter(Activity act, int gridItemLayoutId, int gridItemNameViewId, int gridItemImageViewId, ArrayList pageItems)
			{
				GiftPackageAdapter adapter = new GiftPackageAdapter(act, gridItemLayoutId, gridItemNameViewId, gridItemImageViewId)
				{
					@Override
					public void notifyDataSetChanged()
					{
						// Every refresh of any single page recounts the quantities across all
						// pages, so the shown total stays in step.
						super.notifyDataSetChanged();
						// 刷新礼物总数
						refreshGiftCount(getAllGiftsQuantity());
					}
				};
				adapter.setItems(pageItems);
				return adapter;
			}
		};
	}

	/**
	 * 点击背包中的礼物时调用，以当前用户和该礼物打开对应的界面。
	 *
	 * @param gip 被点击的礼物数据
	 */
	protected void onGiftClicked(GiftInPackage gip)
	{
		// If the gift is null or there is no current user, the click does nothing.
		if(gip != null)
		{
			UserEntity currentUser = MyApplication.getApplication(this.activity).getCoreManager().getCurrentUser();
			if(currentUser != null)
			{
				this.activity.startActivity(ActivityIntents.getGiftsHistoryIntent(this.activity, currentUser.getUser_uid(), gip.getGift_ident()));
			}
		}
	}
	
	/**
	 * 创建用于表示分页视图中每个分页中展示子内容的对象集合。更多有关子内容 {@link GridPager} 类。
	 * 
	 * @param hostActivity 宿主Activity
	 * @param giftPackageMeta 背包礼物数据
	 */
	protected ArrayList buildGiftItems(final Activity hostActivity, GiftInPackageMeta giftPackageMeta)
	{
		final ArrayList giftItems = new ArrayList(); // 内容数组
		GiftInPackage packageGift = null;
		GridPager.GridItemListener packageItem = null;
		
		// Cells come out in the order the map returns its keys, so that order is the order on
		// screen.
		OrderedMap onlinePackages = giftPackageMeta.getGiftsInPackageData();
		// 动态创建gridView内子view并添加到对应gridView内
		for(String keyPac : (ArrayList<String>) onlinePackages.keys())
		{
			packageGift = (GiftInPackage)onlinePackages.get(keyPac);
			packageItem = createPackageItem(hostActivity, packageGift);
			// Each cell carries its click listener and the gift name, with null passed for the
			// remaining argument.
			giftItems.add(new GridPager.GridItem(packageItem
					, packageGift.getGift_name(), null));
		}
		
		return giftItems;
	}
	
	/**
	 * 创建用于表示分页视图中当前关联的分页指示器集合。
	 */
	protected ArrayList buildIndicators(final Activity hostActivity, int pageItemsCount, int sizePerPage)
	{
		// The indicator count comes from StringUtils.pageCount, given the same item count and page
		// size that splitIntoPages uses.
		int indicatorCount = StringUtils.pageCount(pageItemsCount, sizePerPage);
		// 构建相应个数的分页指示器
		ArrayList indiators = new ArrayList();
		
		for (int i = 0; i < indicatorCount; i++)
		{
			indiators.add(new SimpleViewPager.DefaultPaggerIndicatorImageView(hostActivity)
			{
				@Override
				public void setIndicatorSelected(boolean selected)
				{
					// Each indicator picks its icon from whether its page is the one shown.
					setImageResource(selected ? R.drawable.chatting_morefunc_pager_indicator_selected_icon
							: R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
				}
			});
		}
		
		return indiators;
	}
	
	/**
	 * 对已经构建好的表示子内容的对象集合做分组（即分页），使每个分页视图中的子内容个数为（小于等于）指定的个数。
	 * 更多有关子内容 {@link GridPager} 类。
	 */
	protected ArrayList splitIntoPages(final Activity hostActivity, ArrayList pageItems, int sizePerPage)
	{
		ArrayList resultPages = new ArrayList();

		ArrayList pagerItems = null;
		// For example, 10 cells with size 8: i=0 opens a page, i=8 flushes cells 0 to 7 and opens
		// a second page, and i=9, the last one, flushes cells 8 and 9, giving 2 pages. Empty input
		// gives an empty list, and a size of 0 makes the modulo throw ArithmeticException.
		for (int i = 0; i < pageItems.size(); i++)
		{
			if (i % sizePerPage == 0)
			{
				if(pagerItems != null)
					resultPages.add(createPageAdapter(hostActivity, pagerItems));
				pagerItems = new ArrayList();
			}
			pagerItems.add((GridPager.GridItem)pageItems.get(i));

			// 最后一个 page
			if (i == pageItems.size() - 1)
			{
				resultPages.add(createPageAdapter(hostActivity, pagerItems));
			}
		}
		
		return resultPages;
	}
	
	/**
	 * 刷新当前界面中的礼物数量信息。
	 * 
	 * @param newCount 要显示的礼物数量信息
	 */
	public void refreshGiftCount(int newCount)
	{
		// The subclass hook runs before the views are toggled. Both ids below must exist under
		// rootView, or the setVisibility calls fail.
		this.onGiftQuantityChanged(newCount);
		
		View rlView = rootView.findViewById(R.id.chatting_gift_package_viewpager_rl);
		View llView = rootView.findViewById(R.id.chatting_gift_package_null_ll);
		
		// Any total above 0 shows the pager. A total of 0 or less shows the empty panel instead.
		if(newCount > 0)
		{
			rlView.setVisibility(View.VISIBLE);
			llView.setVisibility(View.GONE);
		}
		else
		{
			rlView.setVisibility(View.GONE);
			llView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 将背包中的礼物加载到分页视图中显示。
	 * 
	 * @param hostActivity 宿主Activity
	 * @param giftPackageMeta 背包礼物数据
	 */
	public void loadPackageGifts(final Activity hostActivity, GiftInPackageMeta giftPackageMeta)
	{
		ArrayList giftItems = buildGiftItems(hostActivity, giftPackageMeta);
		// 将子内容集切分成多页，每页最多8个
		final ArrayList pagerItems = splitIntoPages(hostActivity, giftItems, 8);
		// The indicators are sized from the cell count, not from the size of the page list just
		// built.
		final ArrayList pagerIndicators = buildIndicators(hostActivity, giftItems.size(), 8);

		//  构建的分页及其指示标识分别设置到相应的分页容器中完成视图化
		setPages(pagerItems, pagerIndicators);
		
		// 更新界面上礼物数量
		refreshGiftCount(getAllGiftsQuantity());
	}

	private Observer receivedGiftObserver = new Observer()
	{
		@Override
		public void update(Observable o, Object arg)
		{
			// arg must be an Object[] with a name string at 0, which is not used, and a
			// GiftInPackageMeta at 1. Any other shape throws.
			Object[] args = (Object[])arg;
			String onlineGiftPackageName = (String)args[0];
			GiftInPackageMeta giftPackageMeta = (GiftInPackageMeta)args[1];

			// 将收到的背包礼物显示到界面上
			loadPackageGifts(activity, giftPackageMeta);
		}
	};
	
	/**
	 * 构造器。通过已知宿主Activity 和子内容容器资源id 等，初始化得到对象。
	 *
	 * @param act 宿主Activity
	 */
	public GiftPackagePager(Activity act)
	{
		// 绑定内容视图布局
		super(act, R.layout.chatting_gift_package_viewpager
				, R.id.chatting_gift_package_viewpager_layoutBottom
				, R.id.chatting_gift_package_viewpager_viewPager);

		// This is set after super returns, so the superclass constructor cannot see it.
		this.activity = act;
	}

	private class GiftPackageAdapter extends GridPager.GridAdapter
	{
		/**
		 * Sums the quantity of every non-null cell on this page, for example cells with 3 and 5
		 * give 8. Each cell's data must be a GiftInPackage.
		 */
		public int getTotalQuantity()
		{
			int totalQuantity = 0;

			if(items != null)
			{
				for(GridPager.GridItem item : items)
				{
					if(item != null)
						totalQuantity += ((GiftInPackage)item.getData()).getQuantity();
				}
			}

			return totalQuantity;
		}

		public GiftPackageAdapter(Activity act, int gridItemLayoutId, int gridItemNameViewId, int gridItemImageViewId)
		{
			super(act, gridItemLayoutId, gridItemNameViewId, gridItemImageViewId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean firstLoad = (convertView == null);
			GiftInPackage gip = (GiftInPackage)items.get(position).getData();

			if(firstLoad)
			{
				convertView = inflater.inflate(layoutId, null);
			}

			TextView nameView = (TextView)convertView.findViewById(nameViewId);
			ImageView imageView = (ImageView)convertView.findViewById(imageViewId);
			TextView priceView = (TextView)convertView.findViewById(R.id.chatting_gift_package_gridview_item_priceView);
			TextView countView = (TextView)convertView.findViewById(R.id.chatting_gift_package_gridview_item_countView);

			nameView.setText(gip.getGift_name());
			GiftsMeta.showGiftDrawable(context, imageView, gip.getRes_drawable_id());
			// Price and quantity are shown as plain numbers, with no unit or formatting.
			priceView.setText(String.valueOf(gip.getPrice()));
			countView.setText(String.valueOf(gip.getQuantity()));

			return convertView;
		}
	}

	/** 所有分页中礼物数量的总和 */
	public int getAllGiftsQuantity()
	{
		int totalQuantity = 0;

		// Assumes every view is a GridPager whose adapter is a GiftPackageAdapter, which holds for
		// pages made by createPageAdapter. Any other view makes the casts throw.
		for(View view : this.getViews())
		{
			GridPager gpager = ((GridPager)view);
			totalQuantity += ((GiftPackageAdapter)gpager.getGridViewAdapter()).getTotalQuantity();
		}

		return totalQuantity;
	}

	public Observer getReceivedGiftObserverForGiftToolsUI()
	{
		return receivedGiftObserver;
	}
}
