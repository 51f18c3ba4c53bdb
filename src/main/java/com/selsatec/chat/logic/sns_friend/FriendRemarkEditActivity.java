/*
 * Lets the user edit the remark name shown for one friend. The friend uid comes from the intent in
 * initDataFromIntent. onInitData looks the friend up in the local friend list and fills the field
 * through onDataLoaded. Every text change re-checks whether the trimmed text differs from the
 * stored remark, and that result turns the save button on or off. Saving runs RemarkUpdateTask,
 * which posts the remark to the server. On success it updates the cached friend entry, the alarm
 * title and a broadcast, then closes with RESULT_OK.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.ChatBroadcasts;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.util.StringUtils;

/**
 * 编辑好友备注名
 */
public class FriendRemarkEditActivity extends DataLoadableActivity {
	private static final String TAG = FriendReqProcessActivity.class.getSimpleName();
	private EditText remarkEdit = null;
	// 暂不使用
	private EditText extraEdit1 = null;
	private EditText extraEdit2 = null;
	private TextView remarkCountView = null;
	// 暂不使用
	private TextView hintView = null;
	// 暂不使用
	private TextView tipView = null;
	private Button saveButton = null;

	// 由 Intent 中传入
	private String  userUid = null;
	private UserEntity friendInfo = null;
	private int friendType = 0;

	/**
	 * Restores the disabled look and the default save label.
	 */
	private void resetSaveButton() {
		GroupMemberActivity.setConfirmButtonStyle(this, saveButton, false);
		saveButton.setText(getResString(R.string.general_save));
	}

	private void setSaveButtonEnabled(boolean enabled) {
		if(enabled) {
			GroupMemberActivity.setConfirmButtonStyle(this,saveButton,true);
		} else
			resetSaveButton();
	}

	// 判断备注名与原来保存的备注名是内容否相同
	private boolean isRemarkChanged() {
		// Without friend data there is nothing to compare against, so saving stays disabled.
		// Example: a stored "Bob" and a typed " Bob " trim to the same "Bob", so nothing changed.
		// A stored null with a typed "" is also unchanged, while a stored null with a typed "Al"
		// counts as changed.
		if(friendInfo == null)
			return false;
		// 当前内容
		String remarkNew = remarkEdit.getText().toString().trim();
		// 原内容
		String remarkOld = friendInfo.getFriendRemark();
		return (remarkOld != null && !remarkOld.equals(remarkNew))
				|| (remarkOld == null && !StringUtils.isEmpty(remarkNew));
	}

	private void onSaveClick(View v) {
		new RemarkUpdateTask().startTask();
	}

	private void refreshSaveButton() {
		this.setSaveButtonEnabled(isRemarkChanged());
	}

