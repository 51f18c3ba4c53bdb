/*
 * Splits a list of catalogue gifts into grid pages of 8 and shows them in a view pager with one
 * indicator per page. loadGifts replaces the whole list and removeGift drops one gift; both
 * rebuild every page. Subclasses provide the page adapter and decide what a tap on a gift does.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;

import com.selsatec.android.widget.GridPager;
import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;

import java.util.ArrayList;

import app.util.StringUtils;

/**
 * Pages of catalogue gifts, 8 a page, for a friend; a tap hands the gift to requestForgetGift.
 */
public abstract class GiftPagerBase extends SimpleViewPager
{
	protected Activity activity;
	protected String friendUid;
	/**
	 * The pager keeps its own copy of the gifts, so a later change to the list passed to loadGifts
	 * does not affect it.
	 */
	private final ArrayList<Gift> gifts = new ArrayList<Gift>();

	public GiftPagerBase(Activity act, String friendUid, int layoutId, int indicatorLayoutId, int viewPagerId)
	{
		super(act, layoutId, indicatorLayoutId, viewPagerId);
		this.activity = act;
		this.friendUid = friendUid;
	}

	protected abstract void requestForgetGift(Gift gift);

	protected abstract GridPager createPageAdapter(Activity activity, ArrayList pagesItem);

	public void loadGifts(ArrayList<Gift> all)
	{
		gifts.clear();
		gifts.addAll(all);
		refreshPages();
	}

	protected void removeGift(Gift gift)
	{
		// Gift defines no equals, so only the same instance is removed.
		gifts.remove(gift);
		refreshPages();
	}

	private void refreshPages()
	{
		ArrayList pages = new ArrayList();
		ArrayList indicators = new ArrayList();
		ArrayList pageItems = null;
		for (int i = 0; i < gifts.size(); i++)
		{
			// A new page starts at every multiple of 8. For example, 19 gifts give pages of 8, 8
			// and 3.
			if (i % 8 == 0)
			{
				pageItems = new ArrayList();
				pages.add(pageItems);
			}
			Gift gift = gifts.get(i);
			pageItems.add(new GridPager.GridItem(new GridPager.GridItemListener(gift)
			{
				@Override
				public void onItemClick(Object data)
				{
					// The listener receives the gift it was built with and passes it to the
					// subclass.
					requestForgetGift((Gift) data);
				}
			}, gift.getGift_name(), null));
		}
		for (int i = 0; i < pages.size(); i++)
		{
			// Each page's item list is replaced in place by the adapter built for it.
			pages.set(i, createPageAdapter(activity, (ArrayList) pages.get(i)));
		}
		// The number of indicators comes from StringUtils.pageCount on the gift count, not from
		// the number of pages built above.
		for (int i = 0; i < StringUtils.pageCount(gifts.size(), 8); i++)
		{
			indicators.add(new SimpleViewPager.DefaultPaggerIndicatorImageView(activity));
		}
		setPages(pages, indicators);
	}
}
