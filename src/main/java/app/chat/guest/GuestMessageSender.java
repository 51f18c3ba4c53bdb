/*
 * Sends temporary-chat messages to users who are not friends; each public method picks a message
 * type, serialises its payload with Gson and hands it to sendGuestMessage. Most senders make a
 * fresh fingerprint with Protocal.genFingerPrint, while the file, image, short-video, voice and
 * delete senders take one from the caller, and the resend methods reuse an old one.
 * sendGuestMessage refuses targets that are already friends, then runs an AsyncTask that finds the
 * peer's public key, builds the body, stamps an expiry time, encrypts when it can and sends
 * through sendToServer. On success, back on the UI thread, it fires the wrapped callback and may
 * create or refresh the guest alarm entry, depending on the type. Several wrapped callbacks also
 * build a local outgoing Message under the same fingerprint and pass it to the caller's Observer.
 */
package app.chat.guest;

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
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.LottieMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.model.ReplayFaceData;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.sqlite.FriendDao;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.MultiMessagesDelMeta;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;

import app.alarm.AlarmMessageDto;
import app.chat.forward.MessageDispatcher;
import app.im.MessageSender;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Has only static members; being abstract, it cannot be instantiated with new.
 */
public abstract class GuestMessageSender {
    /**
     * Log tag used by every Log call in the background send task.
     */
    private static final String TAG = "w";

    /**
     * Runs after a file message has been sent; tells the caller's Observer with both arguments
     * null and drops the observable and arg it was given. It does nothing when no callback was
     * supplied.
     */
    private static void onFileSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Image counterpart of onFileSent: it reports completion with null arguments and builds no
     * local Message.
     */
    private static void onImageSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for read receipts; only the caller is told, since sendGuestMessage skips
     * alarms for TYPE_READ.
     */
    private static void onReadSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * After the server accepts a location message, builds the local outgoing Message with the same
     * fingerprint that was sent as extra, so the local record and the wire message share an id. It
     * then passes the Message returned by GuestMessageHandler.forwardMessage to the caller.
     */
    private static void notifyLocationSent(Activity activity, String friendUid, LocationMeta location, String fingerPrint, Observer callback, Observable observable, Object arg) {
        Message msg = MessageExt.createChatMsgEntity_OUTGO_LOCATION(location, fingerPrint);
        msg = GuestMessageHandler.forwardMessage(activity, friendUid, msg);
        if (callback != null) {
            callback.update(null, msg);
        }
    }

    /**
     * Like notifyLocationSent, but the local lottie message is stored through
     * MessageDispatcher.saveForwardedMessage instead of GuestMessageHandler.
     */
    private static void notifyLottieSent(Activity activity, String friendUid, LottieMeta lottie, String fingerPrint, Observer callback, Observable observable, Object arg) {
        Message msg = MessageExt.createChatMsgEntity_OUTGO_LOTTIE(lottie, fingerPrint);
        msg = MessageDispatcher.saveForwardedMessage(activity, friendUid, msg);
        if (callback != null) {
            callback.update(null, msg);
        }
    }

    /**
     * Completion hook for resendLottieMessage; the resent message was already re-registered before
     * sending, so only the caller is told.
     */
    private static void onLottieResent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for sendMultiMessagesDelete; the caller gets null arguments.
     */
    private static void onMultiDeleteSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Builds the local text Message with the sent fingerprint and attaches the quote. The Message
     * given to the callback is this locally built object, not the value forwardMessage returns.
     */
    private static void notifyQuoteTextSent(String text, String fingerprint, QuoteMeta quote, Activity activity, String friendUid, Observer callback, Observable observable, Object arg) {
        Message msg = MessageExt.createChatMsgEntity_OUTGO_TEXT(text, fingerprint);
        msg.setQuoteMeta(quote);
        GuestMessageHandler.forwardMessage(activity, friendUid, msg);
        if (callback != null) {
            callback.update(null, msg);
        }
    }