	/**
	 * Runs the remark update through AsyncHttpTask with a "submitting" message. doInBackground
	 * needs the logged-in user's uid, and handleResult treats only the string "1" as success.
	 */
	private class RemarkUpdateTask extends AsyncHttpTask {
		public RemarkUpdateTask() {
			super(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.getResString(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(Object... params) {
			UserEntity localUserInfo = MyApplication.getInstance().getIMClientManager().getLocalUserInfo();
			if(localUserInfo != null) {
				// The two empty strings fill extra fields that this screen does not edit;
				// friendType is the 0 or 1 computed in onInitData.
				return HttpRestHelper.updateFriendRemark(remarkEdit.getText().toString().trim()
						, "", "", localUserInfo.getUser_uid(), userUid, friendType);
			} else {
				// With no local user there is no sender uid, so a fatal error dialog is shown and
				// a default failed result is returned in place of a request.
				AppUtils.showFatalErrorDialogAsync(context);
				return DataFromServer.createDefaultFailed();
			}
		}

		@Override
		protected void handleResult(Object result) {
			if ("1".equals((String) result)){
				WidgetUtils.showToast(
						FriendRemarkEditActivity.this
						, getResString(R.string.general_update_successfully)
						, WidgetUtils.ToastType.OK);

				// 更新内存中的数据
				friendInfo.setFriendRemark(remarkEdit.getText().toString().trim());

				// 更新本地数据
				AlarmsProvider alarmsProvider = MyApplication.getInstance().getIMClientManager().getAlarmsProvider();
				if(alarmsProvider != null) {
					// Keeps the alarm list's title for this friend in step with the new
					// remark-based name.
					alarmsProvider.updateGroupTitle(AlarmsProvider.TYPE_FRIEND
							, friendInfo.getUser_uid(), friendInfo.getNickNameWithRemark(), true);
				}

				// 广播好友备注更新事件
				ChatBroadcasts.sendFriendRemarkChanged(MyApplication.getInstance()
						, friendInfo.getUser_uid(), friendInfo.getNickNameWithRemark());

				// 保存成功，结束Activity
				FriendRemarkEditActivity.this.setResult(RESULT_OK);
				FriendRemarkEditActivity.this.finish();
			}else{
				WidgetUtils.showToast(
						FriendRemarkEditActivity.this
						, FriendRemarkEditActivity.this.getResString(R.string.general_update_fail)
						, WidgetUtils.ToastType.ERROR);
			}
		}
	}

	@Override
	protected void onAfterInit() {
		// 设置保存按钮的点击时间监听器
		saveButton.setOnClickListener((View v) -> this.onSaveClick(v));

		// 设置备注输入框编辑事件监听器（设置备注内容输入框实时字数提示）
		TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 输入框内容有变化时，实时验证表单内容
				refreshSaveButton();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		};

		remarkEdit.addTextChangedListener(tw);
		WidgetUtils.bindInputLengthCounter(remarkEdit, remarkCountView);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.sns_friend_remark_edit_form_titleBar;

		this.setContentView(R.layout.sns_friend_remark_edit_form);

		// 从UI组件获取对象
		this.remarkEdit = (EditText) this.findViewById(R.id.sns_friend_remark_edit_form_remarkView);
		this.remarkCountView = (TextView) this.findViewById(R.id.sns_friend_remark_edit_form_remarkLengthCountView);
		// The save button is the title bar's right-hand button, not a view from this layout.
		this.saveButton = this.getTitleBar().getRightGeneralButton();
		// 样式设置
		GroupMemberActivity.styleRightButton(this, this.saveButton);
		// 设置保存按钮处于非可点状态
		this.setSaveButtonEnabled(false);

		// 设置标题
		this.setTitle(R.string.sns_friend_remark_edit_title);
		// 关闭自动加载功能
		this.setAutoLoad(false);

		// 显示好友数据（显示在界面上）
		if(userUid != null) {
			friendInfo = MyApplication.getInstance().getIMClientManager().getFriendsListProvider().getFriendInfo(userUid);
			// Friends who are not internal users get type 1 and internal users get 0; this value
			// is sent with the remark update.
			friendType = !LoginInfoStore.isInternalUser(this, userUid) ? 1 : 0;
		}
		// A missing uid or a friend not found locally both end here: the user is told the data is
		// invalid and the activity is finished.
		if (friendInfo == null) {
			Log.w(TAG, "this.friendInfo == null\uff01");
			WidgetUtils.showAlert(this
					, getResString(R.string.general_prompt)
					, getResString(R.string.sns_friend_remark_edit_hint_for_invalide_data));
			this.finish();
		}

		// Fills the remark field from friendInfo; a null friendInfo goes to the warning branch of
		// onDataLoaded.
		this.onDataLoaded(this.friendInfo);
	}

	@Override
	protected DataFromServer requestData(String... params) {
		// Auto-load is off, so nothing is requested remotely; the friend data comes from the local
		// friend list.
		return null;
	}

	@Override
	protected void onDataLoaded(Object dateToView) {

		if (dateToView != null && dateToView instanceof UserEntity) {
			UserEntity ue = (UserEntity) dateToView;

			this.remarkEdit.setText(ue.getFriendRemark());
		} else {
			Log.w(TAG, "dateToView=" + dateToView);
			WidgetUtils.showToast(this, "dateToView=" + dateToView, WidgetUtils.ToastType.WARN);
		}

		// The remark field gets focus after its text is set, so the user can start editing right
		// away.
		WidgetUtils.focusEditText(this.remarkEdit, true);
	}

	@Override
	protected void initDataFromIntent() {
		// 从 Intent 获得参数
		userUid = (String) ActivityIntents.parseFriendUidArgs(this.getIntent()).get(0);
	}
}
