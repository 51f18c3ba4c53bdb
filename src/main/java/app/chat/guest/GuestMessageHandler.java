/*
 * Processes messages that arrive from users outside the friends list ("guests") and records
 * messages sent to them, keeping the guest's local history and conversation-list entry in
 * AlarmsProvider up to date. handleGuestMessage first tries to RSA-decrypt the payload, then
 * routes on the type code: delete and revoke commands, clear, edit, read and delete-conversation
 * events, and face replies update stored state and stop there. All other types are saved as chat
 * messages and refresh the conversation entry. forwardMessage and replyMessage save an outgoing
 * message and refresh the same entry through addChatAlarm. When the guest's avatar is not cached
 * locally, a background HTTP lookup saves the guest's profile and later patches the entry's avatar
 * on the main thread.
 */
package app.chat.guest;

import app.alarm.AlarmMessageDto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.model.AutoClearMessageData;
import com.selsatec.chat.logic.chat_root.model.DelConversationData;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.LocationSharingEndMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.FriendDao;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.NotificationHelper2;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selsatec.chat.utils.SoundPlayer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.framework.dto.DataFromServer;

import java.lang.reflect.Field;

import app.chat.forward.MessageDispatcher;

import app.chat.group2.LiveLocationSharing;

import app.util.ThreadUtils2;

import chat.ui.RevokeManager;

/**
 * Has only static members and is never instantiated here; the abstract modifier just stops anyone
 * from creating an instance.
 */
