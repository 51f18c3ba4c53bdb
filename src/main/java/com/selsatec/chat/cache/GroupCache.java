/*
 * Keeps the logged-in user's group list in memory as an observable list, along with a per-group
 * map of member lists. It pulls the list from the server and writes groups and their auto-clear
 * settings to SQLite. The server list arrives through fetchUserGroups and parseGroupList, or
 * through a GroupListTask, and then goes through replaceGroups. That step swaps the observable
 * list, notifies observers once and stores each group's auto-clear setting. The background path
 * also saves the groups, re-runs pending group messages and drops group notifications whose group
 * is no longer in the list. Member lists are only touched while holding the map's lock, and
 * callers get copies.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.GroupDao;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import app.alarm.AlarmMessageDto;
import app.chat.friend.GroupListTask;
import app.im.IncomingMessageHandler;
import app.session.ImSessionManager;
import app.util.StringUtils;
import app.util.ThreadUtils2;

/**
 * GroupsProvider
 */
public class GroupCache {
    /**
     * Tag used by some Log calls here; other calls use the literal "GroupsProvider" instead.
     */
    private static final String logTag = "v";
    /**
     * Group entities in display order, looked up by g_id through linear scans; replaceGroups swaps
     * its whole content and putGroup adds new groups at index 0 by default.
     */
    private ArrayListObservable groups = new ArrayListObservable();
    /**
     * Maps a group id to an ArrayList of GroupMemberEntity. Every method here that reads or writes
     * it synchronizes on this map, stores its own list copy and hands out copies, so callers never
     * hold the stored list.
     */
    private final Map groupMembers = new HashMap();
    private final Map cache = new HashMap();

    /**
     * Upserts every group of the list for the current user through GroupDao, one DAO call per
     * group in list order, then logs the count.
     */
    private static void saveGroupsToDb(Context context, ArrayList groupsList) {
        GroupDao groupDao = null;
        try {
            groupDao = GroupDao.getInstance(context);
            // The database is opened before the loop and closed in finally, so it is released even
            // when a write throws.
            groupDao.openDatabase();
            
            // 获取当前用户ID
            UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
            // Any exception from here on, including one from a missing local user, is logged by
            // the catch and stops the loop, leaving later groups unwritten.
            String userId = user.getUser_uid();
            
            // 遍历群组列表，保存到数据库
            for (GroupEntity group : (ArrayList<GroupEntity>) groupsList) {
                groupDao.insertOrUpdateGroup(
                    userId,
                    group.getG_id(),
                    group.getG_status(),
                    group.getG_name(),
                    group.getG_owner_user_uid(),
                    group.getG_owner_name(),
                    group.getNickname_ingroup(),
                    0,
                    group.getG_notice(),
                    group.getG_member_count(),
                    group.getCreate_time(),
                    group.getPublicKey(),
                    group.getPrivateKey(),
                    group.getG_type()
                );
            }
            
            Log.d("GroupsProvider", "✅ 群组信息已保存到数据库，共 " + groupsList.size() + " 个群");
        } catch (Exception e) {
            Log.e("GroupsProvider", "保存群组信息到数据库失败", e);
        } finally {
            if (groupDao != null) {
                groupDao.close();
            }
        }
    }

    /**
     * 异步保存群组信息到数据库
     */
    private void saveGroupsAsync(Context context, final ArrayList groupsList) {
        // A null or empty list schedules nothing, so no background task is started just to write
        // zero rows.
        if (groupsList == null || groupsList.isEmpty()) {
            return;
        }
        // The write runs off the calling thread; the list object itself is handed to the task,
        // with no copy made here.
        ThreadUtils2.runInBackground(() -> {
            saveGroupsToDb(context, groupsList);
        });
    }

    /**
     * 从群组列表中收集所有群ID
     */
    private List collectGroupIds(final ArrayList groupsList) {
        // Null and empty ids are skipped and duplicates are kept, e.g. ids ["a", "", null, "a"]
        // give ["a", "a"].
        List validGroupIds = new ArrayList();
        if (groupsList != null && !groupsList.isEmpty()) {
            for (GroupEntity group : (ArrayList<GroupEntity>) groupsList) {
                String groupId = group.getG_id();
                if (groupId != null && !groupId.isEmpty()) {
                    validGroupIds.add(groupId);
                }
            }
        }
        return validGroupIds;
    }

