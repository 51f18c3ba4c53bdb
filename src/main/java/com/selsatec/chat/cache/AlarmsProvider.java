package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.DelConversationData;
import com.selsatec.chat.sqlite.AlarmsHistoryTable;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import app.alarm.AlarmMessageDto;
import app.session.ImSessionManager;

/**
 * The conversation list ("alarms"): one AlarmMessageDto per friend chat (type 4), guest chat (8),
 * group chat (9) and friend-request row (1), pinned rows first, newest first. Rows live in
 * alarmsObservable and in the account's alarms_history table. Callers name the same operation
 * under several names; each forwards to one implementation here.
 * Chat types (0 friend, 1 guest, 2 group) map to alarm types 4, 8 and 9.
 */
public class AlarmsProvider {

    private static final String TAG = AlarmsProvider.class.getSimpleName();

    public static final int TYPE_FRIEND_REQUEST = 1;
    public static final int TYPE_FRIEND = 4;
    public static final int TYPE_GUEST = 8;
    public static final int TYPE_GROUP = 9;

    /** An observer slot that holds one observer at a time. */
    public static class ObserverSlot {
        private Observer observer;

        public void setObserver(Observer observer) { this.observer = observer; }

        public void notifyObserver(Object data) {
            Observer o = observer;
            if (o != null) o.update(null, data);
        }
    }

    /** An edit draft stored on a chat's row: the fingerprint of the message being edited and the text. */
    public static class DraftInfo {
        public String fingerprint;
        public String content;
        public String originContent;
    }

    /** Result of checking a draft against the chat's messages. */
    public static class DraftVerifyResult {
        public DraftInfo draft;
        public boolean deleted;
        public boolean modified;
    }

    private final Context context;
    private final ArrayListObservable alarmsObservable = new ArrayListObservable();
    private final ObserverSlot latestAlarmObservable = new ObserverSlot();
    private Observer badgeObserver;
    private boolean loaded;

    public AlarmsProvider(Context context) {
        this.context = context;
    }

    // ==================== 列表 ====================

    public static int alarmTypeOfChat(int chatType) {
        return chatType == 2 ? TYPE_GROUP : (chatType == 1 ? TYPE_GUEST : TYPE_FRIEND);
    }

    public static int chatTypeOfAlarm(int alarmType) {
        return alarmType == TYPE_GROUP ? 2 : (alarmType == TYPE_GUEST ? 1 : 0);
    }

    private static AlarmsProvider current() {
        ImSessionManager core = MyApplication.getInstance().getCoreManager();
        return core == null ? null : core.getAlarmsProvider();
    }

    private AlarmsHistoryTable table() {
        return AlarmsHistoryTable.getInstance(context);
    }

    /** The rows, loaded from the account's table on first use. */
    public synchronized ArrayListObservable getAlarmsObservable() {
        if (!loaded) {
            loaded = true;
            ArrayList rows = new ArrayList();
            try {
                table().openDatabase();
                rows.addAll(table().listRecords(AlarmsHistoryTable.FindHistotyType.IncludeAll));
            } catch (Exception e) {
                Log.w(TAG, "loading alarms failed", e);
            }
            alarmsObservable.replaceAll(sorted(rows), false);
        }
        return alarmsObservable;
    }

    private static ArrayList sorted(ArrayList rows) {
        ArrayList<AlarmMessageDto> list = new ArrayList<>(rows);
        Collections.sort(list, (a, b) -> {
            if (a.isAlwaysTop() != b.isAlwaysTop()) return a.isAlwaysTop() ? -1 : 1;
            return Long.compare(b.getDate(), a.getDate());
        });
        return list;
    }

    public ArrayListObservable getAlarms() { return getAlarmsObservable(); }
    public ArrayListObservable getAlarmsData() { return getAlarmsObservable(); }
    public ArrayListObservable getLatestChats() { return getAlarmsObservable(); }
    public ObserverSlot getLatestAlarmObservable() { return latestAlarmObservable; }

    public void setBadgeObserver(Observer observer) { this.badgeObserver = observer; }

