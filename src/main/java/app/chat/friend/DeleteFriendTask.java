/*
 * Deletes one friend on the server, then removes that friend locally and closes related screens.
 * deleteFriends starts execution; doInBackground converts the Object[] params to UserEntity[], and
 * deleteFriendOnServer stores the first user in targetUser before sending the delete request.
 * onPostExecute hands the result to handleDeleteResult, which reads targetUser again, so that
 * field carries state between the two steps. On success it removes the friend's conversation entry
 * and drafts, removes the friend from the friend cache, refreshes the list, finishes any open chat
 * with that friend, and then either finishes the calling Activity or starts the main screen.
 */
package app.chat.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.DraftManager;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.lang.reflect.Field;
import java.util.Stack;

import app.common.ActivityStack;
import app.common.BackgroundTask;

/**
 * 删除好友的后台任务
 * 负责异步执行删除好友操作，包括：
 * 1. 调用服务器API删除好友
 * 2. 删除本地会话和缓存
 * 3. 清理相关草稿和编辑状态
 * 4. 关闭聊天页面和其他相关Activity
 */
public class DeleteFriendTask extends BackgroundTask {
    private static final String LOG_TAG = "c";
    
    private final Context context;
    /**
     * Stays null when no users are passed; the server step then returns null, so the success
     * branch that dereferences it is never entered.
     */
    private UserEntity targetUser = null;

    public DeleteFriendTask(Context context) {
        this.context = context;
    }

    /**
     * 删除服务器上的好友关系
     */
    protected DataFromServer deleteFriendOnServer(UserEntity... users) {
        // Only users[0] is used; any further users are ignored.
        if (users != null && users.length > 0) {
            targetUser = users[0];
            return buildDeleteRequest(targetUser);
        }
        return null;
    }

    /**
     * 处理删除结果，清理本地数据和关闭相关页面
     */
    protected void handleDeleteResult(DataFromServer result) {
        try {
            if (result != null && result.isSuccess()) {
                // 查找该好友的会话并删除
                int alarmIndex = MyApplication.getApplication(context).getCoreManager().getAlarmsProvider().getAlarmIndex(AlarmsProvider.TYPE_FRIEND, targetUser.getUser_uid());
                MyApplication.getApplication(context).getCoreManager().getAlarmsProvider().removeAlarm(context, alarmIndex, true, true, true);
                
                // 清理相关草稿
                try {
                    DraftManager dm = DraftManager.getInstance(context);
                    dm.clearDraft(0, targetUser.getUser_uid());
                    dm.clearDraft(1, targetUser.getUser_uid());
                    // 同时清理编辑草稿
                    AlarmsProvider.clearEditDraft(context, 0, targetUser.getUser_uid());
                    AlarmsProvider.clearEditDraft(context, 1, targetUser.getUser_uid());
                } catch (Exception ignoreDm) {
                    Log.w(LOG_TAG, "清理删除会话相关草稿失败: uid=" + targetUser.getUser_uid(), ignoreDm);
                }

                // 删除本地缓存中的好友关系
                FriendCache friendCache = MyApplication.getApplication(context).getCoreManager().getFriendCache();
                if (friendCache != null) {
                    friendCache.removeFriendByUid(targetUser.getUser_uid());
                }
                
                // 刷新好友缓存
                MyApplication.getInstance().getCoreManager().getFriendCache().getFriendList(context, false).notifyUpdate(null);
                
                // 关闭可能正在进行的聊天页面
                closeChatPageFor(targetUser.getUser_uid());

                // A chat Activity context is left open here; if it shows the deleted friend,
                // closeChatPageFor has already finished it.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // 关闭当前Activity（如果不是聊天页面的话）
                    if (!(activity instanceof FriendChattingActivity)) {
                        activity.finish();
                        Log.d(LOG_TAG, "✅ 已关闭当前Activity: " + activity.getClass().getSimpleName());
                    }
                } else {
                    // 非 Activity 上下文时启动主界面
                    Intent intent = new Intent(context.getPackageName() + ".main");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        } catch (Exception exception) {
            // Any exception stops the remaining cleanup and is only logged.
            Log.w(LOG_TAG, exception);
        }
    }

    /**
     * 构建删除好友的请求
     */
    private DataFromServer buildDeleteRequest(UserEntity friend) {
        if (friend != null) {
            return HttpRestHelper.deleteFriend(MyApplication.getApplication(context).getCoreManager().getLocalUserInfo().getUser_uid(),
                    friend.getUser_uid());
        }
        return null;
    }

    /**
     * 关闭与被删除好友相关的聊天页面
     * 通过遍历Activity堆栈，找到并关闭该用户的聊天页面
     */
    private void closeChatPageFor(String targetUid) {
        try {
            ActivityStack activityStack = ActivityStack.getInstance();
            if (activityStack != null) {
                Stack activities = getActivityStack(activityStack);
                if (activities != null) {
                    // 从后往前遍历
                    for (int i = activities.size() - 1; i >= 0; i--) {
                        Activity activity = (Activity) activities.get(i);
                        if (activity != null && activity instanceof FriendChattingActivity) {
                            String chatUid = getChatUid(activity);
                            if (targetUid != null && targetUid.equals(chatUid)) {
                                activity.finish();
                                Log.d(LOG_TAG, "✅ 已关闭与被删除好友的聊天页面: uid=" + chatUid);
                                // 找到后退出循环
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "关闭聊天页面时出错", e);
        }
    }

    /**
     * 通过反射获取Activity堆栈
     */
    private Stack getActivityStack(ActivityStack activityStack) {
        try {
            // Reads the private field "b" of ActivityStack by reflection. On any failure it
            // returns null, and closeChatPageFor then closes nothing.
            Field field = ActivityStack.class.getDeclaredField("b");
            field.setAccessible(true);
            return (Stack) field.get(activityStack);
        } catch (Exception e) {
            Log.w(LOG_TAG, "获取activity栈失败", e);
            return null;
        }
    }

    /**
     * 获取聊天页面的好友UID
     */
    private String getChatUid(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                // The friend uid is taken from this Intent extra; a page without it yields null
                // and never matches.
                return intent.getStringExtra("__selected$friend__");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "获取聊天UID失败", e);
        }
        return null;
    }

    /**
     * Deletes the first of the given friends (on the server, then locally).
     */
    public void deleteFriends(UserEntity... users) {
        // The cast passes the users as the varargs array itself, rather than as a single element
        // wrapping the array.
        execute((Object[]) users);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf with UserEntity[].class builds a typed array; an element that is not a
        // UserEntity throws ArrayStoreException, and empty params lead to a null result.
        return deleteFriendOnServer(java.util.Arrays.copyOf(params, params.length, UserEntity[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        handleDeleteResult((DataFromServer) result);
    }
}