    /**
     * 创建世界频道（群ID为 -1）
     */
    public static GroupEntity createWorldGroup() {
        // Only id "-1" and the name are set; every other field keeps the GroupEntity default.
        GroupEntity group = new GroupEntity();
        group.setG_id("-1");
        group.setG_name("世界频道");
        return group;
    }

    /**
     * 获取群组列表（从服务器）
     */
    public static DataFromServer fetchUserGroups(Context context) {
        UserEntity user = MyApplication.getApplication(context).getCoreManager().getLocalUserInfo();
        // With no local user a fatal-error dialog is shown asynchronously and a default failed
        // result is returned, so callers that check isSuccess treat it as a failure.
        if (user == null) {
            AppUtils.showFatalErrorDialogAsync(context);
            return DataFromServer.createDefaultFailed();
        }
        // 接口1016-25-7 获取该用户的群组列表
        return HttpRestHelper.queryUserGroups(user.getUser_uid());
    }

    /**
     * 字符串为空时返回当前用户的昵称
     */
    public static String resolveNickname(Context context, String fallback) {
        // A fallback that StringUtils.isEmpty(…, true) counts as empty, e.g. "", falls through to
        // the current user's nickname.
        if (!StringUtils.isEmpty(fallback, true)) {
            return fallback;
        }

        UserEntity user = MyApplication.getApplication(context).getCoreManager().getLocalUserInfo();
        if (user != null) {
            return user.getNickname();
        }

        // With no local user the result is an empty string, not null.
        return "";
    }

    /**
     * 当前用户获取群组中的昵称
     */
    public static String getGroupMemberNickname(Context context, String gid) {
        // Stays null only if an exception is thrown before resolveNickname returns. Otherwise it
        // holds the in-group nickname, the user's nickname or "".
        String result = null;
        try {
            // Being static, it reaches the application's shared group cache instead of an instance
            // of this class.
            GroupEntity group = MyApplication.getInstance().getCoreManager().getGroupsProvider().findGroup(gid);
            if (group != null) {
                result = resolveNickname(context, group.getNickname_ingroup());
            } else {
                // An unknown group falls back to the user's own nickname.
                result = resolveNickname(context, null);
            }
        } catch (Exception ex) {
            Log.w(logTag, ex);
        }
        return result;
    }

    /**
     * value2 非空时返回 value2，否则返回 value1
     */
    public static String chooseNonEmpty(String value1, String value2) {
        // Note the order: the second argument wins. chooseNonEmpty("a", "b") gives "b", and
        // chooseNonEmpty("a", "") gives "a".
        if (!StringUtils.isEmpty(value2, true)) {
            return value2;
        }
        return value1;
    }

    /**
     * 判断用户是否为登录用户
     */
    public static boolean isCurrentUser(String userId) {
        UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        // Compares with equals on the local uid, so a null userId gives false.
        return user.getUser_uid().equals(userId);
    }

    /**
     * 判断用户是否为群主
     */
    public static boolean isGroupOwner(String gid) {
        boolean isOwner = false;
        // A group missing from the cache gives false, without asking the server.
        GroupEntity group = MyApplication.getInstance().getCoreManager().getGroupsProvider().findGroup(gid);
        if (group != null) {
            isOwner = isCurrentUser(group.getG_owner_user_uid());
        }
        return isOwner;
    }

    /**
     * 判断群聊成员是否是同一个人
     */
    private static boolean isSameMember(GroupMemberEntity member1, GroupMemberEntity member2) {
        // Identity is the user_uid alone; the other member fields are ignored.
        return member1.getUser_uid().equals(member2.getUser_uid());
    }

    /**
     * 判断群聊成员的用户ID是否与指定ID相同
     */
    private static boolean matchesUserUid(String userId, GroupMemberEntity member) {
        // The given userId is the receiver of equals, so a member whose uid is null never matches.
        return (userId.equals(member.getUser_uid()));
    }

    //================================================================================
    //== 供业务调用的API
    //================================================================================

    /**
     * 添加群组，已存在时替换
     *
     * @param index     索引
     * @param groupItem 群组
     */
    public void putGroup(int index, GroupEntity groupItem) {
        // A known id is replaced where it already sits and index is ignored. For example, with [A,
        // B], putGroup(0, B') gives [A, B'] and not [B', A].
        if (containsGroup(groupItem.getG_id())) {
            groups.setItem(indexOfGroup(groupItem.getG_id()), groupItem);
        } else {
            // Only a new id is inserted at the given position.
            groups.add(index, groupItem);
        }
    }

