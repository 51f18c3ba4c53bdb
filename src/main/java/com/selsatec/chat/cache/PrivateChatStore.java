/*
 * Keeps each private conversation's messages in an in-memory ArrayListObservable, stored in
 * sessionObservables under the peer's user id. Writes are mirrored into UnifiedChatHistoryTable
 * rows scoped by the current user's uid. A session list is created lazily: the first
 * getOrCreateObservable or getOrLoadObservable call for a user loads one page from SQLite, and
 * later adds, removals, edits and read marks change that list next to the matching database call.
 * Outgoing messages still waiting for an answer are tracked by fingerprint in ghostMessages, which
 * is filled when messages are added, loaded, restored or resent and emptied by confirmGhost or
 * removeGhost. Every database method opens its own table instance and closes it in a finally
 * block, and most of them only log exceptions, so callers see no failure. The expiry sweep also
 * checks the alarms history table and rewrites the session preview through the message cache.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.main.loginimpl.KeyValueEntry;
import com.selsatec.chat.sqlite.AlarmsHistoryTable;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import app.session.ImSessionManager;
import app.util.ThreadUtils2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单聊数据存储（内存缓存 + SQLite CRUD）
 */
public class PrivateChatStore {

    /**
     * Tag used by every Log call in this class.
     */
    private static final String TAG = "z";

    /** 会话缓存：key = userId, value = 该会话的 ArrayListObservable（内存消息缓存） */
    protected ConcurrentHashMap sessionObservables = new ConcurrentHashMap();

    /** 待确认消息缓存：key = fingerPrint, value = 待确认的 ghost 消息 */
    protected ConcurrentHashMap ghostMessages = new ConcurrentHashMap();

    /**
     * 距离上条间隔 >2 分钟则标记需显示时间
     *
     * @param current 当前消息
     * @param prev    上一条消息（null 表示列表首条）
     */
    public static void markTopTimeIfNeeded(Message current, Message prev) {
        // A null current message is ignored, and with no previous message the time header is
        // always shown. Otherwise the header appears only when the gap exceeds 120000 ms, which is
        // two minutes: with prev at 1,000,000 and current at 1,120,001 the flag is set, while at
        // exactly 1,120,000 it is left as it was. This method only ever sets the flag to true and
        // never clears it.
        if (current == null) return;
        if (prev == null) {
            current.setShowTopTime(true);
            return;
        }
        // The gap is signed, so a current message dated before prev gives a negative value and
        // gets no header.
        long diff = current.getDate() - prev.getDate();
        if (diff > 120000L) {
            current.setShowTopTime(true);
        }
    }

    /**
     * True for exactly four message types. loadHistoryPage uses it to turn a reloaded outgoing
     * message still marked as sending into sendFaild instead of tracking it as a ghost.
     */
    private static boolean isServerAckedType(int msgType) {
        return msgType == MsgType.TYPE_IMAGE
                || msgType == MsgType.TYPE_VOICE
                || msgType == MsgType.TYPE_FILE
                || msgType == MsgType.TYPE_SHORTVIDEO;
    }

    /** 按 date 升序比较（用于排序），null 排末尾 */
    private static int compareByDate(Message a, Message b) {
        // Sorts ascending by getDate and pushes null entries to the end: dates 300, null, 100 sort
        // to 100, 300, null. Two nulls compare equal.
        if (a == null && b == null) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        return Long.compare(a.getDate(), b.getDate());
    }

    /** 后台批量入库 */
    private void saveBatchInBackground(Context ctx, String sessionId, List<Message> messages) {
        // Runs on whatever thread calls it; addMessages passes it to ThreadUtils2.execute. The
        // result of insertBatch is discarded here, so a failed batch shows only in the log.
        insertBatch(ctx, sessionId, messages);
    }

    /**
     * 添加消息到内存缓存并入库
     * <p>
     * 处理 fingerPrint 去重（已存在则仅更新状态）、按时间插入内存列表、ghost 消息登记，最后保存到数据库。
     *
     * @param context    上下文
     * @param userId     会话目标 userId
     * @param msgContent 消息实体
     */
    public void addMessage(Context context, String userId, Message msgContent) {
        // Creating the observable may first load a page of history from SQLite, so the duplicate
        // scan below also sees persisted messages from that page, not only those added since.
        ArrayListObservable observable = getOrCreateObservable(context, userId);
        if (observable != null) {
            // The duplicate scan runs only for a non-empty fingerprint; a message without one is
            // always inserted as new.
            if (!TextUtils.isEmpty(msgContent.getFingerPrintOfProtocal())) {
                List items = observable.getItems();
                for (int i = 0; i < items.size(); i++) {
                    Message existing = (Message) items.get(i);
                    // The first entry with an equal fingerprint takes over the incoming
                    // send-status fields, and the call returns right after notifying. A duplicate
                    // is therefore neither registered as a ghost nor saved to SQLite again.
                    if (existing != null && msgContent.getFingerPrintOfProtocal()
                            .equals(existing.getFingerPrintOfProtocal())) {
                        // 找到相同指纹的消息，仅更新状态
                        existing.setSendStatus(msgContent.getSendStatus());
                        existing.setSendStatusSecondary(msgContent.getSendStatusSecondary());
                        existing.setSendStatusSecondaryProgress(msgContent.getSendStatusSecondaryProgress());
                        // 保留较早的有效时间
                        if (msgContent.getDate() > 0 && (existing.getDate() <= 0 || msgContent.getDate() < existing.getDate())) {
                            existing.setDate(msgContent.getDate());
                        }
                        // A set event carrying the changed message lets observers refresh that one
                        // row rather than the whole list.
                        observable.notifyObservers(new ArrayListObservable.UpdateEvent(
                                ArrayListObservable.UpdateTypeToObserver.set, existing));
                        return;
                    }
                }
            }

            // The time header is decided against the list's current last message, before the
            // insert position is known.
            int lastIdx = observable.getItems().size() - 1;
            Message lastMsg = (lastIdx >= 0) ? (Message) observable.getItem(lastIdx) : null;
            markTopTimeIfNeeded(msgContent, lastMsg);
            // 查找插入位置，保证按时间升序
            List items = observable.getItems();
            // Finds the first entry strictly newer than the new message, so equal dates land after
            // existing ones. In dates 100, 200, 200, 300 a new 200 goes to index 3, and a message
            // newer than all of them goes to the end.
            int pos = 0;
            for (; pos < items.size(); pos++) {
                if (((Message) items.get(pos)).getDate() > msgContent.getDate()) break;
            }
            observable.add(pos, msgContent);
        }

        // 登记 ghost 消息，等待应答
        if (msgContent.getFingerPrintOfProtocal() != null) {
            // Runs even when no observable was obtained. Any added message with a non-null
            // fingerprint is registered, whatever its direction or status, and a later message
            // with the same fingerprint replaces the earlier map entry.
            ghostMessages.put(msgContent.getFingerPrintOfProtocal(), msgContent);
            Log.w(TAG, "【QoS------------A0】fingerPrint=" + msgContent.getFingerPrintOfProtocal()
                    + "已发出，正在放入ghost列表中哦." + ghostMessages.size());
        }

        // 持久化到统一聊天消息表
        saveMessageToDb(context, userId, msgContent);
    }

