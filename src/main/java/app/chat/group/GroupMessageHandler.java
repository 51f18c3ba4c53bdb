/*
 * Routes each incoming group chat packet. dispatchGroupMessage first tries to decrypt the body
 * text with the group's RSA private key, looking in the cached group and then in the local
 * database, and then branches on the message type. Command types such as multi-delete, revoke,
 * clear, edit, read receipt, typing, conversation delete and face reply act on stored history or
 * the conversation list and return early. Other types are built into a Message that, when
 * non-null, is stored through the groups message provider, followed by sound, notification, unread
 * count and a conversation-list update. deliverGroupMessage and sendSystemGroupMessage feed the
 * same dispatcher, while prepareForwardMessage and storeAndNotify store already-built messages
 * with the local auto-clear expiry.
 */
package app.chat.group;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.LocationSharingEndMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.NotificationHelper2;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selsatec.chat.utils.SoundPlayer;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

import app.alarm.AlarmMessageDto;
import app.chat.forward.MessageDispatcher;
import app.chat.group2.LiveLocationSharing;
import chat.ui.RevokeManager;
import app.util.StringUtils;

public abstract class GroupMessageHandler {
    /**
     * Log tag taken from the simple class name.
     */
    private static final String TAG = GroupMessageHandler.class.getSimpleName();

    /**
     * 处理收到的群聊消息（非补库消息）
     *
     * @param fingerPrint   消息指纹（协议指纹）
     * @param bodyMsg       收到的群聊消息体
     * @param qm            本条消息的引用对象
     */
    public static void deliverGroupMessage(final Context context, final String fingerPrint,
                                        final String fromGid, final String fromUid, final MsgBody4Group bodyMsg, final long msgTimestamp, final boolean isMessageReply, boolean playSound, QuoteMeta qm, long clTime) {

        // Live entry point: passes every argument through unchanged with isOfflineMessage false,
        // so system notices arriving here are counted as unread unless this group's chat is the
        // current one.
        dispatchGroupMessage(context, fingerPrint, fromGid, fromUid, bodyMsg, msgTimestamp, isMessageReply, playSound, qm, clTime, false);
    }

