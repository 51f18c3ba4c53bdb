/*
 * Collects an email address, checks it is non-blank and passes AppUtils.isEmail, then submits it
 * on a background load task and shows a confirmation dialog whose OK button closes the screen.
 * Validation errors appear inline on the field. The two DataLoadableActivity data hooks are left
 * empty; the request goes through SendRequestTask instead.
 */
package com.selsatec.chat.logic.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import app.common.AppUtils;

public class ForgetPassWordActivity extends DataLoadableActivity{
	private EditText emailEdit = null;
	private Button nextButton = null;

	@Override
	protected DataFromServer requestData(String... params) {
		return null;
	}

	@Override
	protected void onAfterInit() {
		// Relies on nextButton and emailEdit having been looked up in onInitData.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank and malformed input get different inline errors and stop before any
				// request; e.g. "   " trims to length 0 and gets the missing-address error.
				if (String.valueOf(emailEdit.getText()).trim().length() <= 0){
					emailEdit.setError(getStringRes(R.string.forget_password_mail_address));
					return;
				}
				if (!AppUtils.isEmail(String.valueOf(emailEdit.getText()).trim())){
					emailEdit.setError(getStringRes(R.string.forget_password_mail_address_invalid));
					return;
				}
				new SendRequestTask().execute(new String[]{});
			}
		});
	}

	@Override
	protected void onDataLoaded(Object dataObject) {
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		// titleBarId is set before setContentView, and super.onInitData runs last, after the views
		// are found.
		titleBarId = R.id.forget_password_title_bar;
		this.setContentView(R.layout.forget_password);

		this.emailEdit = (EditText)this.findViewById(R.id.forget_password_edit_text);
		this.nextButton = (Button)this.findViewById(R.id.forget_password_next_btn);

		this.setTitle(R.string.forget_password_title);

		super.onInitData(savedInstanceState);
	}

	private class SendRequestTask extends AsyncLoadTask {

		public SendRequestTask(){
			super(ForgetPassWordActivity.this, getStringRes(R.string.general_send));
		}

		@Override
		protected void showSuccessDialog(Object dataObject) {
			new AlertDialogs.AlertDialogBuilder(ForgetPassWordActivity.this)
				.setTitle(R.string.general_tip)
				.setMessage(R.string.forget_password_send_request_message)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
		}

		@Override
		protected DataFromServer sendRequest(String... params) {
			// Reads the field again at send time, trimmed the same way as the checks.
			return HttpRestHelper.submitForgetPassword(String.valueOf(emailEdit.getText()).trim());
		}
	}
}
