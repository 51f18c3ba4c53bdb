/*
 * Turns app-wide observables into LiveData for the notifications screen. The constructor creates
 * the LiveData holders and registers observers for the alarm list, the latest alarm, the badge and
 * user presence. Each callback posts to its LiveData, so updates may come from any thread. The
 * alarms and badge LiveData carry no value and only tell the UI to read the data again, while the
 * unread count is fetched on request in the background. onCleared removes or clears each of the
 * four registrations.
 */
package com.selsatec.chat.logic.alarm.impl;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.alarm.AlarmMessageDto;
import app.chat.forward.PresenceObserver;
import app.util.ThreadUtils2;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通知列表的ViewModel
 * 负责管理通知列表的数据和业务逻辑
 */
public class AlarmsViewModel extends ViewModel {
    private static final String TAG = "AlarmsViewModel";

    // LiveData用于通知UI更新
    private MutableLiveData<Void> alarmsLiveData = null;
    /**
     * This is filled only by loadUnreadCount, after requestUnreadCount has been called.
     */
    private MutableLiveData<Integer> unreadCountLiveData = null;
    /**
     * Holds the object that the latest-alarm observable passes as its argument.
     */
    private MutableLiveData<AlarmMessageDto> latestAlarmLiveData = null;
    /**
     * Online and offline changes post the same kind of value, the info string, so this value alone
     * does not tell the UI which way a user changed.
     */
    private MutableLiveData<String> friendStatusLiveData = null;
    // 徽标更新LiveData
    private MutableLiveData<Void> badgeLiveData = null;

    // 观察者
    private Observer alarmsObserver = null;
    /**
     * Kept in a field so that onCleared can remove the same instance it registered.
     */
    private Observer friendLiveStatusChangeObs = null;

    private final AtomicInteger pendingLoadCount = new AtomicInteger(0);
    private final AtomicInteger pendingRefreshCount = new AtomicInteger(0);

    // 无参构造函数

    public AlarmsViewModel() {
        // Registration starts here, so every new instance subscribes at once, even before the UI
        // observes any LiveData.
        initLiveData();
        // 注意：观察者在initLiveData中注册
    }

    /**
     * 初始化LiveData并注册观察者
     */
    private void initLiveData() {
        Log.i(TAG,"@@@@3【AlarmsViewModel】initLiveData被调用了！");
        //订阅上下线实时更新
        if (friendStatusLiveData == null) {
            friendStatusLiveData = new MutableLiveData<>();
        }
        // 监听好友在线状态变化
        if (friendLiveStatusChangeObs == null){
            // Both presence callbacks use postValue, which can be called from a background thread.
            // Several posts made before the main thread runs are merged, and only the last value
            // reaches observers.
            friendLiveStatusChangeObs = new PresenceObserver() {
                @Override
                protected void onOffline(String userId, String info) {
                    Log.i(TAG,"@@@@【FriendsViewModel】"+userId+"下线了<-，马上通过postValue通知ui！");
                    friendStatusLiveData.postValue(info);
                }

                @Override
                protected void onOnline(String userId, String info) {
                    Log.i(TAG,"@@@@【FriendsViewModel】"+userId+"上线了->，马上通过postValue通知ui！");
                    friendStatusLiveData.postValue(info);
                }
            };
            // This registration is static on UserEntity and is paired with
            // removeLiveStatusChangeObs in onCleared.
            UserEntity.addLiveStatusChangeObs(friendLiveStatusChangeObs);
            Log.i(TAG,"@@@@【FriendsViewModel】initLiveData中.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs)！");
        }

        if (alarmsLiveData == null) {
            alarmsLiveData = new MutableLiveData<>();
        }
        if (unreadCountLiveData == null) {
            unreadCountLiveData = new MutableLiveData<>();
        }
        if (latestAlarmLiveData == null) {
            latestAlarmLiveData = new MutableLiveData<>();
        }
        // 初始化徽标更新LiveData
        if (badgeLiveData == null) {
            badgeLiveData = new MutableLiveData<>();
        }
        
        // 监听通知列表变化
        alarmsObserver = this::onAlarmsChanged;
        MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarmsObservable().addObserver(alarmsObserver);
        //监听最新一条通知
        // setObserver keeps a single observer. A second instance replaces this one, and setting it
        // to null in onCleared removes whichever instance registered last.
        MyApplication.getInstance().getCoreManager().getAlarmsProvider().getLatestAlarmObservable().setObserver(this::onLatestAlarmChanged);
        // 监听徽标变化
        // Same single-slot rule as the latest-alarm observer.
        MyApplication.getInstance().getCoreManager().getBadgeProvider().setBadgeObserver(this::onBadgeChanged);
    }

    private void onAlarmsChanged(Observable observable, Object o) {
        // The null payload is only a signal: observers must read the alarm list again themselves.
        alarmsLiveData.postValue(null);
    }

    private void onLatestAlarmChanged(Observable observable, Object o) {
        // The argument must be an AlarmMessageDto. Any other type fails the cast and throws a
        // ClassCastException.
        latestAlarmLiveData.postValue((AlarmMessageDto) o);
    }

    /**
     * 徽标变化观察者回调
     */
    private void onBadgeChanged(Observable observable, Object o) {
        // 徽标数据变化时，通知UI更新徽标显示
        badgeLiveData.postValue(null);
    }

    /**
     * 加载未读数量
     */
    private void loadUnreadCount(){
        // This runs on the thread used by ThreadUtils2.runAsync, which is why the count is
        // delivered with postValue rather than setValue.
        int count = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getUnreadCount();
        unreadCountLiveData.postValue(count);
    }
    // 暴露LiveData给UI层
    public MutableLiveData<Void> getAlarmsLiveData(){
        return alarmsLiveData;
    }

    public MutableLiveData<Integer> getUnreadCountLiveData(){
        return unreadCountLiveData;
    }

    public MutableLiveData<AlarmMessageDto> getLatestAlarmLiveData() {
        return latestAlarmLiveData;
    }

    public MutableLiveData<String>getFriendStatusLiveData(){
        return friendStatusLiveData;
    }
    
    // 获取徽标更新LiveData
    public MutableLiveData<Void> getBadgeLiveData() {
        return badgeLiveData;
    }

    /**
     * 加载通知数据
     */
    public void loadAlarmsData() {
        Log.i(TAG,"@@@@3【AlarmsViewModel】loadAlarmsData。。。。");
        // No data is fetched here. Observers receive the same refresh signal that a change to the
        // alarm list sends.
        alarmsLiveData.postValue(null);
    }

    /**
     * 请求未读计数
     */
    public void requestUnreadCount(){
        ThreadUtils2.runAsync(this::loadUnreadCount);
    }

    /**
     * 清理资源
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG,"@@@@3【AlarmsViewModel】onCleared被调用了！");
        // 清理观察者，防止内存泄漏
        UserEntity.removeLiveStatusChangeObs(friendLiveStatusChangeObs);
        // 清理徽标观察者
        MyApplication.getInstance().getCoreManager().getBadgeProvider().setBadgeObserver(null);
        ArrayListObservable obsAlarms = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarmsObservable();
        // alarmsObserver is set in the constructor, so the check mainly guards against the
        // provider returning no observable.
        if (obsAlarms != null && alarmsObserver != null) {
            obsAlarms.removeObserver(alarmsObserver);
        }
        MyApplication.getInstance().getCoreManager().getAlarmsProvider().getLatestAlarmObservable().setObserver(null);
    }
}
