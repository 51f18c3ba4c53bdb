/*
 * Shows the user's groups in a RecyclerView fed by a GroupsViewModel that is scoped to the host
 * activity. createView finds the views, builds the list and then subscribes to the view model;
 * every resume, and every time the fragment becomes visible once the adapter exists, it asks the
 * view model to reload. Each list that arrives replaces the adapter items, and the adapter then
 * switches between showing the list and showing the "add group" entry. Tapping a row opens that
 * group's chat; tapping the add entry opens the member picker with request code 1016, and an OK
 * result refreshes the visible rows. initBeforeCreate has to create the view model before
 * createView subscribes to it.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_group.viewmodel.GroupsViewModel;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 群聊列表Fragement类。
 *
 */
public class GroupsFragment extends DataLoadableFragment
{
	private static final String TAG = "GroupsFragment";
	
	private ViewGroup addGroupLayout = null;
	private RecyclerView groupsList;
	private LinearLayoutManager layoutManager = null;
	private GroupsViewModel viewModel;

	private GroupsAdapter adapter;

	/**
	 * 打开建群选人界面。
	 */
	public static void launchGroupSelect(Fragment fragment,String sourceId)
	{
		Intent intent = null;
		// Builds the member picker intent with 0, null, true and the source id; onAddGroupClick
		// passes null as the source id.
		intent = ActivityIntents.getGroupMemberIntent(fragment.getActivity(), 0, null, true, sourceId);
		// 1016 must match the request code checked in onActivityResult. The result is delivered to
		// this fragment's onActivityResult.
		fragment.startActivityForResult(intent, 1016);
	}

    private void observeGroups(){
        // The fragment itself is the LifecycleOwner, so LiveData delivers values only while it is
        // at least started and drops the observer when it is destroyed.
        viewModel.getGroupsData().observe(this, groups -> {
            onGroupsLoaded((List<GroupEntity>) groups);
        });
    }

    // 初始化列表视图
    private void initList(View view){
        groupsList = view.findViewById(R.id.groupchat_groups_list_listView);
        groupsList.setHasFixedSize(true);
        
        // 构造分隔条
        DividerItemDecoration divider = new DividerItemDecoration(getContextOrNull(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContextOrNull(), R.drawable.groupchat_groups_listview_divider));
        groupsList.addItemDecoration(divider);
        
        layoutManager = new LinearLayoutManager(getContextOrNull());
        groupsList.setLayoutManager(layoutManager);
        // The click listener gets the adapter position and hands it to onGroupClick.
        adapter = new GroupsAdapter(getActivityOrNull(), (position)->{
            onGroupClick(position);
        });

        groupsList.setAdapter(adapter);
    }

    private void onGroupsLoaded(List<GroupEntity> groups){
        // A null list keeps the old items, but the adapter is still notified and the content still
        // shown, so the loading state ends anyway.
        if(groups != null){
            adapter.setItems(groups);
        }
        adapter.notifyDataSetChanged();
        showContent();

        Log.i(TAG,"@@@@2【GroupsFragment】收到reload完成的postValue！");
    }

    private void onAddGroupClick(View view){
        GroupsFragment.launchGroupSelect(GroupsFragment.this, null);
    }

    private void onGroupClick(int position){
        // The group is looked up by adapter position in the current items; a null entry opens
        // nothing.
        GroupEntity group = (GroupEntity) adapter.getItems().get(position);
        if ( group != null ) {
            startActivity(ActivityIntents.getGroupChattingIntent(getActivity(), group.getG_id(), group.getG_name()));
        }
    }

    @Override
    protected void initViews(){
		// This relies on createView having already set addGroupLayout.
		addGroupLayout.setOnClickListener( view -> {
			onAddGroupClick(view);
		});
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = super.createView(inflater, container);
		addGroupLayout = view.findViewById(R.id.groupchat_groups_list_view_addGroupLL);

        // The list is built before the subscription, so the adapter already exists when
        // onGroupsLoaded gets the first value.
        initList(view);
        observeGroups();
        return view;
    }

