/*
 * Sends a local file as a chat message to one of three target kinds, chosen by usedFor against
 * DigitStrings.ZERO, ONE and TWO. A fresh send runs checkFileBeforeSend, hashes the file off the
 * UI thread, then goes through sendFileQuick and sendFileMessage to createAndSendFile. That method
 * saves an outgoing message, uploads with FileSender.sendBigFile, and sends the message through
 * dispatchSendResult once the upload reports back. autoRetryFileMessage uses RemoteFileChecker to
 * decide whether a failed message can reuse its uploaded copy under the same fingerprint or must
 * upload again.
 */
package app.filesend;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.account.AccountService;
import app.chat.forward.MessageDispatcher;
import app.chat.forward.MessageSender;
import app.chat.group.GroupMessageHandler;
import app.chat.group.GroupMessageSender;
import app.chat.guest.GuestMessageHandler;
import app.chat.guest.GuestMessageSender;
import app.common.AppUtils;
import app.session.DigitStrings;
import app.upload.UploadManager;
import app.util.StringUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 大文件发送帮助类。
 *
 * <p>一个文件的发送过程中要做的事是：</p>
 * <ol>
 *   <li>检查待发文件是否满足条件；</li>
 *   <li>生成该文件的 md5 码（用于唯一身份标识）；</li>
 *   <li>根据文件信息上传到文件服务器并发送文件消息。</li>
 * </ol>
 */
public class FileSender2 {

    private static final String TAG = "g";

    // 待发文件
    private String filePath;
    /**
     * usedFor selects the target kind. toId and chatId are passed unchanged to sendFileQuick once
     * the md5 is ready.
     */
    protected String usedFor;
    protected String toId;
    protected String chatId;
    /**
     * Used for toasts, dialogs and the md5 task, and passed on as mContext, which
     * dispatchSendResult casts to Activity.
     */
    private Context context;

    /**
     * @param c         上下文
     * @param usedFor   该消息将被用于何处
     * @param forId     此值在usedFor的值不同时会有不同的含义
     * @param chatId    会话id
     * @param filePath  要发送的文件的完整绝对路径
     *
     * @see FileSender
     */
    public FileSender2(Context c, String usedFor, String forId, String chatId, String filePath) {
        this.context = c;
        this.usedFor = usedFor;
        this.toId = forId;
        this.chatId = chatId;
        this.filePath = filePath;
    }

    /**
     * 发送本地文件（非转发、不指定文件大小和回调）。
     *
     * @param mContext  {@link Context}
     * @param forward   本次发送的消息是否为转发的消息
     * @param forId     此值在usedFor的值不同时会有不同的含义
     * @param chatId    会话id
     * @param usedFor   此消息用于何处
     * @param filePath  本次发送的文件的完整路径
     * @param fileMd5   本次发送的文件的唯一身份认证码
     */
    public static void sendFileQuick(Context mContext, boolean forward, String forId, String chatId, String usedFor, String filePath,
                                     String fileMd5) {
        // Passes size 0, so createAndSendFile takes the size from the local file, and passes no
        // observer.
        sendFileMessage(mContext, forward, forId, chatId, usedFor, filePath, fileMd5, 0, null);
    }

