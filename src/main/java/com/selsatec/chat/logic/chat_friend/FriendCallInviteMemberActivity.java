/*
 * Shows the current user's friends as a multi-select list and invites the chosen ones to the
 * ongoing call through CallManager. The list leaves out the current user and every id passed in
 * the "alreadyInCallList" intent extra. initDataFromIntent fills alreadyInCallIds, and
 * onDataLoaded reads that set as a filter while it rebuilds users, which is the list MemberAdapter
 * draws. Row clicks toggle ids in selectedUserIds, and that one set drives the checkboxes, the
 * "(n)" count on the title-bar button and the ids sent by onConfirmClick. InviteResultCallback
 * closes the page when the invite succeeds and leaves it open when it fails.
 */
package com.selsatec.chat.logic.chat_friend;

import android.app.Activity;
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
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.tencent.qcloud.tuikit.tuicallkit.manager.CallManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 通话中邀请好友页面。
 * <p>
 * 展示当前用户的好友列表，过滤掉自己和已在通话中的成员，
 * 支持多选后通过 TUICallKit API 邀请好友加入当前通话。
 * </p>
 */
public class FriendCallInviteMemberActivity extends DataLoadableActivity
{
    /**
     * Backing list for MemberAdapter, returned as-is by getItems. onDataLoaded clears and refills
     * it, and the list redraws only after notifyDataSetChanged.
     */
    private final ArrayList users;
    /**
     * Uids already in the call, taken from the intent. They are only read as an exclusion filter
     * in onDataLoaded.
     */
    private final Set alreadyInCallIds;
    /**
     * Uids the user has ticked. Because it is a set, one friend can never be invited twice. Rows
     * read it for their checkbox state, the button reads its size, and onConfirmClick copies it.
     */
    private final Set selectedUserIds;
    private ListView memberListView;
    private MemberAdapter memberAdapter;
    private Button rightButton;

    public FriendCallInviteMemberActivity()
    {
        this.rightButton = null;
        this.users = new ArrayList<UserEntity>();
        this.alreadyInCallIds = new HashSet();
        this.selectedUserIds = new HashSet();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        this.titleBarId = R.id.groupchat_groupmember_list_view_titleBar;
        this.setContentView(R.layout.groupchat_groupmember_list);
        this.setTitle(this.getString(R.string.invite_friend_to_call));
        // Later code dereferences rightButton with no null check, so the title bar must supply a
        // right button.
        this.rightButton = this.getTitleBar().getRightGeneralButton();
        this.rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        GroupMemberActivity.styleRightButton(this, this.rightButton);
        // 初始状态禁用确定按钮
        this.setConfirmButtonState(false);
        // Whatever style the button has, a click always reaches onConfirmClick, which does its own
        // empty check.
        this.rightButton.setOnClickListener(v -> onConfirmClick(v));

        this.memberListView = (ListView)this.findViewById(R.id.groupchat_groupmember_list_listView);
        // The adapter reads this.users through getItems, so refilling that list and notifying the
        // adapter is enough to refresh the rows.
        this.memberAdapter = new MemberAdapter(this);
        this.memberListView.setAdapter(this.memberAdapter);
    }

    /**
     * 重置确认按钮为禁用状态。
     */
    private void resetConfirmButton()
    {
        // Resetting the text to the bare OK string drops any "(n)" suffix that updateConfirmButton
        // added.
        GroupMemberActivity.setConfirmButtonStyle(this, this.rightButton, false);
        this.rightButton.setText(this.getString(R.string.btn_OK));
    }

    /**
     * 设置确认按钮状态，enabled=true 时启用样式，false 时完整重置。
     */
    private void setConfirmButtonState(boolean enabled)
    {
        // The enabled branch changes only the style. The caller sets the text, as
        // updateConfirmButton does.
        if (enabled)
        {
            GroupMemberActivity.setConfirmButtonStyle(this, this.rightButton, true);
        }
        else
        {
            resetConfirmButton();
        }
    }

