/*
 * Shows the gift bag, and in a friend's chat also the catalogue, in a full-width popup. Call init
 * before loadData: only init creates packagePager, which the bag load writes into, and
 * forgetPager, without which the catalogue is not loaded. loadData starts two independent
 * background loads. The catalogue goes to the asking pager, and the bag, parsed from
 * queryGiftsByUser, goes to the package pager. Sending a bag gift calls REST sendGift, then sends
 * an IM message, then runs loadData again so the quantities update.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackage;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GiftProcessResult;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.Observable;
import java.util.Observer;

import app.chat.forward.MessageSender;

/**
 * The gift panel: the user's bag (queryGiftsByUser) and, in a friend's chat, the catalogue to ask
 * the friend for a gift (IM type 4). In a friend's chat a tap on a bag gift sends it (REST sendGift,
 * then IM type 3); without a friend it opens that gift's record. packageOnly shows the bag alone.
 */
public class GiftPanelUtils extends PopupWindow
{
	protected final Activity activity;
	protected final String friendUid;
	private final boolean packageOnly;
	private GiftPackagePager packagePager;
	private GiftForgetPager forgetPager;
	private TextView countView;

	public GiftPanelUtils(boolean packageOnly, Activity activity, String friendUid)
	{
		super(activity);
		this.packageOnly = packageOnly;
		this.activity = activity;
		this.friendUid = friendUid;
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// With a background drawable set and outside touch enabled, a touch outside the popup
		// dismisses it.
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
	}

	/** Builds the panel's views once. */
	public void init()
	{
		// A second call keeps the existing views and pagers instead of inflating new ones.
		if (getContentView() != null && packagePager != null)
			return;
		View root = LayoutInflater.from(activity).inflate(R.layout.chatting_gift_panel, null);
		countView = root.findViewById(R.id.chatting_gift_panel_count);
		packagePager = new GiftPackagePager(activity)
		{
			@Override
			protected void onGiftQuantityChanged(int newCount)
			{
				// The count text is the string resource formatted with the pager's new count.
				countView.setText(activity.getString(R.string.chatting_gift_panel_count, newCount));
			}

			@Override
			protected void onGiftClicked(GiftInPackage gip)
			{
				// Without a friend, a tap falls back to the pager's own behaviour. With a friend,
				// a null gift does nothing.
				if (friendUid == null)
					super.onGiftClicked(gip);
				else if (gip != null)
					sendToFriend(gip);
			}
		};
		((ViewGroup) root.findViewById(R.id.chatting_gift_panel_package)).addView(packagePager);
		View forgetHolder = root.findViewById(R.id.chatting_gift_panel_forget);
		// The asking pager exists only in a friend's chat when packageOnly is false. In every
		// other case forgetPager stays null and loadData skips the catalogue.
		if (packageOnly || friendUid == null)
			forgetHolder.setVisibility(View.GONE);
		else
		{
			forgetPager = new GiftForgetPager(activity, friendUid);
			((ViewGroup) forgetHolder).addView(forgetPager);
		}
		setContentView(root);
	}

	/** Loads the catalogue (for asking) and the user's bag. */
	public void loadData()
	{
		if (forgetPager != null)
		{
			// getGiftsMeta(false) keeps the loaded flag, so the catalogue is read from assets only
			// on the first load.
			new GiftManager.GiftsLoadTask(activity).setShowProgress(false).execute(
					GiftManager.getInstance().getGiftsMeta(false), new Observer()
					{
						@Override
						public void update(Observable o, Object arg)
						{
							forgetPager.loadGifts(((GiftsMeta) arg).getGifts());
						}
					});
		}
		final String myUid = myUid();
		// Without a current user the bag is not loaded, although the catalogue load above has
		// already started.
		if (myUid == null)
			return;
		new AsyncLoadTask(activity, false)
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				return HttpRestHelper.queryGiftsByUser(myUid);
			}

			@Override
			protected void onResult(Object result)
			{
				// A null result parses to an empty bag.
				packagePager.loadPackageGifts(activity, GiftInPackageMeta.parse((String) result));
			}
		}.execute();
	}

	/** A purchase screen (request 1003) came back: the bag may have changed. */
	public void onPayResult()
	{
		loadData();
	}

	public void release()
	{
		if (isShowing())
			dismiss();
	}

	private void sendToFriend(final GiftInPackage gip)
	{
		final String myUid = myUid();
		if (myUid == null)
			return;
		new AsyncLoadTask(activity, true)
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				return HttpRestHelper.sendGift(myUid, friendUid, gip.getGift_ident());
			}

			@Override
			protected void onResult(Object result)
			{
				GiftProcessResult processResult = HttpRestHelper.parseGiftProcessResult((String) result);
				// On a null or unsuccessful result the user sees a toast. No IM message is sent
				// and the bag is not reloaded.
				if (processResult == null || !processResult.isSuccess())
				{
					Toast.makeText(activity, R.string.chatting_gift_send_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				// The IM message follows only a successful REST call, and the bag is then reloaded
				// to show the reduced quantity.
				MessageSender.sendGiftSend(activity, friendUid, gip.getGift_ident(), null);
				loadData();
			}
		}.execute();
	}

	private String myUid()
	{
		UserEntity currentUser = MyApplication.getApplication(activity).getCoreManager().getCurrentUser();
		return currentUser == null ? null : currentUser.getUser_uid();
	}
}