    /**
     * Completion hook for resendQuoteMessage; no new local Message is built because the retried
     * one was re-registered up front.
     */
    private static void onQuoteResent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for face replies, which sendGuestMessage also excludes from alarm updates.
     */
    private static void onReplayFaceSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for sendRevokedMultiDelete.
     */
    private static void onRevokeSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for a first short-video send; only the caller is told.
     */
    private static void onShortVideoSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for resendShortVideoMessage.
     */
    private static void onShortVideoResent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook used by sendVoiceMessage, despite the name.
     */
    private static void onTextSent(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * 解析服务端发过来的临时聊天信息（JSON）.
     */
    public static MsgBody4Guest parseGuestBody(String jsonMsg) {
        // Writes the raw incoming JSON to standard output before parsing.
        System.out.println("!!!!!!收到服务端发过来的临时聊天信息：" + jsonMsg);
        // Gson returns null for a null or empty string, so callers must handle a null body.
        return new Gson().fromJson(jsonMsg, MsgBody4Guest.class);
    }

    /**
     * 发送名片消息.
     */
    public static void sendContactMessage(Activity activity, String friendUid, String friendNickname, ContactMeta meta, Observer callback) {
        // The fingerprint is made before sending so that the same value is sent as extra and later
        // used for the local contact Message in notifyContactSent.
        String fingerPrint = Protocal.genFingerPrint();

        // The lambda captures activity, uid, meta and fingerprint, so the local Message can be
        // built only after the server answers with code 0.
        Observer sentCallback = (o, arg) -> notifyContactSent(activity, friendUid, meta, fingerPrint, callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_CONTACT, friendUid, friendNickname, new Gson().toJson(meta), fingerPrint, sentCallback);
    }

    /**
     * 发送删除对方会话通知IM协议包.
     */
    public static void sendDelConversation(Activity activity, String uidForDelChatting, String nicknameForDelChatting, DelConversationData data, Observer callback) {
        String fingerPrint = Protocal.genFingerPrint();
        // Deleting a conversation creates no local Message and no alarm; only the caller is told.
        Observer sentCallback = (o, arg) -> onDelConversationDone(callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_DEL_CONVERSATION, uidForDelChatting, nicknameForDelChatting, new Gson().toJson(data), fingerPrint, sentCallback);
    }

    /**
     * 发送消息撤回请求.
     *
     * @param revokedFingerPrint 需要撤回的那条消息的指纹
     */
    public static void sendRevokeRequest(Activity activity, String friendUid, String friendNickname, String revokedFingerPrint, Observer callback) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer sentCallback = (o, arg) -> onRevokeRequestDone(callback, o, arg);
        // Serialising a bare String with Gson gives a quoted JSON string literal, so the body text
        // is the fingerprint in quotes. No quote is attached.
        sendGuestMessage(activity, MsgType.TM_TYPE_CLEAR_MSG, friendUid, friendNickname, new Gson().toJson(revokedFingerPrint), fingerPrint, null, sentCallback);
    }

