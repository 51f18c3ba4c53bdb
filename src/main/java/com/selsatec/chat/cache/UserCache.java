/*
 * Keeps an in-memory friend list as an observable list of UserEntity objects, plus a uid-to-entity
 * map for lookups. Within this class, writes go through insertUser, setUsers and removeFromCache,
 * which update both the list and the map. syncFriends loads the list with FriendListTask and
 * replaces the cache. It then reprocesses pending one-to-one notifications for friends found in
 * the chat cache and removes friend alarms whose user is no longer a friend. refreshFromServer,
 * and getUsers with fromNet set, fetch the list and replace it on the calling thread.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.alarm.AlarmMessageDto;
import app.chat.friend.FriendListTask;
import app.im.IncomingMessageHandler;
import app.session.ImSessionManager;
import app.util.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UserCache - 好友列表缓存
 */
public class UserCache {

    private static final String TAG = FriendCache.class
            .getSimpleName();

    // 用户列表(可观察)
    protected final ArrayListObservable users = new ArrayListObservable();


    /**
     * Mirrors the list by uid so getUser is a map lookup instead of a scan.
     */
    protected ConcurrentHashMap userMap = new ConcurrentHashMap();


    private List extractUids(ArrayList userList) {
        List uids = new ArrayList();
        // A null or empty list gives an empty result, and users with null or empty uids are
        // skipped.
        if (userList == null || userList.isEmpty()) return uids;
        for (UserEntity user : (ArrayList<UserEntity>) userList) {
            String uid = user.getUser_uid();
            if (uid != null && !uid.isEmpty()) {
                uids.add(uid);
            }
        }
        return uids;
    }

    /**
     * 返回当前登录用户的详细信息（服务器方面的）.
     * <p>
     * 此方法由于是从服务器端实时返回用户信息，请在真正要用到的时候再调用之。
     *
     * @param ctx 应用的上下文对象
     * @return 服务器返回的数据，当前未登录时返回默认失败结果
     */
    public static DataFromServer fetchCurrentUser(Context ctx) {
        // With no logged-in user, an error dialog is posted and a default failed result is
        // returned, so callers must check isSuccess.
        if (MyApplication.getApplication(ctx).getCoreManager().getCurrentUser() == null) {
            AppUtils.showFatalErrorDialogAsync(ctx);
            return DataFromServer.createDefaultFailed();
        }
        return HttpRestHelper.fetchRawData(MyApplication.getApplication(ctx).getCoreManager().getCurrentUser().getUser_uid());
    }

    /**
     * 从缓存中移除指定用户
     *
     * @param userIndex    完整用户列表(users)中的一个索引值
     * @param userUid      用户ID
     * @param needRefresh  从列表中移除时是否需要刷新
     * @return 是否移除成功
     */
    private boolean removeFromCache(int userIndex, String userUid, boolean needRefresh) {
        // 从集合中移除相关数据（可能失败哦）
        boolean result = (users.removeAt(userIndex, needRefresh) != null);
        // 更新映像
        userMap.remove(userUid);

        return result;
    }

    /**
     * 根据用户ID获取UserEntity对象
     *
     * @param uid 用户ID
     * @return 需要的UserEntity对象，如果为null则不存在
     */
    public UserEntity getUser(String uid) {

        return (UserEntity) userMap.get(uid);
    }

    public UserEntity findUserById(String uid) { return getUser(uid); }
    public void saveUser(UserEntity user) { appendUser(user); }

    /**
     * 客户端查找指定uid在当前列表users中的索引
     *
     * @param uid
     * @return 如果返回值>=0表示有找到，=-1表示没有找到
     */
    public int indexOfUser(String uid) {
        if (users != null) {
            // Linear scan that returns the first match; each list entry must have a non-null uid,
            // since equals is called on it.
            for (int i = 0; i < users.getItems().size(); i++) {
                if (((UserEntity) users.getItem(i)).getUser_uid().equals(uid))
                    return i;
            }
        }
        return -1;
    }

    /**
     * 获得用户列表（包含完整的好友数据）。
     *
     * @param ctx 上下文对象
     * @param fromNet 是否先从服务器刷新
     * @return 好友列表（包含完整的好友数据）
     */
    public ArrayListObservable getUsers(Context ctx, boolean fromNet) {
        // With fromNet set, the server fetch and list replacement finish before the method returns
        // the same observable instance.
        if (fromNet)
            this.refreshFromServer(ctx);

        // 返回之
        return users;
    }

