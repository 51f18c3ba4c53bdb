/*
 * Routes each incoming one-to-one chat payload by its numeric message type. Control types such as
 * deletions, revocations, history clears, edits, read receipts, conversation deletion, typing,
 * friend removal and face replies update stored state and usually return early. Other types are
 * saved as chat messages and reflected in the session list with unread count, sound and
 * notification. parseIncomingMessage unwraps the JSON envelope, reads the expiry and tries RSA
 * decryption before passing plaintext to dispatchTypedMessage. Forwarded messages use two
 * per-thread values, set by startForwardState and setForwardIndex, read by saveForwardedMessage
 * and removed by clearForwardState.
 */
package app.chat.forward;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceReplyRecord;
import com.selsatec.chat.logic.chat_root.model.AutoClearMessageData;
import com.selsatec.chat.logic.chat_root.model.DelConversationData;
import com.selsatec.chat.logic.chat_root.model.DelFriendData;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.LocationSharingEndMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.NotificationHelper2;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selsatec.chat.utils.SoundPlayer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import app.alarm.AlarmMessageDto;

import chat.ui.RevokeManager;

import app.account.AccountService;

import app.chat.group2.LiveLocationSharing;

import app.chat.friend.DeleteFriendTask;

import app.session.ImSessionManager;

/**
 * 消息协议/消息分发器
 * 接收协议、根据不同协议类型做不同的事
 */
public abstract class MessageDispatcher {
    private static final String TAG = MessageDispatcher.class.getSimpleName();

    // 用于非Handler场景的转发时间戳传递
    private static final ThreadLocal<Long> forwardTimestamp = new ThreadLocal<>();
    /**
     * Per-thread position of the message now being forwarded, used with the per-thread base time
     * above it. startForwardState sets it to -1, which saveForwardedMessage treats as "no position
     * yet".
     */
    private static final ThreadLocal<Integer> forwardIndex = new ThreadLocal<>();

    /**
     * Dispatches an already typed body with isBackFill fixed to false, so a system notice arriving
     * here always adds to the unread count.
     */
    public static void dispatchMessage(Context ctx, String fromUserId, UserEntity from
            , String messageBody, long originalTimestamp, boolean isCurrentDialogue
            , boolean isForeground, int msgType, QuoteMeta quoteMeta, Long expirationTime, long nowTimeEst)
    {
        dispatchTypedMessage(ctx, fromUserId, from, messageBody, originalTimestamp
            , isCurrentDialogue, isForeground, msgType, quoteMeta, expirationTime
            , nowTimeEst, false);
    }

