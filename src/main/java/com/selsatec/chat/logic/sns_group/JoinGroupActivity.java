/*
 * Drives the screen for joining a group from a scanned or shared code of the form
 * groupId_sharerUid. initDataFromIntent splits the code and onInitData validates it. initDatas
 * then checks the local group cache to decide whether the button opens the chat or submits a join
 * request, resolves the sharer, and observes the three LiveData channels of JoinGroupViewModel.
 * Group details come back through dispatchServerResult and onDataReceived, the sharer profile
 * through processSharedByUserInfo, and the join outcome through processJoinResult. groupId,
 * sharedByUid, sharedByUser and groupInfo are filled in by those steps and read when the user taps
 * the button.
 */
package com.selsatec.chat.logic.sns_group;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.common.AppUtils;

import app.chat.group.GroupMessageHandler;

import app.util.StringUtils;

/**
 * 通过二维码或分享加入群的界面。
 */
public class JoinGroupActivity extends DataLoadableActivity2 {
	private final static String TAG = "JoinGroupActivity";

	private JoinGroupViewModel viewModel;

	private String groupId = null;
	private String sharedByUid = null;
	/**
	 * Join method taken from the intent; JoinGroupViewModel sends source 1 to the server when this
	 * is 0 and source 2 for any other value.
	 */
	private int joinBy = 0;
	/** groupId对应的群信息，注意：需要通过HTTP请求加载哦! */
	private GroupEntity groupInfo = null;
	/** 分享这或群邀请者的信息 */
	private UserEntity sharedByUser = null;

	private CircleImageView avatarView = null;
	private TextView nameView = null;
	private TextView descView = null;
	private Button okButton = null;
	private TextView privateHintView = null;

	/**
	 * Forwards the group-info result to the base class handleResult; this is the only handler
	 * observing getGroupInfoData.
	 */
	private static void dispatchServerResult(JoinGroupActivity activity, DataFromServer dataFromServer) {
		activity.handleResult(dataFromServer);
	}

	private void onJoinClick(View v) {
		// The local cache is checked again at tap time, so a user who is already a member goes
		// straight to the chat instead of sending a second join request.
		GroupEntity g = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(groupId);
		// 如果本地群信息中自己已经存在（说明自己（通过任意方式）已经加入过此群）
		if(g != null) {
			startActivity(ActivityIntents.getGroupChattingIntent(getActivity(), g.getG_id(), g.getG_name()));
			finish();
		}
		// 本地群信息中自己不存在就走正常的加群流程
		else {
			showProgress(getResString(R.string.join_group_activity_join_loading));
			// If the sharer profile is not loaded (a stranger whose request failed or is still
			// pending), the uid is sent as the sharer name instead.
			viewModel.requestJoinGroup(groupId, sharedByUid, sharedByUser == null ? sharedByUid : sharedByUser.getNickname(), joinBy);
		}
	}

	private void closeActivity(DialogInterface dialog, int which) {
		getActivity().finish();
	}