    /** Re-reads the rows from the table and tells the observers. */
    public synchronized void refreshAlarms() {
        loaded = false;
        getAlarmsObservable();
        changed(null);
    }

    public void sortAlarms() {
        alarmsObservable.replaceAll(sorted(getAlarmsObservable().getItems()), true);
    }

    public synchronized void reset() {
        loaded = false;
        alarmsObservable.clear(false);
    }

    private void changed(AlarmMessageDto latest) {
        alarmsObservable.replaceAll(sorted(getAlarmsObservable().getItems()), true);
        if (latest != null && latest.getMessageType() == TYPE_GROUP && GroupEntity.isWorldChat(latest.getDataId()))
            latestAlarmObservable.notifyObserver(latest);
        Observer b = badgeObserver;
        if (b != null) b.update(null, getUnreadCount());
    }

    public int indexOfAlarm(int type, String dataId) {
        ArrayList items = getAlarmsObservable().getItems();
        for (int i = 0; i < items.size(); i++) {
            AlarmMessageDto am = (AlarmMessageDto) items.get(i);
            if (am.getMessageType() == type && (dataId == null ? am.getDataId() == null : dataId.equals(am.getDataId())))
                return i;
        }
        return -1;
    }

    public int getAlarmIndex(int type, String dataId) { return indexOfAlarm(type, dataId); }

    public AlarmMessageDto findAlarmByType(int type, String dataId) {
        int i = indexOfAlarm(type, dataId);
        return i < 0 ? null : (AlarmMessageDto) getAlarmsObservable().getItems().get(i);
    }

    public AlarmMessageDto getAlarm(int type, String dataId) { return findAlarmByType(type, dataId); }
    public AlarmMessageDto findAlarm(int type, String dataId) { return findAlarmByType(type, dataId); }
    public AlarmMessageDto getAlarmMessage(int type, String dataId) { return findAlarmByType(type, dataId); }
    public AlarmMessageDto getSession(int type, String dataId) { return findAlarmByType(type, dataId); }

