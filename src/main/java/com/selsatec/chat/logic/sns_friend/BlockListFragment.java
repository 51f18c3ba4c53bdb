/*
 * Shows the accounts the user has blocked and lets the user unblock one. The list is built by
 * scanning the friend cache and then the stranger cache for entries whose block flag is 1. The two
 * are merged without duplicate uids and pushed into the RecyclerView adapter. Tapping a row opens
 * a bottom confirmation popup; confirming starts a BlockUserTask for that uid with 0 and rebuilds
 * the list. The list is also rebuilt on resume and whenever either cache's observable list
 * notifies its observer, and both observers are removed in onDestroyView.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.friend.BlockUserTask;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.UserCache;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import app.util.StringUtils;

public class BlockListFragment extends DataLoadableFragment {
    private static final String TAG = "BlockListFragment";
    private RecyclerView recyclerView;
    private BlockListAdapter adapter;
    private LinearLayout emptyView;
    /**
     * The confirmation popup most recently shown, or null before the first tap; it is replaced on
     * each row tap.
     */
    private BottomSheetPopup popup;
    /**
     * Kept together with its observer so that onDestroyView can detach that exact observer from
     * the same list.
     */
    private ArrayListObservable friendListObservable;
    private Observer friendListObserver;
    private ArrayListObservable strangerListObservable;
    private Observer strangerListObserver;

    @Override
    protected int getContentLayoutId() {
        return R.layout.blocklist_fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = super.createView(inflater, container);

        emptyView = view.findViewById(R.id.blocklist_empty_view);

        // 初始化RecyclerView
        setupRecyclerView(view);
        // Runs after setupRecyclerView because the observers it registers call loadBlockList,
        // which writes into the adapter created there.
        initViews();

        // 加载黑名单数据
        loadBlockList();

        return view;
    }

    /**
     * 初始化RecyclerView
     */
    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.blocklist_list_listView);
        // The RecyclerView's own size does not depend on its content, so adapter updates can skip
        // resizing it.
        recyclerView.setHasFixedSize(true);

        // 添加ItemDecoration（分割线）
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContextOrNull(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(
                ContextCompat.getDrawable(getContextOrNull(), R.drawable.groupchat_groups_listview_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // 设置LayoutManager
        recyclerView.setLayoutManager(new LinearLayoutManager(getContextOrNull()));

        // 初始化Adapter
        adapter = new BlockListAdapter(getActivityOrNull(), position -> {
            // Only the position is passed on, and the user is looked up from the adapter's items
            // at click time.
            onItemSelected(position);
        });
        recyclerView.setAdapter(adapter);
    }

    private void onItemSelected(int position) {
        // The position indexes the items last set by showBlockList, which only ever holds
        // UserEntity objects, so the cast holds.
        UserEntity blackUser = (UserEntity) adapter.getItems().get(position);
        if (blackUser != null) {
            showConfirmPopup(blackUser);
        }
    }

    /**
     * Gets whichever popup view was clicked. The popup is dismissed in every case, and only the
     * confirm button's id goes on to unblock.
     */
    private void onPopupMenuClick(UserEntity user, View v) {
        popup.dismiss();
        if (v.getId() == R.id.menu_item_block_confirm_ok) {
            unblockUser(user);
        }
    }

    /**
     * Bottom sheet that asks the user to confirm an unblock. Its layout and pop layout ids are
     * handed to the base popup.
     */
    private class BlockConfirmPopup extends BottomSheetPopup {
        private Button titleButton;
        private Button okButton;
        private Button cancelButton;
        public BlockConfirmPopup(Activity context, View.OnClickListener clickListener) {
            super(context, clickListener,
                    R.layout.block_confirm_popmenu_dialog,
                    R.id.block_confirm_popmenu_dialog_pop_layout);
        }
        @Override
        protected void initContentViews(View view) {
            titleButton = view.findViewById(R.id.menu_item_block_confirm_title);
            okButton = view.findViewById(R.id.menu_item_block_confirm_ok);
            cancelButton = view.findViewById(R.id.menu_item_block_confirm_cancel);

            // The title is styled gray and the ok text red, but only when the layout provides
            // those buttons.
            if(titleButton != null){
                titleButton.setText(R.string.general_unblock_confirm_title);
                titleButton.setTextColor(getResources().getColor(R.color.gray_dark_for_title));
            }
            if(okButton != null){
                okButton.setTextColor(getResources().getColor(R.color.red_for_text));
            }

            cancelButton.setOnClickListener(getClickListener());
            okButton.setOnClickListener(confirmListener);
        }
    }

    /**
     * 加载黑名单数据
     */
    private void loadBlockList() {
        // 从多个缓存中收集黑名单用户
        List<UserEntity> blacklistItems = new ArrayList<>();
        // Uids already added. A user present in both caches is taken from the friend cache,
        // because that cache is scanned first. Entries with a null uid are skipped entirely.
        Set<String> processedIds = new HashSet<>();

        try {
            // 1. 首先从好友缓存中查找黑名单用户
            FriendCache friendCache = MyApplication.getInstance().getCoreManager().getFriendCache();
            if (friendCache != null) {
                ArrayListObservable friendList = friendCache.getFriendList(getActivityOrNull(), false);
                if (friendList != null && friendList.getItems() != null) {
                    for (UserEntity user : (List<UserEntity>) friendList.getItems()) {
                        // Only a block value of exactly 1 counts as blocked; any other value is
                        // left out.
                        if (user != null && user.getBlock() == 1) {
                            String uid = user.getUser_uid();
                            if (uid != null && !processedIds.contains(uid)) {
                                blacklistItems.add(user);
                                processedIds.add(uid);
                            }
                        }
                    }
                }
            }

            // 2. 从陌生人缓存中查找黑名单用户
            UserCache strangerCache = MyApplication.getInstance().getCoreManager().getStrangerCache();
            if (strangerCache != null) {
                ArrayListObservable strangerList = strangerCache.getUsers(getActivityOrNull(), false);

                // 如果陌生人缓存数据缺失，尝试异步刷新
                if (strangerList == null || strangerList.getItems() == null || strangerList.getItems().isEmpty()) {
                    Log.d(TAG, "陌生人列表为空，异步刷新陌生人列表");
                    strangerCache.syncFriends(getActivityOrNull());
                    // 先显示好友中的黑名单用户
                    showBlockList(blacklistItems);
                    // Returns before the stranger scan, because there is nothing in it to merge.
                    return;
                }

                if (strangerList.getItems() != null) {
                    for (UserEntity user : (List<UserEntity>) strangerList.getItems()) {
                        if (user != null && user.getBlock() == 1) {
                            String uid = user.getUser_uid();
                            if (uid != null && !processedIds.contains(uid)) {
                                blacklistItems.add(user);
                                processedIds.add(uid);
                            }
                        }
                    }
                }
            }

            // 3. 显示合并后的黑名单用户列表
            showBlockList(blacklistItems);

        } catch (Exception e) {
            // A failure is only logged, and the adapter keeps whatever it showed before.
            Log.e(TAG, "加载黑名单数据失败", e);
        }
    }

    private void unblockUser(UserEntity blackUser){
        // A non-empty uid is required; otherwise no task starts and the list is not reloaded.
        if (blackUser != null && blackUser.getUser_uid() != null && !blackUser.getUser_uid().isEmpty()) {
            // The task gets the uid and 0. The list is rebuilt from the caches right after, and
            // the cache observers rebuild it again when those lists notify.
            BlockUserTask blockUserTask = new BlockUserTask(getActivityOrNull(), blackUser.getUser_uid(), 0);
            blockUserTask.execute();
            // 更新UI
            loadBlockList();
        }
    }

    private void showConfirmPopup(UserEntity blackUser) {
        // Dismisses any earlier popup so that at most one confirmation is open at a time.
        if(popup != null){
            popup.dismiss();
        }
        // The lambda captures this user, so confirming acts on the row that was tapped even if the
        // list changes in the meantime.
        View.OnClickListener popListener = v -> onPopupMenuClick(blackUser, v);
        popup = new BlockConfirmPopup(getActivityOrNull(), popListener);
        // Anchored to the fragment's root view at the bottom center of the screen.
        popup.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 显示黑名单列表
     */
    private void showBlockList(List<UserEntity> items) {

        // 更新适配器数据
        adapter.setItems(items);
        // A full rebind is used because the merged list is rebuilt from scratch on every load.
        adapter.notifyDataSetChanged();

        boolean isListEmpty = items.isEmpty();
        // 显示/隐藏空视图 & RecyclerView
        emptyView.setVisibility(isListEmpty ? View.GONE : View.GONE); // 这里总是隐藏空视图
        recyclerView.setVisibility(View.VISIBLE);
        showContent();
    }

    /**
     * 初始化视图
     * 添加对好友和陌生人缓存的监听
     */
    @Override
    protected void initViews() {
        // 监听Friend缓存
        friendListObservable = MyApplication.getInstance().getCoreManager().getFriendCache()
                .getFriendList(getActivityOrNull(), false);
        // Assigned inline so that onDestroyView can remove this same observer instance.
        friendListObservable.addObserver(friendListObserver = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        Log.d(TAG, "好友列表数据变化，刷新黑名单列表");
                        loadBlockList();
                    }
                });

        // 监听Stranger缓存
        strangerListObservable = MyApplication.getInstance().getCoreManager().getStrangerCache()
                .getUsers(getActivityOrNull(), false);
        // Same pattern for the stranger list: the stored instance is what onDestroyView removes.
        strangerListObservable.addObserver(strangerListObserver = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        Log.d(TAG, "陌生人列表数据变化，刷新黑名单列表");
                        loadBlockList();
                    }
                });
    }

    @Override
    public void onResume() {
        // Rebuilds on every resume so that changes made while the screen was hidden show up.
        super.onResume();
        // 刷新黑名单数据，确保同步最新状态
        loadBlockList();
    }

    @Override
    public void onDestroyView() {
        // Observers are detached before super.onDestroyView, so later cache changes no longer
        // reach loadBlockList, which touches this fragment's views and adapter.
        if (friendListObservable != null) {
            friendListObservable.removeObserver(friendListObserver);
            friendListObservable = null;
        }
        if (strangerListObservable != null) {
            strangerListObservable.removeObserver(strangerListObserver);
            strangerListObservable = null;
        }
        super.onDestroyView();
    }

    /**
     * Adapter over the merged blocked users. It uses the base class's inflater, layoutRes and
     * items fields, with the row layout and click listener given here.
     */
    private class BlockListAdapter extends ARecyclerViewAdapter {
        public BlockListAdapter(Activity context, OnItemClickListener listener) {
            super(context, R.layout.blocklist_item, listener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // layoutRes is the blocklist_item layout passed to the base constructor.
            return new BlockViewHolder(inflater.inflate(layoutRes, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            BlockViewHolder holder = (BlockViewHolder) viewHolder;
            UserEntity user = (UserEntity) items.get(position);
            holder.nameView.setText(user.getNickNameWithRemark());
            holder.uidView.setText(user.getUser_uid());

            // 加载头像
            Glide.with(BlockListFragment.this).clear(holder.avatarView);

            // The pending Glide load for this recycled view was cleared just above, so an earlier
            // user's avatar cannot land here. A bitmap generated from the name's first letter and
            // the uid shows until the real avatar loads.
            Bitmap cbitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(user.getNickNameWithRemark()), user.getUser_uid());
            if (cbitmap != null) {
                holder.avatarView.setImageBitmap(cbitmap);
            }

            String avatarFileName = user.getUserAvatarFileName();
            // The remote avatar is requested only for a non-blank file name; otherwise the
            // generated bitmap stays.
            if (!StringUtils.isBlank(avatarFileName, true)) {
                AvatarLoader.loadCircleAvatarForFragment(BlockListFragment.this, user.getUser_uid(), avatarFileName, holder.avatarView, 100, R.drawable.default_avatar_yuan_100_3x, false, false);
            }
        }

        /**
         * Holds the avatar, name and uid views, looked up once per inflated row.
         */
        private class BlockViewHolder extends RecyclerView.ViewHolder {
            CircleImageView avatarView;
            TextView nameView;
            TextView uidView;

            BlockViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.blocklist_item_imageView);
                nameView = itemView.findViewById(R.id.blocklist_item_nameView);
                uidView = itemView.findViewById(R.id.blocklist_item_uidView);
            }
        }
    }
}
