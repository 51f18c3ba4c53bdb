/*
 * Lists either the user's friends or a group's members, lets the user pick some, and submits the
 * choice for one of five purposes chosen by an integer mode. initDataFromIntent reads the mode,
 * group id, owner flag and preselected uid. onInitData sets the title, the confirm button and the
 * selection rules. requestData builds the friend rows locally or fetches the group's members over
 * HTTP, and onDataLoaded filters that result for the mode into the shared members list. The
 * selected flag on each member entity holds the selection; row clicks flip it, and onConfirmClick
 * starts CreateGroupTask or GroupMemberTask, or returns the chosen uids to the caller.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.BaseListAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.cache.dto.GroupMember4Cache;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.friend.FriendInfoQueryTask;
import app.chat.group.GroupMessageHandler;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.StringUtils;

/**
 * 群聊时-选择群成员、群成员列表
 */
public class GroupMemberActivity extends DataLoadableActivity
{
    private final static String TAG = "GroupMemberActivity";

    /** 添加群成员界面（列表为空时显示） */
    private ViewGroup addGroupLayout = null;

    /** 标题栏右侧的确认按钮 */
    private Button confirmButton = null;

    /** 群成员列表ListView实例 */
    private ListView listView = null;
    /** 群成员列表Adapter实例 */
    private MemberAdapter adapter = null;

    /** 群成员信息的列表对象 */
    private ArrayList members = null;

    /** 用来区分本Activity的使用目的是群成员列表、还是用来选择群聊的群成员 */
    private int mode = -1;
    /** 本群聊的gid */
    private String groupId = null;
    /** 当前用户是否为群主的标识位，true表示是、否则不是 */
    private boolean isOwner = false;
    /** null意味着默认没有预先选中任何好友，否则有预先被选中的好友 */
    private String preselectUid = null;
    /** true意味着该界面支持条目的选择，false表示不允许选择 */
    private boolean selectable = true;
    /** false意味着该界面可支持多选，true表示仅支持单选 */
    private boolean singleSelect = false;

    /**
     * Modes: 0 creates a group from friends, 1 lists members (the owner may delete some), 2
     * invites friends, 3 picks a new owner, 4 picks members for the caller. Modes 2 and 3 leave
     * selectable at its default true and do not touch the confirm button's visibility, which
     * styleRightButton has already made visible.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        titleBarId = R.id.groupchat_groupmember_list_view_titleBar;
        this.setContentView(R.layout.groupchat_groupmember_list);

        this.addGroupLayout = (ViewGroup) findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);

        // styleRightButton forces the button visible and sizes it. setConfirmEnabled(false) then
        // applies the dimmed, disabled style and the base label, so nothing can be confirmed until
        // a row is selected.
        this.confirmButton = getTitleBar().getRightGeneralButton();
        this.confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        styleRightButton(this, this.confirmButton);
        setConfirmEnabled(false);

        this.listView = (ListView) findViewById(R.id.groupchat_groupmember_list_listView);
        // Starts from an empty list so the adapter, getSelectedCount and the selection helpers can
        // iterate before any data arrives.
        if(this.members == null)
            this.members = new ArrayList();
        // The adapter reads the same members field through getSourceList, so later reassignments
        // in onDataLoaded must be handed to it with setItems.
        this.adapter = new MemberAdapter(this);
        this.listView.setAdapter(this.adapter);

        if (this.mode == 0)// 创建群
        {
            this.setTitle(this.getString(R.string.main_alarms_more_menuitem_create_group));
            this.confirmButton.setVisibility(View.VISIBLE);
            this.selectable = true;
        }
        else if(this.mode == 1)// 群成员列表
        {
            // Only the owner gets selectable rows and a confirm button here, labelled as a delete
            // action by updateConfirmButton and updateConfirmText. Other members get a read-only
            // list where a row tap opens a profile.
            if(this.isOwner)
            {
                this.setTitle(this.getString(R.string.manage_group_members));
                this.confirmButton.setVisibility(View.VISIBLE);
                this.selectable = true;
            }
            else
            {
                this.setTitle(this.getString(R.string.view_group_members));
                this.confirmButton.setVisibility(View.GONE);
                this.selectable = false;
            }
        }
        else if(this.mode == 2)// 邀请入群
            this.setTitle(this.getString(R.string.invite_to_group));
        else if(this.mode == 3)// 转让群主
        {
            this.setTitle(this.getString(R.string.select_new_group_owner));
            // Transferring ownership allows a single choice; SelectClickListener clears all other
            // rows before marking the tapped one.
            this.singleSelect = true;
        }
        else if(this.mode == 4)// 选择群成员
        {
            this.setTitle(this.getString(R.string.select_group_members));
            this.confirmButton.setVisibility(View.VISIBLE);
            this.selectable = true;
            this.singleSelect = false;
        }
    }

    /**
     * Reads the four positional values unpacked by parseGroupMemberArgs: index 0 mode, 1 group id,
     * 2 owner flag, 3 preselected uid. Indexes 0 and 2 are unboxed straight from the casts, so a
     * null there throws. onInitData branches on mode, so these fields must be set before it runs.
     */
    @Override
    protected void initDataFromIntent()
    {
        ArrayList memberArgs = ActivityIntents.parseGroupMemberArgs(getIntent());// 得到传过来的参数
        this.mode = (Integer)memberArgs.get(0);
        this.groupId = (String)memberArgs.get(1);
        this.isOwner = (Boolean)memberArgs.get(2);
        this.preselectUid = (String)memberArgs.get(3);

        Log.w(TAG, "【群成员查看】Intent传进来的参数：" +
                "usedForForInit=" + this.mode + ", " +
                "gidForInit=" + this.groupId + ", " +
                "isGroupOwnerForInit=" + this.isOwner);
    }

