/*
 * Collects criteria for finding other users. There are two modes: a random search by online status
 * and gender that opens a result screen, and an exact search by numeric uid or email. onInitData
 * selects the exact mode and hides both mode radios and the random panel, so only the exact search
 * can be reached from the screen. The search button dispatches on whichever mode radio is checked.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.chat.friend.FriendInfoQueryTask;
import app.common.AppUtils;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

import app.util.StringUtils;

public class FindFriendFormActivity extends DataLoadableActivity {
	// 随机查找方式面板
	private ViewGroup randomSearchLayout = null;
	// 精确查找方式面板
	private ViewGroup strictSearchLayout = null;
	// 随机查找按钮
	private RadioButton randomSearchRadio = null;
	// 精确查找按钮
	private RadioButton strictSearchRadio = null;

	// 在线状态分类按钮：全部
	private RadioButton onlineAllRadio = null;
	// 在线状态分类按钮：在线
	private RadioButton onlineRadio = null;
	// 在线状态分类按钮：离线
	private RadioButton offlineRadio = null;

	// 性别分类按钮：全部
	private RadioButton genderAllRadio = null;
	// 性别分类按钮：男
	private RadioButton maleRadio = null;
	// 性别分类按钮：女
	private RadioButton femaleRadio = null;

	// 精确查找关键字：uid
	private EditText uidEdit = null;

	private Button searchButton = null;

	/**
	 * Returns null, and onDataLoaded is empty. Searches start from onSearchClick instead, and
	 * auto-load is turned off in onInitData.
	 */
	@Override
	protected DataFromServer requestData(String... params) {
		return null;
	}

	@Override
	protected void onDataLoaded(Object result) {

	}

	private void onRandomSearchChecked(CompoundButton buttonView,
                                       boolean isChecked) {
		// Switching to random mode hides the keyboard that may be open for the uid field.
		if (isChecked) {
			// 显示随机查找面板
			randomSearchLayout.setVisibility(View.VISIBLE);
			// 隐藏精确查找面板
			strictSearchLayout.setVisibility(View.GONE);
			// 隐藏UID输入框的软键盘
			AppUtils.hideKeyboard(getThisActivity(), uidEdit);
		}
	}

	private void onStrictSearchChecked(CompoundButton buttonView,
                                       boolean isChecked) {
		if (isChecked) {
			// 隐藏随机查找面板
			randomSearchLayout.setVisibility(View.GONE);
			// 显示精确查找面板
			strictSearchLayout.setVisibility(View.VISIBLE);
			// UID输入框获取焦点
			uidEdit.requestFocus();
		}
	}

	/**
	 * If neither mode radio is checked, the click does nothing.
	 */
	private void onSearchClick(View v) {
		// 随机查找
		if (randomSearchRadio.isChecked()) {
			onRandomSearch();
		}
		// 精确查找
		else if (strictSearchRadio.isChecked()) {
			onStrictSearch();
		}
	}

	private void onRandomSearch() {
		// 查找条件
		String online = "0";
		// The online code is -1 for all, 1 for online, and 0 otherwise (the offline radio). Gender
		// below uses the same scheme, with 1 for male. For example, online plus female gives
		// online "1" and sex "0".
		if (onlineAllRadio.isChecked()) {
			online = "-1";
		} else if (onlineRadio.isChecked()) {
			online = "1";
		}

		String sex = "0";
		if (genderAllRadio.isChecked()) {
			sex = "-1";
		} else if (maleRadio.isChecked()) {
			sex = "1";
		}

		// Both codes go to the result screen as strings, in the order online, sex.
		this.startActivity(ActivityIntents.getFindFriendResultIntent(this, online, sex));
	}

	private void onStrictSearch() {
		String key = String.valueOf(uidEdit.getText())
				.trim();
		// Each validation error is shown on the field and stops the search.
		if (StringUtils.isEmpty(key)) {
			uidEdit.setError(resString(R.string.sns_find_firend_form_check_text_empty));
			return;
		} else if (!(key.matches("^[0-9_]+$") || AppUtils
				.isEmail(key))) {
			// Accepted keys are either only digits and underscores (e.g. "12_34") or an email
			// address. A key like "ab12" fails both checks and gets the format error.
			uidEdit.setError(resString(R.string.sns_find_firend_form_check_mail_format));
			return;
		}

		// 是否邮箱地址
		boolean isEmail = AppUtils.isEmail(key);

		// Searching for the logged-in account's own key opens UserActivity with request code 1
		// instead of querying.
		if (MyApplication.getInstance().getCoreManager().isLocalUser(key)) {
			Intent intent = new Intent(getThisActivity(), UserActivity.class);
			getThisActivity().startActivityForResult(intent, 1);
		} else {
			FriendInfoQueryTask searchTask = new FriendInfoQueryTask(this);
			// Only one of the two key slots is filled. For example, "12345" becomes search(false,
			// "", "12345"), while an email goes in the first slot with isEmail true.
			searchTask.search(isEmail, isEmail ? key : "", isEmail ? "" : key);
		}
	}

	@Override
	protected void onAfterInit() {
		// These listeners are what switch the visible panel when the mode radio changes.
		randomSearchRadio.setOnCheckedChangeListener((buttonView,
                                                      isChecked) -> onRandomSearchChecked(buttonView, isChecked));
		strictSearchRadio.setOnCheckedChangeListener((buttonView,
                                                      isChecked) -> onStrictSearchChecked(buttonView, isChecked));
		searchButton.setOnClickListener(v -> onSearchClick(v));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.sns_add_friend_form_random_titleBar;
		setContentView(R.layout.sns_find_friend_form_all_v9);

		randomSearchLayout = (ViewGroup) findViewById(R.id.sns_add_friend_form_random_search_LL);
		strictSearchLayout = (ViewGroup) findViewById(R.id.sns_add_friend_form_strict_search_LL);

		randomSearchRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_radio);
		strictSearchRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_strict_search_radio);

		onlineAllRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_isonline_all_radio);
		onlineRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_online_radio);
		offlineRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_offline_radio);

		genderAllRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_gender_all_radio);
		maleRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_male_radio);
		femaleRadio = (RadioButton) findViewById(R.id.sns_add_friend_form_random_search_female_radio);

		uidEdit = (EditText) findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		searchButton = (Button) findViewById(R.id.sns_add_friend_form_search_btn);

		setTitle(R.string.sns_find_firend_form_title);
		// Automatic loading is turned off, since requestData fetches nothing.
		setAutoLoad(false);

		UserEntity loginUser = MyApplication.getApplication(this)
				.getCoreManager().getLocalUserInfo();
		TextView randomHint = (TextView) findViewById(R.id.sns_add_friend_form_random_hintView);
		// The hint is formatted with the local user's max friend count, or "1" when there is no
		// local user.
		randomHint.setText(MessageFormat.format(
				resString(R.string.sns_find_firend_form_random_search_hint),
				loginUser == null ? "1" : loginUser.getMaxFriend()));

		// Exact mode is selected and both radios are hidden, so the panels and focus are set
		// directly below rather than through the listeners.
		strictSearchRadio.setChecked(true);

		randomSearchRadio.setVisibility(View.GONE);
		strictSearchRadio.setVisibility(View.GONE);
		randomSearchLayout.setVisibility(View.GONE);
		strictSearchLayout.setVisibility(View.VISIBLE);

		// UID输入框获取焦点
		uidEdit.requestFocus();
	}
}
