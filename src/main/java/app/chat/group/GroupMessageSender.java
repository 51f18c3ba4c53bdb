/*
 * Builds outgoing group chat messages of many kinds, sends them over the IM connection, and parses
 * inbound group JSON into DTOs. Each public send method serializes its payload with Gson, picks a
 * fingerprint (fresh or supplied by the caller), wraps the caller's Observer in a lambda, and
 * hands everything to sendGroupMessage. That method runs an AsyncTask. On the background thread it
 * builds the MsgBody4Group, sets its expiry, encrypts it with the group's RSA public key for every
 * type except typing, and sends it. On the UI thread a zero result fires the wrapper and may
 * rewrite the group's alarm entry; the wrapper then either signals the caller with null or builds
 * a local Message entity carrying the same fingerprint and passes it on.
 */
package app.chat.group;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.GroupVoipRecordMeta;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingDataMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingEndMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingMeta;
import com.selsatec.chat.logic.chat_root.model.LottieMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.GroupDao;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4GroupTypeChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.selvanor.chat.im.dto.GroupSystemMessage;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.alarm.AlarmMessageDto;
import app.im.MessageSender;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Holds only static members, so callers use it without an instance; being abstract keeps it from
 * being created with new.
 */
public abstract class GroupMessageSender {
    /**
     * Log tag for the send path's debug, warning and error lines; it is assigned once in the
     * static block below.
     */
    private static final String TAG;

    static {
        TAG = "y";
    }

    /**
     * Fills a group chat body from the local user's uid, the sender's nickname in this group taken
     * from GroupCache, and the caller's fingerprint. A null at_list becomes a null array, while an
     * empty list becomes an empty array.
     */
    private static MsgBody4Group buildGroupMsgBody(Context ctx, String fp, int type, String group_id, String text_message, List<String> at_list) {
        return MsgBody4Group.constructGroupChatMsgBody(type, MyApplication.getInstance(ctx).getIMClientManager().getLocalUserInfo().getUser_uid(), GroupCache.getGroupMemberNickname(ctx, group_id), group_id, text_message, fp, at_list != null ? at_list.toArray(new String[0]) : null);
    }

    /**
     * Wrappers like this one ignore the observable and data they receive, which sendGroupMessage
     * passes as null anyway, and call the caller's Observer with null, meaning only that the send
     * returned 0. A null listener makes the call a no-op.
     */
    private static void notifyCommandSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    /**
     * Runs after a successful send. It rebuilds the outgoing contact entity with the same
     * fingerprint as the sent body, lets GroupMessageHandler prepare it for this group, and hands
     * the prepared result to the listener so the UI can show it.
     */
    private static void notifyContactCardSent(Activity ctx, String group_id, ContactMeta meta, String fp, Observer chatListener, Observable observable, Object data) {
        Message entity = GroupMessageHandler.prepareForwardMessage(ctx, group_id, MessageExt.createChatMsgEntity_OUTGO_CONTACT(meta, fp));
        if (chatListener != null) {
            chatListener.update(null, entity);
        }
    }

    private static void notifyShortVideoSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyEditSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyAttachmentSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyVoipRecordSent(Activity ctx, String group_id, GroupVoipRecordMeta meta, String fp, Observer chatListener, Observable observable, Object data) {
        Message entity = GroupMessageHandler.prepareForwardMessage(ctx, group_id, MessageExt.createChatMsgEntity_OUTGO_GROUP_VOIP_RECORD(meta, fp));
        if (chatListener != null) {
            chatListener.update(null, entity);
        }
    }

    private static void notifyImageSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    /**
     * Unlike the contact and location notifiers, this one gives the listener the raw entity first;
     * prepareForwardMessage runs afterwards and its return value is unused.
     */
    private static void notifyLottieSent(LottieMeta meta, String fp, Observer chatListener, Activity ctx, String group_id, Observable observable, Object data) {
        Message entity = MessageExt.createChatMsgEntity_OUTGO_LOTTIE(meta, fp);
        if (chatListener != null) {
            chatListener.update(null, entity);
        }
        GroupMessageHandler.prepareForwardMessage(ctx, group_id, entity);
    }

