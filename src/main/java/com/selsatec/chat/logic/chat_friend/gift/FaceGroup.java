package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;

/**
 * The gift panel as the contacts tab shows it (the code's "gift animation view"): the same panel
 * as GiftPanelUtils, loaded again each time it is about to show.
 */
public class FaceGroup extends GiftPanelUtils
{
	public FaceGroup(boolean packageOnly, Activity activity, String friendUid)
	{
		super(packageOnly, activity, friendUid);
	}

	public void prepareShow()
	{
		loadData();
	}

	public void onRequestResult()
	{
		onPayResult();
	}
}
