/*
 * Sends a recorded or stored short video as a chat message through one of three chat channels,
 * chosen by usedFor matching DigitStrings.ZERO, ONE or TWO. A new recording goes through an
 * instance. showSendConfirm optionally asks the user, then prepareAndSend validates the file,
 * computes its MD5 in the background, renames the file by that MD5, saves a scaled first-frame
 * thumbnail and calls the static sendShortVideo. sendShortVideo builds an outgoing message with a
 * fresh fingerprint and saves it through the channel's handler. It then either uploads the file
 * or, when forwarding, calls the upload observer at once so that dispatchNewSend sends the
 * message. resendShortVideo and autoRetryShortVideo first ask RemoteFileVerifier whether the
 * server already holds the file, and skip the upload when it does.
 */
package app.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.chat.forward.MessageDispatcher;
import app.chat.forward.MessageSender;
import app.chat.group.GroupMessageHandler;
import app.chat.group.GroupMessageSender;
import app.chat.guest.GuestMessageHandler;
import app.chat.guest.GuestMessageSender;
import app.common.AppUtils;
import app.common.BitmapLoader;
import app.session.DigitStrings;
import app.upload.UploadManager;

import app.account.AccountService;

import app.util.AudioFiles;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import app.util.StringUtils;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 短视频发送控制类。
 */
public class ShortVideoSender
{
	/**
	 * Log tag shared by every static and instance log call below.
	 */
	private final static String TAG = "g";

	/**
	 * 上下文对象（一般为聊天界面）。
	 */
	private Context context;
	/**
	 * 此属性的值定义在{@link DigitStrings}中，用于区分是哪个聊天功能在使用。
	 */
	private String usedFor;
	/**
	 * 消息要发往的目标。
	 */
	private String toUid;
	/**
	 * 如果本次短视频信息发送是针对的一个群聊，则此属性是要发往的目标群id。
	 */
	private String chatGroupId;
	/**
	 * 要发往对方的短视频本地文件路径。
	 */
	private String filePath;
	/**
	 * 短视频的时长（毫秒）。
	 */
	private long durationMs;
	/**
	 * 是否限制短视频时间。
	 */
	private boolean limitedDuration;
	/**
	 * 是否需要弹出确认发送窗口。
	 */
	private boolean confirmBeforeSend;

	/**
	 * 短视频发送构造方法（发送前弹出确认窗口）。
	 *
	 * @param context 上下文对象（一般为聊天界面）
	 * @param usedFor 此属性的值定义在{@link DigitStrings}中，用于区分是哪个聊天功能在使用
	 * @param toUid 消息要发往的目标
	 * @param chatGroupId 目标群id
	 * @param filePath 要发往对方的短视频本地文件路径
	 * @param durationMs 短视频时长（毫秒）
	 * @param limitedDuration 是否限制短视频时间
	 */
	public ShortVideoSender(Context context, String usedFor
			, String toUid, String chatGroupId, String filePath
			, long durationMs, boolean limitedDuration)
	{
		// Passes confirmBeforeSend as true, so showSendConfirm will open the confirmation dialog
		// instead of sending straight away.
		this(context, usedFor, toUid, chatGroupId, filePath, durationMs, limitedDuration, true);
	}

	/**
	 * 短视频发送构造方法。
	 *
	 * @param context 上下文对象（一般为聊天界面）
	 * @param usedFor 此属性的值定义在{@link DigitStrings}中，用于区分是哪个聊天功能在使用
	 * @param toUid 消息要发往的目标
	 * @param chatGroupId 目标群id
	 * @param filePath 要发往对方的短视频本地文件路径
	 * @param durationMs 短视频时长（毫秒）
	 * @param limitedDuration 是否限制短视频时间
	 * @param confirmBeforeSend 发送前是否弹出确认窗口
	 */
	public ShortVideoSender(Context context, String usedFor
			, String toUid, String chatGroupId, String filePath
			, long durationMs, boolean limitedDuration, boolean confirmBeforeSend)
	{
		// Only stores the arguments; no check runs here, so a null or missing filePath is caught
		// later by showSendConfirm and validateSendFile.
		this.context = context;
		this.usedFor = usedFor;
		this.toUid = toUid;
		this.chatGroupId = chatGroupId;
		this.filePath = filePath;
		this.durationMs = durationMs;
		this.limitedDuration = limitedDuration;
		this.confirmBeforeSend = confirmBeforeSend;
	}