	/**
	 * 处理服务端返回的加群结果
	 *
	 * @param dataFromServer
	 */
	private void processJoinResult(DataFromServer dataFromServer) {
		// The progress shown by onJoinClick is dismissed first, so it goes away even when the
		// response is null or invalid; in those cases no toast is shown here.
		dismissProgress();
		if (dataFromServer != null) {
			if (this.isResponseValid(dataFromServer)) {
				System.out.println("--成功");
				// Success means the return value is exactly the string "1"; any other value, or a
				// null groupInfo (only onDataReceived sets it), leads to the failure toast.
				boolean joinSucess = "1".equals((String) dataFromServer.getReturnValue());
				// 如果成功加群了
				if (joinSucess && groupInfo != null) {
					// 保存群信息到本地
					MyApplication.getInstance().getCoreManager().getGroupsProvider().putGroup(groupInfo);
					// 更新群成员个数显示
					GroupMemberActivity.updateGroupMemberCount(this.getActivity(), groupId, 1 /** 加群后总是叫1 */);
					// 群成员加群后自动发送的聊天提示
					GroupMessageHandler.notifyGroupChange(getActivity()
							, joinBy
							, sharedByUser == null ? null : sharedByUser.getNickname()
							, groupId, groupInfo.getG_name()
							, StringUtils.getIntValue(groupInfo.getG_member_count())
					);
					// Writes groupInfo to the provider again, after putGroup and the group-change
					// notice.
					MyApplication.getInstance().getCoreManager().getGroupsProvider().updateGroup(groupInfo);
					
                    // 显示加群成功的通知
                    WidgetUtils.showToast(this
                            , getResString(R.string.join_group_activity_join_sucess)
                            , WidgetUtils.ToastType.OK);

                    // 打开群聊界面
                    startActivity(ActivityIntents.getGroupChattingIntent(getActivity(), groupId, groupInfo.getG_name()));
                    // 退出此界面
                    finish();
                }
				else {
                    Log.w(TAG, "扫码加群失败，原因是：joinSucess=" + joinSucess + "， groupInfo=" + groupInfo);
					WidgetUtils.showToast(this
							, R.string.join_group_activity_join_fail
							, WidgetUtils.ToastType.WARN);
				}
			}
		}
	}

	/**
	 * 处理返回的分享者信息加载结果
	 *
	 * @param dataFromServer
	 */
	private void processSharedByUserInfo(DataFromServer dataFromServer) {
		// 如果服务端成功返回了分享者用户资料
		if (dataFromServer != null && dataFromServer.isSuccess()) {
			// On a failed response or a null body sharedByUser stays null, and a later join
			// request falls back to the uid as the sharer name.
			String json = (String) dataFromServer.getReturnValue();
			if (json != null) {
				this.sharedByUser = HttpRestHelper.parseUserEntity(json);
			} else {
				Log.w(TAG, "processLoadedSharedByUserInfo中jsonOfResult=null!");
			}
		} else {
			Log.w(TAG, "processLoadedSharedByUserInfo中无法解析result内容，因为dataFromServer=" + dataFromServer + "， dataFromServer.isSuccess()?" + (dataFromServer != null && dataFromServer.isSuccess()));
		}
	}

	private void showErrorDialog(final String errorMsg) {
		// The dialog cannot be cancelled and its only button finishes the activity, so every error
		// shown this way ends the screen.
		new AlertDialogs.AlertDialogBuilder(this).setTitle(getResources().getString(R.string.general_error))
				.setMessage(errorMsg).setPositiveButton(getResources().getString(R.string.general_ok),
						(dialog, which) -> closeActivity(dialog, which))
				.setCancelable(false).show();
	}

