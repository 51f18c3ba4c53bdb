/*
 * Keeps a LiveData list of the user's groups for the UI, built from the shared groups provider
 * with live-location temporary groups removed. The constructor subscribes to the provider's
 * observable, and each change it reports posts null to groupsData. requestGroupsData builds and
 * posts the filtered list on a background thread. onCleared removes the subscription.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.ThreadUtils2;

public class GroupsViewModel extends ViewModel {
    private static final String TAG = "GroupsViewModel";

    private MutableLiveData groupsData = null;
    private Observer groupsObserver = null;
    /**
     * Guards against queuing a second load: it is 1 from requestGroupsData until loadGroupsData
     * starts, so a request made while a load is already running is not blocked.
     */
    private final AtomicInteger loadingCount = new AtomicInteger(0);

    public GroupsViewModel() {
        initLiveData();
    }

    private void initLiveData() {
        Log.i(TAG, "@@@@2【" + TAG + "】initLiveData被调用了！");
        if (groupsData == null) {
            groupsData = new MutableLiveData<List<GroupEntity>>();
        }

        this.groupsObserver = (o, arg) -> onGroupsChanged(o, arg);
        MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroups(null, false).addObserver(groupsObserver);
        Log.i(TAG, "@@@@2【" + TAG + "】initLiveData中..getGroupsListData().addObserver(this.listDatasObserver)！");
    }

    private void onGroupsChanged(Observable o, Object arg) {
        Log.i(TAG, "@@@@2【" + TAG + "】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
        // Posts null, not a list, on every provider change, so observers must accept a null value.
        groupsData.postValue(null);
    }

    private void loadGroupsData() {
        final long startTimestamp = System.currentTimeMillis();
        // Decremented as soon as the task starts, which lets requestGroupsData queue again before
        // this load finishes.
        this.loadingCount.decrementAndGet();

        List<GroupEntity> originalList = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroups(null, false).getItems();
        // Builds a new list, so the provider's own list is not the one posted; null entries are
        // dropped along with live-location groups.
        List<GroupEntity> list = new ArrayList<GroupEntity>(originalList != null ? originalList.size() : 0);
        if (originalList != null) {
            // 剔除定位共享群
            for (GroupEntity e : originalList) {
                if (e != null && !GroupEntity.isLiveLocationTempGroup(e)) {
                    list.add(e);
                }
            }
        }

        if (this.groupsData != null) {
            this.groupsData.postValue(list);
            Log.i(TAG, "@@@@2【" + TAG + "】loadGroupsData完成，耗时：" + (System.currentTimeMillis() - startTimestamp) + "ms");
        }

    }

    public MutableLiveData getGroupsData() {
        return this.groupsData;
    }

    public void requestGroupsData() {
        Log.i(TAG, "@@@@2【" + TAG + "】loadGroupsData。。。。");
        // For two calls in a row, the first sets the count to 1 and queues a load; the second sees
        // 1 and returns.
        if (this.loadingCount.get() > 0) return;
        this.loadingCount.incrementAndGet();
        ThreadUtils2.runInBackground(() -> loadGroupsData());
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Log.i(TAG, "@@@@2【" + TAG + "】onCleared被调用了！");
        if (this.groupsObserver != null) {
            MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroups(null, false).removeObserver(this.groupsObserver);
        }
    }
}
