/*
 * Retries sending an image message by first checking whether the server already holds a matching
 * copy, and re-uploading only when it does not. The background step reads the cached file's size
 * and passes it, with the message fingerprint, to RemoteImageVerifier. onResult then takes one of
 * three paths: dispatch at once if the remote copy checks out, mark the message failed if the
 * local file is gone, or re-upload with a ResultCallback that reads this task's fields. A message
 * already marked beReceived is left untouched.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

import chat.sendmedia.LocalImagePathHelper;

class AutoRetryTask
		extends AsyncLoadTask
{
	final ImageMeta meta;
	final Activity activity;
	final String fingerPrint;
	final Message message;
	final String chatType;
	final String toUserId;
	final String guestUid;
	final Observer observer;
	/**
	 * Written by the background step and 0 when no cached file exists, which makes the verifier
	 * skip its size comparison.
	 */
	private long fileSize = 0;

	AutoRetryTask(Context context, boolean cancelable,
		ImageMeta meta, Activity activity,
		String fingerPrint, Message message,
		String chatType, String toUserId, String guestUid,
		Observer observer)
	{
		super(context, cancelable);
		this.meta = meta;
		this.activity = activity;
		this.fingerPrint = fingerPrint;
		this.message = message;
		this.chatType = chatType;
		this.toUserId = toUserId;
		this.guestUid = guestUid;
		this.observer = observer;
	}

	/**
	 * Any Throwable from verification is treated as false, so a network or parsing error leads to
	 * the re-upload path instead of ending the task.
	 */
	protected Boolean verifyImageInBackground(Void... params)
	{
		fileSize = PreviewAndSendActivity.getCacheFileSize(meta.getPhotoName());
		try
		{
			return RemoteImageVerifier.verifyRemoteImage(
				activity.getApplicationContext(), meta.getPhotoName(),
				fileSize, fingerPrint);
		}
		catch (Throwable e)
		{
			Log.w(PreviewAndSendActivity.TAG,
				"autoRetryImageMessage verify", e);
			return false;
		}
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return verifyImageInBackground((Void[]) params);
	}

	@Override
	protected void onResult(Object o)
	{
		// A result that arrives after the peer has received the message must not overwrite that
		// status.
		if (message.getSendStatus() == Message.SendStatus.beReceived)
			return;

		if (Boolean.TRUE.equals(o))
		{
			message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
			PreviewAndSendActivity.dispatchImageByChatType(activity, chatType, toUserId,
				guestUid, meta, fingerPrint, observer);
			PreviewAndSendActivity.refreshChatView(activity, chatType);
			return;
		}

		// False here means the remote copy is missing, mismatched or could not be checked, and
		// re-uploading needs non-empty local bytes.
		if (!PreviewAndSendActivity.hasCacheFile(meta.getPhotoName()))
		{
			PreviewAndSendActivity.markSendFailed(activity, chatType, message,
				"local image missing");
			return;
		}

		// The message text is passed as the upload source, and ResultCallback turns the upload's
		// progress and outcome into status changes on this task's message.
		LocalImagePathHelper.uploadImage(
			activity, message.getText(),
			new ResultCallback(this), false);
	}
}