    @Override
    protected void onAfterInit()
    {
        // Every confirm tap goes through onConfirmClick, which branches on mode.
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }

    /**
     * Mode 0 needs no network: it builds the friend rows locally and wraps them in a
     * DataFromServer marked successful. Modes 1 to 4 all fetch the full member list of groupId,
     * and each mode filters that list later in onDataLoaded. Any other mode returns the fresh
     * DataFromServer untouched.
     */
    @Override
    protected DataFromServer requestData(String... params)
    {
        DataFromServer re = new DataFromServer();// 实例化从服务器返回的数据载体

        // 与当前聊天用户的所有好友列表
        if (this.mode == 0)
        {
            re.setSuccess(true);
            ArrayList friendMembers = new ArrayList();

            // 得到当前登录用户的好友列表
            ArrayListObservable friends = getAppCore().getFriendsListProvider().getFriendList(this, false);
            if(friends != null && friends.getItems().size() > 0)
            {
                for (Iterator it = friends.getItems().iterator(); it.hasNext();)
                {
                    UserEntity friend = (UserEntity) it.next();
                    GroupMemberEntity gme = toGroupMember(friend);
                    if(gme != null)
                    {
                        // The preselected friend starts checked and uneditable, so its checkbox is
                        // disabled and SelectClickListener ignores it, but getSelectedCount still
                        // counts it. Example: with preselectUid "u7", the row for u7 appears
                        // checked and the confirm label already ends in (1) after the first
                        // refresh.
                        if (this.preselectUid != null && this.preselectUid.equals(gme.getUser_uid()))
                        {
                            gme.setSelected(true);
                            gme.setEditable(false);
                        }
                        friendMembers.add(gme);
                    }
                }
            }

            re.setReturnValue(friendMembers);
        }
        else if(this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 4)
        {
            // 请求服务器：本群的所有群成员
            re = HttpRestHelper.queryGroupMembers(this.groupId);
        }
        return re;
    }