    /**
     * Control types are handled in the if-chain and return before anything is saved. The
     * auto-clear setting and location-share-end types fall out of the chain and are also saved and
     * shown as ordinary messages. Here fromUserId is the message fingerprint: it is stored through
     * setFingerPrintOfProtocal and passed to updateSession.
     */
    public static void dispatchTypedMessage(Context ctx, String fromUserId, UserEntity from
            , String messageBody, long originalTimestamp, boolean isCurrentDialogue
            , boolean isForeground, int msgType, QuoteMeta quoteMeta, Long expirationTime
            , long nowTimeEst, boolean isBackFill)
    {
        // Captured once and reused below, though several branches fetch the same manager again
        // through MyApplication.
        ImSessionManager imSessionManager = MyApplication.getInstance().getImSessionManager();

        //  处理多选消息删除的指令
        if(msgType == MsgType.TM_TYPE_MULTI_DELETIONS){
            Log.i(TAG
                    , "【这是多选删除指令，马上处理删除逻辑】 ==> msgType="+msgType+"，fingerPrint = "
                    +fromUserId+"，messageContent="+messageBody);

            // 解析之
            MultiMessagesDelMeta payload = null;
            try{
                payload = MultiMessagesDelMeta.fromJSON(messageBody);
                if(payload != null && (payload.getFpsForMessages() != null)){
                    // The payload is parsed before the count is taken; a parse failure or a null
                    // list of fingerprints skips all deletions.
                    String[] fpsAR = payload.getFpsArray();

                    //  最多只处理其中的10条
                    int fpCount = Math.min(fpsAR.length, 10);

                    // Deletions run only when the sessions provider exists. Each fingerprint is
                    // trimmed first, and entries that are blank after trimming are skipped.
                    if(MyApplication.getInstance().getImSessionManager().getSessionsProvider() != null){
                        for(int i = 0; i<fpCount; i++){
                            String fps = fpsAR[i].trim();
                            if(!fps.isEmpty()){
                                // Chat type 0 is the one-to-one chat, as in the saveSetting call
                                // below. The sender's uid and display name identify whose
                                // conversation the deleted messages belong to.
                                AlarmsProvider.deleteMessageByFingerPrint(
                                        ctx
                                        , 0
                                        , fps
                                        //--- 发来此消息的人
                                        , from.getUser_uid()
                                        , from.getNickNameWithRemark()
                                        , null
                                        , 100);
                            }
                        }
                    }
                }

            }
            catch(Exception e){
                // Any failure is logged and swallowed, including one caused by a null sender, so
                // one bad instruction does not stop the caller.
                Log.w(TAG, "处理多选删除指令失败", e);
            }
            // Returning here keeps the deletion instruction itself out of history and the session
            // list.
            return;

            // end--多选消息删除
        }
        //  消息撤回通知
        else if (msgType == MsgType.TM_TYPE_MULTI_DELETION
                || msgType == MsgType.TYPE_REVOKE) {
            Log.i(TAG
                    , "【这是消息撤回指令（兼容旧格式），马上处理删除逻辑】 ==> msgType="
                            + msgType + "，fingerPrint = "
                            + fromUserId + "，messageContent=" + messageBody);

            // Handles both the newer list format and the older single-message format under one
            // outer catch, which logs and drops the instruction if both parses fail.
            try {
                MultiMessagesDelMeta payload = null;
                String[] fpsAR = null;

                // 先按照多消息删除的格式解析，解析异常时再按单条撤回格式解析
                try {
                    payload = MultiMessagesDelMeta.fromJSON(messageBody);
                    if(payload != null && (payload.getFpsForMessages() != null)){
                        fpsAR = payload.getFpsArray();
                    }
                } catch (Exception e) {
                    RevokedMeta revokedPayload = MsgBodyRoot.GSON.fromJson(messageBody, RevokedMeta.class);
                    if (revokedPayload != null && revokedPayload.getFpForMessage() != null) {
                        fpsAR = new String[1];
                        fpsAR[0] = revokedPayload.getFpForMessage();
                    }
                }

                if(fpsAR != null && fpsAR.length > 0) {
                    // Only the multi-deletion type is handed to RevokeManager with the raw body;
                    // TYPE_REVOKE goes straight to local deletion.
                    if (msgType == MsgType.TM_TYPE_MULTI_DELETION) {
                        RevokeManager.handleRevokedMessage(0, fromUserId, from.getUser_uid(), messageBody);
                    }

                    // Same limit of 10 fingerprints as the multi-delete branch above.
                    int fpCount = Math.min(fpsAR.length, 10);

                    if(MyApplication.getInstance().getImSessionManager().getSessionsProvider() != null){
                        for(int i = 0; i<fpCount; i++){
                            String fps = fpsAR[i].trim();
                            if(!fps.isEmpty()){
                                AlarmsProvider.deleteMessageByFingerPrint(
                                        ctx
                                        , 0
                                        , fps
                                        //--- 发来此消息的人
                                        , from.getUser_uid()
                                        , from.getNickNameWithRemark()
                                        , null
                                        , 100);
                            }
                        }
                    }
                }

            }
            catch(Exception e){
                Log.w(TAG, "处理撤回指令失败", e);
            }
            return;

            // end--撤回消息
        }
        // 对话状态通知
        else if (msgType == MsgType.TM_TYPE_CLEAR_MSG) {
            // The peer has cleared the dialog. Stored messages are updated at the server time
            // nowTimeEst, and failures here are logged so the session update below still runs.
            try {
                if(MyApplication.getInstance().getImSessionManager().getSessionsProvider() != null) {
                    AlarmsProvider.applyDialogStatus(ctx,0,from.getUser_uid(),nowTimeEst,true,true);
                }
            }catch (Exception e){
                Log.w(TAG,e);
            }
            // Resets the session preview to an empty string with zero unread, keyed by this
            // message's fingerprint. refreshSession then refreshes that friend session.
            imSessionManager.getSessionsProvider().updateSession(ctx, from.getUser_uid(), from.getNickNameWithRemark(), "", originalTimestamp,
                    0, AlarmsProvider.TYPE_FRIEND, fromUserId);
            imSessionManager.getSessionsProvider().refreshSession(AlarmsProvider.TYPE_FRIEND, from.getUser_uid(), 0, true);
            return;
        }
        // 好友（一对一）消息编辑
        else if (msgType == MsgType.TYPE_EDIT) {
            Log.d(TAG, "🔍 好友编辑消息 - 解密后的 messageContent: " + messageBody);
            // The decrypted body carries the target message fingerprint and its new text.
            EditMessageData editMessageData = MsgBodyRoot.GSON.fromJson(messageBody, EditMessageData.class);
            Log.d(TAG, "🔍 好友编辑消息 - editedContent: " + editMessageData.getEditedContent() + ", fpForMessage: " + editMessageData.getFpForMessage());
            
            // The stored message text is replaced only when the sessions provider exists. Errors
            // are logged and do not stop the session check below.
            try {
                if(MyApplication.getInstance().getImSessionManager().getSessionsProvider() != null) {
                    AlarmsProvider.applyEditedMessage(ctx,0,from.getUser_uid(),editMessageData.getFpForMessage(), editMessageData.getEditedContent(),true,true);
                    Log.d(TAG, "✅ 好友编辑消息已处理: " + editMessageData.getFpForMessage());
                }
            }catch (Exception e){
                Log.e(TAG, "❌ 好友编辑消息处理失败", e);
            }
            String editedContent = editMessageData.getEditedContent();
            AlarmMessageDto alarmMessageDto = MyApplication.getInstance().getImSessionManager().getSessionsProvider().getSession(AlarmsProvider.TYPE_FRIEND, from.getUser_uid());
            editMessageData = MsgBodyRoot.GSON.fromJson(messageBody, EditMessageData.class);
            //替换内存内最后一条消息以更新界面
            if (alarmMessageDto != null && alarmMessageDto.getFingerPrint().equals(editMessageData.getFpForMessage())) {
                imSessionManager.getSessionsProvider().updateSession(ctx, from.getUser_uid(), from.getNickNameWithRemark(), editedContent, originalTimestamp,
                        0, AlarmsProvider.TYPE_FRIEND, alarmMessageDto.getFingerPrint());
            }
            return;
        }
        // 已读通知
        else if (msgType == MsgType.TYPE_READ) {
            // The receipt carries its own chat type and a read timestamp. Messages with this peer
            // are marked read up to that time.
            ReadMessageData messageData = MsgBodyRoot.GSON.fromJson(messageBody, ReadMessageData.class);
            try {
                if(MyApplication.getInstance().getImSessionManager().getSessionsProvider() != null) {
                    AlarmsProvider.markMessagesRead(ctx, messageData.getChatType(), from.getUser_uid(), messageData.getReadTimeStamp(), true, true);
                }
            }catch (Exception e){
                Log.w(TAG,e);
            }
            return;
        }
        // 删除会话通知
        else if (msgType == MsgType.TYPE_DEL_CONVERSATION) {
            // Deletion is driven by the payload together with the sender's uid. Nothing else is
            // updated here.
            DelConversationData delConversationData = MsgBodyRoot.GSON.fromJson(messageBody, DelConversationData.class);
            AlarmsProvider.deleteConversation(ctx, delConversationData, from.getUser_uid());
            return;
        }
        // 对方正在输入
        else if (msgType == MsgType.TYPE_TYPING) {
            // Only raises the typing flag for this sender. Typing payloads are also exempt from
            // decryption in parseIncomingMessage.
            UserEntity.notifyTypingStatus(from.getUser_uid(), true);
            return;
            // 阅后即焚设置
        } else if (msgType == MsgType.TM_TYPE_AUTO_CLEAR_MSG) {
            AutoClearMessageData autoClearSetData = MsgBodyRoot.GSON.fromJson(messageBody, AutoClearMessageData.class);
            // The range comes from the payload, and its expiry time is computed from the server
            // time nowTimeEst. The setting is stored under the local user and the peer, so later
            // incoming and forwarded messages with this peer pick it up.
            int clearTime = autoClearSetData.getAutoClearRange();
            // 获取当前用户
            String currentUserId = MyApplication.getInstance().getImSessionManager().getLocalUserInfo().getUser_uid();
            
            // 保存阅后即焚设置到本地数据库
            AutoClearSettingsTable autoClearTable = AutoClearSettingsTable.getInstance(ctx);
            // 计算过期时间戳
            long expiryTimestamp = WidgetUtils.calcExpireTime(nowTimeEst, clearTime);
            try {
                // The table is opened here and always closed in finally, even when saving fails.
                // After this the branch does not return, so the setting notice is also saved as a
                // chat message, without the expiry step.
                autoClearTable.openDatabase();
                
                // 保存设置到本地
                autoClearTable.saveSetting(
                    currentUserId,
                    from.getUser_uid(),
                    0, // 单聊
                    clearTime,
                    nowTimeEst, // 设置时间为当前时间
                    expiryTimestamp
                );
            } catch (Exception e) {
                Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
            } finally {
                try {
                    if (autoClearTable != null) {
                        autoClearTable.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "关闭数据库连接失败", e);
                }
            }
        }
        // 对方删除好友通知
        else if (msgType == MsgType.TYPE_DEL_FRIEND) {
            DelFriendData delFriendData = MsgBodyRoot.GSON.fromJson(messageBody, DelFriendData.class);
            String friendId = delFriendData.getFriendId();
            delFriendData.getDelTimeStamp();
            // Acts only when the removed friend is the local user. The sender's cached friend info
            // is then deleted locally and that friend's session status is refreshed.
            if (friendId.equals(MyApplication.getInstance().getImSessionManager().getLocalUserInfo().getUser_uid())) {
                UserEntity[] delFriendEntity = {MyApplication.getInstance().getImSessionManager().getFriendsProvider().getFriendInfo(from.getUser_uid())};
                DeleteFriendTask deleteFriendTask = new DeleteFriendTask(ctx);
                deleteFriendTask.deleteFriends(delFriendEntity);
                // Finds the session's status index so the refresh below targets that entry.
                int alarmIndex = MyApplication.getInstance().getImSessionManager().getSessionsProvider().getSessionStatus(AlarmsProvider.TYPE_FRIEND, from.getUser_uid());
                //再重新刷新一下，让状态及时更新
                MyApplication.getInstance().getImSessionManager().getSessionsProvider().refreshSessionStatus(ctx, alarmIndex, true);
            }
            return;
        }
        // 处理表情快捷回复
        else if(msgType == MsgType.TM_TYPE_FACE_REPLY) {
            try {
                // A body that parses to null is logged and dropped; any other failure is caught by
                // the outer handler.
                ReplayFaceData replyFaceData = MsgBodyRoot.GSON.fromJson(messageBody, ReplayFaceData.class);
                if (replyFaceData == null) {
                    Log.w(TAG, "invalid face reply data");
                    return;
                }
                String fpForMsg = replyFaceData.getFpForMessage();
                // In a one-to-one chat the conversation key and the reacting user are both the
                // sender, so the two uids are the same.
                String chatting_f_user_uid = from.getUser_uid();
                String from_user_uid = from.getUser_uid();
                String faceName = replyFaceData.getFaceName();

                // The reaction is timestamped with the server time, not the message's original
                // time.
                FaceReplyRecord record = new FaceReplyRecord(nowTimeEst, faceName);

                UnifiedChatHistoryTable ucTable = null;
                try {
                    // 获取数据库表对象
                    ucTable = UnifiedChatHistoryTable.newInstance(MyApplication.getInstance());
                    // The history table is opened per call and closed in finally. The stored
                    // reply, the in-memory reply map for open chat screens and the message
                    // provider are then updated in that order.
                    ucTable.openDatabase();
                    // 更新数据库表的字段值
                    ucTable.updatePrivateFaceReply(fpForMsg, chatting_f_user_uid, record);
                    
                    // 更新ViewHolder显示
                    AbstractChattingActivity.updateFaceReplyMap(0
                            , fpForMsg, from_user_uid, chatting_f_user_uid
                            , faceName, record);

                    // Passes the sender and the target fingerprint to the message provider after
                    // the reply has been stored.
                    imSessionManager.getMessagesProvider().updateFingerPrint(from_user_uid, fpForMsg);
                } catch (Exception e) {
                    Log.e(TAG, "saveAutoClearSetting 数据库操作失败", e);
                } finally {
                    try {
                        if (ucTable != null) {
                            ucTable.close();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "关闭数据库连接失败", e);
                    }
                }
            }catch (Exception e){
                Log.e(TAG, "handle received face reply failed", e);
            }
            return;
        }
        // 处理位置共享结束通知
        else if(msgType == MsgType.TM_TYPE_LOCATION_SHARE_END) {
            // Marks the shared-location invite for that group id as ended only when an id is
            // present. Like the auto-clear branch, this falls through and is saved as a message.
            LocationSharingEndMeta meta = LocationSharingEndMeta.fromJSON(messageBody);
            if (meta != null && !TextUtils.isEmpty(meta.getGid())) {
                LiveLocationSharing.markInviteEnded(meta.getGid());
            }
        }

        // Falls back to the server time when the sender's time is missing: originalTimestamp 0
        // with nowTimeEst 1700 becomes 1700.
        if (originalTimestamp <= 0 && nowTimeEst > 0){
            originalTimestamp = nowTimeEst;
        }
        //2.保存消息到数据库
        Message message = null;
        // Builds the stored message from the sender, body, time and type. The fingerprint and
        // quote data are attached before it is saved.
        if (from != null) {
            message = MessageExt.prepareChatMessageData_incoming(from.getUser_uid()
                    , from.getNickNameWithRemark()
                    ,messageBody, ctx
                    , originalTimestamp, msgType);
            //设置指纹
            message.setFingerPrintOfProtocal(fromUserId);

            // 引用消息记录
            message.setQuoteMeta(quoteMeta);
            //根据阅后即焚时间添加过期时间
            if (msgType != MsgType.TM_TYPE_AUTO_CLEAR_MSG){
                long expireTime = 0;
                // A positive expiry carried by the message wins. Otherwise the per-peer auto-clear
                // range is looked up, and a range of 0 leaves the message without an expiry time.
                if (expirationTime != null && expirationTime > 0) {
                    expireTime = expirationTime;
                    message.setExpireTime(expireTime);
                } else {
                    // 获取当前用户
                    String currentUserId = MyApplication.getInstance().getImSessionManager().getLocalUserInfo().getUser_uid();
                    
                    // 如果消息本身没有过期时间，但有保存的阅后即焚设置，则使用设置的定时
                    AutoClearSettingsTable autoClearTable = AutoClearSettingsTable.getInstance(ctx);
                    int clearTime = autoClearTable.getAutoClearRange(currentUserId, from.getUser_uid());
                    if (clearTime > 0) {
                        expireTime = WidgetUtils.calcExpireTime(nowTimeEst, clearTime);
                    }
                    if (expireTime > 0){
                        message.setExpireTime(expireTime);
                    }
                }
            }
            // Saves under the sender's uid, which is the conversation key for one-to-one chats.
            imSessionManager.getMessagesProvider().saveMessage(ctx, from.getUser_uid(), message);
        }

        // 播放消息提示声音
        if (isCurrentDialogue && LoginInfoStore.isNotifyEnabled(ctx, from.getUser_uid()))
            SoundPlayer.playMessageSound(ctx);

        // 会话列表中显示的消息预览
        String msg_info_for_session = MessageExt.parseMessageContentPreview(ctx, messageBody, msgType);

        // 若为与当前正在聊天的好友发过来的消息，则不增加未拉总数，否则增加并做UI提醒
        int unreadCount = 0;
        // Unread goes up by one only when no chat screen is active or it belongs to someone else.
        // System notices arriving during backfill are excluded. A notification is shown only when
        // isForeground is set and notifications are enabled for this sender.
        if (imSessionManager.getCurrentChattingUid() == null
                || !imSessionManager.getCurrentChattingUid().equals(from.getUser_uid())) {
            // 💡 系统通知消息补库时，不在这里累加未读数
            if (msgType == MsgType.TYPE_SYSTEAM$INFO && isBackFill) {
                Log.d(TAG, "补库时的系统通知消息，不累加未读数，延迟处理: friendUid=" + from.getUser_uid() + ", msgType=" + msgType);
                // 不增加 unreadCount
            } else {
                unreadCount += 1;
            }
            // 通知栏提醒
            if (isForeground && LoginInfoStore.isNotifyEnabled(ctx, from.getUser_uid())){
                NotificationHelper2.showTextChatMessageNotification(ctx, from.getUser_uid()
                        , from.getNickNameWithRemark(), msg_info_for_session);
            }
        }

        // Senders missing from the friend list are recorded as guests in the session list.
        int relationStatus = AlarmsProvider.TYPE_FRIEND;
        //发送方不是好友
        if (!imSessionManager.getFriendsProvider().isFriend(from.getUser_uid())) {
            relationStatus = AlarmsProvider.TYPE_GUEST;
        }
        // Passes 0 or 1 as the unread value together with the preview, time and fingerprint of
        // this message.
        imSessionManager.getSessionsProvider().updateSession(ctx, from.getUser_uid()
                , from.getNickNameWithRemark(), msg_info_for_session, originalTimestamp, unreadCount, relationStatus,
                fromUserId);
    }