    /**
     * 发送消息编辑请求.
     *
     * @param editMessageData 编辑后的消息数据
     */
    public static void sendEditMessage(Activity activity, String friendUid, String friendNickname, EditMessageData editMessageData, Observer callback) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer sentCallback = (o, arg) -> onEditDone(callback, o, arg);
        // The edited data travels as JSON text. After a successful send, sendGuestMessage compares
        // its fpForMessage with the current guest alarm.
        sendGuestMessage(activity, MsgType.TYPE_EDIT, friendUid, friendNickname, new Gson().toJson(editMessageData), fingerPrint, null, sentCallback);
    }

    /**
     * Uses the caller's fingerprint as given instead of generating one.
     */
    public static void sendFileMessage(Activity activity, String friendUid, String friendNickname, FileMeta fileMeta, String fingerPrint, Observer callback) {
        Observer sentCallback = (o, arg) -> onFileSent(callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_FILE, friendUid, friendNickname, new Gson().toJson(fileMeta), fingerPrint, sentCallback);
    }

    /**
     * Like sendFileMessage: the caller supplies the fingerprint, and completion is reported with
     * null arguments.
     */
    public static void sendImageMessage(Activity activity, String friendUid, String friendNickname, ImageMeta imageMeta, String fingerPrint, Observer callback) {
        Observer sentCallback = (o, arg) -> onImageSent(callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_IMAGE, friendUid, friendNickname, new Gson().toJson(imageMeta), fingerPrint, sentCallback);
    }

    /**
     * 发送消息阅读请求.
     *
     * @see #sendGuestMessage(Activity, int, String, String, String, String, QuoteMeta, Observer)
     */
    public static void sendReadMessage(Activity activity, String friendUid, String friendNickname, ReadMessageData readMessageData, Observer callback) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer sentCallback = (o, arg) -> onReadSent(callback, o, arg);
        // Read receipts get a fresh fingerprint but still pass through the friend check and the
        // key lookup in sendGuestMessage.
        sendGuestMessage(activity, MsgType.TYPE_READ, friendUid, friendNickname, new Gson().toJson(readMessageData), fingerPrint, null, sentCallback);
    }

    /**
     * The location is serialised for the wire, and the same meta object is reused later to build
     * the local outgoing Message.
     */
    public static void sendLocationMessage(Activity activity, String friendUid, String friendNickname, LocationMeta meta, Observer callback) {
        String fingerPrint = Protocal.genFingerPrint();

        Observer sentCallback = (o, arg) -> notifyLocationSent(activity, friendUid, meta, fingerPrint, callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_LOCATION, friendUid, friendNickname, new Gson().toJson(meta), fingerPrint, sentCallback);
    }

    /**
     * The fingerprint generated here is shared by the wire message and the local lottie Message
     * built in notifyLottieSent.
     */
    public static void sendLottieMessage(Activity activity, String friendUid, String friendNickname, LottieMeta lottie, Observer callback) {
        String fingerPrint = Protocal.genFingerPrint();
        Observer sentCallback = (o, arg) -> notifyLottieSent(activity, friendUid, lottie, fingerPrint, callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_LOTTIE, friendUid, friendNickname, new Gson().toJson(lottie), fingerPrint, sentCallback);
    }

    public static void resendLottieMessage(Activity activity, String friendUid, String friendNickname, LottieMeta lottie, String fingerPrint, Message msg, Observer callback) {
        // A null or empty fingerprint ends the resend at once; the callback is never called.
        if (TextUtils.isEmpty(fingerPrint)) return;

        // A null lottie also makes the resend do nothing, again without calling the callback.
        if (lottie != null) {
            // Registers the retried message with the messages provider again before the network
            // send, even if the send later fails.
            MyApplication.getInstance().getIMManager().getMessagesProvider().reRegisterGhost(msg);

            Observer sentCallback = (o, arg) -> onLottieResent(callback, o, arg);
            sendGuestMessageWithoutQuote(activity, MsgType.TYPE_LOTTIE, friendUid, friendNickname, new Gson().toJson(lottie), fingerPrint, sentCallback);
        }
    }

    /**
     * 发送消息.
     */
    private static void sendGuestMessage(Activity activity, int type, String friendUid, String friendNickname, String text, String extra, QuoteMeta quoteMeta, Observer callback) {
        // Null or empty text sends nothing and calls no callback, so wrapped callbacks never fire
        // in that case.
        if (text != null && text.length() > 0) {

            // If the peer has become a friend, shows a warning toast naming them, or "He/She" when
            // no nickname is given, and stops; the callback is not called.
            if (MyApplication.getApplication(activity).getIMManager().getFriendsProvider().isFriend(friendUid)) {
                WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.temp_chat_has_already_be_friend), friendNickname == null ? "He/She" : friendNickname), WidgetUtils.ToastType.WARN);
                return;
            } else {

                // The network and database work runs in doInBackground, and the result code comes
                // back to onPostExecute on the UI thread.
                new AsyncTask<Object, Object, Integer>() {
                    // Shadows the outer callback parameter; it is filled from execute(callback) so
                    // onPostExecute can reach it.
                    private Observer callback = null;

                    @Override
                    protected Integer doInBackground(Object... params) {
                        if (params != null) {
                            // params[0] is the Observer passed to execute.
                            callback = (Observer) params[0];
                        }
                        UserEntity me = MyApplication.getInstance().getIMManager().getLocalUser();
                        // The guest record may be null for a stranger not yet cached; later steps
                        // handle that case separately.
                        UserEntity friend = MyApplication.getInstance().getIMManager().getGuestsProvider().getUser(friendUid);

                        // Stays null unless one of the three lookups below finds a key. A null key
                        // means the text is sent unencrypted.
                        String friendPublicKey = null;

                        // 1.首先尝试从内存获取（性能最佳）
                        if (friend != null && friend.getPublicKey() != null) {
                            friendPublicKey = friend.getPublicKey();
                            Log.d(TAG, "✅ 从内存获取陌生人公钥: " + friendUid);
                        } else if ((type != MsgType.TYPE_TYPING)
                                && me.hasRSAKeys()) {
                            // 2.如果内存没有，尝试从数据库查询（类型 97 的消息不加密）
                            FriendDao friendDao = null;
                            // Step 2 runs only when memory had no key, the type is not typing and
                            // the local user has RSA keys.
                            try {
                                friendDao = FriendDao.getInstance(activity);
                                friendDao.openDatabase();
                                friendPublicKey = friendDao.getPublicKey(me.getUser_uid(), friendUid);

                                // Copies a key found in the database into the cached guest only if
                                // that guest object exists.
                                if (friendPublicKey != null) {
                                    // 保存到内存（避免下次重复查询）
                                    if (friend != null) {
                                        friend.setPublicKey(friendPublicKey);
                                    }
                                    Log.d(TAG, "✅ 从数据库获取陌生人公钥: " + friendUid);
                                }
                            } catch (Exception e) {
                                // A failed query is only logged; friendPublicKey stays null and
                                // step 3 tries the server.
                                Log.e(TAG, "数据库查询陌生人公钥失败", e);
                            } finally {
                                // The database is closed whatever the query outcome, and a failure
                                // to close is only logged.
                                if (friendDao != null) {
                                    try {
                                        friendDao.close();
                                    } catch (Exception e) {
                                        Log.w(TAG, "关闭数据库连接失败", e);
                                    }
                                }
                            }
                        }

                        // 3.如果数据库都没有（可能是新注册的陌生人），尝试从服务器获取（兜底方案）
                        if (type != MsgType.TYPE_TYPING
                                && me.hasRSAKeys()
                        ) {
                            // Step 3 runs only if both earlier steps left the key null, under the
                            // same type and key conditions as step 2.
                            if (friendPublicKey == null) {
                                try {
                                    Log.d(TAG, "陌生人公钥为空，发起 HTTP 查询: " + friendUid);
                                    // A blocking HTTP call, allowed here because it runs on the
                                    // AsyncTask's background thread.
                                    DataFromServer dfs = HttpRestHelper.queryFriendInfo(false, null, friendUid);
                                    if (dfs != null && dfs.getReturnValue() != null) {
                                        // The returned value is cast to String before parsing into
                                        // a user entity.
                                        UserEntity chttingWith = HttpRestHelper.parseUserEntity((String) dfs.getReturnValue());
                                        // 保存对方的信息到内存
                                        if (chttingWith != null && chttingWith.getPublicKey() != null) {
                                            friendPublicKey = chttingWith.getPublicKey();
                                            // With no cached guest, the whole server entity is
                                            // added to the guests provider; otherwise only the key
                                            // is set on the existing object.
                                            if (friend == null) {
                                                MyApplication.getInstance().getIMManager().getGuestsProvider().appendUser(chttingWith);
                                            } else {
                                                friend.setPublicKey(friendPublicKey);
                                            }

                                            // 保存陌生人公钥到数据库
                                            FriendDao friendDao = null;
                                            try {
                                                friendDao = FriendDao.getInstance(activity);
                                                friendDao.openDatabase();
                                                // Stores the server profile and key under this owner
                                                // and peer pair, so that step 2 finds the key on the
                                                // next send.
                                                friendDao.insertOrUpdateFriend(
                                                        me.getUser_uid(),
                                                        friendUid,
                                                        chttingWith.getUserAvatarFileName(),
                                                        chttingWith.getWhatsUp(),
                                                        chttingWith.getNickname(),
                                                        chttingWith.getUser_sex(),
                                                        "",
                                                        0,
                                                        0,
                                                        chttingWith.getPublicKey()
                                                );
                                                Log.d(TAG, "✅ 已从服务器获取并保存陌生人公钥: " + friendUid);
                                            } finally {
                                                if (friendDao != null) {
                                                    friendDao.close();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure in the server lookup is only logged; sending
                                    // goes on with whatever key was found, possibly none.
                                    Log.e(TAG, "查询陌生人信息失败", e);
                                }
                            }
                        }

                        // The body carries the local user's uid and nickname and the plain text; m
                        // and s may be replaced below.
                        MsgBody4Guest guestBody = buildGuestBody(
                                activity,
                                type,
                                friendUid,
                                text);
                        // quoteMeta is null for every caller except sendQuoteMessage and
                        // resendQuoteMessage.
                        guestBody.setQuoteMeta(quoteMeta);

                        // Starts from the current time and becomes the expiry stamp stored with
                        // setVt.
                        long currentTimestamp = System.currentTimeMillis();
                        Integer autoClearMessageTime = null;

                        // The peer's auto-clear setting in memory is used first.
                        if (friend != null) {
                            autoClearMessageTime = friend.getAutoClearMessageTime();
                        }
                        // 内存中没有自动销毁时间时，从数据库查询
                        if (autoClearMessageTime == null) {
                            // Reads the setting from the database only if memory had none. An
                            // exception is logged and leaves the value null, which gives the long
                            // expiry below.
                            try {
                                AutoClearSettingsTable settingsTable = AutoClearSettingsTable.getInstance(activity);
                                settingsTable.openDatabase();
                                autoClearMessageTime = settingsTable.getTimeRange(me.getUser_uid(), friendUid);
                                settingsTable.close();
                            } catch (Exception e) {
                                Log.w(TAG, "查询自动销毁时间失败", e);
                            }
                        }
                        // A positive setting gives an expiry computed by calculateExpireTime;
                        // null, zero or negative falls through to the default.
                        if (autoClearMessageTime != null && autoClearMessageTime > 0) {
                            currentTimestamp = WidgetUtils.calculateExpireTime(currentTimestamp, autoClearMessageTime);
                        } else {
                            // 100L keeps the product in long arithmetic: 100*365*24*3600*1000 is
                            // 3,153,600,000,000 ms, well above the int maximum of about 2.1e9.
                            currentTimestamp += 100L * 365 * 24 * 3600 * 1000;// 可用的100年
                        }
                        guestBody.setVt(currentTimestamp);

                        // 如果有 RSA 密钥，对消息文本进行加密
                        if (type != MsgType.TYPE_TYPING
                                && me.hasRSAKeys()
                                && friendPublicKey != null
                        ) {
                            try {
                                // The text is encrypted once with the peer's key for m and once
                                // with the sender's own public key for s.
                                String encryptedContent = RSAEncryptionHelper.encryptMessage(text, friendPublicKey);
                                String encryptedForSender = RSAEncryptionHelper.encryptMessage(text, me.getPublicKey());
                                // Both results must be non-null. Otherwise m and s are left alone
                                // and the body keeps the plain text it was built with.
                                if (encryptedContent != null && encryptedForSender != null) {
                                    guestBody.setM(encryptedContent);
                                    guestBody.setS(encryptedForSender);
                                    Log.d(TAG, "✅ 陌生人消息已加密，m长度: " + encryptedContent.length() + ", s长度: " + encryptedForSender.length());
                                } else {
                                    Log.w(TAG, "⚠️ 陌生人消息加密失败，将发送明文");
                                    // 如果加密失败，降级为明文传输（避免消息无法发送）
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "❌ 陌生人消息加密异常，将发送明文", e);
                                // 如果加密异常，降级为明文传输（避免消息无法发送）
                            }
                        } else {
                            // Logs why encryption was skipped: a typing message, no local RSA
                            // keys, or no peer key.
                            Log.d(TAG, "ℹ️ 陌生人消息不加密（消息类型: " + type + ", 密钥可用: " + me.hasRSAKeys() + ", 陌生人公钥: " + (friendPublicKey != null) + ")");
                        }

                        // Typing indicators pass false as sendToServer's encrypt flag and all
                        // other types pass true. This flag is separate from the RSA step above.
                        return type == MsgType.TYPE_TYPING
                                ? sendToServer(activity, guestBody, false, extra)
                                : sendToServer(activity, guestBody, true, extra);
                    }

                    @Override
                    protected void onPostExecute(Integer code) {
                        // A return code of 0 means the send succeeded; any other code is only
                        // logged, and the callback is not called.
                        if (code == 0) {// 说明数据发送成功了
                            // The caller is told before any alarm work, so a failure in the alarm
                            // branches below does not hold back the callback.
                            if (callback != null) {
                                callback.update(null, null);
                            }

                            // Read receipts, conversation deletes, typing and friend deletes
                            // change no alarm entry.
                            if (type == MsgType.TYPE_READ) {
                                return;
                            } else if (type == MsgType.TYPE_DEL_CONVERSATION) {
                                return;
                            } else if (type == MsgType.TYPE_TYPING) {
                                return;
                            } else if (type == MsgType.TYPE_DEL_FRIEND) {
                                return;
                            } else if (type == MsgType.TM_TYPE_MULTI_DELETION || type == MsgType.TYPE_REVOKE || type == MsgType.TM_TYPE_MULTI_DELETIONS) {
                                // Delete and revoke types refresh the guest alarm only when the
                                // message it shows was one of those removed.
                                AlarmMessageDto dto = null;
                                dto = MyApplication.getInstance().getIMManager().getAlarmsManager().getAlarm(AlarmsProvider.TYPE_GUEST, friendUid);
                                try {
                                    // Tries the text first as a multi-delete list. For example,
                                    // fingerprints ["a","b"] with alarm fingerprint "b" recreates
                                    // the alarm from this text.
                                    MultiMessagesDelMeta msd = MultiMessagesDelMeta.fromJSON(text);
                                    if (null != msd && null != msd.getFpsForMessages()) {
                                        String[] fpsForRevMessage = msd.getFpsArray();
                                        if (fpsForRevMessage.length > 0 && Arrays.asList(fpsForRevMessage).contains(dto.getFingerPrint())) {
                                            AlarmsProvider.createAlarm(activity, type, friendUid, friendNickname, text, AlarmsProvider.TYPE_GUEST, dto.getFingerPrint());
                                        }
                                    }
                                } catch (Exception e) {
                                    // If the multi-delete parse throws, the text is read as a
                                    // single RevokedMeta and compared with the alarm's
                                    // fingerprint.
                                    RevokedMeta revokedMeta = MsgBodyRoot.GSON.fromJson(text, RevokedMeta.class);
                                    if (null != revokedMeta && dto.getFingerPrint().equals(revokedMeta.getFpForMessage())) {
                                        AlarmsProvider.createAlarm(activity, type, friendUid, friendNickname, text, AlarmsProvider.TYPE_GUEST, dto.getFingerPrint());
                                    }
                                }
                                return;
                            } else if (type == MsgType.TYPE_EDIT) {
                                // An edit refreshes the alarm only if the edited message's
                                // fingerprint equals the one the alarm shows.
                                AlarmMessageDto dto = null;
                                dto = MyApplication.getInstance().getIMManager().getAlarmsManager().getAlarm(AlarmsProvider.TYPE_GUEST, friendUid);
                                EditMessageData editMsg = MsgBodyRoot.GSON.fromJson(text, EditMessageData.class);
                                if (dto.getFingerPrint().equals(editMsg.getFpForMessage())) {
                                    AlarmsProvider.createAlarm(activity, type, friendUid, friendNickname, text, AlarmsProvider.TYPE_GUEST, dto.getFingerPrint());
                                }
                                return;
                            } else if (type == MsgType.TM_TYPE_FACE_REPLY) {
                                return;
                            } else {
                                // All other types, such as text, image, file, voice, location and
                                // contact, create an alarm keyed by the extra value, which is the
                                // message fingerprint.
                                AlarmsProvider.createAlarm(activity, type, friendUid, friendNickname, text, AlarmsProvider.TYPE_GUEST, extra);
                            }
                        } else {
                            Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
                        }

                    }
                }.execute(callback);
            }
        }
    }

    /**
     * 发送消息（不需要被引用）.
     *
     * @see #sendGuestMessage(Activity, int, String, String, String, String, QuoteMeta, Observer)
     */
    private static void sendGuestMessageWithoutQuote(Activity activity, int type, String friendUid, String friendNickname, String text, String extra, Observer callback) {
        // Passes a null quote; otherwise the same as sendGuestMessage.
        sendGuestMessage(activity, type, friendUid, friendNickname, text, extra, null, callback);
    }

    /**
     * extra is the caller's fingerprint, and the delete list travels as JSON of the
     * MultiMessagesDelMeta.
     */
    public static void sendMultiMessagesDelete(Activity activity, String extra, String uidForDelChatting, String nicknameForDelChatting, MultiMessagesDelMeta multiMesagesDelReq, Observer callback) {
        Observer sentCallback = (o, arg) -> onMultiDeleteSent(callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TM_TYPE_MULTI_DELETIONS, uidForDelChatting, nicknameForDelChatting, new Gson().toJson(multiMesagesDelReq), extra, sentCallback);
    }

    /**
     * 发送消息（需要被引用）.
     */
    public static void sendQuoteMessage(Activity activity, String friendUid, String friendNickname, String content, QuoteMeta quoteMeta, Observer callback) {
        // The same fingerprint is used for the wire message and for the local quoted Message built
        // after success.
        String fingerPrint = Protocal.genFingerPrint();

        Observer sentCallback = (o, arg) -> notifyQuoteTextSent(content, fingerPrint, quoteMeta, activity, friendUid, callback, o, arg);

        sendGuestMessage(activity, MsgType.TYPE_TEXT, friendUid, friendNickname, content, fingerPrint, quoteMeta, sentCallback);
    }

    /**
     * 重发消息
     *
     * @param lastFingerPrint 原消息的指纹
     */
    public static void resendQuoteMessage(Activity activity, String friendUid, String friendNickname, String content, QuoteMeta quoteMeta, String lastFingerPrint, Observer callback) {
        // An empty original fingerprint cancels the resend without calling the callback.
        if (TextUtils.isEmpty(lastFingerPrint)) return;

        // 先存入消息发送队列等待重发
        if (quoteMeta instanceof Message) {
            // Only when the quote object is itself a Message is it re-registered before sending;
            // any other QuoteMeta is just sent.
            Message retryMsg = (Message) quoteMeta;
            MyApplication.getInstance().getIMManager().getMessagesProvider().reRegisterGhost(retryMsg);
        }

        // 实际发送
        Observer sentCallback = (o, arg) -> onQuoteResent(callback, o, arg);
        // Reuses lastFingerPrint as extra rather than generating a new one.
        sendGuestMessage(activity, MsgType.TYPE_TEXT, friendUid, friendNickname, content, lastFingerPrint, quoteMeta, sentCallback);
    }

    public static void sendReplayFace(Activity activity, String friendUid, String friendNickname, ReplayFaceData replayFaceData, Observer callback) {
        // Face replies get a fresh fingerprint and, after success, only the caller's callback
        // runs.
        String fingerPrint = Protocal.genFingerPrint();
        Observer sentCallback = (o, arg) -> onReplayFaceSent(callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TM_TYPE_FACE_REPLY, friendUid, friendNickname, new Gson().toJson(replayFaceData), fingerPrint, sentCallback);
    }

    public static void sendRevokedMultiDelete(Activity activity, String extra, String uidForDelChatting, String nicknameForDelChatting, RevokedMeta rvm, Observer callback) {
        Observer sentCallback = (o, arg) -> onRevokeSent(callback, o, arg);
        // Wraps the single revoked fingerprint in a delete list, so the receiver and the alarm
        // branch in onPostExecute handle it as a multi-deletion.
        MultiMessagesDelMeta delReq = new MultiMessagesDelMeta(rvm.getFpForMessage());
        sendGuestMessageWithoutQuote(activity, MsgType.TM_TYPE_MULTI_DELETIONS, uidForDelChatting, nicknameForDelChatting, new Gson().toJson(delReq), extra, sentCallback);
    }

    /**
     * Takes the caller's fingerprint and serialises the file meta as the body text.
     */
    public static void sendShortVideoMessage(Activity activity, String friendUid, String friendNickname, FileMeta fileMeta, String fingerPrint, Observer callback) {
        Observer sentCallback = (o, arg) -> onShortVideoSent(callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_SHORTVIDEO, friendUid, friendNickname, new Gson().toJson(fileMeta), fingerPrint, sentCallback);
    }

    public static void resendShortVideoMessage(Activity activity, String friendUid, String friendNickname, FileMeta fileMeta, String fingerPrint, Message tempMsg4ForMessageRetry, Observer callback) {
        // Both an empty fingerprint and a null fileMeta end the resend quietly, and the message is
        // not re-registered.
        if (TextUtils.isEmpty(fingerPrint)) return;

        if (fileMeta != null) {
            // Re-registers the retry message before sending, as the lottie and quote resends do.
            MyApplication.getInstance().getIMManager().getMessagesProvider().reRegisterGhost(tempMsg4ForMessageRetry);

            Observer sentCallback = (o, arg) -> onShortVideoResent(callback, o, arg);
            sendGuestMessageWithoutQuote(activity, MsgType.TYPE_SHORTVIDEO, friendUid, friendNickname, new Gson().toJson(fileMeta), fingerPrint, sentCallback);
        }
    }

    // 向服务器发送数据
    private static int sendToServer(Context context, MsgBody4Guest mb, boolean encrypt, String fingerPrint) {
        String result;
        // The whole body, including m, s, vt and the quote, is sent as one JSON string.
        result = new Gson().toJson(mb);
        // Passes the constant "0" as the recipient argument and the temp-chat protocol type, and
        // returns the send code that onPostExecute checks against 0.
        return MessageSender.sendWithFingerprint(context, "0", result, encrypt, fingerPrint, UserProtocalsType.MT42_OF_TEMP$CHAT$MSG_A$TO$SERVER);

    }

    /**
     * Voice content is already a string, so it is sent without Gson; completion is reported
     * through onTextSent.
     */
    public static void sendVoiceMessage(Activity activity, String friendUid, String friendNickname, String content, String fingerPrint, Observer callback) {
        Observer sentCallback = (o, arg) -> onTextSent(callback, o, arg);
        sendGuestMessageWithoutQuote(activity, MsgType.TYPE_VOICE, friendUid, friendNickname, content, fingerPrint, sentCallback);
    }

    private static MsgBody4Guest buildGuestBody(Context context, int type, String friendUid, String text) {
        String me, nickname;
        // Reads the local user twice; both reads need a logged-in local user to be present.
        me = MyApplication.getApplication(context).getIMManager().getLocalUser().getUser_uid();
        nickname = MyApplication.getApplication(context).getIMManager().getLocalUser().getNickname();
        // The type, sender uid and nickname, peer uid and plain text form the unencrypted body
        // that sendGuestMessage may later encrypt.
        return MsgBody4Guest.constructGuestChatMsgBody(type, me, nickname, friendUid, text);
    }

    /**
     * Builds the local contact Message with the sent fingerprint and gives the caller the Message
     * returned by forwardMessage.
     */
    private static void notifyContactSent(Activity activity, String friendUid, ContactMeta contact, String fingerPrint, Observer callback, Observable observable, Object arg) {
        Message msg = MessageExt.createChatMsgEntity_OUTGO_CONTACT(contact, fingerPrint);
        msg = GuestMessageHandler.forwardMessage(activity, friendUid, msg);
        if (callback != null) {
            callback.update(null, msg);
        }
    }

    /**
     * Completion hook for sendDelConversation; no alarm is touched for this type.
     */
    private static void onDelConversationDone(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for sendRevokeRequest; the caller gets null arguments.
     */
    private static void onRevokeRequestDone(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }

    /**
     * Completion hook for sendEditMessage, called before the edit alarm check in onPostExecute.
     */
    private static void onEditDone(Observer callback, Observable observable, Object arg) {
        if (callback != null) {
            callback.update(null, null);
        }
    }
}
