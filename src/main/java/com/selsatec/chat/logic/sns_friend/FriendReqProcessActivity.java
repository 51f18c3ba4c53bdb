/*
 * Shows who sent a friend request and lets the user accept or reject it. The requesting user
 * arrives through the intent, and onInitData fills the name, uid, note and avatar. The two buttons
 * start AgreeFriendRequestTask or RefuseFriendRequestTask, and both tasks call back into
 * buildRequestBody, setProcessResult and requestUser. Accepting is blocked by a dialog when the
 * requester is not yet a friend and the friend count has reached the user's limit. The result
 * intent from setProcessResult tells the calling list which request was handled and whether it was
 * accepted.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.framework.dto.DataFromServer;

import app.chat.friend.FriendInfoQueryTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.MessageFormat;

import app.util.StringUtils;

/**
 * “好友请求”发起人信息查看页的Avtivity. <br>
 * 主要显示请求方的详细信息，并允许接受方选择“同意”或“拒绝”发出的请求按钮.
 *
 */
public class FriendReqProcessActivity extends DataLoadableActivity {
	private static String TAG = "FriendReqProcessActivity";

	private TextView nicknameView = null;
	private TextView uidView = null;
	private TextView noteView = null;
	private CircleImageView avatarView = null;
	private Button agreeButton = null;
	private Button rejectButton = null;
	private LinearLayout personInfoLayout = null;

	/** 本次请求者的信息 */
	UserEntity requestUser = null;


	/**
	 * 本方法将构造“同意”或“拒绝”好友请求RESPONSE指令的包体.
	 *
	 * @return 请求包实体对象
	 */
	final CMDBody4ProcessFriendRequest buildRequestBody() {
		// The local user must be available here. Its uid and nickname identify who answers, and
		// the requester's uid identifies which request is answered.
		UserEntity localUser = MyApplication.getApplication(this).getIMClientManager().getLocalUserInfo();

		CMDBody4ProcessFriendRequest requestBody = new CMDBody4ProcessFriendRequest();
		requestBody.setLocalUserUid(localUser.getUser_uid());
		requestBody.setSrcUserUid(this.requestUser.getUser_uid());
		requestBody.setLocalUserNickName(localUser.getNickname());

		return requestBody;
	}

	/**
	 * “同意”按钮点击时的事件处理方法.
	 *
	 * @param v 本方法对应的UI组件
	 */
	private void onAgreeClick(View v) {
		// The limit comes from the local user's max-friend value; a missing user or a value that
		// does not parse leaves it at 1.
		int maxFriend = 1;//默认是1
		UserEntity localUser = MyApplication.getApplication(this).getIMClientManager().getLocalUserInfo();//获取自己的信息，如果获取不到就是1
		if (localUser != null) {
			maxFriend = StringUtils.parseInt(localUser.getMaxFriend(), 1);
		}
		// An existing friend only gets an informational toast, and the agree request is still
		// sent; the limit check applies only to new friends. Example: with a limit of "3" and 3
		// friends already, a dialog is shown and nothing is sent, while 2 friends lets the request
		// through.
		if(MyApplication.getApplication(this).getIMClientManager().getFriendsListProvider().isFriend(requestUser.getUser_uid())){
			WidgetUtils.showToastLong(this, MessageFormat.format(getResString(R.string.sns_friend_request_process_form_tip),requestUser.getNickname()), WidgetUtils.ToastType.INFO);
		}else {
			//当好友到达设置的最大值时弹框提示
			if (MyApplication.getApplication(this).getIMClientManager().getFriendsListProvider().getFriendCount() >= maxFriend) {
				new AlertDialogs.AlertDialogBuilder(this)
						.withTitle(MessageFormat.format(getResString(R.string.sns_friend_request_process_form_only_one_friend_tip), maxFriend))
						.withMessage(MessageFormat.format(getResString(R.string.sns_friend_request_process_form_only_one_friend_message), maxFriend))
						.withOkButtonRes(R.string.general_ok, null).showDialog();
				return;
			}
		}
		// 发送同意好友请求到服务器端

		AgreeFriendRequestTask task = new AgreeFriendRequestTask(this);
		task.execute();
	}

	/**
	 * “拒绝”按钮点击时的事件处理方法.
	 *
	 * @param v 本方法对应的UI组件
	 */
	private void onRejectClick(View v) {
		// As with agreeing, this toast does not stop the reject request from being sent.
		if(MyApplication.getApplication(this).getIMClientManager().getFriendsListProvider().containsFriend(requestUser.getUser_uid())){
			WidgetUtils.showToastLong(this, MessageFormat.format(getResString(R.string.sns_friend_request_process_form_tip),requestUser.getNickname()), WidgetUtils.ToastType.INFO);
		}
		// 发送拒绝好友请求到服务器端
		RefuseFriendRequestTask task = new RefuseFriendRequestTask(this);
		task.execute();
	}