public abstract class GuestMessageHandler {
    private static final String TAG = "c";
    /**
     * Handles one incoming guest message. The decryption step runs before dispatch, so every
     * branch below parses the decrypted JSON from getM() when decryption succeeds. Some control
     * branches return early. Other types end with a createOrUpdateAlarm call on the TYPE_GUEST
     * entry keyed by getF(). Throughout this method, chat type 1 is passed wherever the guest
     * conversation is meant. lifeTime serves as a fallback timestamp, as the base for expiry times
     * and as a face-reply time.
     */
    public static void handleGuestMessage(
            Context context,
            String fingerPrint,
            MsgBody4Guest msg4Guest,
            long timestamp,
            boolean showNewMsgNotification,
            boolean playMessageBeep,
            QuoteMeta quoteMeta,
            long lifeTime) {
        Log.d("GuestAvatarDebug", "========================================");
        Log.d("GuestAvatarDebug", "📨 收到陌生人在线消息:");
        Log.d("GuestAvatarDebug", "  fingerPrint: " + fingerPrint);
        Log.d("GuestAvatarDebug", "  发送者UID: " + msg4Guest.getF());
        Log.d("GuestAvatarDebug", "  发送者昵称: " + msg4Guest.getNickName());
        Log.d("GuestAvatarDebug", "  接收者UID: " + msg4Guest.getT());
        Log.d("GuestAvatarDebug", "  消息类型: " + msg4Guest.getTy());
        Log.d("GuestAvatarDebug", "  消息内容: " + msg4Guest.getM());
        Log.d("GuestAvatarDebug", "  toString(): " + msg4Guest.toString());

        // Reflection is used only to log every declared field of the message and of its direct
        // superclass. Any reflection failure is caught and logged, so message handling continues.
        try {
            Field[] fields = msg4Guest.getClass().getDeclaredFields();
            Log.d("GuestAvatarDebug", "  📋 MsgBody4Guest 所有字段:");
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(msg4Guest);
                Log.d("GuestAvatarDebug", "    - " + field.getName() + " = " + value + " (type: " + field.getType().getSimpleName() + ")");
            }

            fields = msg4Guest.getClass().getSuperclass().getDeclaredFields();
            Log.d("GuestAvatarDebug", "  📋 MsgBodyRoot（父类）所有字段:");
            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(msg4Guest);
                Log.d("GuestAvatarDebug", "    - " + field.getName() + " = " + value + " (type: " + field.getType().getSimpleName() + ")");
            }
        } catch (Exception e) {
            Log.e("GuestAvatarDebug", "反射获取字段失败", e);
        }

        Log.d("GuestAvatarDebug", "========================================");

        int msgType = msg4Guest.getTy();
        // Falls back to lifeTime only when the given timestamp is unusable. For example, timestamp
        // 0 and lifeTime 5000 give 5000, while timestamp -1 and lifeTime 0 keep -1.
        long msgTimestamp = timestamp <= 0 && lifeTime > 0 ? lifeTime : timestamp;

        // Typing events and empty payloads are never decrypted. Decryption needs a logged-in user
        // with RSA keys; without them the payload is left as received.
        if (msgType != MsgType.TYPE_TYPING
            && msg4Guest.getM() != null
            && !msg4Guest.getM().isEmpty()) {

            UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();

            if (currentUser != null && currentUser.hasRSAKeys()) {
                try {
                    String decryptedContent = RSAEncryptionHelper.decryptMessage(
                        msg4Guest.getM(),
                        currentUser.getPrivateKey()
                    );

                    // A null or empty result, or an exception, keeps the original text. This lets
                    // unencrypted payloads pass through unchanged.
                    if (decryptedContent != null && !decryptedContent.isEmpty()) {
                        msg4Guest.setM(decryptedContent);
                        Log.d(TAG, "✅ 陌生人在线消息已解密（来自: " + msg4Guest.getF() + "）");
                    } else {
                        Log.w(TAG, "⚠️ 陌生人消息解密失败，使用原文（可能是未加密消息）");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "❌ 陌生人消息解密异常，使用原文", e);
                }
            }
        }
        // multi-select delete command
        if (msgType == MsgType.TM_TYPE_MULTI_DELETIONS) {
            Log.i(TAG, "【这是多选删除指令，马上处理删除逻辑】 ==> msgType=" + msgType + "，fingerPrint = " + fingerPrint + "，messageContent=" + msg4Guest.getM());
            try {
                // The payload holds a list of fingerprints. Only the first 10 are handled: with 13
                // entries, indexes 0 to 9 are deleted and the last three are ignored. Blank
                // entries, after trimming, are skipped.
                MultiMessagesDelMeta delMeta = MultiMessagesDelMeta.fromJSON(msg4Guest.getM());
                if (delMeta != null && delMeta.getFpsForMessages() != null) {
                    String[] allFps = delMeta.getFpsArray();
                    int maxCount = Math.min(allFps.length, 10);

                    // If AlarmsProvider is not yet available, nothing is deleted and the command
                    // is still consumed by the return below.
                    if (MyApplication.getInstance().getCoreManager().getAlarmsProvider() != null) {
                        for (int i = 0; i < maxCount; i++) {
                            String fp = allFps[i].trim();
                            if (!fp.isEmpty()) {
                                AlarmsProvider.deleteMessage(context,
                                        1,
                                        fp,
                                        msg4Guest.getF(),
                                        msg4Guest.getNickName(),
                                        null,
                                        msgType);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "处理多选删除指令失败", e);
            }
            // Delete commands are never stored or shown as chat messages.
            return;
        }
        // revoke command, the old single-fingerprint format is still accepted
        if (msgType == MsgType.TM_TYPE_MULTI_DELETION || msgType == MsgType.TYPE_REVOKE) {
            Log.i(TAG, "【这是消息撤回指令（兼容旧格式），马上处理删除逻辑】 ==> msgType=" + msgType + "，fingerPrint = " + fingerPrint + "，messageContent=" + msg4Guest.getM());
            try {
                // The newer multi-fingerprint JSON is tried first. The older single-fingerprint
                // RevokedMeta format is parsed only when that attempt throws. If fromJSON returns
                // null without throwing, targetFps stays null and nothing is deleted.
                String[] targetFps = null;

                try {
                    MultiMessagesDelMeta delMeta = MultiMessagesDelMeta.fromJSON(msg4Guest.getM());
                    if (delMeta != null && delMeta.getFpsForMessages() != null) {
                        targetFps = delMeta.getFpsArray();
                    }
                } catch (Exception e) {
                    RevokedMeta firstMeta = MsgBodyRoot.GSON.fromJson(msg4Guest.getM(), RevokedMeta.class);
                    if (firstMeta != null && firstMeta.getFpForMessage() != null) {
                        targetFps = new String[]{firstMeta.getFpForMessage()};
                    }
                }

                if (targetFps != null && targetFps.length > 0) {
                    // RevokeManager receives the raw payload only for TM_TYPE_MULTI_DELETION. A
                    // TYPE_REVOKE command goes straight to the local deletion loop.
                    if (msgType == MsgType.TM_TYPE_MULTI_DELETION) {
                        RevokeManager.handleRevokedMessage(1, fingerPrint, msg4Guest.getF(), msg4Guest.getM());
                    }

                    // The same 10-entry cap and blank-entry skipping as the multi-delete branch
                    // apply here.
                    int maxCount = Math.min(targetFps.length, 10);

                    if (MyApplication.getInstance().getCoreManager().getAlarmsProvider() != null) {
                        for (int i = 0; i < maxCount; i++) {
                            String fp = targetFps[i].trim();
                            if (!fp.isEmpty()) {
                                AlarmsProvider.deleteMessage(context,
                                        1,
                                        fp,
                                        msg4Guest.getF(),
                                        msg4Guest.getNickName(),
                                        null,
                                        100);
                            }
                        }
                    }
                }
                // Both the success and failure paths return, so a revoke never reaches the
                // message-saving code at the end.
                return;
            } catch (Exception e) {
                Log.w(TAG, "处理撤回指令失败", e);
                return;
            }
        }

        // Stays null unless the guest is found in the friends list. When not found,
        // fetchGuestAvatar works in the background, so the entry is first written without an
        // avatar and patched later by updateSessionAvatar.
        String guestAvatar = null;
        if (msgType == MsgType.TM_TYPE_CLEAR_MSG) {
            try {
                if (MyApplication.getInstance().getCoreManager().getAlarmsProvider() != null)
                    AlarmsProvider.applyDialogStatus(context, 1, msg4Guest.getF(), lifeTime, true, true);
            } catch (Exception e) {
                Log.w(TAG, e);
            }

            try {
                UserEntity guest = MyApplication.getInstance().getCoreManager().getFriendsListProvider().findFriend(msg4Guest.getF());
                if (guest != null) {
                    guestAvatar = guest.getUserAvatarFileName();
                } else {
                    fetchGuestAvatar(context, msg4Guest.getF(), msg4Guest.getNickName());
                }
            } catch (Exception e) {
                Log.w(TAG, "获取陌生人头像失败", e);
            }
            // Clearing the history leaves the conversation entry in place with empty preview text
            // and no unread increment. setReadStatusAt then resets its read state.
            MyApplication.getApplication(context).getCoreManager().getAlarmsProvider()
                    .createOrUpdateAlarm(context, msg4Guest.getF(), msg4Guest.getNickName(),
                            "", msgTimestamp, 0,
                            AlarmsProvider.TYPE_GUEST,
                            fingerPrint,
                            guestAvatar);

            MyApplication.getApplication(context).getCoreManager().getAlarmsProvider()
                    .setReadStatusAt(AlarmsProvider.TYPE_GUEST, msg4Guest.getF(), 0, true);
        } else if (msgType == MsgType.TYPE_EDIT) {

            Log.d(TAG, "🔍 陌生人编辑消息 - 解密后的 tcmd.getM(): " + msg4Guest.getM());
            // Uses the uid carried inside the edit payload, not getF(), to locate the edited
            // message for syncEditedDraftContent.
            EditMessageData editData = MsgBodyRoot.GSON.fromJson(msg4Guest.getM(), EditMessageData.class);
            Log.d(TAG, "🔍 陌生人编辑消息 - editedContent: " + editData.getEditedContent()
                + ", fpForMessage: " + editData.getFpForMessage());

            try {
                if (MyApplication.getInstance().getCoreManager().getAlarmsProvider() != null) {
                    AlarmsProvider.syncEditedDraftContent(
                            context,
                            1,
                            editData.getUid(),
                            editData.getFpForMessage(),
                            editData.getEditedContent(),
                            true, true);
                    Log.d(TAG, "✅ 陌生人编辑消息已处理: " + editData.getFpForMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 陌生人编辑消息处理失败", e);
            }

            String editedContent = editData.getEditedContent();
            AlarmMessageDto alarmMessageDto = MyApplication.getInstance().getCoreManager().
                    getAlarmsProvider().findAlarmByType(AlarmsProvider.TYPE_GUEST,
                            msg4Guest.getF());
            EditMessageData data = MsgBodyRoot.GSON.fromJson(msg4Guest.getM(), EditMessageData.class);
            // The conversation preview is rewritten only when the entry's stored fingerprint
            // (getProtocal) matches the edited message. Edits to older messages therefore change
            // history but not the list preview.
            if (alarmMessageDto != null && alarmMessageDto.getProtocal().equals(data.getFpForMessage())) {
                try {
                    UserEntity guest = MyApplication.getInstance().getCoreManager().getFriendsListProvider().findFriend(msg4Guest.getF());
                    if (guest != null) {
                        guestAvatar = guest.getUserAvatarFileName();
                    } else {
                        fetchGuestAvatar(context, msg4Guest.getF(), msg4Guest.getNickName());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "获取陌生人头像失败", e);
                }
                MyApplication.getApplication(context).getCoreManager().getAlarmsProvider().
                        createOrUpdateAlarm(context,
                                msg4Guest.getF(),
                                msg4Guest.getNickName(),
                                editedContent,
                                msgTimestamp, 0,
                                AlarmsProvider.TYPE_GUEST,
                                fingerPrint,
                                guestAvatar);
            }
        } else if (msgType == MsgType.TYPE_READ) {

            // The chat type comes from the read payload rather than the fixed 1 used elsewhere.
            // The session's read time is advanced to the sender's read timestamp.
            ReadMessageData readData = MsgBodyRoot.GSON.fromJson(msg4Guest.getM(), ReadMessageData.class);
            try {
                if (MyApplication.getInstance().getCoreManager().getAlarmsProvider() != null)
                    AlarmsProvider.updateSessionTime(
                            context, readData.getChatType(),
                            msg4Guest.getF(),
                            readData.getReadTimeStamp(),
                            true, true);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        } else if (msgType == MsgType.TYPE_DEL_CONVERSATION) {
            // Passes the whole parsed payload plus getF() to AlarmsProvider.deleteConversation and
            // does not create or refresh an entry afterwards.
            DelConversationData delData = MsgBodyRoot.GSON.fromJson(msg4Guest.getM(), DelConversationData.class);

            AlarmsProvider.deleteConversation(context, delData, msg4Guest.getF());
        } else if (msgType == MsgType.TYPE_TYPING) {

        } else {
            // An auto-clear setting is saved under the pair (current user uid, getF()) with chat
            // type 1. The range in days and lifeTime give expireTime through
            // WidgetUtils.calcExpireTime. Execution does not return, so the setting message is
            // also saved and shown below.
            if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                AutoClearMessageData ctrlData = MsgBodyRoot.GSON.fromJson(
                        msg4Guest.getM(),
                        AutoClearMessageData.class);
                int days = ctrlData.getAutoClearRange();
                String myUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
                AutoClearSettingsTable autoClearDbHelper = AutoClearSettingsTable.getInstance(context);
                long expireTime = WidgetUtils.calcExpireTime(lifeTime, days);
                try {
                    autoClearDbHelper.openDatabase();
                    long rowId = autoClearDbHelper.saveSetting(myUid, msg4Guest.getF(), 1, days, lifeTime, expireTime);
                    Log.d(TAG, "收到陌生人自动清空设置，保存成功，rowId=" + rowId + ", guestUid=" + msg4Guest.getF() + ", days=" + days);
                } catch (Exception e) {
                    Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
                } finally {
                    // The database helper is closed in finally, so a failed save still releases
                    // the connection.
                    if (autoClearDbHelper != null) {
                        try {
                            autoClearDbHelper.close();
                        } catch (Exception e) {
                            Log.w(TAG, "关闭数据库连接失败", e);
                        }
                    }
                }

                AlarmsProvider alarmsProvider = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
                if (alarmsProvider != null) {
                    // A 'set' update with no payload makes observers of the alarms list redraw the
                    // whole list, which shows the new auto-clear label.
                    alarmsProvider.getAlarms().notifyUpdate(
                            new ArrayListObservable.UpdateEvent(ArrayListObservable.UpdateTypeToObserver.set, null));
                    Log.d(TAG, "已通知会话列表刷新，显示自动清空标签");
                }
            }
            // Friend-deletion notices stop here, after the shared branches above, and leave no
            // history or list entry.
            if (msgType == MsgType.TYPE_DEL_FRIEND) {
                return;
            }
            // face reply to an existing message
            if (msgType == MsgType.TM_TYPE_FACE_REPLY) {
                try {
                    ReplayFaceData faceData = MsgBodyRoot.GSON.fromJson(msg4Guest.getM(), ReplayFaceData.class);
                    if (faceData == null) {
                        Log.w(TAG, "invalid face reply data");
                        return;
                    }
                    String fpForMessage = faceData.getFpForMessage();
                    String senderUid = msg4Guest.getF();
                    String faceName = faceData.getFaceName();
                    // The reply is recorded with lifeTime as its time. It is written to the
                    // history table, mirrored into the in-memory map used by open chat screens,
                    // and then every session is notified. The branch always returns, so a face
                    // reply never becomes a standalone message.
                    FaceReplyRecord record = new FaceReplyRecord(lifeTime, faceName);
                    UnifiedChatHistoryTable historyTable = null;
                    try {
                        historyTable = UnifiedChatHistoryTable.getInstance(MyApplication.getInstance());
                        historyTable.openDatabase();
                        historyTable.saveFaceReply(fpForMessage, senderUid, record);
                        AbstractChattingActivity.updateFaceReplyMap(1, fpForMessage, senderUid, senderUid, faceName, record);
                        MyApplication.getInstance().getCoreManager().getMessagesProvider().notifyAllSessions();
                    } catch (Exception e) {
                        Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
                    } finally {
                        if (historyTable != null) {
                            try {
                                historyTable.close();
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
            // Marks the matching live-location invite as ended when the payload names a group id.
            // The end notice itself still falls through and is saved as an ordinary message.
            if (msg4Guest.getTy() == MsgType.TM_TYPE_LOCATION_SHARE_END) {
                LocationSharingEndMeta endMeta = LocationSharingEndMeta.fromJSON(msg4Guest.getM());
                if (endMeta != null && !TextUtils.isEmpty(endMeta.getGid())) {
                    LiveLocationSharing.markInviteEnded(endMeta.getGid());
                }
            }
            Message msgEntity = MessageExt.prepareChatMessageData_incoming(
                    msg4Guest.getF(),
                    msg4Guest.getNickName(),
                    msg4Guest.getM(),
                    context,
                    msgTimestamp,
                    msg4Guest.getTy()
            );
            if (msgEntity != null) {
                // Keeps the protocol fingerprint so that later edit, revoke and delete commands
                // can locate this message by it.
                msgEntity.setFingerPrintOfProtocal(fingerPrint);
                msgEntity.setQuoteMeta(quoteMeta);
                // Auto-clear setting messages get no expiry. For others, a positive getVt() value
                // is used as the expiry directly. Otherwise, the locally stored auto-clear range
                // for this guest is applied to lifeTime. A range of 0 or less leaves the message
                // without expiry.
                if (msgType != MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
                    Long versionTime = msg4Guest.getVt();
                    long expireTime = 0;
                    if (versionTime != null && versionTime > 0) {
                        expireTime = versionTime;
                        msgEntity.setExpireTime(expireTime);
                    } else {
                        String myUid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();
                        AutoClearSettingsTable autoClearDbHelper = AutoClearSettingsTable.getInstance(context);
                        int autoClearDays = autoClearDbHelper.getTimeRange(myUid, msg4Guest.getF());
                        if (autoClearDays > 0) {
                            expireTime = WidgetUtils.calcExpireTime(lifeTime, autoClearDays);
                        }
                        if (expireTime > 0) {
                            msgEntity.setExpireTime(expireTime);
                        }
                    }
                }

                MyApplication.getApplication(context).getCoreManager().getMessageManager()
                        .saveMessage(context, msg4Guest.getF(), msgEntity);
            }

            // Sound and notification both depend on the per-guest tone setting in LoginInfoStore,
            // as well as on the caller's flags.
            if (playMessageBeep && LoginInfoStore.isMessageToneOn(context, msg4Guest.getF()))
                SoundPlayer.playMessageSound(context);

            int flagNumToAdd = 0;
            // When the user is viewing this guest's chat, the message adds no unread count and
            // shows no notification. In every other case exactly one unread is added.
            if (MyApplication.getApplication(context).getCoreManager().getCurrentChattingUid() != null &&
                    MyApplication.getApplication(context).getCoreManager().getCurrentChattingUid().equals(msg4Guest.getF())) {
            } else {
                if (showNewMsgNotification && LoginInfoStore.isMessageToneOn(context, msg4Guest.getF())) {
                    NotificationHelper2.showTempChatMessageNotification(context, msg4Guest.getTy(), msg4Guest.getM(),
                            msg4Guest.getF(), msg4Guest.getNickName());
                }
                flagNumToAdd = 1;
            }

            // The list shows a type-specific preview of the message, not the raw payload.
            String messageContentForShow = MessageExt.parseMessageContentPreview(context, msg4Guest.getM(), msgType);
            try {
                UserEntity guest = MyApplication.getInstance().getCoreManager().getFriendsListProvider().findFriend(msg4Guest.getF());
                if (guest == null) {
                    Log.d("GuestAvatarDebug", "⚠️ 好友列表中未找到该陌生人，尝试异步查询头像");
                    fetchGuestAvatar(context, msg4Guest.getF(), msg4Guest.getNickName());
                } else {
                    guestAvatar = guest.getUserAvatarFileName();
                    Log.d("GuestAvatarDebug", "✅ 从好友列表获取到头像: " + guestAvatar);
                }
            } catch (Exception e) {
                Log.e("GuestAvatarDebug", "获取陌生人头像失败", e);
            }

            Log.d("GuestAvatarDebug", "📞 调用 addSingleChatMessageAlarm:");
            Log.d("GuestAvatarDebug", "  friendUid: " + msg4Guest.getF());
            Log.d("GuestAvatarDebug", "  friendName: " + msg4Guest.getNickName());
            Log.d("GuestAvatarDebug", "  messageContentForShow: " + messageContentForShow);
            Log.d("GuestAvatarDebug", "  time: " + msgTimestamp);
            Log.d("GuestAvatarDebug", "  flagNumToAdd: " + flagNumToAdd);
            Log.d("GuestAvatarDebug", "  alarmType: AlarmType.guestChat");
            Log.d("GuestAvatarDebug", "  fingerPrint: " + fingerPrint);
            Log.d("GuestAvatarDebug", "  avatarFileName: " + guestAvatar + " ✅ 现在传递头像参数");
            // Creates or refreshes the guest entry with the preview, the chosen timestamp, the
            // unread increment and this message's fingerprint.
            MyApplication.getApplication(context).getCoreManager().getAlarmsProvider().createOrUpdateAlarm(context,
                    msg4Guest.getF(), msg4Guest.getNickName(), messageContentForShow, msgTimestamp,
                    flagNumToAdd,
                    AlarmsProvider.TYPE_GUEST, fingerPrint, guestAvatar);
        }
    }

    /**
     * Saves an outgoing forwarded message to friendUid's history and refreshes the guest entry. An
     * index already set on the message takes priority over the dispatcher's index.
     */
    public static Message forwardMessage(Context context, String friendUid, Message msgEntity) {
        Long forwardTimestamp = MessageDispatcher.getForwardTimestamp();
        Integer forwardMessageIndex = MessageDispatcher.getForwardIndex();

        if (msgEntity.getForwardMessageIndex() < 0)
            if (forwardMessageIndex != null && forwardMessageIndex >= 0) {
                msgEntity.setForwardMessageIndex(forwardMessageIndex);
            }

        // Spreads a forwarded batch 100 ms apart from the batch timestamp, so each item gets a
        // distinct, ordered date. For example, timestamp 5000 with index 3 gives 5300. Without a
        // batch timestamp, the message keeps its own date.
        if (forwardTimestamp != null && msgEntity.getForwardMessageIndex() >= 0) {
            msgEntity.setDate(forwardTimestamp + msgEntity.getForwardMessageIndex() * 100L);
            if (!msgEntity.isForwardOutgoing())
                msgEntity.setForwardOutgoing(true);
        }

        MyApplication.getApplication(context).getCoreManager().getMessageManager()
                .saveMessage(context, friendUid, msgEntity);

        // An empty nickname makes addChatAlarm resolve the display name from the user cache,
        // falling back to the uid.
        addChatAlarm(context, friendUid, msgEntity, "");

        return msgEntity;
    }

    /**
     * Saves an outgoing reply and refreshes the guest entry under the given nickname.
     */
    public static Message replyMessage(Context context, String friendUid, String friendNickName,
                                       Message msgEntity) {
        // Copies the message's own protocol fingerprint into its parent-fingerprint field before
        // saving.
        msgEntity.setFingerPrintOfParent(msgEntity.getFingerPrintOfProtocal());

        MyApplication.getApplication(context).getCoreManager().getMessageManager()
                .saveMessage(context, friendUid, msgEntity);

        addChatAlarm(context, friendUid, msgEntity, friendNickName);

        return msgEntity;
    }
    /**
     * Runs queryGuestUserInfo on a ThreadUtils2 worker thread so the network call stays off the
     * calling thread. The nickname argument is not used by the lookup.
     */
    private static void fetchGuestAvatar(Context context, String uid, String nickname) {
        ThreadUtils2.execute(() -> {
            queryGuestUserInfo(uid, context);
        });
    }
    /**
     * Updates only the avatar of an existing guest entry. It is posted to the main looper by
     * queryGuestUserInfo, and failures are logged rather than thrown.
     */
    private static void updateSessionAvatar(String uid, String avatar) {
        try {
            AlarmsProvider alarmsProvider = MyApplication.getInstance()
                    .getCoreManager().getAlarmsProvider();
            if (alarmsProvider != null) {
                alarmsProvider.updateSingleChatAvatar(
                        AlarmsProvider.TYPE_GUEST,
                        uid,
                        avatar
                );
                Log.d("GuestAvatarDebug", "✅ 已更新会话列表头像: uid=" + uid
                        + ", avatar=" + avatar);
            }
        } catch (Exception e) {
            Log.e("GuestAvatarDebug", "更新会话列表头像失败", e);
        }
    }
    /**
     * Performs a blocking HTTP profile lookup and must run off the main thread. It returns early
     * without any update if the response or the parsed user is null.
     */
    private static void queryGuestUserInfo(String uid, Context context) {
        try {
            Log.d("GuestAvatarDebug", "🌐 开始异步查询陌生人头像: uid=" + uid);

            DataFromServer result = HttpRestHelper.queryFriendInfo(false, null, uid);

            if (result == null || result.getReturnValue() == null) {
                Log.w("GuestAvatarDebug", "⚠️ HTTP查询用户信息失败：服务器返回为null");
                return;
            }

            UserEntity user = HttpRestHelper.parseUserEntity((String) result.getReturnValue());
            if (user == null) {
                Log.w("GuestAvatarDebug", "⚠️ HTTP查询用户信息失败：解析结果为null");
                return;
            }

            final String avatar = user.getUserAvatarFileName();
            final String publicKey = user.getPublicKey();

            Log.d("GuestAvatarDebug",
                    "✅ HTTP查询到陌生人信息: avatar=" + avatar
                            + ", publicKey=" + (publicKey != null ? "存在" : "空")
                            + " (uid=" + uid + ")");

            // Stores the guest in the local friends table with the current user as owner and the
            // fetched public key, then adds the user to the in-memory cache. A failure here is
            // logged and does not stop the avatar update below.
            try {
                UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
                String currentUserUid = currentUser.getUser_uid();
                FriendDao friendDao = FriendDao.getInstance(context);
                friendDao.openDatabase();
                friendDao.insertOrUpdateFriend(
                        currentUserUid,
                        uid,
                        user.getUserAvatarFileName(),
                        user.getWhatsUp(),
                        user.getNickname(),
                        user.getUser_sex(),
                        "",
                        0,
                        0,
                        publicKey
                );
                friendDao.close();

                Log.d(TAG, "✅ 陌生人信息已保存到数据库: uid=" + uid + ", is_friend=0");

                MyApplication.getInstance().getCoreManager().getUserCache().appendUser(user);
                Log.d(TAG, "✅ 陌生人信息已更新到内存列表");

            } catch (Exception e) {
                Log.e(TAG, "保存陌生人信息到数据库失败", e);
            }

            // updateSessionAvatar runs on the main thread after the lookup, even when the fetched
            // avatar is null.
            new Handler(Looper.getMainLooper())
                    .post(() -> updateSessionAvatar(uid, avatar));

        } catch (Exception e) {
            Log.e("GuestAvatarDebug", "异步查询陌生人头像异常", e);
        }
    }
    /**
     * Refreshes the guest entry after an outgoing message, always with 0 unread, since the message
     * comes from this user. The date and fingerprint are taken from the message.
     */
    private static void addChatAlarm(Context context, String uid, Message msgEntity, String friendNickName) {
        // The nickname resolution order is the caller's value, then the cached user's name with
        // remark, then the raw uid. The entry therefore never gets an empty name.
        if (TextUtils.isEmpty(friendNickName)) {
            try {
                UserEntity friendUser = MyApplication.getInstance().getCoreManager().getUserCache().getUser(uid);
                if (friendUser != null)
                    friendNickName = friendUser.getNickNameWithRemark();
            } catch (Exception e) {
                Log.w(TAG, "获取陌生人昵称失败", e);
            }
            if (TextUtils.isEmpty(friendNickName))
                friendNickName = uid;
        }

        String contextMessage = MessageExt.parseMessageContentPreview(context, msgEntity.getText(), msgEntity.getMsgType());

        // The same avatar lookup as for incoming messages: the friends list first, otherwise a
        // background fetch that patches the entry later.
        String guestAvatar = null;
        try {
            UserEntity guest = MyApplication.getInstance().getCoreManager().getFriendsListProvider().findFriend(uid);
            if (guest != null) {
                guestAvatar = guest.getUserAvatarFileName();
                Log.d("GuestAvatarDebug", "✅ 发送消息：从好友列表获取到头像: " + guestAvatar);
            } else {
                Log.d("GuestAvatarDebug", "⚠️ 发送消息：好友列表中未找到该陌生人，尝试异步查询头像");
                fetchGuestAvatar(context, uid, friendNickName);
            }
        } catch (Exception e) {
            Log.w(TAG, "获取陌生人头像失败", e);
        }

        MyApplication.getApplication(context).getCoreManager().getAlarmsProvider().createOrUpdateAlarm(
                context, uid, friendNickName,
                contextMessage, msgEntity.getDate(), 0,
                AlarmsProvider.TYPE_GUEST,
                msgEntity.getFingerPrintOfProtocal(),
                guestAvatar
        );
    }
}
