package com.selsatec.chat.logic.main.loginimpl;

import android.app.Activity;

import com.selsatec.android.widget.PrivateChatStore;
import com.selsatec.chat.R;

/**
 * 连接服务器的小进度提示框。
 */
public class ConnectServerDialog extends PrivateChatStore {

	private static ConnectServerDialog instance = null;
	private static Activity owner = null;
	/**
	 * A non-null activity gets the existing instance back only if that instance was built for
	 * the same activity; otherwise a new instance is built for it.
	 */
	public static ConnectServerDialog getInstance(Activity activity) {
		if(activity != null && (instance == null || owner != activity)) {
			instance = new ConnectServerDialog(activity);
			owner = activity;
		}
		return instance;
	}

	private ConnectServerDialog(Activity activity) {
		super(activity, activity.getString(R.string.login_form_connect_chat_server), 6000);
	}
}