    /**
     * 处理收到的群聊消息及各类群聊指令
     *
     * @param context
     * @param fingerPrint
     * @param fromGid
     * @param fromUid
     * @param msgBody
     * @param isOfflineMessage 是否为补库消息
     */
    public static void dispatchGroupMessage(final Context context, final String fingerPrint, final String fromGid, String fromUid,
                                            MsgBody4Group msgBody, long serverTime, final boolean isMessageReply, boolean playSound, QuoteMeta qm, long clTime, boolean isOfflineMessage) {
        // 获取消息类型
        int msgType = msgBody.getTy();

        // 转换时间戳
        final long finalTimestamp = serverTime > 0 ? serverTime :
                (clTime > 0 ? clTime : serverTime);

        // 特殊消息类型（不需要解密）
        boolean isSpecialType = (msgType == MsgType.TYPE_TYPING);

        // ===== 使用群私钥解密普通消息 =====
        if (!isSpecialType && msgBody.getM() != null && !msgBody.getM().isEmpty()) {
            // 从缓存获取群对象（通过 gid 查找）
            GroupEntity group = MyApplication.getInstance().getClientManager().getGroupsProvider().getGroupInfoByGid(fromGid);

            // The key is looked up in the cached GroupEntity first, then in the database row for
            // the local user's uid and this gid. Typing packets and empty bodies skip this whole
            // block, so they never touch the database.
            String groupPrivateKey = null;
            if (group != null && group.getPrivateKey() != null) {
                groupPrivateKey = group.getPrivateKey();
                Log.d(TAG, "✅ 从内存获取群私钥: " + fromGid);
            } else {
                // 尝试从数据库加载私钥
                try {
                    // Any exception in this lookup, including a missing local user, is only logged
                    // and leaves the key null, so the message carries on undecrypted.
                    com.selsatec.chat.sqlite.GroupDao groupDao = com.selsatec.chat.sqlite.GroupDao.getInstance(context);
                    groupDao.openDatabase();
                    groupPrivateKey = groupDao.getPrivateKey(MyApplication.getInstance().getClientManager().getLocalUserInfo().getUser_uid(), fromGid);
                    groupDao.close();

                    if (groupPrivateKey != null) {
                        // 更新内存中的群私钥（如果 group 存在）
                        if (group != null) {
                            // Writes the loaded key back to the cached group, so the next packet
                            // from this gid takes the in-memory path.
                            group.setPrivateKey(groupPrivateKey);
                        }
                        Log.d(TAG, "✅ 从数据库获取群私钥: " + fromGid);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "查询群私钥失败", e);
                }
            }

            // Without a key, the body is passed on exactly as received.
            if (groupPrivateKey != null) {
                // 尝试解密
                try {
                    // A successful decrypt replaces the text on msgBody itself, so every branch
                    // below, including command JSON parsing, reads the plaintext.
                    String decryptedMessage = RSAEncryptionHelper.decryptMessage(
                            msgBody.getM(),
                            groupPrivateKey
                    );

                    if (decryptedMessage != null && !decryptedMessage.isEmpty()) {
                        msgBody.setM(decryptedMessage);
                        Log.d(TAG, "✅ 群在线消息已解密（来自群: " + fromGid + "）");
                    } else {
                        // A null or empty result is treated as a plain-text body, and the original
                        // text is kept.
                        Log.w(TAG, "⚠️ 群消息解密失败，使用原文（可能是未加密消息）");
                        // 不修改 msgBody，使用原文
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ 群消息解密异常，使用原文", e);
                    // 解密失败不影响消息显示，继续使用原文
                }
            }
        }

        /////////////////// 【多选删除消息指令】 以下代码为处理接收方收到多选删除指令之反应 //////////////////  start

        // 特殊处理：多选删除与撤回消息指令，不是普通IM消息啦
        if(msgType == MsgType.TM_TYPE_MULTI_DELETIONS) {
            // The body is JSON carrying the fingerprints of the messages to delete in this group.
            Log.i(TAG, "【这是多选删除指令，马上处理删除逻辑】 ==> msgType=" + msgType + "，fingerPrint = " + fingerPrint + "，messageContent=" + msgBody.getM());
            try {
                String messageContent = msgBody.getM();
                com.selvanor.chat.im.dto.MultiMessagesDelMeta mmdm =
                        com.selvanor.chat.im.dto.MultiMessagesDelMeta.fromJSON(messageContent);

                // A null meta or a missing list deletes nothing, but the packet is still consumed
                // by the return below.
                if (mmdm != null && mmdm.getFpsForMessages() != null) {
                    // 获取要删除的消息指纹列表
                    String[] fpsToDelete = mmdm.getFpsArray();

                    // 限制10条：只删除前10条
                    final int MAX_DELETE_COUNT = 10;
                    // Only the first ten fingerprints are processed; a list of 25 deletes indices
                    // 0 to 9 and drops the rest.
                    int deleteCount = Math.min(fpsToDelete.length, MAX_DELETE_COUNT);

                    // Deletion goes through the static AlarmsProvider.deleteMessage, but only once
                    // the client manager holds a provider instance. Otherwise the command is
                    // silently dropped.
                    if (MyApplication.getInstance().getClientManager().getAlarmsProvider() != null) {
                        for (int i = 0; i < deleteCount; i++) {
                            // Entries are trimmed and blank ones skipped. A null entry would
                            // throw, and the catch below would abandon the remaining deletions.
                            String fp = fpsToDelete[i].trim();
                            if (!fp.isEmpty()) {
                                AlarmsProvider.deleteMessage(context, 2,
                                        fp, fromGid, null, fromUid, msgType);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "处理多选删除指令失败", e);
            }
            // Command packets never reach the storage and notification path further down.
            return; // 这个消息不是聊天消息啦，马上返回
        }
        /////////////////// 【多选删除消息指令】 以下代码为处理接收方收到多选删除指令之反应 //////////////////  end

        /////////////////// 【消息撤回指令】 以下代码为处理接收方收到消息撤回指令之反应 //////////////////  start
        else if (msgType == MsgType.TM_TYPE_MULTI_DELETION || msgType == MsgType.TYPE_REVOKE) {
            // Covers both TM_TYPE_MULTI_DELETION and TYPE_REVOKE. The body may be either the
            // multi-delete list or a single RevokedMeta.
            Log.i(TAG, "【这是消息撤回指令（兼容旧格式），马上处理删除逻辑】 ==> msgType=" + msgType + "，fingerPrint = " + fingerPrint + "，messageContent=" + msgBody.getM());

            try {
                String messageContent = msgBody.getM();
                String[] fpsToRevoke = null;

                // 尝试解析为多选删除格式
                try {
                    // The multi-delete form is tried first. The RevokedMeta form is tried only if
                    // that parse throws, and its one fingerprint is wrapped in a one-element
                    // array. A successful parse with no list leaves fpsToRevoke null, and nothing
                    // happens.
                    com.selvanor.chat.im.dto.MultiMessagesDelMeta mmdm =
                            com.selvanor.chat.im.dto.MultiMessagesDelMeta.fromJSON(messageContent);
                    if (mmdm != null && mmdm.getFpsForMessages() != null) {
                        fpsToRevoke = mmdm.getFpsArray();
                    }
                } catch (Exception ignore) {
                    // 解析异常，再尝试解析为单条消息撤回格式
                    RevokedMeta rvm = MsgBodyRoot.GSON.fromJson(messageContent, RevokedMeta.class);
                    // A throw from this fallback parse escapes the inner catch and is logged by
                    // the outer one.
                    if (rvm != null && rvm.getFpForMessage() != null) {
                        fpsToRevoke = new String[]{rvm.getFpForMessage()};
                    }
                }

                // 处理撤回/删除逻辑
                if (fpsToRevoke != null && fpsToRevoke.length > 0) {
                    if (msgType == MsgType.TM_TYPE_MULTI_DELETION) {
                        // Only TM_TYPE_MULTI_DELETION is also handed to RevokeManager with the
                        // whole body; TYPE_REVOKE goes straight to local deletion.
                        RevokeManager.handleRevokedMessage(2, fingerPrint, fromGid, msgBody.getM());
                    }

                    // 只处理前10条
                    final int MAX_DELETE_COUNT = 10;
                    // The same ten-entry limit as the multi-delete branch applies.
                    int deleteCount = Math.min(fpsToRevoke.length, MAX_DELETE_COUNT);

                    if (MyApplication.getInstance().getClientManager().getAlarmsProvider() != null) {
                        for (int i = 0; i < deleteCount; i++) {
                            String fp = fpsToRevoke[i].trim();
                            if (!fp.isEmpty()) {
                                // Passes 100 as the type argument here, where the multi-delete
                                // branch passes msgType.
                                AlarmsProvider.deleteMessage(context, 2,
                                        fp, fromGid, null, fromUid, 100);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "处理撤回指令失败", e);
            }
            return;
        }
        /////////////////// 【消息撤回指令】 以下代码为处理接收方收到消息撤回指令之反应 //////////////////  end
        else if (msgType == MsgType.TM_TYPE_CLEAR_MSG) {
            // Clears the group's stored messages, passing clTime. It then writes a
            // conversation-list entry from the clear packet's own text with zero unread, and
            // finally passes 0 as the flag number for this gid.
            try {
                if (MyApplication.getInstance().getClientManager().getAlarmsProvider() != null) {
                    AlarmsProvider.clearMessages(context, 2, fromGid, clTime, true, true);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            // The sender name prefers the friend remark, then the packet nickname, then the uid.
            String realFriendNickName = resolveDisplayName(context, msgBody.getF(), msgBody.getNickName());
            MyApplication.getInstance(context).getClientManager().getAlarmsProvider().createGroupAlarm(msgBody.getTy(), fromGid, fromUid, realFriendNickName
                    , msgBody.getM(), finalTimestamp, 0, false, msgBody.getParentFp());
            MyApplication.getInstance(context).getClientManager().getAlarmsProvider().updateFlagNum(AlarmsProvider.TYPE_GROUP, fromGid, 0, true);
            return;
        }
        else if(msgType == MsgType.TYPE_EDIT) {
            // The decrypted body is JSON holding the edited text and the fingerprint of the target
            // message. Stored history is updated first.
            Log.d(TAG, "🔍 群编辑消息 - 解密后的 msgBody.getM(): " + msgBody.getM());

            // 解析编辑消息数据
            EditMessageData editData = MsgBodyRoot.GSON.fromJson(msgBody.getM(), EditMessageData.class);
            Log.d(TAG, "🔍 群编辑消息 - editedContent: " + editData.getEditedContent() + ", fpForMessage: " + editData.getFpForMessage());

            // 根据被编辑消息的fingerPrint更新相应的数据
            try {
                if (MyApplication.getInstance().getClientManager().getAlarmsProvider() != null) {
                    // The history update is skipped when the provider instance is not yet created,
                    // but the list check below still runs.
                    AlarmsProvider.syncEditedDraftContent(context, 2, msgBody.getT(), editData.getFpForMessage(), editData.getEditedContent(), true, true);
                    Log.d(TAG, "✅ 群编辑消息已处理: " + editData.getFpForMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 群编辑消息处理失败", e);
            }

            // The group's current conversation-list entry is compared by protocol fingerprint, so
            // an edit of an older message never replaces the list preview. For example, if the
            // list shows fp B and the edit targets A, the list is unchanged.
            AlarmMessageDto alarmDto = MyApplication.getInstance().getClientManager().getAlarmsProvider().findAlarmByType(AlarmsProvider.TYPE_GROUP, fromGid);

            // 只有当编辑的fingerPrint与会话列表上的fingerPrint一致时，才更新会话列表显示的内容
            if (alarmDto != null && alarmDto.getProtocal().equals(editData.getFpForMessage())) {
                String realFriendNickName = resolveDisplayName(context, msgBody.getF(), msgBody.getNickName());
                // The rebuilt entry uses the edited text, zero unread and the list entry's own
                // fingerprint as parent.
                MyApplication.getInstance(context).getClientManager().getAlarmsProvider().createGroupAlarm(msgBody.getTy(), fromGid, fromUid, realFriendNickName
                        , editData.getEditedContent(), finalTimestamp, 0, false, alarmDto.getProtocal());
            }
            return;
        }
        else if (msgType == MsgType.TYPE_READ) {
            // The read receipt carries a read timestamp. The sender from msgBody.getF() is marked
            // with it in the group member state.
            ReadMessageData readData = MsgBodyRoot.GSON.fromJson(msgBody.getM(), ReadMessageData.class);
            try {
                if (readData != null) {
                    GroupMemberUtils.markRead(context, fromGid, msgBody.getF(), readData.getReadTimeStamp(), 2);
                }
                if (MyApplication.getInstance().getClientManager().getAlarmsProvider() != null) {
                    // Stored messages are marked read using the chat type taken from the receipt
                    // itself, with the target from msgBody.getT().
                    AlarmsProvider.markMessagesRead(context, readData.getChatType(), msgBody.getT(), readData.getReadTimeStamp(), true, true);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            return;
        }
        else if (msgType == MsgType.TYPE_TYPING) {
            // “正在输入...”的提示
            GroupEntity.notifyTypingStatus(fromGid, msgBody.getF(), msgBody.getNickName(), true);
            // Typing packets only toggle the sender's typing state. They are never stored, and
            // they skipped decryption above.
            return;
        }
        else if (msgType == MsgType.TYPE_DEL_CONVERSATION) {
            // Conversation-delete packets are consumed with no local effect.
            return;
        }
        else if (msgType == MsgType.TM_TYPE_FACE_REPLY) {
            // 表情回复
            try {
                // The body names the fingerprint of the reacted-to message and the face. The
                // record is stamped with clTime, not the server time.
                ReplayFaceData faceData = MsgBodyRoot.GSON.fromJson(msgBody.getM(), ReplayFaceData.class);
                if (faceData == null) {
                    Log.w(TAG, "invalid face reply data");
                    // Returning here ends dispatch, so a malformed face reply is dropped rather
                    // than shown as a chat message.
                    return;
                }
                String fpForMessage = faceData.getFpForMessage();
                String replyUid = msgBody.getF();
                String faceName = faceData.getFaceName();
                FaceReplyRecord record = new FaceReplyRecord(clTime, faceName);
                UnifiedChatHistoryTable table = null;
                try {
                    table = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
                    table.open();
                    // The history row is updated first. The same record is then given to
                    // AbstractChattingActivity.updateFaceReplyMap, and the target message is
                    // reselected by fingerprint in the groups message provider.
                    table.updateGroupFaceReply(fpForMessage, replyUid, record);
                    AbstractChattingActivity.updateFaceReplyMap(2, fpForMessage, fromGid, replyUid, faceName, record);
                    MyApplication.getInstance().getClientManager().getGroupsMessagesProvider().selectByFingerprint(fromGid, fpForMessage);
                } catch (Exception e) {
                    Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
                } finally {
                    // The table is closed in finally even when an update throws, and a failure to
                    // close is only logged.
                    if (table != null) {
                        try {
                            table.close();
                        } catch (Exception e) {
                            Log.w(TAG, "关闭数据库连接失败", e);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "handle received face reply failed", e);
            }
            return;
        }
        else if (msgType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
            // 位置共享结束
            LocationSharingEndMeta endMeta = LocationSharingEndMeta.fromJSON(msgBody.getM());
            // Marks the invite for the gid named in the body as ended. With no return, the packet
            // then falls through and is also stored and shown like a normal message.
            if (endMeta != null && !TextUtils.isEmpty(endMeta.getGid())) {
                LiveLocationSharing.markInviteEnded(endMeta.getGid());
            }
        }

        //////////// 显示并存储IM消息（区别于通知） start /////////
        String realFriendNickName = resolveDisplayName(context, msgBody.getF(), msgBody.getNickName());
        // The resolved name goes into the stored Message.
        boolean at_arrow = false;
        // finalTimestamp is serverTime when positive, else clTime when positive, else serverTime.
        // For example, serverTime 0 and clTime 5000 give 5000.
        Message m = MessageExt.prepareChatMessageData_incoming(msgBody.getF(), realFriendNickName, msgBody.getM(), context, finalTimestamp, msgBody.getTy());

        // A null Message skips storage, but the sound, notification and list update below still
        // run.
        if (m != null) {
            m.setFingerPrintOfProtocal(fingerPrint);
            m.setFingerPrintOfParent(msgBody.getParentFp());
            // Protocol fingerprint, parent fingerprint and quote are attached so later commands
            // that carry fingerprints can match this message.
            m.setQuoteMeta(qm);

            /*
             * 处理消息的过期时间
             * 优先使用服务端推送的过期时间（消息类型为98不处理）
             */
            if (msgType != MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                // Auto-clear setting packets get no expiry. A positive vt from the server is used
                // as the expiry as is; otherwise the local per-user, per-group time range applies.
                Long versionTime = msgBody.getVt();
                long expireTimestamp;

                if (versionTime != null && versionTime > 0) {
                    // 使用服务端推送的过期时间
                    expireTimestamp = versionTime.longValue();
                    m.setExpireTime(expireTimestamp);
                } else {
                    // 使用本地配置的自动删除时间
                    int timeRange = AutoClearSettingsTable.getInstance(context)
                            .getTimeRange(MyApplication.getInstance().getClientManager().getLocalUserInfo().getUser_uid(), fromGid);
                    if (timeRange > 0) {
                        // A non-positive clTime is first replaced by WidgetUtils.baseTime. Only if
                        // that is also non-positive does the base fall back to serverTime when
                        // positive, else the current time. For example, clTime 0, baseTime 0 and
                        // serverTime 9000 give calcExpireTime(9000, timeRange).
                        if (clTime <= 0) {
                            clTime = WidgetUtils.baseTime;
                        }
                        expireTimestamp = WidgetUtils.calcExpireTime(clTime <= 0 ? (serverTime > 0 ? serverTime : AppUtils.currentTimeMillis()) : clTime, timeRange);
                    } else {
                        // A zero or negative range means no local auto-clear, so no expiry is set.
                        expireTimestamp = 0;
                    }

                    if (expireTimestamp > 0) {
                        m.setExpireTime(expireTimestamp);
                    }
                }
            }

            ////////////////// 把本包消息内容存入数据库
            MyApplication.getInstance(context).getClientManager().getGroupsMessagesProvider().addMessage(context, fromGid, m);
        }
        //////////// 显示并存储IM消息（区别于通知） end /////////

        // 位置共享临时群的消息（以及类型102）不做提示音、通知和未读处理
        if(!GroupEntity.isLiveLocationTempGroup(MyApplication.getInstance(context).getClientManager().getGroupsProvider().getGroupInfoByGid(fromGid)) && msgType != MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING) {
            // 触发“新消息提示音”
            if (playSound && LoginInfoStore.shouldNotify(context, fromGid)) {
                // Sound plays only when the caller allows it and LoginInfoStore.shouldNotify
                // permits it for this gid. This whole block is skipped for live-location temp
                // groups and for location update packets.
                SoundPlayer.playMessageSound(context);
            }

            // Unread increment for the list entry: 0 while this gid's chat is the current one, 0
            // for system notices arriving during offline catch-up, and 1 otherwise.
            int unreadCount;
            // 当前正打开着此群的聊天界面时，不累加未读数
            if (MyApplication.getInstance(context).getClientManager().getCurrentChattingGid() != null && MyApplication.getInstance(context).getClientManager().getCurrentChattingGid().equals(fromGid)) {
                unreadCount = 0;
            }
            else {
                // 补库中的系统通知消息不累加未读数
                if (msgType == MsgType.TYPE_SYSTEAM$INFO && isOfflineMessage) {
                    Log.d(TAG, "补库时的系统通知消息，不累加未读数，延迟处理: gid=" + fromGid + ", msgType=" + msgType);
                    unreadCount = 0;
                } else {
                    unreadCount = 1;
                }
                // The @-mention check and the notification run only when this chat is not the
                // current one, so at_arrow stays false while it is open.
                at_arrow = AppUtils.isAtMe(msgBody.getAt());
                if (isMessageReply && LoginInfoStore.shouldNotify(context, fromGid)) {
                    // The notification needs both isMessageReply and shouldNotify. It shows the
                    // packet nickname rather than the resolved remark, and the cached group name,
                    // which is null for an uncached gid.
                    NotificationHelper2.showGroupChatMessageNotification(context, GroupEntity.isWorldChat(fromGid), msgBody.getTy(), msgBody.getM(),
                            msgBody.getNickName(), fromGid, groupName(fromGid));
                }
            }

            if(GroupEntity.isWorldChat(fromGid)) {
                // World chat entries pass the world group's name where other groups pass fromUid,
                // and never set the @ flag.
                MyApplication.getInstance(context).getClientManager().getAlarmsProvider().createGroupAlarm(msgBody.getTy(), fromGid, GroupCache.createWorldGroup().getG_name(), msgBody.getNickName(), msgBody.getM(), finalTimestamp, unreadCount, false, msgBody.getParentFp());
            }
            else {
                // Non-world groups get the resolved remark or nickname and the @ flag computed
                // above.
                String realFriendNickName2 = resolveDisplayName(context, msgBody.getF(), msgBody.getNickName());
                MyApplication.getInstance(context).getClientManager().getAlarmsProvider().createGroupAlarm(msgBody.getTy(), fromGid, fromUid, realFriendNickName2
                        , msgBody.getM(), finalTimestamp, unreadCount, at_arrow, msgBody.getParentFp());
            }
        }
    }

    /**
     * 保存一条转发的群聊消息（按转发序号调整消息时间）
     *
     * @param context
     * @param gid
     * @param message
     */
    private static String groupName(String gid) {
        // Returns null when the gid is not in the group cache.
        GroupEntity group = MyApplication.getInstance().getClientManager().getGroupsProvider().getGroupInfoByGid(gid);
        return group != null ? group.getG_name() : null;
    }

    /**
     * Stores a forwarded message in gid with a date taken from MessageDispatcher's current forward
     * batch. A message with a negative index adopts the dispatcher's index. Its date then becomes
     * the batch time plus 100 ms per index, so index 3 of a batch at 10000 gets 10300, and
     * forwarded messages sort in order.
     */
    public static Message prepareForwardMessage(Context context, String gid, Message message) {
        Long forwardTime = MessageDispatcher.getForwardTimestamp();
        Integer forwardIndex = MessageDispatcher.getForwardIndex();
        int forwardMessageIndex = message.getForwardMessageIndex();
        if (forwardMessageIndex < 0 && forwardIndex != null && forwardIndex.intValue() >= 0) {
            forwardMessageIndex = forwardIndex;
            message.setForwardMessageIndex(forwardMessageIndex);
        }
        // Without a batch time or a non-negative index, the message's own date is kept and it is
        // not flagged as forward-outgoing.
        if (forwardTime != null && forwardMessageIndex >= 0) {
            // 按转发序号每条间隔100毫秒
            message.setDate(forwardTime + forwardMessageIndex * 100L);
            if (!message.isForwardOutgoing()) {
                message.setForwardOutgoing(true);
            }
        }
        // The parent fingerprint is set to the message's own fingerprint. Expiry is then computed
        // from the possibly adjusted date using the local auto-clear range, and auto-clear setting
        // messages are skipped.
        message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());
        if (message.getMsgType() != MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            String user_uid = MyApplication.getInstance().getClientManager().getLocalUserInfo().getUser_uid();
            int timeRange = AutoClearSettingsTable.getInstance(context).getTimeRange(user_uid, gid);
            long expireTime;
            if (timeRange > 0) {
                expireTime = WidgetUtils.calcExpireTime(message.getDate(), timeRange);
            } else {
                expireTime = 0L;
            }
            if (expireTime > 0L) {
                message.setExpireTime(expireTime);
            }
        }
        // Returns the same Message instance that was stored.
        MyApplication.getInstance(context).getClientManager().getGroupsMessagesProvider().addMessage(context, gid, message);
        return message;
    }

    /**
     * 保存一条群聊消息，并更新会话列表
     *
     * @param context
     * @param gid
     * @param message
     * @param msgBody
     * @param fromUid
     * @param timestamp
     */
    public static Message storeAndNotify(Context context, String gid, Message message, MsgBody4Group msgBody, String fromUid, long timestamp) {
        // Applies the same parent-fingerprint and expiry rule as prepareForwardMessage but leaves
        // the date alone. After storing, live-location temp groups return without a list update;
        // other groups get a list entry with zero unread at the given timestamp.
        message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());
        if (message.getMsgType() != MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            String user_uid = MyApplication.getInstance().getClientManager().getLocalUserInfo().getUser_uid();
            int timeRange = AutoClearSettingsTable.getInstance(context).getTimeRange(user_uid, gid);
            long expireTime;
            if (timeRange > 0) {
                expireTime = WidgetUtils.calcExpireTime(message.getDate(), timeRange);
            } else {
                expireTime = 0L;
            }
            if (expireTime > 0L) {
                message.setExpireTime(expireTime);
            }
        }
        MyApplication.getInstance(context).getClientManager().getGroupsMessagesProvider().addMessage(context, gid, message);
        if (GroupEntity.isLiveLocationTempGroup(MyApplication.getInstance(context).getClientManager().getGroupsProvider().getGroupInfoByGid(gid))) {
            return message;
        }
        String nickName = resolveDisplayName(context, msgBody.getF(), msgBody.getNickName());
        MyApplication.getInstance(context).getClientManager().getAlarmsProvider().createGroupAlarm(msgBody.getTy(), gid, fromUid, nickName
                , msgBody.getM(), timestamp, 0, false, message.getFingerPrintOfParent());
        return message;
    }

    /**
     * 构造群系统消息体，并按收到的群聊消息处理
     *
     * @param context
     * @param gid			群的id
     * @param uidOfThisOne
     * @param msgBody			系统消息内容
     */
    public static void sendSystemGroupMessage(final Context context, final String gid, final String uidOfThisOne, final String msgBody, final long ts, final boolean isMessageReply, boolean playSound, String fingerPrint, boolean isOfflineMessage) {
        // Wraps plain text in a system group body and runs it through the full dispatcher with ts
        // as both server and client time and no quote. It is therefore stored, counted and
        // notified like a received message, and it also passes through the decryption attempt when
        // the group has a key.
        MsgBody4Group mbg = MsgBody4Group.constructGroupSystenMsgBody(gid, msgBody);

        GroupMessageHandler.dispatchGroupMessage(context, fingerPrint, gid, uidOfThisOne, mbg, ts, isMessageReply, playSound, null, ts, isOfflineMessage);
    }

    public static void notifyGroupEvent(final Context context, final String gid, final String tip) {

    }

    public static void notifyGroupChange(final Context context, final int typeid, final String gid, final String invokerUid, final String invokerNickName, int plusMember) {

    }

    /**
     * 用于格式化显示时，把人名格式化成类似"张三 等" 的形式。
     * 当只有一个人时，显示"张三"（没有"等"）
     *
     * @param context
     * @param listMember
     * @param gid
     */
    public static void formatMemberList (final Context context, ArrayList listMember, String gid, String msg){
        // 有多人群时，显示"张三 等"
        int count = listMember.size();
        if (count > 0) {
            StringBuilder builder = new StringBuilder();
            if(count > 1) {
                builder.append("\"").append(((GroupMemberEntity) listMember.get(0)).getNickname()).append(" ").append("等\"").append(" ").append(count).append("人");
            }
            // 单个人呢？仅显示名称就够了
            else
                builder.append("\"").append(((GroupMemberEntity) listMember.get(0)).getNickname()).append("\"");
        }
    }
    /**
     * 用于格式化显示时，把人名格式化成类似"张三 等" 的形式。
     * 当只有一个人时，显示"张三"（没有"等"）
     *
     * @param context
     * @param listMember
     * @param gid
     * @param msg
     */
    public static void formatMemberNames (final Context context, ArrayList listMember, String gid, final String msg){
        // 有多人群时，显示"张三 等"
        int count = listMember.size();
        if (count > 0) {
            StringBuilder builder = new StringBuilder();
            if(count > 1) {
                builder.append("\"").append(((GroupMemberEntity) listMember.get(0)).getNickname()).append(" ").append("等\"").append(" ").append(count).append("人");
            }
            // 单个人呢？仅显示名称就够了
            else
                builder.append("\"").append(((GroupMemberEntity) listMember.get(0)).getNickname()).append("\"");
        }
    }

    /**
     * Returns the friend's remark-aware nickname when the uid is a known friend and
     * StringUtils.isEmpty(remark, true) is false. Otherwise it returns the packet's name, then the
     * uid. A null uid gives the packet name or "". For example, a stranger uid u1 with a null name
     * yields "u1".
     */
    private static String resolveDisplayName(final Context context, final String uid, final String sourceName) {
        if (uid == null) {
            return sourceName == null ? "" : sourceName;
        }
        UserEntity relation = MyApplication.getInstance().getClientManager().getFriendsProvider().getFriendInfoByUid(uid);
        if (relation != null) {
            String remark = relation.getNickNameWithRemark();
            if (!StringUtils.isEmpty(remark, true)) {
                return remark;
            }
        }
        return sourceName != null ? sourceName : uid;
    }
}
