/*
 * Sends a block or unblock request for one user, then applies the result locally. The overridden
 * doInBackground calls requestBlockOnServer, and onPostExecute passes the returned DataFromServer
 * to handleBlockResult. On success with flag 1, applyBlock deletes the user's messages in sessions
 * of type 4 and 8, schedules draft and conversation cleanup 200 ms later on the main looper, and
 * marks the cached user as blocked. Any other flag only marks the cached user as unblocked. The
 * optional callback fires only after a successful server result.
 */
package app.chat.friend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.DraftManager;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.common.BackgroundTask;
import app.session.ImSessionManager;

public class BlockUserTask extends BackgroundTask {
    private static final String LOG_TAG = "b";
    private final Context context;
    private final String userUid;
    /**
     * Sent to the server unchanged; locally only 1 takes the block path, and every other value,
     * for example 2, is handled as an unblock that stores block state 0.
     */
    private final int blockFlag;
    /**
     * Stays null when the three-argument constructor is used, so the completion notice is then
     * skipped.
     */
    private BlockCallback callback;

    /**
     * 拉黑回调接口
     */
    public interface BlockCallback {
        void onBlockCompleted();
    }


    public BlockUserTask(Context context, String userUid, int blockFlag) {
        this.context = context;
        this.userUid = userUid;
        this.blockFlag = blockFlag;
    }

    public BlockUserTask(Context context, String userUid, int blockFlag, BlockCallback callback) {
        this.context = context;
        this.userUid = userUid;
        this.blockFlag = blockFlag;
        this.callback = callback;
    }


    /**
     * The varargs are ignored and the fields are used instead. A null or empty uid returns null
     * without a request, which handleBlockResult logs as a failure with the text "null".
     */
    protected DataFromServer requestBlockOnServer(String... params) {

        if (userUid == null || userUid.isEmpty()) {
            return null;
        }

        String currentUserUid = MyApplication.getApplication(context).getCoreManager().getLocalUserInfo().getUser_uid();

        return HttpRestHelper.setFriendBlock(currentUserUid, userUid, blockFlag);
    }


    protected void handleBlockResult(DataFromServer result) {
        try {
            if (result != null && result.isSuccess()) {
                if (blockFlag == 1) {
                    // 拉黑成功：删除该用户的聊天消息
                    applyBlock();
                } else {
                    // 取消拉黑成功：不需要重新拉取好友列表，只更新本地状态
                    cancelBlock();
                }
                // Reached even when parts of applyBlock or cancelBlock failed, because those
                // methods catch and log their own exceptions.
                if (callback != null) {
                    callback.onBlockCompleted();
                }
            } else {
                Log.w(LOG_TAG,
                        "拉黑/取消拉黑失败: " + (result != null ? result.getReturnValue() : "null"));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "拉黑/取消拉黑处理出错", e);
        }
    }

    /**
     * 处理拉黑操作
     */
    private void applyBlock() {
        try {
            String currentUserUid = MyApplication.getApplication(context).getCoreManager().getLocalUserInfo().getUser_uid();

            //删除该用户的聊天消息
            try {
                // Each session deletion has its own try, so a failure for one session type does
                // not skip the other.
                AlarmsProvider.deleteSessionMessages(context, 4, userUid, true, false);
                Log.d(LOG_TAG, "已删除好友聊天消息: uid=" + userUid);
            } catch (Exception e) {
                Log.w(LOG_TAG, "删除好友聊天消息时出错: uid=" + userUid, e);
            }

            //删除该用户的陌生人聊天消息
            try {
                AlarmsProvider.deleteSessionMessages(context, 8, userUid, true, false);
                Log.d(LOG_TAG, "已删除陌生人聊天消息: uid=" + userUid);
            } catch (Exception e) {
                Log.w(LOG_TAG, "删除陌生人聊天消息时出错: uid=" + userUid, e);
            }

            // 延迟 200ms 清理草稿与会话列表
            final AlarmsProvider alarmsProvider = MyApplication.getApplication(context).getCoreManager().getAlarmsProvider();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearConversation(alarmsProvider);
                }
            }, 200);

            // 更新本地缓存（好友列表和陌生人列表）
            updateLocalBlockState(1);

            Log.d(LOG_TAG, "拉黑处理完成: uid=" + userUid);
        } catch (Exception e) {
            Log.e(LOG_TAG, "拉黑处理出错: uid=" + userUid, e);
        }
    }

    /**
     * 取消拉黑处理
     */
    private void cancelBlock() {
        try {
            // 更新本地缓存（好友列表和陌生人列表）
            updateLocalBlockState(0);

            Log.d(LOG_TAG, "取消拉黑处理完成: uid=" + userUid);
        } catch (Exception e) {
            Log.e(LOG_TAG, "取消拉黑处理出错: uid=" + userUid, e);
        }
    }

    /**
     * 更新本地缓存中的block状态（好友列表和陌生人列表）
     */
    private void updateLocalBlockState(int blockStatus) {
        // Changes the cached UserEntity objects in place for both the friend and the guest cache,
        // so a user held in both gets the same state.
        try {
            ImSessionManager coreManager = MyApplication.getApplication(context).getCoreManager();

            // 更新好友缓存
            com.selsatec.chat.cache.FriendCache friendCache = coreManager.getFriendCache();
            UserEntity friend = friendCache.getFriend(userUid);
            if (friend != null) {
                friend.setBlock(blockStatus);
                Log.d(LOG_TAG, "已更新好友列表中的block状态: uid=" + userUid + ", block=" + blockStatus);
            }

            // 更新陌生人缓存
            com.selsatec.chat.cache.UserCache guestCache = coreManager.getGuestsProvider();
            UserEntity guest = guestCache.getUser(userUid);
            if (guest != null) {
                guest.setBlock(blockStatus);
                Log.d(LOG_TAG, "已更新陌生人列表中的block状态: uid=" + userUid + ", block=" + blockStatus);
            }


            // 刷新内存数据
            friendCache.getFriendList(context, false).notifyUpdate(null);
            guestCache.getUsers(context, false).notifyUpdate(null);

        } catch (Exception e) {
            Log.e(LOG_TAG, "更新本地缓存block状态出错: uid=" + userUid, e);
        }
    }

    /**
     * Clears the drafts and edit drafts of kinds 0 and 1, then removes the friend or guest chat
     * entry; the two separate try blocks let the removal run even if draft cleanup throws.
     */
    private void clearConversation(AlarmsProvider alarmsProvider) {
        try {
            DraftManager draftManager = DraftManager.getInstance(context);
            draftManager.clearDraft(0, userUid);
            draftManager.clearDraft(1, userUid);

            AlarmsProvider.clearEditDraft(context, 0, userUid);
            AlarmsProvider.clearEditDraft(context, 1, userUid);
        } catch (Exception e) {
            Log.w(LOG_TAG, "清理草稿失败: uid=" + userUid, e);
        }
        try {
            alarmsProvider.removeFriendOrGuestChatAlarm(context, userUid);
        } catch (Exception e) {
            Log.e(LOG_TAG, "删除会话时出错: uid=" + userUid, e);
        }
    }

    // 在后台与拉黑API交互
    @Override
    protected Object doInBackground(Object[] params) {
        return requestBlockOnServer();
    }

    // 根据结果更新本地数据并回调
    @Override
    protected void onPostExecute(Object result) {
        // A null result from requestBlockOnServer passes through the cast and is logged as a
        // failure.
        handleBlockResult((DataFromServer) result);
    }
}
