/*
 * Builds the contact list screen. It sets up the layout and title, hides the back button and
 * places a FriendListFragment with its letter index turned on into contentLayout. It then hands
 * that fragment to a presenter and asks the presenter to refresh.
 */
package com.selsatec.chat.logic.contact;

import presenter.FriendListPresenter;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

public class FriendListActivity extends ActivityRoot {
	private FriendListPresenter presenter;
	private FriendListFragment fragment;

	public FriendListActivity() {
		presenter = null;
		fragment = null;
	}

	@Override
	protected void onInitData(Bundle bundle) {
		titleBarId = R.id.contact_list_activity_titleBar;
		setContentView(R.layout.contact_list_activity);
		this.setTitle(R.string.portal_activity_partner);
		super.interceptBack = true;
		(super.getTitleBar()).setLeftBackButtonVisible(false);
		// setShowLetterIndex returns the same fragment, so the flag is stored here before the
		// fragment has any view, and the fragment applies it when it builds its views.
		this.fragment = (new FriendListFragment()).setShowLetterIndex(true);
		this.getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, this.fragment).commit();
		this.presenter = new FriendListPresenter(this, this.fragment);
		this.presenter.refresh();
	}
}
