/*
 * Sends one-to-one chat messages, call-control commands and friend-request commands through the IM
 * sender, and parses server notification payloads. Most chat send methods serialise a payload to
 * JSON and pick a message type and a fingerprint. They then go through sendMessageWithType into
 * sendFriendMessage, which checks the friendship and does the rest on an AsyncTask: it fetches the
 * key, computes the expiry, optionally encrypts, and calls sendFriendMessageSecure or
 * sendFriendMessagePlain. On a 0 result the method's on*Sent callback runs, which may build and
 * save an outgoing Message and notify the caller, and then type-specific alarm handling follows.
 * Call commands, friend requests and the parse and to* helpers work synchronously and skip that
 * path.
 */
package app.chat.forward;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.DelConversationData;
import com.selsatec.chat.logic.chat_root.model.DelFriendData;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingEndMeta;
import com.selsatec.chat.logic.chat_root.model.LocationSharingMeta;
import com.selsatec.chat.logic.chat_root.model.LottieMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.FriendDao;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.chat.im.dto.UserSystemMessage;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;

import app.alarm.AlarmMessageDto;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; it is declared abstract, so it is never instantiated directly.
 */
public abstract class MessageSender {
    /**
     * Tag for most Log calls in this class; the resend paths log under their own tag and the parse
     * helpers use another.
     */
    private static final String LOG_TAG = "b0";