    public String findAvatarFileName(int type, String dataId) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        return am == null ? null : am.getAvatarFileName();
    }

    public String findAlarmAvatarFileName(int type, String dataId) { return findAvatarFileName(type, dataId); }
    public String getAlarmSnippet(int type, String dataId) { return findAvatarFileName(type, dataId); }

    public String getExtra1String(int type, String dataId) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        return am == null ? null : am.getExtraString1();
    }

    /** The last outgoing message of this chat changed its read state: the list redraws its row. */
    public void markReadStatus(String dataId, int readState) {
        if (indexOfAlarm(TYPE_FRIEND, dataId) >= 0 || indexOfAlarm(TYPE_GUEST, dataId) >= 0) changed(null);
    }

    /** The row's index in the list (-1 when absent), as refreshSessionStatus takes it. */
    public int getSessionStatus(int type, String dataId) { return indexOfAlarm(type, dataId); }

    /** Drops the row at index (a deleted friend's chat). */
    public void refreshSessionStatus(Context ctx, int index, boolean notify) { removeAlarmAt(ctx, index, notify); }

    /** True when any row of this id (friend or guest chat) is pinned. */
    public boolean isAnyAlarmPinned(String dataId) {
        for (Object o : getAlarmsObservable().getItems()) {
            AlarmMessageDto am = (AlarmMessageDto) o;
            if (am.isAlwaysTop() && dataId != null && dataId.equals(am.getDataId())) return true;
        }
        return false;
    }

    /** Sum of the unread counts of all rows. */
    public int getUnreadCount() {
        int n = 0;
        for (Object o : getAlarmsObservable().getItems()) n += ((AlarmMessageDto) o).getUnreadCount();
        return n;
    }

    public int countUnread() { return getUnreadCount(); }

    // ==================== 写入 ====================

    /**
     * Adds or updates the row of a chat: new title, preview, time and last fingerprint; the unread
     * count grows by flagNumToAdd. A null avatar keeps the stored one.
     */
    public synchronized AlarmMessageDto putAlarm(int type, String dataId, String title, String content,
                                                 long time, int flagNumToAdd, boolean atMe, String fp, String avatar) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        boolean isNew = am == null;
        if (isNew) {
            am = new AlarmMessageDto();
            am.setMessageType(type);
            am.setDataId(dataId);
            am.setFlagNum("0");
        }
        if (title != null) am.setTitle(title);
        if (content != null) am.setAlarmContent(content);
        am.setDate(time > 0 ? time : System.currentTimeMillis());
        am.setFlagNum(String.valueOf(Math.max(0, am.getUnreadCount() + flagNumToAdd)));
        am.setAtMe(am.isAtMe() || atMe);
        if (fp != null) am.setProtocal(fp);
        if (avatar != null) am.setAvatarFileName(avatar);
        if (isNew) getAlarmsObservable().getItems().add(am);
        save(am, isNew);
        changed(am);
        return am;
    }

    private void save(AlarmMessageDto am, boolean isNew) {
        try {
            table().openDatabase();
            if (isNew || table().countRecords(am.getMessageType(), am.getDataId()) == 0) table().saveRecord(am);
            else table().updateRecord(am);
        } catch (Exception e) {
            Log.w(TAG, "saving alarm failed: " + am, e);
        }
    }

    public AlarmMessageDto createSingleAlarm(Context ctx, String uid, String nickname, String content,
                                             long time, int flagNumToAdd, int type, String fp) {
        return putAlarm(type, uid, nickname, content, time, flagNumToAdd, false, fp, null);
    }

    public AlarmMessageDto createOrUpdateAlarm(Context ctx, String uid, String nickname, String content,
                                               long time, int flagNumToAdd, int type, String fp, String avatar) {
        return putAlarm(type, uid, nickname, content, time, flagNumToAdd, false, fp, avatar);
    }

    public AlarmMessageDto updateSession(Context ctx, String uid, String nickname, String content,
                                         long time, int flagNumToAdd, int type, String fp) {
        return createSingleAlarm(ctx, uid, nickname, content, time, flagNumToAdd, type, fp);
    }

    public AlarmMessageDto updateSessionWithAvatar(Context ctx, String uid, String nickname, String content,
                                                   long time, int flagNumToAdd, int type, String fp, String avatar) {
        return createOrUpdateAlarm(ctx, uid, nickname, content, time, flagNumToAdd, type, fp, avatar);
    }

    public AlarmMessageDto addFriendAlarm(Context ctx, String uid, String nickname, String content,
                                          long time, int flagNumToAdd, int type, String fp) {
        return createSingleAlarm(ctx, uid, nickname, content, time, flagNumToAdd, type, fp);
    }

    public AlarmMessageDto addGuestAlarm(Context ctx, String uid, String nickname, String content,
                                         long time, int flagNumToAdd, int type, String fp, String avatar) {
        return createOrUpdateAlarm(ctx, uid, nickname, content, time, flagNumToAdd, type, fp, avatar);
    }

    /** Group row: the title is the group name; the preview names the sender. */
    public AlarmMessageDto createGroupAlarm(int msgType, String gid, String groupName, String senderName,
                                            String content, long time, int flagNumToAdd, boolean atMe, String fp) {
        String preview = senderName == null || senderName.isEmpty() || content == null ? content : senderName + ": " + content;
        return putAlarm(TYPE_GROUP, gid, groupName, preview, time, flagNumToAdd, atMe, fp, null);
    }

    public AlarmMessageDto addGroupAlarm(int msgType, String gid, String groupName, String senderName,
                                         String content, long time, int flagNumToAdd, boolean atMe, String fp) {
        return createGroupAlarm(msgType, gid, groupName, senderName, content, time, flagNumToAdd, atMe, fp);
    }

    public AlarmMessageDto updateGroupSessionPreview(int msgType, String gid, String groupName, String senderName,
                                                     String content, long time, int flagNumToAdd, boolean atMe, String fp) {
        return createGroupAlarm(msgType, gid, groupName, senderName, content, time, flagNumToAdd, atMe, fp);
    }

    /** A message sent by me to a guest (alarmType given) or friend: the row shows it, unread unchanged. */
    public static void createAlarm(Context ctx, int msgType, String uid, String nickname, String content, int type, String fp) {
        AlarmsProvider p = current();
        if (p != null) p.putAlarm(type, uid, nickname, content, 0, 0, false, fp, null);
    }

    /** A message sent by me to a group. */
    public static void addAlarm(Context ctx, int msgType, String gid, String groupName, String content, String fp) {
        AlarmsProvider p = current();
        if (p != null) p.putAlarm(TYPE_GROUP, gid, groupName, content, 0, 0, false, fp, null);
    }

    /** Friend-request row: one row for all requests, its count the pending requests. */
    public void addFriendRequestAlarm(String uid, String nickname, long time, int flagNumToAdd, boolean notify, boolean save) {
        putAlarm(TYPE_FRIEND_REQUEST, null, nickname, nickname, time, flagNumToAdd, false, uid, null);
    }

    public void addFriendRejectedAlarm(String uid, String nickname) {
        putAlarm(TYPE_FRIEND_REQUEST, null, nickname, nickname, 0, 0, false, uid, null);
    }

    /** Adds delta to the unread count of the row (dataId null = the friend-request row). */
    public void addUnreadBadge(int type, String dataId, int delta) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        if (am == null) return;
        am.setFlagNum(String.valueOf(Math.max(0, am.getUnreadCount() + delta)));
        save(am, false);
        changed(null);
    }

    public void clearFriendRequestUnread() {
        setUnreadCount(TYPE_FRIEND_REQUEST, null, 0, true);
    }

    /** The friend-request screens re-read the time of the newest request: the row moves to now. */
    public void fetchFriendRequestTime(Context ctx) {
        AlarmMessageDto am = findAlarmByType(TYPE_FRIEND_REQUEST, null);
        if (am != null) {
            am.setDate(System.currentTimeMillis());
            save(am, false);
            changed(null);
        }
    }

    /** Sets the unread count of a row. */
    public void setUnreadCount(int type, String dataId, int count, boolean notify) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        if (am == null) return;
        am.setFlagNum(String.valueOf(count));
        if (count == 0) am.setAtMe(false);
        save(am, false);
        if (notify) changed(null);
    }

    public void updateFlagNum(int type, String dataId, int count, boolean notify) { setUnreadCount(type, dataId, count, notify); }
    public void setReadStatusAt(int type, String dataId, int count, boolean notify) { setUnreadCount(type, dataId, count, notify); }
    public void resetFlagNum(int type, String dataId) { setUnreadCount(type, dataId, 0, true); }

    public void updateGroupTitle(int type, String dataId, String title, boolean notify) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        if (am == null) return;
        am.setTitle(title);
        save(am, false);
        if (notify) changed(null);
    }

    public void updateAlarmTitle(int type, String dataId, String title, boolean notify) { updateGroupTitle(type, dataId, title, notify); }

    public void updateSingleChatAvatar(int type, String dataId, String avatar) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        if (am == null) return;
        am.setAvatarFileName(avatar);
        save(am, false);
        changed(null);
    }

    public void updateGroupAvatar(String gid, String avatar) { updateSingleChatAvatar(TYPE_GROUP, gid, avatar); }

    public void updateExtra1String(int type, String dataId, String value) {
        AlarmMessageDto am = findAlarmByType(type, dataId);
        if (am == null) return;
        am.setExtraString1(value);
        save(am, false);
    }

    /** Pins or unpins a chat's row (the row is made if the chat has none yet). */
    public static void setAlwaysTopNow(Context ctx, boolean top, int type, String dataId, String title) {
        AlarmsProvider p = current();
        if (p == null) return;
        AlarmMessageDto am = p.findAlarmByType(type, dataId);
        if (am == null) am = p.putAlarm(type, dataId, title, "", 0, 0, false, null, null);
        am.setAlwaysTop(top);
        p.table().openDatabase();
        p.table().updateAlwaysTop(am);
        p.changed(null);
    }

    // ==================== 删除 ====================

    /** Removes the row at index (and its table row). */
    public synchronized void removeAlarmAt(Context ctx, int index, boolean notify) {
        ArrayList items = getAlarmsObservable().getItems();
        if (index < 0 || index >= items.size()) return;
        AlarmMessageDto am = (AlarmMessageDto) items.remove(index);
        try {
            table().openDatabase();
            table().deleteRecord(am.getMessageType(), am.getDataId());
        } catch (Exception e) {
            Log.w(TAG, "deleting alarm failed: " + am, e);
        }
        if (notify) changed(null);
    }

    public void removeAlarmAt(Context ctx, int index, boolean notify, boolean a, boolean b) { removeAlarmAt(ctx, index, notify); }
    public void removeAlarm(Context ctx, int index, boolean notify) { removeAlarmAt(ctx, index, notify); }
    public void removeAlarm(Context ctx, int index, boolean notify, boolean a, boolean b) { removeAlarmAt(ctx, index, notify); }

    /** Removes every row of this id (a group, friend or guest leaves the list). */
    public synchronized void removeAlarm(String dataId) {
        ArrayList items = getAlarmsObservable().getItems();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (dataId != null && dataId.equals(((AlarmMessageDto) items.get(i)).getDataId())) removeAlarmAt(context, i, false);
        }
        changed(null);
    }

    public void removeGroupAlarm(String gid) { removeAlarmOf(TYPE_GROUP, gid); }

    public void removeFriendOrGuestChatAlarm(Context ctx, String uid) {
        removeAlarmOf(TYPE_FRIEND, uid);
        removeAlarmOf(TYPE_GUEST, uid);
    }

    private void removeAlarmOf(int type, String dataId) {
        int i = indexOfAlarm(type, dataId);
        if (i >= 0) removeAlarmAt(context, i, true);
    }

    // ==================== 会话级操作（消息 + 列表行） ====================

    private static PrivateChatStore store(int chatType) {
        ImSessionManager core = MyApplication.getInstance().getCoreManager();
        return chatType == 2 ? core.getGroupMessagesProvider() : core.getMessagesProvider();
    }

    /** Drops the chat's messages older than time and clears the row's preview when all are gone. */
    public static void deleteMessagesBefore(Context ctx, int chatType, String sessionId, long time, boolean inDb, boolean notify) {
        PrivateChatStore s = store(chatType);
        if (s != null) s.deleteMessagesUntil(ctx, sessionId, time, inDb, notify, chatType == 2);
        refreshPreview(ctx, chatType, sessionId);
    }

    public static void applyAutoClear(Context ctx, int chatType, String id, long time, boolean inDb, boolean notify) { deleteMessagesBefore(ctx, chatType, id, time, inDb, notify); }
    public static void applyDialogStatus(Context ctx, int chatType, String id, long time, boolean inDb, boolean notify) { deleteMessagesBefore(ctx, chatType, id, time, inDb, notify); }
    public static void clearMessages(Context ctx, int chatType, String id, long time, boolean inDb, boolean notify) { deleteMessagesBefore(ctx, chatType, id, time, inDb, notify); }

    /** The other side read my messages up to time: marks them read and zeroes the row's count. */
    public static void updateReadStatus(Context ctx, int chatType, String sessionId, long time, boolean inDb, boolean notify) {
        PrivateChatStore s = store(chatType);
        if (s != null) s.updateSessionReadState(ctx, sessionId, time, inDb, notify, chatType == 2);
    }

    public static void markMessagesRead(Context ctx, int chatType, String id, long time, boolean inDb, boolean notify) { updateReadStatus(ctx, chatType, id, time, inDb, notify); }
    public static void markReadUpTo(Context ctx, int chatType, String id, long time, boolean inDb, boolean notify) { updateReadStatus(ctx, chatType, id, time, inDb, notify); }

    /** Deletes all messages of a chat and its row. */
    public static void deleteSessionMessages(Context ctx, int chatType, String sessionId, boolean deleteSession, boolean notify) {
        PrivateChatStore s = store(chatType);
        if (s != null) s.clearMessages(ctx, sessionId, deleteSession, notify);
        AlarmsProvider p = current();
        if (p != null && deleteSession) p.removeAlarmOf(alarmTypeOfChat(chatType), sessionId);
    }

    public static void clearConversation(Context ctx, int chatType, String sessionId) { deleteSessionMessages(ctx, chatType, sessionId, true, true); }

    /** The other side deleted the conversation for both: its messages up to the delete time and its row go. */
    public static void deleteConversation(Context ctx, DelConversationData data, String sessionId) {
        if (data == null) return;
        deleteMessagesBefore(ctx, chatTypeOfAlarm(data.getAlarmType()), sessionId, data.getDelTimeStamp(), true, true);
        AlarmsProvider p = current();
        if (p != null) p.removeAlarmOf(data.getAlarmType(), sessionId);
    }

    public static void handleConversationDeleted(Context ctx, DelConversationData data, String id) { deleteConversation(ctx, data, id); }
    public static void removeConversationAlarm(Context ctx, DelConversationData data, String id) { deleteConversation(ctx, data, id); }

    /** One message deleted or revoked: it leaves the chat and, when it was the last one, the row's preview. */
    public static void removeMessageByFingerprint(Context ctx, int chatType, String fp, String sessionId,
                                                  String nickname, String unused, int reason) {
        PrivateChatStore s = store(chatType);
        if (s instanceof GroupChatStore) ((GroupChatStore) s).removeMessage(ctx, sessionId, fp, true);
        else if (s != null) s.removeMessageByFingerPrint(ctx, sessionId, fp, true);
        refreshPreview(ctx, chatType, sessionId);
    }

    public static void deleteMessage(Context ctx, int chatType, String fp, String sessionId, String nickname, String unused, int reason) { removeMessageByFingerprint(ctx, chatType, fp, sessionId, nickname, unused, reason); }
    public static void deleteMessages(Context ctx, int chatType, String fp, String sessionId, String nickname, String unused, int reason) { removeMessageByFingerprint(ctx, chatType, fp, sessionId, nickname, unused, reason); }
    public static void deleteMessageByFingerPrint(Context ctx, int chatType, String fp, String sessionId, String nickname, String unused, int reason) { removeMessageByFingerprint(ctx, chatType, fp, sessionId, nickname, unused, reason); }

    /** Sets the row's preview and fingerprint from the chat's last message (or empties it). */
    private static void refreshPreview(Context ctx, int chatType, String sessionId) {
        AlarmsProvider p = current();
        PrivateChatStore s = store(chatType);
        if (p == null || s == null) return;
        AlarmMessageDto am = p.findAlarmByType(alarmTypeOfChat(chatType), sessionId);
        if (am == null) return;
        com.selsatec.chat.logic.chat_root.model.Message last = s.getLastMessage(ctx, sessionId);
        am.setAlarmContent(last == null ? "" : last.getText());
        am.setProtocal(last == null ? null : last.getFingerPrintOfProtocal());
        p.save(am, false);
        p.changed(null);
    }

    /** Re-reads a chat's row preview from its messages. */
    public static void refreshAlarm(Context ctx, int chatType, String sessionId) { refreshPreview(ctx, chatType, sessionId); }

    public static void refreshSession(int type, String dataId, int count, boolean notify) {
        AlarmsProvider p = current();
        if (p != null) p.setUnreadCount(type, dataId, count, notify);
    }

    // ==================== 编辑 ====================

    /** A message was edited: the chat shows the new text and, if it is the row's last message, so does the row. */
    public static void updateEditedMessage(Context ctx, int chatType, String sessionId, String fp, String content,
                                           boolean inDb, boolean notify) {
        PrivateChatStore s = store(chatType);
        if (s != null) s.updateMessageContent(ctx, sessionId, fp, content, inDb, notify, chatType == 2);
        AlarmsProvider p = current();
        if (p == null) return;
        AlarmMessageDto am = p.findAlarmByType(alarmTypeOfChat(chatType), sessionId);
        if (am != null && fp != null && fp.equals(am.getFingerPrint())) {
            am.setAlarmContent(content);
            p.save(am, false);
            p.changed(null);
        }
    }

    public static void applyMessageEdit(Context ctx, int chatType, String sessionId, String fp, String content, boolean inDb, boolean notify) { updateEditedMessage(ctx, chatType, sessionId, fp, content, inDb, notify); }
    public static void applyEditedMessage(Context ctx, int chatType, String sessionId, String fp, String content, boolean inDb, boolean notify) { updateEditedMessage(ctx, chatType, sessionId, fp, content, inDb, notify); }
    public static void updateAlarmContent(Context ctx, int chatType, String sessionId, String fp, String content, boolean inDb, boolean notify) { updateEditedMessage(ctx, chatType, sessionId, fp, content, inDb, notify); }

    /** Edit received for a message I am editing too: the draft's original text follows. */
    public static void syncEditedDraftContent(Context ctx, int chatType, String sessionId, String fp, String content,
                                              boolean inDb, boolean notify) {
        updateEditedMessage(ctx, chatType, sessionId, fp, content, inDb, notify);
        DraftInfo d = getDraftInfo(ctx, chatType, sessionId);
        if (d != null && fp != null && fp.equals(d.fingerprint)) updateDraftOriginalContent(ctx, chatType, sessionId, content);
    }

    public static DraftInfo getDraftInfo(Context ctx, int chatType, String sessionId) {
        AlarmsProvider p = current();
        AlarmMessageDto am = p == null ? null : p.findAlarmByType(alarmTypeOfChat(chatType), sessionId);
        if (am == null || am.getExtraString2() == null) return null;
        DraftInfo d = new DraftInfo();
        d.fingerprint = am.getExtraString2();
        d.content = am.getExtraString4();
        d.originContent = am.getExtraString3();
        return d;
    }

    /** A draft is stale when its message is gone (deleted) or its text changed (modified). */
    public static DraftVerifyResult verifyDraft(Context ctx, int chatType, String sessionId, DraftInfo draft) {
        DraftVerifyResult r = new DraftVerifyResult();
        r.draft = draft;
        PrivateChatStore s = store(chatType);
        if (draft == null || s == null) return r;
        com.selsatec.chat.logic.chat_root.model.Message m = s.getMessage(sessionId, draft.fingerprint);
        r.deleted = m == null;
        r.modified = m != null && draft.originContent != null && !draft.originContent.equals(m.getText());
        return r;
    }

    public static void updateDraftOriginalContent(Context ctx, int chatType, String sessionId, String content) {
        AlarmsProvider p = current();
        AlarmMessageDto am = p == null ? null : p.findAlarmByType(alarmTypeOfChat(chatType), sessionId);
        if (am == null) return;
        am.setExtraString3(content);
        p.save(am, false);
    }

    public static void clearEditDraft(Context ctx, int chatType, String sessionId) {
        AlarmsProvider p = current();
        AlarmMessageDto am = p == null ? null : p.findAlarmByType(alarmTypeOfChat(chatType), sessionId);
        if (am == null) return;
        am.setExtraString2(null);
        am.setExtraString3(null);
        am.setExtraString4(null);
        p.save(am, false);
        p.changed(null);
    }

    public static void clearDraft(Context ctx, int chatType, String sessionId) { clearEditDraft(ctx, chatType, sessionId); }

    /** The chat's row moves to time (a message of that time was sent or synced). */
    public static void updateSessionTime(Context ctx, int chatType, String sessionId, long time, boolean save, boolean notify) {
        AlarmsProvider p = current();
        AlarmMessageDto am = p == null ? null : p.findAlarmByType(alarmTypeOfChat(chatType), sessionId);
        if (am == null) return;
        am.setDate(time);
        if (save) p.save(am, false);
        if (notify) p.changed(null);
    }
}
