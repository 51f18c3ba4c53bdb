/*
 * Shows another user's profile page and runs the actions offered on it. The page works differently
 * depending on whether the user is a friend. The profile arrives as a UserEntity from the
 * launching Intent and is kept in friendEntity; nearly every handler reads that field. Friendship
 * is checked live through the app's FriendCache in isFriend. That check decides the button labels,
 * which rows are shown, and whether the title-bar menu (delete or block) is wired. Photo previews
 * and photo/voice counts load in AsyncTasks and fill their views when the results arrive.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.model.DelFriendData;
import com.selsatec.chat.logic.profile.ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask;
import com.selsatec.chat.logic.profile.photo.PhotoHelper;
import com.selsatec.chat.logic.profile.photo.PhotosViewActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import app.avatar.AvatarUtils;
import app.common.ActivityStack;
import app.friend.FriendRequestDialog;
import app.chat.friend.BlockUserTask;
import app.chat.friend.DeleteFriendTask;
import app.chat.forward.MessageSender;
import app.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class FriendInfoActivity extends DataLoadableActivity
{
	/**
	 * Log tag shared by the chat-page lookup helpers, the block flow and the fallback in
	 * onDataLoaded.
	 */
	private static String TAG = "FriendInfoActivity";

	/**
	 * Request code for the remark editor started in onEditInfoClick; onActivityResult compares
	 * against this value (1) before refreshing the friend rows.
	 */
	public final int requestCode = 1;
	
	/**
	 * Assigned only in onInitData's friend branch from the title bar's right button, so it stays
	 * null for non-friends; onAfterInit wires it under the same isFriend check.
	 */
	private Button moreButton = null;
	private MoreMenuPopup moreMenuPopup = null;

	private ViewGroup photosLayout = null;
	private ViewGroup profileVoicesLayout = null;

	private TextView photosCountView = null;
	private TextView profileVoicesCountView = null;

	private TextView nickNameView = null;
	private TextView originalNickNameView = null;
	private TextView uidView = null;
	private Button uidClickButton;
	private TextView registerTimeView = null;
	private TextView statusView = null;
	private TextView latestLoginTimeView = null;
	private TextView guestFlagView = null;
	private TextView whatsUpView = null;
	private TextView otherCaptionView = null;
	private CircleImageView friendAvatarView = null;

	private Button addFriendButton = null;
	private Button tempChatButton = null;

	// 添加一个备注
	private ViewGroup remarkLayout = null;
	private ViewGroup mobileNumLayout = null;
	private ViewGroup moreDescLayout = null;
	private View mobileNumSeparator = null;
	private View moreDescSeparator = null;
	private Button setRemarkButton = null;
	private Button mobileNumButton = null;
	private Button moreDescButton = null;
	private TextView mobileNumText = null;
	private TextView moreDescText = null;

	/**
	 * Each holds the latest popup instance so the show methods can dismiss an open one before
	 * creating a replacement, and the click handlers can dismiss it first.
	 */
	private BottomSheetPopup deleteFriendPopup;
	private BottomSheetPopup blockConfirmPopup;

	/**
	 * Puts the profile's uid on the system clipboard as a plain-text clip labelled "text", then
	 * shows a long toast. The uid is taken from the entity bound in onDataLoaded, not re-read from
	 * friendEntity.
	 */
	private void copyUid(UserEntity entity, View v) {
		String uidCopy = entity.getUser_uid();
		ClipboardManager myClipboard;
		myClipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData myClip = ClipData.newPlainText("text", uidCopy);
		myClipboard.setPrimaryClip(myClip);
		ToastUtil.toastLongMessage(getString(R.string.abstract_chat_message_copy_sucess));
	}

	/**
	 * Bottom sheet asking to confirm a block. Title text is tinted gray and the OK button red when
	 * those views exist. Cancel and OK are wired through the base class's getCancelListener and
	 * confirmListener.
	 */
	private class BlockConfirmPopup extends BottomSheetPopup
	{
		private Button titleView;
		private Button confirmButton;
		private Button cancelButton;

		@Override
		protected void initContentViews(View contentView)
		{
			titleView = (Button)contentView.findViewById(R.id.menu_item_block_confirm_title);
			confirmButton = (Button)contentView.findViewById(R.id.menu_item_block_confirm_ok);
			cancelButton = (Button)contentView.findViewById(R.id.menu_item_block_confirm_cancel);

			if (titleView != null)
			{
				int color = getResources().getColor(R.color.gray_dark_for_title);
				titleView.setTextColor(color);
			}
			if (confirmButton != null)
			{
				int color = getResources().getColor(R.color.red_for_text);
				confirmButton.setTextColor(color);
			}

			cancelButton.setOnClickListener(getCancelListener());
			confirmButton.setOnClickListener(confirmListener);
		}

		public BlockConfirmPopup(Activity cxt, View.OnClickListener listener) {
			super(cxt, listener, R.layout.block_confirm_popmenu_dialog, R.id.block_confirm_popmenu_dialog_pop_layout);
		}

	}

	/**
	 * Dismisses the sheet on any click, then blocks only when the click came from the OK button,
	 * so cancel just closes it.
	 */
	private void onBlockConfirmClick(View v)
	{
		blockConfirmPopup.dismiss();
		if (v.getId() == R.id.menu_item_block_confirm_ok)
		{
			blockFriend();
		}
	}

	/**
	 * Bottom sheet asking to confirm a friend deletion, built the same way as BlockConfirmPopup
	 * but from the delete layout and ids.
	 */
	private class DeleteFriendPopup extends BottomSheetPopup
	{
		private Button titleView;
		private Button confirmButton;
		private Button cancelButton;

		@Override
		protected void initContentViews(View contentView)
		{
			titleView = (Button) contentView.findViewById(R.id.delete_friend_confirm_title);
			confirmButton = (Button) contentView.findViewById(R.id.delete_friend_confirm_ok);
			cancelButton = (Button) contentView.findViewById(R.id.delete_friend_confirm_cancel);
			if (titleView != null) {
				int color = getResources().getColor(R.color.gray_dark_for_title);
				titleView.setTextColor(color);
			}
			if (confirmButton != null) {
				int color = getResources().getColor(R.color.red_for_text);
				confirmButton.setTextColor(color);
			}
			cancelButton.setOnClickListener(getCancelListener());
			confirmButton.setOnClickListener(confirmListener);
		}

		public DeleteFriendPopup(Activity cxt, View.OnClickListener listener) {
			super(cxt, listener, R.layout.delete_friend_confirm_popmenu_dialog, R.id.delete_friend_confirm_popmenu_dialog_pop_layout);
		}

	}

	/**
	 * Title-bar menu with delete, block and cancel; delete and block both go to the same confirm
	 * listener, and onMoreMenuClick tells them apart by view id.
	 */
	private class MoreMenuPopup extends BottomSheetPopup
	{
		private Button deleteButton;
		private Button blockButton;
		private Button cancelButton;

		@Override
		protected void initContentViews(View contentView)
		{
			deleteButton = (Button) contentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			blockButton = (Button) contentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_block);
			cancelButton = (Button) contentView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);

			cancelButton.setOnClickListener(getCancelListener());
			deleteButton.setOnClickListener(confirmListener);
			blockButton.setOnClickListener(confirmListener);
		}

		public MoreMenuPopup(Activity cxt, View.OnClickListener listener) {
			super(cxt, listener, R.layout.sns_friend_info_popmenu_dialog, R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}
	}

	/**
	 * Deletion needs two confirmations: this sheet's OK opens a yes/no dialog, and only "yes"
	 * reaches onDeleteConfirmed; "no" passes a null listener and simply closes it.
	 */
	private void onDeleteFriendConfirmClick(View v)
	{
		deleteFriendPopup.dismiss();
		if (v.getId() == R.id.delete_friend_confirm_ok)
		{
			// The confirm text is built with MessageFormat, so the friend's name-with-remark
			// replaces the first placeholder in the string resource.
			new AlertDialogBuilder(self()).setTitle(R.string.roster_list_delete_title).setMessage(MessageFormat.format(getResString(R.string.roster_list_delete_confirm_message), friendEntity.getNickNameWithRemark()))
					.setPositiveButton(R.string.general_yes, (dialog, whichButton) -> this.onDeleteConfirmed(dialog, whichButton))
					.setNegativeButton(R.string.general_no, null).show();
		}
	}

	/**
	 * Routes the menu choice by view id after closing the menu: delete opens the delete sheet,
	 * block opens the block sheet; any other id only closes the menu.
	 */
	private void onMoreMenuClick(View v)
	{
		moreMenuPopup.dismiss();
		if (v.getId() == R.id.sns_friend_info_popmenu_dialog_btn_delete)
		{
			showDeleteFriendPopup();
		}
		else if (v.getId() == R.id.sns_friend_info_popmenu_dialog_btn_block)
		{
			showBlockPopup();
		}

	}

	/**
	 * Starts the local delete task and sends the server notice one after the other without waiting
	 * for either to finish; the dialog arguments are not used.
	 */
	private void onDeleteConfirmed(DialogInterface d, int item)
	{
		// 在本机删除
		new DeleteFriendTask(self()).execute(friendEntity);
		// 通知服务器删除好友关系
		long createTimeInCache = System.currentTimeMillis();
		// The payload carries the friend's uid and the current wall-clock time in milliseconds as
		// its creation time.
		DelFriendData cmsData = new DelFriendData(friendEntity.getUser_uid(), createTimeInCache);
		MessageSender.sendDelFriend(this, friendEntity.getUser_uid(), cmsData, null);
	}

	/**
	 * Builds a new menu on every call and anchors it to the bottom centre of the page's root
	 * layout.
	 */
	public void showMoreMenu()
	{
		View.OnClickListener listener = (v) -> FriendInfoActivity.this.onMoreMenuClick(v);

		moreMenuPopup = new MoreMenuPopup(this, listener);
		moreMenuPopup.showAtLocation((View) this.findViewById(R.id.sns_friend_info_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Closing a still-open sheet first keeps blockConfirmPopup pointing at the one sheet on
	 * screen.
	 */
	private void showBlockPopup()
	{
		if (blockConfirmPopup != null)
		{
			blockConfirmPopup.dismiss();
		}

		View.OnClickListener listener = (v) -> FriendInfoActivity.this.onBlockConfirmClick(v);

		blockConfirmPopup = new BlockConfirmPopup(this, listener);

		blockConfirmPopup.showAtLocation((View) this.findViewById(R.id.sns_friend_info_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Refuses with a warning toast when there is no profile or its uid is null or empty, so
	 * BlockUserTask never gets an empty id.
	 */
	private void blockFriend() {
		if (friendEntity == null || friendEntity.getUser_uid() == null || friendEntity.getUser_uid().isEmpty()) {
			WidgetUtils.showToast(self(), "用户ID为空，无法拉黑", WidgetUtils.ToastType.WARN);
			return;
		}
		
		String uid = friendEntity.getUser_uid();
		// The uid is captured in a local variable so the success callback closes chat pages for
		// the user blocked here; onAccountBlocked closes that chat, toasts and finishes this page.
		new BlockUserTask(self(), uid, 1, 
			() -> onAccountBlocked(uid))
			.execute();
	}
	
	/**
	 * Refreshes the name and, for friends only, the remark-related rows; used both from
	 * onDataLoaded and after the remark editor returns with a cached copy.
	 */
	private void refreshFriendState(UserEntity entity)
	{
		nickNameView.setText(entity.getNickNameWithRemark());

		// For a non-friend the original-name, phone and description rows are left as they are;
		// onInitData has already hidden the whole remark block.
		if (isFriend()) {
			if (!StringUtils.isEmpty(entity.getFriendRemark())) {
				originalNickNameView.setVisibility(View.VISIBLE);
			} else {
				originalNickNameView.setVisibility(View.GONE);
			}

			mobileNumText.setText(entity.getFriendMobileNum());
			moreDescText.setText(entity.getFriendMoreDesc());

			// 如果手机号为空，则整行手机号要隐藏
			if (!StringUtils.isEmpty(entity.getFriendMobileNum(), true))
			{
				mobileNumLayout.setVisibility(View.VISIBLE);
				mobileNumSeparator.setVisibility(View.VISIBLE);
			}
			else
			{
				mobileNumLayout.setVisibility(View.GONE);
				mobileNumSeparator.setVisibility(View.GONE);
			}

			// 如果更多信息为空，则整行更多信息要隐藏
			if (!StringUtils.isEmpty(entity.getFriendMoreDesc(), true))
			{
				moreDescLayout.setVisibility(View.VISIBLE);
				moreDescSeparator.setVisibility(View.VISIBLE);
			}
			else
			{
				moreDescLayout.setVisibility(View.GONE);
				moreDescSeparator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same replace-then-show pattern as showBlockPopup, but for the delete confirmation sheet.
	 */
	private void showDeleteFriendPopup()
	{
		if (deleteFriendPopup != null)
		{
			deleteFriendPopup.dismiss();
		}

		View.OnClickListener listener = (v) -> FriendInfoActivity.this.onDeleteFriendConfirmClick(v);

		deleteFriendPopup = new DeleteFriendPopup(this, listener);

		deleteFriendPopup.showAtLocation((View) this.findViewById(R.id.sns_friend_info_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * The profile being viewed, set once in initDataFromIntent; null only if the Intent carried no
	 * usable entity, which onDataLoaded reports with an alert.
	 */
	private UserEntity friendEntity = null;

	/**
	 * Fetches the user's photo list in the background and fills up to four thumbnail views on the
	 * UI thread.
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask
	{
		private Context context = null;

		public PreviewPhotosAsyncTask(Context _context)
		{
			this.context = _context;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Reads friendEntity from the enclosing activity, so it must be non-null; onInitData
			// starts this task only in that case.
			return HttpRestHelper.queryResourceByType(friendEntity.getUser_uid(), PhotosViewActivity.RES_TYPE_PHOTO);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showPreviewPhotos((DataFromServer) result);
		}

		/**
		 * Does nothing unless the response exists and reports success. Parse or load errors are
		 * caught and logged, leaving the preview row in its layout default.
		 */
		protected void showPreviewPhotos(DataFromServer result)
		{
			if (result != null && result.isSuccess())
			{
				try
				{
					// The return value is a JSON array of arrays of strings; only the first string
					// of each inner array is used, as the photo's file name.
					Vector<Vector<String>> photosList = new Gson().fromJson((String) result.getReturnValue(), new TypeToken<Vector<Vector>>()
					{
					}.getType());

					if (photosList.size() > 0)
					{
						ImageView[] previewVs = new ImageView[] { (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview1View), (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview2View), (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview3View), (ImageView) findViewById(R.id.sns_friend_list_form_item_photos_preview4View) };

						ViewGroup previewLL = (ViewGroup) findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						previewLL.setVisibility(View.VISIBLE);

						// i counts filled slots, not list entries. With six entries where the
						// second is empty, slots 0 to 3 take entries 1, 3, 4 and 5 (counting from
						// 1), then the sixth entry hits the i >= 4 check and the loop stops.
						int i = 0;
						for (Vector<String> photoFileNames : photosList)
						{
							if (i >= previewVs.length)
							{
								break;
							}
							if (photoFileNames == null || photoFileNames.isEmpty())
							{
								continue;
							}
							String fileName = photoFileNames.get(0);
							ImageView iv = previewVs[i];
							iv.setVisibility(View.VISIBLE);

							// The "th_" prefix on the file name selects the thumbnail URL built by
							// PhotoHelper.
							String photoURL = PhotoHelper.getPhotoUrl(context, "th_" + fileName);

							AvatarLoader.loadImageAvatarWithPlaceholder(context, photoURL, null, iv, 10, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, false,false);

							i++;
						}
					}
				}
				catch (Exception eee)
				{
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), eee.getMessage(), eee);
				}
			}
		}
	}

	/**
	 * Converts a server timestamp to the device's default time zone and formats it as
	 * year-month-day hour:minute, e.g. "2000-01-31 09:05".
	 */
	private static String formatTimestamp(String timestamp)
	{
		return TimeToolKit.convertTimstampToDefaultTimeZone(timestamp, "yyyy-MM-dd HH:mm");
	}

	/**
	 * False when there is no profile or the app has no friend cache, so callers fall back to the
	 * non-friend behaviour.
	 */
	private boolean isFriend()
	{
		FriendCache cache = getApp().getFriendCache();
		return (friendEntity != null && cache != null && cache.isFriend(friendEntity.getUser_uid()));
	}

	private void onMoreButtonClick(View v)
	{
		showMoreMenu();
	}
	
	/**
	 * checkSelf refuses a chat with the local user's own uid. refuseFriend refuses when the two
	 * are already friends. The self check wins when both apply. On refusal a warning toast is
	 * shown and false is returned. friendEntity must be non-null.
	 */
	private boolean checkTempChatAllowed( boolean checkSelf, boolean refuseFriend)
	{
		String forbiddenMsg = null;
		if (checkSelf)
		{
			UserEntity me = getLocalUser();
			String myUid = me != null? me.getUser_uid():null;
			// A null myUid, when there is no local user, never equals the profile uid, so the self
			// check passes.
			if (friendEntity.getUser_uid().equals(myUid))
			{
				forbiddenMsg = getResString(R.string.sns_friend_info_form_tempchat_self_tip);
			}
		}
		// Friendship is checked only if the self check did not already set a message; with both
		// flags true and the uid being our own, the self tip is the one shown.
		if (forbiddenMsg == null && refuseFriend)
		{
			if (isFriend())
			{
				forbiddenMsg = app.common.AppUtils.getFormattedString(this, R.string.sns_friend_info_form_tempchat_hasadd_tip, friendEntity.getNickname());
			}
		}
		if(forbiddenMsg != null)
		{
			WidgetUtils.showToast(self(), forbiddenMsg, WidgetUtils.ToastType.WARN);
			return false;
		}
		return true;
	}

	/**关闭指定uid的好友聊天页面
	 * @param targetUid
	 */
	private void closeChatPages(String targetUid) {
		// Closes at most one FriendChattingActivity, the one nearest the top whose Intent names
		// targetUid; any failure is logged and ignored so the block flow still finishes.
		try {
			ActivityStack stack = ActivityStack.getInstance();
			if (stack == null) {
				return;
			}

			Stack activityStack = getActivityStack(stack);
			if (activityStack == null) {
				return;
			}

			// 从后往前查找（后进先出）
			for (int i = activityStack.size() - 1; i >= 0; i--) {
				// The reflected stack is raw, so each element is cast to Activity; null entries
				// and other activity types are skipped.
				Activity activity = (Activity) activityStack.get(i);
				if (activity != null && activity instanceof FriendChattingActivity) {
					// 检查是否是与目标uid聊天的页面
					String chatUid = getChatUid(activity);
					if (targetUid != null && targetUid.equals(chatUid)) {
						activity.finish();
						Log.d(TAG, "已关闭聊天页面: uid=" + chatUid);
						break; // 找到后直接退出，每次最多只关闭一个
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "关闭聊天页面时出错", e);
		}
	}

	/**通过反射获取ActivityStack中的activity栈
	 * @param stack ActivityStack实例
	 * @return activity栈，如果获取失败则返回null
	 */
	private Stack getActivityStack(ActivityStack stack) {
		try {
			// Reads a declared field of ActivityStack by name through reflection; a missing field,
			// blocked access or failed cast is caught, logged and returned as null, which
			// closeChatPages treats as nothing to close.
			Field stackField = ActivityStack.class.getDeclaredField("b");
			stackField.setAccessible(true);
			return (Stack) stackField.get(stack);
		} catch (Exception e) {
			Log.w(TAG, "获取activity栈失败", e);
			return null;
		}
	}

	/**从聊天Activity的Intent中获取聊天对方的UID
	 * @param activity 聊天页面Activity
	 * @return 聊天对方的UID，如果获取失败则返回null
	 */
	private String getChatUid(Activity activity) {
		try {
			Intent intent = activity.getIntent();
			if (intent != null) {
				// Reads the string extra under the key "__selected$friend__"; it returns null when
				// the extra is absent, and such pages never match a uid.
				return intent.getStringExtra("__selected$friend__");
			}
		} catch (Exception e) {
			Log.w(TAG, "获取聊天UID失败", e);
		}
		return null;
	}
	
	/**
	 * Only the self check runs here: a friend gets a video call, and anyone else gets the
	 * friend-request dialog.
	 */
	private void onAddFriendClick(View v)
	{
		if( !checkTempChatAllowed(true, false))
			return;
		
		if(isFriend())
		{
			FriendChattingActivity.startVideoCall(this, friendEntity.getUser_uid(), friendEntity.getNickname());
		}
		else
		{
			UserEntity selfInfo = getApp().getCurrentUser();
			// Without a current user the limit string falls back to "1" before it is converted to
			// an int for the request dialog.
			String max_friend_str = selfInfo ==null?"1":selfInfo.getMaxFriend();
			int max_friend = StringUtils.toInt(max_friend_str);
			
			FriendRequestDialog.showRequestDialog(this, friendEntity.getUser_uid(), friendEntity.getNickname(), max_friend);
		}
	}

	/**
	 * 点击底部“泡聊”：
	 * 必须是好友：
	 * - 进入到他的聊天界面
	 * 
	 * 还不是好友：
	 * - 进入到“临时会话”界面
	 * 
	 * @param v
	 */
	private void onChatClick(View v)
	{
		// Passing refuseFriend=false means friends are not refused; only chatting with oneself is
		// blocked.
		if(!checkTempChatAllowed(true, false))
			return;
		
		// The temporary chat intent also carries the nickname, while the friend chat intent needs
		// only the uid.
		Intent i =isFriend() ? ActivityIntents.getFriendChattingIntent(this.self(), friendEntity.getUser_uid())
				:ActivityIntents.getTempChattingIntent(this.self(), friendEntity.getUser_uid(), friendEntity.getNickname());
		startActivity(i);
		
	}


	/**
	 * Checks in order: a uid that AppUtils.isSuccessCode accepts gets a "system account" toast; a
	 * non-empty avatar file name opens the full avatar; otherwise a "no avatar" toast is shown.
	 */
	private void onAvatarClick(View v)
	{
		// 系统账号没有头像可看
		if (AppUtils.isSuccessCode(friendEntity.getUser_uid()))
		{
			WidgetUtils.showToast(self(), "系统账号，没有头像可看哦！", WidgetUtils.ToastType.WARN);
		}
		// 新头像名字在服务器端不为空的话
		else if (!StringUtils.isEmpty(friendEntity.getUserAvatarFileName()))
		{
			AvatarUtils.showAvatarImage(this.self(), friendEntity.getUser_uid(), friendEntity.getUserAvatarFileName(), null);
		}
		else
		{
			WidgetUtils.showToast(self(), getResString(R.string.user_info_avatar_image_not_exists), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * Opens the photo viewer for this user; the false flag is passed unchanged to ActivityIntents.
	 */
	private void onPhotosClick(View v)
	{
		if (friendEntity != null)
		{
			Intent it = ActivityIntents.getPhotosViewIntent(self(), friendEntity.getUser_uid(), false);
			startActivity(it);
		}
	}

	/**
	 * Opens the profile-voice viewer for this user, passing the same false flag as the photo
	 * viewer.
	 */
	private void onProfileVoicesClick(View v)
	{
		if (friendEntity != null)
		{
			Intent it = ActivityIntents.getPVoiceViewIntent(self(), friendEntity.getUser_uid(), false);
			startActivity(it);
		}
	}

	/**
	 * Phone, description and remark buttons all open the same remark editor; its result arrives in
	 * onActivityResult under requestCode.
	 */
	private void onEditInfoClick(View v)
	{
		Intent i = ActivityIntents.getFriendRemarkEditIntent(self(), friendEntity.getUser_uid());
		startActivityForResult(i, requestCode);
	}

	/**账号拉黑成功后的回调
	 */
	private void onAccountBlocked(String blockedUid) {
		// 关闭该好友的聊天页面
		closeChatPages(blockedUid);
		// 提示拉黑成功
		WidgetUtils.showToast(self(), getString(R.string.general_account_blocked), WidgetUtils.ToastType.OK);
		// 关闭当前界面
		FriendInfoActivity.this.finish();
	}

	/**
	 * Wires click handlers after the views exist. The more button and the three edit buttons are
	 * wired only for friends, matching the branch in onInitData that creates moreButton.
	 */
	@Override
	protected void onAfterInit()
	{
		if (isFriend())
		{
			moreButton.setOnClickListener((v) -> onMoreButtonClick(v));
		}

		addFriendButton.setOnClickListener((v) -> onAddFriendClick(v));

		tempChatButton.setOnClickListener((v) -> onChatClick(v));
		
		View avatarView = findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		avatarView.setOnClickListener((v) -> {
			onAvatarClick(v);
		});

		photosLayout.setOnClickListener((v) -> this.onPhotosClick(v));
		profileVoicesLayout.setOnClickListener((v) -> this.onProfileVoicesClick(v));

		// Friendship is checked again rather than cached, so a relation that changed since
		// onInitData can leave labels and listeners out of step.
		if (isFriend())
		{
			this.setRemarkButton.setOnClickListener((v) -> this.onEditInfoClick(v));
			mobileNumButton.setOnClickListener((v) -> this.onEditInfoClick(v));
			moreDescButton.setOnClickListener((v) -> this.onEditInfoClick(v));
		}
	}

	/**
	 * Binds every view, picks friend or non-friend labels, then shows friendEntity directly and
	 * starts the photo preview. isFriend reads friendEntity, so this relies on initDataFromIntent
	 * having set it first.
	 */
	@Override
	protected void onInitData(Bundle state) {

		// titleBarId is set before the layout is inflated; getTitleBar below then uses the title
		// bar found under this id.
		titleBarId = R.id.sns_friend_info_form_titleBar;
		setContentView(R.layout.sns_friend_info);

		nickNameView = (TextView) findViewById(R.id.sns_friend_info_form_nickNameView);
		originalNickNameView = (TextView) findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		uidView = (TextView) findViewById(R.id.sns_friend_info_form_uidView);
		uidClickButton = findViewById(R.id.sns_friend_info_form_uidView_click);
		registerTimeView = (TextView) this.findViewById(R.id.sns_friend_info_form_registerTimeView);
		latestLoginTimeView = (TextView) this.findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		guestFlagView = (TextView) this.findViewById(R.id.sns_friend_info_form_guestFlagView);

		addFriendButton = (Button) this.findViewById(R.id.sns_friend_info_form_addFriendBtn);
		tempChatButton = (Button) this.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);

		friendAvatarView = (CircleImageView) this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView);

		statusView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_status);
		whatsUpView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_whatsupView);
		otherCaptionView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_othercaptionView);

		photosLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_photos_LL);
		profileVoicesLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);

		photosCountView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_photos_count);
		profileVoicesCountView = (TextView) this.findViewById(R.id.sns_friend_list_form_item_pvoices_count);

		remarkLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_layout_remark);
		mobileNumLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		moreDescLayout = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_moreDescLayout);

		mobileNumSeparator = this.findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		moreDescSeparator = this.findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);

		setRemarkButton = (Button) this.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		mobileNumButton = (Button) this.findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		moreDescButton = (Button) this.findViewById(R.id.sns_friend_list_form_item_moreDescBtn);

		mobileNumText = (TextView) this.findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		moreDescText = (TextView) this.findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);

		Button toolbarIcoButton = null;

		// Friends get a video-call button, a chat button, the remark block and the title-bar menu;
		// others get add-friend and temporary-chat buttons plus a guest label.
		if (isFriend())
		{
			addFriendButton.setText(getResString(R.string.sns_friend_info_form_info_friend_video_chat));
			int color = getResources().getColor(R.color.common_list_light_blue_for_text);
			addFriendButton.setTextColor(color);
			WidgetUtils.setButtonIcon(this, R.drawable.sns_friend_info_form_video_ico, addFriendButton);

			tempChatButton.setText(getResString(R.string.sns_friend_info_form_info_friend_chat));

			guestFlagView.setVisibility(View.GONE);

			remarkLayout.setVisibility(View.VISIBLE);

			toolbarIcoButton = getTitleBar().setupRightButton(R.drawable.morn_btn);
			moreButton = toolbarIcoButton;
		}
		else
		{
			addFriendButton.setText(getResString( R.string.sns_friend_info_form_info_add_friend));
			WidgetUtils.setButtonIcon(this, R.drawable.sns_friend_info_form_add_ico, addFriendButton);

			tempChatButton.setText(getResString( R.string.sns_friend_info_form_info_temporay_chat_ex));

			remarkLayout.setVisibility(View.GONE);

			// The label becomes the literal "管理员" for uids that AppUtils.isSuccessCode accepts,
			// the same test onAvatarClick uses for system accounts.
			String guestFlag = getResString(R.string.sns_friend_info_form_info_guest_flag);
			if( friendEntity != null && AppUtils.isSuccessCode(friendEntity.getUser_uid()))
				guestFlag = "管理员";
			guestFlagView.setText(guestFlag);
		}

		this.setTitle(R.string.sns_friend_info_form_title);

		// Data is not fetched through requestData, which returns null; the profile from the Intent
		// is passed straight to onDataLoaded below.
		setAutoLoad(false);

		// 显示数据
		this.onDataLoaded(friendEntity);

		// 在异步任务中加载照片预览
		if (friendEntity != null)
			new PreviewPhotosAsyncTask(this).execute();
	}

	@Override
	protected void initDataFromIntent() {
		// The first element of the parsed arguments is cast to the UserEntity that the whole page
		// displays.
		List argsList = ActivityIntents.parseFriendInfoArgs(this.getIntent());
		friendEntity = (UserEntity)argsList.get(0);
	}

	@Override
	protected DataFromServer requestData(String... params) {
		return null;
	}

	/**
	 * Fills the profile views from a UserEntity. Any other value, including null, only logs and
	 * toasts. In either case it then shows an alert if friendEntity is null, or starts the photo
	 * and voice count query.
	 */
	@Override
	protected void onDataLoaded(Object dateToView)
	{
		if (dateToView != null && dateToView instanceof UserEntity)
		{
			final UserEntity user = (UserEntity) dateToView;

			nickNameView.setText(user.getNickNameWithRemark());
			originalNickNameView.setText("昵称：" + user.getNickname());
			uidView.setText("ID: " + user.getUser_uid());
			uidClickButton.setOnClickListener((v) -> copyUid(user, v));
			registerTimeView.setText(user.getRegister_time());
			// An empty login time shows the literal "从未登陆"; otherwise it is formatted through
			// formatTimestamp.
			String l_login_time = user.getLatest_login_time();
			l_login_time = StringUtils.isEmpty(l_login_time) ? "从未登陆" : formatTimestamp(user.getLatest_login_time());
			latestLoginTimeView.setText(l_login_time);

			String str_status = getResString(user.isOnline() ? R.string.sns_friend_list_form_item_status_online : R.string.sns_friend_list_form_item_status_offline);
			statusView.setText(str_status);
			int xml_color = user.isOnline() ?
					getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_online) :
					getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_offline);
			statusView.setTextColor(xml_color);
			
			// A blank status line is not written, so the view keeps its layout text.
			if ( !StringUtils.isEmpty(user.getWhatsUp(), true))
			{
				whatsUpView.setText(user.getWhatsUp());
			}

			// "-" is the placeholder shown when the user description is blank.
			String otherCaption = "-";
			if ( !StringUtils.isEmpty(user.getUserDesc(), true))
			{
				otherCaption = user.getUserDesc();
			}
			otherCaptionView.setText(otherCaption);

			// The gender icon sits at the right of the status text; setBounds with its minimum
			// size is needed because setCompoundDrawables draws nothing without bounds.
			int friendSexImgId = user.isMan() ?
					R.drawable.sns_friend_list_form_item_male_img :
					R.drawable.sns_friend_list_form_item_female_img;
			Drawable friendSexImg = getResources().getDrawable(friendSexImgId);
			friendSexImg.setBounds(0, 0, friendSexImg.getMinimumWidth(), friendSexImg.getMinimumHeight());
			statusView.setCompoundDrawables(null, null, friendSexImg, null);
			
			// With no avatar file name, a bitmap is generated from the first letter of the
			// displayed name and the uid; otherwise the server avatar is loaded in a circle with a
			// default placeholder.
			if (TextUtils.isEmpty(friendEntity.getUserAvatarFileName())) {
				String firstLetter = AvatarGenerator.firstLetter(friendEntity.getNickNameWithRemark());
				Bitmap bitmap = AvatarGenerator.generateAvatar(firstLetter, friendEntity.getUser_uid());
				friendAvatarView.setImageBitmap(bitmap);
			}
			else if (!StringUtils.isEmpty(friendEntity.getUserAvatarFileName()))
			{
				AvatarLoader.loadCircleAvatar(this, 
					friendEntity.getUser_uid(), friendEntity.getUserAvatarFileName(), friendAvatarView,
					35, R.drawable.default_avatar_yuan_70_3x, true, true);
			}
			
			// Runs last so the friend-only rows reflect the same entity just bound.
			refreshFriendState(user);
		}
		else
		{
			Log.w(TAG, "dateToView=" + dateToView);
			WidgetUtils.showLongToast(this, "dateToView=" + dateToView, WidgetUtils.ToastType.WARN);
		}

		if (friendEntity == null)
		{
			new AlertDialogBuilder(this).setTitle("提示").setMessage("APP出现了未知异常，请退出后再重新启动应用！").setPositiveButton(getResString(R.string.general_ok), null).show();
		}
		else
		{
			// The count callbacks update the photo and voice rows separately; a count of zero
			// hides only the number and leaves the row's visibility as it was.
			new QueryPhotosAndPVoiceCountAsyncTask(this, friendEntity.getUser_uid())
			{
				@Override
				protected void onPhotoCount(int count)
				{
					if (count > 0)
					{
						photosLayout.setVisibility(View.VISIBLE);
						photosCountView.setVisibility(View.VISIBLE);
						photosCountView.setText("" + count);
					}
					else
					{
						photosCountView.setVisibility(View.GONE);
					}
				}

				@Override
				protected void onPVoiceCount(int count)
				{
					if (count > 0)
					{
						profileVoicesLayout.setVisibility(View.VISIBLE);
						profileVoicesCountView.setVisibility(View.VISIBLE);
						profileVoicesCountView.setText("" + count);
					}
					else
					{
						profileVoicesCountView.setVisibility(View.GONE);
					}
				}
			}.execute();
		}
	}

	/**
	 * Only an OK result for requestCode refreshes the page, using the friend cache's copy because
	 * the editor returns no entity here. A non-OK result returns before super is called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != RESULT_OK)
		{
			return;
		}

		if (requestCode == this.requestCode)
		{
			if( friendEntity != null)
			{
				FriendCache friendCache = getApp().getFriendCache();
				// A friend missing from the cache, for example after deletion elsewhere, leaves
				// the rows unchanged.
				UserEntity friend = friendCache.getCachedFriend(friendEntity.getUser_uid());
				if(friend != null)
				{
					refreshFriendState(friend);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
