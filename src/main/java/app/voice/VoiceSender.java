/*
 * Prepares and sends voice messages for friend, guest and group chats. A new recording goes
 * through sendRecordedVoice, then checkAndRenameVoice, which renames the file by its MD5 and
 * duration, then sendVoice and sendVoiceInternal. sendVoiceInternal rebuilds the file name with a
 * fresh fingerprint, builds the outgoing Message, saves it and may send it. A failed message is
 * retried through sendVoiceMessage, which starts a RetryTask. The package-level static helpers for
 * dispatching, marking failure, refreshing and checking local files are shared with RetryTask and
 * ResultCallback.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoiceMeta;
import com.selsatec.chat.utils.SoundPlayer;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.account.AccountService;
import com.selvanor.chat.im.dto.ChatType;
import app.chat.forward.MessageDispatcher;
import app.chat.forward.MessageSender;
import app.chat.group.GroupMessageHandler;
import app.chat.group.GroupMessageSender;
import app.chat.guest.GuestMessageHandler;
import app.chat.guest.GuestMessageSender;
import app.common.AppUtils;
import app.filesend.ChatFilePaths;
import app.util.AudioFiles;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public class VoiceSender {
    /**
     * Filled by the rename observer in sendRecordedVoice; read only after checkAndRenameVoice
     * returned true, which happens only after the observer ran.
     */
    private String newFileName = null;
	private Context context;
	private String chatType;
	private String toUid;
	private long duration;
	private String filePath;
	/**
	 * Package-visible so RetryTask logs under the same tag.
	 */
	final static String TAG = VoiceSender.class.getSimpleName();

	public VoiceSender(Context context, String chatType, String toUid,
					   String filePath, long duration) {
		this.context = context;
		this.chatType = chatType;
		this.toUid = toUid;
		this.filePath = filePath;
		this.duration = duration;
	}

	/**
	 * A null activity or message returns silently and leaves the message status unchanged.
	 */
	public static void sendVoiceMessage(Activity activity, String chatType, String peerId, String chatId, Message msg, Observer sendObserver) {
		if (activity == null || msg == null) {
			return;
		}
		String fingerPrint = msg.getFingerPrintOfProtocal();
		String fileName = VoiceMeta.resolveFileName(msg.getText());
		if (TextUtils.isEmpty(fingerPrint) || TextUtils.isEmpty(fileName)) {
			markSendFailed(activity, chatType, msg, "invalid voice metadata");
			return;
		}
		// Both the device network and the account connection must be up; either being down fails
		// the retry at once.
		if (!AppUtils.isNetworkConnected(activity) || !AccountService.getInstance().isConnected()) {
			markSendFailed(activity, chatType, msg, "network unavailable");
			return;
		}
		// Marked sending before the task starts; RetryTask skips all work only once the status has
		// become beReceived.
		msg.setSendStatus(Message.SendStatus.sending);
		// The activity is passed both as the superclass Context and as the Activity used for
		// checks and sends.
		new RetryTask(activity, false, activity, fileName, fingerPrint, msg, chatType, peerId, chatId, sendObserver).execute(new Void[0]);
	}

	@SuppressWarnings("resource")
	public static boolean checkAndRenameVoice(Context context, String srcFileName,
			long duration, long validMinimumLength, Observer observer) {
		boolean toReturn = false;
		
		try {
			if(srcFileName == null || !(new File(srcFileName)).exists()) {
				Log.w(TAG, "【SendVoice】要发送的声音文件"+srcFileName+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_file_not_exists), WidgetUtils.ToastType.INFO);
			}
			else {
				// duration is in milliseconds and integer division truncates: with a minimum of 1,
				// 999 ms gives 0 and is rejected, while 1500 ms gives 1 and passes.
				if(duration/1000 < validMinimumLength) {
					Log.w(TAG, "【SendVoice】要发送的声音文件"+srcFileName+"时长太短duration="+duration+"毫秒(MIN=1秒)，本地发送没有继续！");
					WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_small), WidgetUtils.ToastType.INFO);
				}
				else {
					// 重命名一下文件
					boolean renamed = renameVoiceByMd5(new File(srcFileName), duration, observer);
					if(renamed) {
						Log.d(TAG, "【SendVoice】要发送的声音文件重命名完成.");
						toReturn = true;
					}
					// 重命名失败
					else {
						Log.e(TAG, "【SendVoice】要发送的声音文件重命名失败！");
						WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_rename_faild), WidgetUtils.ToastType.INFO);
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "【SendVoice】声音文件发送前处理的过程中出错了！", e);
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.INFO);
		}
		
		// True only when the file exists, is long enough and the rename succeeded; every other
		// path has already shown a toast.
		return toReturn;
	}

	/**
	 * An unknown chat type sends nothing; the guest sender is the only one that also receives
	 * chatId.
	 */
	static void dispatchSendByChatType(Activity activity, String chatType, String peerId, String chatId, String messageText, String fingerPrint, Observer sendObserver) {
		if (ChatType.FRIEND.equals(chatType)) {
			MessageSender.sendVoiceMessage(activity, peerId, messageText, fingerPrint, sendObserver);
		} else if (ChatType.GUEST.equals(chatType)) {
			GuestMessageSender.sendVoiceMessage(activity, peerId, chatId, messageText, fingerPrint, sendObserver);
		} else if (ChatType.GROUP.equals(chatType)) {
			GroupMessageSender.sendVoice(activity, peerId, messageText, fingerPrint, sendObserver);
		}
	}
	
	/**
	 * Never forces a send and passes no observer; a duration of 0 or less is re-derived in
	 * sendVoiceInternal.
	 */
	public static void sendVoice(Context context, String toUid, String chatType, String fileName, long duration) {
		sendVoiceInternal(context, false, toUid, null, chatType, fileName, null, duration);
	}
	
	public static void sendVoiceWithObserver(Context context, boolean alwaysSend, String toUid, String groupId, String chatType, String fileName, Observer sendObserver) {
		// -1 tells sendVoiceInternal to take the duration from the file name.
		sendVoiceInternal(context, alwaysSend, toUid, groupId, chatType, fileName, sendObserver, -1);
	}

	public static void sendVoiceInternal(Context context, boolean alwaysSend, String toUid, String groupId, String chatType, String fileName, Observer sendObserver, long requestedDuration) {
		SoundPlayer.playVoiceSendSound(context);

		// One new fingerprint per call, used both in the file name and in the message entity, so
		// the two stay linked.
		String fingerPrint = Protocal.genFingerPrint();
		UserEntity fromUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		String fromId = fromUser != null ? fromUser.getUser_uid() : null;
		String messageText = VoiceMeta.resolveFileName(fileName);
		// Without a local user, a recipient or a resolvable name, messageText stays as VoiceMeta
		// resolved it and no file is renamed.
		if (fromId != null && toUid != null && messageText != null) {
			String resolvedFileName = ChatFilePaths.getBaseName(messageText);
			if (resolvedFileName == null || resolvedFileName.isEmpty()) {
				resolvedFileName = messageText;
			}
			// 去掉旧指纹前缀（36位指纹 + '_'）后加上新指纹
			String newFileName = fingerPrint + "_" + (messageText.contains("/") && resolvedFileName.length() > 37 && resolvedFileName.charAt(36) == '_' ? resolvedFileName.substring(37) : resolvedFileName);
			messageText = fromId + "/" + toUid + "/" + newFileName;
			String voiceDir = VoiceFileUtils.getVoiceDirWithSlash(context);
			if (voiceDir != null) {
				File oldVoiceFile = new File(voiceDir + resolvedFileName);
				File newVoiceFile = new File(voiceDir + newFileName);
				// A missing old file is not renamed, yet messageText keeps the new name; an
				// identical path needs no rename.
				if (oldVoiceFile.exists() && !oldVoiceFile.equals(newVoiceFile)) {
					if (!oldVoiceFile.renameTo(newVoiceFile)) {
						// The rename failed, so the message keeps the name the file still has.
						messageText = fromId + "/" + toUid + "/" + resolvedFileName;
					}
				}
			}
		}

		// Duration order: an explicit value of 0 or more, then VoiceMeta, then seconds parsed from
		// messageText. For example, 5 parsed seconds become 5000 ms, and a failed parse gives 0.
		long durationMs = requestedDuration >= 0 ? requestedDuration : VoiceMeta.resolveDurationMs(fileName);
		if (durationMs <= 0) {
			int durationSeconds = VoiceFileUtils.parseVoiceDuration(messageText);
			durationMs = durationSeconds > 0 ? durationSeconds * 1000L : 0;
		}
		long length = VoiceMeta.resolveFileLength(fileName);
		// When the metadata gives no length, the size of the local file named in the final
		// messageText is used if it exists.
		if (length <= 0) {
			String voiceDir = VoiceFileUtils.getVoiceDirWithSlash(context);
			if (voiceDir != null) {
				String resolvedFileName = ChatFilePaths.getBaseName(messageText);
				if (resolvedFileName == null || resolvedFileName.isEmpty()) {
					resolvedFileName = messageText;
				}
				File localVoiceFile = new File(voiceDir + resolvedFileName);
				if (localVoiceFile.exists() && localVoiceFile.isFile()) {
					length = localVoiceFile.length();
				}
			}
		}
		Message voiceEntity = MessageExt.createChatMsgEntity_OUTGO_VOICE(messageText, durationMs, length, fingerPrint);
		// 发送音频前网络监测
		boolean offline = !AppUtils.isNetworkConnected(context) || !AccountService.getInstance().isConnected();
		// An offline message is created already failed, so the list shows it as failed without any
		// send attempt.
		if(offline) {
			voiceEntity.setSendStatus(Message.SendStatus.sendFaild);
			voiceEntity.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
		}
		if(alwaysSend) {
			// alwaysSend resets only the secondary status; an offline message keeps sendFaild and
			// still returns before sending.
			voiceEntity.setSendStatusSecondary(Message.SendStatusSecondary.none);
		}
		String messageToSend = voiceEntity.getText();
		// 当前正在跟好友聊天
		if (ChatType.FRIEND.equals(chatType)) {
			// Saved before any send; without alwaysSend and while online, the message is only
			// saved here.
			MessageDispatcher.saveForwardedMessage(context, toUid, voiceEntity);
			// 真正处理中，只有没有离线提示时，仍然尝试发送并等待发送结果
			if(offline) {
				Log.w(TAG, "语音发送前检测到离线，直接标记失败(friend), to=" + toUid + ", fp=" + fingerPrint);
				// Returning here also skips the observer, so offline callers get no entity back.
				return;
			}
			else if (alwaysSend) {
				// alwaysSend requires the context to be an Activity, or this cast throws.
				MessageSender.sendVoiceMessage((Activity) context, toUid, messageToSend, fingerPrint, null);
			}
		}
		// 当前正在跟陌生人聊天
		else if (ChatType.GUEST.equals(chatType)) {
			GuestMessageHandler.forwardMessage(context, toUid, voiceEntity);
			// 真正处理中，只有没有离线提示时，仍然尝试发送并等待发送结果
			if(offline) {
				Log.w(TAG, "语音发送前检测到离线，直接标记失败(guest), to=" + toUid + ", fp=" + fingerPrint);
				return;
			}
			else if (alwaysSend) {
				// groupId fills the guest sender's chatId argument.
				GuestMessageSender.sendVoiceMessage((Activity) context, toUid, groupId, messageToSend, fingerPrint, null);
			}
		}
		// 当前正在跟群人聊天
		else if (ChatType.GROUP.equals(chatType)) {
			GroupMessageHandler.prepareForwardMessage(context, toUid, voiceEntity);
			// 真正处理中，只有没有离线提示时，仍然尝试发送并等待发送结果
			if(offline) {
				Log.w(TAG, "语音发送前检测到离线，直接标记失败(group), to=" + toUid + ", fp=" + fingerPrint);
				return;
			}
			else if (alwaysSend) {
				GroupMessageSender.sendVoice((Activity) context, toUid, messageToSend, fingerPrint, null);
			}
		}
		// 触发通知要刷界面
		if (sendObserver != null) {
			// Also reached for an unknown chat type, where nothing was saved or sent.
			sendObserver.update(null, voiceEntity);
		}
	}

	/**
	 * Returns null when there is no voice directory or no name; otherwise it uses the base name,
	 * or the whole name when the base name is empty.
	 */
	private static File getVoiceFile(Context context, String fileName) {
		String voiceDir = VoiceFileUtils.getVoiceDirWithSlash(context);
		if (voiceDir == null || TextUtils.isEmpty(fileName)) {
			return null;
		}
		String resolvedFileName = ChatFilePaths.getBaseName(fileName);
		if (TextUtils.isEmpty(resolvedFileName)) {
			resolvedFileName = fileName;
		}
		return new File(voiceDir + resolvedFileName);
	}

	static long getVoiceFileLength(Context context, String fileName) {
		File voiceFile = getVoiceFile(context, fileName);
		// 0 for a missing file or a directory, which the remote check then receives as the length.
		return voiceFile != null && voiceFile.isFile() ? voiceFile.length() : 0L;
	}

	/**
	 * Any hashing error becomes null, which renameVoiceByMd5 treats as a failed rename.
	 */
	private static String computeMd5(byte[] audioBytes){
		try {
			return AudioFiles.getMd5(audioBytes);
		}
		catch (Exception e) {
			Log.w(TAG, "【SendVoice】计算MD5码时出错了，"+e.getMessage(), e);
		}
		return null;
	}

	static boolean isVoiceFileValid(Context context, String fileName) {
		File voiceFile = getVoiceFile(context, fileName);
		// A zero-length file counts as invalid, so RetryTask marks the message failed instead of
		// uploading it.
		return voiceFile != null && voiceFile.isFile() && voiceFile.length() > 0;
	}


	/**
	 * A null message is still logged and refreshed, just not marked.
	 */
	static void markSendFailed(Activity activity, String chatType, Message message, String reason) {
		if (message != null) {
			message.setSendStatus(Message.SendStatus.sendFaild);
			message.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
		}
		Log.w(TAG, "voice auto retry failed: " + reason);
		refreshChatList(activity, chatType);
	}

	/**
	 * The activity is only a null guard; group chats refresh the group provider and all other
	 * types refresh the normal one.
	 */
	static void refreshChatList(Activity activity, String chatType) {
		if (activity == null) {
			return;
		}
		if (ChatType.GROUP.equals(chatType)) {
			MyApplication.getInstance().getIMClientManager().getGroupsMessagesProvider().refresh();
		} else {
			MyApplication.getInstance().getIMClientManager().getMessagesProvider().refresh();
		}
	}
	
	// 返回true表示转名正确，返回false表示重名失败！
	public static boolean renameVoiceByMd5(File audioSourceFile, long audioDurationTime, Observer observer) {
		// Starts as success; each failure path below sets it to false.
		boolean toReturn = true;
		
		try {
			// The whole file is read into memory, so an OutOfMemoryError is caught separately
			// below.
			byte[] audioBytes = AudioFiles.readBytes(audioSourceFile);

			if(audioBytes != null) {
				// 计算MD5码
				String md5Code = computeMd5(audioBytes);

				if(md5Code != null) {
					// The new file stays in the source file's directory, named from its duration
					// and MD5.
					String newFileName = VoiceFileUtils.buildVoiceFileName(audioDurationTime, md5Code);
					File file = null;
					try {
						file = new File(audioSourceFile.getParent() + "/" + newFileName);
						
    					if(!audioSourceFile.renameTo(file)) {
    						toReturn = false;
    					}
    					// 重命名成功！
    					else if(observer != null) {
    						// The observer receives only the bare new name, not the full path, and
    						// is called synchronously before this method returns.
    						observer.update(null, file.getName());
    					}
					} 
					catch (Exception e) {
						Log.e(TAG, "【SendVoice】将临时文件"+audioSourceFile+"重命名失败了，上传将不能继续！", e);
						toReturn = false;
						// Best-effort cleanup of the target; any error from it is ignored.
						try {
							// 重命名失败时清除目标文件
							file.delete();
						} catch (Exception e2){}
					}
				}
				else {
					toReturn = false;
				}
			}
			else {
				toReturn = false;
			}
		} 
		catch (Exception e) {
			Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
			// Read or hash errors end as false, so callers show the rename-failed path.
			toReturn = false;
		}
		catch(OutOfMemoryError e) {
			Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", e);
			toReturn = false;
		}
		
		return toReturn;
	}
	
	public void sendRecordedVoice() {
		// A recording must last at least one whole second.
		final boolean retval = checkAndRenameVoice(this.context, filePath, this.duration, 1, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				newFileName = (String)data;
			}
		});
		// 文件检测成功则发送
		if (retval) {
			// newFileName is a bare file name here; sendVoiceInternal turns it into the
			// "from/to/name" text and renames it again with a new fingerprint.
			sendVoice(this.context, this.toUid, this.chatType, newFileName, duration);
		}
	}
}
