/*
 * Lets the user pick chat targets from recent chats, friends, groups or one group's members. It
 * then either returns the choice to the caller or, when file URIs were passed in, sends those
 * files to the single picked target. initDataFromIntent reads a packed argument list whose first
 * entry is a bitmask of sources, and onInitData builds the screen from it and starts the first
 * load. requestData turns the chosen source into TargetEntity rows, dropping any that the optional
 * per-source filters reject, and onDataLoaded hands them to the adapter. Selection state lives on
 * each TargetEntity, so the row checkboxes, the count on the confirm button and onSelectDone all
 * read the same list.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.face.FaceSpanUtils;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.alarm.AlarmMessageDto;
import app.chat.friend.FriendInfoQueryTask;
import app.chat.friend.GroupInfoQueryTask;
import app.common.AppUtils;
import app.filesend.FileSender2;
import app.session.DigitStrings;
import app.util.StringUtils;

public class TargetChooseActivity extends DataLoadableActivity
{
	private final static String TAG = TargetChooseActivity.class.getSimpleName();

	/**
	 * Files to send; stays null unless the intent carried an ArrayList at argument index 7. When
	 * non-empty, single-select confirmation sends to the target instead of returning a result.
	 */
	private List<Uri> uris;
	private ViewGroup radioButtonsContainer;
	private RadioButton latestChattingRb;
	private RadioButton friendsRb;
	private RadioButton groupsRb;
	private RadioButton groupMemberRb;
	private ViewGroup addGroupLayout = null;
	private Button confirmButton = null;
	/**
	 * Current rows, shared by reference with the adapter through createItemList and setItems;
	 * replaced wholesale on each load.
	 */
	private ArrayList<TargetEntity> targets = new ArrayList<TargetEntity>();
	private RecyclerView listView;
	private TargetAdapter adapter;

	// 当前列表数据源
	private int sourceType = -1;
	// 各数据源逐个调用判断回调
	private TargetSourceFilter4LatestChatting latestChattingFilter = null;
	private TargetSourceFilter4Friend friendFilter = null;
	private TargetSourceFilter4Group groupFilter = null;
	private TargetSourceFilter4GroupMember memberFilter = null;
	// 各数据源携带的附加信息
	private Serializable extraObj = null;
	private String groupId = null;

	/**
	 * Set from the bits of sourceType; these decide which radio button is checked and which list
	 * is loaded first.
	 */
	private boolean showLatestChatting = false;
	private boolean showFriends = false;
	private boolean showGroups = false;
	private boolean showGroupMembers = false;
	// 本变量意味着应该显示“Checkbox”，而不是“单选按钮”
	private boolean checkboxVisible = true;
	// 是否为单选：是，只允许单选；否，允许多选
	private boolean singleSelect = false;
	/**
	 * Upper bound for multi-select; 0 (the default) means no limit, because the check in
	 * SelectClickListener only applies when it is positive.
	 */
	private int maxSelectCount = 0;

	/**
	 * Listeners are attached here rather than at view lookup, and each one starts a load for its
	 * own source flag.
	 */
	@Override
	protected void onAfterInit() {
		latestChattingRb.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			onLatestChecked(buttonView, isChecked);
		});
		friendsRb.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			onFriendsChecked(buttonView, isChecked);
		});
		groupsRb.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			onGroupsChecked(buttonView, isChecked);
		});
		groupMemberRb.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			onGroupMembersChecked(buttonView, isChecked);
		});

		confirmButton.setOnClickListener(v -> { onSelectDone(v); });
	}

	/**
	 * Runs on the UI thread via runOnUiThread. Success closes the screen without setting a result;
	 * any failure leaves it open with an alert.
	 */
	private void handleSendResult(boolean success) {
		if (success) {
			finish();
		} else {
			WidgetUtils.showAlert(getActivity(), getString(R.string.general_tip),
					getString(R.string.no_permission));
		}
	}

	/**
	 * Each URI is handled independently, so one failure does not stop the rest. Only a successful
	 * send reaches `continue`; every other path falls through and clears success. Example: three
	 * URIs where the second resolves to no file means the first and third are sent, success ends
	 * false, and the alert is shown.
	 */
	private void sendFilesToTarget(TargetEntity te) {
		boolean success = true;
		for (Uri uri : uris) {
			// 解析URI（适配content方案）
			String realPath = resolveUriToPath(uri);

			// 验证路径有效且文件存在
			if (!TextUtils.isEmpty(realPath) && new File(realPath).exists()) {
				try {
					// 转换聊天类型
					int chatType = te.getTargetChatType();
					// An unsupported chat type throws here inside the try, so it is logged and
					// counted as a failed file rather than ending the loop.
					String roomJidId = chatTypeToString(chatType);
					// A room name is passed only when the mapped string equals DigitStrings.ONE,
					// which is chat type 1; types 0 and 2 send a null name.
					String roomName = roomJidId.equals(DigitStrings.ONE) ? te.getTargetName() : null;

					String fileMd5 = AppUtils.getFileMd5(realPath);

					if (TextUtils.isEmpty(fileMd5)) {
						WidgetUtils.showAlert(getActivity(), getString(R.string.general_tip),
								getString(R.string.no_permission));
						// Throwing routes this case into the catch below, so it is logged and
						// marks the batch as failed.
						throw new Exception("文件MD5计算失败");
					}

					FileSender2.sendFileQuick(this, false, te.getTargetId(),
							roomName, roomJidId, realPath, fileMd5);
					continue;
				} catch (Exception e) {
					Log.e(TAG, "文件发送失败：" + e.getMessage());
				}
			} else {
				Log.e(TAG, "文件路径无效：" + uri.toString());
			}
			success = false;
		}

		// 结果回调到UI线程
		final boolean finalSuccess = success;
		runOnUiThread(() -> handleSendResult(finalSuccess));
	}
	// 辅助方法：将聊天类型转换为字符串
	private String chatTypeToString(int chatType) {
		// Maps the three chat types used by this screen (0, 1, 2) to their DigitStrings constants;
		// any other value, such as the -1 that createRecentTarget gives unknown message types,
		// throws.
		switch (chatType) {
			case 0: return DigitStrings.ZERO;
			case 1: return DigitStrings.ONE;
			case 2: return DigitStrings.TWO;
			default: throw new IllegalArgumentException("不支持的聊天类型：" + chatType);
		}
	}

	// 子线程执行（避免主线程阻塞）
	private void sendFilesToTarget_Start(TargetEntity te) {
		// With nothing to send or no target, this shows the same alert as a failed send and starts
		// no thread.
		if (uris == null || uris.isEmpty() || te == null) {
			WidgetUtils.showAlert(getActivity(), getString(R.string.general_tip),
					getString(R.string.no_permission));
			return;
		}

		// 开启子线程发送文件
		new Thread(() -> {
			sendFilesToTarget(te);
		}).start();
	}

	/**
	 * Radio buttons fire this for both the newly checked and the unchecked button; only the
	 * checked one acts, so a tab switch starts one load. The string argument is the same source
	 * flag that requestData parses.
	 */
	private void onLatestChecked(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			startLoad(false, String.valueOf(1));
		}
	}

	private void onFriendsChecked(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			startLoad(false, String.valueOf(2));
		}
	}

	private void onGroupsChecked(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			startLoad(false, String.valueOf(4));
		}
	}

	private void onGroupMembersChecked(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			// Unlike the other three tabs, the group-member tab passes true as the first startLoad
			// argument.
			startLoad(true, String.valueOf(8));
		}
	}

	/**
	 * Single-select either sends files to the first selected row or returns it as "selected_user".
	 * Multi-select returns the full selected list as "selected_users". Both result paths also echo
	 * extraObj back unchanged under "extra_obj".
	 */
	private void onSelectDone(View view)
	{
		Serializable selectedWrapper = null;

		if (singleSelect) {
			TargetEntity te = getFirstSelectedTarget();
			if (te == null) {
				WidgetUtils.showAlert(getActivity(), getStringRes(R.string.general_prompt),
						getStringRes(R.string.target_choose_activity_selecte_target_empty));
				return;
			}

			Log.i(TAG, "【目标选择】选择完成，id=" + te.getTargetId() + ", name=" + te.getTargetName());
			// The presence of URIs switches confirmation from returning a result to sending files;
			// the activity then finishes from handleSendResult, not here.
			if ( uris != null && !uris.isEmpty()) { // 多路发送
				sendFilesToTarget_Start(te);
			} else {
				Intent data = new Intent();
				data.putExtra("selected_user", (Serializable) te);
				data.putExtra("extra_obj", extraObj);
				setResult(RESULT_OK, data);
				finish();
			}
		} else { // regular case
			selectedWrapper = getSelectedItems();
			if (selectedWrapper == null)
			{
				WidgetUtils.showAlert(getActivity(), getStringRes(R.string.general_prompt),
						getStringRes(R.string.target_choose_activity_selecte_target_empty));
				return;
			}
			Intent data = new Intent();
			data.putExtra("selected_users", selectedWrapper);
			data.putExtra("extra_obj", extraObj);
			setResult(RESULT_OK, data);

			finish();
		}
	}

	/**
	 * Example: in multi-select with 3 rows selected the button reads the general_ok text followed
	 * by "(3)"; in single-select it shows the plain text. A count of 0 disables the button and
	 * resets its text through disableConfirm.
	 */
	private void updateConfirmCount(int selectedCount)
	{
		if (selectedCount > 0)
		{
			setConfirmEnabled(true);

			if (singleSelect) {
				confirmButton.setText(getStringRes(R.string.general_ok));
			} else {
				confirmButton.setText(getStringRes(R.string.general_ok) + "(" + selectedCount + ")");
			}
		}
		else
		{
			setConfirmEnabled(false);
		}
	}

	private void setupRecyclerView()
	{
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		listView.setHasFixedSize(true);

		// 分隔线
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.user_choose_recycleview_divider));
		listView.addItemDecoration(dividerItemDecoration);
		// 使用一个线性布局管理器
		listView.setLayoutManager(new LinearLayoutManager(this));

		// 创建并设置Adapter
		adapter = new TargetAdapter(this, null);
		listView.setAdapter(adapter);

		// 刷新列表数据
		adapter.notifyDataSetChanged();
	}

	/**
	 * Restores the plain label, so a stale "(n)" count does not remain on a disabled button.
	 */
	private void disableConfirm()
	{
		GroupMemberActivity.setConfirmButtonStyle(this, confirmButton, false);
		confirmButton.setText(getStringRes(R.string.general_ok));
	}

	private void setConfirmEnabled(boolean enabled)
	{
		if (enabled)
		{
			GroupMemberActivity.setConfirmButtonStyle(this, confirmButton, true);
		}
		else
		{
			disableConfirm();
		}
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// 加载布局
		titleBarId = R.id.target_choose_list_view_titleBar;
		// The title bar id is assigned before setContentView, and the confirm button is taken from
		// that title bar just after.
		setContentView(R.layout.target_choose_list);

		radioButtonsContainer = (ViewGroup) findViewById(R.id.target_choose_list_view_radioButonsContainer);
		latestChattingRb = (RadioButton) findViewById(R.id.target_choose_list_view_latestChattingRb);
		friendsRb = (RadioButton) findViewById(R.id.target_choose_list_view_friendsRb);
		groupsRb = (RadioButton) findViewById(R.id.target_choose_list_view_groupsRb);
		groupMemberRb = (RadioButton) findViewById(R.id.target_choose_list_view_groupMemberRb);
		// 指示“群列表为空”时的布局
		addGroupLayout = (ViewGroup) findViewById(R.id.target_choose_list_view_addGroupLL);

		confirmButton = getTitleBar().getRightGeneralButton();
		GroupMemberActivity.styleRightButton(this, confirmButton);
		// Starts disabled, since nothing is selected until the user taps a row.
		setConfirmEnabled(false);

		listView = (RecyclerView) findViewById(R.id.target_choose_list_listView);
		setupRecyclerView();

		// 如果没有传入当前要展示的列表数据源，则直接关闭掉
		if (!showLatestChatting && !showFriends && !showGroups && !showGroupMembers)
		{
			WidgetUtils.showAlert(this, getStringRes(R.string.general_prompt),
					getFormattedText(R.string.target_choose_activity_no_surpported_source_type, sourceType));
			finish();
		}

		// Only the exact single-source values 1, 2, 4 and 8 get a fixed title and hidden radio
		// buttons. A combined mask such as 6 (friends plus groups) takes the default branch, keeps
		// the radio buttons visible and loads friends first. Every branch sets checkboxVisible to
		// true.
		switch (sourceType) {
			case 1: // 最近聊天记录
				setTitle(getFormattedText(R.string.target_choose_activity_selecte_some, latestChattingRb.getText()));
				confirmButton.setVisibility(View.VISIBLE);
				checkboxVisible = true;
				singleSelect = true;
				radioButtonsContainer.setVisibility(View.GONE);
				break;
			case 2: // 好友
				setTitle(getFormattedText(R.string.target_choose_activity_selecte_some, friendsRb.getText()));
				confirmButton.setVisibility(View.VISIBLE);
				checkboxVisible = true;
				singleSelect = true;
				radioButtonsContainer.setVisibility(View.GONE);
				break;
			case 4: // 群组
				setTitle(getFormattedText(R.string.target_choose_activity_selecte_some, groupsRb.getText()));
				confirmButton.setVisibility(View.VISIBLE);
				checkboxVisible = true;
				singleSelect = true;
				radioButtonsContainer.setVisibility(View.GONE);
				break;
			case 8: // 群成员
				setTitle(getFormattedText(R.string.target_choose_activity_selecte_some, groupMemberRb.getText()));
				confirmButton.setVisibility(View.VISIBLE);
				checkboxVisible = true;
				singleSelect = false;  // 允许多选
				radioButtonsContainer.setVisibility(View.GONE);
				break;
			default:
				setTitle(getStringRes(R.string.target_choose_activity_selecte_target));
				confirmButton.setVisibility(View.VISIBLE);
				checkboxVisible = true;
				singleSelect = true;
				radioButtonsContainer.setVisibility(View.VISIBLE);
				break;
		}

		// 处理附加参数
		if (getIntent().hasExtra("__singleSelection__")) {
			singleSelect = getIntent().getBooleanExtra("__singleSelection__", singleSelect);
		}

		if (getIntent().hasExtra("__maxSelectCount__")) {
			maxSelectCount = getIntent().getIntExtra("__maxSelectCount__", 0);
		}

		// 禁用父容器的自动加载功能，以便于可实现多条件查询功能
		setAutoLoad(false);

		// The first matching bit wins, in the order 1, 2, 4, 8. Example: a mask of 12 checks the
		// group tab and loads groups, while members stay reachable through their radio button.
		if (showLatestChatting)
		{
			latestChattingRb.setChecked(true);
			// 开始加载最近聊天记录列表
			loadData(String.valueOf(1));
		}
		else if (showFriends)
		{
			friendsRb.setChecked(true);
			// 开始加载好友列表
			loadData(String.valueOf(2));
		}
		else if (showGroups)
		{
			groupsRb.setChecked(true);
			// 开始加载群列表
			loadData(String.valueOf(4));
		}
		else if (showGroupMembers)
		{
			groupMemberRb.setChecked(true);
			// 开始加载群成员列表
			loadData(String.valueOf(8));
		}
	}

	@Override
	protected DataFromServer requestData(String... args) {
		long timestamp = System.currentTimeMillis();

		// 解析数据源类型
		int flag = StringUtils.parseIntOrDefault(args[0], -1);

		DataFromServer dfs = new DataFromServer();
		if (flag != -1) {
			ArrayList<TargetEntity> data = new ArrayList<TargetEntity>();
			// 显示最近聊天列表（类型1）
			if (flag == 1) {
				// 从最近聊天列表取值
				ArrayListObservable latestChattings = this.getCoreManager().getMessageProvider().getLatestChats();
				if (latestChattings != null && latestChattings.getItems().size() > 0)
				{
					for (AlarmMessageDto itemData : (ArrayList<AlarmMessageDto>) latestChattings.getItems())
					{
						// A null filter lets every item through; a present filter drops any item
						// for which allow returns false. The same rule applies to all four
						// sources.
						if (latestChattingFilter != null && !latestChattingFilter.allow(itemData))
						{
							continue;
						}

						TargetEntity te = createRecentTarget(itemData);
						if (te != null)
						{
							data.add(te);
						}
					}
				}

				dfs.setReturnValue(data);
				dfs.setSuccess(true);
			}
			// 显示通讯录好友列表（类型2）
			else if (flag == 2) {
				// 从通讯录好友列表取值
				ArrayListObservable ao = this.getCoreManager().getFriendProvider().getFriendList(this, false);
				if (ao != null && ao.getItems().size() > 0)
				{
					for (UserEntity itemData : (ArrayList<UserEntity>) ao.getItems())
					{
						if (friendFilter != null && !friendFilter.allow(itemData))
						{
							continue;
						}

						TargetEntity te = createFriendTarget(itemData);
						if (te != null)
						{
							data.add(te);
						}
					}
				}

				dfs.setReturnValue(data);
				dfs.setSuccess(true);
			}
			// 显示我的群列表
			else if (flag == 4)
			{
				// 从我的群列表取值
				ArrayListObservable ao = this.getCoreManager().getGroupProvider().getGroups(null, false);
				if (ao != null && ao.getItems().size() > 0)
				{
					for (GroupEntity itemData : (ArrayList<GroupEntity>) ao.getItems())
					{
						if (groupFilter != null && !groupFilter.allow(itemData))
						{
							continue;
						}

						TargetEntity te = createGroupTarget(itemData);
						if (te != null)
						{
							data.add(te);
						}
					}
				}

				dfs.setReturnValue(data);
				dfs.setSuccess(true);
			}
			// 显示我管理的群的群成员列表
			else if (flag == 8) // 加载我管理的群的群成员列表
			{
				// 加载群成员
				dfs = HttpRestHelper.queryGroupMembers(groupId);
				if (dfs.isSuccess())
				{
					ArrayList<GroupMemberEntity> groupMembers = HttpRestHelper.parseGroupMemberList((String) dfs.getReturnValue());
					if (groupMembers != null && groupMembers.size() > 0)
					{
						for (GroupMemberEntity item : groupMembers)
						{
							if (memberFilter != null && !memberFilter.allow(item))
							{
								continue;
							}

							TargetEntity te = createGroupMemberTarget(item);
							if (te != null)
							{
								data.add(te);
							}
						}
					}

					// 首行插入一行“所有人”
					if (GroupCache.isGroupOwner(groupId))
					{
						data.add(0, createAtAllTarget());
					}

					dfs.setReturnValue(data);
				}
			}
		}

		Log.i(TAG, "数据加载完成，本次耗时：" + (System.currentTimeMillis() - timestamp) + "毫秒。");

		return dfs;
	}

	@Override
	protected void onDataLoaded(Object data) {
		if (data == null)
			data = new ArrayList<TargetEntity>();
		this.targets = (ArrayList<TargetEntity>) data;
		adapter.setItems(targets);
		// 刷新列表
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds one row per TargetEntity. A row tap changes selection, and an avatar tap opens the
	 * target's profile or group info.
	 */
	private class TargetAdapter extends ARecyclerViewAdapter
	{
		/**
		 * One listener instance each is reused for every row. onChatClick and onSelectClick set
		 * the target and call onClick straight away, so the stored target is always the row just
		 * tapped.
		 */
		private SelectClickListener selectListener = new SelectClickListener();
		private ChatClickListener chatListener = new ChatClickListener();

		/**
		 * 构造方法.
		 *
		 * @param context       应用程序的上下文
		 * @param listener      如果要处理列表项的点击事件，请在这里传进来
		 */
		public TargetAdapter(Activity context, OnItemClickListener listener)
		{
			super(context, R.layout.target_choose_list_item, listener);
		}

		private class SelectClickListener implements
				View.OnClickListener
		{
			private TargetEntity target = null;

			public void setTarget(TargetEntity target)
			{
				this.target = target;
			}

			@Override
			public void onClick(View view)
			{
				if (target == null)
					return;

				// Single-select clears every row and marks the tapped one, so tapping an already
				// selected row keeps it selected. This branch does not update the confirm button
				// itself.
				if (singleSelect) {
					// 单选：清除其他选项，设置当前选中
					clearSelection();
					target.setSelected(true);
				} else {
					// 多选逻辑：
					if (!target.isSelected()) {
						// The cap is checked only when adding a selection, so deselecting always
						// works. Example: with maxSelectCount 3 and three rows selected, tapping a
						// fourth shows the warning toast and changes nothing.
						if (maxSelectCount > 0 && getSelectedCount() >= maxSelectCount) {
							WidgetUtils.showToast(TargetChooseActivity.this.getActivity(), R.string.moments_publish_remind_limit, WidgetUtils.ToastType.WARN);
							return;
						}
					}
					// 切换选中状态
					target.setSelected(!target.isSelected());
					updateConfirmCount(getSelectedCount());
				}

				notifyDataSetChanged();
			}
		}

		// 清除其他选项
		private void clearSelection() {
			for (TargetEntity item : (List<TargetEntity>) getItems()) {
				item.setSelected(false);
			}
		}

		private class ChatClickListener implements View.OnClickListener {
			private TargetEntity target = null;

			public void setTarget(TargetEntity target) {
				this.target = target;
			}

			@Override
			public void onClick(View view) {
				if (target == null || target.getTargetId() == null) {
					return;
				}

				// Chat type 2 rows open group info; every other type opens a user profile. The
				// "everyone" row never reaches this, because its avatar click is cleared in
				// onBindViewHolder.
				if (target.getTargetChatType() == 2) { // 群聊
					GroupInfoQueryTask.queryGroupInfo(TargetChooseActivity.this.getActivity(), target.getTargetId(), null);
				} else { // 联系人/会话
					FriendInfoQueryTask.openUserProfile(TargetChooseActivity.this.getActivity(), target.getTargetId(), null);
				}
			}
		}

		private void onChatClick(TargetEntity model, View view) {
			chatListener.setTarget(model);
			chatListener.onClick(view);
		}

		private void onSelectClick(TargetEntity model, View view) {
			selectListener.setTarget(model);
			selectListener.onClick(view);
		}

		/**
		 * 本方法用于提供初始的列表数据集合（表格数据源）。
		 */
		@Override
		protected List createItemList()
		{
			// Hands the activity's own list to the adapter, so rows and selection flags are the
			// same objects that getSelectedCount and onSelectDone read.
			return targets;
		}

		/**
		 * 列表数据变动后会执行本方法。
		 */
		@Override
		protected void onDataChanged()
		{
			// 更新列表时判断下： 如数据源为空，则显示添加群布局，而隐藏列表控件
			if (getItemCount() > 0)
			{
				addGroupLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			else
			{
				addGroupLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

			// 更新按钮状态：显示选定了多少个
			updateConfirmCount(getSelectedCount());
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);
			final ItemViewHolder itemHolder = ((ItemViewHolder) holder);
			final TargetEntity user = (TargetEntity) this.items.get(position);

			if (checkboxVisible)
				// 显示“check box”
				itemHolder.checkBox.setVisibility(View.VISIBLE);
			else
				// 显示“单选按钮”
				itemHolder.checkBox.setVisibility(View.GONE);

			// 用户名称
			itemHolder.nameView.setText(user.getTargetName());
			// 用户其它信息
			itemHolder.idView.setText(user.getTargetOtherInfo());
			itemHolder.checkBox.setChecked(user.isSelected());

			// 选择latestChatting时，显示表情
			if (latestChattingRb.isChecked() && !StringUtils.isEmptyOrNull(user.getTargetOtherInfo(), true)) {
				SpannableString span = FaceSpanUtils.buildFaceSpannable(TargetChooseActivity.this.getActivity(), user.getTargetOtherInfo(),
						50, 50, 0);

				itemHolder.idView.setText(span);
			}
			// Clears any pending Glide load on this recycled view first, so an earlier row's
			// avatar cannot land on this row.
			Glide.with(context).clear(itemHolder.avatarView);
			int chatType = user.getTargetChatType();
			if (chatType != TargetEntity.TARGET_CHAT_TYPE_FOR_AT_ALL) { // 非“所有人”项
				itemHolder.idView.setTextColor(getResources().getColor(R.color.gray_dark_for_text));

				boolean isLatestChat = latestChattingRb.isChecked();
				// The recent-chat tab uses a smaller corner radius (7) and its own placeholder;
				// the other tabs use 25 and the round placeholder.
				int topLeftRadiusDp = isLatestChat ? 7 : 25;
				int placeholderAvatarId = isLatestChat
						? R.drawable.default_avatar_for_contact_40dp_21pxround
						: R.drawable.default_avatar_yuan_50_3x;

				if (user.getTargetChatType() == 1)  // 用户
				{
					itemHolder.avatarView.setImageResource(placeholderAvatarId);
					if (user.getTargetId() != null) {
						// With an avatar file name the loader fetches it; without one, a letter
						// avatar is generated from the name's first letter and the id.
						if (!TextUtils.isEmpty(user.getUserAvatarFileName())){
							AvatarLoader.loadCircleAvatar(
									getContext(),
									user.getTargetId(),
									user.getUserAvatarFileName(),
									itemHolder.avatarView,
									topLeftRadiusDp,
									placeholderAvatarId,
									true,
									false
							);
						}else {
							Bitmap avatar = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(user.getTargetName()), user.getTargetId());
							itemHolder.avatarView.setImageBitmap(avatar);
						}
					}
				}
				else
				{
					if (user.getTargetChatType() == 2)  // 群聊
					{
						itemHolder.avatarView.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);
						if (user.getTargetId() != null) {
							GroupEntity g = MyApplication.getInstance().getCoreManager().getGroupProvider().findGroup(user.getTargetId());
							if (g != null) {
								String groupName = g.getG_name();
								// The generated avatar uses the group name's first letter, or the
								// group id's when the name is empty, and is passed to the loader
								// as its default drawable. A group not found by findGroup keeps
								// only the fixed icon set above.
								Bitmap avatar = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(TextUtils.isEmpty(groupName) ? g.getG_id() : groupName), g.getG_id());
								BitmapDrawable defaultDrawable = (avatar != null) ? new BitmapDrawable(getContext().getResources(), avatar) : null;
								AvatarLoader.loadGroupAvatarWithDrawable(
										Glide.with(getContext()),
										user.getTargetId(),
										g.getGroupAvatarFileName(),
										itemHolder.avatarView,
										false,
										defaultDrawable
								);
							}
						}
					}
					else if (user.getTargetChatType() == 0)  // 好友
					{
						itemHolder.avatarView.setImageResource(placeholderAvatarId);
						String targetId = user.getTargetId();
						if (targetId != null) {
							String avatarFileName = null;
							UserEntity friend = TargetChooseActivity.this.getCoreManager().getFriendProvider().findFriend(targetId);
							if (friend != null) {
								avatarFileName = friend.getUserAvatarFileName();
								// 非群成员列表时显示带备注的昵称
								if (!groupMemberRb.isChecked()) {
									itemHolder.nameView.setText(friend.getNickNameWithRemark());
								}
							}
							// The avatar file name comes from the friend lookup, not from the row.
							// A friend not found locally therefore gets the generated letter
							// avatar.
							boolean avatarEmpty = StringUtils.isEmptyOrNull(avatarFileName, true);
							if (!TextUtils.isEmpty(avatarFileName)) {
								AvatarLoader.loadCircleAvatar(
										getContext(),
										targetId,
										avatarFileName,
										itemHolder.avatarView,
										topLeftRadiusDp,
										placeholderAvatarId,
										avatarEmpty,
										false
								);
							} else {
								Bitmap avatar = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(user.getTargetName()), user.getTargetId());
								itemHolder.avatarView.setImageBitmap(avatar);
							}
						}
					}
				}

				itemHolder.avatarView.setOnClickListener(v -> { onChatClick(user, v); });
			}
			else // 是否为“所有人”
			{
				// The "everyone" row gets a red info colour and a fixed icon, and its avatar click
				// is removed so it never opens a profile.
				itemHolder.idView.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));

				itemHolder.avatarView.setImageResource(R.drawable.contact_list_header_my_groups_ico_45dp_y);
				itemHolder.avatarView.setOnClickListener(null);
			}

			// Every row, including "everyone", is selected through the content layout rather than
			// the checkbox.
			itemHolder.contentLayout.setOnClickListener(v -> { onSelectClick(user, v); });
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
		{
			return new ItemViewHolder(inflater.inflate(layoutRes, viewGroup, false));
		}

		class ItemViewHolder extends RecyclerView.ViewHolder
		{
			private ViewGroup contentLayout = null;
			private TextView nameView = null;
			private TextView idView = null;
			private CheckBox checkBox = null;
			private CircleImageView avatarView = null;

			public ItemViewHolder(View v)
			{
				super(v);
				contentLayout = (ViewGroup) v.findViewById(R.id.target_choose_list_item_contentLL);
				nameView = (TextView) v.findViewById(R.id.target_choose_list_item_nameView);
				idView = (TextView) v.findViewById(R.id.target_choose_list_item_idView);
				checkBox = (CheckBox) v.findViewById(R.id.target_choose_list_item_selectCb);
				avatarView = (CircleImageView) v.findViewById(R.id.target_choose_list_item_imageView);
			}
		}
	}

	/**
	 * Counts selected rows across the whole adapter list, not only the visible ones; called after
	 * each multi-select toggle and on every data change.
	 */
	public int getSelectedCount()
	{
		int selectedCount = 0;
		List<TargetEntity> users = (List<TargetEntity>) adapter.getItems();
		for(TargetEntity user : users)
		{
			if(user.isSelected())
				selectedCount ++;
		}

		return selectedCount;
	}

	/**
	 * 构造“所有人”目标对象
	 * @return “所有人”目标对象
	 */
	private TargetEntity createAtAllTarget()
	{
		// Uses the special chat type constant and id "0" so the caller can tell this row apart
		// from real members.
		TargetEntity target = new TargetEntity();
		target.setTargetChatType(TargetEntity.TARGET_CHAT_TYPE_FOR_AT_ALL); // 特殊代号
		target.setTargetId("0");  // id为“0”
		target.setTargetName(getStringRes(R.string.target_choose_activity_at_all));
		target.setTargetOtherInfo(getStringRes(R.string.target_choose_activity_group_owner_permision));
		target.setSelected(false);

		return target;
	}

	private TargetEntity createGroupTarget(GroupEntity group)
	{
		TargetEntity result = null;
		if (group != null) {
			result = new TargetEntity();
			result.setTargetChatType(2);
			result.setTargetId(group.getG_id());
			result.setTargetName(group.getG_name());
			result.setTargetOtherInfo("ID：" + group.getG_id());  // 加入id
			result.setUserAvatarFileName(group.getGroupAvatarFileName());
			result.setSelected(false);
		}

		return result;
	}

	private TargetEntity createGroupMemberTarget(GroupMemberEntity member)
	{
		TargetEntity result = null;
		if (member != null) {
			boolean isFriend = getCoreManager().getFriendProvider().isFriend(member.getUser_uid());

			// Members who are friends get chat type 0 and the rest get type 1, which decides how
			// onBindViewHolder loads their avatar and which profile a click opens.
			int chatType = isFriend ? 0 : 1;
			result = new TargetEntity();
			result.setTargetChatType(chatType);
			result.setTargetId(member.getUser_uid());
			result.setTargetName(GroupCache.chooseNonEmpty(member.getNickname(), member.getNickname_ingroup()));
			result.setTargetOtherInfo("ID：" + member.getUser_uid());  // 加入id
			result.setUserAvatarFileName(member.getUserAvatarFileName());
			result.setSelected(false);
		}

		return result;
	}

	private TargetEntity createRecentTarget(AlarmMessageDto item) {
		TargetEntity result = null;
		if (item != null) {
			int target_type;
			// Message types map to chat types 0, 1 and 2; any other type gets -1, which
			// chatTypeToString rejects if files are sent to it.
			switch (item.getMessageType()) {
				case AlarmsProvider.TYPE_FRIEND:
					target_type = 0;
					break;
				case AlarmsProvider.TYPE_GUEST:
					target_type = 1;
					break;
				case AlarmsProvider.TYPE_GROUP:
					target_type = 2;
					break;
				default:
					target_type = -1;
			}

			result = new TargetEntity();
			result.setTargetChatType(target_type);
			result.setTargetId(item.getDataId());
			result.setTargetName(item.getTitle());
			result.setTargetOtherInfo(item.getAlarmContent());
			// 某些场景下会取不到“avatarFileName”，这里做个兼容
			String aFileName = item.getAvatarFileName();
			// 如果有效，则忽略“extraString1”
			aFileName = TextUtils.isEmpty(aFileName) ? item.getExtraString1() : aFileName;
			result.setUserAvatarFileName(aFileName);
			result.setSelected(false);
		}

		return result;
	}

	private TargetEntity createFriendTarget(UserEntity friend) {
		TargetEntity result = null;
		if (friend != null) {
			result = new TargetEntity();
			result.setTargetChatType(0);
			result.setTargetId(friend.getUser_uid());
			result.setTargetName(friend.getNickname());
			result.setTargetOtherInfo("ID：" + friend.getUser_uid());  // 加入id
			result.setUserAvatarFileName(friend.getUserAvatarFileName());
			result.setSelected(false);
		}

		return result;
	}

	@Override
	protected void initDataFromIntent()
	{
		Intent intent = getIntent();
		// 从启动本Activity的Intent中获取组装好的参数包
		ArrayList<Object> valueList = ActivityIntents.parseTargetChooseArgs(intent);

		Object uris = null;
		// Entry 7 is optional and is used only when it is an ArrayList; any other value leaves
		// uris null, and confirmation then returns a result instead of sending.
		if (valueList.size() > 7) {
			uris = valueList.get(7);
		}

		if (uris instanceof ArrayList) {
			this.uris = (List) uris;
		}
		// 解析所有必要的参数
		//【参数下标0】1=最近会话，2=好友列表，4=我的群，8=我管理的群的群成员列表
		int type = (Integer) valueList.get(0);
		this.sourceType = type;
		// Each bit of the mask is tested separately. Example: 6 sets showFriends and showGroups,
		// while sourceType keeps 6 and therefore takes the default branch in onInitData.
		this.showLatestChatting = (type & 1) == 1;
		this.showFriends = (type & 2) == 2;
		this.showGroups = (type & 4) == 4;
		this.showGroupMembers = (type & 8) == 8;
		//【参数下标1-6】
		Object latestFilterArg = valueList.get(1); // 【OPTIONAL】最近会话
		Object friendFilterArg = valueList.get(2); // 【OPTIONAL】好友列表
		Object groupFilterArg = valueList.get(3); // 【OPTIONAL】我的群
		Object memberFilterArg = valueList.get(4); // 【OPTIONAL】我管理的群的群成员列表
		Object extraArg = valueList.get(5); // 【OPTIONAL】附加对象
		Object groupIdArg = valueList.get(6); // 【OPTIONAL】
		// 赋值给各私有（成员）变量
		if (latestFilterArg != null)
			this.latestChattingFilter = (TargetSourceFilter4LatestChatting) latestFilterArg;
		if (friendFilterArg != null)
			this.friendFilter = (TargetSourceFilter4Friend) friendFilterArg;
		if (groupFilterArg != null)
			this.groupFilter = (TargetSourceFilter4Group) groupFilterArg;
		if (memberFilterArg != null)
			this.memberFilter = (TargetSourceFilter4GroupMember) memberFilterArg;
		if (extraArg != null)
			this.extraObj = (Serializable) extraArg;
		if (groupIdArg != null)
			// 群成员列表所属的群id
			this.groupId = (String) groupIdArg;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the visible rows on return, so names and avatars that changed elsewhere are
		// shown again.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Tries, in order: a file-scheme path, the media "_data" column, then a copy of the stream
	 * into the external cache directory. It returns null when every step fails.
	 */
	private String resolveUriToPath(Uri uri) {
		if (uri == null) return null;

		// 1. 提前获取文件名
		String fileName = queryDisplayName(uri);
		if (fileName == null) {
			fileName = uri.getLastPathSegment();
		}

		// 2. 直接路径场景
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}

		// 3. 通过“_data”列直接获取真实路径
		try (Cursor cursor = getContentResolver().query(
				uri,
				new String[]{MediaStore.MediaColumns.DATA},
				null, null, null)) {
			// Returns the first row's "_data" value as stored. A missing column throws, is logged,
			// and falls through to the copy step.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(
						cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			Log.e(TAG, "获取文件路径失败：" + e.getMessage());
		}

		// 4. 复制到缓存
		// If no display name or last path segment was found, toPlainFileName gets null and
		// throws. The catch below then makes this method return null.
		try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
			// 只取文件名的最后一段，保证缓存文件位于缓存目录内
			fileName = toPlainFileName(fileName);
			// 创建缓存文件，重名时追加序号避免冲突
			File cacheFile = new File(getExternalCacheDir(), fileName);
			// Duplicate names get a counter before the extension. Example: with "a.txt" present,
			// the copy becomes "a(1).txt", or "a(2).txt" if that also exists. A leading dot, as in
			// ".cfg", is not treated as an extension, giving ".cfg(1)".
			if (cacheFile.exists()) {
				String extension = "";
				int dotIndex = fileName.lastIndexOf('.');
				if (dotIndex > 0) {
					extension = fileName.substring(dotIndex);
					fileName = fileName.substring(0, dotIndex);
				}
				int counter = 1;
				while (cacheFile.exists()) {
					cacheFile = new File(getExternalCacheDir(),
							fileName + "(" + counter + ")" + extension);
					counter++;
				}
			}

			try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
				// Copies in 1 KB chunks until read returns -1. The inner try closes the output
				// before the path is returned.
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}
			return cacheFile.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, "复制文件失败：" + e.getMessage());
			return null;
		}
	}

	// 辅助方法：去掉文件名中的目录部分
	private String toPlainFileName(String name) {
		// Backslashes are turned into slashes first, so both separators are stripped. Example:
		// "a\b/c.png" becomes "c.png". An empty result, ".", or ".." is replaced with the current
		// time in milliseconds.
		String plain = new File(name.replace('\\', '/')).getName();
		if (plain.isEmpty() || ".".equals(plain) || "..".equals(plain)) {
			plain = String.valueOf(System.currentTimeMillis());
		}
		return plain;
	}

	// 辅助方法：查询文件名
	private String queryDisplayName(Uri uri) {
		String displayName = null;
		try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
			}
		} catch (Exception e) {
			Log.w(TAG, "查询文件名失败：" + e.getMessage());
		}
		// Falls back to the URI's last path segment when the provider gives no display name and
		// the URI has a path.
		if (displayName == null && uri.getPath() != null) {
			displayName = uri.getLastPathSegment();
		}
		return displayName;
	}

	// 获取第一个选中的项
	private TargetEntity getFirstSelectedTarget() {
		// Returns the first selected row in list order, or null if none is selected.
		for (TargetEntity item : (List<TargetEntity>) adapter.getItems()) {
			if (item.isSelected()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns the selected rows in list order.
	 */
	private ArrayList getSelectedItems() {
		ArrayList results = new ArrayList<>();
		for (TargetEntity item : (List<TargetEntity>) adapter.getItems()) {
			if (item.isSelected())
				results.add(item);
		}

		return results;
	}
}