    /**
     * Same pattern as the contact card: the entity returned by prepareForwardMessage, not the raw
     * one, is what reaches the listener.
     */
    private static void notifyLocationSent(Activity ctx, String group_id, LocationMeta meta, String fp, Observer chatListener, Observable observable, Object data) {
        Message entity = GroupMessageHandler.prepareForwardMessage(ctx, group_id, MessageExt.createChatMsgEntity_OUTGO_LOCATION(meta, fp));
        if (chatListener != null) {
            chatListener.update(null, entity);
        }
    }

    private static void notifyLocationSharingSent(Activity ctx, String group_id, LocationSharingMeta meta, String fp, Observer chatListener, Observable observable, Object data) {
        Message entity = GroupMessageHandler.prepareForwardMessage(ctx, group_id, MessageExt.createChatMsgEntity_OUTGO_LOCATION_SHARE(meta, fp));
        if (chatListener != null) {
            chatListener.update(null, entity);
        }
    }

    private static void notifyLocationSharingDataSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyLocationSharingEndSent(Activity ctx, String group_id, LocationSharingEndMeta meta, String fp, Observer chatListener, Observable observable, Object data) {
        Message entity = GroupMessageHandler.prepareForwardMessage(ctx, group_id, MessageExt.createChatMsgEntity_OUTGO_LOCATION_SHARING_END(meta, fp));
        if (chatListener != null) {
            chatListener.update(null, entity);
        }
    }

    private static void notifyLottieResent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyMultiDeleteSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyQuotedTextResent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyReadSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyReplayFaceSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyRevokeSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyShortVideoResent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    /**
     * Builds the outgoing text entity with the sent fingerprint and attaches the quote so the UI
     * shows the reply context. The listener is called before prepareForwardMessage, the same order
     * as for lottie.
     */
    private static void notifyTextSent(String msg, String fp, QuoteMeta quoteMeta, Observer chatListener, Activity ctx, String group_id, Observable observable, Object data) {
        Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(msg, fp);
        message.setQuoteMeta(quoteMeta);
        if (chatListener != null) {
            chatListener.update(null, message);
        }
        GroupMessageHandler.prepareForwardMessage(ctx, group_id, message);
    }

    /**
     * Gson returns null for null or empty input and throws JsonSyntaxException on malformed JSON,
     * so callers of these parse methods must handle both outcomes.
     */
    public static GroupSystemMessage parseGroupSystemMessage(String msg) {
        Log.d("GMessageHelper", "收到服务端发过来的群组系统通知消息：" + msg);
        return new Gson().fromJson(msg, GroupSystemMessage.class);
    }

    /**
     * Same Gson contract as above; the raw body is printed to standard output before parsing.
     */
    public static MsgBody4Group parseMsgBody4Group(String msg) {
        System.out.println("!!!!!!收到服务端发过来的群聊聊天信息：" + msg);
        return new Gson().fromJson(msg, MsgBody4Group.class);
    }

    public static CMDBody4GroupNameChangedNotification parseGroupNameChangedNotification(String msg) {
        System.out.println("!!!!!!收到服务端发过来的群聊指令gname_changed：" + msg);
        return new Gson().fromJson(msg, CMDBody4GroupNameChangedNotification.class);
    }

    public static CMDBody4GroupTypeChangedNotification parseGroupTypeChangedNotification(String msg) {
        System.out.println("收到服务端发过来的群聊指令group_type_changed：" + msg);
        return new Gson().fromJson(msg, CMDBody4GroupTypeChangedNotification.class);
    }

