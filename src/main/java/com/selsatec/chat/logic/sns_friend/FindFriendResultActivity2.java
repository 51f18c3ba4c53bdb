/*
 * Reads online and sex codes from the launching intent, queries the users matching them for the
 * logged-in uid, and shows the parsed list in a RecyclerView. The users field is shared by three
 * parts: the adapter starts from it through createItemList, onDataLoaded replaces it with each
 * parsed result, and the row click handler reads from it. This keeps click positions lined up with
 * the rows shown. A null result only shows a no-result prompt and leaves the previous rows in
 * place.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

import app.util.StringUtils;

/**
 * Lists users found for sexCondition and onlineCondition. Refresh reloads after confirmation, and tapping
 * a row opens that user's info screen.
 */
public class FindFriendResultActivity2 extends DataLoadableActivity {

	private RecyclerView recyclerView = null;
	private ResultAdapter adapter = null;
	// 数据为空时显示的View
	private LinearLayout emptyView = null;

	// RecyclerView的数据源
	private ArrayList users = new ArrayList();

	// 刷新信息按钮
	private Button refreshButton = null;

	private String onlineCondition;
	private String sexCondition;

	@Override
	protected DataFromServer requestData(String... params) {
		// The query takes sex before online, the reverse of the intent args. A local user is
		// required, because its uid is read directly.
		return HttpRestHelper.queryUsersByCondition(MyApplication
				.getApplication(this).getCoreManager().getLocalUserInfo().getUser_uid(),
				sexCondition, onlineCondition);
	}

	@Override
	protected void onDataLoaded(Object result) {
		if (result != null) {
			// The result is a string parsed into users. A null parse becomes an empty list, so the
			// screen clears instead of keeping old rows.
			ArrayList data = HttpRestHelper.parseUserList(
					(String) result);
			if (data == null) {
				data = new ArrayList();
			}

			// Afterwards users and the adapter items are the same list, so users.get(position) in
			// the click handler matches the tapped row.
			users = data;
			adapter.setItems(data);
			adapter.notifyDataSetChanged();
		} else {
			// A null result keeps the current rows and only shows a prompt.
			AlertDialogs.AlertDialogBuilder dlg = new AlertDialogs.AlertDialogBuilder(
					this);
			dlg.setTitle(getResources().getString(R.string.general_prompt))
			.setMessage(resString(R.string.fint_result_no_result))
			.setPositiveButton(resString(R.string.general_ok),
					null).show();
		}
	}