    public boolean containsUser(String uid) {
        ArrayListObservable list = users;
        if (list != null) {
            // Same uid comparison as indexOfUser, so it holds exactly when indexOfUser would
            // return a value of 0 or more.
            for (UserEntity f : (ArrayList<UserEntity>) list.getItems()) {
                if (f.getUser_uid().equals(uid))
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 将用户添加到缓存中，已存在的同一用户会先被移除。
     *
     * @param insertIndex 要插入的位置(必须在0到users.size之间)
     * @param user       要加入的对象
     */
    public void insertUser(int insertIndex, UserEntity user) {
        String uid = user.getUser_uid();
        // Any existing entry with the same uid is removed first, with a refresh, so the list holds
        // one entry per uid; for example, appending a uid already at index 2 moves it to index 0.
        if (this.containsUser(uid)) {
            int index = this.indexOfUser(uid);
            if (index != -1) {
                this.removeUser(index, uid);
            }
            Log.d(TAG, uid + "已存在好友列表中，本次将先将老的从数据模型中删除后，再继续正常逻辑。");
        }

        users.add(insertIndex, user);
        // 更新好友对象缓存集合
        userMap.put(uid, user);
    }

    /**
     * 将用户添加到缓存列表的开头。
     *
     * @param user 要添加的用户对象
     */
    public void appendUser(UserEntity user) {
        insertUser(0, user);
    }

    /**
     * 将新的用户列表，更新到用户缓存中。
     *
     * @param userList 新的用户列表
     */
    public void setUsers(ArrayList userList) {
        // After the contents are replaced, one update event carrying the last item is sent, and
        // only when the new list is not empty.
        users.replaceAll(userList, false);
        if (users.getItems().size() > 0) {
            ArrayListObservable.UpdateEvent e = new ArrayListObservable.UpdateEvent(
                    ArrayListObservable.UpdateTypeToObserver.unknow,
                    users.getItem(users.getItems().size() - 1));
            users.notifyUpdate(e);
        }
        // 更新好友对象缓存集合
        for (UserEntity user : (ArrayList<UserEntity>) userList) {
            // Null entries are skipped when updating the map.
            if (user != null) {
                userMap.put(user.getUser_uid(), user);
            }
        }
    }

    /*
     * 客户端自已更新联系人列表：
     */
    public void syncFriends(final Context ctx) {
        new FriendListTask(ctx) {

            @Override
            protected void onFriendListLoaded(ArrayList friendList) {
                setUsers(friendList);

                // 联系人列表同步后，重新处理暂存的消息
                ThreadUtils2.run(() -> reprocessCachedMessages(ctx));

                // 移除关联用户已不在好友列表中的类型为4的提醒
                List validUserIds = extractUids(friendList);
                ArrayListObservable alarms = MyApplication.getInstance().getCoreManager().getMessageCache().getAlarms();
                if (alarms == null) {
                    return;
                }
                // Walks from the end, so removing an alarm does not shift entries that have not
                // been visited yet.
                for (int i = alarms.getItems().size() - 1; i >= 0; i--) {
                    AlarmMessageDto alarm = (AlarmMessageDto) alarms.getItem(i);
                    String alarmDataId = alarm.getDataId();
                    // Only friend-type alarms with a non-empty dataId are checked, and that dataId
                    // is compared with the new friend uids.
                    if (alarm.getMessageType() == AlarmsProvider.TYPE_FRIEND && alarmDataId != null && !alarmDataId.isEmpty()) {
                        if (!validUserIds.contains(alarmDataId)) {
                            int realIndex = MyApplication.getInstance().getCoreManager().getMessageCache().indexOfAlarm(AlarmsProvider.TYPE_FRIEND, alarmDataId);
                            MyApplication.getInstance().getCoreManager().getMessageCache().removeAlarm(ctx, realIndex, true);
                        }
                    }
                }

            }

            /**
             * 对暂存的单聊消息重新进行处理
             */
            private static void reprocessCachedMessages(Context ctx) {
                List chattingFriendUids = MyApplication.getInstance().getCoreManager().getChatCache().getFriendUids();
                for (String chattingFriendUid : (List<String>) chattingFriendUids) {

                    // Uids with no cached friend entry are skipped, so their pending notifications
                    // are not taken.
                    if (MyApplication.getInstance().getCoreManager().getChatCache().getCachedFriend(chattingFriendUid) == null) {
                        continue;
                    }

                    List pendingNotifications = MyApplication.getInstance().getCoreManager().takePendingNotifications(chattingFriendUid);
                    for (ImSessionManager.PendingNotification pendingNotification : (List<ImSessionManager.PendingNotification>) pendingNotifications) {
                        // Each notification is handled in its own try block, so one failure does
                        // not stop the rest.
                        try {
                            IncomingMessageHandler.handleOneToOneMessage(ctx, pendingNotification.getKey(), pendingNotification.getTitle(), pendingNotification.getBody(), null, null, pendingNotification.getTime());
                            Log.e(TAG, "重新处理单聊缓存消息失败" + pendingNotification.getBody());
                        } catch (Exception e) {
                            Log.e(TAG, "重新处理单聊缓存消息失败", e);
                        }
                    }
                }

            }

        }.execute();
    }

    /**
     * 从远程加载好友信息并刷新到缓存中。
     *
     * @return 是否加载成功
     */
    public boolean refreshFromServer(Context ctx) {
        boolean retValue = false;

        // Runs on the calling thread; it returns false when no user is logged in or the request
        // fails, and otherwise parses the friend list from the returned string.
        DataFromServer dfs = fetchCurrentUser(ctx);
        if (dfs != null && dfs.isSuccess() == true) {
            // 将返回的值刷新到缓存中
            this.setUsers(HttpRestHelper.parseFriendList((String) dfs.getReturnValue()));

            retValue = true;
        }

        return retValue;
    }

    /**
     * 从缓存中指定移除用户。
     *
     * @param userIndex   需要移除的用户在users列表中的索引
     * @param userUid     需要移除的用户ID
     * @return 是否移除成功
     */
    public boolean removeUser(int userIndex, String userUid) {
        // Public removals always refresh the observable list.
        return removeFromCache(userIndex, userUid, true);
    }
}