    public static CMDBody4MyselfBeInvitedGroupResponse parseMyselfBeInvitedGroupResponse(String msg) {
        System.out.println("!!!!!!收到服务端发过来的群聊指令be_invited：" + msg);
        return new Gson().fromJson(msg, CMDBody4MyselfBeInvitedGroupResponse.class);
    }

    /**
     * Every group body passes 44 as typeu and reuses the caller's fingerprint.
     * qos is false only for type 97, as chosen at the end of doInBackground.
     */
    private static int sendGroupMessageBody(Context ctx, MsgBody4Group msgBody, boolean qos, String fp) {
        // The whole body, including quote meta, vt and the possibly encrypted m field, is
        // serialized as JSON. The int result of the transport call becomes doInBackground's return
        // value.
        return sendGroupPayload(ctx, new Gson().toJson(msgBody), qos, fp, UserProtocalsType.MT44_OF_GROUP$CHAT$MSG_A$TO$SERVER);
    }

    /**
     * Shared send path for every public method. It returns silently, without ever calling
     * chatListener, when the text is null or empty, or when the group is not the world channel and
     * has no cached GroupEntity; callers get no failure signal in those cases.
     */
    private static void sendGroupMessage(Activity context, String group_id, int type, String text_message, List<String> at_list, String fp, QuoteMeta quoteMeta, Observer chatListener) {
        if (text_message == null || text_message.length() <= 0) {
            return;
        }
        
        // Looked up on the calling thread and captured by the task. The alarm code later calls
        // getG_name on it, but that code only runs for non-world groups, where the check below
        // guarantees it is non-null.
        GroupEntity groupEntity = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(group_id);
        // 如果不是世界频道，也没有群组信息，则不允许发送
        if (!GroupEntity.isWorldChat(group_id) && groupEntity == null)
            return;
        
        new AsyncTask() {
            // Holds the wrapper Observer passed to execute. It is set in doInBackground and read
            // in onPostExecute, which AsyncTask runs afterwards.
            private Observer callback = null;

            @Override
            protected Integer doInBackground(Object... params) {
                // execute always passes a one-element array, so its first element, the wrapper,
                // becomes the callback even when it is null.
                if (params != null)
                    callback = (Observer) params[0];

                // Fields set below override what the builder produced, so quote, expiry and
                // encryption must all come after this call.
                MsgBody4Group msgBody4Group = buildGroupMsgBody(context, fp, type, group_id, text_message, at_list);
                msgBody4Group.setQuoteMeta(quoteMeta);

                // The group's own auto-clear setting wins. Only when it is absent is the per-user
                // settings table read, keyed by local uid and group id. Any exception there leaves
                // the value null, which falls through to the long default below.
                Integer chat_message_auto_clear_time = groupEntity != null ? groupEntity.getAutoClearMessageTime() : null;
                if (chat_message_auto_clear_time == null) {
                    try {
                        AutoClearSettingsTable dao = AutoClearSettingsTable.getInstance(context);
                        dao.open();
                        chat_message_auto_clear_time = dao.getTimeRange(MyApplication.getInstance().getIMClientManager().getLocalUserInfo().getUser_uid(), group_id);
                        dao.close();
                    } catch (Exception e) {
                        Log.w(TAG, "查询自动销毁时间失败", e);
                        chat_message_auto_clear_time = null;
                    }
                }
                long now_timestamp = System.currentTimeMillis();
                // A positive auto-clear time gives an expiry that WidgetUtils computes from now.
                // Zero, a negative value or null gives about a hundred years ahead: 100 × 365 × 24
                // × 60 × 60 × 1000 = 3,153,600,000,000 ms added to now. The 100L keeps this in
                // long arithmetic, because the product is far beyond the int range.
                msgBody4Group.setVt (chat_message_auto_clear_time != null && chat_message_auto_clear_time > 0 ? WidgetUtils.getExpireTimestamp(now_timestamp, chat_message_auto_clear_time) : (now_timestamp + 100L * 365 * 24 * 60 * 60 * 1000));
                
                // ============ 群消息加密 ============
                if (type != MsgType.TYPE_TYPING) {
                    // 获取群公钥（优先从缓存，其次从 SQLite）
                    String groupPublicKey = null;
                    
                    // Read again here on the background thread so that a key cached into the
                    // entity by an earlier send is found. A miss falls through to SQLite.
                    GroupEntity cachedEntity = MyApplication.getInstance().getIMClientManager().getGroupsProvider().getGroupInfoByGid(group_id);
                    if (cachedEntity != null && cachedEntity.getPublicKey() != null) {
                        groupPublicKey = cachedEntity.getPublicKey();
                        Log.d(TAG, "✅ 从内存获取群公钥: " + group_id);
                    } else {
                        try {
                            GroupDao groupDao = GroupDao.getInstance(context);
                            groupDao.open();
                            groupPublicKey = groupDao.getPublicKey(
                                MyApplication.getInstance().getIMClientManager().getLocalUserInfo().getUser_uid(),
                                group_id
                            );
                            groupDao.close();
                            
                            if (groupPublicKey != null) {
                                if (cachedEntity != null) {
                                    // Writes the key back into the shared cached entity so the
                                    // next send skips the database read. A key found for a group
                                    // without a cached entity is used once and not stored.
                                    cachedEntity.setPublicKey(groupPublicKey);
                                }
                                Log.d(TAG, "✅ 从数据库获取群公钥: " + group_id);
                            }
                        } catch (Exception e) {
                            // A database failure leaves the key null, so the message still goes
                            // out, unencrypted, rather than being dropped.
                            Log.e(TAG, "查询群公钥失败", e);
                        }
                    }
                    
                    // 如果有公钥，加密消息
                    if (groupPublicKey != null) {
                        try {
                            String encrypted = RSAEncryptionHelper.encryptMessage(text_message, groupPublicKey);
                            if (encrypted != null) {
                                // The ciphertext replaces m and s is blanked, so the sent body
                                // keeps no plaintext copy in either field.
                                msgBody4Group.setM(encrypted);
                                msgBody4Group.setS("");
                                Log.d(TAG, "✅ 群消息已加密，m长度: " + encrypted.length() + ", s=空字符串");
                            } else {
                                Log.w(TAG, "⚠️ 群消息加密失败，取消发送");
                                // Returning -1 makes handleResult take the failure branch: nothing
                                // is sent, the listener is not called and no alarm is written.
                                return -1;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "❌ 群消息加密异常，取消发送", e);
                            return -1;
                        }
                    } else {
                        Log.d(TAG, "ℹ️ 群消息不加密（群公钥为空）");
                        // Without a key the text stays in the body as built, and s is still
                        // cleared.
                        msgBody4Group.setS("");
                    }
                }
                // ============ 群消息加密结束 ============
                
                return type == MsgType.TYPE_TYPING ? sendGroupMessageBody(context, msgBody4Group, false, fp) : sendGroupMessageBody(context, msgBody4Group, true, fp);
            }

            // Runs on the UI thread. Only a result of 0 counts as success; any other code,
            // including the -1 from a failed encryption, is only logged.
            protected void handleResult(Integer code) {
                if (code == 0) {
                    // The listener fires before any alarm handling, so the UI has already been
                    // updated if a later alarm step throws.
                    if (callback != null) {
                        callback.update(null, null);
                    }
                    
                    // The world channel never gets alarm entries. Read receipts, conversation
                    // deletions and typing or plain commands never touch the alarm list either.
                    if (!GroupEntity.isWorldChat(group_id))
                        if (type != MsgType.TYPE_READ
                                && type != MsgType.TYPE_DEL_CONVERSATION
                                && type != MsgType.TYPE_TYPING){
                            // Deletion types, with 100 used by both multi-delete and revoke. The
                            // group's alarm is rewritten only when the message it points at is
                            // among the fingerprints being removed; other deletions leave it as is.
                            if(type == MsgType.TM_TYPE_MULTI_DELETION || type == MsgType.TYPE_REVOKE || type == MsgType.TM_TYPE_MULTI_DELETIONS) {
                                // Fetches the group's current alarm; its protocal field holds the
                                // fingerprint of the message it shows.
                                AlarmMessageDto alarmMessageDto = MyApplication.getInstance().getIMClientManager().getAlarmsManager().getAlarm(AlarmsProvider.TYPE_GROUP, group_id);

                                try {
                                    // 批量删除
                                    MultiMessagesDelMeta multiMessagesDelMeta = MultiMessagesDelMeta.fromJSON (text_message);
                                    if (multiMessagesDelMeta != null && multiMessagesDelMeta.getFpsForMessages() != null) {
                                        String[] fps = multiMessagesDelMeta.getFpsArray();
                                        if (fps.length > 0) {
                                            if (alarmMessageDto != null && alarmMessageDto.getProtocal() != null && Arrays.asList(fps).contains(alarmMessageDto.getProtocal())) {
                                                // Rewrites the entry with the deletion type and
                                                // payload but keeps the alarm's existing
                                                // fingerprint, so it still points at the same
                                                // message.
                                                AlarmsProvider.addAlarm(context, type, group_id, groupEntity.getG_name(), text_message, alarmMessageDto.getProtocal());
                                            }
                                        }
                                    }
                                }catch (Exception jsonSyntaxException){
                                    // Fallback for when the payload does not parse as a
                                    // multi-delete list: it is read as a single revoke, and the
                                    // alarm is rewritten only if it shows the revoked fingerprint.
                                    RevokedMeta new_revoked_meta = MsgBodyRoot.GSON.fromJson(text_message, RevokedMeta.class);
                                    if (new_revoked_meta != null){
                                        if (alarmMessageDto != null && alarmMessageDto.getProtocal() != null && alarmMessageDto.getProtocal().equals(new_revoked_meta.getFpForMessage())) {
                                            AlarmsProvider.addAlarm(context, type, group_id, groupEntity.getG_name(), text_message, alarmMessageDto.getProtocal());
                                        }
                                    }
                                }
                            } else {
                                if (type == MsgType.TYPE_EDIT){
                                    AlarmMessageDto alarmMessageDto = MyApplication.getInstance().getIMClientManager().getAlarmsManager().getAlarm(AlarmsProvider.TYPE_GROUP, group_id);
                                    // An edit rewrites the alarm only when the edited message is
                                    // the one the alarm currently shows; edits to older messages
                                    // leave it alone.
                                    EditMessageData editMessageData = MsgBodyRoot.GSON.fromJson(text_message, EditMessageData.class);
                                    if (alarmMessageDto != null && alarmMessageDto.getProtocal() != null && editMessageData != null){
                                        if (alarmMessageDto.getProtocal().equals(editMessageData.getFpForMessage())) {
                                            AlarmsProvider.addAlarm(context, type, group_id, groupEntity.getG_name(), text_message, alarmMessageDto.getProtocal());
                                        }
                                    }
                                }else {
                                    // 表情回复指令不生成提醒
                                    if (type != MsgType.TM_TYPE_FACE_REPLY) {
                                        // Every other type puts this message's own fingerprint on
                                        // the alarm, making it the group's latest entry.
                                        AlarmsProvider.addAlarm(context, type, group_id, groupEntity.getG_name(), text_message, fp);
                                    }
                                }
                            }
                        }
                } else {
                    Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
                }
            }

            @Override
            protected void onPostExecute(Object obj) {
                // AsyncTask delivers doInBackground's Integer here as Object; the cast restores it
                // for handleResult.
                handleResult((Integer) obj);
            }
        }.execute(new Object[]{chatListener});
    }