	/**
	 * 重新为原始文件名命名（加上文件的md5码）。
	 *
	 * @param file      文件对象
	 * @param md5ToName 要重命名的文件的MD5码
	 * @param duration  短视频时长
	 * @return 重命名返回的新文件
	 */
	public static File renameTempFile(File file, String md5ToName, long duration)
	{
		// Returns null when md5ToName is null, when the rename fails or throws, or when building
		// the name throws; only a successful rename yields a file.
		File returnFile = null;
		if (md5ToName != null)
		{
			try
			{
				//生成新的文件名
				String newFileName = VideoFileUtils.buildVideoFileName(duration, md5ToName);

				try
				{
					// The target stays in the source's own directory, so only the file name
					// changes, to the name VideoFileUtils builds from the duration and MD5.
					returnFile = new File(file.getParent() + "/" + newFileName);
					// renameTo reports most failures by returning false rather than throwing, so
					// that case falls through to the same cleanup as an exception.
					if (file.renameTo(returnFile))
					{
						return returnFile;
					}
					Log.e(TAG, "【SendShortVideo】将临时文件" + file + "重命名失败了，上传将不能继续！");
				}
				catch (Exception e)
				{
					Log.e(TAG, "【SendShortVideo】将临时文件" + file + "重命名失败了，上传将不能继续！", e);
				}

				// 重命名出错时删除目标文件和临时文件
				try
				{
					// This runs only when the rename failed or threw. Both the target and the temporary
					// file are removed, and null is returned.
					returnFile.delete();
					// Deleting the source as well means a failed rename also discards the
					// recording; prepareAndSend treats the null result as a cancelled send.
					file.delete();
				}
				catch (Exception e){}
				// Cleared so the caller gets null even though a target File object was built.
				returnFile = null;
			}
			catch (Exception e)
			{
				// Catches errors raised while building the new name, before returnFile is
				// assigned, so the result stays null.
				Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，" + e.getMessage() + "，上传将不能继续！", e);
			}
		}
		// Only failure paths reach this line, because success returns early and each failure path
		// leaves returnFile null.
		return returnFile;
	}

