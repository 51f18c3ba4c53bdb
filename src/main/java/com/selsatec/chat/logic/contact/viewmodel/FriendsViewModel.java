package com.selsatec.chat.logic.contact.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.chat.forward.PresenceObserver;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.ThreadUtils2;

import friend.FriendItemValue;

/***
 好友列表（联系人）的MVVM模型。
 */
public class FriendsViewModel extends ViewModel {
	private static final String tag = "FriendsViewModel";

	// 仅局部变化时：每个item带个用户在线状态指示
	private MutableLiveData changeLiveData = null;
	private Observer liveStatusObserver = null;
	// 全局数据有变动时
	private MutableLiveData friendListLiveData = null;
	private Observer rosterObserver = null;

	// 正在进行中的重新加载次数，用于避免重复加载
	private final AtomicInteger reloadingCount = new AtomicInteger(0);

	public FriendsViewModel() {
		super();
		this.initLiveData();
	}

	private void initLiveData() {
		Log.i(tag, "@@@@【FriendsViewModel】initLiveData被调用了！");

		if(this.friendListLiveData == null)
			this.friendListLiveData = new MutableLiveData();

		if(this.changeLiveData == null)
			this.changeLiveData = new MutableLiveData();

		if(this.liveStatusObserver == null) {
			// Presence changes post only the second value to changeLiveData. They are a partial
			// change signal and never rebuild the friend list.
			liveStatusObserver = new PresenceObserver() {
				@Override
				protected void onOnline(String uid, String status) {
					Log.i(tag, "@@@@【FriendsViewModel】" + uid + "上线了->，马上通过postValue通知ui！");
					changeLiveData.postValue(status);
				}

				@Override
				protected void onOffline(String uid, String status) {
					Log.i(tag, "@@@@【FriendsViewModel】" + uid + "下线了<-，马上通过postValue通知ui！");
					changeLiveData.postValue(status);
				}
			};

			UserEntity.addLiveStatusChangeObs(this.liveStatusObserver);

			Log.i(tag, "@@@@【FriendsViewModel】initLiveData中.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs)！");
		}

		// 数据有变动时需要通知观察者（为此需要注册全局观察者并在对应的回调方法中发通知）
		if(this.rosterObserver == null) {
			// Held as one instance so that the same observer can be detached from the cache list
			// in onCleared.
			rosterObserver = (o, arg) -> onRosterChanged(o, arg);

			MyApplication.getInstance().getCoreManager().getFriendCache().getFriendList(null, false).addObserver(rosterObserver);

			Log.i(tag, "@@@@【FriendsViewModel】initLiveData中..getRosterData().addObserver(this.listDatasObserver)！");
		}
	}

	/**
	 * 缓存中已发生数据变化时的回调。
	 *
	 * @param o
	 * @param arg
	 */
	private void onRosterChanged(Observable o, Object arg) {
		// Add events start an asynchronous full reload. Remove and clear rebuild the list on the
		// calling thread. Every other event, or a null argument, is posted as a partial change.
		Object data = null;
		if (arg != null) {
			ArrayListObservable.UpdateEvent event = ((ArrayListObservable.UpdateEvent)arg);
			if (event.getType() == ArrayListObservable.UpdateTypeToObserver.add) {
				Log.i(tag, "@@@@【FriendsViewModel】全局数据模型中已add了一条数据，马上reloadFriendsData(..)！");

				reloadFriendsData();

				return;
			}
			if (event.getType() == ArrayListObservable.UpdateTypeToObserver.remove
				|| event.getType() == ArrayListObservable.UpdateTypeToObserver.clear) {
				Log.i(tag, "@@@@【FriendsViewModel】全局数据模型中已remove/clear，立即同步刷新列表！");

				ArrayList users = null;
				// Copying into a new ArrayList keeps the posted list separate from the cache's own
				// list. A null item list passes null to fromUserList.
				ArrayList items = MyApplication.getInstance().getCoreManager().getFriendCache().getFriendList(null, false).getItems();
				if (items != null) {
					users = new ArrayList<>(items);
				}
				if(friendListLiveData != null) {
					friendListLiveData.postValue(FriendItemValue.fromUserList(users));
				}

				return;
			}
			data = event;
		}

		Log.i(tag, "@@@@【FriendsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");

		changeLiveData.postValue(data);
	}

	private void reloadContact() {
		long stime = System.currentTimeMillis();

		FriendCache friendCache = MyApplication.getInstance().getCoreManager().getFriendCache();

		ArrayList users = null;
		ArrayList items = friendCache.getFriendList(null, false).getItems();
		if (items != null) {
			// Shallow copy for the same reason: later changes to the cache list do not alter the
			// list that was posted.
			users = (ArrayList) items.clone();
		}

		if(friendListLiveData != null) {
			friendListLiveData.postValue(FriendItemValue.fromUserList(users));
		}

		long etime = System.currentTimeMillis() - stime;

		Log.i(tag, "@@@@【FriendsViewModel】reloadContact完成，耗时：" + etime + "ms");
	}

	public MutableLiveData getChangeLiveData() {
		return changeLiveData;
	}

	public MutableLiveData getFriendListLiveData() {
		return friendListLiveData;
	}

	/**
	 * 重新加载好友
	 */
	public void reloadFriendsData() {
		Log.i(tag, "@@@@【FriendsViewModel】" + "reloadFriendsData正在被调用。。。。");

		// A request that arrives while a reload runs is counted, and the running task reloads again for it.
		if(reloadingCount.getAndIncrement() > 0)
			return;

		// Copying and building the list run off the calling thread. Results reach the UI through
		// postValue.
		ThreadUtils2.execute(() ->  {
				do {
					reloadContact();
				// Decremented only after posting, in the same step as the check, which lets
				// reloadFriendsData start new reloads again.
				} while (reloadingCount.decrementAndGet() > 0);
		});
	}

	/* ------------------------------------- 生命周期回调方法 >>> START ------------------------------------- */

	@Override
	protected void onCleared() {
		super.onCleared();

		Log.i(tag, "@@@@【FriendsViewModel】onCleared被调用了！");
		// Both observers sit on long-lived global objects. Removing them here keeps them from
		// holding this view model after it is cleared.
		UserEntity.removeLiveStatusChangeObs(this.liveStatusObserver);

		if(this.rosterObserver != null) {
			MyApplication.getInstance().getCoreManager().getFriendCache().getFriendList(null, false).removeObserver(this.rosterObserver);
		}
	}

	/* ------------------------------------- 生命周期回调方法 <<< END ------------------------------------- */
}
