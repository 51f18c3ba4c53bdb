/*
 * Applies QoS outcomes to pending outgoing messages held in the ghost maps of the one-to-one
 * contact cache and the group message provider, keyed by protocol fingerprint. Loss reports mark
 * matching messages sendFaild, while acknowledgements and HTTP existence checks mark them
 * beReceived. Each outcome sets the status on the in-memory Message, writes it to
 * UnifiedChatHistoryTable for the current user, then calls notifyAllSessions and removeGhost or
 * confirmGhost on the cache. Database failures are only logged, so the in-memory status and cache
 * updates still go ahead.
 */
package app.im;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.PrivateChatStore;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.AppUtils;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;
import app.session.ImSessionManager;

public abstract class QosAckHelper {
    private static final String tag = "k";

    /**
     * Walks the lost list from the last index down, so removing a matched entry does not shift
     * entries still to be visited; with three entries, removing index 2 leaves indices 0 and 1 in
     * place. Matched entries are removed from the list, so a later pass over the same list sees
     * only unmatched ones. Listeners are notified once at the end, and only if at least one
     * message matched.
     */
    public static void onSingleQosLost(Context context, ArrayList<Protocal> lostMessages) {
        ImSessionManager coreManager = MyApplication.getInstance().getCoreManager();
        boolean changed = false;
        int size = lostMessages.size() - 1;
        while (true) {
            // changed2 carries the running flag into this iteration and is copied back at the
            // bottom, so a match on any earlier entry still triggers the final notification.
            boolean changed2 = changed;
            if (size < 0) {
                if (changed2) {
                    coreManager.getContactCache().notifyAllSessions();
                    return;
                }
                return;
            }
            Protocal p = lostMessages.get(size);
            int needRemove = 0;
            if (p != null) {
                // Only common-data packets are looked up in the ghost map; other types are logged
                // and stay in the list.
                if (p.getType() == Protocal.TYPE_COMMON_DATA) {
                    Log.d(tag, "【QoS】[正式聊天]====当前待决消息ghost列表中共有" + coreManager.getContactCache().getGhostMessages().size() + "条未决的消息=====");
                    Message msgBean = (Message) coreManager.getContactCache().getGhostMessages().get(p.getFp());
                    if (msgBean != null) {
                        needRemove = 1;
                        changed2 = true;
                        msgBean.setSendStatus(Message.SendStatus.sendFaild);
                        try {
                            UnifiedChatHistoryTable db = UnifiedChatHistoryTable.newInstance(context);
                            db.openDatabase();
                            // The inner finally closes the database even when the update throws;
                            // the outer catch then logs it and the loop moves on to the next
                            // entry.
                            try {
                                db.updateSendStatus(coreManager.getCurrentUser().getUser_uid(), p.getFp(), Message.SendStatus.sendFaild);
                            } finally {
                                db.closeDatabase();
                            }
                        } catch (Exception e) {
                            Log.w(tag, "【QoS】更新数据库发送状态失败: " + p.getFp(), e);
                        }
                        Log.d(tag, "【QoS】[正式聊天]指纹是" + p.getFp() + "的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
                        Log.d("RC_AutoRetry", "qos-lost fp=" + p.getFp() + ", set=sendFaild");
                    } else {
                        Log.w(tag, "【QoS】[正式聊天]指纹是" + p.getFp() + "的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
                    }
                } else {
                    Log.w(tag, "【QoS】[正式聊天]目前不能支持协议类型=" + p.getType() + "的丢包处理哦~！！");
                }
                // needRemove is set only on a ghost match, so null entries and unmatched packets
                // remain in lostMessages.
                if (needRemove != 0) {
                    lostMessages.remove(size);
                    coreManager.getContactCache().removeGhost(p.getFp());
                }
            }
            changed = changed2;
            size--;
        }
    }

    /**
     * Returns true when the fingerprint belongs to a pending one-to-one message, after marking it
     * beReceived with the resolved acknowledgement time and confirming it in the cache; otherwise
     * it only logs and returns false.
     */
    public static boolean onSingleQosAck(Context context, String p_fingerPrint, long messageTime) {
        ImSessionManager coreManager = MyApplication.getInstance().getCoreManager();
        Message forReceived = (Message) coreManager.getContactCache().getGhostMessages().get(p_fingerPrint);
        boolean isStillBeRequired = forReceived != null;
        if (forReceived != null) {
            // A non-positive messageTime falls back to the device clock, so an ack with time 0 is
            // stored with AppUtils.currentTimeMillis().
            long resolvedTime = resolveMsgTime(messageTime);
            forReceived.setSendStatus(Message.SendStatus.beReceived);
            try {
                UnifiedChatHistoryTable db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.updateSendStatusAndDate(coreManager.getCurrentUser().getUser_uid(), p_fingerPrint, Message.SendStatus.beReceived, resolvedTime);
                db.closeDatabase();
            } catch (Exception e) {
                Log.w(tag, "【QoS】更新数据库发送状态失败: " + p_fingerPrint, e);
            }
            // Sessions are notified before confirmGhost runs, while the fingerprint is still in
            // the ghost map.
            coreManager.getContactCache().notifyAllSessions();
            Log.d(tag, "【QoS】[正式聊天]指纹是" + p_fingerPrint + "的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
            Log.d("RC_AutoRetry", "qos-ack fp=" + p_fingerPrint + ", set=beReceived");
        } else {
            Log.w(tag, "【QoS】[正式聊天]指纹是" + p_fingerPrint + "的应答包不在待决聊天消息ghost列表里.");
        }
        if (isStillBeRequired) {
            coreManager.getContactCache().confirmGhost(p_fingerPrint);
            return true;
        }
        return false;
    }

    /**
     * Same backward walk as onSingleQosLost but against the group provider; a null provider
     * returns at once and leaves the list unchanged.
     */
    public static void onGroupQosLost(Context context, ArrayList<Protocal> lostMessages) {
        PrivateChatStore groupCache = MyApplication.getInstance().getCoreManager().getGroupMessagesProvider();
        if (groupCache == null) {
            return;
        }
        boolean changed = false;
        int size = lostMessages.size() - 1;
        while (true) {
            // loop holds the index being handled; size is reassigned to loop - 1 at the bottom to
            // step backwards.
            int loop = size;
            if (loop < 0) {
                if (changed) {
                    groupCache.notifyAllSessions();
                    return;
                }
                return;
            }
            Protocal p = lostMessages.get(loop);
            int needRemove = 0;
            if (p != null) {
                if (p.getType() == Protocal.TYPE_COMMON_DATA) {
                    Log.d(tag, "【QoS】[BBS/群聊]====当前待决消息ghost列表中共有" + groupCache.getGhostMessages().size() + "条未决的消息=====");
                    Message msgBean = (Message) groupCache.getGhostMessages().get(p.getFp());
                    if (msgBean != null) {
                        needRemove = 1;
                        changed = true;
                        msgBean.setSendStatus(Message.SendStatus.sendFaild);
                        try {
                            UnifiedChatHistoryTable db = UnifiedChatHistoryTable.newInstance(context);
                            db.openDatabase();
                            try {
                                db.updateSendStatus(MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid(), p.getFp(), Message.SendStatus.sendFaild);
                            } finally {
                                db.closeDatabase();
                            }
                        } catch (Exception e) {
                            Log.w(tag, "【QoS】更新数据库发送状态失败: " + p.getFp(), e);
                        }
                        Log.d(tag, "【QoS】[BBS/群聊]指纹是" + p.getFp() + "的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
                        Log.d("RC_AutoRetry", "group qos-lost fp=" + p.getFp() + ", set=sendFaild");
                    } else {
                        Log.w(tag, "【QoS】[BBS/群聊]指纹是" + p.getFp() + "的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
                    }
                } else {
                    Log.w(tag, "【QoS】[BBS/群聊]目前不能支持协议类型=" + p.getType() + "的丢包处理哦~！！");
                }
                if (needRemove != 0) {
                    lostMessages.remove(loop);
                    groupCache.removeGhost(p.getFp());
                }
            }
            size = loop - 1;
        }
    }

    /**
     * Group counterpart of onSingleQosAck; a missing group provider counts as no match and returns
     * false.
     */
    public static boolean onGroupQosAck(Context context, String p_fingerPrint, long messageTime) {
        PrivateChatStore groupCache = MyApplication.getInstance().getCoreManager().getGroupMessagesProvider();
        if (groupCache == null) {
            return false;
        }
        Message forReceived = (Message) groupCache.getGhostMessages().get(p_fingerPrint);
        boolean isStillBeRequired = forReceived != null;
        if (forReceived != null) {
            long resolvedTime = resolveMsgTime(messageTime);
            forReceived.setSendStatus(Message.SendStatus.beReceived);
            try {
                UnifiedChatHistoryTable db = UnifiedChatHistoryTable.newInstance(context);
                db.openDatabase();
                db.updateSendStatusAndDate(MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid(), p_fingerPrint, Message.SendStatus.beReceived, resolvedTime);
                db.closeDatabase();
            } catch (Exception e) {
                Log.w(tag, "【QoS】更新数据库发送状态失败: " + p_fingerPrint, e);
            }
            groupCache.notifyAllSessions();
            Log.d(tag, "【QoS】[BBS/群聊]指纹是" + p_fingerPrint + "的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
            Log.d("RC_AutoRetry", "group qos-ack fp=" + p_fingerPrint + ", set=beReceived");
        } else {
            Log.w(tag, "【QoS】[BBS/群聊]指纹是" + p_fingerPrint + "的应答包不在待决聊天消息ghost列表里.");
        }
        if (isStillBeRequired) {
            groupCache.confirmGhost(p_fingerPrint);
            return true;
        }
        return false;
    }

    // Marks a message as received after the server confirmed over HTTP that it exists.
    public static void markHttpReceived(Context context, Message message, boolean isGroup, long sendTimeRaw) {
        // Returns without effect for a null context or message, a message with no protocol
        // fingerprint, or a missing cache of the chosen kind; isGroup selects the group provider,
        // otherwise the contact cache.
        if (context == null || message == null) {
            return;
        }
        String fingerPrint = message.getFingerPrintOfProtocal();
        if (TextUtils.isEmpty(fingerPrint)) {
            return;
        }
        ImSessionManager coreManager = MyApplication.getInstance().getCoreManager();
        PrivateChatStore cache = isGroup ? coreManager.getGroupMessagesProvider() : coreManager.getContactCache();
        if (cache == null) {
            return;
        }
        // The status is set without looking in the ghost map first, so it applies whether or not a
        // QoS ack or loss report was seen for this fingerprint.
        message.setSendStatus(Message.SendStatus.beReceived);
        // A positive sendTimeRaw replaces the message date and is stored; otherwise the existing
        // date is kept and written, so sendTimeRaw 0 with a date of 1000 stores 1000. Unlike
        // resolveMsgTime, there is no fallback to the current time.
        long effectiveTime = sendTimeRaw > 0 ? sendTimeRaw : message.getDate();
        if (sendTimeRaw > 0) {
            message.setDate(sendTimeRaw);
        }
        try {
            UnifiedChatHistoryTable db = UnifiedChatHistoryTable.newInstance(context);
            db.openDatabase();
            db.updateSendStatusAndDate(coreManager.getCurrentUser().getUser_uid(), fingerPrint, Message.SendStatus.beReceived, effectiveTime);
            db.closeDatabase();
        } catch (Exception e) {
            Log.w(tag, "【HTTP存在校验】更新数据库发送状态失败: " + fingerPrint, e);
        }
        // Notifies sessions and then confirms the fingerprint, in the same order as the ack
        // handlers.
        cache.notifyAllSessions();
        cache.confirmGhost(fingerPrint);
        Log.d("RC_AutoRetry", (isGroup ? "group" : "single") + " http-exists fp=" + fingerPrint + ", msgTime2=" + effectiveTime + ", set=beReceived");
    }

    /**
     * Picks the timestamp stored for an ack: a positive server time as given, otherwise the
     * device's current time from AppUtils.
     */
    private static long resolveMsgTime(long sendTimeRaw) {
        return sendTimeRaw > 0 ? sendTimeRaw : AppUtils.currentTimeMillis();
    }
}
