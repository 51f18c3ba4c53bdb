/*
 * Lets the user invite someone by email: a click on the send button checks the trimmed address,
 * then a background task sends it with the local user's nickname, mail and uid. Once the task
 * returns, a fixed success dialog is shown. An address passed in the launching intent is put into
 * the field, but only if initDataFromIntent has run before onInitData. Automatic data loading is
 * switched off, so requestData and onDataLoaded do no work.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.framework.dto.DataFromServer;

import app.common.AppUtils;

/**
 * 邀请邮箱Activity类。
 * 
 */
public class InviteFriendActivity extends DataLoadableActivity
{
	/**
	 * 邮箱编辑框
	 */
	private EditText mailEdit = null;

	/**
	 * 发送按钮
	 */
	private TextView sendButton = null;

	private String presetMail = null;

	@Override
	protected void onAfterInit()
	{
		sendButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The empty check comes first, so blank input gets the "enter an address" error
				// rather than the format error; both checks use the trimmed text.
				if (String.valueOf(mailEdit.getText()).trim().length() <= 0)
					mailEdit.setError(getResourceText(R.string.sns_invite_friend_form_send_mail_hint));
				else if (!AppUtils.isEmail(String.valueOf(mailEdit.getText()).trim()))
					mailEdit.setError(getResourceText(R.string.sns_invite_friend_form_validate_mail_not_format));
				else
				{
					// The empty argument array is only passed along; sendInvite reads the address
					// straight from mailEdit.
					new SendInviteTask().execute(new String[0]);
				}
			}
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.sns_invite_friend_form_titleBar;
		setContentView(R.layout.sns_invite_friend_withmail_form);
		
		mailEdit = (EditText) findViewById(R.id.invite_friend_form_sendToMailEdit);
		sendButton = (TextView) findViewById(R.id.invite_friend_form_sendBtn);

			setTitle(R.string.sns_invite_friend_form_title);

		// Auto loading is off because requestData only returns null; the only network call is the
		// send task.
		setAutoLoad(false);
		
		// With no address in the intent, presetMail stays null and the field keeps its default
		// text.
		if(presetMail != null) {
			mailEdit.setText(presetMail);
		}
	}

	@Override
	protected void initDataFromIntent()
	{
		Intent intent = getIntent();
		
		presetMail = ActivityIntents.parseInviteFriendArgs(intent);
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object data)
	{

	}

	/**
	 * 发送邮件邀请任务。
	 */
	private class SendInviteTask extends AsyncLoadTask
	{

		protected DataFromServer sendInvite(String... params)
		{
			// The address is trimmed here again, so the text sent is the same text that passed
			// validation.
			return HttpRestHelper.sendEmailInvite(
					String.valueOf(mailEdit.getText()).trim(),
					MyApplication.getApplication(InviteFriendActivity.this)
						.getCoreManager().getLocalUserInfo().getNickname(),
					MyApplication.getApplication(InviteFriendActivity.this)
						.getCoreManager().getLocalUserInfo().getUser_mail(),
					MyApplication.getApplication(InviteFriendActivity.this)
						.getCoreManager().getLocalUserInfo().getUser_uid()
				);

		}

		public SendInviteTask()
		{
			super(InviteFriendActivity.this, InviteFriendActivity.this.getResourceText(R.string.general_loading));
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// The cast holds because the only caller passes a String[].
			return sendInvite((String[]) params);
		}

		@Override
		protected void onResult(Object result)
		{
			// 不判断邀请结果，直接提示“邀请已发送”
			if(!(InviteFriendActivity.this == null || InviteFriendActivity.this.isFinishing()))
			{
				new AlertDialogs.AlertDialogBuilder(InviteFriendActivity.this)
						.setTitle(R.string.general_tip)
						.setMessage(R.string.sns_invite_friend_form_send_invite_success_message)
						.setPositiveButton(R.string.general_ok, null)
						.show();
			}
		}
	}
}