	/**
	 * 重新发送本地短视频文件。
	 *
	 * @param activity 当前界面
	 * @param isForward 是否是转发
	 * @param usedFor 短视频所属功能
	 * @param toUid 要发往的目标
	 * @param chatGroupId 目标群id
	 * @param cme 短视频文件信息
	 * @param fp 原消息的指纹码
	 * @param retryUploadObserver 重新发送完成后回调处理
	 * @param videoWidth 视频宽度（<=0时自动获取）
	 * @param videoHeight 视频高度（<=0时自动获取）
	 * @param duration 视频时长（<=0时自动获取）
	 */
	public static void resendShortVideo(Activity activity
			, boolean isForward, String usedFor, String toUid, String chatGroupId
			, FileMeta cme, String fp, Observer retryUploadObserver
			, int videoWidth, int videoHeight, long duration)
	{
		// A null activity or file meta makes the resend a silent no-op, and the observer is never
		// called.
		if (activity == null || cme == null)
		{
			return;
		}
        // For a forward, the stored file name is passed as forwardFileName, so sendShortVideo
        // keeps it instead of building a new per-user name, and it skips the upload.
        if (isForward) {
            // 转发时直接发送
            sendShortVideo(activity, true, toUid, chatGroupId, usedFor, cme.getFilePath(), cme.getFileMd5(), cme.getFileName(), retryUploadObserver, videoWidth, videoHeight, duration);
            return;
        }

		// Trimming means a blank fingerprint becomes empty and turns verification off below.
		String fpTrim = fp != null ? fp.trim() : null;
		String localPath = cme.getFilePath();

		// 先校验远端文件是否可用：可用则不重复上传，否则走正常上传路径
		boolean couldVerify = !TextUtils.isEmpty(fpTrim)
				&& !TextUtils.isEmpty(cme.getFileName())
				&& !TextUtils.isEmpty(cme.getFileMd5())
				&& !TextUtils.isEmpty(localPath)
				&& new File(localPath).isFile();  // 确认本地文件存在
		// All five conditions must hold; the local file is required because a failed remote check
		// falls back to uploading from localPath.
		if (couldVerify)
		{
			// The remote check runs in doInBackground, away from the UI thread, and onResult acts
			// on the Boolean it returns.
			new AsyncLoadTask(activity, false)
			{

				@Override
				protected Object doInBackground(Object[] objects) {
					return verifyFile((Void[]) objects);
				}

				// Any Throwable from the verifier counts as "not available", which routes the clip
				// to the normal upload path.
				protected Boolean verifyFile(Void... params)
				{
					try
					{
						return RemoteFileVerifier.verifyRemoteFile(
								activity.getApplicationContext(),
								cme.getFileName(),
								cme.getFileMd5(),
								cme.getFileLength(),
								fpTrim);
					}
					catch (Throwable tr)
					{
						Log.w(TAG, "afterBubbleRemovedTryResendShortVideo verify", tr);
						return false;
					}
				}

                @Override
                protected void onResult(Object o) {
                    // Both null and false take the upload path; only Boolean.TRUE skips it.
                    if (!Boolean.TRUE.equals(o))
                    {
                        // 远端文件不可用：走正常上传路径
                        sendShortVideo(activity, false, toUid, chatGroupId, usedFor, localPath, cme.getFileMd5(), null, retryUploadObserver, videoWidth, videoHeight, duration);
                        return;
                    }
                    // 远端文件可用：不再上传，直接发送消息
                    int width = videoWidth > 0 ? videoWidth : cme.getVideoWidth();
                    int height = videoHeight > 0 ? videoHeight : cme.getVideoHeight();
                    if (width <= 0 || height <= 0)
                    {
                        int[] localSize = AppUtils.getVideoSize(localPath);
                        width = localSize[0];
                        height = localSize[1];
                    }
                    // When no positive duration is passed, it is derived from the stored file name
                    // by VideoFileUtils.
                    long dur = duration > 0 ? duration : VideoFileUtils.getDurationMillis(cme.getFileName());
                    // The file was confirmed present before the task started but may be gone by
                    // now, so the saved message keeps the path only if it still exists.
                    boolean hasLocalFile = new File(localPath).exists();
                    FileMeta forwardFileMeta = new FileMeta(cme.getFileName(), cme.getFileMd5(), cme.getFileLength()
                            , hasLocalFile ? localPath : null, width, height, dur);
                    // Reusing fpTrim as the fingerprint keeps the resent message tied to the
                    // original one instead of creating a new identity.
                    Message outFileMessage = MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(forwardFileMeta, fpTrim);
                    // Sending needs both a network connection and a logged-in account; either one
                    // missing counts as offline.
                    boolean netOk = AppUtils.isNetworkConnected(activity) && AccountService.getInstance().isLoggedIn();
                    if (!netOk)
                    {
                        // An offline message is still saved below, marked as failed on both status
                        // levels.
                        outFileMessage.setSendStatus(Message.SendStatus.sendFaild);
                        outFileMessage.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
                    }
                    else
                    {
                        outFileMessage.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                    }
                    Message savedFileMessage = null;
                    // Any usedFor value other than the three known ones leaves savedFileMessage
                    // null, and the method stops at the next check.
                    if (DigitStrings.ZERO.equals(usedFor))
                    {
                        savedFileMessage = MessageDispatcher.saveForwardedMessage(activity, toUid, outFileMessage);
                    }
                    else if (DigitStrings.ONE.equals(usedFor))
                    {
                        savedFileMessage = GuestMessageHandler.forwardMessage(activity, toUid, outFileMessage);
                    }
                    else if (DigitStrings.TWO.equals(usedFor))
                    {
                        savedFileMessage = GroupMessageHandler.prepareForwardMessage(activity, toUid, outFileMessage);
                    }
                    // When offline, or when no handler saved the message, nothing is sent; the
                    // message saved in the failed state stays as it is.
                    if (!netOk || savedFileMessage == null)
                    {
                        Log.w(TAG, "resend skip-upload: offline or cme null, usedFor=" + usedFor);
                        return;
                    }
                    // The dispatched meta carries no local path because it refers to the copy
                    // already on the server.
                    FileMeta remoteFileMeta = new FileMeta(cme.getFileName(), cme.getFileMd5(), cme.getFileLength()
                            , null, width, height, dur);
                    // Dispatch follows the same three branches as the save, passing the saved
                    // message and the original fingerprint.
                    if (DigitStrings.ZERO.equals(usedFor))
                    {
                        MessageSender.resendShortVideoMessage(activity, toUid, remoteFileMeta, fpTrim, savedFileMessage, retryUploadObserver);
                    }
                    else if (DigitStrings.ONE.equals(usedFor))
                    {
                        GuestMessageSender.resendShortVideoMessage(activity, toUid, chatGroupId, remoteFileMeta, fpTrim, savedFileMessage, retryUploadObserver);
                    }
                    else if (DigitStrings.TWO.equals(usedFor))
                    {
                        GroupMessageSender.resendGroupShortVideo(activity, toUid, remoteFileMeta, fpTrim, savedFileMessage, retryUploadObserver);
                    }
                }
            }.execute(new Void[0]);
        }
        else
        {
            // 缺少校验条件：走正常上传路径
            sendShortVideo(activity, false, toUid, chatGroupId, usedFor, localPath, cme.getFileMd5(), null, retryUploadObserver, videoWidth, videoHeight, duration);
        }
	}