    /**
     * 转发或发送文件消息。
     *
     * @param mContext          上下文
     * @param forward           是否为转发
     * @param forId             接收方id
     * @param chatId            会话id
     * @param usedFor           此消息用于何处
     * @param filePath          本地文件路径
     * @param fileMd5           文件 md5
     * @param fileSize          文件大小（本地文件长度非 0 时以本地为准）
     * @param resendRemotePath  转发时使用的远程文件名
     * @param resendObserver    消息发送回调
     */
    public static void createAndSendFile(Context mContext, boolean forward, String forId, String chatId, String usedFor, String filePath,
                                    String fileMd5, long fileSize, String resendRemotePath, final Observer resendObserver) {

        File file = new File(filePath);
        String fileName = file.getName();
        long localSize = file.length();
        // A missing or empty local file has length 0, so the caller's size is kept; e.g. no local
        // copy with fileSize 5000 sends 5000.
        if (localSize != 0) fileSize = localSize;// 优先采用本地计算结果
        // Only a forward that names its remote file skips the upload. Without one the file is
        // uploaded under the new name, as a fresh send is.
        boolean reuseRemote = forward && resendRemotePath != null && !resendRemotePath.isEmpty();

        // 因为对待发的文件只有唯一的fileMd5来标识，所以重复上传的判断也只有此一个标准
        if(!reuseRemote) {
            UploadManager um = MyApplication.getApplication(mContext).getCoreManager().getUploadManager();
            // Duplicate detection keys on md5 only, so the same content started again while still
            // uploading is refused, even for another chat.
            if(um != null && um.isUploadingById(fileMd5)) {
                Log.d(TAG, "【大文件上传】要上传的大文件：" + filePath + "， 已存在相同的上传任务，本次任务没有继续！");
                WidgetUtils.showToast(mContext, "文件" + fileName + "已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
                return;
            }
        }

        // The fingerprint identifies the message and is also embedded in the remote name, where
        // RemoteFileChecker reads it back on retry.
        String fingerPrint = Protocal.genFingerPrint();
        String sendFileName;
        if (reuseRemote) {
            sendFileName = resendRemotePath;
        } else {
            UserEntity me = MyApplication.getApplication(mContext).getCoreManager().getLocalUserInfo();
            String myIdStr = (me != null) ? me.getUser_uid() : null;
            // Remote names take the form uid/forId/fingerprint_fileName. If either id is missing,
            // the bare file name is used; it has no '/', so a later retry never passes the
            // fingerprint check and uploads again.
            sendFileName = (myIdStr != null && forId != null)
                    ? (myIdStr + "/" + forId + "/" + fingerPrint + "_" + fileName)
                    : fileName;
        }
        // The local path is kept in the saved message's meta so that a retry can upload from it
        // again.
        FileMeta fileMeta = new FileMeta(sendFileName, fileMd5, fileSize, filePath);
        Message message = MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, fingerPrint);

        if(forward) {
            message.setForwardOutgoing(true);
        }

        // When offline, the message is still saved below, already marked failed, so it appears in
        // the chat for a later retry. Only the upload and the send are skipped.
        boolean offlineNow = !AppUtils.isNetworkConnected(mContext) || !AccountService.getInstance().isOnline();
        if (offlineNow) {
            message.setSendStatus(Message.SendStatus.sendFaild);
            message.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
        }

        Message chatEntity = null;
        // Each target kind stores the outgoing message through its own handler, and the returned
        // entity is what the upload updates. An unmatched usedFor leaves it null.
        if (DigitStrings.ZERO.equals(usedFor)) {
            chatEntity = MessageDispatcher.saveForwardedMessage(mContext, forId, message);
        } else if (DigitStrings.ONE.equals(usedFor)) {
            chatEntity = GuestMessageHandler.forwardMessage(mContext, forId, message);
        } else if (DigitStrings.TWO.equals(usedFor)) {
            chatEntity = GroupMessageHandler.prepareForwardMessage(mContext, forId, message);
        }

        if (offlineNow) {
            Log.w(TAG, "文件发送前检测到离线，直接标记失败, usedFor=" + usedFor + ", to=" + forId + ", fp=" + fingerPrint);
            return;
        }

        // fileSize is reassigned above, so the lambda needs this final copy.
        final long sendFileSize = fileSize;
        // After an upload this runs once the upload finishes. For a forward that reuses its remote
        // name it runs immediately. Either way it sends the message for the remote name.
        Observer observer = (Observable observable, Object obj) -> {
            dispatchSendResult(sendFileName, fileMd5, sendFileSize, usedFor, mContext, forId,
                    fingerPrint, resendObserver, chatId, observable, obj);
        };

        // 非转发（或转发却没有远程文件名）时先上传文件，上传完成后再发送消息；转发时直接发送消息
        if(!reuseRemote)
            FileSender.sendBigFile(mContext, sendFileName, filePath, fileMd5, chatEntity, observer);
        else {
            // On the reuse path the message is marked processed and forwarded. observer.update
            // then runs on this thread with null arguments, so the send happens before this method
            // returns.
            chatEntity.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
            chatEntity.setForwardOutgoing(true);
            observer.update(null, null);
        }
    }