	/**
	 * 将群信息显示到界面.
	 * @param g
	 */
	private void updateGroupViews(GroupEntity g) {
		// A null group leaves all views untouched.
		if(g != null) {
			nameView.setText(g.getG_name());
			descView.setText(AppUtils.getFormattedString(getActivity(), R.string.join_group_activity_group_member_count, g.getG_member_count()));
			// For a private group the button is hidden only when the local cache has no entry for
			// groupId; if the group is already held locally, the button's visibility is left as it
			// was.
			if(g.isPrivateGroup()) {
				// 私密群且本地用户尚不是此群成员时，隐藏“加群”按钮并显示私密群提示
				if(MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(groupId) == null) {
					okButton.setVisibility(View.GONE);
					if(privateHintView != null) {
						privateHintView.setVisibility(View.VISIBLE);
						privateHintView.setText(getResString(R.string.join_group_activity_private_hint));
					}
				}
			} else {
				// 因为是非私密群，所以“加群”按钮始终设置为显示
				okButton.setVisibility(View.VISIBLE);
				// 隐藏私密群提示
				if(privateHintView != null) {
					privateHintView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onAfterInit() {
        // Clicks go to onJoinClick, which reads the state gathered in initDatas and by the
        // observers.
        okButton.setOnClickListener(v -> onJoinClick(v));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.groupchat_join_group_title_bar;
		setContentView(R.layout.groupchat_join_group_activity);

		// 初始化控件
		this.avatarView = findViewById(R.id.groupchat_join_group_imageView);
		this.nameView = findViewById(R.id.groupchat_join_group_nameView);
		this.descView = findViewById(R.id.groupchat_join_group_descView);
		this.okButton = findViewById(R.id.groupchat_join_group_okBtn);
		this.privateHintView = findViewById(R.id.groupchat_join_group_private_hint);

		this.setTitle(getResString(R.string.join_group_activity_title));

		// Auto-loading starts off and is switched on in initDatas only when the group is not in
		// the local cache, so a known group is shown from cached data.
		setAutoLoad(false);

		// groupId and sharedByUid are only set by initDataFromIntent; a code without an underscore
		// leaves both null and ends here in the invalid-code dialog.
		if (StringUtils.isEmpty(groupId, true) || StringUtils.isEmpty(sharedByUid, true)) {
			Log.w(TAG, "无效的群id=" + groupId + "、sharedByUid=" + sharedByUid + "(joinBy=" + joinBy + ")！");
			showErrorDialog(getResString(R.string.join_group_activity_invalid_qrcode));
		} else {
			initDatas();
		}
	}

	@Override
	protected void onCreated() {
		// Must run before initDatas and showLoading, which both use viewModel.
		viewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
	}

	@Override
	protected void showLoading(boolean showProgress, String tips) {
		// Besides the base loading UI, this is where the group-info request is issued; the view
		// model drops a repeat call while one is still queued.
		super.showLoading(showProgress, tips);
		// 请求服务器端群数据
		viewModel.requestGroupInfo(groupId);
	}

	@Override
	protected void onDataReceived(String jsonOfResult) {
		// Null JSON, or JSON that does not parse to a group, falls through to the not-exists
		// dialog, which closes the screen.
		if(jsonOfResult != null) {
			GroupEntity g = HttpRestHelper.parseGroupEntityJson(jsonOfResult);
			if(g != null) {
				this.groupInfo = g;
				
				// 显示群信息到界面上
				this.updateGroupViews(g);
				
				// Unlike updateGroupViews, this sets the button from the private flag alone, so a
				// private group always ends with the button hidden and the hint shown.
				if (g.isPrivateGroup()) {
					// 因为是私密群，所以“加群”按钮始终设置为隐藏
					okButton.setVisibility(View.GONE);
					// 显示私密群提示
					privateHintView.setVisibility(View.VISIBLE);
					privateHintView.setText(getResString(R.string.join_group_activity_private_hint));
				} else {
					// 因为是非私密群，所以“加群”按钮始终设置为显示
					okButton.setVisibility(View.VISIBLE);
					// 隐藏私密群提示
					privateHintView.setVisibility(View.GONE);
				}

				// 成功加载到群信息
				return;
			}
		}
		
		showErrorDialog(getResString(R.string.join_group_activity_group_not_exists));
	}

	public void loadGroupAvatar() {
		// Only a group already in the local cache gets an avatar here; otherwise avatarView keeps
		// its layout default.
		if (this.groupId != null) {
			GroupEntity g = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(this.groupId);
			if (g != null) {
				String g_name = g.getG_name();
				// The fallback image uses the first letter of the group name, or of the group id
				// when the name is empty, together with the group id.
				Bitmap bitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(TextUtils.isEmpty(g_name) ? g.getG_id() : g_name), g.getG_id());
                BitmapDrawable defaultDrawable = null;
                if (bitmap != null) {
                    defaultDrawable = new BitmapDrawable(getResources(), bitmap);
                }

                // The generated drawable, when one was made, is passed as the default image for
                // the group avatar.
                AvatarLoader.loadGroupAvatarWithDrawable(Glide.with(this), groupId, g.getGroupAvatarFileName(), avatarView, false, defaultDrawable);

			}
		}
	}

	@Override
	protected void initDataFromIntent() {
		ArrayList args = ActivityIntents.parseJoinGroupArgs(getIntent());
		
		// Element 0 is the code string and element 1 is the join method, both read by position.
		String qrCode = (String) args.get(0);
		// 二维码内容格式为：群id_分享者uid
		if (qrCode != null) {
			try {
				String all = qrCode;
				// The split is at the last underscore, so a group id may contain underscores:
				// "ab_cd_77" gives groupId "ab_cd" and sharedByUid "77". With no underscore,
				// lastIndexOf returns -1, substring throws, the exception is logged, and both ids
				// stay null.
				groupId = all.substring(0, all.lastIndexOf("_"));
				sharedByUid = all.substring(all.lastIndexOf("_") + 1);
				Log.v(TAG, "initDataFromIntent中：gid=" + groupId + ", sharedByUid=" + sharedByUid);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
		// 加群方式
		joinBy = (Integer) args.get(1);
	}

	protected void initDatas() {
		// Relies on groupId having passed the check in onInitData.
		loadGroupAvatar();

		GroupEntity g = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(groupId);
		// 群已经存在
		if (g != null) {
			// 按钮文本和背景置为“进入群聊天”
			okButton.setText(getResString(R.string.join_group_activity_btn_text1));
			okButton.setBackgroundResource(R.drawable.common_btn_lightgray_weixin_2019);
			okButton.setTextColor(getResources().getColor(R.color.common_list_light_red_for_text));
            okButton.setVisibility(View.VISIBLE);
            privateHintView.setVisibility(View.GONE);
            
			this.updateGroupViews(g);
		}
		// 本地群信息中尚不存在此群
		else {
			// 按钮文本和背景置为“申请加入群”
			okButton.setText(getResString(R.string.join_group_activity_btn_text2));
			okButton.setBackgroundResource(R.drawable.common_btn_lightred_2019);
			okButton.setTextColor(getResources().getColor(R.color.white));

			// 开始加载数据前，显示“加载中……”
			setAutoLoad(true);
		}

        //-----------------------------------------------
        // 加载分享者的用户信息
        if (sharedByUid != null && sharedByUid.equals(getLocalUser().getUser_uid())) {//打开方式是通过分享的加群二维码，并且分享者刚好是本机用户
            sharedByUser = getLocalUser();
            Log.v(TAG, "分享者正是本地用户自已：sharedByUid=" + sharedByUid);
        } else {
            // A stranger's profile is requested from the server and arrives later in
            // processSharedByUserInfo; a friend's profile is read from the local friends provider
            // at once.
            boolean isFriend = MyApplication.getInstance().getCoreManager().getFriendsProvider().getFriendByUid(sharedByUid) != null;
            // 分享者不是好友
            if (!isFriend) {
                Log.v(TAG, "分享者是陌生人，马上开始从网络加载......");
                viewModel.requestSharedByUserInfo(sharedByUid);
            } else {
                sharedByUser = MyApplication.getInstance().getCoreManager().getFriendsProvider().getFriendInfoByUid(sharedByUid);
                Log.v(TAG, "分享者是好友：sharedByUid=" + sharedByUid + "，sharedByUser=" + sharedByUser);
            }
        }

        // Observers are attached after the sharer request may already have been started; LiveData
        // keeps the latest posted value and delivers it once this activity is active, so an early
        // result is not lost.
        viewModel.getGroupInfoData().observe(this, dataFromServer -> dispatchServerResult(this, (DataFromServer) dataFromServer));
        viewModel.getSharedByUserData().observe(this, dataFromServer -> this.processSharedByUserInfo((DataFromServer) dataFromServer));
        viewModel.getJoinResultData().observe(this, dataFromServer -> this.processJoinResult((DataFromServer) dataFromServer));
    }
}