	/**
	 * 自动重试发送失败的短视频消息。<br>
	 * 先在后台校验远端文件是否可用：可用则直接重发消息，否则重新上传本地文件后再发送；
	 * 条件不满足时将消息标记为发送失败。
	 *
	 * @param activity      当前界面
	 * @param usedFor       短视频所属功能
	 * @param sendHashId    消息要发往的目标
	 * @param chatGroupId   目标群id
	 * @param message       要重试的消息
	 * @param retryObserver 重发完成后回调处理
	 */
	public static void autoRetryShortVideo(Activity activity, String usedFor, String sendHashId, String chatGroupId, Message message, Observer retryObserver)
	{
		// Null input returns without marking anything failed or refreshing the list.
		if (activity == null || message == null)
		{
			return;
		}

		// The retry depends on the message's existing fingerprint, because both the remote check
		// and the resend use it.
		String fp = message.getFingerPrintOfProtocal();
		Object textObject = message.getTextObject();
		// The instanceof test also rejects a null text object.
		if (TextUtils.isEmpty(fp) || !(textObject instanceof FileMeta))
		{
			failAutoRetry(activity, usedFor, message, "invalid short video metadata");
			return;
		}
		FileMeta fileMeta = (FileMeta) textObject;
		if (TextUtils.isEmpty(fileMeta.getFileName()) || TextUtils.isEmpty(fileMeta.getFileMd5()))
		{
			failAutoRetry(activity, usedFor, message, "empty short video fileName/md5");
			return;
		}
		// Connectivity is checked before the background work, so an offline retry fails at once
		// without calling the verifier.
		boolean netOk = AppUtils.isNetworkConnected(activity) && AccountService.getInstance().isLoggedIn();
		if (!netOk)
		{
			failAutoRetry(activity, usedFor, message, "network unavailable");
			return;
		}

		// 将消息状态置为发送中
		message.setSendStatus(Message.SendStatus.sending);

		// Verification runs in the background; onResult then resends directly, re-uploads, or
		// marks the message failed.
		new AsyncLoadTask(activity, false)
		{
			@Override
			protected Object doInBackground(Object[] objects) {
				return verifyFileAsync((Void[]) objects);
			}

			// A Throwable from the verifier becomes false, which sends the retry to the re-upload
			// branch.
			protected Boolean verifyFileAsync(Void... params)
			{
				try
				{
					return RemoteFileVerifier.verifyRemoteFile(
							activity.getApplicationContext(),
							fileMeta.getFileName(),
							fileMeta.getFileMd5(),
							fileMeta.getFileLength(),
							fp);
				}
				catch (Throwable tr)
				{
					Log.w(TAG, "autoRetryShortVideoMessage verify", tr);
					return false;
				}
			}

            @Override
            protected void onResult(Object o) {
                // If the message was marked as received while verification ran, the retry is
                // dropped with no status change.
                if (message.getSendStatus() == Message.SendStatus.beReceived) {
                    return;
                }
                // Dimensions come only from the stored meta here; unlike resendShortVideo, this
                // path does not probe the file, so a stored 0 stays 0.
                int width = videoWidthOf(fileMeta);
                int height = videoHeightOf(fileMeta);
                long dur = fileMeta.getDuration() > 0 ? fileMeta.getDuration() : VideoFileUtils.getDurationMillis(fileMeta.getFileName());
                // The server already has the file, so the upload is skipped: the message is marked
                // processOk, resent and the list refreshed.
                if (Boolean.TRUE.equals(o)) {
                    message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                    dispatchRetry(activity, usedFor, sendHashId, chatGroupId, fileMeta, fp, message, retryObserver, width, height, dur);
                    refreshMessageList(activity, usedFor);
                    return;
                }
                // Without a readable local file the clip cannot be re-uploaded, so the retry fails
                // here.
                String localPath = fileMeta.getFilePath();
                if (TextUtils.isEmpty(localPath) || !new File(localPath).isFile()) {
                    failAutoRetry(activity, usedFor, message, "local short video missing");
                    return;
                }
                // Marked pending and refreshed before the upload starts, so the list shows the
                // message as in progress.
                message.setSendStatusSecondary(Message.SendStatusSecondary.pending);
                refreshMessageList(activity, usedFor);
                // After the upload, the resend reuses the same fingerprint and message object,
                // with a meta that has no local path.
                Observer uploadObserver = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        FileMeta dispatchMeta = new FileMeta(fileMeta.getFileName(), fileMeta.getFileMd5(), fileMeta.getFileLength(), null, width, height, dur);
                        if (DigitStrings.ZERO.equals(usedFor)) {
                            MessageSender.resendShortVideoMessage(activity, sendHashId, dispatchMeta, fp, message, retryObserver);
                        } else if (DigitStrings.ONE.equals(usedFor)) {
                            GuestMessageSender.resendShortVideoMessage(activity, sendHashId, chatGroupId, dispatchMeta, fp, message, retryObserver);
                        } else if (DigitStrings.TWO.equals(usedFor)) {
                            GroupMessageSender.resendGroupShortVideo(activity, sendHashId, dispatchMeta, fp, message, retryObserver);
                        }
                    }
                };
                // The upload uses the stored file name, which is the name the message's meta
                // already carries.
                ShortVideoUploader.uploadShortVideo(activity, fileMeta.getFileName(), localPath, fileMeta.getFileMd5(), message, uploadObserver);
            }
        }.execute(new Void[0]);
    }

	/**
	 * Returns 0 for a null meta; the height helper below does the same.
	 */
	private static int videoWidthOf(FileMeta fileMeta)
	{
		return fileMeta != null ? fileMeta.getVideoWidth() : 0;
	}

	private static int videoHeightOf(FileMeta fileMeta)
	{
		return fileMeta != null ? fileMeta.getVideoHeight() : 0;
	}

	/**
	 * 【供 {@link #autoRetryShortVideo} 使用】按 usedFor 分流到重发接口。
	 */
	private static void dispatchRetry(Activity context, String usedFor, String sendHashId, String chatGroupId
			, FileMeta fileMeta, String fp, Message message, Observer observer
			, int videoWidth, int videoHeight, long duration)
	{
		// The meta drops the local path, matching what the skip-upload resend sends.
		FileMeta retryMeta = new FileMeta(fileMeta.getFileName(), fileMeta.getFileMd5(), fileMeta.getFileLength()
				, null, videoWidth, videoHeight, duration);
		// An unknown usedFor does nothing, so the observer is never notified.
		if (DigitStrings.ZERO.equals(usedFor))
		{
			MessageSender.resendShortVideoMessage(context, sendHashId, retryMeta, fp, message, observer);
		}
		else if (DigitStrings.ONE.equals(usedFor))
		{
			GuestMessageSender.resendShortVideoMessage(context, sendHashId, chatGroupId, retryMeta, fp, message, observer);
		}
		else if (DigitStrings.TWO.equals(usedFor))
		{
			GroupMessageSender.resendGroupShortVideo(context, sendHashId, retryMeta, fp, message, observer);
		}
	}

	/**
	 * 【供 {@link #autoRetryShortVideo} 使用】自动重试失败的统一处理：
	 * 将消息标记为发送失败，并刷新消息列表。
	 */
	private static void failAutoRetry(Activity context, String usedFor, Message sm, String reason)
	{
		// A null message is still logged and the list still refreshed.
		if (sm != null)
		{
			sm.setSendStatus(Message.SendStatus.sendFaild);
			sm.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
		}
		Log.w(TAG, "short video auto retry failed: " + reason);
		refreshMessageList(context, usedFor);
	}

	private static void refreshMessageList(Activity context, String usedFor)
	{
		// Refreshes the group list for DigitStrings.TWO and the chat list for every other value,
		// null included.
		if (context == null)
		{
			return;
		}
		(DigitStrings.TWO.equals(usedFor)
				? MyApplication.getInstance().getCoreManager().getGroupMessageList()
				: MyApplication.getInstance().getCoreManager().getChatMessageList()).notifyDataChanged();
	}

	/**
	 * 准备发送短视频文件。<p>
	 *
	 * 校验文件后计算MD5码，按MD5码重命名原始短视频文件，重命名完成后再生成首帧预览图并发送。
	 */
	private void prepareAndSend()
	{
		//待上传的视频文件有效，可以继续
		if(validateSendFile())
		{
			/* 开启一个异步任务执行发送准备工作，以免阻塞UI。*/
			new AsyncLoadTask(ShortVideoSender.this.context, "视频准备中，请稍候..")
			{
				// Any exception becomes null, which onResult turns into a cancellation toast.
				protected String computeMd5(String... params)
				{
					try
					{
						return AppUtils.getFileMd5(ShortVideoSender.this.filePath);
					}
					catch (Exception e)
					{
						//当md5处理出现异常时，直接终止发送任务
						Log.w(TAG, e);
						return null;
					}
				}

				// execute passes an empty String array, so the params cast here carry nothing; the
				// path comes from the instance field.
				@Override
				protected Object doInBackground(Object[] params) {
					return computeMd5((String[]) params);
				}

				@Override
				protected void onResult(Object md5) {
					// Also covers a non-String result; either way the recording is left under its
					// original name.
					if (md5 == null || !(md5 instanceof String))
					{
						WidgetUtils.showToast(ShortVideoSender.this.context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
						return;
					}
					final String md5ToName = (String)md5;

					//计算MD5成功后，按MD5码对原始短视频进行重新命名
					File originalFile = new File(ShortVideoSender.this.filePath);
					// On failure, renameTempFile has already deleted the recording, so only the
					// toast below remains.
					File newNameFile = renameTempFile(originalFile, md5ToName, ShortVideoSender.this.durationMs);
					if (newNameFile != null)
					{
						Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");

						//获得实际发送的新短视频文件名称（不含路径）
						String fn = newNameFile.getName();
						// Length and path are read from the renamed file, because the original
						// path no longer exists after the rename.
						long len = newNameFile.length();
						String fileFullPath = newNameFile.getAbsolutePath();

						UploadManager uploadManager = MyApplication.getInstance().getCoreManager().getUploadManager();
						// The duplicate guard is keyed by MD5, so sending the same clip again
						// while its upload runs is refused with a toast; a null manager skips the
						// check.
						if(uploadManager == null || !uploadManager.isUploadingById(md5ToName))
						{
							//step1：先提取视频文件的首帧图片，以用于预览显示
							try
							{
	                            //提取视频首帧图片
								Bitmap bitmap = AppUtils.getVideoFrame(fileFullPath);
								// Thumbnail failures are only logged; step 2 runs whether or not a
								// preview was saved.
								if(bitmap != null)
								{
									//统一图片显示大小参数
									int WIDTH = WidgetUtils.dp2px(MyApplication
												.getInstance(), 160.0F);
									int HEIGHT = WidgetUtils.dp2px(MyApplication
											.getInstance(), 160.0F);

									//按最大的图片显示尺寸，计算本次缩放的值（>=1时统一按0.6缩小）
									float decreaseToPercent = BitmapLoader
											.computeDecreasePercent(bitmap, WIDTH, HEIGHT);
									// Any value of 1.0 or more is replaced by 0.6; smaller values
									// pass through unchanged.
									decreaseToPercent = decreaseToPercent>=1.0f?0.6f:decreaseToPercent;
									Log.d(TAG, "【短视频首帧图缩小比例计算完成】decreaseToPercent=> "+decreaseToPercent);

									//根据原始图片，生成一张按比例缩小后的新图片
									Bitmap thumb = BitmapLoader.scale(bitmap, decreaseToPercent, true);
									if(thumb != null)
									{
	                                    //新首帧图文件名称
										String thumbFileName = VideoFileUtils.buildThumbFileName(fn);
										//新首帧图文件的存放路径
										File file = new File(VideoFileUtils.getImageDirWithSlash()
												+ thumbFileName);
										// The image directory may not exist yet, so parent
										// directories are created before saving.
										if(!file.getParentFile().exists())
											file.getParentFile().mkdirs();

										boolean saveResult = BitmapLoader
												.saveToFile(thumb, 75, file);
										// A failed save is not reported; the send continues
										// without a preview file.
										if(saveResult)
										{
											Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："+file.getAbsolutePath()+"）");
										}
									}
									else
									{
										Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileFullPath+"的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
									}
								}
								else
								{
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileFullPath+"的首帧预览图保存失败！");
								}
							}
							catch (OutOfMemoryError e)
							{
								Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileFullPath+"的首帧图片尺寸压缩时OOM了", e);
							}
							catch (Exception e)
							{
								Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileFullPath+"的首帧生成过程中出错了，原因："+e.getMessage(), e);
							}

							//step2：上传并发送短视频
							ShortVideoSender.sendShortVideo(ShortVideoSender.this.context, false, ShortVideoSender.this.toUid
									, ShortVideoSender.this.chatGroupId, ShortVideoSender.this.usedFor
									, fileFullPath, md5ToName, null, null, 0, 0, ShortVideoSender.this.durationMs);
						}
						else
						{
							// Another upload with this MD5 is already running, so this send stops
							// without touching the file.
							Log.d(TAG, "【短视频上传】要上传的短视频："+fileFullPath+"， 已存在相同的上传任务，本次任务没有继续！");
							WidgetUtils.showToast(ShortVideoSender.this.context, "文件"+fn+"已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
						}
					}
					else
					{
						// The recording was already discarded inside renameTempFile.
						Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
						WidgetUtils.showToast(ShortVideoSender.this.context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
					}
				}
			}.execute(new String[0]);
		}
	}

	/**
	 * 上传并发送短视频文件（转发时不上传，直接发送）。
	 *
	 * @param context 短视频所属界面
	 * @param isForward 是否是转发
	 * @param toUid 消息要发往的目标
	 * @param chatGroupId 目标群id
	 * @param usedFor 此属性的值定义在{@link DigitStrings}中，用于区分是哪个聊天功能在使用
	 * @param filePath 要上传的短视频完整文件全路径
	 * @param md5 短视频的md5值
	 * @param forwardFileName 转发时使用的文件名，非转发时传null
	 * @param retryUploadObserver 发送完成后回调处理
	 * @param videoWidth 视频宽度（<=0时自动获取）
	 * @param videoHeight 视频高度（<=0时自动获取）
	 * @param durationMs 视频时长（<=0时自动获取）
	 */
	public static void sendShortVideo(Context context, boolean isForward, String toUid, String chatGroupId
			, String usedFor, String filePath, String md5, String forwardFileName, Observer retryUploadObserver
			, int videoWidth, int videoHeight, long durationMs)
	{
		// File.length returns 0 for a missing file, so a bad path yields a zero length rather than
		// an exception.
		File file = new File(filePath);
		String localFileName = file.getName();
		long fileLength = file.length();

        // Probing happens when either dimension is missing, and both values are replaced.
        if (videoWidth <= 0 || videoHeight <= 0)
        {
            int[] localSize = AppUtils.getVideoSize(filePath);
            videoWidth = localSize[0];
            videoHeight = localSize[1];
        }
		//生成消息指纹码（消息的唯一标识）
		String fingerPrint = Protocal.genFingerPrint();
		String fileName;
		// A forward with a non-empty name keeps that name unchanged.
		if (isForward && forwardFileName != null && !forwardFileName.isEmpty())
        {
            fileName = forwardFileName;
        }
        else
		{
			// For example, local user "u1", toUid "u2", fingerprint "F" and file "abc.mp4" give
			// "u1/u2/F_abc.mp4"; if either uid is null, the plain local name is used.
			UserEntity localUser = MyApplication.getApplication(context).getCoreManager().getLocalUserInfo();
			String fromUid = localUser != null ? localUser.getUser_uid() : null;
			//加上指纹码，使文件名具备唯一性
			fileName = fromUid != null && toUid != null
					? fromUid + "/" + toUid + "/" + fingerPrint + "_" + localFileName
					: localFileName;
		}

		// The fallback duration is derived from fileName, which may carry the uid and fingerprint
		// prefix at this point.
		if(durationMs <= 0){
            durationMs = VideoFileUtils.getDurationMillis(fileName);
        }
		FileMeta fileMeta = new FileMeta(fileName, md5, fileLength, filePath, videoWidth, videoHeight, durationMs);
		Message outMessage = MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPrint);

        // Offline means no network or no logged-in account.
        boolean isOffline = !(AppUtils.isNetworkConnected(context) && AccountService.getInstance().isLoggedIn());
		if (isOffline) {
			outMessage.setSendStatus(Message.SendStatus.sendFaild);
			outMessage.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
		}

        // Saved before the offline check, so an offline send still appears in the list, marked
        // failed.
        Message savedMessage = null;
        if (DigitStrings.ZERO.equals(usedFor)) {
            savedMessage = MessageDispatcher.saveForwardedMessage(context, toUid, outMessage);
        }
        else if (DigitStrings.ONE.equals(usedFor)) {
            savedMessage = GuestMessageHandler.forwardMessage(context, toUid, outMessage);
        }
        else if (DigitStrings.TWO.equals(usedFor)) {
            savedMessage = GroupMessageHandler.prepareForwardMessage(context, toUid, outMessage);
        }

		// Offline sends stop here, so there is no upload and no dispatch.
		if (isOffline) {
			Log.w(TAG, "短视频发送前检测到离线，直接标记失败, usedFor=" + usedFor + ", to=" + toUid + ", fp=" + fingerPrint);
			return;
		}

		// 上传完成（或转发）后的回调：按 usedFor 分流发送短视频消息
		final int sendVideoWidth = videoWidth;
		final int sendVideoHeight = videoHeight;
		final long sendDurationMs = durationMs;
        // The observable and data arguments are passed through, but dispatchNewSend does not read
        // them.
        Observer uploadObserver = (observable, data) -> dispatchNewSend(fileName, md5, fileLength, sendVideoWidth, sendVideoHeight
                , sendDurationMs, usedFor, context, toUid, fingerPrint, retryUploadObserver, chatGroupId, observable, data);

		if (!isForward)
		{
			// 非转发：将已生成的缩略图重命名（或从已有缩略图复制）为按指纹码和md5命名的文件
			String imgDir = VideoFileUtils.getImageDirWithSlash();
			if (imgDir != null)
			{
				// Example: local "abc.mp4", fingerprint "F" and MD5 "M" give a source "abc.jpg"
				// and a target "F_thumb_M.jpg".
				String origName = AudioFiles.getFileNameWithoutExtension(localFileName);
				String uploadThumb = origName + ".jpg";
				String renamedThumb = fingerPrint + "_thumb_" + md5 + ".jpg";
				File srcThumb = new File(imgDir + uploadThumb);
				File dstThumb = new File(imgDir + renamedThumb);

				// The equals test stops a file from being renamed onto itself.
				if (srcThumb.exists() && !srcThumb.equals(dstThumb)
						&& srcThumb.renameTo(dstThumb))
				{
					Log.d(TAG, "【SendShortVideo】缩略图已重命名为: " + renamedThumb);
				}
				else if (!dstThumb.exists() && md5 != null)
				{
					String suffix = "_thumb_" + md5 + ".jpg";
					File dir = new File(imgDir);
					if (dir.isDirectory())
					{
						File[] files = dir.listFiles();
						if (files != null)
						{
							for (File f : files)
							{
								if (!f.isFile() || !f.getName().endsWith(suffix))
								{
									continue;
								}
								try
								{
									AudioFiles.copyFile(f, dstThumb);
									Log.d(TAG, "【SendShortVideo】重发：已从已有缩略图复制: "
											+ f.getName() + " -> " + renamedThumb);
									// The first successful copy ends the search; a failed copy
									// moves on to the next match.
									break;
								}
								catch (Exception e)
								{
									Log.w(TAG, "【SendShortVideo】复制缩略图失败", e);
								}
							}
						}
					}
				}
			}

			// The thumbnail work is best effort; the upload starts whatever happened above.
			ShortVideoUploader.uploadShortVideo(context, fileName, filePath, md5, savedMessage, uploadObserver);
		}
		else
		{
			// 转发：不上传文件，直接标记为发送中并触发后续发送
			savedMessage.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
			savedMessage.setForwardOutgoing(true);
			uploadObserver.update(null, null);
		}
    }

	/**
	 * 用户确定发送短视频。
	 */
	private void onConfirmSend(DialogInterface dialog, int which)
	{
		//准备并开始发送短视频
		prepareAndSend();
	}

	/**
	 * 用户取消发送短视频。
	 */
	private void onCancelSend(DialogInterface dialog, int which)
	{
		// 删除录制的短视频文件
		AudioFiles.deleteFile(filePath);
	}

	/**
	 * 上传完成（或转发）后，按 usedFor 分流发送短视频消息。
	 */
	static void dispatchNewSend(String fileName, String fileMd5, long fileLength
			, int videoWidth, int videoHeight, long durationMs, String usedFor
			, Context context, String toUid, String fingerPrint, Observer retryUploadObserver
			, String chatGroupId, Observable observable, Object data)
	{
		// The meta has no local path because the message refers to the uploaded or already stored
		// file.
		FileMeta sendMeta = new FileMeta(fileName, fileMd5, fileLength, null, videoWidth, videoHeight, durationMs);

		if (DigitStrings.ZERO.equals(usedFor))
		{
			// The cast requires the Context given to sendShortVideo to be an Activity; any other
			// Context throws ClassCastException here.
			MessageSender.sendShortVideoMessage((Activity) context, toUid, sendMeta, fingerPrint, retryUploadObserver);
		}
		else if (DigitStrings.ONE.equals(usedFor))
		{
			GuestMessageSender.sendShortVideoMessage((Activity) context, toUid, chatGroupId, sendMeta, fingerPrint, retryUploadObserver);
		}
		else if (DigitStrings.TWO.equals(usedFor))
		{
			GroupMessageSender.sendGroupShortVideo((Activity) context, toUid, sendMeta, fingerPrint, retryUploadObserver);
		}
	}

	/**
	 * 检查待上传的文件是否是有效可上传的。
	 *
	 * @return true表示有效
	 */
	public boolean validateSendFile()
	{
		try
		{
	        // Every rejection shows the user a toast or dialog and returns false.
	        File originalFile = new File(filePath);
	        if(filePath == null || !originalFile.exists())
	        {
	        	Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+filePath+"不存在，本地发送没有继续！");
	    		WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
	    		return false;
	        }
	        else if(originalFile.isDirectory())
	        {
	        	Log.w(TAG, "【SendShortVideo】要发送的"+filePath+"不是文件，本地发送没有继续！");
	    		WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
	        	return false;
	        }
	    	else if (originalFile.length() > 2147483648L
	    				|| originalFile.length() <= 0)
	        {
	        	Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+filePath+"大小非法，"
	        			+"(MAX=2147483648字节)，"
	        			+"本地发送没有继续！");
				String sizeMaxMB = StringUtils.formatFileSize(2.147483648E09, 0);
				WidgetUtils.showAlertDialog(context, "文件超限提示", "文件过大，当前允许最大发送"
						+ sizeMaxMB + "的短视频，本次发送已取消！");
				return false;
	        }
	    	else if ((durationMs/1000) < 1)
	    	{
	        	Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+filePath+"时长太短duration="
	        				+durationMs+"毫秒(MIN=1秒)，"
	        				+"本地发送没有继续！");
	    		WidgetUtils.showToast(context, "视频时间太短，发送已被取消！",
	    				WidgetUtils.ToastType.INFO);
	    		return false;
	    	}
	        else
	        {
	        	return true;
	        }
		}
        catch (Exception e)
		{
			// Any exception during the checks also ends as false, at the final return.
			Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "短视频文件发送失败，请重试！",
					WidgetUtils.ToastType.INFO);
		}

		return false;
	}

	/**
	 * 弹出发送短视频确认窗口（用户确定发送时，才会真正开始准备发送短视频）。
	 */
	public void showSendConfirm()
	{
		// A null path shows an alert; nothing is deleted or sent.
		if(this.filePath != null)
		{
			final File originalFile = new File(this.filePath);
			if(originalFile.exists() && !originalFile.isDirectory())
			{
				// The size is formatted with 2 decimal places for the dialog text.
				final String fileSize = StringUtils.formatFileSize(originalFile.length(), 2);
				String descTip = "视频文件大小为：" + fileSize + "，是否发送该短视频消息？";
				//如果限制了短视频时长，则在提示中加上最大时长字样
				descTip = this.limitedDuration?
						"当前录制已达最大允许的60秒时长"
						+"（视频文件大小为："+fileSize+"），是否发送该短视频消息？"
						:descTip;

				// The dialog cannot be dismissed, so the user must press OK, which runs
				// prepareAndSend, or Cancel, which deletes the recording.
				if (confirmBeforeSend)
				{
                    new AlertDialogs.AlertDialogBuilder(this.context)
                            .setTitle(this.context.getResources().getString(R.string.short_video_recording_complete_alert_title)).setMessage(descTip)
                            .setPositiveButton(this.context.getResources().getString(R.string.general_ok), (dialog, which) -> onConfirmSend(dialog, which))
                            .setNegativeButton(this.context.getResources().getString(R.string.general_cancel), (dialog, which) -> onCancelSend(dialog, which))
                            .setCancelable(false).show();
				}
				else
				{
					// Without confirmation the send starts directly; prepareAndSend still runs the
					// full size and duration checks that this method skips.
					prepareAndSend();
				}
			}
			else
			{
				WidgetUtils.showAlertDialog(this.context, "友情提示"
						, "要发送的短视频不存在，请稍后再试！");
			}
		}
		else
		{
			WidgetUtils.showAlertDialog(this.context, "友情提示"
					, "无效的参数，短视频发送没有继续！");
		}
	}

}
