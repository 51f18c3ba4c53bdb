/*
 * Shows a QR code either for adding the current user or for joining a group, chosen by the scheme
 * that initDataFromIntent reads from the intent together with groupId. onInitData binds the views,
 * then refreshQrView fills the name, description, sex icon, title and code bitmap, and loadAvatar
 * fills the avatars. An unrecognised scheme gets an error dialog whose OK button finishes the
 * activity. onAfterInit links the title-bar button to a bottom menu for saving or scanning. For
 * group codes it also registers a local receiver that closes the screen when that group's info
 * changes; onDestroy unregisters it.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.qrcode.QrCodeUtils;
import app.common.AppUtils;
import com.king.zxing.util.CodeUtils;

import java.util.ArrayList;

public class QRCodeGenerateActivity extends ActivityRoot {
	private static final String LOG_TAG = QRCodeGenerateActivity.class.getSimpleName();

	// UI控件
	private ViewGroup contentLayout = null;
	private CircleImageView avatarView = null;
	private CircleImageView logoAvatarView = null;
	private ImageView qrImageView = null;
	private TextView bottomDescView = null;
	private View logoLayout = null;
	private TextView nicknameView ;
	private ImageView sexView ;
	private TextView descView ;
	private Button rightButton = null;

	// 数据对象
	private QrMenuPopup popupMenu = null;
	/**
	 * The scheme decides the mode everywhere: the add-user URL or the join-group URL. Any other
	 * value is rejected in refreshQrView.
	 */
	private String scheme = null;
	private String groupId = null;

	// 用于监听群聊类型变更广播
	private BroadcastReceiver groupInfoReceiver;
	/**
	 * This stays null unless the group receiver was registered, and onDestroy relies on that.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onAfterInit() {
		rightButton.setOnClickListener((v) -> {
			onMoreClicked(v);
		});

		// 如果是群聊二维码，注册广播接收者
		if (QrCodeUtils.isJoinGroupUrl(scheme) && groupId != null) {
			registerGroupInfoReceiver();
		}
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.qrcode_generate_activity_titleBar;
		setContentView(R.layout.qrcode_generate_activity);
		// onAfterInit dereferences rightButton, so this assignment must already have happened by
		// then.
		rightButton = getTitleBar().addRightImageButton(R.drawable.morn_btn);

		// 获取控件对象
		// 中心布局容器
		contentLayout = this.findViewById(R.id.qrcode_generate_activity_contentLayout);
		//昵称TextView
		nicknameView = this.findViewById(R.id.qrcode_generate_activity_nickNameView);
		sexView = this.findViewById(R.id.qrcode_generate_activity_sexView);
		descView = this.findViewById(R.id.qrcode_generate_activity_descView);
		//头像CircleImageView
		avatarView = this.findViewById(R.id.qrcode_generate_activity_adavarIv);
		//logo头像CircleImageView
		logoAvatarView = this.findViewById(R.id.qrcode_generate_activity_avartarLogoIv);
		// 二维码ImageView
		qrImageView = this.findViewById(R.id.qrcode_generate_activity_qrIv);
		//二维码底部提示
		bottomDescView = this.findViewById(R.id.qrcode_generate_activity_qrBottomDescTv);
		//logo布局，头像和标题
		logoLayout = this.findViewById(R.id.qrcode_generate_activity_qrLogoLayout);

		// 加载二维码与头像
		refreshQrView();
		// For an invalid scheme, loadAvatar matches neither branch and leaves the avatars
		// untouched while the error dialog is shown.
		loadAvatar();
	}

	/**
	 * 保存二维码到系统相册。
	 */
	private void saveQrCodeToAlbum() {
		// The whole content layout is captured, so the saved image holds the name, avatar and
		// code, not only the QR bitmap.
		Bitmap bmp = WidgetUtils.getBitmapFromView(contentLayout);
		if(bmp != null) {
			// The result of saveBitmap picks a success or a failure toast.
			if (AppUtils.saveBitmap(getActivity(), bmp)) {
				WidgetUtils.showToastOnUiThread(getActivity(), getResString(R.string.qrcode_generate_activity_qr_save_sucess), WidgetUtils.ToastType.OK);
			} else {
				WidgetUtils.showToastOnUiThread(getActivity(), getResString(R.string.qrcode_generate_activity_qr_save_fail), WidgetUtils.ToastType.WARN);
			}
		}else{
			Log.w(LOG_TAG, "将2维码保存到相册时失败了，从view生成Bitmap对象失败，生成后的bmp=null!");
			WidgetUtils.showToastOnUiThread(getActivity(), getResString(R.string.qrcode_generate_activity_qr_generate_fail), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 监听群聊信息变更广播，如果是当前群聊，则退出群聊二维码界面。
	 */
	private void registerGroupInfoReceiver() {
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		groupInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only this action counts. A null or different changedGroupId fails the equals
				// check, so updates for other groups are ignored.
				if ("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO".equals(intent.getAction())) {
					String changedGroupId = intent.getStringExtra("KEY_GROUP_ID");
					// 判断是否是当前群聊
					if (groupId != null && groupId.equals(changedGroupId)) {
						Log.d(LOG_TAG, "收到当前群的群类型改变消息，退出群聊二维码界面，gid=" + changedGroupId);
						finish();
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO");
		// A LocalBroadcastManager receiver only gets broadcasts sent through the same manager
		// inside this app process.
		localBroadcastManager.registerReceiver(groupInfoReceiver, filter);
	}

	/**
	 * 底部更多功能按钮点击事件。
	 */
	private void onMoreClicked(View v) {
		// 显示底部附加功能菜单
		showPopupMenu();
	}

	/**
	 * 点击确定后直接关闭activity
	 */
	private void onInvalidSchemeConfirmed(DialogInterface dialog, int which) {
		getActivity().finish();
	}

	/**
	 * 底部菜单Click。
	 */
	private void onPopupMenuItemClick(View v) {
		// The menu is closed before acting. popupMenu is the instance created by the latest
		// showPopupMenu call.
		popupMenu.dismiss();
		// Cancel never reaches this switch, because the popup binds it to its own dismiss
		// listener.
		switch (v.getId()){
			//保存图片
			case R.id.qrcode_generator_activity_popmenu_dialog_btn_save:{
				saveQrCodeToAlbum();
				break;
			}
			case R.id.qrcode_generator_activity_popmenu_dialog_btn_scan:{
				QRCodeScanActivity.scanWithCamera(getActivity());
				break;
			}
		}
	}

	/**
	 * 二维码生成
	 */
	private void refreshQrView() {
		// Every field is reset first, so values from an earlier run do not linger; the logo layout
		// is shown by default and hidden again in the group branch.
		nicknameView.setText("");
		descView.setText("");
		sexView.setVisibility(View.GONE);
		logoLayout.setVisibility(View.VISIBLE);

		// 如果是邀请好友二维码
		if (QrCodeUtils.isAddUserUrl(scheme)) {
			// userId stays empty when there is no local user, and then the name, ID and sex icon
			// stay blank while the title and hint are still set.
			String userId = "";
			UserEntity self = getLocalUserInfo();
			if (self != null) {
				//如果自己不为空
				String nickname = self.getNickname();
				nicknameView.setText(nickname);
				userId =self.getUser_uid();
				descView.setText(AppUtils.getFormattedString(getActivity(),R.string.qrcode_generate_activity_user_id,userId));
				// 判断性别，显示对应的性别图标
				boolean isMan = self.isMan();
				// isMan true selects the male icon; false selects the female icon.
				int sexRes = isMan
						? R.drawable.sns_friend_list_form_item_male_img
						: R.drawable.sns_friend_list_form_item_female_img;
				// 设置图标
				sexView.setVisibility(View.VISIBLE);
				sexView.setImageResource(sexRes);
			}
			setTitle(getResString(R.string.qrcode_generate_activity_title1));
			bottomDescView.setText(getResString(R.string.qrcode_generate_activity_generate_hint1));
		}else if (QrCodeUtils.isJoinGroupUrl(scheme)) {
			//如果是群聊的话
			GroupEntity groupEntity = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(groupId);
			// If the group is not found locally, the name and creation text stay empty, but the
			// code is still generated from groupId.
			if(groupEntity!=null){
				nicknameView.setText(groupEntity.getG_name());
				descView.setText(AppUtils.getFormattedString(getActivity(),R.string.qrcode_generate_activity_group_create_since,groupEntity.getCreate_time()));
			}
			logoLayout.setVisibility(View.GONE);
			setTitle(getResString(R.string.qrcode_generate_activity_title2));
			bottomDescView.setText(getResString(R.string.qrcode_generate_activity_generate_hint2));
		}
		else{
			new AlertDialogs.AlertDialogBuilder(this)
					.setTitle(getResources().getString(R.string.general_error))
					.setMessage("无效的schemeFromIntent="+scheme)
					.setPositiveButton(getResources().getString(R.string.general_ok), (dialog,which)->onInvalidSchemeConfirmed(dialog,which))
					.show();
			// Returning here skips QR generation, so the code image is never set for an invalid
			// scheme.
			return;
		}

		// 生成二维码图像
		try {
			// Group mode encodes buildJoinGroupUrl(groupId, own uid or an empty string); user mode
			// encodes concat(scheme, groupId). The size is 230 dp converted to pixels, and no logo
			// bitmap is passed.
			Bitmap qrBmp = CodeUtils.createQRCode(QrCodeUtils.isJoinGroupUrl(scheme)? QrCodeUtils.buildJoinGroupUrl(groupId,getLocalUserInfo()!=null?getLocalUserInfo().getUser_uid():""):QrCodeUtils.concat(scheme, groupId)
					, WidgetUtils.dip2px(this, 230), null);
			// 显示生成的二维码
			if (qrBmp != null) {
				// A null bitmap leaves qrImageView as it was.
				qrImageView.setImageBitmap(qrBmp);
			}
		} catch (Exception e) {
			// Encoding failures are only logged as warnings, so the screen stays up without a
			// code.
			Log.w(LOG_TAG, e);
		}
	}

	/**
	 * 加载个人头像或群聊头像。
	 */
	public void loadAvatar() {
		if (QrCodeUtils.isAddUserUrl(scheme)) {
			// 个人头像
			UserEntity self = getLocalUserInfo();
			if (self != null) {
				Bitmap defaultAvatar = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(self.getNickname()), self.getUser_uid());
				String avatarFileName = self.getUserAvatarFileName();
				// With no remote avatar file name, the generated letter bitmap is used for both
				// views, or built-in drawables if generation returned null.
				if (TextUtils.isEmpty(avatarFileName)) {
					if(null!=defaultAvatar){
						avatarView.setImageBitmap(defaultAvatar);
						logoAvatarView.setImageBitmap(defaultAvatar);
					}else {
						avatarView.setImageResource(R.drawable.default_avatar_yuan_70_3x);
						logoAvatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
					}
				} else {
					// 加载远程头像
					Drawable defaultDrawable = null;
					// The generated bitmap, or else the default resource, becomes the placeholder
					// passed to both remote loads.
					if(null!=defaultAvatar){
						defaultDrawable = new BitmapDrawable(getResources(),defaultAvatar);
					}else {
						defaultDrawable = ContextCompat.getDrawable(this, R.drawable.default_avatar_yuan_70_3x);
					}
					//用户头像
					AvatarLoader.loadS3Avatar(this, self.getUser_uid(), self.getUserAvatarFileName(), avatarView, 35, defaultDrawable, false, false);
					//logo头像
					AvatarLoader.loadS3Avatar(this, self.getUser_uid(), self.getUserAvatarFileName(), logoAvatarView, 7, defaultDrawable, false, false);
				}
			}
		} else if (QrCodeUtils.isJoinGroupUrl(scheme)) {
			// 群聊头像
			GroupEntity groupEntity = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroupInfoByGid(groupId);
			if (groupEntity != null) {
				String groupName = groupEntity.getG_name();
				// An empty group name falls back to the group ID as the source of the avatar
				// letter.
				String text = TextUtils.isEmpty(groupName)?groupEntity.getG_id():groupName;
				// 生成群默认头像
				String firstLetter = AvatarGenerator.firstLetter(text);
				Bitmap defaultAvatar = AvatarGenerator.generateAvatar(firstLetter, groupEntity.getG_id());
				BitmapDrawable defaultDrawable = null;
				if (defaultAvatar != null) {
					defaultDrawable = new BitmapDrawable(getResources(), defaultAvatar);
				}
				// 加载群头像
				AvatarLoader.loadGroupAvatarWithDrawable(Glide.with(this), groupId, groupEntity.getGroupAvatarFileName(), avatarView, false, defaultDrawable);
			}
		}
	}

	/**
	 * 显示底部更多功能菜单。
	 */
	public void showPopupMenu() {
		// 创建菜单窗口
		popupMenu = new QrMenuPopup(this, v->onPopupMenuItemClick(v));
		// 设置窗口显示在底部
		popupMenu.showAtLocation((View) this.findViewById(R.id.qrcode_generate_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	protected void initDataFromIntent(){
		ArrayList<String> args = ActivityIntents.parseQrCodeArgs(getIntent());
		// parseQrCodeArgs must return at least two entries; otherwise ArrayList.get throws
		// IndexOutOfBoundsException.
		scheme = args.get(0);
		groupId = args.get(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(data != null){
				// Only successful results with data and request code 1018 are parsed; anything
				// else is ignored.
				if(requestCode == 1018) {
					String _Result = com.king.zxing.CameraScan.parseScanResult(data);
					Log.v(LOG_TAG, "2维码扫码结果：" + _Result);
					QRCodeScanActivity.handleScanResult(this,_Result);
				}
			}
		}
	}

	/**
	 * 底部更多菜单。
	 */
	private class QrMenuPopup extends BottomSheetPopup {
		private Button saveButton;
		private Button scanButton;
		private Button cancelButton;
		@Override
		protected void initViews(View view) {
			saveButton = (Button) view.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
			scanButton = (Button) view.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
			cancelButton = (Button) view.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_cancel);

			// 取消按钮
			cancelButton.setOnClickListener(getDismissListener());
			// “保存图片”按钮
			saveButton.setOnClickListener(itemsOnClickListener);
			// “再扫一个”按钮
			scanButton.setOnClickListener(itemsOnClickListener);
		}

		public QrMenuPopup(Activity context, View.OnClickListener itemsOnClickListener) {
			// The base popup gets the outer listener, the menu layout and the ID of its container
			// view.
			super(context, itemsOnClickListener, R.layout.qrcode_generate_activity_popmenu_dialog, R.id.qrcode_generator_activity_popmenu_dialog_pop_layout);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both references are set only by registerGroupInfoReceiver, so user-mode screens skip
		// unregistering.
		if (localBroadcastManager != null && groupInfoReceiver != null) {
			localBroadcastManager.unregisterReceiver(groupInfoReceiver);
		}
	}
}