    /**
     * 确定按钮点击 — 邀请选中的好友加入通话。
     */
    private void onConfirmClick(View v)
    {
        // With nothing selected, a warning toast is shown and inviteUser is never called.
        if (this.selectedUserIds.isEmpty())
        {
            WidgetUtils.showToast(this, this.getString(R.string.please_select_friend_to_invite), WidgetUtils.ToastType.WARN);
            return;
        }

        // The set is copied into a list so the callback holds a snapshot that later toggles cannot
        // change. The order follows HashSet iteration, not the order of clicks.
        ArrayList userIdList = new ArrayList(this.selectedUserIds);
        // On success the callback finishes this activity. On error it only shows a toast, so the
        // page and the current selection stay as they are.
        CallManager.Companion.getInstance().inviteUser(userIdList, new InviteResultCallback(this, userIdList));
    }

    /**
     * 根据选中数量更新确认按钮文本。
     */
    private void updateConfirmButton(int count)
    {
        // For example, with 3 selected the button is restyled as enabled and reads the OK string
        // followed by "(3)". With 0 selected it goes back to the plain OK text.
        if (count > 0)
        {
            this.setConfirmButtonState(true);
            this.rightButton.setText(this.getString(R.string.btn_OK) + "(" + count + ")");
        }
        else
        {
            this.setConfirmButtonState(false);
        }
    }

    /**
     * 根据当前选中列表的大小刷新确认按钮文本。
     */
    private void refreshSelectionCount()
    {
        this.updateConfirmButton(this.selectedUserIds.size());
    }

    @Override
    protected void onDataLoaded(Object data)
    {
        // A reload wipes both the shown friends and any earlier picks, so old ids cannot be
        // invited from a new list.
        this.users.clear();
        this.selectedUserIds.clear();

        // The current uid is used only to leave the user out of the list. If it is null, no row is
        // skipped on that ground.
        String currentUid = MyApplication.getApplication(this).getCoreManager().getCurrentUser().getUser_uid();
        // The friend list comes from the friend manager, not from the data argument, which is
        // ignored here.
        ArrayList resultUsers = MyApplication.getInstance()
                .getCoreManager().getFriendManager().getFriendList(this, false).getItems();

        // On a null or empty list the method returns before notifyDataSetChanged, with users
        // already cleared.
        if (resultUsers == null || resultUsers.isEmpty())
        {
            WidgetUtils.showToast(this, this.getString(R.string.friend_list_empty), WidgetUtils.ToastType.WARN);
            return;
        }

        for (UserEntity user : (ArrayList<UserEntity>) resultUsers)
        {
            String userId = user.getUser_uid();
            // 排除自己
            if (currentUid != null && currentUid.equals(userId))
            {
                continue;
            }
            // 排除已在通话中的好友
            if (this.alreadyInCallIds.contains(userId))
            {
                continue;
            }
            this.users.add(user);
        }
        // The adapter is notified once, after every filter has run.
        this.memberAdapter.notifyDataSetChanged();
    }

    @Override
    protected DataFromServer requestData(String... params)
    {
        // No request is made here. It returns a fixed success value, and the friend list itself is
        // read in onDataLoaded.
        DataFromServer dfs = new DataFromServer();
        dfs.setSuccess(true);
        dfs.setReturnValue("ok");
        return dfs;
    }

    @Override
    protected void initDataFromIntent()
    {
        // getStringArrayListExtra returns null when the extra is missing, and then no friend is
        // excluded as already in the call.
        ArrayList<String> list = this.getIntent().getStringArrayListExtra("alreadyInCallList");
        if (list != null)
        {
            this.alreadyInCallIds.addAll(list);
        }
        Log.d("FriendCallInviteMember", "initDataFromIntent: alreadyInCallUserIds=" + this.alreadyInCallIds);
    }

    /**
     * 好友列表适配器，支持多选。
     */
    private class MemberAdapter extends BaseListAdapter
    {
        public MemberAdapter(Activity act)
        {
            super(act, R.layout.groupchat_groupmember_list_item);
        }