    /**
     * New groups go to the front of the list.
     */
    public void putGroup(GroupEntity groupItem) {
        putGroup(0, groupItem);
    }

    /**
     * 被邀请入群时，把新群加入本地群列表
     */
    public void addInvitedGroup(CMDBody4MyselfBeInvitedGroupResponse invited) {
        // Only id, name and the in-group flag "1" come from the invitation; the other fields keep
        // their defaults until a later full sync replaces the entry.
        GroupEntity group = new GroupEntity();
        group.setG_id(invited.getG_id());
        group.setG_name(invited.getG_name());
        group.setImIsInGroup("1");
        putGroup(0, group);
    }

    /**
     * 添加群组并同步其自动销毁时间到数据库
     */
    public void saveAutoClearTime(GroupEntity groupItem) {
        // The group is added or replaced even when it has no auto-clear time; only the database
        // step below depends on that time.
        putGroup(0, groupItem);
        // 只保存自动销毁时间（不保存其他参数）
        String currentUserId = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
        if (currentUserId != null && groupItem != null && groupItem.getAutoClearMessageTime() != null) {
            AutoClearSettingsTable autoClearDao = null;
            try {
                autoClearDao = AutoClearSettingsTable.getInstance(MyApplication.getInstance());
                autoClearDao.openDatabase();
                // The time is also handed to MessageSyncHelper's cache before the database row is
                // written.
                MessageSyncHelper.cacheAutoClearTime(null, groupItem);

                int time = groupItem.getAutoClearMessageTime();
                // A time of 36500 is stored as range 0, and a range of 0 skips the close-time
                // computation. For example, 7 gives range 7 with a computed close time, while
                // 36500 gives range 0 and close time 0L.
                int timeRange = (time == 36500) ? 0 : time;
                // The start time is the shared WidgetUtils.openTime value, not the current clock.
                long currentTime = WidgetUtils.openTime;
                long openCloseTime = timeRange > 0 ? WidgetUtils.computeCloseTime(currentTime, timeRange) : 0L;

                // The returned row id is only logged; it is not checked.
                long rowId = autoClearDao.saveSetting(
                        currentUserId,
                        groupItem.getG_id(),
                        2,
                        timeRange,
                        currentTime,
                        openCloseTime
                );

                Log.d("GroupsProvider", 
                    "【自动销毁时间同步-单个群组】群组 g_id=" + groupItem.getG_id() + 
                    ", g_name=" + groupItem.getG_name() +
                    ", autoClearMessageTime=" + time + 
                    ", timeRange=" + timeRange +
                    ", 保存到数据库 rowId=" + rowId);
            } catch (Exception e) {
                Log.e("GroupsProvider", "保存群组自动销毁时间到数据库失败", e);
            } finally {
                if (autoClearDao != null) {
                    // Closing has its own try, so a close failure is logged and never escapes this
                    // method.
                    try {
                        autoClearDao.close();
                    } catch (Exception e) {
                        Log.w("GroupsProvider", "关闭数据库连接失败", e);
                    }
                }
            }
        }
    }