    /**
     * In mode 0 data is the list built in requestData; in the other modes it is parsed as the
     * member response string. When a branch skips the assignment (null data, no logged-in user, or
     * an empty list in mode 3), members keeps its earlier value, the empty list from onInitData on
     * first load.
     */
    @Override
    protected void onDataLoaded(Object data)
    {
        if (this.mode == 0)
            this.members = (ArrayList)data;
        else if(this.mode == 1)
        {
            if(data != null)
                this.members = HttpRestHelper.parseGroupMemberList((String)data);
        }
        else if(this.mode == 2)
        {
            // Keeps only friends who are not already members. For each friend the inner loop
            // breaks on a uid match; the friend is added only when the loop reaches the last index
            // with no match. Example: members u1,u2 and friends u2,u3: u2 misses u1 at i=0 then
            // matches at i=1 and is skipped, while u3 misses at both indexes and is added at i=1.
            ArrayList newGMembers = new ArrayList();
            if(data != null)
            {
                ArrayList oldGMembers = HttpRestHelper.parseGroupMemberList((String)data);

                ArrayListObservable friends = MyApplication.getApplication(this).getCoreManager().getFriendsListProvider().getFriendList(this, false);
                if (friends != null)
                for (Iterator it = friends.getItems().iterator(); it.hasNext();)
                {
                    UserEntity friend = (UserEntity) it.next();

                    for(int i=0; i < oldGMembers.size(); i++)
                    {
                        GroupMemberEntity oldGMem = (GroupMemberEntity)oldGMembers.get(i);
                        boolean equalsFlag = friend.getUser_uid().equals(oldGMem.getUser_uid());
                        if(equalsFlag)
                        {
                            Log.i(TAG, "[i="+ i +"]A正在匹配friend.getUser_uid()="+friend.getUser_uid()+"，member.getUser_uid()="+oldGMem.getUser_uid()+"， 匹配了吗？"+equalsFlag);
                            break;
                        }

                        Log.i(TAG, "[i="+ i +"]B正在匹配friend.getUser_uid()="+friend.getUser_uid()+"，member.getUser_uid()="+oldGMem.getUser_uid()+"， 匹配了吗？"+equalsFlag);

                        // 只有当所有同群成员都没有匹配此friend时，才添加
                        if(i == oldGMembers.size() - 1)
                        {
                            GroupMemberEntity gme = toGroupMember(friend);
                            if(gme != null)
                                newGMembers.add(gme);
                        }
                    }
                }
            }

            this.members = newGMembers;
        }
        else if(this.mode == 3)
        {
            // Drops the current user from the candidates so ownership cannot be handed to oneself;
            // only the first matching index is removed.
            UserEntity loginUser = MyApplication.getApplication(this).getCoreManager().getLocalUserInfo();
            if (loginUser != null && data != null)
            {
                ArrayList gmems = HttpRestHelper.parseGroupMemberList((String)data);
                if(gmems.size() > 0)
                {
                    int currentLoginUserIndex = -1;
                    for(int i=0; i<gmems.size(); i++)
                    {
                        if(loginUser.getUser_uid().equals(((GroupMemberEntity)gmems.get(i)).getUser_uid()))
                        {
                            currentLoginUserIndex = i;
                            break;
                        }
                    }
                    if(currentLoginUserIndex != -1)
                        gmems.remove(currentLoginUserIndex);
                    this.members = gmems;
                }
            }
        }
        else if(this.mode == 4)
        {
            if (data != null)
            {
                this.members = HttpRestHelper.parseGroupMemberList((String)data);
                if (this.members != null && this.members.size() > 0)
                {
                    UserEntity loginUser = MyApplication.getApplication(this).getCoreManager().getLocalUserInfo();
                    if (loginUser != null)
                    {
                        String loginUid = loginUser.getUser_uid();
                        // Scanning from the end and stopping after one removal drops the current
                        // user once; removing by index inside the loop skips no entries because
                        // the loop ends right after.
                        for (int i = this.members.size() - 1; i >= 0; i--)
                        {
                            GroupMemberEntity member = (GroupMemberEntity)this.members.get(i);
                            if (loginUid.equals(member.getUser_uid()))
                            {
                                this.members.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Hands the new list to the adapter and refreshes it, which also switches between the list
        // and the empty layout and recomputes the confirm label.
        adapter.setItems(this.members);
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts every member whose selected flag is set, including uneditable preselected rows. The
     * adapter calls it on each refresh, so members must be non-null.
     */
    public int getSelectedCount()
    {
        int selectedCount = 0;
        ArrayList members = GroupMemberActivity.this.members;
        for (Iterator it = members.iterator(); it.hasNext();)
        {
            GroupMemberEntity gme = (GroupMemberEntity) it.next();
            if (gme.isSelected())
                selectedCount++;
        }
        return selectedCount;
    }

    /**
     * Renders member rows and owns the selection clicks. getSourceList exposes the activity's
     * members list, while getView reads rows from the base class items.
     */
    private class MemberAdapter extends BaseListAdapter
    {
        @Override
        protected ArrayList getSourceList()
        {
            return members;
        }

        public MemberAdapter(Activity ctx)
        {
            super(ctx, R.layout.groupchat_groupmember_list_item);// --调用父类构造器
        }

        /**
         * A row is inflated only when convertView is null, and its click listeners are attached
         * once and stored as view tags. Recycled rows keep those listeners and are rebound with
         * setEntity at the end, so each listener always acts on the member now shown in that row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            boolean excuteInitBinding = convertView == null;
            GroupMemberEntity gme = (GroupMemberEntity)items.get(position);
            View currentItemV = excuteInitBinding ? inflater.inflate(layoutId, null) : convertView;
            ViewGroup contentLL = (ViewGroup)currentItemV.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
            TextView nameV = (TextView)currentItemV.findViewById(R.id.groupchat_groupmember_list_item_nameView);
            TextView idV = (TextView)currentItemV.findViewById(R.id.groupchat_groupmember_list_item_idView);
            CheckBox cb = (CheckBox)currentItemV.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
            CircleImageView iconV = (CircleImageView)currentItemV.findViewById(R.id.groupchat_groupmember_list_item_imageView);
            View ownerFlagV = (TextView)currentItemV.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
            View myselfFlagV = (TextView)currentItemV.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);
            // The checkbox is hidden on a read-only screen or for the owner's own row in mode 1.
            // Uneditable rows, such as the preselected friend, keep a visible but disabled
            // checkbox.
            if (!selectable || isSelectionLocked(gme))
                cb.setVisibility(View.GONE);
            else
                cb.setVisibility(View.VISIBLE);
            cb.setEnabled(gme.isEditable());

            // 获取群信息
            GroupEntity ge = MyApplication.getApplication(context).getCoreManager().getGroupsProvider().findGroup(groupId);
            if (ge != null && gme.getUser_uid().equals(ge.getG_owner_user_uid()))
                ownerFlagV.setVisibility(View.VISIBLE);
            else
                ownerFlagV.setVisibility(View.GONE);

            // 群成员时，如果是自己则要显示"我"标识
            myselfFlagV.setVisibility(isSelf(gme) ? View.VISIBLE : View.GONE);

            if (excuteInitBinding)
            {
                // The row listener's type is fixed by selectable when the row is inflated. The
                // casts near the end read it back from the tag and depend on selectable staying
                // the same, which holds because only onInitData assigns it.
                View.OnClickListener lis = selectable ? (new SelectClickListener()) : (new ProfileClickListener());
                contentLL.setOnClickListener(lis);
                contentLL.setTag(lis);
                // Tapping the avatar opens the member's profile in every mode, even when a row tap
                // toggles selection.
                ProfileClickListener avatarLis = new ProfileClickListener();
                iconV.setOnClickListener(avatarLis);
                iconV.setTag(avatarLis);
            }

            // 名
            String shownName = GroupCache.chooseNonEmpty(gme.getNickname(), gme.getNickname_ingroup());
            nameV.setText(shownName);
            // ID
            idV.setText("ID：" + gme.getUser_uid());// ID就是user_uid
            // 选择
            cb.setChecked(gme.isSelected());
            // icon
            Glide.with(context).clear(iconV);
            iconV.setImageResource(R.drawable.default_avatar_yuan_50_3x);
            // With no avatar file name, a letter avatar is drawn from the in-group nickname, or
            // from the nickname when that is empty, together with the uid. Otherwise the file is
            // loaded as a circle. A name that passes the first check but fails StringUtils.isEmpty
            // with true keeps the default drawable.
            if (TextUtils.isEmpty(gme.getUserAvatarFileName()))
                iconV.setImageBitmap(AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(TextUtils.isEmpty(gme.getNickname_ingroup()) ? gme.getNickname() : gme.getNickname_ingroup()), gme.getUser_uid()));
            else if (!StringUtils.isEmpty(gme.getUserAvatarFileName(), true))
            {
                AvatarLoader.loadCircleAvatar(context, gme.getUser_uid(), gme.getUserAvatarFileName(), iconV, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
            }

            // Rebinding both listeners to this position's member is what keeps recycled rows
            // acting on the right entity.
            if (selectable)
                ((SelectClickListener)contentLL.getTag()).setEntity(gme);
            else
                ((ProfileClickListener)contentLL.getTag()).setEntity(gme);
            ((ProfileClickListener)iconV.getTag()).setEntity(gme);
            return currentItemV;
        }

        /**
         * True only when the logged-in user and the entity both exist and their uids match. The
         * entity's uid is dereferenced, so it must not be null.
         */
        private boolean isSelf(GroupMemberEntity gme)
        {
            UserEntity loginUser = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getLocalUserInfo();
            return loginUser != null && gme != null && gme.getUser_uid().equals(loginUser.getUser_uid());
        }

        /** 群主查看群成员时，不能勾选自己 */
        private boolean isSelectionLocked(GroupMemberEntity gme)
        {
            return mode == 1 && isOwner && isSelf(gme);
        }

        /**
         * Resets every row, editable or not. Only single-select mode calls it, just before marking
         * the tapped row.
         */
        private void clearSelection()
        {
            for (Iterator it = getItems().iterator(); it.hasNext();)
            {
                GroupMemberEntity item = (GroupMemberEntity)it.next();
                item.setSelected(false);
            }
        }

        /**
         * Holds the member of the row it is attached to; getView replaces it on every bind.
         */
        private class SelectClickListener implements View.OnClickListener
        {
            private GroupMemberEntity entity = null;

            public void setEntity(GroupMemberEntity entity)
            {
                this.entity = entity;
            }

            @Override
            public void onClick(View v)
            {
                // Clicks on uneditable or locked rows are ignored, so the preselected friend and
                // the owner's own row cannot be toggled.
                if (entity == null || !entity.isEditable() || isSelectionLocked(entity))
                    return;

                // Multi-select toggles the row. Single-select clears all rows and then sets this
                // one, so after any accepted click exactly one row is selected. Either way the
                // refresh redraws the checkboxes and the confirm label.
                if (!singleSelect)
                    entity.setSelected(!entity.isSelected());
                else
                {
                    clearSelection();
                    entity.setSelected(true);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Opens a member's profile. It handles avatar taps in every mode and whole-row taps when
         * rows are not selectable.
         */
        private class ProfileClickListener implements View.OnClickListener
        {
            private GroupMemberEntity entity = null;

            public void setEntity(GroupMemberEntity entity)
            {
                this.entity = entity;
            }

            @Override
            public void onClick(View v)
            {
                if (entity != null && entity.getUser_uid() != null)
                    FriendInfoQueryTask.openUserProfile(getThisActivity(), entity.getUser_uid(), null);
            }
        }

        /**
         * Besides redrawing the list, it swaps between the list and the empty layout and
         * recomputes the confirm label from the selected count. Every selection change and every
         * data load passes through here.
         */
        @Override
        public void notifyDataSetChanged()// 重写提示适配器已改变方法
        {
            super.notifyDataSetChanged();

            if (getItems().size() > 0)
            {
                addGroupLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            else
            {
                addGroupLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            updateConfirmText(getSelectedCount());
        }
    }

    /**
     * Builds an unselected member row for this group from a friend. A null user gives null, which
     * both callers skip.
     */
    private GroupMemberEntity toGroupMember(UserEntity user)
    {
        if (user != null)
        {
            GroupMemberEntity gme = new GroupMemberEntity();
            gme.setG_id(groupId);
            gme.setUser_uid(user.getUser_uid());
            gme.setNickname(user.getNickname());
            gme.setSelected(false);
            gme.setUserAvatarFileName(user.getUserAvatarFileName());
            return gme;
        }
        return null;
    }

    /**
     * Returns a new list holding the selected entities themselves, so adding to it, as
     * CreateGroupTask does, leaves members unchanged.
     */
    private ArrayList getSelectedMembers()
    {
        ArrayList selectedMembers = new ArrayList();
        ArrayList items = GroupMemberActivity.this.members;
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            GroupMemberEntity member = (GroupMemberEntity) it.next();
            if (member.isSelected())
                selectedMembers.add(member);

        }
        return selectedMembers;
    }

    /**
     * Packs each selected member as a three-item list of group id, uid and nickname. This is the
     * form passed to GroupMemberTask for removal and invitation.
     */
    private ArrayList getSelectedMemberInfo()
    {
        ArrayList selectedMembers = new ArrayList();
        ArrayList items = GroupMemberActivity.this.members;
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            GroupMemberEntity member = (GroupMemberEntity) it.next();
            if (member.isSelected())
            {
                ArrayList memberInfo = new ArrayList();
                memberInfo.add(member.getG_id());
                memberInfo.add(member.getUser_uid());
                memberInfo.add(member.getNickname());
                selectedMembers.add(memberInfo);
            }
        }
        return selectedMembers;
    }

    /**
     * In mode 3 single-select leaves at most one row selected, so this is the chosen new owner, or
     * null when none is chosen.
     */
    private GroupMemberEntity getFirstSelectedMember()
    {
        ArrayList items = GroupMemberActivity.this.members;
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            GroupMemberEntity member = (GroupMemberEntity) it.next();
            if (member.isSelected())
                return member;
        }
        return null;
    }

    /**
     * Mode 0 needs a selection before creating a group. Mode 1 acts only for the owner and only
     * with a non-empty selection. Modes 2 and 3 start the task without a count check;
     * updateConfirmText keeps the button disabled while nothing is selected. Mode 4 returns the
     * chosen uids to the caller.
     */
    private void onConfirmClick(View v)
    {
        if(mode == 0)
        {
            if(getSelectedMembers().size() > 0)
                (new CreateGroupTask()).execute(new String[0]);
            else
                WidgetUtils.showToast(this, "请选择要加入群聊的好友！", ToastType.WARN);
        }
        else if(mode == 1)
        {
            if(isOwner)
            {
                ArrayList selectedMembers = getSelectedMemberInfo();
                if(selectedMembers != null && selectedMembers.size() > 0)
                    (new GroupMemberTask()).execute(1, selectedMembers);
            }
        }
        else if(mode == 2)
        {
            (new GroupMemberTask()).execute(2, getSelectedMemberInfo());
        }
        else if(mode == 3)
        {
            (new GroupMemberTask()).execute(3);
        }
        else if (mode == 4)
        {
            ArrayList selectedMembers = getSelectedMembers();
            if (selectedMembers != null && selectedMembers.size() > 0)
            {
                // Returns the selected uids under selectedMembers, passes through any mediaType
                // extra this screen was started with, and closes.
                Intent intent = new Intent();
                ArrayList<String> uids = new ArrayList<>();
                for (Iterator it = selectedMembers.iterator(); it.hasNext();)
                {
                    GroupMemberEntity member = (GroupMemberEntity)it.next();
                    uids.add(member.getUser_uid());
                }
                intent.putStringArrayListExtra("selectedMembers", uids);
                String mediaType = getIntent().getStringExtra("mediaType");
                if (mediaType != null)
                    intent.putExtra("mediaType", mediaType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else
                WidgetUtils.showToast(this, "请选择要邀请的群成员！", ToastType.WARN);
        }
    }

    /**
     * Creates a group from the selected friends plus the current user, then on success opens the
     * new group's chat.
     */
    private class CreateGroupTask extends AsyncLoadTask
    {
        private UserEntity currentUser = null;

        public CreateGroupTask()
        {
            super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
            // The current user is captured once, here; requestCreateGroup dereferences it, so a
            // logged-in user is required.
            currentUser = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getLocalUserInfo();
        }

        protected DataFromServer requestCreateGroup(String... params)
        {
            return HttpRestHelper.createGroup(currentUser.getUser_uid(), GroupCache.getGroupMemberNickname(context, groupId), getMembersWithSelf(true));
        }

        /**
         * Adds a row for the current user only when at least one friend is selected; with false it
         * returns just the selection. Example: two selected friends give three entries for the
         * create request and two for the member notice after success.
         */
        private ArrayList getMembersWithSelf(boolean addSelf)
        {
            ArrayList members = GroupMemberActivity.this.getSelectedMembers();
            if(addSelf && currentUser != null)
            {
                if(members.size() > 0)
                {
                    GroupMemberEntity gme = new GroupMemberEntity();
                    gme.setNickname(GroupCache.getGroupMemberNickname(context, groupId));
                    gme.setUser_uid(currentUser.getUser_uid());
                    gme.setUserAvatarFileName(currentUser.getUserAvatarFileName());
                    members.add(gme);
                }
            }
            return members;
        }

        @Override
        protected void onResult(Object result)
        {
            // A null result does nothing. A string that does not parse into a group shows an error
            // dialog and keeps the screen open.
            if (result != null)
            {
                GroupEntity createdGroup = HttpRestHelper.parseGroupEntity((String) result);
                if (createdGroup == null)
                {
                    new AlertDialogs.AlertDialogBuilder(GroupMemberActivity.this).setTitle(R.string.general_error).setMessage("建群失败，请稍后再试！").setPositiveButton(R.string.general_ok, null).setNegativeButton(R.string.general_cancel, null).show();
                    return;
                }
                // Order on success: store the new group's auto-clear setting, show a toast, post
                // the member notice with the new group id and name, open the chat, then finish
                // with RESULT_OK.
                MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getGroupsProvider().saveAutoClearTime(createdGroup);
                WidgetUtils.showToast(GroupMemberActivity.this, getString(R.string.group_creation_successful), ToastType.OK);
                // 取得选中的成员列表（不含自己）
                ArrayList selectedMembers = getMembersWithSelf(false);
                GroupMessageHandler.formatMemberList(GroupMemberActivity.this, selectedMembers, createdGroup.getG_id(), createdGroup.getG_name());
                // 创建群成功后，立刻跳到群聊界面
                startActivity(ActivityIntents.getGroupChattingIntent(GroupMemberActivity.this, createdGroup.getG_id(), createdGroup.getG_name()));
                setResult(Activity.RESULT_OK);
                GroupMemberActivity.this.finish();
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The String[] given to execute arrives here as params.
            return requestCreateGroup((String[]) params);
        }
    }

    /**
     * Runs one group action chosen by the first parameter: 1 removes members, 2 invites friends, 3
     * transfers ownership. action is kept so onResult knows which one finished.
     */
    protected class GroupMemberTask extends AsyncLoadTask
    {
        private UserEntity currentUser = null;
        private Object[] args = null;
        private int action = 0;

        public GroupMemberTask()
        {
            super(GroupMemberActivity.this, GroupMemberActivity.this.getResString(R.string.general_submitting));
            currentUser = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getLocalUserInfo();
        }

        private void activityFinish()
        {
            GroupMemberActivity.this.finish();
        }

        @Override
        protected DataFromServer doInBackground(Object... params)
        {
            this.args = params;
            this.action = (Integer)params[0];

            // Actions 1 and 2 need a logged-in user and take params[1], the list built by
            // getSelectedMemberInfo; without a user they fall through to the failure result.
            if (this.action == 1 && currentUser != null)// 删除群成员
                return HttpRestHelper.removeGroupMembers(currentUser.getUser_uid(), GroupCache.getGroupMemberNickname(context, groupId), groupId, (ArrayList)params[1]);
            else if (this.action == 2 && currentUser != null)// 邀请群成员
                return HttpRestHelper.inviteGroupMembers("0", currentUser.getUser_uid(), GroupCache.getGroupMemberNickname(context, groupId), groupId, (ArrayList)params[1]);
            else if (this.action == 3)// 转让群主
            {
                // A transfer needs both a selected member and the group in the local cache; if
                // either is missing, the failure result below is returned.
                GroupMemberEntity gme = getFirstSelectedMember();
                GroupEntity ge = MyApplication.getApplication(context).getCoreManager().getGroupsProvider().findGroup(groupId);
                Log.i(TAG, "【转让群主-DEBUG-A】gme=" + gme + ", ge=" + ge + ", GroupsProvider.sie=" + MyApplication.getApplication(context).getCoreManager().getGroupsProvider().getGroupCount());
                if (gme != null && ge != null)
                {
                    Log.e(TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
                    return HttpRestHelper.transferGroupOwner(currentUser.getUser_uid(), gme.getUser_uid(), GroupCache.chooseNonEmpty(gme.getNickname(), gme.getNickname_ingroup()), groupId);
                }
            }

            // 没任何合法操作要处理时，返回默认的"失败"数据
            DataFromServer re = new DataFromServer();// 实例化从服务器返回的数据载体
            re.setSuccess(false);
            return re;
        }

        @Override
        protected void onResult(Object result)
        {
            // Only the string "1" counts as success; anything else, null included, takes the
            // failure path. For a transfer, "2" and "3" pick specific failure messages, and other
            // values show the generic failure text.
            boolean updateSucess = "1".equals((String) result);
            String msg = GroupMemberActivity.this.getResString(updateSucess ? R.string.user_info_update_success : R.string.general_faild);
            Log.e(TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess=" + updateSucess + "， result=" + result);
            if(updateSucess)
            {
                if(this.action == 1)
                {
                    // Removes each selected uid from the group cache, shrinks the cached member
                    // count by the number removed, posts a removal notice and marks the group
                    // image for refresh.
                    ArrayList selectedMembers = getSelectedMembers();
                    GroupCache groupsProvider = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getGroupsProvider();
                    for (Iterator it = selectedMembers.iterator(); it.hasNext();)
                    {
                        GroupMember4Cache gme = (GroupMember4Cache) it.next();
                        if (gme != null && !TextUtils.isEmpty(gme.getUser_uid()))
                        {
                            groupsProvider.removeGroupMember(groupId, gme.getUser_uid());
                        }
                    }
                    updateGroupMemberCount(GroupMemberActivity.this, groupId, -selectedMembers.size());
                    GroupEntity ge = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getGroupsProvider().findGroup(groupId);
                    if (ge != null)
                    {
                        GroupMessageHandler.formatMemberNames(GroupMemberActivity.this, selectedMembers, groupId, ge.getG_name());
                        MyApplication.getApplication(context).getCoreManager().getGroupsProvider().markGroupImageUpdated(ge);
                    }
                }
                else if (this.action == 3)
                {
                    // Writes the new owner's uid and name into the cached group and returns that
                    // group under __updatedGroupInfo__. isOwner is cleared so this screen no
                    // longer acts as owner.
                    GroupMemberEntity transferTo = getFirstSelectedMember();
                    Log.e(TAG, "【转让群主-DEBUG-D】transferTo=" + transferTo);
                    if (transferTo != null)
                    {
                        GroupEntity ge = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getGroupsProvider().findGroup(groupId);
                        Log.e(TAG, "【转让群主-DEBUG-E】ge=" + ge);
                        if (ge != null)
                        {
                            ge.setG_owner_user_uid(transferTo.getUser_uid());
                            ge.setG_owner_name(GroupCache.chooseNonEmpty(transferTo.getNickname(), transferTo.getNickname_ingroup()));
                            isOwner = false;
                            Intent intent = new Intent();
                            intent.putExtra("__updatedGroupInfo__", ge);
                            setResult(Activity.RESULT_OK, intent);
                            activityFinish();
                            Log.e(TAG, "【转让群主-DEBUG-F】activityFinish了！");
                        }
                    }
                }
                else if(this.action == 2)
                {
                    // Adds each invited friend to the group cache and raises the cached count by
                    // the number invited. For example, inviting 3 friends to a group cached at "5"
                    // stores "8". It then posts a join notice and marks the group image for
                    // refresh.
                    msg = getString(R.string.general_successfully);
                    ArrayList selectedMembers = getSelectedMembers();
                    GroupCache groupsProvider = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getGroupsProvider();
                    for (Iterator it = selectedMembers.iterator(); it.hasNext();)
                    {
                        GroupMemberEntity gme = (GroupMemberEntity) it.next();
                        if (gme != null && !TextUtils.isEmpty(gme.getUser_uid()))
                        {
                            groupsProvider.addGroupMember(groupId, gme);
                        }
                    }
                    updateGroupMemberCount(GroupMemberActivity.this, groupId, selectedMembers.size());
                    GroupEntity ge = MyApplication.getApplication(GroupMemberActivity.this).getCoreManager().getGroupsProvider().findGroup(groupId);
                    if (ge != null)
                    {
                        GroupMessageHandler.formatMemberList(GroupMemberActivity.this, selectedMembers, groupId, ge.getG_name());
                        MyApplication.getApplication(context).getCoreManager().getGroupsProvider().markGroupImageUpdated(ge);
                    }
                }
            }
            else
            {
                if (this.action == 3)
                {
                    if ("2".equals(result))
                        msg = "您已不是群主，本次转让失败！";
                    else if ("3".equals(result))
                    {
                        GroupMemberEntity gme = getFirstSelectedMember();
                        if (gme != null)
                            msg = GroupCache.chooseNonEmpty(gme.getNickname(), gme.getNickname_ingroup()) + "不在群内，本次转让失败！";
                    }
                }
            }

            // Success shows a toast and finishes. Failure shows a warning and leaves the screen
            // open so the user can try again.
            if(updateSucess)
            {
                WidgetUtils.showToast(GroupMemberActivity.this, msg, ToastType.OK);
                activityFinish();
            }
            else
                WidgetUtils.showToast(GroupMemberActivity.this, msg, ToastType.WARN);
        }
    }

    /**
     * Applies the disabled style and the label without a count: the delete text for the owner in
     * mode 1, the OK text otherwise.
     */
    private void updateConfirmButton()
    {
        setConfirmButtonStyle(this, this.confirmButton, false);
        if (mode == 1 && isOwner)
            this.confirmButton.setText(getString(R.string.btn_delete));
        else
            this.confirmButton.setText(getString(R.string.btn_OK));
    }

    /**
     * Enabling only restyles the button, leaving the label to the caller. Disabling also resets
     * the label to its form without a count.
     */
    private void setConfirmEnabled(boolean enabled)
    {
        if (enabled)
        {
            setConfirmButtonStyle(this, this.confirmButton, true);
            return;
        }
        updateConfirmButton();
    }

    /**
     * A positive count enables the button and appends the count; for example, 2 selected gives the
     * OK text followed by (2), or the delete text followed by (2) for the owner in mode 1. Mode 3
     * leaves out the count because only one member can be chosen. Zero disables the button.
     */
    private void updateConfirmText(int cnt)
    {
        if (cnt > 0)
        {
            setConfirmEnabled(true);
            if (mode == 1 && isOwner)
                this.confirmButton.setText(getString(R.string.btn_delete) + "(" + cnt + ")");
            else if (mode == 3)
                this.confirmButton.setText(getString(R.string.btn_OK));
            else
                this.confirmButton.setText(getString(R.string.btn_OK) + "(" + cnt + ")");
        }
        else
        {
            setConfirmEnabled(false);
        }
    }

    /**
     * Changes the cached group's member count by delta and sends the new value to the caller under
     * __currentGroupMemberCount__. The stored count never drops below 1. Example: "5" with delta
     * -2 stores "3", while delta -9 gives -4, which is raised to 1. If the group is not cached,
     * nothing changes and no result is set.
     */
    public static void updateGroupMemberCount(Activity activity, String groupId, int delta)
    {
        GroupEntity ge = MyApplication.getInstance().getCoreManager().getGroupsProvider().findGroup(groupId);
        if (ge == null)
            return;
        String before = ge.getG_member_count();
        int count = StringUtils.getIntValue(before, 1) + delta;
        if (count < 1)
            count = 1;
        String meta = "" + count;
        ge.setG_member_count(meta);
        Intent intent = new Intent();
        intent.putExtra("__currentGroupMemberCount__", meta);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Enabled gets the solid red background with white text. Disabled gets the transparent variant
     * and half-transparent text, and stops clicks. A null button is ignored.
     */
    public static void setConfirmButtonStyle(Context context, Button button, boolean enabled)
    {
        if (button == null)
            return;
        if (enabled)
        {
            button.setBackgroundResource(R.drawable.common_btn_red_2018);
            button.setTextColor(context.getResources().getColor(R.color.white));
            button.setEnabled(true);
            return;
        }
        button.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
        button.setTextColor(context.getResources().getColor(R.color.white_50transparent));
        button.setEnabled(false);
    }

    /**
     * Makes the title-bar button visible and fixes it at 80 by 50 dp, with a 15 dp right margin
     * and a 32 dp minimum width, each converted to pixels. The button must already have layout
     * params, because their fields are written directly.
     */
    public static void styleRightButton(Context context, Button button)
    {
        if (button == null)
            return;
        button.setVisibility(View.VISIBLE);
        int width = WidgetUtils.dip2px(button.getContext(), 80.0f);
        int height = WidgetUtils.dip2px(button.getContext(), 50.0f);
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        lp.width = width;
        lp.height = height;
        button.setLayoutParams(lp);
        WidgetUtils.setMargins(button, 0, 0, WidgetUtils.dip2px(context, 15.0f), 0);
        WidgetUtils.setMinWidth(button, WidgetUtils.dip2px(context, 32.0f));
    }

    /**
     * Only calls the base class; the list is not reloaded when the user returns to this screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
