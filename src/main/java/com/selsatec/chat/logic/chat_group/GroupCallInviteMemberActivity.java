/*
 * Shows the group's members as a checkable list, leaving out the current user and anyone already
 * in the call, and invites the checked members into the ongoing call. The DataLoadableActivity
 * hooks fill the state: initDataFromIntent reads the group id and the in-call ids, requestData
 * fetches the member payload, and onDataLoaded parses and filters it into members. The adapter
 * reads members directly. Tapping a row flips that member's selected flag, and the selection is
 * then recounted so the confirm button shows the count. Confirm sends the selected uids to
 * CallManager.inviteUser and closes the page only on success.
 */
package com.selsatec.chat.logic.chat_group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.BaseListAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.qcloud.tuikit.tuicallkit.manager.CallManager;

import app.util.StringUtils;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 群通话中邀请更多群成员的页面。
 */
public class GroupCallInviteMemberActivity extends DataLoadableActivity {

	private ListView listView;
	private MemberAdapter adapter;
	/**
	 * The adapter's getItems returns this same list object, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private ArrayList<GroupMemberEntity> members = new ArrayList<>();
	/**
	 * Filled once from the intent. It filters the loaded list, the selection count and the invite
	 * list.
	 */
	private Set<String> alreadyInCallUserIds = new HashSet<>(); // 已经在通话中的用户ID列表

	private String groupId;

	/**
	 * Stays null until onInitData runs; every button helper dereferences it without a check.
	 */
	private Button okButton = null;

	/**
	 * 还原确定（完成）按钮样式
	 */
	private void resetOkButton() {
		// Restores the disabled style and the plain label, dropping any "(n)" suffix that
		// updateOkButtonCount added.
		GroupMemberActivity.setConfirmButtonStyle(this, okButton, false);
		okButton.setText(getString(R.string.btn_OK));
	}

	/**
	 * 调整确定按钮的样式
	 */
	private void setOkButtonState(boolean isEnable) {
		if (isEnable) {
			GroupMemberActivity.setConfirmButtonStyle(this, okButton, true);
		} else {
			resetOkButton();
		}
	}

	/**
	 * 处理邀请选中的群成员
	 */
	private void inviteSelectedMembers(View v) {
		// 收集所有被选中的成员（排除已经在通话中的成员）
		ArrayList<String> selectedUserIds = new ArrayList<>();
		// Uses the same filter as refreshSelectedCount, so the number invited matches the number
		// shown on the button.
		for (GroupMemberEntity member : members) {
			if (member.isSelected() && !alreadyInCallUserIds.contains(member.getUser_uid())) {
				selectedUserIds.add(member.getUser_uid());
			}
		}

		// Also reached when the button is tapped with a count of zero; nothing is sent then.
		if (selectedUserIds.isEmpty()) {
			WidgetUtils.showToast(this, "请选择要邀请的群成员", WidgetUtils.ToastType.WARN);
			return;
		}

		// 调用CallManager邀请用户
		// The page stays open on error so the user can retry; it closes only once the invite
		// succeeds.
		CallManager.Companion.getInstance().inviteUser(selectedUserIds, new TUICommonDefine.Callback() {
			@Override
			public void onSuccess() {
				Log.d("GroupCallInviteMember", "邀请用户成功: " + selectedUserIds);
				// 邀请成功后结束页面
				finish();
			}

			@Override
			public void onError(int errCode, String errMsg) {
				Log.e("GroupCallInviteMember", "邀请用户失败: errCode=" + errCode + ", errMsg=" + errMsg);
				WidgetUtils.showToast(GroupCallInviteMemberActivity.this, "邀请失败: " + errMsg, WidgetUtils.ToastType.ERROR);
			}
		});
	}

	/**
	 * 更新确定按钮状态
	 */
	private void updateOkButtonCount(int count) {
		// Example: two members checked gives the enabled style and the label btn_OK + "(2)". Zero
		// falls back to resetOkButton.
		if (count > 0) {
			setOkButtonState(true);
			okButton.setText(getString(R.string.btn_OK) + "(" + count + ")");
		} else {
			setOkButtonState(false);
		}
	}

	/**
	 * 刷新选中的成员数量并更新按钮
	 */
	private void refreshSelectedCount() {
		// Recounted from the members' flags on every tap instead of being incremented, so the
		// count cannot drift from the model.
		int count = 0;
		for (GroupMemberEntity member : members) {
			if (member.isSelected() && !alreadyInCallUserIds.contains(member.getUser_uid())) {
				count++;
			}
		}
		updateOkButtonCount(count);
	}