    public static void sendFileMessage(Context mContext, boolean forward, String forId, String chatId, String usedFor, String filePath,
                                       String fileMd5, long fileSize, final Observer resendObserver) {
        // Always passes a null remote path, so even a forward uploads here.
        createAndSendFile(mContext, forward, forId, chatId, usedFor, filePath, fileMd5, fileSize, null, resendObserver);
    }

    private static boolean isLocalFileValid(FileMeta fileMeta) {
        // Meta with no local path, or a path that is not a regular non-empty file, is invalid.
        if (fileMeta == null || TextUtils.isEmpty(fileMeta.getFilePath())) {
            return false;
        }
        File file = new File(fileMeta.getFilePath());
        if (!file.isFile() || file.length() <= 0) {
            return false;
        }
        // A recorded length of 0 or less skips the comparison. Otherwise the file must still have
        // exactly that length, e.g. recorded 2048 but now 1024 fails.
        return fileMeta.getFileLength() <= 0 || file.length() == fileMeta.getFileLength();
    }

    private static void dispatchSendResult(String sendFileName, String fileMd5, long fileSize, String usedFor,
                                           Context mContext, String forId, String fingerPrint, Observer resendObserver,
                                           String chatId, Observable observable, Object data) {
        // The sent meta carries only the remote name, md5 and size, with no local path. The
        // context is cast to Activity, so callers must pass one.
        FileMeta realFileMeta = new FileMeta(sendFileName, fileMd5, fileSize, null);
        if (DigitStrings.ZERO.equals(usedFor)) {
            MessageSender.sendAttachment((Activity) mContext, forId, realFileMeta, fingerPrint, resendObserver);
        } else if (DigitStrings.ONE.equals(usedFor)) {
            GuestMessageSender.sendFileMessage((Activity) mContext, forId, chatId, realFileMeta, fingerPrint, resendObserver);
        } else if (DigitStrings.TWO.equals(usedFor)) {
            GroupMessageSender.sendGroupAttachment((Activity) mContext, forId, realFileMeta, fingerPrint, resendObserver);
        }
    }