    /**
     * Convenience for senders that never quote; it passes a null QuoteMeta.
     */
    private static void sendGroupMessageWithoutQuote(Activity context, String group_id, int type, String text_message, List<String> at_list, String fp, Observer chatListener) {
        sendGroupMessage(context, group_id, type, text_message, at_list, fp, null, chatListener);
    }

    /**
     * Every group payload goes through MessageSender with the string "0" in the slot before the
     * payload and with the caller's fingerprint, so the packet carries the same fingerprint that
     * the wrappers use for the local entity.
     */
    private static int sendGroupPayload(Context ctx, String payload, boolean qos, String fp, int typeu) {
        return MessageSender.sendWithFingerprint(ctx, "0", payload, qos, fp, typeu);
    }

    public static void sendContactCard(Activity ctx, String group_id, ContactMeta meta, Observer chatListener) {
        // The fingerprint is made before sending so the lambda below can capture it, and the local
        // entity built after success matches the sent message.
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper =  ((observable, data) -> notifyContactCardSent(ctx, group_id, meta, fp, chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TYPE_CONTACT, new Gson().toJson(meta), null, fp, chatListenerWrapper);
    }

    public static void sendGroupCommand(Activity ctx, String group_id, String commandString, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyCommandSent(chatListener, observable, data));
        // The command string goes through Gson, so it is sent as a JSON string literal: abc
        // becomes "abc", with quotes and escapes added.
        sendGroupMessage(ctx, group_id, MsgType.TM_TYPE_CLEAR_MSG, new Gson().toJson(commandString), null, fp, null, chatListenerWrapper);
    }