    /**
     * 接收消息主入口方法
     * @param ctx 上下文
     * @param fromUserId 指纹：这条消息指纹
     * @param from 消息来自于哪个用户
     * @param messageBody 服务器传输过来的消息体
     * @param originalTimestamp 接收到消息时间
     * @param isCurrentDialogue 是否在这个聊天界面并且聊天界面处于前台显示
     * @param isForeground 是否可以通知栏提醒
     * @param nowTimeEst 服务器时间
     */
    public static void receiveMessage(Context ctx, String fromUserId, UserEntity from
            , String messageBody, long originalTimestamp, boolean isCurrentDialogue
            , boolean isForeground, long nowTimeEst) {
        // Entry for live messages; isBackFill is fixed to false.
        parseIncomingMessage(ctx, fromUserId, from, messageBody, originalTimestamp
                , isCurrentDialogue, isForeground, nowTimeEst, false);
    }

    public static void parseIncomingMessage(Context ctx, String fromUserId, UserEntity from
            , String messageBody, long originalTimestamp, boolean isCurrentDialogue
            , boolean isForeground, long nowTimeEst, boolean isBackFill) {
        // 1. 解析消息体（JSON 格式）
        MsgBodyRoot msgRoot = MsgBodyRoot.parseFromSender(messageBody);
        // A body that does not parse as the JSON envelope is treated as a system notice, with no
        // quote data or expiry. The log keeps only the first 50 characters.
        if (msgRoot == null) {
            // 不是 JSON 格式，按系统通知消息处理
            Log.d(TAG, "消息体非 JSON，按系统通知处理: " + (messageBody != null && messageBody.length() > 50 ? messageBody.substring(0, 50) + "..." : messageBody));
            dispatchTypedMessage(ctx, fromUserId, from, messageBody, originalTimestamp
                    , isCurrentDialogue, isForeground, MsgType.TYPE_SYSTEAM$INFO, null
                    , null, nowTimeEst, isBackFill);
            return;
        }

        // 2. 提取阅后即焚时间
        Long expirationTime = msgRoot.getVt();

        // 3. 解密消息体（如果消息被加密）
        String decryptedContent = msgRoot.getM();
        // 判断消息是否加密
        if (msgRoot.getTy() != MsgType.TYPE_TYPING
                && decryptedContent != null && !decryptedContent.isEmpty()) {

            // Decryption is skipped for typing payloads and empty bodies. It needs local RSA keys
            // and a known sender. A null or empty result, or an exception, keeps the original
            // text, so unencrypted messages still pass through.
            UserEntity currentUser = MyApplication.getInstance().getImSessionManager().getLocalUserInfo();
            // 如果消息是加密的，尝试解密
            if (currentUser != null && currentUser.hasRSAKeys() && from != null ) {
                try {
                    String decrypted = RSAEncryptionHelper.decrypt(decryptedContent, currentUser.getPrivateKey());
                    if (decrypted != null && !decrypted.isEmpty()) {
                        decryptedContent = decrypted;
                        Log.d(TAG, "✅ 收到的消息已解密（来自: " + from.getUser_uid() + "）");
                    } else {
                        Log.w(TAG, "⚠️ 消息解密失败，使用原文（可能是未加密消息）");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ 消息解密异常，使用原文", e);
                }
            } else {
                Log.d(TAG, "ℹ️ 跳过解密（密钥不可用或好友信息为空）");
            }
        }

        // 4. 调用原有的消息处理逻辑（使用解密后的明文）
        dispatchTypedMessage(ctx, fromUserId, from, decryptedContent, originalTimestamp
                , isCurrentDialogue, isForeground, msgRoot.getTy(), msgRoot
                , expirationTime, nowTimeEst, isBackFill);
    }

    /**
     * Saves a message forwarded by the local user into the conversation uid. The message's own
     * index wins. Otherwise a non-negative per-thread index is adopted. When a base time is set,
     * the date becomes base plus index times 100 ms, so a batch keeps its order.
     */
    public static Message saveForwardedMessage(Context ctx, String uid, Message msg) {
        //获取上下文，设置不同的时间戳
        Long timesTamp = forwardTimestamp.get();
        Integer cnt = forwardIndex.get();
        int index = msg.getForwardMessageIndex();
        if (index < 0 && cnt != null && cnt >= 0) {
            index = cnt;
            msg.setForwardMessageIndex(index);
        }
        if (timesTamp != null && index >= 0) {
            // With base 1,000,000 and index 3 the date becomes 1,000,300. Index 0 keeps the base
            // time.
            timesTamp += index * 100L;
            msg.setDate(timesTamp);
            if (!msg.isForwardOutgoing()) {
                msg.setForwardOutgoing(true);
            }
        }
        //根据阅后即焚时间添加过期时间
        if (msg.getMsgType() != MsgType.TM_TYPE_AUTO_CLEAR_MSG){
            long expireTime = 0;
            // 获取当前用户
            String currentUserId = MyApplication.getInstance().getImSessionManager().getLocalUserInfo().getUser_uid();
            
            // 获取保存的阅后即焚设置
            AutoClearSettingsTable autoClearTable = AutoClearSettingsTable.getInstance(ctx);
            int clearTime = autoClearTable.getAutoClearRange(currentUserId, uid);
            if (clearTime > 0) {
                // The expiry is computed from the already adjusted date, so the date step above
                // must run first.
                expireTime = WidgetUtils.calcExpireTime(msg.getDate(), clearTime);
            }
            if (expireTime > 0){
                msg.setExpireTime(expireTime);
            }
        }
        // 保存消息
        MyApplication.getInstance().getImSessionManager().getMessagesProvider().saveMessage(ctx, uid, msg);
        // Refreshes the session entry for uid with this message's preview and date.
        showNewMessageNotification(ctx, uid, msg);
        return msg;
    }

    /**
     * Applies the per-peer expiry using datetimestamp, then saves under receiveId. The session is
     * updated under the sender's uid with timestamp 0 and unread 0. The preview is parsed from
     * msg_info_for_session, not from the message object.
     */
    public static Message finishMessageSaving(Context ctx, String receiveId, Message message, UserEntity from, String msg_info_for_session, int msgType, long datetimestamp) {

        //根据阅后即焚时间添加过期时间
        if (msgType != MsgType.TM_TYPE_AUTO_CLEAR_MSG){
            long expireTime = 0;
            // 获取当前用户
            String currentUserId = MyApplication.getInstance().getImSessionManager().getLocalUserInfo().getUser_uid();
            
            // 获取保存的阅后即焚设置
            AutoClearSettingsTable autoClearTable = AutoClearSettingsTable.getInstance(ctx);
            int clearTime = autoClearTable.getAutoClearRange(currentUserId, from.getUser_uid());
            if (clearTime > 0) {
                expireTime = WidgetUtils.calcExpireTime(datetimestamp, clearTime);
            }
            
            // 如果设置了阅后即焚时间，添加到消息中
            if (expireTime > 0){
                message.setExpireTime(expireTime);
            }
        }

        // 保存消息
        MyApplication.getInstance().getImSessionManager().getMessagesProvider().saveMessage(ctx, receiveId, message);

        String chartContent = MessageExt.parseMessageContentPreview(ctx, msg_info_for_session, msgType);
        ImSessionManager imSessionManager = MyApplication.getInstance().getImSessionManager();
        int relationStatus = AlarmsProvider.TYPE_FRIEND;
        //发送方不是好友
        if (!imSessionManager.getFriendsProvider().isFriend(from.getUser_uid())) {
            relationStatus = AlarmsProvider.TYPE_GUEST;
        }
        imSessionManager.getSessionsProvider().updateSession(ctx, from.getUser_uid(), from.getNickNameWithRemark(), chartContent, 0, 0,
                relationStatus, message.getFingerPrintOfProtocal());

        return message;
    }

    /**
     * 分发系统通知消息
     */
    public static void sendFriendSystemMessage(Context ctx
            , UserEntity to, String msg
            , long msg_unique_id, boolean isCurrentDialogue
            , boolean isForeground) {

        // Builds a system body addressed to `to` from the logged-in user, then dispatches it as if
        // received from `to`. There is no fingerprint, and msg_unique_id is used as both original
        // time and server time.
        MsgBodyRoot body = MsgBody4Friend.constructFriendSystemMsgBody(to.getUser_uid()
                , AccountService.getInstance().getLoginInfo().getLoginUserId(), msg);

        dispatchMessage(ctx, null, to
                , body.getM(), msg_unique_id
                , isCurrentDialogue, isForeground, body.getTy(), null, null, msg_unique_id);

    }


    /**
     * Removes both per-thread values. Without this, a later saveForwardedMessage on the same
     * thread would still shift dates from the old base time.
     */
    public static void clearForwardState() {
        forwardTimestamp.remove();
        forwardIndex.remove();
    }

    public static Integer getForwardIndex() {
        return forwardIndex.get();
    }

    public static Long getForwardTimestamp() {
        return forwardTimestamp.get();
    }

    /**
     * Sets the position that the next saveForwardedMessage on this thread uses for messages
     * without their own index.
     */
    public static void setForwardIndex(int position) {
        forwardIndex.set(position);
    }

    /**
     * Starts a forward batch. Index -1 means a message without its own index keeps its date until
     * setForwardIndex supplies a position.
     */
    public static void startForwardState(long baseTime) {
        forwardTimestamp.set(baseTime);
        forwardIndex.set(-1);
    }
    /**
     * Looks up the friend twice, once for the display name and once for the avatar file name. Each
     * lookup failure is logged and ignored, and an empty name falls back to the uid. The session
     * is then updated with the message's preview, date and fingerprint, zero unread and the
     * avatar.
     */
    private static void showNewMessageNotification(Context ctx, String receiveId, Message message) {
        // 获取好友昵称
        String nickname = null;
        try {
            UserEntity friend = MyApplication.getInstance().getImSessionManager().getFriendsProvider().getFriendInfo(receiveId);
            if (friend != null) {
                nickname = friend.getNickNameWithRemark();
            }
        } catch (Exception e) {
            Log.w(TAG, "获取好友昵称失败", e);
        }

        if (TextUtils.isEmpty(nickname)) {
            nickname = receiveId;
        }

        // 解析消息预览内容
        String messageContent = MessageExt.parseMessageContentPreview(ctx, message.getText(), message.getMsgType());

        // 获取好友头像文件名
        String avatarFileName = null;
        try {
            UserEntity friend = MyApplication.getInstance().getImSessionManager().getFriendsProvider().getFriendInfo(receiveId);
            if (friend != null) {
                avatarFileName = friend.getUserAvatarFileName();
            }
        } catch (Exception e) {
            Log.w(TAG, "获取好友头像失败", e);
        }

        // 检查是否是好友
        ImSessionManager imSessionManager = MyApplication.getInstance().getImSessionManager();
        int relationStatus = AlarmsProvider.TYPE_FRIEND;
        if (!imSessionManager.getFriendsProvider().isFriend(receiveId)) {
            relationStatus = AlarmsProvider.TYPE_GUEST;
        }

        // 更新会话列表
        imSessionManager.getSessionsProvider().updateSessionWithAvatar(ctx, receiveId, nickname, messageContent, message.getDate(), 0,
                relationStatus, message.getFingerPrintOfProtocal(), avatarFileName);
    }
}