    @Override
    public void initBeforeCreate() {
        // The view model is scoped to the activity, so its data outlives a rebuilt fragment view
        // and is shared with anything else in that activity using the same class.
        this.viewModel = new ViewModelProvider(getActivity()).get(GroupsViewModel.class);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.groupchat_groups_fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes other than 1016 are only logged; a cancelled picker result leaves the list
        // as it is.
        if (requestCode == 1016 ) {
            if (resultCode == Activity.RESULT_OK) {
                refreshVisibleItems(layoutManager, adapter);
            }
        }
        else
            Log.d(TAG, "!!! onActivityResult-> requestCode="+requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "@@@@2 AA-onResume已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
        // The groups are requested again on every resume, so changes made on other screens show
        // when the user comes back.
        this.viewModel.requestGroupsData();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter check skips requests that come before createView has built the list.
        if (adapter != null && isVisibleToUser) {
            Log.i(TAG, "@@@@2 AA-setUserVisibleHint已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
            this.viewModel.requestGroupsData();
        }
    }

    // 群项viewHolder
    private class GroupViewHolder2 extends RecyclerView.ViewHolder {
        ViewGroup contentLayout = null;
        TextView nameView = null;
        TextView createTimeView  = null;
        TextView memberNumView = null;
        CircleImageView avatarView = null;
        ImageView ownerIcon = null;
        
        ImageView silentIcon = null;

        public GroupViewHolder2(@NonNull View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.groupchat_groups_list_item_contentLL);
            nameView = itemView.findViewById(R.id.groupchat_groups_list_item_nameView);
            memberNumView = itemView.findViewById(R.id.groupchat_groups_list_item_membernumView);
            avatarView =  itemView.findViewById(R.id.groupchat_groups_list_item_imageView);
            ownerIcon = itemView.findViewById(R.id.groupchat_groups_list_item_ownerView);
            createTimeView  = itemView.findViewById(R.id.groupchat_groups_list_item_createTimeView);

            silentIcon = itemView.findViewById(R.id.groupchat_groups_list_item_silentIconView);
        }
    }

    private class GroupsAdapter extends ARecyclerViewAdapter<GroupEntity> {
        public GroupsAdapter(Activity context, OnItemClickListener listener) {
            super(context, R.layout.groupchat_groups_fragment_list_item, listener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            GroupViewHolder2 vh = (GroupViewHolder2)holder;
            GroupEntity group = (GroupEntity) items.get(position);
            vh.nameView.setText(group.getG_name());
            vh.memberNumView.setText(getString(R.string.group_list_member_count_format, group.getG_member_count()));
            // INVISIBLE keeps the owner icon's space so rows line up, unlike the silent icon,
            // which uses GONE.
            vh.ownerIcon.setVisibility( GroupCache.isCurrentUser(group.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
            vh.createTimeView.setText(getString(R.string.group_id_list_label) + group.getG_id());
            
            // 显示【免打扰】图标
            boolean notifyEnabled = LoginInfoStore.isGroupNotifyEnabled(GroupsFragment.this.getActivity(), group.getG_id());
            // Notifications enabled means the mute icon is hidden; it shows only for groups the
            // user has silenced.
            if(notifyEnabled){
            	vh.silentIcon.setVisibility(View.GONE);
            }
            else{
            	vh.silentIcon.setVisibility(View.VISIBLE);
            }

			// A recycled holder may still hold, or later receive, the previous group's avatar, so
			// its pending Glide request is cleared and the default icon set first.
			Glide
					.with(context)
					.clear(vh.avatarView);
			vh.avatarView.setImageResource(R.drawable.groupchat_groups_icon_default);

			// Groups without an id keep the default icon.
			if(group.getG_id() != null){
					String sName = group.getG_name();
					// 群名为空时用群id生成头像
					if(TextUtils.isEmpty(sName))
						sName = group.getG_id();

					// The group id is passed as the second argument, along with the first letter
					// of the name (or of the id when the name is empty).
					Bitmap groupAvatarBitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(sName), group.getG_id());
					BitmapDrawable drawable = null;
					// If no bitmap is generated, the loader below gets a null drawable.
					if (groupAvatarBitmap != null) {
						drawable = new BitmapDrawable(
								getContext().getResources(),
								groupAvatarBitmap
						);
					}
					// The group's avatar file is loaded into the view, together with the generated
					// drawable (which may be null).
					AvatarLoader.loadGroupAvatarWithDrawable(
							Glide.with(getContext()), group.getG_id(),
							group.getGroupAvatarFileName(),
							vh.avatarView,
							false,
							drawable
					);
			}
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // layoutRes is the item layout passed to the superclass constructor.
            return new GroupViewHolder2(inflater.inflate(layoutRes, parent, false));
        }

		@Override
		protected void onDataChanged() {
			// 无数据时显示添加群入口，有数据时显示列表
			boolean hasData = getItems().size()>0;
			// For example, an empty list hides the list and shows the add entry; one or more
			// groups do the reverse.
			GroupsFragment.this.addGroupLayout.setVisibility(hasData?View.GONE:View.VISIBLE);
			GroupsFragment.this.groupsList.setVisibility(hasData?View.VISIBLE:View.GONE);
		}
	}
}