	/**
	 * 设置RecyclerView
	 */
	private void setupRecyclerView() {
		recyclerView.setHasFixedSize(true);
		DividerItemDecoration decoration = new DividerItemDecoration(this,
				DividerItemDecoration.VERTICAL);
		Drawable drawable = ContextCompat.getDrawable(this,
				R.drawable.sns_find_friend_result_recyclerview_divider2);
		decoration.setDrawable(drawable);
		recyclerView.addItemDecoration(decoration);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ResultAdapter(this, new ARecyclerViewAdapter.OnItemClickListener() {
			/**
			 * 当item被点击时调用
			 */
			@Override
			public void onItemClick(int position) {
				// 打开陌生人信息页面
				UserEntity user = (UserEntity) users.get(position);
				// Opens the friend info screen for that user; null entries are ignored.
				if (user != null) {
					startActivity(ActivityIntents
							.getFriendInfoIntent(FindFriendResultActivity2.this,
									user));
				}
			}
		});
		recyclerView.setAdapter(adapter);

		// Binds the still-empty initial users list.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onAfterInit() {
		// Refresh asks for confirmation first. Only OK calls loadData; cancel just closes the
		// dialog.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 刷新在线用户列表
				AlertDialogs.AlertDialogBuilder dlg = new AlertDialogs.AlertDialogBuilder(
						FindFriendResultActivity2.this);
				dlg.setTitle(resString(R.string.general_prompt))
				.setMessage(resString(R.string.find_result_refresh))
				.setPositiveButton(resString(R.string.general_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										//刷新
										loadData();
									}
								})
						.setNegativeButton(resString(R.string.general_cancel),
								null).show();
			}
		});
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		titleBarId = R.id.sns_friend_list_form_titleBar;
		setContentView(R.layout.sns_friend_result_list2);

		setTitle(R.string.sns_friend_list_form_title);

		// Turns the title bar's right button into an icon-only refresh button by clearing its text
		// and giving it a background image.
		refreshButton = getTitleBar().getRightGeneralButton();
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setText("");

		refreshButton
				.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		emptyView = findViewById(R.id.sns_friend_list_form_noAlarmsLL);
		// Both views are found before setupRecyclerView, which configures recyclerView and creates
		// the adapter whose onDataChanged toggles emptyView.
		recyclerView = findViewById(R.id.sns_friend_list_form_listView);

		// 设置RecyclerView
		setupRecyclerView();
	}

	@Override
	protected void initDataFromIntent() {
		ArrayList<String> args = ActivityIntents.parseFindFriendResultArgs(getIntent());
		// The parsed args must hold at least two entries, with the online status at index 0 and the
		// sex at index 1.
		onlineCondition = args.get(0);
		sexCondition = args.get(1);
	}

	/**
	 * RecyclerView适配器
	 */
	private class ResultAdapter extends ARecyclerViewAdapter {
		public ResultAdapter(Activity context, OnItemClickListener listener) {
			super(context, R.layout.sns_friend_result_list_item2, listener);
		}

		@Override
		protected List createItemList() {
			// Gives the adapter the activity's users list as its initial items.
			return users;
		}

		// 根据列表是否为空切换空视图和列表的显示
		@Override
		protected void onDataChanged() {
			// With zero items the empty view shows and the list hides; with one or more items it
			// is the reverse.
			if (getItemCount() <= 0) {
				emptyView.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			super.onBindViewHolder(viewHolder, position);
			ResultViewHolder holder = (ResultViewHolder) viewHolder;

			UserEntity user = (UserEntity) items.get(position);

			//昵称
			holder.nicknameView.setText(user.getNickNameWithRemark());

			// uid
			if (!StringUtils.isBlank(user.getWhatsUp(), true)) {
				// A non-blank status line replaces the uid and hides the uid label. A blank one
				// shows the label and the uid, e.g. "10001".
				holder.uidLabel.setVisibility(View.GONE);
				holder.uidView.setText(user.getWhatsUp());
			}
			else {
				holder.uidLabel.setVisibility(View.VISIBLE);
				holder.uidView.setText(user.getUser_uid());
			}

			// 头像
			holder.avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);

			// 在线状态标志
			holder.onlineFlag.setVisibility(user.isOnline() ? View.VISIBLE
					: View.GONE);
			// Exactly one online flag and exactly one gender flag are visible. Any user for whom
			// isMan() is false gets the woman flag.
			holder.offlineFlag.setVisibility(user.isOnline() ? View.GONE
					: View.VISIBLE);

			// 男性标志
			holder.manFlag.setVisibility(user.isMan() ? View.VISIBLE
					: View.GONE);
			holder.womanFlag.setVisibility(user.isMan() ? View.GONE
					: View.VISIBLE);

			//清除头像缓存
			Glide.with(context).clear(holder.avatarView);
			// After any pending Glide load for this recycled view is cleared, the default avatar
			// is set again, so a previous row's image is not left showing.
			holder.avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);

			String avatarFileName = user.getUserAvatarFileName();
			if(!StringUtils.isBlank(avatarFileName, true)){
				// Only a non-blank avatar file name triggers a load; otherwise the default image
				// stays.
				AvatarLoader.loadImageAvatar(context, user.getUser_uid(), avatarFileName, holder.avatarView, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			// Inflates the sns_friend_result_list_item2 layout passed to the base constructor.
			return new ResultViewHolder(inflater.inflate(layoutRes,
					parent, false));
		}

		/**
		 * ViewHolder类
		 */
		class ResultViewHolder extends RecyclerView.ViewHolder {
			// 用户昵称
			private TextView nicknameView = null;
			// 用户ID
			private TextView uidView = null;
			// 用户头像
			private ImageView avatarView = null;
			// ID标签
			private TextView uidLabel = null;
			// 性别标志：男
			private TextView manFlag = null;
			// 性别标志：女
			private TextView womanFlag = null;
			// 在线状态标志：在线
			private TextView onlineFlag = null;
			// 在线状态标志：离线
			private TextView offlineFlag = null;

			/**
			 * 构造函数
			 * 
			 * @param itemView
			 *            item的view
			 */
			public ResultViewHolder(View itemView) {
				// Looks up all the row's views once so onBindViewHolder can reuse them.
				super(itemView);
				nicknameView = (TextView) itemView
						.findViewById(R.id.sns_friend_list_form_item_nickname);
				uidView = (TextView) itemView
						.findViewById(R.id.sns_friend_list_form_item_uid);
				avatarView = (ImageView) itemView
						.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				uidLabel = (TextView) itemView
						.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				manFlag = (TextView) itemView
						.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				womanFlag = (TextView) itemView
						.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
				onlineFlag = (TextView) itemView
						.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
				offlineFlag = (TextView) itemView
						.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
			}
		}
	}
}
