package com.selsatec.chat.logic.main.loginimpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.DraftManager;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.model.DelConversationData;
import com.selsatec.chat.logic.chat_root.model.DelFriendData;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selsatec.chat.sqlite.GroupDao;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.GroupSystemMessage;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.chat.im.dto.UserSystemMessage;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.alarm.AlarmMessageDto;
import app.chat.forward.MessageSender;
import app.chat.group.GroupMemberUtils;
import app.chat.group.GroupMessageSender;
import app.im.IncomingMessageHandler;
import app.session.ImSessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import dedup.FingerprintDedupManager;

import app.util.ThreadUtils2;

import app.util.StringUtils;

public class MessageSyncHelper extends AsyncTask {

    public static final String TAG = "MessageSyncHelper";
    private Context appContext = null;
    // 当前实例的请求次数
    private int instanceRequestCount = 0;
    private boolean isPaused = false;

    private static PowerManager.WakeLock wakeLock;
    private static final Object wakeLockLock = new Object();

    private final int instanceId;
    private static int totalRequestCount;
    private static Handler cleanupHandler;
    private static final Map<String, Integer> autoClearTimeMap = new HashMap<>();
    private final Map pendingSessionMap = new HashMap();
    private final Map sessionStateMap = new HashMap();
    private static final Object batchLock = new Object();
    private static volatile boolean syncRunning = false;
    private static final Object syncFlagLock = new Object();

    private final Map sessionTimeCounts = new HashMap();
    private static volatile Runnable syncFinishedCallback = null;
    private final Map sessionLastTimes = new HashMap();
    private final Map sessionUnreadCounts = new HashMap();
    MessageCache messageCache = MessageCache.getInstance();
    // 解析阶段收集的系统通知记录与指令记录
    private final List pendingReadRecords = new ArrayList();
    private final List pendingOpRecords = new ArrayList();

    // 按指令类型分组的待处理消息
    private final Map pendingByType = new ConcurrentHashMap();
    private volatile boolean needSessionRefresh = false;
    // 标记当前实例是否为有效实例（非跳过的重复实例）
    private boolean isActiveInstance = true;

    public MessageSyncHelper(Context context) {
        this(context, 0);
    }

    private static long friendMessageDate(IndexedMessage indexedMessage) {
        return indexedMessage.getMessage().getDate();
    }

    private static long delFriendMessageDate(IndexedMessage indexedMessage) {
        return indexedMessage.getMessage().getDate();
    }

    private static long deleteMessageDate(IndexedMessage indexedMessage) {
        return indexedMessage.getMessage().getDate();
    }

    private void finishMessageSync() {
        String threadName = Thread.currentThread().getName();
        Log.i("MessageSyncHelper", "🏁 finishMessageSync [ID=" + this.instanceId + "], 线程=" + threadName + ", 调用栈:");
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for (int i = 0; i < Math.min(5, stackTrace.length); ++i) {
            Log.d("MessageSyncHelper", "   " + stackTrace[i].toString());
        }

        long lockWaitStart = System.currentTimeMillis();
        synchronized (batchLock) {
            long lockWaitTime = System.currentTimeMillis() - lockWaitStart;
            if (lockWaitTime > 10L) {
                Log.w("MessageSyncHelper", "⚠️ [ID=" + this.instanceId + "] finishMessageSync 锁等待时间: " + lockWaitTime + "ms（可能有多个实例在运行）");
            } else if (lockWaitTime > 0L) {
                Log.d("MessageSyncHelper", "🔒 [ID=" + this.instanceId + "] 获取finishMessageSync锁，等待时间: " + lockWaitTime + "ms");
            }

            MyApplication.syncStartFingerprint = "";
            this.saveFingerprint("");
            this.saveTimestamp(0L);
            Log.i(TAG, "✅✅✅ finishMessageSync: 设置 isReceving=false");
            MyApplication.messageSyncReceiving = false;
            MyApplication.messageSyncStarting = false;
            MyApplication.historyLoading = false;
            ThreadUtils2.runOnMainThread(() -> restoreTitleAfterSync());

            // 本轮补库改动过会话列表时才排序并刷新
            boolean shouldSort = this.needSessionRefresh;
            ThreadUtils2.runInBackground(() -> this.sortSessionList(shouldSort));

            startPeriodicCleanup(this.appContext);
            Log.i("MessageSyncHelper", "消息同步已完成，总请求次数: " + totalRequestCount + "，已启动定时清理");

            synchronized (syncFlagLock) {
                syncRunning = false;
                Log.i("MessageSyncHelper", "✅ 清除同步运行标志，允许创建新实例");
            }
            this.needSessionRefresh = false;

            releaseWakeLock();

            // 触发同步完成回调
            Runnable callback = syncFinishedCallback;
            syncFinishedCallback = null; // 只触发一次
            if (callback != null) {
                try {
                    callback.run();
                } catch (Exception e) {
                    Log.e(TAG, "onSyncFinishedCallback 执行异常", e);
                }
            }
        }
    }