	private void onPersonInfoClick(View v) {
		FriendInfoQueryTask.queryAndShow(self(), requestUser.getUser_uid(), null);
	}

	/**
	 * The three extras use the keys FriendsReqListActivity reads in onActivityResult to remove the
	 * handled request and, when agreed, to open the chat.
	 */
	final void setProcessResult(boolean isAgress) {
		Intent intent = new Intent();
		intent.putExtra("__friendInfoForInit__" , requestUser.getUser_uid());
		intent.putExtra("fromNickname", requestUser.getNickname());
		intent.putExtra("isAgress", isAgress);
		FriendReqProcessActivity.this.setResult(RESULT_OK, intent);
	}

	@Override
	protected void onAfterInit() {
		// 设置“同意”按钮的点击时间监听器
		this.agreeButton.setOnClickListener(
				(View v) -> this.onAgreeClick(v)
		);
		// 设置“拒绝”按钮的点击时间监听器
		this.rejectButton.setOnClickListener(
				(View v) -> this.onRejectClick(v)
		);
		this.personInfoLayout.setOnClickListener(
				(View v) -> this.onPersonInfoClick(v)
		);

	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		this.titleBarId = R.id.sns_friend_request_process_form_titleBar;

		this.setContentView(R.layout.sns_friend_request_process_form);

		// 从UI组件获取对象
		this.nicknameView = (TextView) this.findViewById(R.id.sns_friend_request_process_form_nicknameView);
		this.uidView = (TextView) this.findViewById(R.id.sns_friend_request_process_form_uidAndMailView);
		this.noteView = (TextView) this.findViewById(R.id.sns_friend_request_process_form_bzView);
		this.agreeButton = (Button) this.findViewById(R.id.sns_friend_request_process_form_agreeBtn);
		this.rejectButton = (Button) this.findViewById(R.id.sns_friend_request_process_form_rejectBtn);
		this.avatarView = (CircleImageView) this.findViewById(R.id.sns_friend_request_process_form_faceView);
		this.personInfoLayout = (LinearLayout) this.findViewById(R.id.sns_friend_request_person_info_LL);

		// 设置标题
		this.setTitle(R.string.sns_friend_request_process_form_title);
		// 关闭自动加载功能
		this.setAutoLoad(false);

		// Fills the text views first. requestUser is dereferenced below, so the intent must have
		// supplied it.
		this.onDataLoaded(this.requestUser);

		// Without an avatar file name, a placeholder is drawn from the nickname's first letter and
		// the uid. Otherwise the avatar is loaded by file name, with the bundled default drawable
		// passed in.
		if (TextUtils.isEmpty(requestUser.getUserAvatarFileName())) {
			Bitmap defaultBitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(requestUser.getNickname()),requestUser.getUser_uid());
			avatarView.setImageBitmap(defaultBitmap);
		} else {
			AvatarLoader.loadCircleAvatar(this,requestUser.getUser_uid() ,requestUser.getUserAvatarFileName(), avatarView, 30,
                    com.selsatec.chat.R.drawable.default_avatar_yuan_60_3x,true,true);
		}
	}

	@Override
	protected DataFromServer requestData(String... params) {
		// Auto-load is off, so no data is requested; everything shown comes from the intent.
		return null;
	}

	@Override
	protected void onDataLoaded(Object dateToView) {

		if (dateToView != null && dateToView instanceof UserEntity) {
			UserEntity ue = (UserEntity) dateToView;
			this.nicknameView.setText(ue.getNickname());
			this.uidView.setText(ue.getUser_uid());
			// The note is read from requestUser, not from the passed-in object; an empty note
			// keeps whatever text the layout already shows.
			String note = requestUser.getEx1();
			if(note != null && !StringUtils.isEmpty(note)) {//判断备注字段是否有内容，有就显示否则就显示默认
				this.noteView.setText(note);
			}
		} else {
			Log.w(TAG, "dateToView=" + dateToView);
			WidgetUtils.showToast(this, "dateToView=" + dateToView, WidgetUtils.ToastType.WARN);
		}
	}

	@Override
	protected void initDataFromIntent() {
		// 从 Intent 获得参数
		this.requestUser = (UserEntity) ActivityIntents.parseFriendReqProcessArgs(this.getIntent()).get(0);
	}
}
