/*
 * Hosts the block list screen: it sets the layout, shows a titled bar with a back button, and
 * places a BlockListFragment in the content container.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

public class BlockListActivity extends ActivityRoot {
	private BlockListFragment fragment = null;

	@Override
	protected void initDataFromIntent() {
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.blocklist_titleBar;
		setContentView(R.layout.blocklist_activity);

		setTitle(getString(R.string.general_block_list));
		getTitleBar().setLeftBackButtonVisible(true);//设置显示返回按钮

		fragment = new BlockListFragment();
        // Replace, not add, so the container holds only this one fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();
	}
}