    /**
     * 获取当前用户的UID
     *
     * @return UID，获取失败时返回null
     */
    private String getCurrentUid() {
        try {
            ImSessionManager manager = MyApplication.getInstance().getCoreManager();
            UserEntity localUser = manager.getCurrentUser();
            if (localUser == null) {
                return null;
            }
            return localUser.getUser_uid();
        } catch (Exception e) {
            Log.e("MessageSyncHelper", "获取当前用户UID异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 设置补库完成回调
     *
     * @param callback 补库完成后的回调
     */
    public static void setSyncFinishedCallback(final Runnable callback) {
        syncFinishedCallback = callback;
    }

    /**
     * 获取会话ID：群聊直接使用群ID；单聊时若发送者是自己，则会话对象为接收者
     */
    private String resolveSessionId(int chatType, final String senderId, final String receiverId, final String groupId) {

        String sessionId;
        if (chatType == 2) {
            sessionId = groupId;
        } else {
            String currentUid = getCurrentUid();
            if (currentUid == null) {
                Log.w("MessageSyncHelper", "getSessionId: 获取UID失败，使用senderId");
                sessionId = senderId;
            } else {
                if (currentUid.equals(senderId)) {
                    sessionId = receiverId;
                } else {
                    sessionId = senderId;
                }
            }
        }
        return sessionId;
    }

    /**
     * 统计会话消息时间，用于待处理未读数计算
     *
     * @param chatType 0-好友，1-陌生人，2-群聊
     */
    private void countSessionTime(int chatType, String sessionId, long date, String senderId) {
        String uid = getCurrentUid();
        if (uid != null && !uid.equals(senderId)) {
            String sessionKey = buildSessionKey(chatType, sessionId);
            long lastReadTime = ((Long) this.sessionLastTimes.getOrDefault(sessionKey, 0L)).longValue();
            if (date <= lastReadTime) {
                return;
            }

            TreeMap timeCounts = (TreeMap) this.sessionTimeCounts.computeIfAbsent(sessionKey,
                    (Function<String, TreeMap>) MessageSyncHelper::createTimeCountMap);
            timeCounts.merge(date, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
        }
    }

    /**
     * 根据消息类型将指令消息分发到对应处理容器
     *
     * @param message 解析后的消息对象
     */
    private void enqueueByType(Message message, int msgType, String sessionId, int chatType) {
        MessageType type = MessageType.fromMsgType(msgType);

        Map sessionMap = (Map) this.pendingByType.get(type);
        if (sessionMap == null) {
            Log.e("MessageProcessor", "未知的消息类型: " + msgType);
            return;
        }

        // 按会话分组，IndexedMessage 携带会话类型
        List indexedMessages = (List) sessionMap.computeIfAbsent(sessionId,
                (Function<String, List>) MessageSyncHelper::createMessageList);
        indexedMessages.add(new IndexedMessage(message, chatType));
    }

    /**
     * 获取消息的时间戳
     *
     * @param row 消息数据
     * @return 时间戳，解析失败返回0
     */
    private static long getMessageTimestamp(List row) {
        try {
            if (row != null && row.size() > 11) {
                String timeStr = (String) row.get(11);
                return Long.parseLong(timeStr);
            }
        } catch (Exception e) {
        }

        return 0L;
    }

    private List parseMessageList(String json) {
        try {
            return (List) new Gson().fromJson(json, new TypeToken<List<List<String>>>() {}.getType());
        } catch (Exception e) {
            Log.e("JsonParse", "解析JSON失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 更新会话最后已读时间
     */
    private void updateSessionLastTime(String sessionKey, long readTime) {
        if (readTime > 0L && !TextUtils.isEmpty(sessionKey)) {
            long lastReadTime = ((Long) this.sessionLastTimes.merge(sessionKey, readTime,
                    (BiFunction<Long, Long, Long>) Math::max)).longValue();
            this.removeCountsUpTo(sessionKey, lastReadTime);
        }
    }

    private void markSessionListDirty(final String reason) {
        this.needSessionRefresh = true;
        Log.d(TAG, "标记本轮补库需要刷新会话列表: " + reason);
    }

    private void resetSessionCounts(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            return;
        }
        this.sessionTimeCounts.remove(sessionKey);
        this.sessionLastTimes.remove(sessionKey);
        this.sessionUnreadCounts.remove(sessionKey);
    }

    private void addToTemporaryTable(int chatType, String sessionId, Message message) {
        // 如果消息为null，跳过添加
        if (message == null) {
            Log.w("AddToTemporaryTable",
                  "消息对象为null，跳过添加到临时表。sessionId: " + sessionId +
                  ", chatType: " + chatType);
            return;
        }

        if (message.getMsgType() == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            Log.d("AddToTemporaryTable",
                  "【自动清理消息】准备添加到临时表: chatType=" + chatType +
                  ", sessionId=" + sessionId +
                  ", CHAT_TYPE_GROUP$CHAT=" + 2 +
                  ", 是否匹配: " + (chatType == 2));
        }

        if (chatType == 0) {
            messageCache.addFriendMessage(sessionId, message);
        } else if (chatType == 1) {
            messageCache.addGuestMessage(sessionId, message);
        } else if (chatType == 2) {
            messageCache.addGroupMessage(sessionId, message);
            if (message.getMsgType() == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                Log.d("AddToTemporaryTable",
                      "【自动清理消息】已添加到群聊临时表: sessionId=" + sessionId +
                      ", 当前群消息总数: " + (messageCache.groupMessages.get(sessionId) != null ?
                                            ((List) messageCache.groupMessages.get(sessionId)).size() : 0));
            }
        } else {
            Log.w("AddToTemporaryTable",
                  "未知的chatType: " + chatType + ", sessionId: " + sessionId +
                  ", msgType: " + message.getMsgType());
        }
    }

    /**
     * 获取会话未读数：待处理计数加上会话列表中已有的未读数
     */
    private int getUnreadCount(int chatType, String sessionId) {
        String countMapKey = buildSessionKey(chatType, sessionId);
        int pendingCount = sumSessionCounts(chatType, sessionId);
        this.sessionUnreadCounts.computeIfAbsent(countMapKey,
                (Function<String, Integer>) key -> computeUnreadCount(chatType, sessionId, key));
        int currentUnread = ((Integer) this.sessionUnreadCounts.get(countMapKey)).intValue();
        return currentUnread + pendingCount;
    }

    private static List createMessageList(String key) {
        return new CopyOnWriteArrayList<>();
    }

    private static TreeMap createTimeCountMap(String key) {
        return new TreeMap<>();
    }

    public static void cacheAutoClearTime(UserEntity user, GroupEntity group) {
        if (user != null && user.getAutoClearMessageTime() != null) {
            autoClearTimeMap.put(user.getUser_uid(), user.getAutoClearMessageTime());
        }

        if (group != null && group.getAutoClearMessageTime() != null) {
            autoClearTimeMap.put(group.getG_id(), group.getAutoClearMessageTime());
        }

    }

    private void initAutoClearTimes() {
        String currentUid = getCurrentUid();
        if (currentUid == null) {
            Log.w("MessageSyncHelper", "initSessionAutoTimeRanges: 获取UID失败");
            return;
        }
        AutoClearSettingsTable autoClear = AutoClearSettingsTable.getInstance(this.appContext);
        autoClearTimeMap.putAll(autoClear.getAutoClearTimes(currentUid));

    }

    private static String buildSessionKey(int chatType, String sessionId) {
        return new StringBuilder().append(chatType).append("\u0001").append(sessionId).toString();
    }

    private static void refreshTitle() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.refreshAlarms();
        }
    }

    private static void releaseWakeLock() {
        synchronized (wakeLockLock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Throwable e) {
                    Log.e(TAG, "WakeLock release 失败: " + e.getMessage());
                }
            }
        }
    }

    public void cancelPeriodicCleanup() {
        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
            cleanupHandler = null;
        }

    }

    private void startPeriodicCleanup(Context context) {
        if (cleanupHandler != null) {
            return;
        }
        cleanupHandler = new Handler(Looper.getMainLooper());
        // 每分钟清理一次已过期的自动清理消息
        cleanupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = WidgetUtils.currentServerTime;
                MyApplication.getInstance().getCoreManager().getContactCache().clearExpiredMessages(context, now);
                MyApplication.getInstance().getCoreManager().getGroupCache().clearExpiredMessages(context, now);
                MessageSyncHelper.cleanupHandler.postDelayed(this, 60000L);
            }
        }, 1000L);
    }

    private static void acquireWakeLock(Context context) {
        synchronized (wakeLockLock) {
            // 懒加载创建 WakeLock（避免类加载触发 PowerManager）
            if (wakeLock == null && context != null) {
                try {
                    Context appContext = context.getApplicationContext();
                    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        wakeLock = pm.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                "MessageSync:sync"
                        );
                        if (wakeLock != null) {
                            wakeLock.setReferenceCounted(false);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "WakeLock 创建失败: " + e.getMessage());
                }
            }

            // 获取锁（带超时保护）
            if (wakeLock != null && !wakeLock.isHeld()) {
                try {
                    wakeLock.acquire(30 * 60 * 1000L); // 最多30分钟
                } catch (Throwable e) {
                    Log.e(TAG, "WakeLock acquire 失败: " + e.getMessage());
                }
            }
        }
    }

    private void processPendingMessages() {
        for (MessageType type : MessageType.values()) {
            Map sessionMap = (Map) this.pendingByType.get(type);
            if (sessionMap != null) {
                for (Map.Entry entry : (Set<Map.Entry>) sessionMap.entrySet()) {
                    String sessionId = (String) entry.getKey();
                    List messages = (List) entry.getValue();
                    switch (type) {
                    case READ:
                        this.processReadMessages(sessionId, messages);
                        break;
                    case EDIT:
                        this.processEditMessages(sessionId, messages);
                        break;
                    case REVOKE:
                        this.processRevokeMessages(sessionId, messages);
                        break;
                    case MULTI_DELETIONS:
                        this.processMultiDelete(sessionId, messages);
                        break;
                    case DELETE:
                        this.processDeleteMessage(sessionId, messages);
                        break;
                    case DEL_CONVERSATION:
                        this.processDelConversation(sessionId, messages);
                        break;
                    case DEL_FRIEND:
                        this.processDelFriend(sessionId, messages);
                        break;
                    case FACE_REPLY:
                        this.processFaceReply(sessionId, messages);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        this.pendingByType.clear();
        for (MessageType type : MessageType.values()) {
            this.pendingByType.put(type, new ConcurrentHashMap());
        }

    }

    private void retryRequest() {
        try {
            this.instanceRequestCount++;
            if (this.instanceRequestCount > 1_000_000_000) {
                Log.w("MessageSyncHelper", "达到最大请求次数限制(1000000000)，停止重试，总请求次数: " + totalRequestCount);
                ThreadUtils2.runOnMainThread(() -> this.finishAfterRetryLimit());
                return;
            }

            Log.i("MessageSyncHelper", "开始重试请求历史消息，当前实例请求次数: " + this.instanceRequestCount
                                       + "，总请求次数: " + totalRequestCount + "，时间: " + this.currentTimeString());
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.refreshAlarms();
            }

            ThreadUtils2.runInBackground(() -> this.retryRequestHistory());
        } catch (Exception e) {
            Log.e("RetryRequest", "重试请求历史消息失败: " + e.getMessage(), e);
        }

    }

    /**
     * 从当前批次最后一条消息获取指纹码，并保存其时间戳。
     *
     * @param messageList 消息
     * @return fingerPrint
     */
    private String getLatestFingerprint(List messageList) {
        try {
            if (messageList != null && !messageList.isEmpty()) {
                // 获取当前批次的最后一条消息（这是保存fingerPrint断点的记录）
                List lastData = (List) messageList.get(messageList.size() - 1);
                if (lastData != null && lastData.size() > 11) {
                    // 根据会话类型确定fingerPrint在数组中的索引
                    int msgType = Integer.parseInt((String) lastData.get(6));
                    String fingerPrint;
                    if (msgType == 2) {
                        // 群聊消息：检查size是否足够
                        if (lastData.size() <= 15) {
                            Log.w("GetLatestFingerprintFromBatch", "群聊消息size不足，无法获取指纹码");
                            return "";
                        }
                        fingerPrint = (String) lastData.get(15);
                    } else {
                        // 单聊消息
                        fingerPrint = (String) lastData.get(14);
                    }

                    // 获取时间戳（用于记录）
                    long timeStamp;
                    try {
                        timeStamp = Long.parseLong((String) lastData.get(11));
                    } catch (Exception e) {
                        Log.e("GetLatestFingerprintFromBatch", "解析时间戳失败", e);
                        timeStamp = 0L;
                    }

                    Log.d("GetLatestFingerprintFromBatch",
                          "从当前批次最后一条消息获取: fingerprint=" + fingerPrint +
                          ", timestamp=" + timeStamp + ", chatType=" + msgType);

                    // 保存时间戳
                    saveTimestamp(timeStamp);

                    return fingerPrint;
                } else {
                    Log.w("GetLatestFingerprintFromBatch",
                          "最后一条消息格式不正确，size: " + (lastData != null ? lastData.size() : 0));
                }
            } else {
                Log.w("GetLatestFingerprintFromBatch", "当前批次消息为空");
            }
        } catch (Exception e) {
            Log.e("GetLatestFingerprintFromBatch", "从当前批次获取指纹码失败: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * 自己发出的已读回执：更新对应会话的已读时间戳
     *
     * @param chatType 0-好友，1-陌生人，2-群聊
     * @param sessionId 会话ID
     * @param senderId 发送者ID
     * @param text 消息内容
     */
    private void updateReadTimestamp(int chatType, String sessionId, String senderId, String text) {
        if (!TextUtils.isEmpty(text)) {
            String uid = getCurrentUid();
            if (!TextUtils.isEmpty(uid) && TextUtils.equals(uid, senderId)) {
                try {
                    ReadMessageData readData = MsgBodyRoot.GSON.fromJson(text, ReadMessageData.class);
                    if (readData != null && readData.getReadTimeStamp() > 0L) {
                        String sessionKey = buildSessionKey(chatType, sessionId);
                        this.updateSessionLastTime(sessionKey, readData.getReadTimeStamp());
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    private static void refreshTitleOnCreate() {
        try {
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.refreshAlarms();
            }
        } catch (Exception e) {
            Log.e("MessageSyncHelper", "更新标题失败: " + e.getMessage());
        }

    }

    private static void restoreTitleAfterSync() {
        try {
            Log.i(TAG, "✅ 主线程任务执行: isReceving=" + MyApplication.messageSyncReceiving);

            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                Log.i(TAG, "✅ MainActivity 实例存在，调用 updateAlarmsFragmentTitle");
                activity.refreshAlarms();
                Log.i(TAG, "✅ updateAlarmsFragmentTitle 调用完成");
            } else {
                Log.e(TAG, "❌ MainActivity 实例为 null！无法更新标题");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 恢复标题失败: " + e.getMessage(), e);
        }
    }

    private void retryRequestHistory() {
        try {
            Thread.sleep(10000L);
            Log.d("MessageSyncHelper", "重试延迟结束，开始执行后台HTTP请求");
            DataFromServer result = this.requestLatestHistory();
            if (result != null && result.isSuccess()) {
                List messageList = this.parseMessageList((String) result.getReturnValue());
                if (messageList == null) {
                    Log.w("MessageSyncHelper", "解析消息数据失败，返回null");
                    ThreadUtils2.runOnMainThread(() -> this.finishAfterParseFailure());
                    return;
                }

                Log.i("MessageSyncHelper", "重试成功，本次拉取历史消息条数: " + messageList.size() + " 条");
                this.pendingByType.clear();
                for (MessageType type : MessageType.values()) {
                    this.pendingByType.put(type, new ConcurrentHashMap());
                }

                this.initAutoClearTimes();
                boolean needNextPage = messageList.size() >= 10000;
                acquireWakeLock(this.appContext);

                this.convertToMessages(messageList);

                String fingerPrint = "";
                if (needNextPage) {
                    fingerPrint = this.getLatestFingerprint(messageList);
                    Log.i("MessageSyncHelper", "消息数量达到批次上限(" + messageList.size()
                                               + ")，从当前批次获取指纹码: " + fingerPrint);
                }

                if (needNextPage && !TextUtils.isEmpty(fingerPrint)) {
                    Log.i("MessageSyncHelper", "重试成功，消息处理完成，继续请求历史消息");
                    this.continueRequestHistory(fingerPrint);
                } else {
                    Log.i("MessageSyncHelper", "重试成功，历史消息拉取完成，总请求次数: " + totalRequestCount);
                    ThreadUtils2.runOnMainThread(() -> this.finishAfterRetrySuccess());
                }
            } else {
                Log.e("MessageSyncHelper", "重试失败，再次准备重试");
                this.retryRequest();
            }

        } catch (Exception e) {
            Log.e("RetryRequest", "后台重试请求失败: " + e.getMessage(), e);
            ThreadUtils2.runOnMainThread(() -> this.finishAfterRetryError());
        }
    }

    private static void setHistoryLoadingOn() {
        MyApplication.historyLoading = true;
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.refreshAlarms();
        }
    }

    private static void setHistoryLoadingOff() {
        MyApplication.historyLoading = false;
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.refreshAlarms();
        }
    }

    private void continueRequestHistory(String fingerprint) {

        Log.i("MessageSyncHelper", "🔄 continueRequestHistoryMessagesIterative [ID="
                               + this.instanceId + "], 线程=" + Thread.currentThread().getName() + ", fingerprint=" + fingerprint);
        String nextFingerprint;
        if (!TextUtils.isEmpty(fingerprint)) {
            this.saveFingerprint(fingerprint);
            MyApplication.messageSyncParams.setStartFingerprint(fingerprint);
        }

        nextFingerprint = fingerprint;

        while (!TextUtils.isEmpty(nextFingerprint)) {
            if (++this.instanceRequestCount > 1_000_000_000) {
                Log.w("MessageSyncHelper", "达到最大请求次数限制(1000000000)，停止继续请求，总请求次数: "
                                           + totalRequestCount);
                break;
            }

            try {
                DataFromServer nextPageResult = this.requestHistoryFrom(nextFingerprint);
                if (nextPageResult != null && nextPageResult.isSuccess()) {
                    List nextMessageList = this.parseMessageList((String) nextPageResult.getReturnValue());
                    if (nextMessageList == null) {
                        this.scheduleFinish();
                        return;
                    }

                    boolean hasNextPage = nextMessageList.size() >= 10000;
                    long processStart = System.currentTimeMillis();
                    this.convertToMessages(nextMessageList);
                    Log.d("Performance", "🎯 本批消息处理总耗时: " + (System.currentTimeMillis() - processStart)
                                         + "ms，消息数: " + nextMessageList.size());
                    if (!hasNextPage) {
                        break;
                    }

                    String latestFingerprint = this.getLatestFingerprint(nextMessageList);
                    if (TextUtils.isEmpty(latestFingerprint)) {
                        break;
                    }

                    nextMessageList.clear();
                    this.saveFingerprint(latestFingerprint);
                    MyApplication.messageSyncParams.setStartFingerprint(latestFingerprint);
                    Log.i("MessageSyncHelper", "数据已保存完成，继续请求历史消息，fingerprint=" + latestFingerprint);

                    // 通知UI显示拉取中状态
                    ThreadUtils2.runOnMainThread(() -> setHistoryLoadingOn());

                    // 在后台线程中延迟，让UI有时间更新
                    try {
                        Thread.sleep(2000L); // 延迟2秒
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.w(TAG, "补库线程被中断", e);
                        return;
                    }

                    // 关闭拉取中状态，恢复"消息"标题
                    ThreadUtils2.runOnMainThread(() -> setHistoryLoadingOff());

                    // 再次延迟，确保UI更新完成（2+4=6秒）
                    try {
                        Thread.sleep(4000L); // 延迟4秒
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.w(TAG, "补库线程被中断", e);
                        return;
                    }
                    nextFingerprint = latestFingerprint;
                } else {
                    this.retryRequest();
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "补库过程中发生异常", e);
                break;
            }
        }

        this.scheduleFinish();
    }

    private void convertToMessages(List messageList) {
        Log.i("MessageSyncHelper", "🔄 convertToMessages [ID=" + this.instanceId + "], 线程=" + Thread.currentThread().getName()
                                   + ", 消息数=" + messageList.size() + ", " + this.currentTimeString());
        Set seenFingerprints = new HashSet<>();
        List sortedList = new ArrayList<>(messageList);
        // 按消息时间升序处理
        Collections.sort(sortedList, Comparator.comparingLong((List row) -> getMessageTimestamp(row)));
        int groupMessageCount = 0;
        for (Object item : sortedList) {
            List row = (List) item;
            String fingerPrint = row.size() > 14 ? (String) row.get(14) : null;
            if (TextUtils.isEmpty(fingerPrint)) {
                Log.w("ConvertMessage", "指纹码为空，跳过该消息");
                continue;
            }
            if (seenFingerprints.contains(fingerPrint)) {
                Log.d("ConvertMessage", "指纹码重复，跳过：" + fingerPrint);
                continue;
            }
            seenFingerprints.add(fingerPrint);
            if (FingerprintDedupManager.getInstance().isProcessed(fingerPrint)) {
                continue;
            }
            FingerprintDedupManager.getInstance().markProcessed(fingerPrint);

            try {
                Message message = new Message();
                message.setSenderId((String) row.get(0));
                String senderId = (String) row.get(0);
                String senderNick = (String) row.get(1);
                String senderAvatar = (String) row.get(2);
                String receiverId = (String) row.get(3);
                String receiverNick = (String) row.get(4);
                String receiverAvatar = (String) row.get(5);
                int chatType = Integer.parseInt((String) row.get(6));
                int msgType = Integer.parseInt((String) row.get(7));
                if (chatType == 2) {
                    groupMessageCount++;
                }
                String secureText = (String) row.get(9);
                String text = (String) row.get(8);
                message.setText(text);

                if (msgType != MsgType.TYPE_TYPING && (chatType == 0 || chatType == 1)) {
                    UserEntity localUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
                    if (localUser != null && localUser.hasRSAKeys()) {
                        String uid = localUser.getUser_uid();
                        if (uid == null || !uid.equals(senderId)) {
                            // 收到的消息：解密 m 字段
                            if (text != null && !text.isEmpty()) {
                                try {
                                    String decrypted = RSAEncryptionHelper.decrypt(text, localUser.getPrivateKey());
                                    if (decrypted == null || decrypted.isEmpty()) {
                                        Log.w(TAG, "离线消息 m 字段解密失败，使用原文");
                                    } else {
                                        text = decrypted;
                                        message.setText(decrypted);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "离线消息 m 字段解密异常，使用原文", e);
                                }
                            }
                        } else if (secureText != null && !secureText.isEmpty()) {
                            // 自己发出的消息：解密 s 字段
                            try {
                                String decrypted = RSAEncryptionHelper.decrypt(secureText, localUser.getPrivateKey());
                                if (decrypted != null && !decrypted.isEmpty()) {
                                    text = decrypted;
                                    message.setText(decrypted);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "离线消息 s 字段解密异常，使用原文", e);
                            }
                        }
                    }
                } else if (msgType != MsgType.TYPE_TYPING && chatType == 2) {
                    String privateKey = null;
                    GroupEntity group = MyApplication.getInstance().getCoreManager().getGroupInfoProvider().findGroup(receiverId);
                    if (group != null && group.getPrivateKey() != null) {
                        privateKey = group.getPrivateKey();
                    } else {
                        // 缓存中没有群私钥时从数据库查询
                        try {
                            UserEntity localUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
                            if (localUser != null) {
                                GroupDao groupDao = GroupDao.getInstance(this.appContext);
                                groupDao.open();
                                privateKey = groupDao.getGroupPrivateKey(localUser.getUser_uid(), receiverId);
                                groupDao.close();
                                if (privateKey != null && group != null) {
                                    group.setPrivateKey(privateKey);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "查询群私钥失败", e);
                        }
                    }
                    if (privateKey != null && text != null && !text.isEmpty()) {
                        try {
                            String decrypted = RSAEncryptionHelper.decrypt(text, privateKey);
                            if (decrypted == null || decrypted.isEmpty()) {
                                Log.w(TAG, "群离线消息解密失败，使用原文");
                            } else {
                                text = decrypted;
                                message.setText(decrypted);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "群离线消息解密异常，使用原文", e);
                        }
                    }
                }

                message.setDate(Long.parseLong((String) row.get(11)));
                long date = Long.parseLong((String) row.get(11));

                Long validTime2;
                try {
                    String validTimeStr;
                    if (row.size() > 13 && (validTimeStr = (String) row.get(13)) != null
                            && !validTimeStr.isEmpty() && !validTimeStr.equals("null")) {
                        validTime2 = Long.parseLong(validTimeStr);
                    } else {
                        validTime2 = null;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "解析validTime2字段失败: " + e.getMessage());
                    validTime2 = null;
                }

                message.setFingerPrintOfProtocal(fingerPrint);
                String parentFingerPrint = row.size() > 15 ? (String) row.get(15) : null;
                if (row.size() > 17) {
                    message.setQuote_fp((String) row.get(17));
                }
                if (row.size() > 18) {
                    message.setQuote_sender_uid((String) row.get(18));
                }
                if (row.size() > 19) {
                    message.setQuote_sender_nick((String) row.get(19));
                }
                if (row.size() > 20) {
                    try {
                        message.setQuote_status(Integer.parseInt((String) row.get(20)));
                    } catch (Exception e) {
                    }
                }
                if (row.size() > 21) {
                    message.setQuote_content((String) row.get(21));
                }
                if (row.size() > 22) {
                    try {
                        message.setQuote_type(Integer.parseInt((String) row.get(22)));
                    } catch (Exception e) {
                    }
                }
                message.setMsgType(msgType);
                message.setIsRead(0);
                message.setSendStatus(Message.SendStatus.beReceived);
                message.setSendStatusSecondary(Message.SendStatusSecondary.none);
                message.getDownloadStatus().setStatus(Message.DownloadStatus.NONE);

                String sessionId = resolveSessionId(chatType, senderId, receiverId, receiverId);

                // 群组系统通知（MT66）
                if (chatType == 2 && text != null && text.startsWith("{")) {
                    String mt66Json = null;
                    try {
                        GroupSystemMessage groupSystemMessage = GroupMessageSender.parseGroupSystemMessage(text);
                        if (groupSystemMessage != null && groupSystemMessage.getSort() > 0) {
                            Map map = new HashMap<>();
                            map.put("t", receiverId);
                            map.put("ty", 66);
                            map.put("m", text);
                            map.put("f", senderId != null ? senderId : "0");
                            map.put("nickName", senderNick != null ? senderNick : "");
                            map.put("cy", 2);
                            map.put("quote_status", 0);
                            map.put("quote_type", 0);
                            if (fingerPrint != null) {
                                map.put("parentFp", fingerPrint);
                            }
                            mt66Json = new Gson().toJson(map);
                            Log.d(TAG, "离线消息中发现MT66群组系统通知，调用processMT66处理，gid="
                                       + receiverId + ", fingerprint=" + fingerPrint);
                        }
                    } catch (Exception e) {
                        mt66Json = null;
                    }
                    if (mt66Json != null) {
                        try {
                            IncomingMessageHandler.handleGroupSystemMessage(this.appContext, fingerPrint, mt66Json, date, true);
                            PendingRecord record = new PendingRecord();
                            record.sessionId = sessionId;
                            record.date = date;
                            record.fingerprint = fingerPrint;
                            record.chatType = chatType;
                            record.countUnread = true;
                            this.pendingReadRecords.add(record);
                            Log.d(TAG, "记录MT66消息待处理未读数: sessionId=" + sessionId + ", date=" + date);
                            continue;
                        } catch (Exception e) {
                            Log.e(TAG, "处理离线MT66消息失败", e);
                        }
                    }
                }

                // 用户个人系统通知（MT67）
                if ((chatType == 0 || chatType == 1) && text != null && text.startsWith("{")) {
                    String mt67Json = null;
                    try {
                        UserSystemMessage userSystemMessage = MessageSender.parseUserSystemMessage(text);
                        if (userSystemMessage != null && userSystemMessage.getSort() > 0) {
                            Map map = new HashMap<>();
                            map.put("f", senderId != null ? senderId : "0");
                            map.put("t", receiverId);
                            map.put("m", text);
                            map.put("cy", chatType == 0 ? 0 : 1);
                            map.put("ty", MsgType.TYPE_SYSTEAM$INFO);
                            map.put("vt", 0);
                            map.put("quote_status", 0);
                            map.put("quote_type", 0);
                            if (fingerPrint != null) {
                                map.put("parentFp", fingerPrint);
                            }
                            mt67Json = new Gson().toJson(map);
                            Log.d(TAG, "离线消息中发现MT67用户个人系统通知，调用processMT67处理，fromUid="
                                       + senderId + ", toUid=" + receiverId + ", fingerprint=" + fingerPrint);
                        }
                    } catch (Exception e) {
                        mt67Json = null;
                    }
                    if (mt67Json != null) {
                        try {
                            IncomingMessageHandler.handleUserSystemMessage(this.appContext, fingerPrint, mt67Json, date, true);
                            PendingRecord record = new PendingRecord();
                            record.sessionId = sessionId;
                            record.date = date;
                            record.fingerprint = fingerPrint;
                            record.chatType = chatType;
                            record.countUnread = false;
                            this.pendingReadRecords.add(record);
                            Log.d(TAG, "记录MT67消息待处理未读数: sessionId=" + sessionId + ", date=" + date);
                            continue;
                        } catch (Exception e) {
                            Log.e(TAG, "处理离线MT67消息失败", e);
                        }
                    }
                }

                if (msgType != MsgType.TYPE_READ && msgType != MsgType.TYPE_EDIT && msgType != MsgType.TM_TYPE_MULTI_DELETION && msgType != MsgType.TM_TYPE_MULTI_DELETIONS && msgType != MsgType.TYPE_REVOKE
                        && msgType != MsgType.TM_TYPE_CLEAR_MSG && msgType != MsgType.TYPE_DEL_CONVERSATION && msgType != MsgType.TYPE_DEL_FRIEND && msgType != MsgType.TYPE_TYPING && msgType != MsgType.TM_TYPE_FACE_REPLY) {
                    processNormalMessage(message, msgType, sessionId, chatType, senderId, receiverId, senderNick,
                            senderAvatar, receiverNick, receiverAvatar, text, date, fingerPrint, parentFingerPrint,
                            validTime2);
                    continue;
                }

                // 指令消息
                String sessionKey = buildSessionKey(chatType, sessionId);
                if (msgType == MsgType.TM_TYPE_CLEAR_MSG || msgType == MsgType.TYPE_READ || msgType == MsgType.TYPE_DEL_CONVERSATION || msgType == MsgType.TYPE_DEL_FRIEND) {
                    if (msgType == MsgType.TYPE_READ) {
                        updateReadTimestamp(chatType, sessionId, senderId, message.getText());
                    } else {
                        resetSessionCounts(sessionKey);
                    }
                    PendingOp op = new PendingOp();
                    op.sessionId = sessionId;
                    op.date = date;
                    op.msgType = msgType;
                    this.pendingOpRecords.add(op);
                }
                processCommandMessage(message, msgType, sessionId, chatType);
            } catch (Exception e) {
                Log.e("ConvertMessage", "单个消息转换失败: " + e.getMessage() + "，数组: " + row);
            }
        }
        Log.i("MessageSyncHelper", "📦 convertToMessages 完成: 本批总数=" + messageList.size()
                                   + ", 其中群聊条数=" + groupMessageCount + ", groupChatTable.size()="
                                   + this.messageCache.groupMessages.size());
        Log.i("MessageSyncHelper", "📦 processAllBatches [ID=" + this.instanceId + "], 线程="
                                   + Thread.currentThread().getName() + ", " + this.currentTimeString());
        long lockWaitStart = System.currentTimeMillis();
        synchronized (batchLock) {
            long lockWaitTime = System.currentTimeMillis() - lockWaitStart;
            if (lockWaitTime > 10L) {
                Log.w("MessageSyncHelper", "⚠️ [ID=" + this.instanceId + "] 批处理锁等待时间: " + lockWaitTime
                                           + "ms（可能有多个实例在运行）");
            } else if (lockWaitTime > 0L) {
                Log.d("MessageSyncHelper", "🔒 [ID=" + this.instanceId + "] 获取批处理锁，等待时间: " + lockWaitTime + "ms");
            }
            Log.i("MessageSyncHelper", "▶️ 开始批处理 [ID=" + this.instanceId + "], 线程=" + Thread.currentThread().getName());
            this.batchProcessAllMessages(this.appContext);
            this.processPendingMessages();
            Log.i("MessageSyncHelper", "✅ 批处理完成 [ID=" + this.instanceId + "]");
        }
        this.messageCache.friendMessages.clear();
        this.messageCache.guestMessages.clear();
        this.messageCache.groupMessages.clear();
    }

    private Message createIncomingMessage(String senderId, String senderName, String text, Context context, long date,
            int msgType, String fingerPrint, String parentFingerPrint, String avatar, Message quoteMessage,
            int chatType) {
        Message incoming = MessageExt.prepareChatMessageData_incoming(senderId, senderName, text, context, date, msgType);
        incoming.setFingerPrintOfProtocal(fingerPrint);
        incoming.setQuoteMeta(quoteMessage);
        incoming.setSendStatus(Message.SendStatus.beReceived);
        incoming.setSendDisplayAvatar(avatar);
        if (chatType == 2) {
            incoming.setFingerPrintOfParent(parentFingerPrint);
        }
        return incoming;
    }

    private void processNormalMessage(Message message, int msgType, String sessionId, int chatType, String senderId,
            String receiverId, String senderNick, String senderAvatar, String receiverNick, String receiverAvatar,
            String text, long date, String fingerPrint, String parentFingerPrint, Long validTime2) {
        try {
            String peerId = senderId;
            long serverTime = MyApplication.loginTimestamp;
            String currentUid = getCurrentUid();
            String displayName;
            String displayAvatar;
            // 自己发出的消息显示接收者的昵称和头像
            if (currentUid != null && currentUid.equals(senderId)) {
                peerId = receiverId;
                displayName = receiverNick;
                displayAvatar = receiverAvatar;
            } else {
                displayName = senderNick;
                displayAvatar = senderAvatar;
            }
            message.setSenderDisplayName(displayName);
            message.setSendDisplayAvatar(displayAvatar);
            if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                Log.d("ProcessNormalMessage", "【自动清理消息】收到自动清理消息（仅显示）: " + text + ", sessionId="
                                              + sessionId + ", chatType=" + chatType);
            }
            Message incoming = createIncomingMessage(senderId, displayName, text, this.appContext, date, msgType,
                    fingerPrint, parentFingerPrint, displayAvatar, message, chatType);
            if (incoming == null) {
                Log.w("ProcessNormalMessage", "创建消息对象失败，返回null，跳过该消息。fingerPrint: " + fingerPrint);
                return;
            }
            if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                Log.d("ProcessNormalMessage", "【自动清理消息】消息对象创建成功: " + incoming.getText() + ", expireTime="
                                              + incoming.getExpireTime() + ", msgType=" + incoming.getMsgType());
            }
            long expireTime;
            if (msgType != MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                Long validTime;
                if ((validTime2 == null || validTime2 <= 0L) && text != null) {
                    try {
                        if (text.startsWith("{")) {
                            MsgBodyRoot root = MsgBodyRoot.parseFromSender(text);
                            validTime = root != null ? root.getVt() : validTime2;
                        } else {
                            validTime = validTime2;
                        }
                    } catch (Exception e) {
                        validTime = validTime2;
                    }
                } else {
                    validTime = validTime2;
                }
                if (validTime != null && validTime > 0L) {
                    expireTime = validTime;
                    incoming.setExpireTime(expireTime);
                } else {
                    // 没有消息自带的有效期时，按会话的自动清理设置计算过期时间
                    Integer autoClearTime = autoClearTimeMap.get(chatType == 2 ? receiverId : peerId);
                    int autoClearValue = autoClearTime != null ? autoClearTime : 0;
                    expireTime = autoClearValue > 0 ? WidgetUtils.calcExpireTime(date, autoClearValue) : 0L;
                    if (expireTime > 0L) {
                        incoming.setExpireTime(expireTime);
                    }
                }
            } else {
                expireTime = 0L;
            }
            if (expireTime != 0L && expireTime <= serverTime) {
                if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                    Log.w("ProcessNormalMessage", "【自动清理消息】消息被过滤（已过期）: sessionId=" + sessionId
                                                  + ", expireTime=" + expireTime + ", serverTime=" + serverTime);
                }
                return;
            }
            String uid = getCurrentUid();
            if (uid != null && !senderId.equals(uid)) {
                countSessionTime(chatType, sessionId, date, senderId);
            }
            if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                Log.d("ProcessNormalMessage", "【自动清理消息】准备添加到临时表: sessionId=" + sessionId + ", chatType="
                                              + chatType + ", expireTime=" + expireTime + ", serverTime=" + serverTime);
            }
            addToTemporaryTable(chatType, sessionId, incoming);
            if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                Log.d("ProcessNormalMessage", "【自动清理消息】已添加到临时表: sessionId=" + sessionId);
            }
        } catch (Exception e) {
            Log.e("ProcessNormalMessage", "处理普通消息失败: " + e.getMessage(), e);
        }
    }

    private void ensureMessageTable(Context context) {
        try {
            UserEntity localUser = MyApplication.getApplication(context).getCoreManager().getCurrentUser();
            if (localUser == null) {
                Log.w(TAG, "未获取到账号信息，跳过表创建检查");
                return;
            }
            String uid = localUser.getUser_uid();
            DatabaseManager dbManager = DatabaseManager.getInstance(context);
            try {
                SQLiteDatabase db = dbManager.getDatabase(true);
                if (!DatabaseManager.tableExists(db, uid)) {
                    DatabaseManager.createUnifiedChatTable(db, uid);
                    Log.i(TAG, "✅ 为账号创建消息表: " + uid);
                } else {
                    Log.d(TAG, "账号消息表已存在: " + uid);
                }
            } finally {
                dbManager.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "确保表存在失败", e);
        }
    }

    private DataFromServer requestLatestHistory() {
        String lastFingerprint = MyApplication.messageSyncParams.getStartFingerprint();
        String fingerPrint = TextUtils.isEmpty(lastFingerprint) ? this.getSavedFingerprint() : lastFingerprint;
        if (!TextUtils.isEmpty(fingerPrint)) {
            FingerprintDedupManager.getInstance().markProcessed(fingerPrint);
        }
        String luid = MyApplication.messageSyncParams.getLuid();
        String ruid = MyApplication.messageSyncParams.getRuid();
        long startTimestamp = MyApplication.messageSyncParams.getStartTimestamp();
        long endTimestamp = MyApplication.loginTimestamp + 1000L;
        Log.d("MessageSyncHelper", "执行HTTP请求（全局变量），指纹码: " + fingerPrint);
        return HttpRestHelper.queryChatHistory(luid, ruid, startTimestamp, endTimestamp, fingerPrint);
    }

    private DataFromServer requestHistoryFrom(String fromFingerprint) {
        String fingerPrint = TextUtils.isEmpty(fromFingerprint) ? this.getSavedFingerprint() : fromFingerprint;
        if (!TextUtils.isEmpty(fingerPrint)) {
            FingerprintDedupManager.getInstance().markProcessed(fingerPrint);
        }
        String luid = MyApplication.messageSyncParams.getLuid();
        String ruid = MyApplication.messageSyncParams.getRuid();
        long startTimestamp = MyApplication.messageSyncParams.getStartTimestamp();
        long endTimestamp = MyApplication.loginTimestamp + 1000L;
        Log.d("MessageSyncHelper", "执行HTTP请求，指纹码: " + fingerPrint);
        return HttpRestHelper.queryChatHistory(luid, ruid, startTimestamp, endTimestamp, fingerPrint);
    }

    private void scheduleFinish() {
        ThreadUtils2.runOnMainThread(() -> this.finishMessageSync());
    }

    private void finishAfterRetryLimit() {
        this.finishMessageSync();
    }

    private void finishAfterParseFailure() {
        this.finishMessageSync();
    }

    private void finishAfterRetrySuccess() {
        this.finishMessageSync();
    }

    private void finishAfterRetryError() {
        this.finishMessageSync();
    }

    private String currentTimeString() {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date());
    }

    private void finishAfterParseError() {
        this.finishMessageSync();
    }

    private void finishWithoutFingerprint() {
        this.finishMessageSync();
    }

    private void finishAfterHistoryDone() {
        this.finishMessageSync();
    }

    private void finishAfterProcessError() {
        this.finishMessageSync();
    }

    private static boolean isNullFriendMessage(Message message) {
        return message == null;
    }

    /**
     * 批量保存好友聊天消息，并添加/更新对应的 Alarm
     */
    public void batchSaveFriendChats(Context appContext) {
        ImSessionManager sessionManager = MyApplication.getInstance().getCoreManager();
        Map allLastMessages = this.messageCache.getLatestFriendMessages();

        // 批量保存每个好友的消息
        for (Map.Entry entry : (Set<Map.Entry>) allLastMessages.entrySet()) {
            String friendId = (String) entry.getKey();

            List messages = (List) this.messageCache.friendMessages.get(friendId);
            if (messages != null && !messages.isEmpty()) {
                // 过滤null消息
                List filteredMessages = new ArrayList(messages);
                int beforeSize = filteredMessages.size();
                filteredMessages.removeIf((Predicate<Message>) MessageSyncHelper::isNullFriendMessage);
                int afterSize = filteredMessages.size();

                if (beforeSize != afterSize) {
                    Log.w("BatchProcessFriend", "⚠️ 过滤掉null消息，friendId: " + friendId +
                                                "，原始: " + beforeSize + "，过滤后: " + afterSize);
                }

                // 只在有有效消息时保存
                if (!filteredMessages.isEmpty()) {
                    sessionManager.getContactCache().addMessages(appContext, friendId, filteredMessages);
                    Log.d("BatchProcessFriend", "批量保存好友消息，friendId: " + friendId + "，消息数: "
                                                + filteredMessages.size());
                }
            }
        }

        if (!allLastMessages.isEmpty()) {
            markSessionListDirty("batch friend chats");
        }

        // 添加/更新 Alarm
        for (Map.Entry entry : (Set<Map.Entry>) allLastMessages.entrySet()) {
            String friendId = (String) entry.getKey();
            Message lastMsg = (Message) entry.getValue();

            int unreadCount = getUnreadCount(0, friendId);
            UserEntity userInfo = sessionManager.getChatCache().getUserEntity(friendId);
            String displayName = userInfo != null ? userInfo.getNickNameWithRemark() : friendId;

            // 将服务器保存的原始消息内容转换为会话列表预览
            String previewContent = MessageExt.parseMessageContentPreview(appContext, lastMsg.getText(), lastMsg.getMsgType());
            AlarmsProvider sessionInfo = MyApplication.getInstance().getCoreManager().getMessageCache();
            if (sessionInfo != null) {

                sessionInfo.updateGroupTitle(AlarmsProvider.TYPE_FRIEND, lastMsg.getSenderId(),
                                             lastMsg.getSenderDisplayName(), true);
                if (!TextUtils.isEmpty(lastMsg.getSendDisplayAvatar())) {
                    sessionInfo.updateSingleChatAvatar(AlarmsProvider.TYPE_FRIEND,
                                                       lastMsg.getSenderId(), lastMsg.getSendDisplayAvatar());
                }

            }
            Log.d("FriendChatBatch", String.format(
                    "好友聊天首页提示参数：\nfriendId=%s, showName=%s, previewContent=%s\ndate=%d, unreadCount=%d, alarmType=%s\nfingerprint=%s",
                    friendId,
                    displayName,
                    previewContent,
                    lastMsg.getDate(),
                    unreadCount,
                    AlarmsProvider.TYPE_FRIEND,
                    lastMsg.getFingerPrintOfProtocal()
                                                                ));

            sessionManager.getMessageCache().createSingleAlarm(
                    appContext,
                    friendId,
                    displayName,
                    previewContent,
                    lastMsg.getDate(),
                    unreadCount,
                    AlarmsProvider.TYPE_FRIEND,
                    lastMsg.getFingerPrintOfProtocal()
                                                  );

            Log.d("BatchProcessFriend", "📥 添加/更新 Alarm，friendId: " + friendId + "，未读数: " +
                                        unreadCount + "，时间: " + lastMsg.getDate());
        }

    }

    private static boolean isNullGuestMessage(Message message) {
        return message == null;
    }

    /**
     * 批量保存陌生人聊天消息，并添加/更新对应的 Alarm
     */
    public void batchSaveGuestChats(Context appContext) {
        ImSessionManager sessionManager = MyApplication.getInstance().getCoreManager();
        Map allLastMessages = this.messageCache.getLatestGuestMessages();

        // 批量保存每个陌生人的消息
        for (Map.Entry entry : (Set<Map.Entry>) allLastMessages.entrySet()) {
            String guestId = (String) entry.getKey();

            List messages = (List) this.messageCache.guestMessages.get(guestId);
            if (messages != null && !messages.isEmpty()) {
                // 过滤null消息
                List filteredMessages = new ArrayList(messages);
                int beforeSize = filteredMessages.size();
                filteredMessages.removeIf((Predicate<Message>) MessageSyncHelper::isNullGuestMessage);
                int afterSize = filteredMessages.size();

                if (beforeSize != afterSize) {
                    Log.w("BatchProcessGuest", "⚠️ 过滤掉null消息，guestId: " + guestId +
                                               "，原始: " + beforeSize + "，过滤后: " + afterSize);
                }

                // 只在有有效消息时保存
                if (!filteredMessages.isEmpty()) {
                    sessionManager.getContactCache().addMessages(appContext, guestId, filteredMessages);
                    Log.d("BatchProcessGuest", "批量保存陌生人消息，guestId: " + guestId + "，消息数: " + filteredMessages.size());
                }
            }
        }

        if (!allLastMessages.isEmpty()) {
            markSessionListDirty("batch guest chats");
        }
        // 预先收集已存在的好友ID，用于快速去重判断
        Set existingFriendIds = this.messageCache.getFriendIds();
        // 添加/更新 Alarm
        for (Map.Entry entry : (Set<Map.Entry>) allLastMessages.entrySet()) {
            String guestId = (String) entry.getKey();
            Message lastMsg = (Message) entry.getValue();
            long timeStamp = lastMsg.getDate();
            // 防止添加自己为陌生人
            String currentUid = this.getCurrentUid();
            if (currentUid != null && guestId.equals(currentUid)) {
                continue;
            }

            // 好友会话存在且不早于陌生人消息时，跳过
            if (existingFriendIds.contains(guestId)) {

                long friendLastDate = this.messageCache.getLastMessageDate(guestId);

                if (friendLastDate >= timeStamp) {
                    Log.d("GuestChatBatch", "跳过陌生人会话：" + guestId +
                                            "（好友会话存在且更新，friendDate=" + friendLastDate + ", guestDate=" + timeStamp + "）");
                    continue;
                }
            }

            int unreadCount = getUnreadCount(1, guestId);
            UserEntity userInfo = sessionManager.getChatCache().getUserEntity(guestId);

            // 显示名称和头像：优先用户信息，次选消息自带字段
            String displayName;
            String avatarFileName;
            if (userInfo != null) {
                displayName = userInfo.getNickNameWithRemark();
                avatarFileName = userInfo.getUserAvatarFileName();
            } else {
                displayName = lastMsg.getSenderDisplayName();
                avatarFileName = lastMsg.getSendDisplayAvatar();
            }

            if (TextUtils.isEmpty(displayName)) {
                // 兜底，避免出现 null
                Log.w("BatchProcessGuest", "⚠️ 陌生人昵称为空，使用UID作为显示名，guestId=" + guestId);
                displayName = guestId;
            }

            Log.d("BatchProcessGuest", String.format(
                    "🔍 陌生人信息获取：\n" +
                    "  guestId=%s\n" +
                    "  从好友列表查询：%s\n" +
                    "  从消息获取昵称：%s\n" +
                    "  从消息获取头像：%s\n" +
                    "  最终昵称：%s\n" +
                    "  最终头像：%s",
                    guestId,
                    (userInfo != null ? "找到" : "未找到"),
                    lastMsg.getSenderDisplayName(),
                    lastMsg.getSendDisplayAvatar(),
                    displayName,
                    avatarFileName
                                                                ));

            // 将服务器保存的原始消息内容转换为会话列表预览
            String previewContent = MessageExt.parseMessageContentPreview(appContext, lastMsg.getText(), lastMsg.getMsgType());
            AlarmsProvider sessionInfo = MyApplication.getInstance().getCoreManager().getMessageCache();
            if (sessionInfo != null) {

                sessionInfo.updateGroupTitle(AlarmsProvider.TYPE_GUEST, guestId,
                                             displayName, true);
                if (!TextUtils.isEmpty(avatarFileName)) {
                    sessionInfo.updateSingleChatAvatar(AlarmsProvider.TYPE_GUEST,
                                                       guestId, avatarFileName);
                }

            }
            Log.d("FriendChatBatch", String.format(
                    "陌生人聊天首页提示参数：\nguestId=%s, showName=%s, avatarFileName=%s, previewContent=%s\ndate=%d, unreadCount=%d, alarmType=%s\nfingerprint=%s",
                    guestId,
                    displayName,
                    avatarFileName,
                    previewContent,
                    lastMsg.getDate(),
                    unreadCount,
                    AlarmsProvider.TYPE_GUEST,
                    lastMsg.getFingerPrintOfProtocal()
                                                                ));

            sessionManager.getMessageCache().createOrUpdateAlarm(
                    appContext,
                    guestId,
                    displayName,
                    previewContent,
                    lastMsg.getDate(),
                    unreadCount,
                    AlarmsProvider.TYPE_GUEST,
                    lastMsg.getFingerPrintOfProtocal(),
                    avatarFileName
                                                    );


            Log.d("BatchProcessGuest", "添加Alarm成功，guestId: " + guestId +
                                       "，昵称: " + displayName + "，头像: " + avatarFileName + "，时间: " + lastMsg.getDate());
        }

    }

    private static boolean isNullGroupMessage(Message message) {
        return message == null;
    }

    /**
     * 批量保存群聊消息，并添加/更新对应的 Alarm
     */
    public void batchSaveGroupChats(Context appContext) {
        ImSessionManager sessionManager = MyApplication.getInstance().getCoreManager();
        Log.i("MessageSyncHelper", "📌 batchProcessGroupChats: groupChatTable.size()=" + this.messageCache.groupMessages.size());
        Log.d("BatchProcessGroup", "🚀 开始批量处理群聊，groupChatTable大小: " + this.messageCache.groupMessages.size());


        Map allLastMessages = this.messageCache.getLatestGroupMessages();
        Log.d("BatchProcessGroup", "getAllGroupLastMessages返回: " + allLastMessages.size() + " 个群聊会话");

        if (allLastMessages.isEmpty()) {
            Log.w("MessageSyncHelper", "⚠️ batchProcessGroupChats: allLastMessages 为空，补库可能未返回群聊消息，请确认服务端 submitMessagesToServer 是否返回群聊离线消息");
            Log.w("BatchProcessGroup", "⚠️ allLastMessages为空，没有群聊会话需要处理！");
            return;
        }

        // 批量保存每个群聊的消息
        for (Map.Entry entry : (Set<Map.Entry>) allLastMessages.entrySet()) {
            String groupId = (String) entry.getKey();

            List messages = (List) this.messageCache.groupMessages.get(groupId);
            if (messages != null && !messages.isEmpty()) {
                // 过滤null消息
                List filteredMessages = new ArrayList(messages);
                int beforeSize = filteredMessages.size();
                filteredMessages.removeIf((Predicate<Message>) MessageSyncHelper::isNullGroupMessage);
                int afterSize = filteredMessages.size();

                if (beforeSize != afterSize) {
                    Log.w("BatchProcessGroup", "⚠️ 过滤掉null消息，groupId: " + groupId +
                                               "，原始: " + beforeSize + "，过滤后: " + afterSize);
                }

                // 只在有有效消息时保存
                if (!filteredMessages.isEmpty()) {
                    sessionManager.getGroupCache().addMessages(appContext, groupId, filteredMessages);
                    Log.d("BatchProcessGroup", "批量保存群聊消息，groupId: " + groupId + "，消息数: " + filteredMessages.size());
                }
            }
        }

        if (!allLastMessages.isEmpty()) {
            markSessionListDirty("batch group chats");
        }

        // 添加/更新 Alarm
        for (Map.Entry entry : (Set<Map.Entry>) allLastMessages.entrySet()) {
            String groupId = (String) entry.getKey();
            Message lastMsg = (Message) entry.getValue();

            int unreadCount = getUnreadCount(2, groupId);

            // 优先使用群名，不存在时使用群ID
            GroupEntity groupEntity = sessionManager.getGroupInfoProvider().findGroup(groupId);
            String displayName = groupEntity != null ? groupEntity.getG_name() : groupId;

            AlarmsProvider sessionInfo = MyApplication.getInstance().getCoreManager().getMessageCache();
            if (sessionInfo != null) {

                sessionInfo.updateGroupTitle(AlarmsProvider.TYPE_GROUP, groupId, displayName, true);
                if (groupEntity != null && !TextUtils.isEmpty(groupEntity.getGroupAvatarFileName())) {
                    sessionInfo.updateGroupAvatar(groupId, groupEntity.getGroupAvatarFileName());
                }
            }

            Log.d("BatchProcessGroup", String.format(
                    "群聊首页提示参数：\nmsgType=%d, groupId=%s, groupName=%s\nsenderDisplayName=%s, text=%s\ndate=%d, unreadCount=%d, isAtMe=%b\nparentFingerprint=%s",
                    lastMsg.getMsgType(),
                    groupId,
                    displayName,
                    lastMsg.getSenderDisplayName(),
                    lastMsg.getText(),
                    lastMsg.getDate(),
                    unreadCount,
                    false,
                    lastMsg.getFingerPrintOfParent()
                                                                ));

            Log.d("BatchProcessGroup", "📥 准备调用 addAGroupChatMsgAlarm，groupId: " + groupId +
                                       "，groupName: " + displayName + "，msgType: " + lastMsg.getMsgType() +
                                       "，未读数: " + unreadCount + "，消息内容: " + lastMsg.getText() +
                                       "，消息时间: " + lastMsg.getDate() + "，isAtMe: false");

            // 发送者显示名优先使用备注/昵称
            String senderName = lastMsg.getSenderDisplayName();
            if (!TextUtils.isEmpty(lastMsg.getSenderId()) && !displayName.equals(senderName)) {
                UserEntity friendInfo = sessionManager.getChatCache().getUserEntity(lastMsg.getSenderId());
                if (friendInfo != null) {
                    String remarkOrNick = friendInfo.getNickNameWithRemark();
                    if (!TextUtils.isEmpty(remarkOrNick)) {
                        senderName = remarkOrNick;
                    }
                }
            }
            AlarmMessageDto alarmDto = sessionManager.getMessageCache().createGroupAlarm(
                    lastMsg.getMsgType(),
                    groupId,
                    displayName,
                    displayName.equals(senderName) ? "" : senderName,
                    lastMsg.getText(),
                    lastMsg.getDate(),
                    unreadCount,
                    false,
                    lastMsg.getFingerPrintOfParent()
                                                                            );
            if (alarmDto != null) {
                Log.d("BatchProcessGroup", "✅ addAGroupChatMsgAlarm 调用成功，返回 AlarmDto: dataId=" + alarmDto.getDataId()
                                                + ", flagNum=" + alarmDto.getFlagNum() + ", date=" + alarmDto.getDate());
            } else {
                Log.e("BatchProcessGroup", "❌ addAGroupChatMsgAlarm 返回 null！groupId: " + groupId);
            }
        }

    }

    public static boolean isSyncRunning() {
        return syncRunning;
    }

    /**
     * 统计会话当前缓存中的会话时间计数总和
     */
    private int sumSessionCounts(int chatType, String sessionId) {
        String sessionKey = buildSessionKey(chatType, sessionId);
        TreeMap timeCounts = (TreeMap) this.sessionTimeCounts.get(sessionKey);
        if (timeCounts == null) {
            return 0;
        }
        int sum = 0;
        for (Integer count : (Collection<Integer>) timeCounts.values()) {
            sum += count;
        }
        return sum;
    }

    private void removeCountsUpTo(String sessionKey, long time) {
        TreeMap timeCounts = (TreeMap) this.sessionTimeCounts.get(sessionKey);
        if (timeCounts != null) {
            timeCounts.headMap(time, true).clear();
            if (timeCounts.isEmpty()) {
                this.sessionTimeCounts.remove(sessionKey);
            }

        }
    }

    private static void refreshTitleSkipDuplicate() {
        try {
            MainActivity mainInstance = MainActivity.getInstance();
            if (mainInstance != null) {
                mainInstance.refreshAlarms();
            }
        } catch (Exception ex) {
            Log.w(TAG, "updateAlarmsFragmentTitle (duplicate sync instance) skip: " + ex.getMessage());
        }
    }

    private static void refreshSessionList(AlarmsProvider alarms) {
        // 手动触发会话列表刷新，显示排序后的最终未读数
        alarms.getAlarms().dispatchUpdate(
                new ArrayListObservable.UpdateEvent(ArrayListObservable.UpdateTypeToObserver.add, null));
        Log.i("MessageSyncHelper", "✅ 手动触发会话列表刷新，显示最终未读数");
    }

    private static Integer computeUnreadCount(int chatType, String sessionId, String key) {
        try {
            AlarmsProvider alarms = MyApplication.getInstance().getCoreManager()
                    .getMessageCache();
            if (alarms == null) {
                return Integer.valueOf(0);
            } else {
                int alarmType = chatType == 2 ? AlarmsProvider.TYPE_GROUP : (chatType == 1 ? AlarmsProvider.TYPE_GUEST : AlarmsProvider.TYPE_FRIEND);
                AlarmMessageDto alarm = alarms.findAlarmByType(alarmType, sessionId);
                return Integer.valueOf(alarm != null ? StringUtils
                                               .parseIntOrDefault(alarm.getFlagNum(), 0) : 0);
            }
        } catch (Throwable e) {
            return Integer.valueOf(0);
        }
    }

    private void sortSessionList(boolean shouldProcess) {
        try {
            AlarmsProvider sessionlist = MyApplication.getInstance().getCoreManager()
                    .getMessageCache();
            revalidateDraftMessages(appContext);

            if (shouldProcess) {
                sessionlist.sortAlarms();
                Log.i("MessageSyncHelper", "✅ 会话列表排序完成");
                ThreadUtils2.runOnMainThread(() -> refreshSessionList(sessionlist));
            } else {
                Log.i("MessageSyncHelper", "ℹ️ 本轮补库未改动首页会话列表，跳过排序和兜底刷新");
            }
        } catch (Exception e) {
            Log.e("MessageSyncHelper", "会话排序失败: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        handleSyncResult((DataFromServer) o);
    }

    /**
     * 补库完成后重新验证会话列表中的编辑草稿
     */
    private void revalidateDraftMessages(Context context) {
        try {
            AlarmsProvider alarms = MyApplication.getInstance().getCoreManager().getMessageCache();
            if (alarms == null) return;
            ArrayListObservable alarmList = alarms.getAlarms();
            if (alarmList == null || alarmList.getItems().isEmpty()) return;

            int verifyCount = 0;
            for (Object item : alarmList.getItems()) {
                AlarmMessageDto alarm = (AlarmMessageDto) item;
                // 有 extraString2 字段才可能有编辑草稿
                if (TextUtils.isEmpty(alarm.getExtraString2())) continue;

                // 根据 messageType 判断 chatType：4=好友, 8=陌生人, 9=群组
                int chatType;
                if (alarm.getMessageType() == AlarmsProvider.TYPE_FRIEND) {
                    chatType = 0;
                } else if (alarm.getMessageType() == AlarmsProvider.TYPE_GUEST) {
                    chatType = 1;
                } else if (alarm.getMessageType() == AlarmsProvider.TYPE_GROUP) {
                    chatType = 2;
                } else {
                    continue; // 不是会话列表项，跳过
                }

                AlarmsProvider.DraftInfo draft = AlarmsProvider.getDraftInfo(context, chatType, alarm.getDataId());
                if (draft == null) continue;

                AlarmsProvider.DraftVerifyResult result = AlarmsProvider.verifyDraft(context, chatType, alarm.getDataId(), draft);

                if (result.modified) {
                    // 消息被修改：更新草稿的原始内容
                    AlarmsProvider.updateDraftOriginalContent(context, chatType, alarm.getDataId(), result.draft.originContent);
                    Log.d(TAG, "✅ 补库后验证编辑草稿：消息被修改，已更新原始内容，chatType=" + chatType +
                            "，dataId=" + alarm.getDataId() + "，fingerprint=" + draft.fingerprint);
                    // 触发 UI 更新
                    alarmList.dispatchUpdate(new ArrayListObservable.UpdateEvent(
                            ArrayListObservable.UpdateTypeToObserver.set, alarm));
                } else if (result.deleted) {
                    // 消息被删除：保留编辑草稿
                    Log.d(TAG, "✅ 补库后验证编辑草稿：消息被删除，但保留编辑草稿，chatType=" + chatType +
                            "，dataId=" + alarm.getDataId() + "，fingerprint=" + draft.fingerprint);
                }

                verifyCount++;
            }

            if (verifyCount > 0) {
                Log.d(TAG, "✅ 补库后验证编辑草稿完成，共验证 " + verifyCount + " 个编辑草稿");
            }
        } catch (Exception e) {
            Log.e(TAG, "补库后验证编辑草稿失败", e);
        }
    }

    protected void handleSyncResult(DataFromServer result) {
        Log.i("MessageSyncHelper", "📥 onPostExecute [ID=" + this.instanceId + "], 线程=" + Thread.currentThread().getName() + ", " + this.currentTimeString());

        // 无效的重复实例直接返回
        if (!this.isActiveInstance) {
            Log.w("MessageSyncHelper", "⚠️ [ID=" + this.instanceId + "] 无效实例，忽略执行（已有实例正在运行）");
            return;
        }

        // onPostExecute在主线程执行，消息处理放到后台线程
        ThreadUtils2.runInBackground(() -> this.handleHistoryResponse(result));
    }

    /**
     * 处理历史消息响应，必要时继续分页请求或重试
     */
    private void handleHistoryResponse(DataFromServer result) {
        if (result != null && result.isSuccess()) {
            ThreadUtils2.runOnMainThread(() -> refreshTitle());

            List messageList = this.parseMessageList((String) result.getReturnValue());
            if (messageList == null) {
                Log.w("MessageSyncHelper", "解析消息数据失败，返回null");
                ThreadUtils2.runOnMainThread(() -> this.finishAfterParseError());
            } else {
                Log.i("MessageSyncHelper", "本次拉取历史消息条数: " + messageList.size() + " 条");
                this.pendingByType.clear();
                for (MessageType type : MessageType.values()) {
                    this.pendingByType.put(type, new ConcurrentHashMap());
                }

                this.initAutoClearTimes();
                int size = messageList.size();

                try {
                    boolean needNextPage = size >= 10000;
                    Log.d("MessageSyncHelper", "开始在后台线程处理消息，线程: " + Thread.currentThread().getName());
                    long processStart = System.currentTimeMillis();
                    acquireWakeLock(this.appContext);
                    this.convertToMessages(messageList);
                    Log.d("Performance", "🎯 本批消息处理总耗时: " + (System.currentTimeMillis() - processStart)
                                         + "ms，消息数: " + messageList.size());

                    String fingerPrint = "";
                    if (needNextPage) {
                        fingerPrint = this.getLatestFingerprint(messageList);
                        Log.i("MessageSyncHelper", "消息数量为10000的倍数(" + messageList.size() + ")，从当前批次获取指纹码: " + fingerPrint);
                    }

                    if (needNextPage && !TextUtils.isEmpty(fingerPrint)) {
                        Log.i("MessageSyncHelper", "消息处理完成，继续请求历史消息");
                        Log.d("MessageSyncHelper", "新指纹码: " + fingerPrint);
                        this.continueRequestHistory(fingerPrint);
                    } else {
                        Runnable finishTask;
                        if (needNextPage) {
                            Log.w("MessageSyncHelper", "无法获取最新消息指纹码，停止继续请求。当前消息数量: " + messageList.size() + "，总请求次数: " + totalRequestCount);
                            finishTask = () -> this.finishWithoutFingerprint();
                        } else {
                            Log.i("MessageSyncHelper", "历史消息拉取完成，本次返回 " + messageList.size() + " 条消息，总请求次数: " + totalRequestCount);
                            finishTask = () -> this.finishAfterHistoryDone();
                        }

                        ThreadUtils2.runOnMainThread(finishTask);
                    }
                } catch (Exception e) {
                    Log.e("MessageSyncHelper", "处理消息时发生错误: " + e.getMessage(), e);
                    ThreadUtils2.runOnMainThread(() -> this.finishAfterProcessError());
                }
            }
        } else {
            Log.e("MessageSyncHelper", "拉取历史消息失败，准备重试，总请求次数: " + totalRequestCount);
            this.saveFingerprint(MyApplication.syncStartFingerprint);
            this.saveTimestamp(MyApplication.messageSyncParams.getStartTimestamp());
            this.retryRequest();
        }
    }

    public MessageSyncHelper(Context context, int requestCount) {
        this.instanceId = (int) (System.currentTimeMillis() % 1000000L);
        synchronized (syncFlagLock) {
            // 如果已有任务运行且当前实例是新建的实例（requestCount==0），则跳过此实例
            if (syncRunning && requestCount == 0) {
                Log.w("MessageSyncHelper", "⚠️ 拒绝创建新实例：已有实例正在运行，线程=" + Thread.currentThread().getName() + "，此实例将被忽略");
                this.isActiveInstance = false;
                this.appContext = context;
                this.instanceRequestCount = requestCount;
                MyApplication.messageSyncStarting = false;
                ThreadUtils2.runOnMainThread(() -> refreshTitleSkipDuplicate());
                return; // 直接返回，不执行后续初始化
            }

            // 如果是第一次启动（requestCount==0），则设置运行标志
            if (requestCount == 0) {
                syncRunning = true;
                Log.i("MessageSyncHelper", "✅ 设置同步运行标志，开始新的同步任务");
            }
        }

        MyApplication.messageSyncReceiving = true;
        MyApplication.messageSyncStarting = false;
        ThreadUtils2.runOnMainThread(() -> refreshTitleOnCreate());
        this.cancelPeriodicCleanup();
        this.appContext = context;
        this.instanceRequestCount = requestCount;
        ++totalRequestCount;

        if (requestCount == 0) {
            totalRequestCount = 1;
            this.ensureMessageTable(context);
        }

        Log.i("MessageSyncHelper", "🆕 创建新实例 [ID=" + this.instanceId + "], 线程=" + Thread.currentThread().getName() + ", 请求次数=" + requestCount + ", 总请求次数=" + totalRequestCount);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.requestHistoryInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    /**
     * 批量处理所有消息
     * <p>
     * 执行顺序：
     * 1. batchSaveFriendChats()
     * 2. batchSaveGuestChats()
     * 3. batchSaveGroupChats()
     */
    private void batchProcessAllMessages(Context appContext) {
        long batchStart = System.currentTimeMillis();
        Log.i("MessageSyncHelper", "📊 batchProcessAllMessages [ID=" + this.instanceId + "], 线程=" + Thread.currentThread().getName());
        try {
            // 第一步：处理好友聊天
            long friendStart = System.currentTimeMillis();
            this.batchSaveFriendChats(appContext);
            long friendEnd = System.currentTimeMillis();
            Log.d("Performance", "⏱️ [ID=" + this.instanceId + "] 好友聊天处理耗时: " + (friendEnd - friendStart) + "ms");

            // 第二步：处理陌生人聊天
            long guestStart = System.currentTimeMillis();
            this.batchSaveGuestChats(appContext);
            long guestEnd = System.currentTimeMillis();
            Log.d("Performance", "⏱️ [ID=" + this.instanceId + "] 陌生人聊天处理耗时: " + (guestEnd - guestStart) + "ms");

            // 第三步：处理群聊
            long groupStart = System.currentTimeMillis();
            this.batchSaveGroupChats(appContext);
            long groupEnd = System.currentTimeMillis();
            Log.d("Performance", "⏱️ [ID=" + this.instanceId + "] 群聊处理耗时: " + (groupEnd - groupStart) + "ms");

            long batchEnd = System.currentTimeMillis();
            Log.i("Performance", "✅ [ID=" + this.instanceId + "] 批量处理总耗时: " + (batchEnd - batchStart) + "ms, 线程=" + Thread.currentThread().getName());
        } catch (Exception e) {
            Log.e("BatchProcess", "[ID=" + this.instanceId + "] 批量处理消息失败: " + e.getMessage(), e);
        }

    }

    protected DataFromServer requestHistoryInBackground(String... params) {
        String fingerPrint = MyApplication.messageSyncParams.getStartFingerprint();
        if (TextUtils.isEmpty(fingerPrint)) {
            fingerPrint = this.getSavedFingerprint();
        }

        if (!TextUtils.isEmpty(fingerPrint)) {
            FingerprintDedupManager.getInstance().markProcessed(fingerPrint);
        }

        String luid = MyApplication.messageSyncParams.getLuid();
        String ruid = MyApplication.messageSyncParams.getRuid();
        long startTimestamp = MyApplication.messageSyncParams.getStartTimestamp();
        long endTimestamp = MyApplication.loginTimestamp + 1000L;
        return HttpRestHelper.queryChatHistory(luid, ruid, startTimestamp, endTimestamp, fingerPrint);
    }

    public String getSavedFingerprint() {
        try {
            ImSessionManager sessionManager = MyApplication.getInstance().getCoreManager();
            UserEntity localUser = sessionManager.getCurrentUser();
            if (localUser == null) {
                Log.w("MessageSyncHelper", "获取指纹码失败：localUserInfo 为 null");
                return "";
            } else {
                String uid = localUser.getUser_uid();
                if (TextUtils.isEmpty(uid)) {
                    Log.w("MessageSyncHelper", "获取指纹码失败：uid 为空");
                    return "";
                } else {
                    SharedPreferences sp = this.appContext.getSharedPreferences("fingerprint_cache", Context.MODE_PRIVATE);
                    return sp.getString("last_fingerprint_" + uid, "");
                }
            }
        } catch (Exception e) {
            Log.e("MessageSyncHelper", "获取指纹码异常: " + e.getMessage());
            return "";
        }
    }

    public void saveFingerprint(String fingerprint) {
        try {
            ImSessionManager sessionManager = MyApplication.getInstance().getCoreManager();
            UserEntity localUser = sessionManager.getCurrentUser();
            if (localUser == null) {
                Log.w("MessageSyncHelper", "保存指纹码失败：localUserInfo 为 null");
            } else {
                String uid = localUser.getUser_uid();
                if (TextUtils.isEmpty(uid)) {
                    Log.w("MessageSyncHelper", "保存指纹码失败：uid 为空");
                } else {
                    SharedPreferences sp = this.appContext.getSharedPreferences("fingerprint_cache", Context.MODE_PRIVATE);
                    sp.edit().putString("last_fingerprint_" + uid, fingerprint).apply();
                    Log.d("MessageSyncHelper", "保存指纹码缓存: uid=" + uid + ", fingerprint=" + fingerprint);
                }
            }
        } catch (Exception e) {
            Log.e("MessageSyncHelper", "保存指纹码异常: " + e.getMessage());
        }
    }

    public void saveTimestamp(long timestamp) {
        try {
            ImSessionManager sessionManager = MyApplication.getInstance().getCoreManager();
            UserEntity localUser = sessionManager.getCurrentUser();
            if (localUser == null) {
                Log.w("MessageSyncHelper", "保存时间戳失败：localUserInfo 为 null");
            } else {
                String uid = localUser.getUser_uid();
                if (TextUtils.isEmpty(uid)) {
                    Log.w("MessageSyncHelper", "保存时间戳失败：uid 为空");
                } else {
                    SharedPreferences sp = this.appContext.getSharedPreferences("fingerprint_time_cache", Context.MODE_PRIVATE);
                    sp.edit().putLong("last_timestamp_" + uid, timestamp).apply();
                    Log.d("MessageSyncHelper", "保存时间戳缓存: uid=" + uid + ", timestamp=" + timestamp);
                }
            }
        } catch (Exception e) {
            Log.e("MessageSyncHelper", "保存时间戳异常: " + e.getMessage());
        }
    }

    private static class IndexedMessage {

        /**
         * 原始解析后的消息
         */
        private Message message;
        /**
         * 会话类型：0-好友，1-陌生人，2-群聊
         */
        private int chatType;

        IndexedMessage(Message message, int chatType) {
            this.message = message;
            this.chatType = chatType;
        }

        public Message getMessage() {
            return this.message;
        }

        public int getChatType() {
            return this.chatType;
        }
    }

    /**
     * 指令消息处理：按类型分组，等待批处理阶段统一处理
     *
     * @param message 消息对象
     * @param msgType 消息类型
     * @param sessionId 会话ID
     * @param chatType 会话类型
     */
    private void processCommandMessage(Message message, int msgType, String sessionId, int chatType) {
        try {
            enqueueByType(message, msgType, sessionId, chatType);
        } catch (Exception e) {
            Log.e("ProcessCommandMessage", "处理指令消息失败: " + e.getMessage(), e);
        }
    }

    /**
     * 处理会话删除消息
     *
     * @param sessionId 会话ID
     * @param messages 该会话的指令消息集合
     */
    private void processDelConversation(String sessionId, List messages) {
        if (!messages.isEmpty()) {
            // 按消息时间降序排序，仅处理最新一条
            messages.sort(Comparator.comparingLong(MessageSyncHelper::friendMessageDate).reversed());

            IndexedMessage latest = (IndexedMessage) messages.get(0);
            Message message = latest.getMessage();
            String senderId = message.getSenderId();
            int chatType = latest.getChatType();

            try {
                DelConversationData data = MsgBodyRoot.GSON.fromJson(message.getText(), DelConversationData.class);

                long delTimeStamp = data.getDelTimeStamp();

                // 自己发起的删除：同步清理该会话的草稿数据
                String currentUid = getCurrentUid();
                if (currentUid != null && currentUid.equals(senderId)) {
                    try {
                        DraftManager.getInstance(this.appContext).clearDraft(chatType, sessionId);
                        AlarmsProvider.clearDraft(this.appContext, chatType, sessionId);
                    } catch (Exception e) {
                        Log.w(TAG, "清理删除会话草稿失败: chatType=" + chatType + ", sessionId=" + sessionId, e);
                    }
                }

                if (chatType == 0) {
                    if (data.resolveLocalSessionId(senderId, getCurrentUid()) == null) {
                        return;
                    }
                    // 删除时间不早于最后一条消息时，直接移除会话
                    long lastMessageTime = MyApplication.getInstance().getCoreManager().getContactCache().getLastTimestamp(this.appContext,
                                                                                                                            sessionId);
                    if (delTimeStamp >= lastMessageTime) {
                        AlarmsProvider.removeConversationAlarm(this.appContext, data, senderId);
                        markSessionListDirty("delete friend conversation alarm");
                    } else {
                        try {
                            if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                                AlarmsProvider.deleteMessagesBefore(this.appContext, chatType, sessionId, delTimeStamp, true, true);
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, ex);
                        }
                    }
                } else if (chatType == 1) {
                    if (data.resolveLocalSessionId(senderId, getCurrentUid()) == null) {
                        return;
                    }
                    long lastMessageTime = MyApplication.getInstance().getCoreManager().getContactCache().getLastTimestamp(this.appContext,
                                                                                                                            sessionId);
                    if (delTimeStamp >= lastMessageTime) {
                        AlarmsProvider.removeConversationAlarm(this.appContext, data, senderId);
                        markSessionListDirty("delete guest conversation alarm");
                    } else {
                        String uid = getCurrentUid();
                        if (uid != null && senderId.equals(uid)) {
                            try {
                                if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                                    AlarmsProvider.deleteMessagesBefore(this.appContext, chatType, sessionId, delTimeStamp, true, true);
                                }
                            } catch (Exception ex) {
                                Log.w(TAG, ex);
                            }
                        } else {
                            try {
                                if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                                    AlarmsProvider.deleteMessagesBefore(this.appContext, chatType, sessionId, delTimeStamp, true, true);
                                }
                            } catch (Exception ex) {
                                Log.w(TAG, ex);
                            }
                        }
                    }
                } else if (chatType == 2) {
                    long lastMessageTime = MyApplication.getInstance().getCoreManager().getGroupCache().getLastTimestamp(this.appContext,
                                                                                                                           sessionId);
                    if (delTimeStamp >= lastMessageTime) {
                        String alarmId = data.getAlarmId();
                        MyApplication.getInstance().getCoreManager().getMessageCache().removeGroupAlarm(alarmId);
                        markSessionListDirty("delete group conversation alarm");
                    } else {
                        try {
                            if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                                AlarmsProvider.deleteMessagesBefore(this.appContext, chatType, sessionId, delTimeStamp, true, true);
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, ex);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("MessageProcessor", "处理会话删除消息失败: " + e.getMessage());
            }
        }
    }

    /**
     * 处理删除好友消息：按删除时间移除会话或删除之前的消息
     */
    private void processDelFriend(String sessionId, List messages) {
        if (!messages.isEmpty()) {
            messages.sort(Comparator.comparingLong(MessageSyncHelper::delFriendMessageDate).reversed());

            IndexedMessage latest = (IndexedMessage) messages.get(0);
            Message message = latest.getMessage();

            try {

                DelFriendData delFriendData = MsgBodyRoot.GSON.fromJson(message.getText(), DelFriendData.class);

                if (delFriendData == null) {
                    Log.w(TAG, "processDelFriendMessages: 解析 DelFriendData 失败, sessionId=" + sessionId);
                    return;
                }

                String friendId = delFriendData.getFriendId();
                long delTimeStamp = delFriendData.getDelTimeStamp();

                if (friendId == null || friendId.isEmpty()) {
                    Log.w(TAG, "processDelFriendMessages: friendId 为空, sessionId=" + sessionId);
                    return;
                }

                // 获取该好友最后一条消息的时间戳
                long lastMessageTime;
                try {
                    lastMessageTime = MyApplication.getInstance().getCoreManager().getContactCache().getLastTimestamp(this.appContext, friendId);
                } catch (Exception e) {
                    Log.w(TAG, "processDelFriendMessages: 获取最后一条消息时间戳失败, friendId=" + friendId, e);
                    lastMessageTime = 0L;
                }


                if (delTimeStamp >= lastMessageTime) {
                    AlarmsProvider sessionList = MyApplication.getInstance().getCoreManager().getMessageCache();
                    if (sessionList != null) {
                        int index = sessionList.indexOfAlarm(AlarmsProvider.TYPE_FRIEND, friendId);
                        if (index >= 0) {
                            sessionList.removeAlarmAt(this.appContext, index, true, true, true);
                            Log.d(TAG, "processDelFriendMessages: 已删除好友会话, friendId=" + friendId);
                            markSessionListDirty("delete friend chat session");
                        }
                        // 同时删除陌生人会话
                        int guestIndex = sessionList.indexOfAlarm(AlarmsProvider.TYPE_GUEST, friendId);
                        if (guestIndex >= 0) {
                            sessionList.removeAlarmAt(this.appContext, guestIndex, true, true, true);
                            Log.d(TAG, "processDelFriendMessages: 已删除陌生人会话, friendId=" + friendId);
                            markSessionListDirty("delete guest chat session");
                        }
                    }
                } else {
                    try {
                        AlarmsProvider sessionList = MyApplication.getInstance().getCoreManager().getMessageCache();
                        if (sessionList == null) {
                            return;
                        }
                        int index = sessionList.indexOfAlarm(AlarmsProvider.TYPE_FRIEND, friendId);
                        if (index >= 0) {
                            AlarmsProvider.deleteMessagesBefore(this.appContext, 0, friendId, delTimeStamp, true, true);
                            Log.d(TAG, "processDelFriendMessages: 已删除好友会话指定时间之前的消息, friendId=" + friendId + ", delTimeStamp=" + delTimeStamp);
                        }

                        if (sessionList.indexOfAlarm(AlarmsProvider.TYPE_GUEST, friendId) >= 0) {
                            AlarmsProvider.deleteMessagesBefore(this.appContext, 1, friendId, delTimeStamp, true, true);
                            Log.d(TAG, "processDelFriendMessages: 已删除陌生人会话指定时间之前的消息, friendId=" + friendId + ", delTimeStamp=" + delTimeStamp);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "processDelFriendMessages: 删除指定时间之前的消息失败, friendId=" + friendId, e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "processDelFriendMessages: 处理删除好友消息失败, sessionId=" + sessionId, e);
            }
        }
    }

    /**
     * 处理编辑消息：更新被编辑的消息，若为会话最后一条则同步更新会话预览
     */
    private void processEditMessages(String sessionId, List messages) {
        if (messages.isEmpty()) {
            return;
        }
        for (IndexedMessage indexedMsg : (List<IndexedMessage>) messages) {
            Message message = indexedMsg.getMessage();
            int chatType = indexedMsg.getChatType();
            if (chatType == 0) {
                try {
                    EditMessageData data = MsgBodyRoot.GSON.fromJson(message.getText(), EditMessageData.class);
                    try {
                        if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                            AlarmsProvider.updateEditedMessage(this.appContext, 0, sessionId, data.getFpForMessage(),
                                    data.getEditedContent(), true, true);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    String editedContent = data.getEditedContent();
                    AlarmMessageDto alarm = MyApplication.getInstance().getCoreManager().getMessageCache().findAlarmByType(AlarmsProvider.TYPE_FRIEND, sessionId);
                    if (alarm.getFingerPrint().equals(data.getFpForMessage())) {
                        UserEntity user = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);
                        MyApplication.getInstance().getCoreManager().getMessageCache().createSingleAlarm(this.appContext,
                                sessionId, user.getNickNameWithRemark(), editedContent, 0L, 0, AlarmsProvider.TYPE_FRIEND, alarm.getFingerPrint());
                        markSessionListDirty("edit friend last message");
                    }
                } catch (Exception e) {
                    Log.w("MessageProcessor", "处理编辑消息失败: " + e.getMessage());
                }
            } else if (chatType == 1) {
                try {
                    EditMessageData data = MsgBodyRoot.GSON.fromJson(message.getText(), EditMessageData.class);
                    AlarmsProvider alarms = MyApplication.getInstance().getCoreManager().getMessageCache();
                    if (alarms != null) {
                        AlarmsProvider.updateEditedMessage(this.appContext, chatType, sessionId, data.getFpForMessage(),
                                data.getEditedContent(), true, true);
                    }
                    AlarmMessageDto alarm = alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, sessionId);
                    if (alarm != null && alarm.getFingerPrint().equals(data.getFpForMessage())) {
                        UserEntity user = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);
                        if (user != null) {
                            alarms.createSingleAlarm(this.appContext, sessionId, user.getNickNameWithRemark(),
                                    data.getEditedContent(), 0L, 0, AlarmsProvider.TYPE_GUEST, alarm.getFingerPrint());
                            markSessionListDirty("edit guest last message");
                        }
                    }
                } catch (Exception e) {
                    Log.w("MessageProcessor", "处理编辑消息失败: " + e.getMessage());
                }
            } else if (chatType == 2) {
                GroupEntity group = MyApplication.getInstance().getCoreManager().getGroupInfoProvider().findGroup(sessionId);
                if (group == null) {
                    return;
                }
                EditMessageData data = MsgBodyRoot.GSON.fromJson(message.getText(), EditMessageData.class);
                try {
                    if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                        AlarmsProvider.updateEditedMessage(this.appContext, 2, sessionId, data.getFpForMessage(),
                                data.getEditedContent(), true, true);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                AlarmMessageDto alarm = MyApplication.getInstance().getCoreManager().getMessageCache().findAlarmByType(AlarmsProvider.TYPE_GROUP, group.getG_id());
                if (alarm != null && alarm.getFingerPrint() != null && alarm.getFingerPrint().equals(data.getFpForMessage())) {
                    MyApplication.getApplication(this.appContext).getCoreManager().getMessageCache().createGroupAlarm(MsgType.TYPE_EDIT,
                            sessionId, group.getG_name(), message.getSenderDisplayName(), data.getEditedContent(),
                            message.getDate(), 0, false, alarm.getFingerPrint());
                    markSessionListDirty("edit group last message");
                    continue;
                }
                if (alarm == null) {
                    Log.w(TAG, "找不到群聊会话，groupId=" + group.getG_id() + "（可能会话尚未同步）");
                }
            }
        }
    }

    /**
     * 处理多选删除消息（MT100）
     *
     * @param sessionId 会话ID
     * @param messages 该会话的指令消息集合
     */
    private void processMultiDelete(String sessionId, List messages) {
        if (!messages.isEmpty()) {
            for (IndexedMessage indexedMsg : (List<IndexedMessage>) messages) {

                Message message = indexedMsg.getMessage();
                int chatType = indexedMsg.getChatType();

                try {
                    MultiMessagesDelMeta meta = MultiMessagesDelMeta.fromJSON(message.getText());
                    if (meta != null && meta.getFpsForMessages() != null) {
                        // 最多处理10条
                        String[] fps = meta.getFpsArray();
                        int count = Math.min(fps.length, 10);

                        if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                            if (chatType == 0) {
                                UserEntity user = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);

                                if (user != null) {
                                    for (int i = 0; i < count; i++) {
                                        String deletedMessageFp = fps[i].trim();
                                        if (!deletedMessageFp.isEmpty()) {
                                            AlarmsProvider.removeMessageByFingerprint(this.appContext, 0, deletedMessageFp, sessionId, user.getNickNameWithRemark(), null, 100);
                                            markSessionListDirty("multi delete friend messages");
                                        }
                                    }
                                }
                            } else if (chatType == 1) {
                                UserEntity guest = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);
                                if (guest != null) {

                                    for (int i = 0; i < count; i++) {
                                        String deletedMessageFp = fps[i].trim();
                                        if (!deletedMessageFp.isEmpty()) {
                                            AlarmsProvider.removeMessageByFingerprint(this.appContext, 1, deletedMessageFp, sessionId, guest.getNickNameWithRemark(), null, 100);
                                            markSessionListDirty("multi delete guest messages");
                                        }
                                    }
                                }
                            } else if (chatType == 2) {
                                // 群聊
                                GroupEntity group = MyApplication.getInstance().getCoreManager().getGroupInfoProvider().findGroup(sessionId);
                                if (group != null) {

                                    for (int i = 0; i < count; i++) {
                                        String deletedMessageFp = fps[i].trim();
                                        if (!deletedMessageFp.isEmpty()) {
                                            AlarmsProvider.removeMessageByFingerprint(this.appContext, 2, deletedMessageFp, sessionId, null, group.getG_name(), 100);
                                            markSessionListDirty("multi delete group messages");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "处理多选删除消息失败", e);
                }
            }
        }
    }

    /**
     * 处理离线撤回消息
     *
     * @param sessionId 会话ID
     * @param messages 该会话的指令消息集合
     */
    private void processRevokeMessages(String sessionId, List messages) {
        if (!messages.isEmpty()) {
            for (IndexedMessage indexedMsg : (List<IndexedMessage>) messages) {

                Message message = indexedMsg.getMessage();
                int chatType = indexedMsg.getChatType();
                String[] fps = null;

                try {
                    // 先按多条撤回格式解析
                    MultiMessagesDelMeta meta = MultiMessagesDelMeta.fromJSON(message.getText());
                    if (meta != null && meta.getFpsForMessages() != null) {
                        fps = meta.getFpsArray();
                    }
                } catch (Exception e) {
                    // 解析失败时按单条撤回格式解析
                    try {
                        RevokedMeta revokedMeta = MsgBodyRoot.GSON.fromJson(message.getText(),
                                                                            RevokedMeta.class);
                        if (revokedMeta != null && revokedMeta.getFpForMessage() != null) {
                            fps = new String[]{revokedMeta.getFpForMessage()};
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, "处理撤回消息失败", ex);
                        continue;
                    }
                }

                try {
                    if (fps != null && fps.length > 0) {
                        int count = Math.min(fps.length, 10);

                        if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                            if (chatType == 0) { // 好友会话
                                UserEntity user = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);
                                if (user != null) {
                                    for (int i = 0; i < count; i++) {
                                        String deletedMessageFp = fps[i].trim();
                                        if (!deletedMessageFp.isEmpty()) {
                                            AlarmsProvider.removeMessageByFingerprint(this.appContext, 0, deletedMessageFp, sessionId, user.getNickNameWithRemark(), null, 100);
                                            markSessionListDirty("revoke friend message");
                                        }
                                    }
                                }
                            } else if (chatType == 1) { // 陌生人会话
                                UserEntity guest = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);
                                if (guest != null) {
                                    for (int i = 0; i < count; i++) {
                                        String deletedMessageFp = fps[i].trim();
                                        if (!deletedMessageFp.isEmpty()) {
                                            AlarmsProvider.removeMessageByFingerprint(this.appContext, 1, deletedMessageFp, sessionId, guest.getNickNameWithRemark(), null, 100);
                                            markSessionListDirty("revoke guest message");
                                        }
                                    }
                                }
                            } else if (chatType == 2) { // 群聊会话
                                GroupEntity group = MyApplication.getInstance().getCoreManager().getGroupInfoProvider().findGroup(sessionId);
                                if (group != null) {
                                    for (int i = 0; i < count; i++) {
                                        String deletedMessageFp = fps[i].trim();
                                        if (!deletedMessageFp.isEmpty()) {
                                            AlarmsProvider.removeMessageByFingerprint(this.appContext, 2, deletedMessageFp, sessionId, null, group.getG_name(), 100);
                                            markSessionListDirty("revoke group message");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "处理撤回消息失败", e);
                }
            }
        }
    }

    /**
     * 处理已读消息：记录群成员已读时间，并按最新已读时间更新会话
     */
    private void processReadMessages(String sessionId, List messages) {
        if (!messages.isEmpty()) {
            long maxTimeStamp = 0L;
            int chatType = 0;
            for (IndexedMessage indexedMsg : (List<IndexedMessage>) messages) {
                Message message = indexedMsg.getMessage();
                chatType = indexedMsg.getChatType();
                try {
                    ReadMessageData data = MsgBodyRoot.GSON.fromJson(message.getText(), ReadMessageData.class);
                    if (data != null) {
                        long timestamp = data.getReadTimeStamp();
                        int messageChatType = data.getChatType();
                        int effectiveChatType = messageChatType > 0 ? messageChatType : indexedMsg.getChatType();
                        if (effectiveChatType == 2 && message.getSenderId() != null && timestamp > 0L) {
                            // 记录群成员的已读时间
                            GroupMemberUtils.markRead(this.appContext, sessionId, message.getSenderId(), timestamp, 2);
                        }
                        if (timestamp > maxTimeStamp) {
                            chatType = effectiveChatType;
                            maxTimeStamp = timestamp;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "解析已读消息数据失败: " + e.getMessage(), e);
                }
            }

            if (maxTimeStamp > 0L) {
                try {
                    AlarmsProvider.markReadUpTo(this.appContext, chatType, sessionId, maxTimeStamp, true, true);
                } catch (Exception e) {
                    Log.w(TAG, "处理离线已读消息失败: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 处理删除消息（清空指定时间之前的聊天记录）
     *
     * @param sessionId 会话ID
     * @param messages 该会话的指令消息集合
     */
    private void processDeleteMessage(String sessionId, List messages) {
        if (!messages.isEmpty()) {
            messages.sort(Comparator.comparingLong(MessageSyncHelper::deleteMessageDate).reversed());

            IndexedMessage latest = (IndexedMessage) messages.get(0);
            Message message = latest.getMessage();
            int chatType = latest.getChatType();
            try {
                if (chatType == 0) {

                    try {
                        if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                            AlarmsProvider.deleteMessagesBefore(this.appContext, 0, sessionId, message.getDate(), true, true);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                    long lastMessageTime = MyApplication.getInstance().getCoreManager().getContactCache().getLastTimestamp(this.appContext,
                                                                                                                            sessionId);
                    if (message.getDate() < lastMessageTime) {
                        return;
                    }
                    // 会话记录已全部清空：重置会话预览
                    UserEntity user = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);
                    MyApplication.getInstance().getCoreManager().getMessageCache().createSingleAlarm(this.appContext, sessionId,
                                                                                                    user.getNickNameWithRemark(), "", message.getDate(), 0,
                                                                                                    AlarmsProvider.TYPE_FRIEND,
                                                                                                    message.getFingerPrintOfProtocal());

                    markSessionListDirty("clear friend history from time");

                } else if (chatType == 1) {

                    try {
                        if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                            AlarmsProvider.deleteMessagesBefore(this.appContext, 1, sessionId, message.getDate(), true, true);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                    long lastMessageTime = MyApplication.getInstance().getCoreManager().getContactCache().getLastTimestamp(this.appContext,
                                                                                                                            sessionId);
                    if (message.getDate() < lastMessageTime) {
                        return;
                    }
                    UserEntity user = MyApplication.getInstance().getCoreManager().getChatCache().getUserEntity(sessionId);
                    MyApplication.getApplication(this.appContext).getCoreManager().getMessageCache().createSingleAlarm(this.appContext, sessionId,
                                                                                                                      user.getNickNameWithRemark(), "",
                                                                                                                      message.getDate(), 0,
                                                                                                                      AlarmsProvider.TYPE_GUEST,
                                                                                                                      message.getFingerPrintOfProtocal());

                    markSessionListDirty("clear guest history from time");

                } else if (chatType == 2) {
                    GroupEntity group = MyApplication.getInstance().getCoreManager().getGroupInfoProvider().findGroup(sessionId);

                    try {
                        if (MyApplication.getInstance().getCoreManager().getMessageCache() != null) {
                            AlarmsProvider.deleteMessagesBefore(this.appContext, 2, sessionId, message.getDate(), true, true);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }

                    long lastMessageTime = MyApplication.getInstance().getCoreManager().getGroupCache().getLastTimestamp(this.appContext,
                                                                                                                           sessionId);
                    if (message.getDate() < lastMessageTime) {
                        return;
                    }
                    MyApplication.getApplication(this.appContext).getCoreManager().getMessageCache().createGroupAlarm(MsgType.TM_TYPE_CLEAR_MSG, sessionId,
                                                                                                                      group.getG_name(),
                                                                                                                      message.getSenderDisplayName(),
                                                                                                                      message.getText(), message.getDate(),
                                                                                                                      0, false,
                                                                                                                      message.getFingerPrintOfParent());

                    markSessionListDirty("clear group history from time");
                }
            } catch (Exception e) {
                Log.e("MessageProcessor", "处理删除消息失败: " + e.getMessage());
            }
        }
    }

    /**
     * 处理表情回复消息：将表情回复记录保存到数据库
     *
     * @param sessionId 会话ID
     * @param messages 该会话的指令消息集合
     */
    private void processFaceReply(String sessionId, List messages) {
        if (!messages.isEmpty()) {

            for (IndexedMessage indexedMsg : (List<IndexedMessage>) messages) {

                Message message = indexedMsg.getMessage();
                int chatType = indexedMsg.getChatType();

                if (chatType == 0) {
                    ReplayFaceData replayFaceData;
                    try {
                        replayFaceData = MsgBodyRoot.GSON.fromJson(message.getText(), ReplayFaceData.class);
                    } catch (Exception e) {
                        replayFaceData = null;
                    }
                    if (replayFaceData == null) {
                        Log.w(TAG, "invalid face reply data");
                        continue;
                    }

                    String fpForMessage = replayFaceData.getFpForMessage();
                    String senderId = message.getSenderId();
                    String emotion = replayFaceData.getFaceName();

                    FaceReplyRecord record = new FaceReplyRecord(message.getDate(), emotion);

                    UnifiedChatHistoryTable dao = null;
                    try {
                        dao = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
                        dao.open();

                        // 保存表情回复记录
                        dao.saveFaceReply(fpForMessage, senderId, record);

                    } catch (Exception e) {
                        Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
                    } finally {
                        if (dao != null) {
                            try {
                                dao.close();
                            } catch (Exception e) {
                                Log.w(TAG, "关闭数据库连接失败", e);
                            }
                        }
                    }

                } else if (chatType == 1) {
                    ReplayFaceData replayFaceData;
                    try {
                        replayFaceData = MsgBodyRoot.GSON.fromJson(message.getText(), ReplayFaceData.class);
                    } catch (Exception e) {
                        replayFaceData = null;
                    }
                    if (replayFaceData == null) {
                        Log.w(TAG, "invalid face reply data");
                        continue;
                    }

                    String fpForMessage = replayFaceData.getFpForMessage();
                    String senderId = message.getSenderId();
                    String emotion = replayFaceData.getFaceName();

                    FaceReplyRecord record = new FaceReplyRecord(message.getDate(), emotion);

                    UnifiedChatHistoryTable dao = null;
                    try {
                        dao = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
                        dao.open();

                        // 保存表情回复记录
                        dao.saveFaceReply(fpForMessage, senderId, record);

                    } catch (Exception e) {
                        Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
                    } finally {
                        if (dao != null) {
                            try {
                                dao.close();
                            } catch (Exception e) {
                                Log.w(TAG, "关闭数据库连接失败", e);
                            }
                        }
                    }
                } else if (chatType == 2) {
                    try {
                        ReplayFaceData replayFaceData = MsgBodyRoot.GSON.fromJson(message.getText(), ReplayFaceData.class);
                        if (replayFaceData == null) {
                            Log.w(TAG, "invalid face reply data");
                            continue;
                        }

                        String fpForMessage = replayFaceData.getFpForMessage();
                        String senderId = message.getSenderId();
                        String emotion = replayFaceData.getFaceName();

                        FaceReplyRecord record = new FaceReplyRecord(message.getDate(), emotion);

                        UnifiedChatHistoryTable dao = null;
                        try {
                            dao = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
                            dao.open();

                            // 保存群聊表情回复记录
                            dao.saveGroupFaceReply(fpForMessage, senderId, record);
                        } catch (Exception e) {
                            Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
                        } finally {
                            if (dao != null) {
                                try {
                                    dao.close();
                                } catch (Exception e) {
                                    Log.w(TAG, "关闭数据库连接失败", e);
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "handle received face reply failed", e);
                    }
                }
            }

        }
    }

    /**
     * 需要在批处理阶段处理的指令消息类型，每个类型对应一个msgType值
     */
    public enum MessageType {
        READ(94),           // MT94  - 已读消息
        EDIT(92),           // MT92  - 编辑消息
        REVOKE(99),         // MT99  - 撤回消息
        MULTI_DELETIONS(100), // MT100 - 多选删除消息
        DELETE(93),         // MT93  - 删除消息
        DEL_CONVERSATION(95),  // MT95  - 删除某会话全部消息
        DEL_FRIEND(96),        // MT96  - 删除好友全部消息
        FACE_REPLY(12);       // MT12  - 表情回复消息

        private final int msgTypeValue;

        MessageType(int msgTypeValue) {
            this.msgTypeValue = msgTypeValue;
        }

        /**
         * 根据消息类型值获取对应的枚举对象
         *
         * @param msgType 消息类型值
         * @return 对应的MessageType枚举值
         */
        public static MessageType fromMsgType(int msgType) {
            for (MessageType type : values()) {
                if (type.msgTypeValue == msgType) {
                    return type;
                }
            }

            throw new IllegalArgumentException("未知的消息类型: " + msgType);
        }

        /**
         * 获取消息类型值
         */
        public int getMsgTypeValue() {
            return this.msgTypeValue;
        }
    }

    private static class PendingRecord {

        String sessionId;
        long date;
        String fingerprint;
        int chatType;
        boolean countUnread;
    }


    private static class PendingOp {

        String sessionId;
        long date;
        int msgType;
    }


}