    /**
     * The caller supplies the fingerprint, unlike most senders here. On success the group alarm is
     * rewritten if it shows any of the listed fingerprints.
     */
    public static void sendMultiMessagesDelete(Activity ctx, String fp, String group_id, MultiMessagesDelMeta multiMessagesDelMeta, Observer chatListener) {
        Observer chatListenerWrapper = ((observable, data) -> notifyMultiDeleteSent(chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TM_TYPE_MULTI_DELETIONS, new Gson().toJson(multiMessagesDelMeta), null, fp, chatListenerWrapper);
    }

    public static void sendEditMessage(Activity ctx, String group_id, EditMessageData editMeta, Observer chatListener) {
        // 指令消息
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyEditSent(chatListener, observable, data));
        sendGroupMessage(ctx, group_id, MsgType.TYPE_EDIT, new Gson().toJson(editMeta), null, fp, null, chatListenerWrapper);
    }

    /**
     * Uses the caller's fingerprint rather than generating one. The listener only gets null, so
     * any local entity must be built by the caller.
     */
    public static void sendGroupAttachment(Activity ctx, String group_id, FileMeta fileMeta, String fp, Observer chatListener) {
        Observer chatListenerWrapper = ((observable, data) -> notifyAttachmentSent(chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TYPE_FILE, new Gson().toJson(fileMeta), null, fp, chatListenerWrapper);
    }

    public static void sendGroupVoipRecord(Activity ctx, String group_id, GroupVoipRecordMeta meta, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        // The lambda captures ctx, meta and fp so the VOIP record entity can be rebuilt after
        // success with the same fingerprint.
        Observer chatListenerWrapper = ((observable, data) -> notifyVoipRecordSent(ctx, group_id, meta, fp, chatListener, observable, data));
        sendGroupMessage(ctx, group_id, MsgType.TM_TYPE_GROUP_VOIP_RECORD, new Gson().toJson(meta), null, fp, null, chatListenerWrapper);
    }

    public static void sendGroupImage(Activity ctx, String group_id, ImageMeta imageMeta, String fp, Observer chatListener) {
        Observer chatListenerWrapper = ((observable, data) -> notifyImageSent(chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TYPE_IMAGE, new Gson().toJson(imageMeta), null, fp, chatListenerWrapper);
    }

    public static void sendGroupLocation(Activity ctx, String group_id, LocationMeta locationMeta, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyLocationSent(ctx, group_id, locationMeta, fp, chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TYPE_LOCATION, new Gson().toJson(locationMeta), null, fp, chatListenerWrapper);
    }

    public static void sendLocationSharing(Activity ctx, String group_id, LocationSharingMeta meta, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyLocationSharingSent(ctx, group_id, meta, fp, chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TM_TYPE_LOCATION_SHARE, new Gson().toJson(meta), null, fp, chatListenerWrapper);
    }

    public static void sendLocationSharingData(Activity ctx, String group_id, LocationSharingDataMeta locationMeta, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyLocationSharingDataSent(chatListener, observable, data));
        // Live sharing updates signal the listener with null only, so no chat entity is built for
        // each position update. The start and end of sharing both produce one.
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING, new Gson().toJson(locationMeta), null, fp, chatListenerWrapper);
    }