    /**
     * 发送失败的文件消息——自动重试方案。
     *
     * <p>逻辑：先按 fp 校验云端；同 fp 且大小匹配 → 直接按同一消息重发附件；否则本地文件有效时重新上传后再发送，
     * 本地文件无效则标记失败。</p>
     *
     * @param activity      容器 Activity
     * @param usedFor       聊天类型
     * @param currentToId   目标用户名或群组id
     * @param currentChatId 会话对象id
     * @param sendFailMsg   发送失败的消息
     * @param resendObserver 重发消息回调
     */
    public static void autoRetryFileMessage(Activity activity, String usedFor, String currentToId,
                                            String currentChatId, Message sendFailMsg, Observer resendObserver) {
        if (activity == null || sendFailMsg == null) {
            return;
        }
        // The retry reuses the original fingerprint and the file meta stored as JSON in the
        // message text. The remote name in that meta is both the upload target and what the
        // fingerprint is checked against.
        String fp = sendFailMsg.getFingerPrintOfProtocal();
        FileMeta fileMeta = parseFileMeta(sendFailMsg.getText());
        if (TextUtils.isEmpty(fp) || fileMeta == null || TextUtils.isEmpty(fileMeta.getFileName())
                || TextUtils.isEmpty(fileMeta.getFileMd5())) {
            markSendFailed(activity, usedFor, sendFailMsg, "invalid file metadata");
            return;
        }

        // This is the same connectivity test as createAndSendFile. Failing it marks the message
        // failed at once, without any network probe.
        boolean offlineNow = !AppUtils.isNetworkConnected(activity) || !AccountService.getInstance().isOnline();
        if (offlineNow) {
            markSendFailed(activity, usedFor, sendFailMsg, "network unavailable");
            return;
        }

        // Shown as sending while the remote check runs in the background.
        sendFailMsg.setSendStatus(Message.SendStatus.sending);

        new AsyncLoadTask(activity, false) {
            @Override
            protected Object doInBackground(Object params[]) {
                try {
                    // Probing runs off the UI thread. Any throwable counts as not verified, which
                    // leads to the upload path instead of failing outright.
                    return RemoteFileChecker.verifyRemoteFile(activity.getApplicationContext(),
                            fileMeta.getFileName(), fileMeta.getFileLength(), fp);
                } catch (Throwable t) {
                    Log.w(TAG, "autoRetryFileMessage verify", t);
                    return Boolean.FALSE;
                }
            }

            @Override
            protected void onPostExecuteImpl(Object obj) {
                // The message may have been confirmed as received while the check ran; in that
                // case nothing more is done.
                if (sendFailMsg.getSendStatus() == Message.SendStatus.beReceived) {
                    return;
                }
                // A verified remote copy is resent under the same fingerprint with no upload.
                if (Boolean.TRUE.equals(obj)) {
                    sendFailMsg.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                    resendFile(activity, usedFor, currentToId, currentChatId, fileMeta, fp, resendObserver);
                    refreshChatList(activity, usedFor);
                    return;
                }

                // Uploading again needs the local file to still exist and match the recorded size.
                if (!isLocalFileValid(fileMeta)) {
                    markSendFailed(activity, usedFor, sendFailMsg, "local file missing");
                    return;
                }
                // Uploads under the same remote name and updates the same message, so the
                // fingerprint embedded in the name still matches on any later retry.
                FileSender.sendBigFile(activity, fileMeta.getFileName(), fileMeta.getFilePath(),
                        fileMeta.getFileMd5(), sendFailMsg, (Observable observable, Object arg) -> {
                            onSent(sendFailMsg, activity, usedFor, currentToId, currentChatId,
                                    fileMeta, fp, resendObserver, observable, arg);
                        });
            }

            private void onSent(Message msg, Activity act, String used, String to, String chat,
                                FileMeta meta, String fp, Observer obs, Observable observable, Object arg) {
                // Runs when the upload reports back; the observable and its argument are not
                // examined.
                msg.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                resendFile(act, used, to, chat, meta, fp, obs);
                refreshChatList(act, used);
            }
        }.execute(new Void[0]);
    }

    private static void resendFile(Activity activity, String usedFor, String currentToId,
                                   String currentChatId, FileMeta fileMeta, String fingerPrint,
                                   Observer resendObserver) {
        // As in dispatchSendResult, the meta is sent without the local path.
        FileMeta resendFileMeta = new FileMeta(fileMeta.getFileName(),
                fileMeta.getFileMd5(), fileMeta.getFileLength(), null);
        if (DigitStrings.ZERO.equals(usedFor)) {
            MessageSender.sendAttachment(activity, currentToId, resendFileMeta, fingerPrint, resendObserver);
        } else if (DigitStrings.ONE.equals(usedFor)) {
            GuestMessageSender.sendFileMessage(activity, currentToId, currentChatId,
                    resendFileMeta, fingerPrint, resendObserver);
        } else if (DigitStrings.TWO.equals(usedFor)) {
            GroupMessageSender.sendGroupAttachment(activity, currentToId, resendFileMeta,
                    fingerPrint, resendObserver);
        }
    }

    private static void markSendFailed(Activity activity, String usedFor, Message sendFailMsg, String reason) {
        if (sendFailMsg != null) {
            // Both status levels are set to failed before the refresh, so the list shows the
            // failure.
            sendFailMsg.setSendStatus(Message.SendStatus.sendFaild);
            sendFailMsg.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
        }
        Log.w(TAG, "file auto retry failed: " + reason);
        refreshChatList(activity, usedFor);
    }

    private static void refreshChatList(Activity activity, String usedFor) {
        // Group chats (TWO) refresh the groups provider and every other usedFor refreshes the
        // general messages provider. The provider comes from MyApplication.getInstance; the
        // activity is only null-checked.
        if (activity == null) {
            return;
        }
        (DigitStrings.TWO.equals(usedFor)
                ? MyApplication.getInstance().getCoreManager().getGroupsMessagesProvider()
                : MyApplication.getInstance().getCoreManager().getMessagesProvider()).refresh();
    }

