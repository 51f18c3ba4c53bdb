/*
 * Runs the join screen's three network calls off the main thread: group details, the sharer's
 * profile, and the join request. Each result goes to the UI through its own LiveData. Each channel
 * has a request method that queues a background task, a private loader that calls HttpRestHelper
 * and posts the DataFromServer, and a getter the activity observes. An AtomicInteger per channel
 * drops a request while another of the same kind is queued but not yet started, and the three
 * channels do not affect each other.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.ThreadUtils2;

public class JoinGroupViewModel extends ViewModel {
    private static final String TAG = "JoinGroupViewModel";

    private MutableLiveData groupInfoData = null;
    /**
     * Is 1 from the moment requestGroupInfo queues a task until that task starts, and 0 otherwise.
     */
    private final AtomicInteger groupInfoTaskCount = new AtomicInteger(0);

    private MutableLiveData sharedByUserData = null;
    private final AtomicInteger sharedByUserTaskCount = new AtomicInteger(0);

    private MutableLiveData joinResultData = null;
    private final AtomicInteger joinTaskCount = new AtomicInteger(0);

    public JoinGroupViewModel() {
        initLiveData();
    }

    private void initLiveData() {
        Log.i(TAG, "@@@@【" + TAG + "】initLiveData被调用了！");
        if (groupInfoData == null) {
            groupInfoData = new MutableLiveData<DataFromServer>();
        }

        if (sharedByUserData == null) {
            sharedByUserData = new MutableLiveData<DataFromServer>();
        }

        if (joinResultData == null) {
            joinResultData = new MutableLiveData<DataFromServer>();
        }
    }

    private void loadGroupInfo(String gid) {
        final long startTimestamp = System.currentTimeMillis();
        // Decremented before the HTTP call, so a new request may be queued while this one is still
        // waiting on the network.
        this.groupInfoTaskCount.decrementAndGet();

        DataFromServer dataFromServer = HttpRestHelper.queryGroupInfo(gid, null);

        if (this.groupInfoData != null) {
            // postValue is used because this runs on a background thread; LiveData delivers the
            // value on the main thread.
            this.groupInfoData.postValue(dataFromServer);
            Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo完成，耗时：" + (System.currentTimeMillis() - startTimestamp) + "ms");
        }

    }

    private void loadSharedByUserInfo(String uid) {
        final long startTimestamp = System.currentTimeMillis();
        this.sharedByUserTaskCount.decrementAndGet();

        DataFromServer dataFromServer = HttpRestHelper.queryFriendInfo(false, null, uid);

        if (this.sharedByUserData != null) {
            this.sharedByUserData.postValue(dataFromServer);
            Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo完成，耗时：" + (System.currentTimeMillis() - startTimestamp) + "ms");
        }

    }

    private void submitJoinGroup(String gid, int joinBy, String sharedByUid, String sharedByName) {
        final long startTimestamp = System.currentTimeMillis();
        this.joinTaskCount.decrementAndGet();

        UserEntity member = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        // Without a local user no request is sent; a default failed result is posted so the
        // activity still receives an outcome and dismisses its progress.
        if (member == null) {
            if (this.joinResultData != null) {
                this.joinResultData.postValue(DataFromServer.createDefaultFailed());
            }
            return;
        }

        // The members list holds one entry, itself a list of the group id, the local uid and the
        // local nickname, in that order.
        ArrayList addMembers = new ArrayList<>();
        ArrayList user = new ArrayList<>();
        user.add(gid);
        user.add(member.getUser_uid());
        user.add(member.getNickname());
        addMembers.add(user);
        // joinBy 0 is sent as source "1", and any other value as "2".
        int srcFrom = joinBy == 0 ? 1 : 2;
        DataFromServer dataFromServer = HttpRestHelper.inviteGroupMembers(String.valueOf(srcFrom)
                , sharedByUid, sharedByName, gid, addMembers);

        if (this.joinResultData != null) {
            this.joinResultData.postValue(dataFromServer);
            Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup完成，耗时：" + (System.currentTimeMillis() - startTimestamp) + "ms");
        }
    }

    public MutableLiveData getGroupInfoData() {
        return this.groupInfoData;
    }

    public MutableLiveData getJoinResultData() {
        return this.joinResultData;
    }

    public MutableLiveData getSharedByUserData() {
        return this.sharedByUserData;
    }

    public void requestGroupInfo(String gid) {
        Log.i(TAG, "@@@@【" + TAG + "】loadGroupInfo。。。。");
        if (this.groupInfoTaskCount.get() > 0) return;
        this.groupInfoTaskCount.incrementAndGet();
        ThreadUtils2.runInBackground(() -> loadGroupInfo(gid));
    }

    public void requestSharedByUserInfo(String uid) {
        Log.i(TAG, "@@@@【" + TAG + "】loadSharedByUserInfo。。。。");
        if (this.sharedByUserTaskCount.get() > 0) return;
        this.sharedByUserTaskCount.incrementAndGet();
        ThreadUtils2.runInBackground(() -> loadSharedByUserInfo(uid));
    }

    /**
     * Arguments arrive as gid, sharedByUid, sharedByName, joinBy and are passed to submitJoinGroup
     * in the order gid, joinBy, sharedByUid, sharedByName. A second tap before the first task
     * starts is ignored.
     */
    public void requestJoinGroup(String gid, String sharedByUid, String sharedByName, int joinBy) {
        Log.i(TAG, "@@@@【" + TAG + "】submitJoinGroup。。。。");
        if (this.joinTaskCount.get() > 0) return;
        this.joinTaskCount.incrementAndGet();
        ThreadUtils2.runInBackground(() -> submitJoinGroup(gid, joinBy, sharedByUid, sharedByName));
    }
}
