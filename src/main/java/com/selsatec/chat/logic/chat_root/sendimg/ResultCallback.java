/*
 * Turns the outcome of AutoRetryTask's re-upload into message status changes, reading the task's
 * fields. Failure marks the message failed. Success sets processOk, dispatches the message by chat
 * type and refreshes the view, matching the task's path for an already-verified image. Progress
 * sets the processing status and refreshes the view.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import com.selsatec.chat.logic.chat_root.model.Message;

class ResultCallback
		implements Message.SendStatusSecondaryResult
{
	final AutoRetryTask autoRetryTask;

	ResultCallback(AutoRetryTask autoRetryTask)
	{
		this.autoRetryTask = autoRetryTask;
	}

	@Override
	public void processFaild()
	{
		PreviewAndSendActivity.markSendFailed(autoRetryTask.activity,
			autoRetryTask.chatType, autoRetryTask.message,
			"image upload failed");
	}

	@Override
	public void processOk()
	{
		autoRetryTask.message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
		PreviewAndSendActivity.dispatchImageByChatType(autoRetryTask.activity,
			autoRetryTask.chatType, autoRetryTask.toUserId,
			autoRetryTask.guestUid, autoRetryTask.meta,
			autoRetryTask.fingerPrint, autoRetryTask.observer);
		PreviewAndSendActivity.refreshChatView(autoRetryTask.activity,
			autoRetryTask.chatType);
	}

	@Override
	public void processing()
	{
		autoRetryTask.message.setSendStatusSecondary(Message.SendStatusSecondary.processing);
		PreviewAndSendActivity.refreshChatView(autoRetryTask.activity,
			autoRetryTask.chatType);
	}
}