        @Override
        protected ArrayList getItems()
        {
            // The live field is returned rather than a copy, so changes to users show up on the
            // next redraw.
            return FriendCallInviteMemberActivity.this.users;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // This flag also decides below whether the row gets a new click listener, so it must
            // be read before convertView is replaced.
            boolean inflate = convertView == null;
            UserEntity user = (UserEntity) this.items.get(position);

            if (inflate)
            {
                convertView = this.inflater.inflate(this.layoutId, null);
            }

            ViewGroup contentLL = (ViewGroup) convertView.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
            TextView nameView = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_nameView);
            TextView uidView = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_idView);
            CheckBox selectCb = (CheckBox) convertView.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
            CircleImageView avatarView = (CircleImageView) convertView.findViewById(R.id.groupchat_groupmember_list_item_imageView);
            TextView ownerFlagView = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
            TextView myselfFlagView = (TextView) convertView.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

            // Owner and self badges do not apply to a friend list, and they are hidden on every
            // bind so a recycled row never shows them.
            ownerFlagView.setVisibility(View.GONE);
            myselfFlagView.setVisibility(View.GONE);

            // 显示复选框
            selectCb.setVisibility(View.VISIBLE);
            selectCb.setEnabled(true);
            // The checkbox state is always taken from selectedUserIds, so a recycled row shows the
            // right state for the friend it now holds.
            boolean isChecked = FriendCallInviteMemberActivity.this.selectedUserIds.contains(user.getUser_uid());
            selectCb.setChecked(isChecked);

            // An empty nickname falls back to the uid, and that name also seeds the generated
            // avatar below.
            String displayName = user.getNickname();
            if (TextUtils.isEmpty(displayName))
            {
                displayName = user.getUser_uid();
            }
            nameView.setText(displayName);
            uidView.setText(user.getUser_uid());

            // 头像加载
            Glide.with(this.context).clear(avatarView);
            avatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            // With no avatar file name, a bitmap is generated from the first letter of the display
            // name and the uid. Otherwise AvatarLoader fetches the file into the view at size 25,
            // with the default drawable as placeholder.
            if (TextUtils.isEmpty(user.getUserAvatarFileName()))
            {
                Bitmap avatar = AvatarGenerator.generateAvatar(
                        AvatarGenerator.firstLetter(displayName), user.getUser_uid());
                avatarView.setImageBitmap(avatar);
            }
            else
            {
                AvatarLoader.loadCircleAvatar(this.context,
                        user.getUser_uid(),
                        user.getUserAvatarFileName(),
                        avatarView, 25,
                        R.drawable.default_avatar_yuan_50_3x,
                        false, false);
            }

            // 设置点击监听（仅首次 inflate 时绑定）
            if (inflate)
            {
                ItemCheckListener listener = new ItemCheckListener();
                contentLL.setOnClickListener(listener);
                contentLL.setTag(listener);
            }

            // 始终更新 listener 的 user 引用，避免 view 被复用后点击对应到错误的好友
            ItemCheckListener listener = (ItemCheckListener) contentLL.getTag();
            if (listener != null)
            {
                listener.setEntity(user);
            }

            return convertView;
        }

        /**
         * 处理列表项的选择/取消选择。
         */
        private class ItemCheckListener implements android.view.View.OnClickListener
        {
            /**
             * Stays null until getView first binds a friend. Until then onClick does nothing.
             */
            private UserEntity entity = null;

            public ItemCheckListener() {}

            public void setEntity(UserEntity user)
            {
                this.entity = user;
            }

            @Override
            public void onClick(View v)
            {
                // A click toggles membership in the shared set. For example, ticking a second
                // friend turns {a} into {a, b}, the list redraws its checkboxes and the button
                // reads OK(2).
                if (entity == null) return;
                String userId = entity.getUser_uid();
                if (FriendCallInviteMemberActivity.this.selectedUserIds.contains(userId))
                {
                    FriendCallInviteMemberActivity.this.selectedUserIds.remove(userId);
                }
                else
                {
                    FriendCallInviteMemberActivity.this.selectedUserIds.add(userId);
                }
                MemberAdapter.this.notifyDataSetChanged();
                FriendCallInviteMemberActivity.this.refreshSelectionCount();
            }
        }
    }
}
