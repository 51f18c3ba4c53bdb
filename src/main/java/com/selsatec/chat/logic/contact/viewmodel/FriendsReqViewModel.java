package com.selsatec.chat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;

import java.util.Observable;
import java.util.Observer;

public class FriendsReqViewModel extends ViewModel {
	private static final String tag = "FriendsReqViewModel";

	// 好友请求角标变化时
	private MutableLiveData unreadLiveData = null;
	private Observer unreadObserver = null;

	public FriendsReqViewModel() {
		super();
		this.initLiveData();
	}

	private void initLiveData() {
		Log.i(tag, "@@@@5【FriendsReqModel】initLiveData被调用了！");

		if(this.unreadLiveData == null)
			this.unreadLiveData = new MutableLiveData();

		// 数据有变动时需要通知观察者（为此需要注册全局观察者并在对应的回调方法中发通知）
		if(this.unreadObserver == null) {
			// Held as one instance so that the exact same observer object can be removed in
			// onCleared.
			unreadObserver = (o, arg) -> onUnreadCountChanged(o, arg);

			// The app-wide manager keeps this observer, and through the lambda keeps this view
			// model, until onCleared removes it.
			MyApplication.getInstance().getCoreManager().getFriendRequestManager().addObserver(this.unreadObserver);

			Log.i(tag, "@@@@5【FriendsReqModel】initLiveData中.addObserver(this.unreadCountChangedObserver)！");
		}
	}

	private void onUnreadCountChanged(Observable o, Object arg) {
		int unreadCount = 0;
		// A null argument counts as zero unread. A non-null value must be an Integer, or the cast
		// throws.
		if (arg != null) {
			unreadCount = (int) arg;
		}

		Log.i(tag, "@@@@5【FriendsReqModel】好友请求数有变动（unreadCount="+unreadCount+"），马上通过postValue通知ui！");
		// postValue may be called from any thread. Observers receive the value on the main thread.
		unreadLiveData.postValue(unreadCount);
	}

	/**
	 * 返回好友请求数未读数。
	 */
	public int getUnreadCount(){
		// Reads the count directly from the manager, independent of any change notification.
		return MyApplication.getInstance().getCoreManager().getFriendRequestManager().getCount();
	}

	public MutableLiveData getUnreadLiveData() {
		return unreadLiveData;
	}

	/**
	 * 重新加载好友请求未读数
	 */
	public void reloadUnreadCountData() {
		Log.i(tag, "@@@@【FriendsReqViewModel】" + "reloadUnreadCountData正在被调用。。。。");

		int unreadCount = getUnreadCount();
		if(unreadLiveData != null) {
			// Pushes the current count even if it has not changed, so observers get a fresh value
			// on demand.
			unreadLiveData.postValue(unreadCount);
		}
	}

	/* ------------------------------------- 生命周期回调方法 >>> START ------------------------------------- */

	@Override
	protected void onCleared() {
		super.onCleared();

		Log.i(tag, "@@@@5【FriendsReqModel】onCleared被调用了！");
		if(this.unreadObserver != null) {
			MyApplication.getInstance().getCoreManager().getFriendRequestManager().removeObserver(this.unreadObserver);
		}
	}

	/* ------------------------------------- 生命周期回调方法 <<< END ------------------------------------- */
}