	@Override
	protected void initDataFromIntent() {
		Intent intent = getIntent();
		// A missing extra leaves groupId null, and requestData then fails without touching the
		// network.
		groupId = intent.getStringExtra("groupId");

		// 获取已经在通话中的用户ID列表
		ArrayList<String> alreadyInCallList = intent.getStringArrayListExtra("alreadyInCallList");
		// Without the extra the set stays empty and nobody is excluded as already in the call.
		if (alreadyInCallList != null) {
			alreadyInCallUserIds.addAll(alreadyInCallList);
		}

		Log.d("GroupCallInviteMember", "initDataFromIntent: groupId=" + groupId + ", alreadyInCallUserIds=" + alreadyInCallUserIds);
	}

	@Override
	protected DataFromServer requestData(String... params) {
		// Returns a result marked unsuccessful instead of querying with an empty group id.
		if (TextUtils.isEmpty(groupId)) {
			DataFromServer error = new DataFromServer();
			error.setSuccess(false);
			return error;
		}
		return HttpRestHelper.queryGroupMembers(groupId);
	}

	@Override
	protected void onDataLoaded(Object objFromServer) {
		// On a null result the previous list and selection stay as they were.
		if (objFromServer == null) {
			WidgetUtils.showToast(this, "获取群成员列表失败", WidgetUtils.ToastType.ERROR);
			return;
		}

		// Assumes the loaded object is the raw String payload that parseGroupMemberList expects.
		String payload = (String) objFromServer;
		ArrayList<GroupMemberEntity> list = HttpRestHelper.parseGroupMemberList(payload);
		// An unparsable or empty payload also leaves the current members untouched, because
		// clear() only happens after this check.
		if (list == null || list.isEmpty()) {
			WidgetUtils.showToast(this, "群成员列表为空", WidgetUtils.ToastType.WARN);
			return;
		}

		// 刷新数据源
		members.clear();
		// If the current uid is null, nobody is skipped as self. Calling equals on myUserId keeps
		// a null member uid from throwing here.
		String myUserId = MyApplication.getApplication(this).getCoreManager().getCurrentUser().getUser_uid();
		for (GroupMemberEntity member : list) {
			// 排除自己和已经在通话中的用户
			if (myUserId == null || !myUserId.equals(member.getUser_uid())) {
				// Example: loaded A, B, C with current user A and in-call {C} leaves members =
				// [B].
				if (!alreadyInCallUserIds.contains(member.getUser_uid())) {
					members.add(member);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.groupchat_groupmember_list_view_titleBar;
		setContentView(R.layout.groupchat_groupmember_list);

		setTitle(getString(R.string.invite_to_group));

		// The confirm button is the title bar's right button and starts disabled until something
		// is selected.
		okButton = getTitleBar().getRightGeneralButton();
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		GroupMemberActivity.styleRightButton(this, okButton);
		setOkButtonState(false);
		okButton.setOnClickListener(v -> inviteSelectedMembers(v));

		listView = this.findViewById(R.id.groupchat_groupmember_list_listView);

		adapter = new MemberAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Binds each member row. Check state lives on the entity, so rows recycled by the ListView
	 * show the right state.
	 */
	private class MemberAdapter extends BaseListAdapter {

		public MemberAdapter(Activity context) {
			super(context, R.layout.groupchat_groupmember_list_item);
		}

		@Override
		protected ArrayList<?> getItems() {
			return members;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// True only for a freshly inflated row. A recycled row already carries its click
			// listener in contentLL's tag, and only the listener's entity is swapped.
			final boolean mustAddListener = convertView == null;
			final GroupMemberEntity m = (GroupMemberEntity) listData.get(position);
			View v;

			if (mustAddListener) {
				v = inflater.inflate(layoutId, null);
			} else {
				v = convertView;
			}
			ViewGroup contentLL = (ViewGroup) v.findViewById(R.id.groupchat_groupmember_list_item_contentLL);

			TextView nameView = (TextView) v.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			TextView idView = (TextView) v.findViewById(R.id.groupchat_groupmember_list_item_idView);
			CheckBox selectCb = (CheckBox) v.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
			CircleImageView avatar = (CircleImageView) v.findViewById(R.id.groupchat_groupmember_list_item_imageView);
			TextView ownerFlagView = (TextView) v.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
			TextView myselfFlagView = (TextView) v.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

			// 显示复选框
			selectCb.setVisibility(View.VISIBLE);
			// The checkbox is reset from the model on every bind, because a recycled view still
			// holds the previous row's check state.
			selectCb.setEnabled(true);
			// 设置选中状态
			selectCb.setChecked(m.isSelected());

			// 检查是否是群主
			MyApplication ma = MyApplication.getApplication(context);
			// Looked up per bind. When the group is not in the local store, no owner flag is
			// shown.
			GroupEntity g = ma.getCoreManager().getGroupStore().getGroupInfoByGid(groupId);
			if (g != null && m.getUser_uid().equals(g.getG_owner_user_uid())) {
				ownerFlagView.setVisibility(View.VISIBLE);
			} else {
				ownerFlagView.setVisibility(View.GONE);
			}
			// Always hidden here because onDataLoaded already removed the current user.
			myselfFlagView.setVisibility(View.GONE);

			// 显示用户名称（优先显示群昵称，其次显示用户昵称，最后显示uid）
			String displayName = m.getNickname_ingroup();
			if (TextUtils.isEmpty(displayName)) {
				displayName = m.getNickname();
			}
			if (TextUtils.isEmpty(displayName)) {
				displayName = m.getUser_uid();
			}
			nameView.setText(displayName);
			idView.setText(m.getUser_uid());

			// 显示头像
			Glide.with(context).clear(avatar);
			avatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// With no file name, a bitmap is built from the first letter of the group nickname or
			// nickname plus the uid. The uid is not used as the name here.
			if (TextUtils.isEmpty(m.getUserAvatarFileName())) {
				// 没有头像文件名，按昵称生成默认头像
				String avatarName = m.getNickname_ingroup();
				if (TextUtils.isEmpty(avatarName)) {
					avatarName = m.getNickname();
				}
				Bitmap defaultAvatar = AvatarGenerator.generateAvatar(
						AvatarGenerator.firstLetter(avatarName),
						m.getUser_uid()
				);
				avatar.setImageBitmap(defaultAvatar);
			} else if (!StringUtils.isBlank(m.getUserAvatarFileName(), true)) {
				// 加载头像文件，使用默认圆形图标作为占位图
				com.selsatec.chat.cache.AvatarLoader.loadCircleAvatar(
						context,
						m.getUser_uid(),
						m.getUserAvatarFileName(),
						avatar,
						25,
						R.drawable.default_avatar_yuan_50_3x,
						false,
						false
				);
			}

			// 处理点击事件
			if (mustAddListener) {
				// Created once per inflated row and kept in the tag so later binds can reach it.
				ContentOnClickListener contentOnClickListener = new ContentOnClickListener();
				contentLL.setOnClickListener(contentOnClickListener);
				contentLL.setTag(contentOnClickListener);
			}

			// 设置数据
			ContentOnClickListener contentListener = (ContentOnClickListener) contentLL.getTag();
			if (contentListener != null) {
				// Rebinding the entity makes a recycled row's taps act on the member now shown.
				contentListener.setEntity(m);
			}

			return v;
		}

		/**
		 * Toggles selection for whichever member its row currently shows.
		 */
		private class ContentOnClickListener implements View.OnClickListener {
			private GroupMemberEntity contentData = null;

			public void setEntity(GroupMemberEntity d) {
				this.contentData = d;
			}

			@Override
			public void onClick(View v) {
				if (contentData != null) {
					// 切换选中状态
					boolean oldSelected = contentData.isSelected();
					boolean newSelected = !oldSelected;
					// The flag is flipped on the entity itself, which getView and
					// refreshSelectedCount both read.
					contentData.setSelected(newSelected);

					Log.d("GroupCallInviteMember", "点击群成员区域，切换选中状态: userId=" + contentData.getUser_uid() +
							", oldSelected=" + oldSelected + ", newSelected=" + newSelected);

					// 直接更新当前点击项中的复选框状态
					View parentView = (View) v.getParent();
					if (parentView != null) {
						CheckBox checkBox = parentView.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
						if (checkBox != null) {
							checkBox.setChecked(newSelected);
							Log.d("GroupCallInviteMember", "已直接更新复选框状态: " + newSelected);
						} else {
							Log.w("GroupCallInviteMember", "未找到复选框控件");
						}
					} else {
						Log.w("GroupCallInviteMember", "未找到父 View");
					}

					// 刷新列表
					MemberAdapter.this.notifyDataSetChanged();

					// 更新选中数量和按钮状态
					refreshSelectedCount();
				} else {
					Log.w("GroupCallInviteMember", "ContentOnClickListener.onClick: contentData 为 null");
				}
			}
		}
	}
}