    /**
     * 设置群组列表
     *
     * @param groupsList 新的群组列表
     */
    public void replaceGroups(ArrayList groupsList) {
        // Observers get a single add-type event built below, carrying the last group, instead of
        // one event per group.
        groups.replaceAll(groupsList, false);

        // 通知观察者（以最后一项作为新增项）
        if (groups.getItems().size() > 0) {
            GroupEntity groupItem = (GroupEntity) groups.getItem(groups.getItems().size() - 1);
            ArrayListObservable.UpdateEvent event = new ArrayListObservable.UpdateEvent(ArrayListObservable.UpdateTypeToObserver.add, groupItem);
            groups.notifyObservers(event);
        }
        
        // 同步自动销毁时间到数据库
        String currentUserId = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
        if (currentUserId != null) {
            AutoClearSettingsTable autoClearDao = null;
            try {
                autoClearDao = AutoClearSettingsTable.getInstance(MyApplication.getInstance());
                autoClearDao.openDatabase();
                
                // Each group goes through the same time-to-range mapping as saveAutoClearTime. An
                // exception ends the whole loop, while rows already written stay in the table.
                for (Object obj : groupsList) {
                    GroupEntity groupItem = (GroupEntity) obj;
                    // Null entries and groups without an auto-clear time are skipped.
                    if (groupItem != null && groupItem.getAutoClearMessageTime() != null) {
                        MessageSyncHelper.cacheAutoClearTime(null, groupItem);

                        int time = groupItem.getAutoClearMessageTime();
                        int timeRange = (time == 36500) ? 0 : time;
                        long currentTime = WidgetUtils.openTime;
                        long openCloseTime = timeRange > 0 ? WidgetUtils.computeCloseTime(currentTime, timeRange) : 0L;
                        
                        long rowId = autoClearDao.saveSetting(
                                currentUserId,
                                groupItem.getG_id(),
                                2,
                                timeRange,
                                currentTime,
                                openCloseTime
                        );
                        
                        Log.d("GroupsProvider", 
                            "【自动销毁时间同步】群组 g_id=" + groupItem.getG_id() + 
                            ", g_name=" + groupItem.getG_name() +
                            ", autoClearMessageTime=" + time + 
                            ", timeRange=" + timeRange +
                            ", 保存到数据库 rowId=" + rowId);
                    }
                }
            } catch (Exception e) {
                Log.e("GroupsProvider", "保存群组自动销毁时间到数据库失败", e);
            } finally {
                if (autoClearDao != null) {
                    try {
                        autoClearDao.close();
                    } catch (Exception e) {
                        Log.w("GroupsProvider", "关闭数据库连接失败", e);
                    }
                }
            }
        }
    }

    /**
     * 标记群聊头像已更新
     */
    public void markGroupImageUpdated(GroupEntity group) {
        // A null group is ignored, which is why markGroupImageUpdatedById does nothing for an
        // unknown id.
        if (group != null) {
            // 更新群组图像更新时间戳 - 标记群聊头像已经更新
            group.setGroupImageUpdateTimestamp(System.currentTimeMillis());
            Log.v(logTag, "注意：正在刷新群id" + "=" + group.getG_id() + ", gname" + "=" + group.getG_name() + " 的GroupImageUpdateTimestamp！");
        }
    }

    /**
     * 根据群ID标记群聊头像已更新
     */
    public void markGroupImageUpdatedById(String gid) {
        if (gid != null) {
            // The lookup only searches the in-memory list.
            GroupEntity group = findGroup(gid);
            markGroupImageUpdated(group);
        }
    }

    /**
     * 后台同步群组信息
     */
    public void syncGroupsInBackground(Context context, CountDownLatch latch) {
        // Runs a GroupListTask with the caller's latch; when the list is loaded, onGroupListLoaded
        // below refreshes the cache and the related state.
        new GroupListTask(context, latch) {

            // For every cached group id, takes that chat's pending messages from the core manager
            // and feeds them to handleGroupMessage; an exception on one message is logged and the
            // loop goes on.
            private static void reprocessCachedMessages(Context context) {
                List<String> chatIds = (List<String>) MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupIds();
                for (String chatId : chatIds) {
                    List<ImSessionManager.PendingMessage> messages = (List<ImSessionManager.PendingMessage>) MyApplication.getInstance().getCoreManager().getPendingMessages(chatId);
                    for (ImSessionManager.PendingMessage message : messages) {
                        try {
                            IncomingMessageHandler.handleGroupMessage(context, message.getFrom(), message.getFp(), message.getDt());
                            Log.e(logTag, "重新处理缓存消息失败" + message.getFp());
                        } catch (Exception ex) {
                            Log.e(logTag, "重新处理缓存消息失败", ex);
                        }
                    }
                }
            }

            // replaceGroups runs first, so the reprocessed messages and the notification check
            // both see the new list. The database save and the message reprocessing then run on
            // other threads.
            @Override
            protected void onGroupListLoaded(ArrayList groupsList) {
                // 处理解析成功的群组列表
                replaceGroups(groupsList);

                // 异步保存群组信息到数据库
                saveGroupsAsync(context, groupsList);

                // begin:重新处理解析消息队列
                ThreadUtils2.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        // 重新处理缓存消息
                        reprocessCachedMessages(context);
                    }
                });
                // end:重新处理解析消息队列

                // 群信息同步完毕后，检测一下通知列表有没有已经被删除的群通知（本地群列表中找不到的）
                List validGroupIds = collectGroupIds(groupsList);
                ArrayListObservable notificationsList = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarmsData();
                // Without notification data there is nothing to compare, so the check is skipped.
                if (notificationsList == null) {
                    return;
                }

