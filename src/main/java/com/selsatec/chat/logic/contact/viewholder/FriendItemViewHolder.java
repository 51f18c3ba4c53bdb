package com.selsatec.chat.logic.contact.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.contact.FriendListAdapter;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import friend.FriendItemValue;

import app.util.StringUtils;

/**
 * 普通好友项界面封装类。
 *
 */
public class FriendItemViewHolder extends RecyclerView.ViewHolder {
	private CircleImageView ivAvatar;
	private TextView tvCatlog, tvNickname;
	private TextView tvOnlineFlag = null;
	private TextView tvOfflineFlag = null;
	private View userStatus;

	private Fragment fragment;
	private FriendListAdapter adapter;

	
	public FriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View convertView) {
		super(convertView);

		this.fragment = fragment;
		this.adapter = adapter;

		ivAvatar = convertView.findViewById(R.id.contact_item_avatarView);
		tvNickname = convertView.findViewById(R.id.contact_item_nameView);
		tvCatlog = convertView.findViewById(R.id.contact_item_categoryTextView);
		tvOnlineFlag = convertView.findViewById(R.id.contact_item_friend_statusOnlineFlagView);
		tvOfflineFlag = convertView.findViewById(R.id.contact_item_friend_statusOfflineFlagView);
		userStatus = convertView.findViewById(R.id.user_status);
	}

	/**
	 * Binds one friend row. The holder is recycled, so the catalog header, status icon and avatar
	 * are set again on each call.
	 */
	public void onBind(FriendItemValue friendItemValue) {
		// Both branches set visibility, because a recycled row may still carry the catalog state
		// of the item it showed before.
		if (friendItemValue.isFirstOfGroup()) {
			tvCatlog.setVisibility(View.VISIBLE);
			tvCatlog.setText(friendItemValue.getSectionLetter());
		} else {
			tvCatlog.setVisibility(View.GONE);
		}

		tvNickname.setText(friendItemValue.getUser().getNickNameWithRemark());

		// 显示在线状态图标，并隐藏在线、离线提醒文字。
		if (friendItemValue.getUser().getLiveStatus() == UserEntity.LIVE_STATUS_OFFLINE) {
			userStatus.setBackgroundResource(R.drawable.core_icon_offline_status);
			tvOnlineFlag.setVisibility(View.GONE);
			tvOfflineFlag.setVisibility(View.GONE);
		}else if (UserEntity.LIVE_STATUS_ONLINE == friendItemValue.getUser().getLiveStatus()){
			userStatus.setBackgroundResource(R.drawable.core_online_status_light);
			tvOnlineFlag.setVisibility(View.GONE);
			tvOfflineFlag.setVisibility(View.GONE);
		}

		// 获取昵称首字母，指定圆形头像
		Glide.with(fragment).clear(ivAvatar);
		// A non-empty remark takes priority over the nickname, so a friend given a remark gets the
		// first character of that remark.
		String displayName = !TextUtils.isEmpty(friendItemValue.getUser().getFriendRemark()) ? friendItemValue.getUser().getFriendRemark() : friendItemValue.getUser().getNickname();
		String firstChar = AvatarGenerator.firstLetter(displayName);
		// The letter bitmap depends on both the character and the uid. It is set right away, so
		// the row has an avatar when no server avatar exists or while one is loading.
		Bitmap avatarBitmap = AvatarGenerator.generateAvatar(firstChar, friendItemValue.getUser().getUser_uid());
		Log.d("FriendItemViewHolder", "bind -> uid=" + friendItemValue.getUser().getUser_uid()
				+ ", displayName=" + displayName
				+ ", firstChar=" + firstChar
				+ ", avatarBitmapNull=" + (avatarBitmap == null));
		ivAvatar.setImageBitmap(avatarBitmap);

		// 若服务器有头像，则覆盖默认头像
		String fileName = friendItemValue.getUser().getUserAvatarFileName();
		// Only a non-empty file name starts a server load, which then replaces the letter avatar.
		if (!StringUtils.isEmpty(fileName, true)) {
			Log.d("FriendItemViewHolder", "bind -> uid=" + friendItemValue.getUser().getUser_uid()
					+ " 使用服务器头像 fileName=" + fileName);
			AvatarLoader.loadCircleAvatarForFragment(
					fragment,
					friendItemValue.getUser().getUser_uid(),
					fileName,
					ivAvatar,
					100,
					R.drawable.main_alarms_tenpchat_message_icon,
					false, false);
		} else {
			Log.d("FriendItemViewHolder", "bind -> uid=" + friendItemValue.getUser().getUser_uid()
					+ " 无服务器头像，使用默认头像");
		}
	}

}