    /**
     * 批量添加消息
     * <p>
     * 1. 批量追加到内存并按时间排序，逐条标记是否显示时间（首条与已有最后一条比较）
     * 2. 批量登记 ghost 消息
     * 3. 后台线程批量入库
     *
     * @param context  上下文
     * @param userId   会话目标 userId
     * @param messages 待添加的消息列表
     */
    public void addMessages(Context context, String userId, List<Message> messages) {
        // Null or empty input returns before memory, the ghost map or the database is touched. A
        // missing observable also ends the call with nothing saved.
        if (messages == null || messages.isEmpty()) return;

        ArrayListObservable observable = getOrCreateObservable(context, userId);
        if (observable == null) return;

        List items = observable.getItems();
        // Locks the list object itself for the marking, append and sort. clearExpiredMessages
        // locks the same list, so its sweep cannot interleave with this batch.
        synchronized (items) {
            // 逐条标记时间：首条与已有最后一条比较，其余与前一条比较
            Message lastMsg = items.isEmpty() ? null : (Message) items.get(items.size() - 1);
            // Time flags are computed in the batch's given order before sorting. The first item is
            // compared with the list's existing last message, and each later item with its
            // predecessor in the batch.
            for (int i = 0; i < messages.size(); i++) {
                Message m = messages.get(i);
                markTopTimeIfNeeded(m, i == 0 ? lastMsg : messages.get(i - 1));
            }

            // The whole batch is appended and the full list is then re-sorted with compareByDate.
            // Unlike addMessage, no fingerprint duplicate check is made here.
            items.addAll(messages);
            // 按时间升序重排
            items.sort((Comparator<Message>) (a, b) -> compareByDate(a, b));
        }

        // 批量登记 ghost 消息
        for (Message m : messages) {
            // Every batch message with a non-null fingerprint is registered, overwriting any entry
            // with the same key.
            if (m.getFingerPrintOfProtocal() != null) {
                ghostMessages.put(m.getFingerPrintOfProtocal(), m);
            }
        }

        // 异步入库
        ThreadUtils2.execute(() -> saveBatchInBackground(context, userId, messages));
    }

    /**
     * 根据 fingerPrint 删除消息（委托 removeMessageAt，必要时 deleteMessageInDb）
     *
     * @param fingerPrint        消息唯一指纹
     * @param alsoDeleteFromSqlite 是否同时从数据库删除
     * @return RemoveResult 包含删除结果和相邻消息
     */
    public RemoveResult removeMessageByFingerPrint(Context context, String userId, String fingerPrint, boolean alsoDeleteFromSqlite) {
        // A fingerprint that is not in the session gives index -1, which removeMessageAt treats as
        // invalid and answers with an empty result.
        int index = getMessageIndex(userId, fingerPrint);
        RemoveResult result = removeMessageAt(userId, index);
        // The SQLite delete depends only on alsoDeleteFromSqlite, so the row is deleted even when
        // the message was not found in memory.
        if (result.isFound() || alsoDeleteFromSqlite) {
            if (alsoDeleteFromSqlite) {
                // The fingerprint is passed as deleteMessageInDb's second argument, which deletes
                // that single message row.
                deleteMessageInDb(context, fingerPrint);
            }
        }
        return result;
    }

