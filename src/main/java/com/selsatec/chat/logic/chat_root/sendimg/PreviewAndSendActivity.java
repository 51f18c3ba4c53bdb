/*
 * Shows a picture for preview, compresses it, names it by its MD5 hash and turns it into an
 * outgoing image message for a friend, guest or group chat. It also holds the static helpers used
 * by the retry path. compressAndSend calls compressAndRename, which calls renameByMd5; an observer
 * stores the new file name in fileName, and sendImage then builds the message. sendImageMessage
 * prefixes a new fingerprint to the photo name, renames the cached file to match, and hands the
 * message to the handler for the chat type. retryImageMessage checks a failed message and starts
 * an AutoRetryTask, which in turn uses the cache lookup, dispatch, refresh and mark-failed helpers
 * defined here.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.account.AccountService;
import app.common.AppUtils;
import app.common.BitmapLoader;
import app.common.ImageIntents;
import app.common.UriFileUtils;
import app.filesend.ChatFilePaths;
import app.util.AudioFiles;
import app.chat.forward.MessageDispatcher;
import app.chat.forward.MessageSender;
import app.chat.group.GroupMessageHandler;
import app.chat.group.GroupMessageSender;
import app.chat.guest.GuestMessageHandler;
import app.chat.guest.GuestMessageSender;
import chat.sendmedia.LocalImagePathHelper;
import app.session.DigitStrings;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import java.util.Observer;

/**
 * 图片预览的之前压缩并发送的界面.
 */
