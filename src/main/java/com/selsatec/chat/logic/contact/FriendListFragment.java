/*
 * Shows the friend list in a RecyclerView with three headers (friend requests, groups, block
 * list), one count footer, an optional letter index bar and a search bar. createView needs the two
 * activity-scoped view models set by initBeforeCreate, because addHeaders reads the unread count
 * and observeViewModels subscribes to both. LiveData updates replace the adapter's rows, refresh
 * the visible items, or rewrite header 0 with the unread count, and onResume and
 * setUserVisibleHint start reloads. For as long as the view exists it also registers a gift
 * observer on the app's message observable, and it drives a gift popup.
 */
package com.selsatec.chat.logic.contact;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.LetterIndexBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.FaceGroup;
import com.selsatec.chat.logic.contact.viewholder.foot.FriendCountItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.BlockListItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.FriendRequestItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.GroupItemViewHolder;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.contact.viewmodel.FriendsViewModel;
import com.selsatec.chat.logic.search.SearchMainActivity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BlacklistChecker;

import app.chat.forward.GiftReceivedObserver;

import java.util.List;
import java.util.Observer;

import friend.BaseFriendItem;
import friend.FooterItem;
import friend.FriendGroup;
import friend.FriendItemValue;

/**
 * 一维好友列表的DataLoadableFragment（包含列表、字母索引条和字母提示三部分）
 */
