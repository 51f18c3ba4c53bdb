package com.selsatec.chat.logic.main.loginimpl;

import android.app.Activity;

import com.selsatec.android.widget.PrivateChatStore;
import com.selsatec.chat.R;

/**
 * 连接服务器的小进度提示框。
 */
public class ConnectServerDialog extends PrivateChatStore {

	private static ConnectServerDialog instance = null;
	/**
	 * A non-null activity gets the existing instance back, even if that instance was built for
	 * another activity.
	 */
	public static ConnectServerDialog getInstance(Activity activity) {
		if(instance == null || activity == null) {
			instance = new ConnectServerDialog(activity);
		}
		return instance;
	}

	private ConnectServerDialog(Activity activity) {
		super(activity, activity.getString(R.string.login_form_connect_chat_server), 6000);
	}
}