public class PreviewAndSendActivity
		extends ImageViewActivity
{
	/**
	 * Also used as the log tag by AutoRetryTask.
	 */
	static final String TAG = PreviewAndSendActivity.class.getSimpleName();

	/** 图片质量压缩等级. */
	private final int quality = 75;

	/** 图片的宽和高. */
	private int imageWidth, imageHeight;

	/**
	 * Null until renameByMd5 reports the new name through the observer created in compressAndSend.
	 */
	private String fileName = null;
	/**
	 * Returns null on any error so that renameByMd5 stops before renaming.
	 */
	private static String computeMd5(byte[] imageBuffer)
	{
		try
		{
			return AudioFiles.getMD5(imageBuffer);
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendPic】计算MD5码时出错了，" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Looks up the cached copy of a photo by its base name inside the local image directory,
	 * falling back to the whole photoName when that base name is empty. The directory path is
	 * joined to the name without adding a separator. Returns null when there is no local directory
	 * or the name is empty.
	 */
	private static java.io.File getCacheFile(String photoName)
	{
		String localPath = LocalImagePathHelper.getLocalDir();
		if (localPath == null || TextUtils.isEmpty(photoName))
			return null;

		String fileName = ChatFilePaths.getBaseName(photoName);
		if (TextUtils.isEmpty(fileName))
			fileName = photoName;

		return new java.io.File(localPath + fileName);
	}

	/**
	 * Returns 0 for a missing file, which the verifier reads as "skip the size check".
	 */
	static long getCacheFileSize(String photoName)
	{
		java.io.File file = getCacheFile(photoName);
		return file != null && file.isFile() ? file.length() : 0;
	}

	/**
	 * An empty file counts as missing.
	 */
	static boolean hasCacheFile(String photoName)
	{
		java.io.File file = getCacheFile(photoName);
		return file != null && file.isFile() && file.length() > 0;
	}

	/**
	 * Reads the whole file into memory, hashes it, and renames it in the same directory to a name
	 * built from the MD5. The new name is passed to the observer. Returns false if the read, the
	 * hash or the rename step throws.
	 */
	private static boolean renameByMd5(Context context, java.io.File tempFile, Observer after_sendpic_ob)
	{
		try
		{
			byte[] imageBuffer = AudioFiles.readBytes(tempFile);
			if (imageBuffer == null)
				return false;

			String md5 = computeMd5(imageBuffer);
			if (md5 == null)
				return false;

			String fileUUID = LocalImagePathHelper.buildFileName(md5);
			java.io.File imgFile = null;

			try
			{
				imgFile = new java.io.File(tempFile.getParent() + "/" + fileUUID);
				tempFile.renameTo(imgFile);
				// The new name is passed as the observer's argument, with a null Observable.
				if (after_sendpic_ob != null)
					after_sendpic_ob.update(null, imgFile.getName());

				return true;
			}
			catch (Exception e)
			{
				Log.e(TAG, "【SendPic】将临时文件" + tempFile + "重命名失败了，上传将不能继续！", e);
				// Errors while cleaning up are ignored so the method can still return false.
				try
				{
					if (imgFile != null)
						imgFile.delete();
				}
				catch (Exception e2)
				{
				}
				return false;
			}
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is not an Exception, so it needs its own catch; the user is shown a
			// toast before the method returns false.
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendpic_preview_and_send_oom), WidgetUtils.ToastType.WARN);
			Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", e);
			return false;
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
			return false;
		}
	}


	/**
	 * Each check that fails marks the message failed and refreshes the chat view. The status
	 * becomes sending before the task starts, so the view can show progress, and the task is
	 * created as not cancelable.
	 */
	public static void retryImageMessage(Activity context,
		String chatType, String chatWithUserId, String guestNickName,
		Message message, Observer after_sendpic_ob)
	{
		if (context == null || message == null)
			return;

		String fingerPrint = message.getFingerPrintOfProtocal();
		Object textObject = message.getTextObject();
		// The fingerprint is required because the verifier matches it against the prefix in the
		// photo name.
		if (TextUtils.isEmpty(fingerPrint) || !(textObject instanceof ImageMeta))
		{
			markSendFailed(context, chatType, message, "invalid image metadata");
			return;
		}

		ImageMeta meta = (ImageMeta) textObject;
		if (TextUtils.isEmpty(meta.getPhotoName()))
		{
			markSendFailed(context, chatType, message, "empty image photoName");
			return;
		}

		// Being offline is rejected here so that no network task is started.
		if (!AppUtils.isNetworkConnected(context) || !AccountService.getInstance().isOnline())
		{
			markSendFailed(context, chatType, message, "network unavailable");
			return;
		}

		message.setSendStatus(Message.SendStatus.sending);
		new AutoRetryTask(context, false, meta, context, fingerPrint, message,
			chatType, chatWithUserId, guestNickName, after_sendpic_ob)
			.execute(new Void[0]);
	}

	/**
	 * A chat type matching none of the three branches sends nothing.
	 */
	static void dispatchImageByChatType(Activity activity, String chatType,
		String toUserId, String guestUid, ImageMeta meta,
		String fingerPrint, Observer observer)
	{
		if (DigitStrings.ZERO.equals(chatType))
			MessageSender.sendImage(activity, toUserId, meta, fingerPrint, observer);
		else if (DigitStrings.ONE.equals(chatType))
			GuestMessageSender.sendImageMessage(activity, toUserId, guestUid,
				meta, fingerPrint, observer);
		else if (DigitStrings.TWO.equals(chatType))
			GroupMessageSender.sendGroupImage(activity, toUserId, meta,
				fingerPrint, observer);
	}

	/**
	 * Group chats refresh the group messages provider; every other chat type refreshes the
	 * ordinary one.
	 */
	static void refreshChatView(Activity activity, String chatType)
	{
		if (activity == null)
			return;
		(DigitStrings.TWO.equals(chatType)
			? MyApplication.getInstance().getCoreManager().getGroupMessagesProvider()
			: MyApplication.getInstance().getCoreManager().getMessagesProvider()).notifyDataChanged();
	}

	/**
	 * With a null message, this only logs and refreshes.
	 */
	static void markSendFailed(Activity activity, String chatType,
		Message message, String reason)
	{
		if (message != null)
		{
			message.setSendStatus(Message.SendStatus.sendFaild);
			message.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
		}
		Log.w(TAG, "image auto retry failed: " + reason);
		refreshChatView(activity, chatType);
	}

	/**
	 * 将指定图片压缩特定的质量并保存，然后以其 MD5 码重命名.
	 *
	 * @param context 本地context
	 * @param imageDataType 原图资源数据来源（0 表示本地路径，1 表示 uri）
	 * @param imageDataURIOrPath 原图资源的数据源真实值（本地 path 或 uri 形式）
	 * @param bitmap 原图资源
	 * @param quality 要压缩成的图片质量
	 * @param after_sendpic_ob 重命名完成后接收新文件名的观察者，可为 null
	 * @return true 表示压缩并重命名成功
	 */
	public static boolean compressAndRename(Context context,
		int imageDataType, String imageDataURIOrPath,
		Bitmap bitmap, int quality, Observer after_sendpic_ob)
	{
		// The compressed bitmap is written to the same file the path or URI points to, and then
		// renamed. Returns false for a null bitmap, an unknown data type, a null target file, a
		// failed compression or a failed rename; exceptions are logged and also give false.
		try
		{
			if (bitmap == null)
				return false;

			java.io.File outFile = null;
			if (imageDataType == ImageIntents.DATA_TYPE_PATH)
				outFile = new java.io.File(imageDataURIOrPath);
			else if (imageDataType == ImageIntents.DATA_TYPE_URI)
				outFile = UriFileUtils.getFileFromUri(
					context, Uri.parse(imageDataURIOrPath));
			else
				Log.w(TAG, "无效的imageDataType=" + imageDataType);

			if (outFile != null)
			{
				if (BitmapLoader.compressToFile(bitmap, quality, outFile))
				{
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为：" + quality + ", 临时文件保存路径是：" + outFile);

					if (renameByMd5(context, outFile, after_sendpic_ob))
					{
						Log.d(TAG, "【SendPic】要发送的图片重命名完成.");
						return true;
					}
					else
						Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
				}
				else
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为：" + quality
						+ ", 将要保存路径是：" + outFile);
			}
			else
				Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath=" + outFile);
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！", e);
		}

		return false;
	}

	public PreviewAndSendActivity()
	{
	}

	/**
	 * 发送图片消息.
	 *
	 * @param context 本地context
	 * @param toUid 聊天对方ID
	 * @param chatType 聊天类型
	 * @param img 图片信息
	 */
	public static void sendImage(Context context, String toUid, String chatType,
		ImageMeta img)
	{
		sendImageMessage(context, false, toUid, null, chatType, img, null);
	}

	public static void sendImageMessage(Context context, boolean isForward, String toUid, String guestNickName, String chatType, ImageMeta img, Observer after_sendpic_ob)
	{
		// Each call creates a new fingerprint, which becomes both the message ID and the photo
		// name prefix.
		String fp = Protocal.genFingerPrint();
		//1.构建消息
		UserEntity loginUser = MyApplication.getApplication(context).getCoreManager().getLoginUser();
		String loginUserId = loginUser != null ? loginUser.getUser_uid() : null;
		String photoName = img.getPhotoName();
		// For example, with login user u1, peer u2, fingerprint F and photo abc.jpg, the local
		// file becomes F_abc.jpg and the photo name becomes u1/u2/F_abc.jpg. RemoteImageVerifier
		// later reads the F back out of that form. Without a login user, peer or photo name, the
		// name is left unchanged.
		if (loginUserId != null && toUid != null && photoName != null)
		{
			String newPhotoName = fp + "_" + photoName;
			String orgPic = photoName;
			photoName = loginUserId + "/" + toUid + "/" + newPhotoName;
			String localPath = LocalImagePathHelper.getLocalDir();
			if (localPath != null)
			{
				java.io.File orgFile = new java.io.File(localPath + orgPic);
				java.io.File destFile = new java.io.File(localPath + newPhotoName);
				// The rename is skipped when the source is missing or already has the target name.
				if (orgFile.exists() && !orgFile.equals(destFile))
					orgFile.renameTo(destFile);
			}
			img.setPhotoName(photoName);
		}
		// Built after the photo name is rewritten, so the message carries the u1/u2/F_abc.jpg
		// form.
		Message message = MessageExt.createChatMsgEntity_OUTGO_IMAGE(img, fp);

		//判断网络是否正常（0 表示正常，1 表示离线）
		int netWorkState = AppUtils.isNetworkConnected(context) && AccountService.getInstance().isOnline()
			? 0 : 1;

		// When offline, the message is marked failed before it is stored, so it is saved in the
		// failed state.
		if (netWorkState != 0)
		{
			message.setSendStatus(Message.SendStatus.sendFaild);
			message.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
		}

		// Forwarded messages get the secondary status none, which overrides processFaild even when
		// offline.
		if (isForward)
		{
			message.setSendStatusSecondary(Message.SendStatusSecondary.none);
		}

		// The observer receives the Message object here, whereas in renameByMd5 it receives a
		// String name.
		if (after_sendpic_ob != null)
		{
			after_sendpic_ob.update(null, message);
		}

		// Every branch stores the message through its chat type's handler. Only forwarded messages
		// are sent directly from here while online; when offline, the branch just logs, because
		// the status was already set.
		if (DigitStrings.ZERO.equals(chatType))
		{
			MessageDispatcher.saveForwardedMessage(context, toUid, message);
			if (netWorkState == 0)
			{
				if (isForward)
				{
					MessageSender.sendImage((Activity) context, toUid, img, fp, null);
				}
			}
			else
			{
				Log.w(TAG, "图片发送前检测到离线，直接标记失败(friend), to=" + toUid + ", fp=" + fp);
			}
		}
		else if (DigitStrings.ONE.equals(chatType))
		{
			GuestMessageHandler.forwardMessage(context, toUid, message);
			if (netWorkState == 0)
			{
				if (isForward)
				{
					GuestMessageSender.sendImageMessage((Activity) context, toUid, guestNickName, img, fp, null);
				}
			}
			else
			{
				Log.w(TAG, "图片发送前检测到离线，直接标记失败(guest), to=" + toUid + ", fp=" + fp);
			}
		}
		else if (DigitStrings.TWO.equals(chatType))
		{
			GroupMessageHandler.prepareForwardMessage(context, toUid, message);
			if (netWorkState == 0)
			{
				if (isForward)
				{
					GroupMessageSender.sendGroupImage((Activity) context, toUid, img, fp, null);
				}
			}
			else
			{
				Log.w(TAG, "图片发送前检测到离线，直接标记失败(group), to=" + toUid + ", fp=" + fp);
			}
		}
	}


	/**
	 * 设置界面标题并显示发送按钮.
	 */
	@Override
	protected void onSetupViews(Bundle savedInstanceState)
	{
		super.onSetupViews(savedInstanceState);
		setTitle(getResString(R.string.chat_sendpic_preview_and_send_title));
		// 显示按钮布局
		getButtonLayout().setVisibility(View.VISIBLE);
		// 显示并初始化发送按钮
		getSendButton().setVisibility(View.VISIBLE);
		getSendButton().setText(getString(R.string.chat_sendpic_image_view_sendpic));
		originalOption.setVisibility(View.GONE);
	}

	@Override
	protected void compressAndSend()
	{
		// Captured so the lambda can write the instance field fileName.
		PreviewAndSendActivity activity = this;
		Observer ob = (o, arg) -> activity.fileName = (String) arg;
		if (compressAndRename(this, imageDataType, imagePath, bitmap, quality, ob))
		{
			// 500 by 500 is used as the size when no bitmap is available.
			imageHeight = imageWidth = 500;
			if (this.bitmap != null)
			{
				imageWidth = this.bitmap.getWidth();
				imageHeight = this.bitmap.getHeight();
			}
			// this.fileName was set by the observer while compressAndRename ran.
			ImageMeta img = new ImageMeta(imageWidth, imageHeight, this.fileName);
			sendImage(this, this.toUserId, this.chatType, img);
		}
		else
			WidgetUtils.showToast(this, getResString(R.string.chat_sendpic_preview_and_send_compressfailed), WidgetUtils.ToastType.WARN);
		// The activity closes whether sending started or compression failed.
		finish();
	}
}