    private static FileMeta parseFileMeta(String json) {
        // Empty text, or JSON that FileMeta.fromJSON rejects, gives null, which
        // autoRetryFileMessage treats as invalid metadata.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return FileMeta.fromJSON(json);
        } catch (Exception e) {
            Log.w(TAG, "parse file meta failed", e);
            return null;
        }
    }

    /**
     * 检查待发文件是否满足条件。<br>
     * 当待发文件不存在、非文件或大小非法（超过 2147483648 字节或为 0）时，直接在此阶段做拦截处理。
     *
     * @return true表示可以继续发送文件，否则，表示文件不满足条件，将停止后续发送
     */
    public boolean checkFileBeforeSend() {
        // An exception during the checks leaves this false and shows a generic retry toast.
        boolean result = false;
        try {
            File file = new File(filePath);
            if (filePath == null || !file.exists()) {
                Log.w(TAG, "【SendFile】要发送的文件" + filePath + "不存在，本地发送没有继续！");
                WidgetUtils.showToast(context, "文件不存在，发送已被取消！" , WidgetUtils.ToastType.WARN);
                result = false;
            } else if (file.isDirectory()) {
                Log.w(TAG, "【SendFile】要发送的" + filePath + "不是文件，本地发送没有继续！");
                WidgetUtils.showToast(context, "不是文件，发送已被取消！" , WidgetUtils.ToastType.WARN);
                result = false;
            } else if (file.length() > 2147483648L || file.length() <= 0) {
                // The limit is 2147483648 bytes (2^31), shown formatted by StringUtils. A file of
                // exactly that size passes, and an empty file is rejected with the same oversize
                // dialog.
                Log.w(TAG, "【SendFile】要发送的文件" + filePath + "大小非法，(MAX=2147483648字节)，本地发送没有继续！");
                WidgetUtils.showAlertDialog(context, "文件超限提示",
                        "文件过大，当前允许最大发送" + StringUtils.formatFileSize(2147483648.0, 0) + "的文件，本次发送已取消！");
                result = false;
            } else
                result = true;
        } catch (Exception e) {
            Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
            WidgetUtils.showToast(this.context, "文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
        }
        return result;
    }

    /**
     * 检查待发文件，通过后在子线程中计算文件的 md5 码（文件可能很大，放在主线程会阻塞ui），
     * 计算成功后发送文件。
     */
    public void computeMd5AndSend() {
        // 检查待发文件 ，如果通过检查，后面将继续上传等逻辑；如未通过检查，就什么都不做了
        boolean ok = this.checkFileBeforeSend();
        // When the check fails, nothing is sent, and the only message shown is the one
        // checkFileBeforeSend displayed.
        if (ok) {
            new File(filePath);
            new AsyncLoadTask(context, "文件准备中，请稍候..") {

                @Override
                protected Object doInBackground(Object[] params) {
                    // The params are ignored; computeMd5 reads the path from the enclosing
                    // instance.
                    return computeMd5((String[]) params);
                }

                @Override
                protected void onPostExecuteImpl(final Object result) {
                    // md5 计算成功则直接上传和发送
                    if (result != null && (result instanceof String)) {
                        // Only a String result counts as success. The send is a fresh, non-forward
                        // one with no size or callback.
                        FileSender2.sendFileQuick(context , false, FileSender2.this.toId, FileSender2.this.chatId,
                                FileSender2.this.usedFor, FileSender2.this.filePath, (String) result);
                    } else {
                        WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
                    }
                }

                /**
                 * 非UI线程中执行：计算待发文件的 md5 码，失败时返回 null。
                 */
                protected String computeMd5(String... fileModel) {
                    try {
                        // Any exception is logged and reported as null, which onPostExecuteImpl
                        // turns into a warning toast.
                        return AppUtils.getFileMd5(FileSender2.this.filePath);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    return null;
                }

            }.execute(new String[0]);
        }
    }
}
