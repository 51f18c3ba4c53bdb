/*
 * Hosts the "more" screen: it sets the layout and title, sets interceptBack and hides the title
 * bar's back button, places a new MyFragment in contentLayout, and creates and refreshes a
 * WalletTitleBarController on this activity.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

import titlebar.WalletTitleBarController;

public class MyActivity extends ActivityRoot {

	private MyFragment fragment = null;

	private WalletTitleBarController tabHelper = null;

	@Override
	protected void onInitData(Bundle savedInstanceState) {

		titleBarId = R.id.main_my_titleBar;

		this.setContentView(R.layout.main_my_activity);

		this.setTitle(R.string.portal_activity_more);

		// hide the back button
		this.interceptBack = true;
		this.getTitleBar().setLeftBackButtonVisible(false);

		fragment = new MyFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

		tabHelper = new WalletTitleBarController(this);
		tabHelper.refresh();
	}

}
