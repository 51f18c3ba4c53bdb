/*
 * Builds the registration form screen: sets the layout and title, turns off automatic data loading
 * and looks up the form views. When a child started with request code 3 returns OK, its result
 * Intent is forwarded to this screen's caller and the form closes, so the outcome reaches whoever
 * opened it.
 */
package com.selsatec.chat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

/**
 * 注册输入页。
 */
public class RegisterActivity extends DataLoadableActivity{
	private TextView nicknameEdit = null;
	private TextView emailEdit = null;
	private TextView passwordEdit = null;
	private TextView confirmPasswordEdit = null;
	private RadioButton manRadio = null;
	private RadioButton womanRadio = null;
	private CheckBox agreeCheckBox = null;
	private TextView clauseText = null;
	private Button submitButton = null;

	@Override
	protected DataFromServer requestData(String... params) {
		// Returns null: no data is fetched when the screen opens, and setAutoLoad(false) below
		// also turns loading off.
		return null;
	}

	@Override
	protected void onAfterInit() {
	}

	@Override
	protected void onDataLoaded(Object dataObject) {
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		// titleBarId is assigned before setContentView.
		this.titleBarId = R.id.register_form_titleBar;
		this.setContentView(R.layout.register_form);
		this.setTitle(R.string.register_form_title);
		this.setAutoLoad(false);
		
		//获取各控件
		this.nicknameEdit = (TextView)this.findViewById(R.id.resigter_form_nicknameEdit);
		this.emailEdit = (TextView)this.findViewById(R.id.register_form_emailEdit);
		this.passwordEdit = (TextView)this.findViewById(R.id.register_form_passwordEdit);
		this.confirmPasswordEdit = (TextView)this.findViewById(R.id.register_form_conformPswEdit);
		this.manRadio = (RadioButton)this.findViewById(R.id.register_form_manCb);
		this.womanRadio = (RadioButton)this.findViewById(R.id.register_form_womanCb);
		this.agreeCheckBox = (CheckBox)this.findViewById(R.id.register_form_agreeLisenseCb);
		this.clauseText = (TextView)this.findViewById(R.id.register_form_to_clause);
		this.submitButton = (Button)this.findViewById(R.id.register_form_submitBtn);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled results leave the form open.
		if (requestCode == 3 && resultCode == RESULT_OK){
			this.setResult(RESULT_OK, data);
			finish();
		}
	}
}