public class FriendListFragment extends DataLoadableFragment
		implements LetterIndexBar.OnLetterIndexSelectionListener, FriendListAdapter.ItemClickListener {
	//
	private static final String TAG = "FriendListFragment";// 日志tag

	private LetterIndexBar letterIndexBar;
	private TextView letterTextView;
	private LinearLayoutManager layoutManager;

	private RecyclerView recyclerView; // 一维列表view
	private FriendListAdapter adapter; // 一维列表的adapter
	private FriendsViewModel friendsViewModel;
	private FriendsReqViewModel friendsReqViewModel;

	/**
	 * May be set before any view exists; initViews applies it once the index bar has been found.
	 */
	private boolean showLetterIndex;// 标志：是否显示通讯录右侧的字母索引
	/**
	 * Stays null until showPopup creates it, and onDestroyView releases it.
	 */
	private FaceGroup popupWindow = null;  //礼物动画view
	private Observer giftReceivedObserver = null;  //礼物观察者
	private ViewGroup headerContainer;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for request code 1003 are passed to the popup, but only when one has been
		// created.
		if (requestCode == 1003){
			if (popupWindow != null){
				popupWindow.onRequestResult();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the observer that initViews registered, so the message observable no longer
		// points at this view's gift observer.
		MyApplication.getInstance().getCoreManager().getMessageObservable().setObserver(null);
		if (popupWindow != null){
			popupWindow.release();
		}
	}

	/*--------------- 公开方法 -----------------*/

	/**
	 * 是否在通讯录部分的列表右侧显示字母快速索引条。
	 */
	public FriendListFragment setShowLetterIndex(boolean show) {
		this.showLetterIndex = show;

		// Before the view exists the bar is null, so only the flag is stored here and initViews
		// applies it later.
		if (this.letterIndexBar != null) {
			this.letterIndexBar.setVisibility(show ? View.VISIBLE : View.GONE);
			this.letterIndexBar.setOnLetterIndexSelectionListener(this);
			this.letterIndexBar.invalidate();
		}

		return this;
	}

	/**
	 * 一级列表头部点击事件：1.好友请求，2.群组列表，3.黑名单
	 */
	@Override
	public void onHeaderClick(int position) {
		Log.i(TAG, "点击了头item，index=" + position+ "!!!!!!!");
		Intent intent;
		// These indexes follow the order addHeaders adds the headers; any other position does
		// nothing.
		if (position == 0){// 好友请求
			intent =  ActivityIntents.getFriendsReqListIntent(getActivity());
		}else if (position == 1){// 群组列表
			intent =  ActivityIntents.getGroupsIntent(getContext(), false);
		}else if (position == 2){// 黑名单
			intent =  ActivityIntents.getBlockListIntent(getActivity());
		}else {
			return;
		}
		startActivity(intent);
	}

	/**
	 * 一级列表好友item点击事件
	 */
	@Override
	public void onFriendClick(FriendItemValue friendEntity) {
		if (friendEntity!=null && friendEntity.getUser()!=null){
			String uid = friendEntity.getUser().getUser_uid();
			Intent intent;
			// A blacklisted friend opens the chat info screen, with an empty nickname when the
			// name is null or empty; any other friend opens the chat directly.
			if(BlacklistChecker.isBlacklisted(uid)){
				String userNickname = friendEntity.getUser().getNickname();
				String nickname = userNickname ==null || userNickname.isEmpty()? "":userNickname;
				intent =  ActivityIntents.getChatInfoIntent(getContext(), uid, nickname);
			}else {
				intent = ActivityIntents.getFriendChattingIntent(getContext(), uid);
			}
			startActivity(intent);
		}
	}

	/**
	 * 尾部点击事件，无操作
	 */
	@Override
	public void onFooterClick(int index) {

	}

	/*---------------好友数据监听、Adapter的尾部与头部方法--------------*/

	protected void addHeader(Class vhc, int layoutRes, BaseFriendItem item) {
		this.adapter.addHeader(vhc, layoutRes, item);
	}

	protected void addFooter(Class vhc, int layoutRes, FooterItem item) {
		this.adapter.addFooter(vhc, layoutRes, item);
	}

	protected FriendListAdapter createAdapter() {
		return new FriendListAdapter(this);
	}

	// 监听好友-全部数据
	private void observeViewModels() {
		// The observers are bound to the view's lifecycle, so they stop when the view is destroyed
		// and are added again when createView runs.
		this.friendsViewModel.getFriendListLiveData().observe(getViewLifecycleOwner(), list ->{
			this.onFriendsLoaded((List)list);
		});
		this.friendsViewModel.getChangeLiveData().observe(getViewLifecycleOwner(), data ->{
			this.onDataChanged(data);
		});

		// 监听好友请求红点的数据
		this.friendsReqViewModel.getUnreadLiveData().observe(getViewLifecycleOwner(), count ->{
			this.onUnreadCountChanged((Integer)count);
		});
	}

	private void initViews(View contentView) {
		this.recyclerView = contentView.findViewById(R.id.usersRecyclerView);
		this.letterIndexBar = contentView.findViewById(R.id.quickIndexBar);
		this.letterTextView = contentView.findViewById(R.id.indexLetterTextView);
		// createAdapter can be overridden. Headers and footers are added before setAdapter, so the
		// first layout already includes them.
		this.adapter = this.createAdapter();
		this.adapter.setListener(this);
		// Needs friendsReqViewModel to be set, because the first header is built from its current
		// unread count.
		this.addHeaders();
		this.addFooters();
		this.recyclerView.setAdapter(this.adapter);
		this.layoutManager = new LinearLayoutManager(this.getActivity());
		this.recyclerView.setLayoutManager(layoutManager);
		if (this.showLetterIndex) {// 显示通讯录右侧的一系列字母视图
			this.letterIndexBar.setVisibility(View.VISIBLE);
			this.letterIndexBar.setOnLetterIndexSelectionListener(this);
		} else {
			this.letterIndexBar.setVisibility(View.GONE);
		}

		this.giftReceivedObserver = new GiftReceivedObserver(getActivity()); //礼物观察者
		MyApplication.getInstance().getCoreManager().getMessageObservable().setObserver(this.giftReceivedObserver);

		// A popup exists here only if showPopup ran earlier in the fragment's life; it is set up
		// again for the new view.
		if (popupWindow != null) {
			popupWindow.init();
		}

		headerContainer = (ViewGroup) contentView.findViewById(R.id.header_container);
		// The search bar sits in header_container, outside the adapter, so it does not shift the
		// adapter's header indexes.
		View searchBarLayout = LayoutInflater.from(getActivity()).inflate(R.layout.search_bar_layout, null);
		searchBarLayout.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), SearchMainActivity.class);
			getActivity().startActivity(intent);
		});
		headerContainer.addView(searchBarLayout);
	}

	/**
	 * 处理好友-全部监听返回的数据，刷新通讯录
	 */
	private void onFriendsLoaded(List data) {
		// Shows the content area even when the list is null; in that case the adapter keeps its
		// previous rows.
		showContent();
		if(data !=null) {
			this.adapter.setData(data);
		}else {
			Log.w(TAG,"【TODO Fix】FriendListFragment.viewModel4Friends.getFriendsDataReloadLiveData()"
					+ ".observe()方法中收到的userInfos==null!");
		}
		Log.i(TAG,"@@@@【FriendListFragment】收到reload完成的postValue！");
	}

	// 处理好友-监听到的变更
	private void onDataChanged(Object object) {
		// Asks refreshVisibleItems to redraw the on-screen rows instead of replacing the data; the
		// changed object itself is not used.
		this.refreshVisibleItems(this.layoutManager, this.adapter);
		Log.i(TAG,"@@@@【FriendListFragment】收到dataChanged完成的postValue！");
	}

	// 处理红点-监听变更
	private void onUnreadCountChanged(Integer count) {
		// Header 0 is the friend-request entry. It is replaced with a FriendGroup that carries the
		// new count.
		this.adapter.updateHeader(0, new FriendGroup(count));
		this.adapter.notifyItemChanged(0);
		Log.i(TAG,"@@@@【FriendListFragment】收到unreadreqCount变动的postValue！");
	}

	/**
	 * 添加尾部数据
	 */
	public void addFooters(){
		addFooter(FriendCountItemViewHolder.class, R.layout.contact_item_footer, new FooterItem());
	}

	/**
	 * 添加头部数据
	 */
	public void addHeaders(){
		// The order here fixes the header positions that onHeaderClick and onUnreadCountChanged
		// depend on.
		addHeader(FriendRequestItemViewHolder.class, R.layout.contact_item_header_friendreq, new FriendGroup(friendsReqViewModel.getUnreadCount()));
		addHeader(GroupItemViewHolder.class, R.layout.contact_item_header_groups, new BaseFriendItem());
		addHeader(BlockListItemViewHolder.class, R.layout.contact_item_header_blocklist, new BaseFriendItem());
	}

	/**
	 * 展示礼物动画
	 */
	public void showPopup(){
		if (popupWindow == null){
			// The popup is created and set up only once; each later call just prepares it and
			// shows it at the bottom centre of this fragment's view.
			popupWindow = new FaceGroup(true,getActivity(), null);
			popupWindow.init();
		}
		popupWindow.prepareShow();
		popupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 隐藏字母提示并清除索引条的选中状态
	public void hideLetterHint() {
		this.letterTextView.setVisibility(View.GONE);
		this.letterIndexBar.clearSelection();
	}
	/*---------------字母索引条LetterIndexBar的回调--------------*/
	@Override
	public void onLetterSelected(String letter) {
		// The letter hint shows even when there are no rows to scroll to.
		this.letterTextView.setVisibility(View.VISIBLE);
		this.letterTextView.setText(letter);
		List list = this.adapter.getData();
		if(list == null || list.isEmpty()) {
			return;
		}
		if ("\u2191".equalsIgnoreCase(letter)) {
			this.layoutManager.scrollToPositionWithOffset(0, 0);
		}else if ("\u2606".equalsIgnoreCase(letter)) {
			this.layoutManager.scrollToPositionWithOffset(this.adapter.getHeaderCount(), 0);
		}else if ("#".equalsIgnoreCase(letter)) {// #号分区单独按相等查找
			for(int i = 0; i<list.size(); ++i) {
				FriendItemValue frd = (FriendItemValue) list.get(i);
				if(frd.getSectionLetter().equals("#")) {
					this.layoutManager.scrollToPositionWithOffset(this.adapter.getHeaderCount() + i, 0);
					break;
				}
			}
		}else {// 根据字母找出那个分区开始的位置
			for (int i = 0; i < list.size(); i++) {
				FriendItemValue frd = (FriendItemValue) list.get(i);
				// Scrolls to the first row whose section letter is at or after the chosen one. On
				// a list ordered by section, choosing C with sections A, B and D lands on the
				// first D row, and if no row matches nothing scrolls.
				if (frd.getSectionLetter().compareTo(letter) >= 0) {
					this.layoutManager.scrollToPositionWithOffset(i + this.adapter.getHeaderCount(), 0);
					break;
				}
			}
		}
	}

	// 字母索引选择结束时隐藏字母提示
	@Override
	public void onSelectionCleared() {
		letterTextView.setVisibility(View.GONE);
	}

	/*---------------DataLoadableFragment 的模板方法--------------*/
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View contentView = super.createView(inflater, container);
		// initViews must run before observeViewModels, because the observers write into the
		// adapter that initViews creates.
		initViews(contentView);// 数据初始化之前的准备
		observeViewModels();// 数据观察
		return contentView;
	}

	@Override
	public void initBeforeCreate() {
		// 列表ViewModel
		FragmentActivity parentActivity = this.getActivity();
		// Getting the models through the activity gives every fragment in the same activity the
		// same instances, and they outlive this fragment's view.
		this.friendsViewModel = ViewModelProviders.of(parentActivity)
				.get(FriendsViewModel.class);
		this.friendsReqViewModel = ViewModelProviders.of(parentActivity)
				.get(FriendsReqViewModel.class);
	}

	// setContentView资源id
	@Override
	protected int getContentLayoutId() {
		return R.layout.contact_list_fragment;
	}

	/*--------------- 数据刷新 -----------------*/
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG,"@@@@ AA-onResume已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "
				+ System.currentTimeMillis());
		// Reloads on every resume; the results come back through the LiveData observers set up in
		// observeViewModels.
		this.friendsViewModel.reloadFriendsData();// 加载好友数据
		this.friendsReqViewModel.reloadUnreadCountData();

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The adapter is only set in initViews, so this skips reloads asked for before the view
		// has been built.
		if(this.adapter != null && isVisibleToUser) {
			Log.i(TAG,"@@@@ AA-setUserVisibleHint已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "
					+ System.currentTimeMillis());
			this.friendsViewModel.reloadFriendsData();// view已显示时重新加载好友数据
			this.friendsReqViewModel.reloadUnreadCountData();
		}
	}

}