    public static void sendLocationSharingEnd(Activity ctx, String group_id, LocationSharingEndMeta locationMeta, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyLocationSharingEndSent(ctx, group_id, locationMeta, fp, chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TM_TYPE_LOCATION_SHARE_END, new Gson().toJson(locationMeta), null, fp, chatListenerWrapper);
    }

    public static void sendGroupLottie(Activity ctx, String group_id, LottieMeta lottieMeta, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyLottieSent(lottieMeta, fp, chatListener, ctx, group_id, observable, data));
        sendGroupMessage(ctx, group_id, MsgType.TYPE_LOTTIE, new Gson().toJson(lottieMeta), null, fp, null, chatListenerWrapper);
    }

    /**
     * Returns quietly on an empty fingerprint or a null meta. The stored entity is re-registered
     * with the group messages provider before the send, and the original fingerprint is reused so
     * the retry matches the existing entry.
     */
    public static void resendGroupLottie(Activity ctx, String group_id, LottieMeta lottieMeta, String fp, Message entity, Observer chatListener) {
        if (TextUtils.isEmpty(fp) || lottieMeta == null) {
            return;
        }
        MyApplication.getInstance().getIMClientManager().getGroupMessagesProvider().reRegisterGhost(entity);
        Observer chatListenerWrapper = ((observable, data) -> notifyLottieResent(chatListener, observable, data));
        sendGroupMessage(ctx, group_id, MsgType.TYPE_LOTTIE, new Gson().toJson(lottieMeta), null, fp, null, chatListenerWrapper);
    }

    /**
     * The voice payload is sent as given, not serialized with Gson, so the caller must pass the
     * final string.
     */
    public static void sendVoice(Activity ctx, String group_id, String text_message, String fp, Observer chatListener) {
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TYPE_VOICE, text_message, null, fp, (observable, data) -> notifyVoiceSent(chatListener, observable, data));
    }

    /**
     * The wrapper captures the text, fingerprint and quote so the entity built after success
     * matches exactly what was sent.
     */
    public static void sendGroupText(Activity ctx, String group_id, String text_message, List<String> atList, QuoteMeta quoteMeta, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyTextSent(text_message, fp, quoteMeta, chatListener, ctx, group_id, observable, data));
        sendGroupMessage(ctx, group_id, MsgType.TYPE_TEXT, text_message, atList, fp, quoteMeta, chatListenerWrapper);
    }


    /**
     * Needs the original fingerprint. Re-registration happens here only when the quote object
     * itself is a Message, and the listener receives null rather than a new entity.
     */
    public static void resendGroupText(Activity ctx, String group_id, String text_message, List<String> at_list, QuoteMeta quoteMeta, String fp, Observer chatListener) {
        if (TextUtils.isEmpty(fp)) {
            return;
        }

        if (quoteMeta instanceof Message) {
            MyApplication.getInstance().getIMClientManager().getGroupMessagesProvider().reRegisterGhost((Message) quoteMeta);
        }

        Observer chatListenerWrapper = ((observable, data) -> notifyQuotedTextResent(chatListener, observable, data));
        sendGroupMessage(ctx, group_id, MsgType.TYPE_TEXT, text_message, at_list, fp, quoteMeta, chatListenerWrapper);
    }

    /**
     * Face replies are encrypted and sent like other messages but never create an alarm entry.
     */
    public static void sendReplayFace(Activity ctx, String group_id, ReplayFaceData replayFaceData, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyReplayFaceSent(chatListener, observable, data));
        sendGroupMessage(ctx, group_id, MsgType.TM_TYPE_FACE_REPLY, new Gson().toJson(replayFaceData), null, fp, null, chatListenerWrapper);
    }

    /**
     * Read receipts are encrypted and sent with QoS, but they skip the alarm list after success.
     */
    public static void sendReadReceipt(Activity context, String group_id, ReadMessageData readMessageData, Observer chatListener) {
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyReadSent(chatListener, observable, data));
        sendGroupMessage(context, group_id, MsgType.TYPE_READ, new Gson().toJson(readMessageData), null, fp, null, chatListenerWrapper);
    }

    /**
     * revokedMeta must be non-null because its fingerprint is read at once. The revoke goes out as
     * a multi-deletion list holding one fingerprint, so the alarm code handles it like a batch
     * delete.
     */
    public static void sendRevokeMessage(Activity context, String fp, String group_id, RevokedMeta revokedMeta, Observer chatListener) {
        Observer chatListenerWrapper = ((observable, data) -> notifyRevokeSent(chatListener, observable, data));
        MultiMessagesDelMeta multiMessagesDelMeta = new MultiMessagesDelMeta(revokedMeta.getFpForMessage());
        sendGroupMessageWithoutQuote(context, group_id, MsgType.TM_TYPE_MULTI_DELETIONS, new Gson().toJson(multiMessagesDelMeta), null, fp, chatListenerWrapper);
    }

    public static void sendGroupShortVideo(Activity ctx, String group_id, FileMeta fileMeta, String fp, Observer chatListener) {
        Observer chatListenerWrapper = ((observable, data) -> notifyShortVideoSent(chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TYPE_SHORTVIDEO, new Gson().toJson(fileMeta), null, fp, chatListenerWrapper);
    }

    /**
     * Same guards and re-registration as resendGroupLottie: a null fileMeta or an empty
     * fingerprint sends nothing.
     */
    public static void resendGroupShortVideo(Activity ctx, String group_id, FileMeta fileMeta, String fp, Message entity, Observer chatListener) {
        if (TextUtils.isEmpty(fp) || fileMeta == null) {
            return;
        }
        MyApplication.getInstance().getIMClientManager().getGroupMessagesProvider().reRegisterGhost(entity);
        Observer chatListenerWrapper = ((observable, data) -> notifyShortVideoResent(chatListener, observable, data));
        sendGroupMessageWithoutQuote(ctx, group_id, MsgType.TYPE_SHORTVIDEO, new Gson().toJson(fileMeta), null, fp, chatListenerWrapper);
    }

    // 此类型的消息不加密，发送成功后也不生成提醒
    public static void sendGroupPlainCommand(Activity context, String group_id, String text_message, Observer chatListener) {
        // Uses the typing type, which also means the send goes out without QoS. The text is
        // JSON-quoted by Gson, as in sendGroupCommand.
        String fp = Protocal.genFingerPrint();
        Observer chatListenerWrapper = ((observable, data) -> notifyPlainCommandSent(chatListener, observable, data));
        sendGroupMessage(context, group_id, MsgType.TYPE_TYPING, new Gson().toJson(text_message), null, fp, null, chatListenerWrapper);
    }

    /**
     * Like the other null notifiers, this tells the caller only that the send returned 0.
     */
    private static void notifyPlainCommandSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }

    private static void notifyVoiceSent(Observer chatListener, Observable observable, Object data) {
        if (chatListener != null) {
            chatListener.update(null, null);
        }
    }
}