    /**
     * Core path shared by every chat-message method. The two observers do different jobs. observer
     * is handed to the background task and is called with (null, null) only after a 0 result.
     * submitObserver receives the raw result code in every outcome: -2 for a null or empty msg, -1
     * when the peer is not a friend or encryption fails, otherwise the IM sender's code. The
     * method returns at once; everything after the friendship check runs off the calling thread.
     */
    private static void sendFriendMessage(final Context context, int type, String to_user_uid, String msg, final String fp,
                                          final QuoteMeta quoteMeta, final Observer observer, final Observer submitObserver) {

        // An empty or null body is rejected before any lookup; the else branch at the end reports
        // it.
        if (msg != null && msg.length() > 0) {
            // 先判断是否还是好友
            UserEntity toUser = MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfoByUid(to_user_uid);
            // A null lookup means the uid is not in the local friends list. Nothing is sent, only
            // submitObserver hears about it with -1, and observer is never called.
            if (toUser == null) {
                // 说明已经不是好友关系了
                String tipText = context.getString(R.string.chat_has_been_not_lover_tips, to_user_uid);
                WidgetUtils.showToast(context, tipText, WidgetUtils.ToastType.WARN);

                if (submitObserver != null) {
                    submitObserver.update(null, -1);
                }
                return;
            }

            // The task is typed Integer so that doInBackground's return code flows straight into
            // onPostExecute. toUser, type, msg, fp and both observers are captured from the
            // enclosing call.
            AsyncTask task = new AsyncTask<Object, Integer, Integer>() {
                // Written in doInBackground and read in onPostExecute; AsyncTask runs these in
                // that order.
                private Observer resultObserver = null;

                @Override
                protected Integer doInBackground(Object... params) {
                    // params is built from the single observer passed to execute, so params[0] is
                    // that observer or null.
                    if (params != null) {
                        // 获得消息发送结果后的回调Observer
                        // 注：本值可能为 null
                        resultObserver = (Observer) params[0];
                    }

                    // The local user's RSA key state decides both the server key lookup below and
                    // whether the body gets encrypted.
                    UserEntity fromUser = MyApplication.getInstance().getCoreManager().getLocalUserInfo();

                    // 非明文消息（type != 97）时，如果当前用户有RSA密钥而好友公钥尚未获取，则先从服务端查询好友公钥
                    if (type != MsgType.TYPE_TYPING) {
                        // The friend's public key is fetched only when it would be used: the
                        // sender has keys and the cached friend entry has none. Any failure here
                        // is logged and sending goes on. In that case the key stays null, and the
                        // encryption check further down takes its no-encryption branch.
                        if (fromUser.hasRSAKeys() && toUser.getPublicKey() == null) {
                            Log.d(LOG_TAG, "好友公钥为空，发起 HTTP 查询: " + to_user_uid);
                            try {
                                // 发起 HTTP 请求（同步调用，但在异步线程中）
                                DataFromServer result = HttpRestHelper.queryUserDetail(to_user_uid);

                                // A null result or a null return value skips the update without
                                // logging.
                                if (result != null && result.getReturnValue() != null) {
                                    // The cast expects the return value to be a String. Any other
                                    // type throws ClassCastException, which the outer catch
                                    // absorbs.
                                    String jsonString = (String) result.getReturnValue();
                                    UserEntity friend = HttpRestHelper.parseUserEntity(jsonString);

                                    // Only a non-null key is cached. A reply without a key leaves
                                    // both toUser and the database unchanged, so the next send
                                    // asks the server again.
                                    if (friend != null && friend.getPublicKey() != null) {
                                        // 提取公钥并缓存
                                        toUser.setPublicKey(friend.getPublicKey());

                                        // 保存到本地数据库
                                        FriendDao friendDao = null;
                                        try {

                                            // The DAO is opened here and closed in the finally
                                            // block, so a failed insert still releases it. The
                                            // exception then lands in the outer catch.
                                            friendDao = FriendDao.getInstance(context);
                                            friendDao.open();

                                            // Writes the friend row keyed by the local and friend
                                            // uid, with the fetched profile fields and public key.
                                            friendDao.insertOrUpdateFriend(
                                                    fromUser.getUser_uid(),
                                                    to_user_uid,
                                                    friend.getUserAvatarFileName(),
                                                    friend.getWhatsUp(),
                                                    friend.getNickname(),
                                                    friend.getUser_sex(),
                                                    friend.getFriendRemark(),
                                                    0,
                                                    1,
                                                    friend.getPublicKey()
                                            );

                                            Log.d(LOG_TAG, "✅ 已从服务器获取并保存好友公钥: " + to_user_uid);
                                        } finally {
                                            if (friendDao != null) {
                                                friendDao.close();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Network, parsing and database errors are all caught here, so a
                                // failed lookup never aborts the send.
                                Log.e(LOG_TAG, "查询好友信息失败", e);
                            }
                        }
                    }

                    // 封装消息对象
                    MsgBody4Friend message = MsgBody4Friend.constructFriendChatMsgBody(fromUser.getUser_uid(), to_user_uid, msg, type);
                    // 记录被引用的消息实体(为null表示非引用类型消息)
                    message.setQuoteMeta(quoteMeta);

                    // 优先从好友对象中获取 autoClearMessageTime（如果有值）
                    Integer autoClearMessageTime = toUser.getAutoClearMessageTime();

                    // A per-friend value takes precedence. The settings table is consulted only
                    // when the friend entry carries none, and it is keyed by the local and friend
                    // uid pair.
                    if (autoClearMessageTime == null) {
                        // 如果好友对象中没有该值，则从 AutoClearSettingsTable 中获取
                        try {
                            // Any failure while reading the table leaves autoClearMessageTime
                            // null, which the expiry step treats as no auto-clear.
                            AutoClearSettingsTable autoClearSettingsTable = AutoClearSettingsTable.getInstance(context);
                            autoClearSettingsTable.open();
                            autoClearMessageTime = autoClearSettingsTable.getTimeRange(
                                    fromUser.getUser_uid(),
                                    to_user_uid
                            );
                            autoClearSettingsTable.close();
                        } catch (Exception ex) {
                            // The failure is logged at warning level and the send goes on.
                            Log.w(LOG_TAG, "查询自动销毁时间失败", ex);
                            // 不抛出异常，保持 autoClearMessageTime 为 null
                        }
                    }

                    // Expiry is measured from this moment on the background thread, not from when
                    // the caller queued the message.
                    long sendTime = System.currentTimeMillis();
                    // 计算过期时间 vt
                    long vt;
                    // Null, zero and negative settings all mean no auto-clear. Example: sendTime
                    // 1,000,000 gives vt = 1,000,000 + 3,153,600,000,000 = 3,153,601,000,000,
                    // because the 100 years use 365-day years.
                    if(autoClearMessageTime == null || autoClearMessageTime <= 0) {
                        // 销毁时间设置为 null 或 0 秒，则 vt 等于当前发送时间 + 100 年
                        long oneHundredYearsInMillis = 100L * 365 * 24 * 60 * 60 * 1000; // 100年的毫秒数
                        vt = sendTime + oneHundredYearsInMillis;
                    } else {
                        // 当存在销毁时间时，根据发送时间和销毁秒数计算过期时间
                        vt = WidgetUtils.calcExpireTime(sendTime, autoClearMessageTime);
                    }
                    // vt is set on the body before the path splits, so both the encrypted and
                    // unencrypted sends carry it.
                    message.setVt(vt);

                    // 只有在非明文消息（type != 97）且己方有密钥、对方公钥可用时才加密
                    if (type != MsgType.TYPE_TYPING && fromUser.hasRSAKeys() && toUser.getPublicKey() != null) {
                        // Both ciphertexts are required. If either comes back null or the helper
                        // throws, doInBackground returns -1. submitObserver then gets -1, observer
                        // stays silent and no alarm is created.
                        try {
                            // ✅ 双层加密

                            // 1️⃣ 用对方公钥加密明文（发给对方的版本）
                            String encryptedForReceiver = RSAEncryptionHelper.encryptMessage(
                                    msg, toUser.getPublicKey());

                            // 2️⃣ 用自己公钥加密明文（自己留档版本）
                            String encryptedForSender = RSAEncryptionHelper.encryptMessage(
                                    msg, fromUser.getPublicKey());

                            // 3️⃣ 填充到消息对象
                            if (encryptedForReceiver != null && encryptedForSender != null) {
                                // Both copies travel in one body: m is encrypted with the peer's
                                // key and s with the sender's own key.
                                message.setM(encryptedForReceiver);  // 发给对方
                                message.setS(encryptedForSender);    // 自己留档

                                Log.d(LOG_TAG, "✅ 消息已加密，m长度: " + encryptedForReceiver.length() +
                                        ", s长度: " + encryptedForSender.length());
                            } else {
                                Log.w(LOG_TAG, "⚠️ 消息加密失败，取消发送");
                                // Returning here skips the send entirely, so nothing reaches the
                                // IM layer for this fp.
                                return -1;
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "❌ 消息加密异常，取消发送", e);
                            return -1;
                        }
                    } else {
                        Log.d(LOG_TAG, "ℹ️ 不加密（消息类型: " + type + ", 密钥可用: " + fromUser.hasRSAKeys() + ", 对方公钥: " + (toUser.getPublicKey() != null) + ")");
                    }

                    // 消息发送最终还是在后台进行的
                    if(type==MsgType.TYPE_TYPING)
                        return sendFriendMessagePlain(context,toUser.getUser_uid(), message, fp);
                    else
                        return sendFriendMessageSecure(context, toUser.getUser_uid(), message, fp);
                }

                /**
                 * 消息发送结果返回后的回调处理逻辑.
                 *
                 * @param code 0表示成功，否则为错误码
                 */
                @Override
                protected void onPostExecute(Integer code) {
                    // submitObserver gets the code first, for failures as well, before any success
                    // callback or alarm work.
                    if (submitObserver != null) {
                        submitObserver.update(null, code);
                    }

                    Log.d("RC_AutoRetry", "resend onPostExecute, fp=" + fp + ", code=" + code + ", type=" + type);
                    // Only code 0 counts as success; any other value is just logged.
                    if (code == 0) {
                        // 消息发送成功后，回调通知

                        if (resultObserver != null) {
                            // This is the on*Sent lambda from the public methods. On success it
                            // may create or save the local outgoing message, and it does so before
                            // any alarm is touched.
                            resultObserver.update(null, null);
                        }

                        // 已读消息不用生成闹钟
                        if (type == MsgType.TYPE_READ) {
                            // These early returns skip alarm creation for read receipts,
                            // conversation deletion, typing data and friend deletion. The success
                            // callback above has already run for them.
                            return;
                        }

                        // 删除会话不用生成闹钟
                        if (type == MsgType.TYPE_DEL_CONVERSATION) {
                            return;
                        }

                        // 明文消息不用生成闹钟
                        if (type == MsgType.TYPE_TYPING) {
                            return;
                        }

                        // 删除好友不用生成闹钟
                        if (type == MsgType.TYPE_DEL_FRIEND) {
                            return;
                        }

                        // 删除或撤回消息：被删除的消息正是该好友闹钟对应的消息时，更新该闹钟
                        if (type == MsgType.TM_TYPE_MULTI_DELETION || type == MsgType.TYPE_REVOKE || type == MsgType.TM_TYPE_MULTI_DELETIONS) {
                            // Fetches the single alarm kept for this friend. Its protocal value is
                            // compared with fingerprints of the messages being removed.
                            AlarmMessageDto alarmMsg = MyApplication.getInstance().getCoreManager().getAlarmsManager().getAlarm(AlarmsProvider.TYPE_FRIEND, toUser.getUser_uid());

                            // The body is first read as a multi-deletion list. sendRevoke also
                            // sends that shape, so both delete and revoke normally take this path.
                            try {
                                MultiMessagesDelMeta msd = MultiMessagesDelMeta.fromJSON(msg);
                                if (msd != null && msd.getFpsForMessages() != null) {
                                    String[] deleteFps = msd.getFpsArray();
                                    // Every fingerprint in the list is compared with the alarm,
                                    // and any match refreshes it. createAlarm receives the existing
                                    // alarm's protocal value, not this message's fp.
                                    if (deleteFps.length > 0 && Arrays.asList(deleteFps).contains(alarmMsg.getProtocal())) {

                                        AlarmsProvider.createAlarm(context, type, toUser.getUser_uid(), toUser.getNickNameWithRemark(), msg, AlarmsProvider.TYPE_FRIEND, alarmMsg.getProtocal());
                                    }
                                }
                            } catch (Exception e) {
                                // 不是多条删除的数据格式时，按撤回消息解析
                                RevokedMeta revokedMeta = MsgBodyRoot.GSON.fromJson(msg, RevokedMeta.class);
                                // Fallback for a body that is not a multi-deletion list: a single
                                // revoked fingerprint is compared with the alarm in the same way.
                                if (revokedMeta != null && alarmMsg.getProtocal().equals(revokedMeta.getFpForMessage())) {
                                    AlarmsProvider.createAlarm(context, type, toUser.getUser_uid(), toUser.getNickNameWithRemark(), msg, AlarmsProvider.TYPE_FRIEND, alarmMsg.getProtocal());
                                }
                            }
                            // Delete and revoke return here whether or not the alarm matched, so
                            // no separate alarm is ever created for the deletion message itself.
                            return;
                        }

                        // 编辑消息：被编辑的消息正是该好友闹钟对应的消息时，更新该闹钟
                        if (type == MsgType.TYPE_EDIT) {
                            AlarmMessageDto alarmMsg = MyApplication.getInstance().getCoreManager().getAlarmsManager().getAlarm(AlarmsProvider.TYPE_FRIEND, toUser.getUser_uid());
                            // The edit body carries the fingerprint of the edited message. Only an
                            // edit of the alarm's own message rewrites the alarm, and this edit's
                            // JSON body is passed as its text.
                            EditMessageData editMsg = MsgBodyRoot.GSON.fromJson(msg, EditMessageData.class);

                            if (alarmMsg.getProtocal().equals(editMsg.getFpForMessage())) {
                                AlarmsProvider.createAlarm(context, type, toUser.getUser_uid(), toUser.getNickNameWithRemark(), msg, AlarmsProvider.TYPE_FRIEND, alarmMsg.getProtocal());
                            }
                            return;
                        }

                        // 表情回复不用生成闹钟
                        if (type == MsgType.TM_TYPE_FACE_REPLY) {
                            // Face replies also end without an alarm; every remaining type falls
                            // through to the alarm call below under this send's fp.
                            return;
                        }

                        // 其余消息类型：为该消息生成闹钟
                        AlarmsProvider.createAlarm(context, type, toUser.getUser_uid(), toUser.getNickNameWithRemark(), msg, AlarmsProvider.TYPE_FRIEND, fp);

                    } else {
                        // On failure no success callback runs. Callers that went through
                        // sendMessageWithType see nothing, because it passes a null
                        // submitObserver.
                        Log.e(LOG_TAG, "网络发送数据失败，错误码：code=" + code);
                    }
                }
            };

            // observer becomes params[0]. execute() uses AsyncTask's default serial executor, so
            // this send waits behind earlier tasks started with execute().
            task.execute(observer);
        } else {
            if (submitObserver != null) {
                // -2 marks an empty body, distinct from the -1 used for a non-friend or an
                // encryption failure.
                submitObserver.update(null, -2);
            }
        }
    }

    /**
     * 发送好友消息.
     *
     * @return 0表示成功，否则失败
     */
    public static int sendFriendMessageSecure(Context context, String toUid, MsgBody4Friend message, String fp) {
        // Serialises the whole body with Gson and sends it under the caller's fp. The only
        // difference from sendFriendMessagePlain is the true passed as the fourth argument.
        String rawContent = new Gson().toJson(message);
        return app.im.MessageSender.sendWithFingerprint(context, toUid, rawContent, true, fp, UserProtocalsType.MT03_OF_CHATTING_MESSAGE);
    }

    /**
     * 发送好友消息（明文消息 type 97 使用）.
     *
     * @return 0表示成功，否则失败
     */
    public static int sendFriendMessagePlain(Context context, String toUid, MsgBody4Friend message, String fp) {
        // Within this class it is called only for the typing type. It passes false where the
        // secure variant passes true, with the same protocol type.
        String rawContent = new Gson().toJson(message);
        return app.im.MessageSender.sendWithFingerprint(context, toUid, rawContent, false, fp, UserProtocalsType.MT03_OF_CHATTING_MESSAGE);
    }

    //--------------------------------------------------------------------------------------------------------------------
    // public send methods (important!!!)

    /**
     * 发送请求一个发语音消息的请求（消息类型 2）.
     *
     * @param context     上下文
     * @param toUid       接收消息人的uid
     * @param msg         消息数据
     * @param fp          消息指纹
     * @param submitCallback 外部提供的消息送达回调Observer
     */
    public static void sendVoiceMessage(Activity context, String toUid, String msg, String fp, Observer submitCallback) {
        // The callback only signals success with no arguments. No local Message is built here,
        // unlike in the location, contact and gift paths.
        sendMessageWithType(context, MsgType.TYPE_VOICE, toUid, msg, fp, (observable, o) -> onSimpleSent(submitCallback, observable, o));
    }

    public static void sendImage(Activity context, String toUid, ImageMeta imageMeta, String fp, Observer submitCallback) {
        // Image metadata goes out as JSON under the caller's fp; as with voice, success only
        // notifies submitCallback.
        sendMessageWithType(context, MsgType.TYPE_IMAGE, toUid, new Gson().toJson(imageMeta), fp, (observable, o) -> onImageSent(submitCallback, observable, o));
    }

    public static void sendLocation(Activity context, String toUid, LocationMeta location, Observer submitObserver) {
        // A fresh fingerprint ties the sent body to the local record that onLocationSent saves
        // after a 0 result.
        String fp = Protocal.genFingerPrint();

        sendMessageWithType(context, MsgType.TYPE_LOCATION, toUid, new Gson().toJson(location), fp,
                (observable, o) -> onLocationSent(context, toUid, location, fp, submitObserver, observable, o));
    }

    /**
     * Sharing start and sharing end follow the same pattern as sendLocation, each with its own
     * type and its own saved record.
     */
    public static void sendLocationSharing(Activity activity, String toUid, LocationSharingMeta location, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();
        sendMessageWithType(activity, MsgType.TM_TYPE_LOCATION_SHARE, toUid, new Gson().toJson(location), fp,
                (observable, o) -> onLocationSharingSent(activity, toUid, location, fp, submitObserver, observable, o));
    }

    public static void sendLocationSharingEnd(Activity activity, String toUid, LocationSharingEndMeta location, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();
        sendMessageWithType(activity, MsgType.TM_TYPE_LOCATION_SHARE_END, toUid, new Gson().toJson(location), fp,
                (observable, o) -> onLocationSharingEndSent(activity, toUid, location, fp, submitObserver, observable, o));
    }

    public static void sendQuoteText(Activity activity, String toUid, String content, QuoteMeta quoteMeta, Observer submitObserver) {
        // Quoted text calls sendFriendMessage directly, because sendMessageWithType always passes
        // a null quoteMeta. submitObserver is null here, so a failure reaches only the log.
        String fp = Protocal.genFingerPrint();

        sendFriendMessage(activity, MsgType.TYPE_TEXT, toUid, content, fp, quoteMeta,
                (observable, o) -> onQuoteTextSent(content, fp, quoteMeta, submitObserver, activity, toUid, observable, o), null);
    }

    /**
     * Re-sends a quoted text under its original fp. submitObserver hears only about success;
     * submitCallback receives every result code, including the early -1 for an empty fp.
     */
    public static void resendQuoteText(Activity activity, String toUid, String content, QuoteMeta quoteMeta, String fp, Message message, Observer submitObserver, Observer submitCallback) {
        // A resend needs the original fp. Without it, the callback gets -1 and nothing is sent.
        if (fp == null || fp.length() == 0) {
            Log.w("RC_AutoRetry", "resend aborted: empty fp, to=" + toUid);
            if (submitCallback != null) {
                submitCallback.update(null, -1);
            }
            return;
        }

        Log.d("RC_AutoRetry", "resend send request, fp=" + fp + ", to=" + toUid + ", msgLen=" + (content == null ? 0 : content.length()));

        // The message stays in the chat and waits again for the server's receipt under its fingerprint
        MyApplication.getInstance().getCoreManager().getMessagesProvider().reRegisterGhost(message);

        // submitObserver 用于消息发送成功后的回调，submitCallback 用于接收发送结果码
        sendFriendMessage(activity, MsgType.TYPE_TEXT, toUid, content, fp, quoteMeta,
                (observable, o) -> onQuoteTextResent(submitObserver, observable, o), submitCallback);

    }

    public static void sendAttachment(Activity activity, String toUid, FileMeta fileMeta, String fp, Observer submitObserver) {
        // Files and short videos only notify with (null, null) on success; their callbacks create
        // no Message.
        sendMessageWithType(activity, MsgType.TYPE_FILE, toUid, new Gson().toJson(fileMeta), fp, (observable, o) -> onFileSent(submitObserver, observable, o));
    }

    public static void sendShortVideoMessage(Activity activity, String toUid, FileMeta fileMeta, String fp, Observer submitObserver) {
        sendMessageWithType(activity, MsgType.TYPE_SHORTVIDEO, toUid, new Gson().toJson(fileMeta), fp, (observable, o) -> onShortVideoSent(submitObserver, observable, o));
    }

    public static void resendShortVideoMessage(Activity activity, String toUid, FileMeta fileMeta, String fp, Message message, Observer submitObserver) {
        // An empty fp or a null fileMeta returns without any callback, so the caller gets no
        // signal. Otherwise message must be non-null. The old record is removed by the message's
        // own fingerprint, and the new send uses the fp argument, which may differ from it.
        if (!TextUtils.isEmpty(fp) && fileMeta != null) {
            // 先删掉原来的消息记录，方能用重试fp记录新的消息记录至数据库
            MyApplication.getInstance().getCoreManager().getMessagesProvider().removeMessageByFingerPrint(activity, toUid, message.getFingerPrintOfProtocal(), true);

            // The resend callback only signals success to submitObserver.
            sendMessageWithType(activity, MsgType.TYPE_SHORTVIDEO, toUid, new Gson().toJson(fileMeta), fp, (observable, o) -> onShortVideoResent(submitObserver, observable, o));
        }
    }

    public static void sendVoipRecord(Context context, String toUid, VoipRecordMeta voip, Observer submitObserver) {
        // Call records get a new fingerprint and are saved locally by onVoipRecordSent only after
        // a 0 result.
        String fp = Protocal.genFingerPrint();

        sendMessageWithType(context, MsgType.TYPE_VOIP$RECORD, toUid, new Gson().toJson(voip), fp,
                (observable, o) -> onVoipRecordSent(context, toUid, voip, fp, submitObserver, observable, o));
    }

    public static void sendLottie(Context context, String toUid, LottieMeta lm, Observer submitCallback) {
        final String fp = Protocal.genFingerPrint();

        sendMessageWithType(context, MsgType.TYPE_LOTTIE, toUid, new Gson().toJson(lm), fp,
                (observable, o) -> onLottieSent(lm, fp, submitCallback, context, toUid, observable, o));
    }

    /**
     * Unlike resendShortVideoMessage, this keeps the original record and re-registers it rather
     * than removing it, then sends again under the given fp.
     */
    public static void resendLottie(Context context, String toUid, LottieMeta lm, String fp, Message message, Observer submitObserver) {
        // This follows the same rule as resendShortVideoMessage. An empty fp or null meta is silently ignored.
        if (!TextUtils.isEmpty(fp) && lm != null) {
            // The message stays in the chat and waits again for the server's receipt under its fingerprint
            MyApplication.getInstance().getCoreManager().getMessagesProvider().reRegisterGhost(message);

            sendMessageWithType(context, MsgType.TYPE_LOTTIE, toUid, new Gson().toJson(lm), fp, (observable, o) -> onLottieResent(submitObserver, observable, o));
        }
    }

    public static void sendContact(Activity context, String toUid, ContactMeta contactMeta, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();
        sendMessageWithType(context, MsgType.TYPE_CONTACT, toUid, new Gson().toJson(contactMeta), fp,
                (observable, o) -> onContactSent(context, toUid, contactMeta, fp, submitObserver, observable, o));
    }

    /**
     * The gift payload is already JSON and is sent unchanged. The two gift methods differ only in
     * message type and in the outgoing record they save.
     */
    public static void sendGiftSend(Activity context, String toUid, String giftFormatJson, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        sendMessageWithType(context, MsgType.TYPE_GIFT$SEND, toUid, giftFormatJson, fp,
                (observable, o) -> onGiftSendSent(context, toUid, giftFormatJson, fp, submitObserver, observable, o));
    }

    public static void sendGiftGet(Activity context, String toUid, String giftFormatJson, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        sendMessageWithType(context, MsgType.TYPE_GIFT$GET, toUid, giftFormatJson, fp,
                (observable, o) -> onGiftGetSent(context, toUid, giftFormatJson, fp, submitObserver, observable, o));
    }

    /**
     * 发送：公告提醒
     **/
    public static void sendNotice(Context context, String toUid, String fromUid, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        // fromUid is passed through Gson, so the content is a JSON string literal: u1 goes out as
        // "u1" with quotes.
        sendMessageWithType(context, MsgType.TM_TYPE_CLEAR_MSG, toUid, new Gson().toJson(fromUid), fp, (observable, o) -> onNoticeSent(submitObserver, observable, o));
    }

    /**
     * 发送：重新编辑/改
     **/
    public static void editMessage(Context context, String toUid, EditMessageData editMessage, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        // The edit travels as its own message with a new fingerprint. onPostExecute reads the
        // edited message's fingerprint from this body to decide whether to refresh the friend's
        // alarm.
        sendMessageWithType(context, MsgType.TYPE_EDIT, toUid, new Gson().toJson(editMessage), fp, (observable, o) -> onEditMessageSent(submitObserver, observable, o));
    }

    /**
     * 发送：已读消息
     **/
    public static void sendReadMessage(Context context, String toUid, ReadMessageData readMessage, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        // Each read receipt gets a new fingerprint, and onPostExecute never creates an alarm for
        // it.
        sendMessageWithType(context, MsgType.TYPE_READ, toUid, new Gson().toJson(readMessage), fp, (observable, o) -> onReadSent(submitObserver, observable, o));
    }

    /**
     * 发送：表情回复
     **/
    public static void sendReplayFace(Context context, String toUid, ReplayFaceData replayFace, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        sendMessageWithType(context, MsgType.TM_TYPE_FACE_REPLY, toUid, new Gson().toJson(replayFace), fp, (observable, o) -> onReplayFaceSent(submitObserver, observable, o));
    }

    /**
     * 发送：删除会话
     **/
    public static void sendDelConversation(Context context, String toUid, DelConversationData delConversation, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        // Conversation deletion and friend deletion both return before alarm creation on success.
        sendMessageWithType(context, MsgType.TYPE_DEL_CONVERSATION, toUid, new Gson().toJson(delConversation), fp, (observable, o) -> onDelConversationSent(submitObserver, observable, o));
    }

    /**
     * 发送：删除好友
     **/
    public static void sendDelFriend(Context context, String toUid, DelFriendData delFriend, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        sendMessageWithType(context, MsgType.TYPE_DEL_FRIEND, toUid, new Gson().toJson(delFriend), fp, (observable, o) -> onDelFriendSent(submitObserver, observable, o));
    }

    /**
     * 发送：多条消息删除
     **/
    public static void sendMultiMessagesDel(Activity activity, String fp, String toUid, MultiMessagesDelMeta deleteMessage, Observer submitObserver) {
        // Uses the caller's fp rather than a new one, so the caller can match the result to its
        // own record.
        sendMessageWithType(activity, MsgType.TM_TYPE_MULTI_DELETIONS, toUid, new Gson().toJson(deleteMessage), fp, (observable, o) -> onMultiDelSent(submitObserver, observable, o));
    }

    /**
     * 发送：消息撤销
     **/
    public static void sendRevoke(Activity activity, String fp, String toUid, RevokedMeta revokeMessage, Observer submitObserver) {
        // A revoke is sent as a one-entry multi-deletion of the revoked fingerprint under the
        // multi-deletion type, so onPostExecute handles it in the deletion branch.
        MultiMessagesDelMeta deleteMessage = new MultiMessagesDelMeta(revokeMessage.getFpForMessage());
        sendMessageWithType(activity, MsgType.TM_TYPE_MULTI_DELETIONS, toUid, new Gson().toJson(deleteMessage), fp, (observable, o) -> onRevokeSent(submitObserver, observable, o));
    }

    public static void sendPlainText(Context context, String toUid, String data, Observer submitObserver) {
        String fp = Protocal.genFingerPrint();

        // data is passed through Gson, so quotes and escapes are added: hi becomes "hi".
        sendMessageWithType(context, MsgType.TYPE_TYPING, toUid, new Gson().toJson(data), fp, (observable, o) -> onPlainTextSent(submitObserver, observable, o));
    }

    public static int sendVideoCallEndCommand(Context context, String toUid, String localUid) {
        // Call-control commands have no friendship check and no background task here. They send
        // the local uid as content and return the code from app.im.MessageSender.send directly.
        return app.im.MessageSender.send(context, toUid, localUid, true, UserProtocalsType.MT14_OF_VIDEO$VOICE_END$CHATTING);
    }

    public static int sendSwitchToVideoCallCommand(Context context, String toUid) {
        // This and the audio switch read the local uid themselves; the end, cancel, reject and
        // request commands take it as an argument.
        String localUid = MyApplication.fromContext(context).getCoreManager().getLocalUserInfo().getUser_uid();

        return app.im.MessageSender.send(context, toUid, localUid, true, UserProtocalsType.MT16_OF_VIDEO$VOICE_SWITCH$TO$VOICE$AND$VIDEO);
    }

    public static int sendSwitchToAudioCallCommand(Context context, String toUid) {
        String localUid = MyApplication.fromContext(context).getCoreManager().getLocalUserInfo().getUser_uid();

        return app.im.MessageSender.send(context, toUid, localUid, true, UserProtocalsType.MT15_OF_VIDEO$VOICE_SWITCH$TO$VOICE$ONLY);
    }

    public static int sendVideoCallCancelCommand(Context context, String toUid, String localUid) {
        return app.im.MessageSender.send(context, toUid, localUid, true, UserProtocalsType.MT18_OF_VIDEO$VOICE$REQUEST_ABRORT$FROM$A);
    }

    public static int sendVideoCallRejectCommand(Context context, String toUid, String localUid) {
        return app.im.MessageSender.send(context, toUid, localUid, true, UserProtocalsType.MT20_OF_VIDEO$VOICE$REQUEST_REJECT$TO$A);
    }

    public static int sendVideoCallRequestCommand(Context context, String toUid, String localUid) {
        return app.im.MessageSender.send(context, toUid, localUid, true, UserProtocalsType.MT17_OF_VIDEO$VOICE$REQUEST_REQUESTING$FROM$A);
    }


    //--------------------------------------------------------------------------------------------------------------------
    // private helper methods

    private static void sendMessageWithType(Context context, int type, String to_user_uid, String msg, String fp, Observer observer) {
        // Passes no quote and no submitObserver, so callers of this wrapper learn only of success,
        // through observer.
        MessageSender.sendFriendMessage(context, type, to_user_uid, msg, fp, null, observer, null);
    }

    /**
     * The o and arg parameters are always null here, because the task calls update(null, null);
     * the callbacks that build records ignore them as well.
     */
    private static void onSimpleSent(Observer observer, Observable o, Object arg) {
        if (observer != null) {
            observer.update(null, null);
        }
    }

    private static void onFileSent(Observer observer, Observable o, Object arg) {
        if (observer != null) {
            observer.update(null, null);
        }
    }

    private static void onPlainTextSent(Observer observer, Observable o, Object arg) {
        if (observer != null) {
            observer.update(null, null);
        }
    }

    private static void onShortVideoResent(Observer observer, Observable o, Object arg) {
        if (observer != null) {
            observer.update(null, null);
        }
    }

    private static void onQuoteTextSent(String plainText, String fp, QuoteMeta quoteMeta, Observer observer, Activity context, String toUid, Observable o, Object arg) {
        // The record is built locally, and the observer receives it before saveForwardedMessage
        // stores it. The observer therefore gets this object, not the save's return value.
        Message message = MessageExt.createChatMsgEntity_OUTGO_TEXT(plainText, fp);
        message.setQuoteMeta(quoteMeta);

        if (observer != null) {
            observer.update(null, message);
        }

        MessageDispatcher.saveForwardedMessage(context, toUid, message);
    }

    private static void onQuoteTextResent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onImageSent(Observer observer, Observable o, Object arg) {
        if (observer != null) {
            observer.update(null, null);
        }
    }

    private static void onGiftGetSent(Activity context, String toUid, String giftData, String fp, Observer observer, Observable o, Object arg) {
        // Here the observer receives the Message returned by saveForwardedMessage: save first,
        // then notify, which is the reverse of onQuoteTextSent and onLottieSent.
        Message message = MessageDispatcher.saveForwardedMessage(context, toUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(giftData, fp));
        if (observer != null) {
            observer.update(null, message);
        }
    }

    private static void onVoipRecordSent(Context context, String toUid, VoipRecordMeta voip, String fp, Observer observer, Observable o, Object arg) {
        Message message = MessageDispatcher.saveForwardedMessage(context, toUid, MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(voip, fp));

        if (observer != null) {
            observer.update(null, message);
        }
    }

    private static void onContactSent(Activity context, String toUid, ContactMeta meta, String fp, Observer observer, Observable o, Object arg) {
        Message message = MessageDispatcher.saveForwardedMessage(context, toUid, MessageExt.createChatMsgEntity_OUTGO_CONTACT(meta, fp));
        if (observer != null) {
            observer.update(null, message);
        }
    }

    private static void onLottieResent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onLottieSent(LottieMeta lm, String fp, Observer observer, Context context, String toUid, Observable o, Object arg) {
        // Same order as onQuoteTextSent: notify with the new object, then save it.
        Message message = MessageExt.createChatMsgEntity_OUTGO_LOTTIE(lm, fp);
        if (observer != null) {
            observer.update(null, message);
        }

        MessageDispatcher.saveForwardedMessage(context, toUid, message);
    }

    private static void onLocationSent(Activity context, String toUid, LocationMeta metaInfo, String fp, Observer observer, Observable o, Object arg) {
        // Save first, then notify with the saved record; the two location-sharing callbacks below
        // do the same.
        Message message = MessageDispatcher.saveForwardedMessage(context, toUid, MessageExt.createChatMsgEntity_OUTGO_LOCATION(metaInfo, fp));
        if (observer != null) {
            observer.update(null, message);
        }
    }

    private static void onLocationSharingSent(Activity context, String toUid, LocationSharingMeta meta, String fp, Observer observer, Observable o, Object arg) {
        Message message = MessageDispatcher.saveForwardedMessage(context, toUid, MessageExt.createChatMsgEntity_OUTGO_LOCATION_SHARE(meta, fp));
        if (observer != null) {
            observer.update(null, message);
        }
    }

    private static void onLocationSharingEndSent(Activity context, String toUid, LocationSharingEndMeta metaInfo, String fp, Observer observer, Observable o, Object arg) {
        Message message = MessageDispatcher.saveForwardedMessage(context, toUid, MessageExt.createChatMsgEntity_OUTGO_LOCATION_SHARING_END(metaInfo, fp));
        if (observer != null) {
            observer.update(null, message);
        }
    }

    private static void onShortVideoSent(Observer observer, Observable o, Object arg) {
        if (observer != null) {
            observer.update(null, null);
        }
    }

    private static void onGiftSendSent(Activity context, String toUid, String giftFormatJson, String fp, Observer observer, Observable o, Object arg) {
        Message message = MessageDispatcher.saveForwardedMessage(context, toUid, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(giftFormatJson, fp));
        if (observer != null) {
            observer.update(null, message);
        }
    }

    private static void onNoticeSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onEditMessageSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onRevokeSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onMultiDelSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onReplayFaceSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onDelConversationSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onDelFriendSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }

    private static void onReadSent(Observer submitObserver, Observable o, Object arg) {
        if (submitObserver != null) {
            submitObserver.update(null, null);
        }
    }


    //--------------------------------------------------------------------------------------------------------------------
    // public static parse methods

    public static String parseOfflineUid(String jsonString) {
        // Example: {"offlineUid":"u1"} yields u1. A plain u1 is not JSON, so the JSONException is
        // logged and u1 is returned. Only the fallback path prints to standard output.
        try {
            // 使用JSONObject来解析JSON字符串
            JSONObject jsonObject = new JSONObject(jsonString);

            // 提取offlineUid属性的值
            if (jsonObject.has("offlineUid")) {
                String user = jsonObject.getString("offlineUid");

                return (user != null) ? user : jsonString;
            }
        } catch (JSONException e) {
            Log.e("JSONParser", "解析错误消息失败: " + jsonString, e);
        }

        // 没有找到offlineUid属性或解析失败时，返回调用时传入的参数作为默认值
        System.out.println("!!!!!!!!!!!!《《收到用户" + jsonString + "的下线通知！");
        return jsonString;
    }

    /**
     * Mirrors parseOfflineUid with the onlineUid key: a found value is returned at once, and
     * anything else falls through to the print and returns the input.
     */
    public static String parseOnlineUid(String jsonString) {
        try {
            // 使用JSONObject来解析JSON字符串
            JSONObject jsonObject = new JSONObject(jsonString);

            // 提取onlineUid属性的值
            if (jsonObject.has("onlineUid")) {
                String user = jsonObject.getString("onlineUid");

                return (user != null) ? user : jsonString;
            }
        } catch (JSONException e) {
            Log.e("JSONParser", "解析错误消息失败: " + jsonString, e);
        }

        // 没有找到onlineUid属性或解析失败时，返回调用时传入的参数作为默认值
        System.out.println("!!!!!!!!!!!!》》收到用户" + jsonString + "的上线通知！");
        return jsonString;
    }

    /**
     * Unlike the two uid parsers, every path returns inside the try or the catch and nothing is
     * printed; a string without errorMessage comes back unchanged.
     */
    public static String parseErrorMessage(String jsonString) {
        try {
            // 使用JSONObject来解析JSON字符串
            JSONObject jsonObject = new JSONObject(jsonString);

            // 检查是否包含errorMessage属性
            if (jsonObject.has("errorMessage")) {
                String errorMessage = jsonObject.getString("errorMessage");

                // 使用调用时传入的参数作为默认值，如果errorMessage为空
                return (errorMessage != null) ? errorMessage : jsonString;
            } else {
                // 如果没有找到errorMessage属性，返回调用时传入的参数作为默认值
                return jsonString;
            }
        } catch (JSONException e) {
            Log.e("JSONParser", "解析错误消息失败: " + jsonString, e);
            // 如果解析失败，返回调用时传入的参数作为默认值
            return jsonString;
        }
    }

    /**
     * Gson maps matching fields onto UserEntity and leaves the rest at defaults. Malformed JSON
     * makes Gson throw to the caller, and a null input yields null.
     */
    public static UserEntity parseFriendRequest(String jsonString) {
        System.out.println("!!!!!!收到服务端转发的加好友请求：" + jsonString);

        Gson gson = new Gson();

        // 将JSON字符串转换为UserEntity对象
        return gson.fromJson(jsonString, UserEntity.class);
    }

    /**
     * Same mapping as parseFriendRequest; only the printed text differs.
     */
    public static UserEntity parseFriendRejected(String jsonString) {
        System.out.println("!!!!!!收到服务端发过来的好加友被拒信息：" + jsonString);

        Gson gson = new Gson();

        // 将JSON字符串转换为UserEntity对象
        return gson.fromJson(jsonString, UserEntity.class);
    }

    /**
     * Same mapping as parseFriendRequest; only the printed text differs.
     */
    public static UserEntity parseNewFriend(String jsonString) {
        System.out.println("!!!!!!收到服务端发过来的新好友信息：" + jsonString);

        Gson gson = new Gson();

        // 将JSON字符串转换为UserEntity对象
        return gson.fromJson(jsonString, UserEntity.class);
    }

    /**
     * Logged at debug level instead of printed; otherwise the same Gson mapping, here into
     * UserSystemMessage.
     */
    public static UserSystemMessage parseUserSystemMessage(String jsonString) {
        Log.d("MessageHelper", "收到服务端发过来的用户个人系统通知消息：" + jsonString);

        Gson gson = new Gson();

        // 将JSON字符串转换为UserSystemMessage对象
        return gson.fromJson(jsonString, UserSystemMessage.class);
    }


    //--------------------------------------------------------------------------------------------------------------------
    // public static toXxx methods

    public static String toCleanText(String dest_user_uid) {
        // Each to* helper returns its argument unchanged, null included, whatever its parameter
        // name suggests.
        return dest_user_uid;
    }

    public static String toSafeText(String uid) {
        return uid;
    }

    public static String toTextValue(String text) {
        return text;
    }

    public static String toRawString(String text) {
        return text;
    }

    public static String toDisplayText(String value) {
        return value;
    }

    public static String toNormalText(String user_uid) {
        return user_uid;
    }

    public static String toPlainString(String text) {
        return text;
    }


    //--------------------------------------------------------------------------------------------------------------------
    // add friend methods

    // 将加好友请求对象转为JSON后发送给服务端
    public static int sendAddFriendRequest(Context context, CMDBody4AddFriendRequest body) {

        Gson gson = new Gson();
        // The request body is serialised whole and sent with receiver "0" rather than a friend
        // uid, under the add-friend protocol type; the sender's code is returned.
        String jsonString = gson.toJson(body);      // Java object to json

        return app.im.MessageSender.send(context, "0", jsonString, true, UserProtocalsType.MT05_OF_ADD_FRIEND_REQUEST_A$TO$SERVER);
    }

    public static int addFriend(Context context, String newFriendUid, String msgWhenAddFriend) {
        // The requester is always the local user; newFriendUid and the greeting are copied as
        // given, null included.
        final String myUid = MyApplication.fromContext(context).getCoreManager().getLocalUserInfo().getUser_uid();

        CMDBody4AddFriendRequest body = new CMDBody4AddFriendRequest();
        body.setLocalUserUid(myUid);
        body.setFriendUserUid(newFriendUid);
        body.setDesc(msgWhenAddFriend);

        return sendAddFriendRequest(context, body);
    }


    //--------------------------------------------------------------------------------------------------------------------
    // friend accept & reject methods

    // 接受好友请求
    public static int acceptFriendRequest(Context context, CMDBody4ProcessFriendRequest body) {

        Gson gson = new Gson();
        String jsonString = gson.toJson(body);

        // Accept and reject send the same body shape and differ only in protocol type.
        return app.im.MessageSender.send(context, "0", jsonString, true, UserProtocalsType.MT08_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_AGREE);
    }

    // 拒绝好友请求
    public static int rejectFriendRequest(Context context, CMDBody4ProcessFriendRequest body) {

        Gson gson = new Gson();
        String jsonString = gson.toJson(body);

        // The sender's code is returned without any local bookkeeping here.
        return app.im.MessageSender.send(context, "0", jsonString, true, UserProtocalsType.MT09_OF_PROCESS_ADD$FRIEND$REQ_B$TO$SERVER_REJECT);
    }

}