                // 校验服务端同步下来的群信息和本地通知列表群信息是否一致，不一致就删除本地多的
                for (int i = notificationsList.getItems().size() - 1; i >= 0; i--) {
                    AlarmMessageDto alarmMessage = (AlarmMessageDto) notificationsList.getItem(i);
                    String groupId = alarmMessage.getDataId();
                    int messageType = alarmMessage.getMessageType();
                    // Only group-type notifications with a non-empty id are checked. For example,
                    // with server ids [g1, g2], a notification for g3 is removed and one for g1
                    // stays.
                    if (messageType == AlarmsProvider.TYPE_GROUP
                            && groupId != null
                            && !groupId.isEmpty()
                            && !validGroupIds.contains(groupId)) {
                        MyApplication.getInstance().getCoreManager().getAlarmsProvider().removeGroupAlarm(groupId);
                    }
                }
            }
        }.execute();
    }

    /**
     * 从服务器同步获取群组列表（阻塞操作，应在后台线程调用）
     */
    public boolean syncGroupsFromServer(Context context) {
        // A null or failed result returns false and leaves the cached list as it is.
        DataFromServer result = fetchUserGroups(context);
        boolean success = (result != null) && result.isSuccess();
        
        if (success) {
            // The return value is taken as raw JSON text and passed to
            // HttpRestHelper.parseGroupList.
            String rawJson = (String) result.getReturnValue();
            Log.d("GroupsProvider", "【接口1016-25-7】获取用户的群组列表（同步） - 原始JSON返回: " + rawJson);
            ArrayList groupsList = HttpRestHelper.parseGroupList(rawJson);
            Log.d("GroupsProvider", "【接口1016-25-7】群组列表解析成功（同步），共有群组数：" + groupsList.size());
            
            // 打印群组信息（包括自动删除时间）
            for (Object obj : groupsList) {
                GroupEntity group = (GroupEntity) obj;
                if (group != null) {
                    Log.d("GroupsProvider", "【接口1016-25-7】群组信息（同步） - g_id=" + group.getG_id() + 
                        ", g_name=" + group.getG_name() +
                        ", autoClearMessageTime=" + group.getAutoClearMessageTime());
                }
            }
            
            // 替换群组列表
            replaceGroups(groupsList);
        }
        
        return success;
    }

    /**
     * 删除指定群聊
     */
    public boolean removeGroupAt(int index, boolean needNotify) {
        // An out-of-range index or a null removed item both give false.
        if (isValidIndex(index)) {
            Object removedItem = groups.removeAt(index, needNotify);
            if (removedItem != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除指定群聊
     */
    public boolean removeGroup(String gid) {
        // This removes by id with needNotify set to true.
        return removeGroup(gid, true);
    }

    /**
     * 删除指定群聊
     */
    public boolean removeGroup(String gid, boolean needNotify) {
        // An unknown id gives -1, which removeGroupAt rejects through isValidIndex.
        int index = indexOfGroup(gid);
        return removeGroupAt(index, needNotify);
    }

    /**
     * 移除群聊成员
     */
    public void removeGroupMember(String gid, String userUid) {
        // A null or empty id or uid is ignored.
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(userUid)) {
            return;
        }
        synchronized (groupMembers) {
            ArrayList members = (ArrayList) groupMembers.get(gid);
            if (members != null) {
                // 移除符合条件的成员（Java 8）
                members.removeIf((Predicate<GroupMemberEntity>) member -> matchesUserUid(userUid, member));
            }
        }
    }

    /**
     * 设置群聊成员
     */
    public void setGroupMembers(String gid, ArrayList groupMembers) {
        // An empty group id is ignored and stores nothing.
        if (TextUtils.isEmpty(gid)) {
            return;
        }
        synchronized (this.groupMembers) {
            // A null or empty list drops the entry, so getGroupMembers then returns null rather
            // than an empty list.
            if (groupMembers == null || groupMembers.isEmpty()) {
                this.groupMembers.remove(gid);
            } else {
                // Stores a copy, so later changes to the caller's list do not reach the cache.
                this.groupMembers.put(gid, new ArrayList(groupMembers));
            }
        }
    }

    /**
     * 获取群组列表数量
     */
    public int getGroupCount() {
        return groups.getItems().size();
    }

    /**
     * 更新指定群组信息
     */
    public void updateGroup(GroupEntity updatedGroup) {
        // Only a group already in the cache is touched; an unknown id does nothing, including no
        // database write.
        if (updatedGroup != null) {
            GroupEntity existingGroup = findGroup(updatedGroup.getG_id());
            if (existingGroup != null) {
                // The cached object is changed in place through GroupEntity.update, so the list
                // keeps the same instance and position.
                existingGroup.update(updatedGroup);
                // 同步自动销毁时间到数据库
                if (updatedGroup.getAutoClearMessageTime() != null) {
                    String currentUserId = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
                    if (currentUserId != null) {
                        AutoClearSettingsTable autoClearDao = null;
                        try {
                            autoClearDao = AutoClearSettingsTable.getInstance(MyApplication.getInstance());
                            autoClearDao.openDatabase();
                            MessageSyncHelper.cacheAutoClearTime(null, updatedGroup);

                            int seconds = updatedGroup.getAutoClearMessageTime();
                            // Same mapping as in saveAutoClearTime: 36500 becomes 0 and then no
                            // close time is computed.
                            int actualSeconds = (seconds == 36500) ? 0 : seconds;
                            long currentTime = WidgetUtils.openTime;
                            long openCloseTime = actualSeconds > 0 ? WidgetUtils.computeCloseTime(currentTime, actualSeconds) : 0L;

                            long rowId = autoClearDao.saveSetting(
                                    currentUserId,
                                    updatedGroup.getG_id(),
                                    2,
                                    actualSeconds,
                                    currentTime,
                                    openCloseTime
                            );
                            Log.d("GroupsProvider", "【自动销毁时间同步-更新群组】群组 g_id=" + updatedGroup.getG_id() + 
                                ", g_name=" + updatedGroup.getG_name() +
                                ", autoClearMessageTime=" + seconds + 
                                ", timeRange=" + actualSeconds +
                                ", 保存到数据库 rowId=" + rowId);

                        } catch (Exception e) {
                            Log.e("GroupsProvider", "更新群组自动销毁时间到数据库失败", e);
                        } finally {
                            if (autoClearDao != null) {
                                try {
                                    autoClearDao.close();
                                } catch (Exception e) {
                                    Log.w("GroupsProvider", "关闭数据库连接失败", e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新群组类型并发送广播刷新UI
     */
    public void updateGroupType(Context context, String gid, String gType) {
        // A null or empty id or type logs a warning and returns before touching memory, the
        // database or the UI.
        if (gid == null || gid.isEmpty() || gType == null || gType.isEmpty()) {
            Log.w(logTag, "updateGroupType: 参数无效，gid=" + gid + ", gType=" + gType);
            return;
        }
        
        try {
            // 1. 更新内存缓存中的群类型
            GroupEntity group = findGroup(gid);
            if (group != null) {
                group.setG_type(gType);
                Log.d(logTag, "✅ 已更新内存缓存中的群类型: gid=" + gid + ", gType=" + gType);
            } else {
                Log.w(logTag, "updateGroupType: 群不存在于内存缓存中，gid=" + gid);
            }
            
            // 2. 更新数据库中的群类型
            String currentUserId = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
            if (currentUserId != null) {
                GroupDao groupDao = GroupDao.getInstance(context);
                groupDao.openDatabase();
                long rowId = groupDao.updateGroupType(currentUserId, gid, gType);
                // A row id of zero or less is logged as a warning and the method carries on.
                if (rowId <= 0) {
                    Log.w(logTag, "updateGroupType: 更新数据库失败，gid=" + gid);
                }
                groupDao.close();
            }
            
            // 3. 发送本地广播，通知UI刷新
            if (!TextUtils.isEmpty(gid)) {
                // Receivers look for the action string and read the group id from the KEY_GROUP_ID
                // extra.
                Intent intent = new Intent();
                intent.setAction("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
                intent.putExtra("KEY_GROUP_ID", gid);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                Log.d(logTag, "✅ 已发送群类型更新广播: gid=" + gid);
            }
            
        } catch (Exception e) {
            Log.e(logTag, "updateGroupType 失败: gid=" + gid + ", gType=" + gType, e);
        }
    }

    /**
     * 添加群聊成员
     */
    public void addGroupMember(String gid, GroupMemberEntity member) {
        // Members without a uid are rejected, since uid is what makes them unique.
        if (TextUtils.isEmpty(gid) || member == null || TextUtils.isEmpty(member.getUser_uid())) {
            return;
        }
        synchronized (groupMembers) {
            // The first member of a group creates its list.
            if (!groupMembers.containsKey(gid)) {
                // initialize list if not present
                groupMembers.put(gid, new ArrayList());
            }
            ArrayList members = (ArrayList) groupMembers.get(gid);
            // 移除符合条件的现有成员（Java 8）
            members.removeIf((Predicate<GroupMemberEntity>) existingMember -> isSameMember(member, existingMember));
            members.add(member);
        }
    }

    /**
     * 校验群组列表索引是否有效
     */
    public boolean isValidIndex(int index) {
        // Same as 0 <= index < size. With 3 groups, indices 0 to 2 are valid; with none, every
        // index is invalid.
        return index >= 0 && index <= groups.getItems().size() - 1;
    }

    /**
     * 返回当前用户的群聊ID列表
     */
    public List getGroupIds() {
        // Ids come in list order, null ids are skipped and duplicates are not removed.
        List gidLists = new ArrayList();
        if (groups != null) {
            ArrayList<GroupEntity> all = (ArrayList<GroupEntity>) groups.getItems();
            for (GroupEntity g : all) {
                if (g.getG_id() != null){
                    gidLists.add(g.getG_id());
                }
            }
        }
        return gidLists;
    }

    /**
     * 获取群聊头像更新时间戳
     *
     * @param groupId 群聊Id
     * @return 群聊头像更新时间戳
     */
    public String getGroupImageTimestamp(String groupId) {
        // 查找指定群组
        GroupEntity groupInfo = findGroup(groupId);
        // Null for an unknown group or a timestamp that is not positive; otherwise the millisecond
        // value as a decimal string.
        return (groupInfo != null && groupInfo.getGroupImageUpdateTimestamp() > 0) ? String.valueOf(groupInfo.getGroupImageUpdateTimestamp()) : null;
    }

    /**
     * 查找指定群聊
     */
    public GroupEntity findGroup(String gid) {
        if (groups != null) {
            ArrayList<GroupEntity> groupsList = (ArrayList<GroupEntity>) groups.getItems();

            // Returns the first match in list order; equals is called on each cached group's own
            // id.
            for (GroupEntity group : groupsList) {
                if (group.getG_id().equals(gid)) {
                    return group;
                }
            }
        }

        return null;
    }

    public GroupEntity getGroupInfoByGid(String gid) {
        // Same lookup as findGroup.
        return findGroup(gid);
    }

    /**
     * 查找指定群聊成员
     */
    public GroupMemberEntity findGroupMember(String gid, String userUid) {
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(userUid)) {
            return null;
        }

        // Works on the copy from getGroupMembers, so the loop runs without holding the map's lock.
        ArrayList members = getGroupMembers(gid);
        if (members == null || members.isEmpty()) {
            return null;
        }

        for (GroupMemberEntity member : (ArrayList<GroupMemberEntity>) members) {
            if (userUid.equals(member.getUser_uid())) {
                return member;
            }
        }

        return null;
    }

    /**
     * 获取指定群聊成员
     */
    public ArrayList getGroupMembers(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return null;
        }
        synchronized (groupMembers) {
            ArrayList members = (ArrayList) groupMembers.get(gid);
            // Returns a copy, or null when the group has no stored member list.
            return members == null ? null : new ArrayList(members);
        }
    }

    /**
     * 获取群组列表
     *
     * @param syncFromServer 为 true 时先从服务器同步群组列表
     */
    public ArrayListObservable getGroups(Context context, boolean syncFromServer) {
        if (syncFromServer) {
            // The sync runs on the calling thread before the list is returned.
            syncGroupsFromServer(context);
        }
        // The same observable instance is returned either way, so holders see later replacements.
        return this.groups;
    }

    /**
     * 返回指定群组列表索引
     */
    public int indexOfGroup(String gid) {
        if (groups != null) {
            for (int i = 0; i < groups.getItems().size(); ++i) {
                GroupEntity group = (GroupEntity) groups.getItem(i);
                // Uses the same matching as findGroup; no match gives -1, which isValidIndex
                // rejects.
                if (group.getG_id().equals(gid)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 判断指定群聊列表是否包含在群组列表中
     */
    public boolean containsGroup(String gid) {
        if (groups != null) {
            ArrayList<GroupEntity> groupsList = (ArrayList<GroupEntity>) groups.getItems();
            // Uses the same id matching as findGroup and indexOfGroup.
            for (GroupEntity group : groupsList) {
                if (group.getG_id().equals(gid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