    /**
     * 根据下标删除消息
     */
    public synchronized RemoveResult removeMessageAt(String userId, int index) {
        // Synchronized on this store, so removals through this method run one at a time. The
        // result is never null; found stays false for a bad index, a missing session or a removal
        // that returned null.
        RemoveResult result = new RemoveResult();
        try {
            if (index >= 0) {
                // A user with no cached session gives a null observable here. The resulting
                // exception is caught and logged below, and the empty result is returned.
                ArrayListObservable itemObservable =
                        (ArrayListObservable) sessionObservables.get(userId);
                int size = itemObservable.getItems().size();
                // Range check: with size 3, an index of 3 or more is skipped without a log line.
                if (size <= 0 || index > size - 1) {
                    // 超出范围
                } else {
                    int last = size - 1;
                    boolean isLast = (index == last);
                    Message next = null;
                    Message previous = null;
                    // Only one neighbour is captured. Removing the last item records the one
                    // before it, and any other removal records the one after it. With items A, B,
                    // C, removing C gives previous B and no next; removing A gives next B and no
                    // previous; removing B gives next C.
                    if (isLast) {
                        int pos = index - 1;
                        if (pos >= 0) {
                            previous = (Message) itemObservable.getItem(pos);
                        }
                    } else {
                        int pos = index + 1;
                        if (pos <= last) {
                            next = (Message) itemObservable.getItem(pos);
                        }
                    }
                    // Neighbours are read before the removal so their positions are still the
                    // original ones.
                    Message tempMsg = (Message) itemObservable.removeAt(index, true);
                    if (tempMsg != null) {
                        result.setFound(true).setRemoved(tempMsg).setLast(isLast)
                                .setPrevious(previous);
                        // setNext returns void, so it cannot join the chained setters above.
                        result.setNext(next);
                    }
                }
            } else {
                Log.w(TAG, "removeMessage时，无效的index=" + index + "，无法完成删除操作！");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return result;
    }

    /**
     * 清除指定会话的消息
     *
     * @param context         Context
     * @param userId          会话目标 userId
     * @param deleteSession   是否删除数据库中的会话
     * @param shouldRemoveUI  是否移除 UI
     */
    public void clearMessages(Context context, String userId, boolean deleteSession, boolean shouldRemoveUI) {
        // A user with no cached session has nothing cleared in memory, but deleteSession still
        // runs when requested. A cleared observable stays registered in sessionObservables.
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
        if (oi != null) {
            oi.clear(shouldRemoveUI);
        }
        if (deleteSession) {
            deleteSession(context, userId);
        }
    }

    /**
     * 按时间范围移除会话消息（内存，可选数据库）
     *
     * @param context         Context
     * @param userId          会话目标 userId
     * @param timestamp       范围起始时间戳
     * @param deleteInDb      是否更新数据库
     * @param updateUI        是否更新 UI
     * @param isGroup         是否为群聊
     */
    public void deleteMessagesUntil(Context context, String userId, long timestamp,
                                      boolean deleteInDb, boolean updateUI, boolean isGroup) {
        // In memory, this calls removeInRange for timestamp up to the current time. With
        // deleteInDb it calls deleteMessagesFromDb, which deletes the older rows rather than
        // flagging them.
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
        if (oi != null) {
            oi.removeInRange(timestamp, System.currentTimeMillis(), updateUI);
        }
        // The database step runs even when no session is cached in memory.
        if (deleteInDb) {
            deleteMessagesFromDb(context, userId, timestamp, isGroup);
        }
    }

    /**
     * 恢复 ghost 消息
     * <p>
     * 从 DB 查询发送中消息的指纹，恢复到 ghostMessages，使 QoS 能继续跟踪这些消息。
     *
     * @param context Context
     * @param limitCount 传给查询的参数，<=0 时不恢复
     */
    public void restoreGhostMessages(Context context, int limitCount) {
        // A null context or limitCount <= 0 restores nothing.
        if (context == null || limitCount <= 0) return;

        // Restoring needs a signed-in user with a non-empty uid, and the lookup is scoped to that
        // uid.
        UserEntity me = MyApplication.getInstance().getCoreManager().getCurrentUser();
        if (me == null || TextUtils.isEmpty(me.getUser_uid())) return;

        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            // limitCount is passed straight to the query as its second argument.
            List<String> fps = db.findAllSendingFingerPrints(me.getUser_uid(), limitCount);

            for (String fp : fps) {
                // Fingerprints already tracked are skipped, so a full message registered earlier
                // is not replaced by a placeholder.
                if (TextUtils.isEmpty(fp) || ghostMessages.containsKey(fp)) {
                    continue;
                }
                // The placeholder carries only sender, fingerprint and sending status. Every other
                // field keeps whatever a new Message starts with.
                Message ghost = new Message();
                ghost.setSenderId(me.getUser_uid());
                ghost.setFingerPrintOfProtocal(fp);
                ghost.setSendStatus(Message.SendStatus.sending);
                ghostMessages.put(fp, ghost);
            }
        } catch (Exception e) {
            // Entries put into the map before a failure stay there.
            Log.w(TAG, "restoreGhostForSendingMessages failed: " + e.getMessage());
        } finally {
            if (db != null) {
                try { db.close(); } catch (Exception ig) {}
            }
        }
    }

    /**
     * 批量保存消息到统一聊天消息表
     */
    protected long insertBatch(Context context, String userId, List<Message> msgContents) {
        // Returns -1 both when no user is signed in and when the insert throws. Otherwise the
        // value from insertPrivateBatch is passed back unchanged.
        UserEntity me = MyApplication.getApplication(context)
                .getCoreManager().getCurrentUser();
        if (me == null) {
            return -1;
        }
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            return db.insertPrivateBatch(me.getUser_uid(), userId, msgContents);
        } catch (Exception e) {
            Log.w(TAG, "单聊批量保存失败", e);
            return -1;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    protected void saveMessageToDb(Context context, String userId, Message msgContent) {
        // Single-message counterpart of insertBatch. It saves under the current uid and userId,
        // and returns quietly when no user is signed in or the save throws.
        UserEntity me = MyApplication.getApplication(context)
                .getCoreManager().getCurrentUser();
        if (me == null) {
            return;
        }
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            db.savePrivateMessage(me.getUser_uid(), userId, msgContent);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ig) {
                }
            }
        }
    }

    /**
     * 从 ghostMessages 中移除指定消息（未收到应答且超时时调用）
     *
     * @param fp 消息指纹
     */
    public void removeGhost(String fp) {
        // Unlike confirmGhost, this logs the timeout line even when the fingerprint was not
        // tracked.
        if (fp != null) {
            ghostMessages.remove(fp);
            Log.w(TAG, "【QoS------------R2】fingerPrint=" + fp + "未收到应答且超时了，已从ghost中删除！" + ghostMessages.size());
        }
    }

    /**
     * 更新数据库中指定时间之前的消息（群聊/单聊分别处理）
     */
    protected void markMessagesReadUpTo(Context context, String userId, long toTime, boolean isGroup) {
        // Both branches resolve the current user and return early when it or userId is null. They
        // differ only in calling markGroupMessagesRead or markPrivateMessagesRead with toTime.
        if (isGroup) {
            UserEntity me = MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (me == null || userId == null) return;
            UnifiedChatHistoryTable db = null;
            try {
                db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.markGroupMessagesRead(me.getUser_uid(), userId, toTime);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ig) {
                    }
                }
            }
        } else {
            UserEntity me = MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (me == null || userId == null) return;
            UnifiedChatHistoryTable db = null;
            try {
                db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.markPrivateMessagesRead(me.getUser_uid(), userId, toTime);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ig) {
                    }
                }
            }
        }
    }

    /**
     * 更新会话已读状态，并同步更新 Session 显示
     *
     * @param context       Context
     * @param userId        会话目标 userId
     * @param timestamp     已读时间戳
     * @param updateDb      是否同时更新数据库
     * @param needNotify    传给内存缓存的已读标记
     * @param isGroup       是否为群聊
     */
    public void updateSessionReadState(Context context, String userId, long timestamp,
                                       boolean updateDb, boolean needNotify, boolean isGroup) {
        // In-memory read marks are applied first when the session is cached; needNotify is passed
        // through unchanged.
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
        if (oi != null) {
            oi.markRead(userId, timestamp, needNotify, isGroup);
        }
        // updateDb triggers the mark-read update in SQLite.
        if (updateDb) {
            markMessagesReadUpTo(context, userId, timestamp, isGroup);
        }

        // 取会话最后一条消息，仅当是自己发出的消息时更新 Session 的已读状态
        try {
            Message lastMsg = null;
            // For groups, the last message comes from the group store's own session map, reached
            // through its protected field in this package, and then from that store's
            // getLastMessage. For private chats, this store's list is used first and then SQLite.
            if (isGroup) {
                GroupChatStore groupCache = MyApplication.getInstance().getCoreManager().getGroupMessagesProvider();
                if (groupCache != null) {
                    ArrayListObservable groupObservable =
                            (ArrayListObservable) groupCache.sessionObservables.get(userId);
                    if (groupObservable != null && !groupObservable.getItems().isEmpty()) {
                        lastMsg = (Message) groupObservable
                                .getItems().get(groupObservable.getItems().size() - 1);
                    }
                    if (lastMsg == null) {
                        lastMsg = groupCache.getLastMessage(context, userId);
                    }
                }
            } else {
                if (oi != null && !oi.getItems().isEmpty()) {
                    lastMsg = (Message) oi
                            .getItems().get(oi.getItems().size() - 1);
                }
                if (lastMsg == null) {
                    lastMsg = getLastMessage(context, userId);
                }
            }
            // Only an outgoing last message pushes its read state to the message cache. An
            // incoming last message, or none at all, leaves the session's read status as it was.
            if (lastMsg != null && lastMsg.isOutgoing()) {
                int readState = lastMsg.getIsReadRead();
                AlarmsProvider holder =
                        MyApplication.getInstance().getCoreManager().getMessageCache();
                if (holder != null) {
                    holder.markReadStatus(userId, readState);
                }
            }
        } catch (Exception e) {
            // A failure here is logged and does not undo the read marks already applied above.
            Log.w(TAG, "更新会话已读状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * 清理过期消息（阅后即焚）
     * <p>
     * 遍历所有会话的内存缓存，移除 expireTime != 0 且 expireTime <= now 的消息，
     * 必要时更新会话显示，并通知所有会话刷新。
     *
     * @param context 上下文
     * @param now     当前时间戳
     */
    public void clearExpiredMessages(Context context, long now) {
        // Walks every cached session. ConcurrentHashMap iterators don't throw if sessions are
        // added or removed during the sweep.
        Iterator<Map.Entry> entryIter =
                (Iterator<Map.Entry>) sessionObservables.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry entry = entryIter.next();
            String userId = (String) entry.getKey();
            ArrayListObservable oi = (ArrayListObservable) entry.getValue();
            // Sessions with no items are skipped entirely, including the notifyAllSessions call at
            // the end of each turn. That call otherwise fires once per visited session, whether or
            // not anything expired.
            if (oi == null || oi.getItems().isEmpty()) continue;

            List items = oi.getItems();
            List<Message> toRemove = new ArrayList<>();
            synchronized (items) {
                Iterator<Message> it = (Iterator<Message>) items.iterator();
                while (it.hasNext()) {
                    Message msg = it.next();
                    long expire = msg.getExpireTime();
                    // An expire time of 0 means no expiry; otherwise a message is removed once its
                    // expire time is at or before now. With now at 1000, expire times 900 and 1000
                    // are removed, while 0 and 1500 stay.
                    if (expire != 0 && expire <= now) {
                        toRemove.add(msg);
                        // Removed messages are collected so their fingerprints can be checked
                        // against the session preview after the lock is released.
                        it.remove();
                        Log.d(TAG, "清理过期消息: " + msg.getFingerPrintOfProtocal() + "（会话：" + userId + "）");
                    }
                }
            }
            if (!toRemove.isEmpty()) {
                // 仅当过期消息是会话显示的消息时，才更新会话显示
                try {
                    MyApplication app = MyApplication.getInstance();
                    ImSessionManager sessionManager = app.getCoreManager();
                    String accountUid = sessionManager.getCurrentUser().getUser_uid();

                    // 通过查询 alarms_history 表判断需要更新的会话
                    AlarmsHistoryTable alarmsTable = AlarmsHistoryTable.getInstance(context);
                    alarmsTable.openDatabase();
                    // The preview only needs rebuilding when a removed fingerprint is recorded for
                    // this session in the alarms history table, and the scan stops at the first
                    // hit.
                    boolean needUpdateSession = false;
                    for (Message expired : toRemove) {
                        String expireFp = expired.getFingerPrintOfProtocal();
                        if (alarmsTable.isFingerPrintExists(accountUid, userId, expireFp)) {
                            needUpdateSession = true;
                            Log.d(TAG, "✅ 检测到会话显示的消息已过期，需要更新会话显示（会话：" + userId + "，指纹码：" + expireFp + "）");
                            break;
                        }
                    }
                    alarmsTable.close();

                    if (needUpdateSession) {
                        // The new last item is read under the same lock, because the list may have
                        // changed since the removal.
                        Message lastMsg = null;
                        synchronized (items) {
                            if (!items.isEmpty()) {
                                lastMsg = (Message) items.get(items.size() - 1);
                            }
                        }

                        if (lastMsg != null) {
                            String msgPreview = MessageExt.parseMessageContentPreview(context, lastMsg.getText(), lastMsg.getMsgType());

                            UserEntity user = sessionManager.getChatCache().getUserEntity(userId);
                            String nickName = user != null ? user.getNickNameWithRemark() : userId;
                            String avatar = user !=null ? user.getUserAvatarFileName() : null;
                            // 判断会话类型（4=好友，8=陌生人）
                            int sessionType = AlarmsProvider.TYPE_FRIEND;
                            if (!sessionManager.getChatCache().isFriend(userId)) {
                                // 不是好友，检查会话中是否有消息但好友请求未回来
                                boolean hasHistory = false;
                                try {
                                    UnifiedChatHistoryTable chatTable = UnifiedChatHistoryTable.newInstance(context);
                                    chatTable.openDatabase();
                                    ArrayList<Message> history = chatTable.findPrivateHistory(accountUid, userId);

                                    // 如果会话中有消息，说明有消息但好友请求未回来，判断为好友会话
                                    hasHistory = (history != null && !history.isEmpty());
                                    chatTable.close();
                                } catch (Exception e) {
                                    Log.w(TAG, "检查会话历史失败: " + userId, e);
                                }

                                if (!hasHistory) {
                                    // 会话中没有消息，判断为陌生人会话
                                    sessionType = AlarmsProvider.TYPE_GUEST;
                                } else {
                                    // 会话中有消息但好友请求未回来，判断为好友会话
                                    Log.d(TAG, "✅ 会话中有消息但好友请求未回来，判断为好友会话: " + userId);
                                }
                            }

                            // The preview is rebuilt from the remaining last message's parsed
                            // text, date and fingerprint.
                            sessionManager.getMessageCache().createOrUpdateAlarm(context,userId, nickName, msgPreview,
                                    lastMsg.getDate(), 0, sessionType, lastMsg.getFingerPrintOfProtocal(),avatar);
                            Log.d(TAG, "✅ 已更新会话显示为最新消息（会话：" + userId +
                                    "，类型：" + (sessionType == AlarmsProvider.TYPE_FRIEND ? "好友" : "陌生人") + "）");
                        } else {
                            // 会话的所有消息都已过期，清空会话显示
                            // 获取用户信息
                            UserEntity user = sessionManager.getChatCache().getUserEntity(userId);
                            String nickName = user != null ? user.getNickNameWithRemark() : userId;
                            String avatar = user !=null ? user.getUserAvatarFileName() : null;
                            // 判断会话类型（4=好友，8=陌生人）
                            int sessionType = AlarmsProvider.TYPE_FRIEND;
                            // Same friend-or-guest rule as above, applied before the preview is
                            // blanked with no text, a 0L date and no fingerprint.
                            if (!sessionManager.getChatCache().isFriend(userId)) {
                                // 不是好友，检查会话中是否有历史消息
                                boolean hasHistory = false;
                                try {
                                    UnifiedChatHistoryTable chatTable = UnifiedChatHistoryTable.newInstance(context);
                                    chatTable.openDatabase();
                                    ArrayList<Message> history = chatTable.findPrivateHistory(accountUid, userId);
                                    hasHistory = (history != null && !history.isEmpty());
                                    chatTable.close();
                                } catch (Exception e) {
                                    Log.w(TAG, "检查会话历史失败: " + userId, e);
                                }
                                if (!hasHistory) {
                                    // 会话中没有消息，判断为陌生人会话
                                    sessionType = AlarmsProvider.TYPE_GUEST;
                                } else {
                                    // 会话中有消息但好友请求未回来，判断为好友会话
                                    Log.d(TAG, "✅ 会话中有消息但好友请求未回来，判断为好友会话: " + userId);
                                }
                            }
                            // 更新会话显示为空消息
                            sessionManager.getMessageCache().createOrUpdateAlarm(context,userId, nickName, "",
                                    0L, 0, sessionType, null,avatar);
                            Log.d(TAG, "✅ 已清空会话显示（会话：" + userId +
                                    "，所有消息已过期，类型：" + (sessionType == AlarmsProvider.TYPE_FRIEND ? "好友" : "陌生人") + "）");
                        }
                    }
                } catch (Exception e) {
                    // A failure anywhere in the preview update is logged, and the sweep moves on;
                    // this includes no signed-in user, where getUser_uid is called on a null user.
                    Log.e(TAG, "更新会话显示失败", e);
                }
            }
            // 通知所有会话刷新
            notifyAllSessions();
        }
    }

    /**
     * 从数据库删除会话。
     *
     * @param context        Context
     * @param userId         会话目标 userId
     */
    protected void deleteSession(Context context, String userId) {
        // Removes the whole private history between the current user and userId.
        UserEntity me =
                MyApplication.getInstance().getCoreManager().getCurrentUser();
        // No signed-in user or a null userId ends the call before SQLite is opened.
        if (me == null || userId == null) return;
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            db.deletePrivateHistory(me.getUser_uid(), userId);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ig) {
                }
            }
        }
    }

    /**
     * Follows the same structure as markMessagesReadUpTo. The group branch calls
     * deleteOlderGroupMessages and the private branch calls deleteOlderPrivateMessages, each
     * scoped by the current uid and userId, and errors are only logged.
     */
    protected void deleteMessagesFromDb(Context context, String userId, long toTime, boolean isGroup) {
        if (isGroup) {
            UserEntity me =
                    MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (me == null || userId == null) return;
            UnifiedChatHistoryTable db = null;
            try {
                db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.deleteOlderGroupMessages(me.getUser_uid(), userId, toTime);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ig) {
                    }
                }
            }
        } else {
            UserEntity me =
                    MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (me == null || userId == null) return;
            UnifiedChatHistoryTable db = null;
            try {
                db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.deleteOlderPrivateMessages(me.getUser_uid(), userId, toTime);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ig) {
                    }
                }
            }
        }
    }

    /**
     * 从数据库删除指定消息。
     *
     * @param context     Context
     * @param fingerPrint 消息指纹
     */
    protected void deleteMessageInDb(Context context, String fingerPrint) {
        // Only that one private message is deleted, not the whole session.
        UserEntity me =
                MyApplication.getInstance().getCoreManager().getCurrentUser();
        // Returns before opening the table when no user is signed in or the fingerprint is null.
        if (me == null || fingerPrint == null) return;
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            db.deletePrivateMessage(me.getUser_uid(), fingerPrint);
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ig) {
                }
            }
        }
    }



    /**
     * 更新消息内容。
     * 同时更新内存缓存中的消息，并可选同步保存到 SQLite。
     *
     * @param context        Context
     * @param sessionId      会话目标 userId
     * @param msgId          消息 ID（用于内存缓存定位）
     * @param content        新消息内容
     * @param inDb           是否同时保存到 SQLite
     * @param needNotify     传给内存缓存更新的标志
     * @param isGroup        是否为群聊
     */
    public void updateMessageContent(Context context, String sessionId, String msgId,
                                  String content, boolean inDb, boolean needNotify, boolean isGroup) {
        // 更新内存缓存中的消息内容
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(sessionId);
        // In memory the message is found by msgId, and that same value is passed to SQLite as the
        // fingerprint. inDb alone decides whether SQLite is written.
        if (oi != null) {
            // A session that is not cached skips the memory update, but the database write below
            // still happens when inDb is set.
            oi.updateMessageText(sessionId, msgId, content, needNotify, isGroup);
        }

        // SQLite 持久化，按 isGroup 分流
        if (inDb) {
            updateMessageInDb(context, sessionId, msgId, content, isGroup);
        }
    }


    /**
     * Group rows are edited with editGroupMessage and private rows with editPrivateMessage. Either
     * branch returns early without a signed-in user or a sessionId.
     */
    protected void updateMessageInDb(Context context, String sessionId, String fingerPrint,
                                     String content, boolean isGroup) {
        if (isGroup) {
            UserEntity me =
                    MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (me == null || sessionId == null) return;
            UnifiedChatHistoryTable db = null;
            try {
                db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.editGroupMessage(me.getUser_uid(), sessionId, fingerPrint, content);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ig) {
                    }
                }
            }
        } else {
            UserEntity me =
                    MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (me == null || sessionId == null) return;
            UnifiedChatHistoryTable db = null;
            try {
                db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.editPrivateMessage(me.getUser_uid(), sessionId, fingerPrint, content);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ig) {
                    }
                }
            }
        }
    }

    /**
     * 重新注册 ghost 消息（重发时调用，确保 QoS 可继续跟踪）
     */
    public void reRegisterGhost(Message msg) {
        // Replaces any existing entry for the fingerprint, so the resent instance becomes the one
        // the ghost map holds.
        if (msg != null && msg.getFingerPrintOfProtocal() != null) {
            ghostMessages.put(msg.getFingerPrintOfProtocal(), msg);
            Log.d(TAG, "【QoS】re-register ghost for resend fp=" + msg.getFingerPrintOfProtocal());
        }
    }

    /**
     * 根据 fingerPrint 获取消息在内存缓存列表中的 index
     */
    public int getMessageIndex(String userId, String fingerPrint){
        // -1 means not found, which matches the invalid-index check in removeMessageAt.
        MessageLocation ml = findMessageLocation(userId, fingerPrint);
        return ml != null ? ml.getIndex() : -1;
    }

    /**
     * 获取会话最新消息的时间戳
     */
    public Long getLastTimestamp(Context context, String userId) {
        // Queries by userId alone, without the current user's uid, and any failure yields 0L.
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            return db.getLastPrivateTimestamp(userId);
        } catch (Exception e) {
            Log.w(TAG, "", e);
        } finally {
            if (db != null) db.close();
        }
        return 0L;
    }

    /**
     * 获取最新一条消息
     *
     * @param context  上下文
     * @param userId   会话 ID
     * @return 最新一条消息，不存在或查询失败返回 null
     */
    public Message getLastMessage(Context context, String userId) {
        // The table's own result is passed back, so null can come from the query itself as well as
        // from a failure.
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            return db.getLastPrivateMessage(userId);
        } catch (Exception e) {
            Log.w(TAG, "查询最后一条消息失败", e);
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 获取最后一条单聊消息的信息
     */
    public KeyValueEntry getLastMessageInfo(Context context) {
        // Falls back to a default entry holding 0L when the query throws.
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            new KeyValueEntry(0L, "");
            return db.getLastPrivateMessageInfo();
        } catch (Exception e) {
            Log.w(TAG, "", e);
        } finally {
            if (db != null) db.close();
        }
        return new KeyValueEntry(0L, "");
    }

    /**
     * 根据指纹获取消息
     */
    public Message getMessage(String userId, String fingerPrint) {
        // Returns the first match in list order, or null.
        MessageLocation ml = findMessageLocation(userId, fingerPrint);
        return ml != null ? ml.getMessage() : null;
    }

    /**
     * 根据指纹查找消息及其下标
     */
    public MessageLocation findMessageLocation(String userId, String fingerPrint) {
        // Linear scan over the session list in which the first match wins; a null fingerprint or
        // an uncached session gives null. The index is a snapshot and goes stale once the list
        // changes.
        if (fingerPrint != null) {
            ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
            if (oi != null && oi.getItems().size() > 0) {
                for (int i = 0; i < oi.getItems().size(); i++) {
                    Message m = (Message) oi.getItems().get(i);
                    if (fingerPrint.equals(m.getFingerPrintOfProtocal())) {
                        return new MessageLocation(m, i);
                    }
                }
            }
        }
        return null;
    }

    /** 查找引用了指定 fingerPrint 的消息列表 */
    public ArrayList<Message> findQuotingMessages(String userId, String fingerPrint) {
        // Matches each message's quote fingerprint, not its own, and keeps list order. The result
        // is a new list, empty when nothing matches.
        ArrayList<Message> result = new ArrayList<>();
        if (fingerPrint != null) {
            ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
            if (oi != null && oi.getItems().size() > 0) {
                for (Message m : (List<Message>) oi.getItems()) {
                    if (fingerPrint.equals(m.getQuote_fp())) {
                        result.add(m);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 收到应答时，从 ghostMessages 中删除对应消息
     *
     * @param fp 消息指纹
     */
    public void confirmGhost(String fp) {
        // Logs only when an entry was actually removed, so a repeated or unknown acknowledgement
        // is silent.
        if (fp != null) {
            Object removed = ghostMessages.remove(fp);
            if (removed != null) {
                Log.w(TAG, "【QoS------------R1】fingerPrint=" + fp + "已收到应答，已从ghost中删除！" + ghostMessages.size());
            }
        }
    }

    /** 获取 ghostMessages 引用 */
    public ConcurrentHashMap getGhostMessages() {
        // Returns the live map, so changes made by callers act on this store's tracking directly.
        return ghostMessages;
    }

    /**
     * 获取或创建会话的内存缓存（自动从 SQLite 加载1页）
     *
     * @param context Context
     * @param userId  会话目标 userId
     */
    public synchronized ArrayListObservable getOrCreateObservable(Context context, String userId) {
        // On first access, page 1 is loaded from SQLite synchronously on the calling thread, using
        // beforeDate 0 and the non-search query, before the observable is cached.
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
        // A cached but empty observable is returned as is, unlike in getOrLoadObservable, which
        // reloads in that case.
        if (oi == null) {
            oi = new ArrayListObservable();
            loadHistoryPage(context, oi, userId, 1, 0, false);
            sessionObservables.put(userId, oi);
        }
        return oi;
    }

    /**
     * 获取或加载会话 Observable（缓存有数据直接返回，空则从 DB 加载）
     *
     * @param context Context
     * @param userId  会话目标 userId
     * @param beforeDate 传给分页查询的定位参数
     * @return 缓存中的 ArrayListObservable，或新加载的分页数据
     */
    public ArrayListObservable getOrLoadObservable(Context context, String userId, long beforeDate) {
        // Not synchronized, unlike getOrCreateObservable. An empty cached session is replaced by a
        // new observable filled with page 1 of the search query positioned by beforeDate. A
        // non-empty cache is returned without using beforeDate.
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
        if (oi == null || oi.getItems().isEmpty()) {
            // 缓存中无数据，从 DB 加载
            oi = new ArrayListObservable();
            loadHistoryPage(context, oi, userId, 1, beforeDate, true);
            sessionObservables.put(userId, oi);
        }
        return oi;
    }

    /**
     * 从 SQLite 加载指定页的历史消息到 ArrayListObservable
     *
     * @param context  Context（用于打开 SQLiteTable）
     * @param oi       目标分页数据容器
     * @param userId   会话目标 userId
     * @param pageNo   页码（1, 2, 3...）
     * @param beforeDate  传给分页查询的定位参数
     * @param isSearch 选择使用哪种分页查询
     */
    public void loadHistoryPage(Context context, ArrayListObservable oi, String userId,
                                int pageNo, long beforeDate, boolean isSearch) {
        // startLoading runs before any exit. Every path that loads nothing (no user, empty page or
        // exception) ends with beginPage(0).
        oi.startLoading();
        UserEntity me = MyApplication.getInstance().getCoreManager().getCurrentUser();
        if (me == null) {
            oi.beginPage(0);
            return;
        }
        UnifiedChatHistoryTable db = null;
        try {
            db = UnifiedChatHistoryTable.newInstance(context);
            // Before the page query, expired rows for this conversation are processed with
            // WidgetUtils.expireCheckTime, so the page is read after that pass.
            db.openDatabase();
            // 标记消息
            long affected = db.deleteExpiredPrivateMessages(me.getUser_uid(), userId, WidgetUtils.expireCheckTime);
            Log.i(TAG, "标记消息: " + affected + " 条");

            // 分页查询
            ArrayList<Message> page;
            // isSearch picks findPrivateHistorySearch over findPrivateHistoryPage. Both take the
            // same page number, the observable's page size and beforeDate.
            if (isSearch) {
                page = db.findPrivateHistorySearch(me.getUser_uid(), userId, pageNo, oi.getPageSize(), beforeDate);
            } else {
                page = db.findPrivateHistoryPage(me.getUser_uid(), userId, pageNo, oi.getPageSize(), beforeDate);
            }
            if (page != null && !page.isEmpty()) {
                // 逐条与后一条比较，标记是否显示时间
                for (int i = page.size() - 1; i >= 0; i--) {
                    // Each entry's time flag is decided against the entry after it in the page,
                    // and the final entry has no neighbour, so it always shows the time. For page
                    // dates 500, 300, 100, the pairs are 100 with none, 300 with 100, and 500 with
                    // 300.
                    Message msg = page.get(i);
                    Message prev = (i < page.size() - 1) ? page.get(i + 1) : null;
                    markTopTimeIfNeeded(msg, prev);
                }
                // 发送中的外发消息：特定类型标记为已发送，其余有指纹的登记为 ghost 消息
                for (Message m : page) {
                    // Only outgoing messages still marked sending are changed. The four types from
                    // isServerAckedType become sendFaild in memory, and also in SQLite when the
                    // fingerprint is non-empty. Other types without a fingerprint become sendFaild
                    // only in memory, and the rest are tracked as ghosts.
                    if (m.isOutgoing()) {
                        String fp = m.getFingerPrintOfProtocal();
                        if (m.getSendStatus() == Message.SendStatus.sending) {
                            if (isServerAckedType(m.getMsgType())) {
                                m.setSendStatus(Message.SendStatus.sendFaild);
                                if (!TextUtils.isEmpty(fp)) {
                                    db.updateSendStatus(me.getUser_uid(), fp, Message.SendStatus.sendFaild);
                                }
                            } else if (fp == null) {
                                m.setSendStatus(Message.SendStatus.sendFaild);
                            } else {
                                ghostMessages.put(fp, m);
                            }
                        }
                    }
                    // Each page entry is inserted at index 0, so the list holds the page in
                    // reverse order. A later page loaded into the same observable lands in front
                    // of the existing items.
                    oi.insert(0, m, false);
                }
                Log.i(TAG, "加载第" + pageNo + "页历史消息: " + page.size() + " 条");
            } else {
                // A null or empty page ends here with beginPage(0).
                oi.beginPage(0);
                Log.i(TAG, "没有更多历史消息");
            }
        } catch (Exception e) {
            Log.w(TAG, "加载历史消息分页失败", e);
            oi.beginPage(0);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 通知所有会话的观察者刷新
     */
    public void notifyAllSessions() {
        // Sends an unknow event with no item, so observers cannot tell which row changed.
        for (Object key : sessionObservables.keySet()) {
            String userId = (String) key;
            ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
            if (oi != null) {
                // 通用的 UpdateEvent，触发观察者刷新
                oi.notifyObservers(new ArrayListObservable.UpdateEvent(
                        ArrayListObservable.UpdateTypeToObserver.unknow, null));
            }
        }
    }

    /**
     * 在会话观察列表中按指纹选中消息
     */
    public void selectByFingerprint(String userId, String fingerPrint) {
        // Nothing happens for a session that is not cached.
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
        if (oi != null) {
            oi.selectByFingerprint(fingerPrint);
        }
    }

    /** Tells the session's observers that the message fingerPrint changed (e.g. a face reply). */
    public void refreshFaceReply(String userId, String fingerPrint) {
        // Unlike notifyAllSessions, this targets one session and sends the fingerprint with the
        // event through notifyUpdate.
        ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(userId);
        if (oi != null) {
            oi.notifyUpdate(new ArrayListObservable.UpdateEvent(
                    ArrayListObservable.UpdateTypeToObserver.unknow, null, fingerPrint));
        }
    }

    /**
     * An ack for a message no longer tracked as a ghost (e.g. its ghost was already confirmed):
     * a still-sending copy in any open session is marked sent. True when one was found.
     */
    public boolean handleAck(String fingerPrint) {
        // Scans a copy of each session's items, so the list may change while the scan runs.
        // Sessions are searched in the map's key order, and only the first match is handled. A
        // match returns true even when the message is already past sending; only a sending message
        // becomes beReceived, after which every session is refreshed.
        for (Object key : sessionObservables.keySet()) {
            ArrayListObservable oi = (ArrayListObservable) sessionObservables.get(key);
            if (oi == null) continue;
            for (Object o : new ArrayList<Object>(oi.getItems())) {
                Message m = (Message) o;
                if (fingerPrint.equals(m.getFingerPrintOfProtocal())) {
                    if (m.getSendStatus() == Message.SendStatus.sending) {
                        m.setSendStatus(Message.SendStatus.beReceived);
                        notifyAllSessions();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These one-line methods only forward to the methods above and add no behaviour of their own.
     */
    public void refresh() { notifyAllSessions(); }
    public void notifyDataChanged() { notifyAllSessions(); }
    public void updateFingerPrint(String userId, String fingerPrint) { refreshFaceReply(userId, fingerPrint); }
    public Message findMessage(String userId, String fingerPrint) { return getMessage(userId, fingerPrint); }
    public void saveMessage(Context context, String userId, Message message) { addMessage(context, userId, message); }
    public KeyValueEntry queryLatestFingerprint(Context context) { return getLastMessageInfo(context); }
    public void restoreGhostForSendingMessages(Context context, int limitCount) { restoreGhostMessages(context, limitCount); }

    /**
     * Pairs a message with the list index it had when findMessageLocation found it.
     */
    public static class MessageLocation {
        private int index;
        private Message message;

        public int getIndex() {
            return index;
        }

        public Message getMessage() {
            return message;
        }

        public MessageLocation(Message message, int index) {
            this.message = message;
            this.index = index;
        }
    }

    /**
     * Outcome of removeMessageAt: found is false and all messages are null unless a removal
     * happened. Depending on last, at most one of previous and next is filled.
     */
    public static class RemoveResult {
        private boolean found = false;
        private Message removed;
        private Message previous;
        private Message next;
        private boolean last = false;

        public Message getNext() {
            return next;
        }

        public Message getRemoved() {
            return removed;
        }

        public Message getPrevious() {
            return previous;
        }

        public boolean isFound() {
            return found;
        }

        public boolean isLast() {
            return last;
        }

        public void setNext(Message mNext) {
            this.next = mNext;
        }

        public RemoveResult setRemoved(Message mRemoved) {
            this.removed = mRemoved;
            return this;
        }

        public RemoveResult setFound(boolean found) {
            this.found = found;
            return this;
        }

        public RemoveResult setLast(boolean last) {
            this.last = last;
            return this;
        }

        public RemoveResult setPrevious(Message mPrevious) {
            this.previous = mPrevious;
            return this;
        }
    }

}
