/*
 * Shows the details screen for one conversation partner, identified by a uid and nickname read
 * from the launching intent. From this screen the user can chat, call, mute, pin, edit a remark,
 * set auto-clear, search or clear history, block and delete the friend. onInitData looks up the
 * views and loads the auto-clear label, and onAfterInit binds click handlers and a local broadcast
 * receiver. Each onResume redraws from cached data while FriendInfoFetchTask fetches the server
 * profile and redraws again on success. refreshUserInfoViews is the central step: it chooses
 * visible controls from friend-cache membership and the blacklist, and picks the name and avatar.
 * Popups feed shared fields such as clearForBoth, autoClearDays and blockPopup, and their confirm
 * handlers start tasks whose callbacks redraw the screen.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.model.AutoClearMessageData;
import com.selsatec.chat.logic.chat_root.model.DelFriendData;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.AutoClearSettingsTable;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BlacklistChecker;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import app.alarm.AlarmMessageDto;
import app.avatar.AvatarUtils;
import app.common.ActivityStack;
import app.common.AppUtils;
import app.chat.delete.DeleteMessageView;
import app.friend.FriendRequestDialog;
import app.chat.friend.BlockUserTask;
import app.chat.friend.DeleteFriendTask;
import app.chat.guest.GuestMessageSender;
import app.chat.forward.MessageSender;
import app.chat.search.MsgSummarySearchCategory;
import app.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * 对话详情
 */
public class ChatInfoActivity extends ActivityRoot implements DeleteMessageView.OnDeleteForMeListener,
        DeleteMessageView.OnDeleteForMeOtherListener,
        DeleteMessageView.OnDeleteForMeOtherCancelListener {
    private static String LOG_TAG = "ChatInfoActivity";

    // 从意图参数读取的基本信息
    String friendUid = null;                // 对方用户ID
    /**
     * Nickname from the intent; refreshUserInfoViews treats a null value, like a null friendUid,
     * as invalid data and finishes the activity. For cached friends the displayed name is replaced
     * by the cached nickname, but this field still feeds the dialogs, chat intents and call start.
     */
    private String friendNickname = null;   // 对方昵称/备注名

    /**
     * Set to 1 by the constructor; being final, it cannot change afterwards.
     */
    public final int sourceType;

    /**
     * Friend-cache entry for friendUid, reloaded on every refreshUserInfoViews and null when the
     * uid is not a cached friend. deleteFriend hands it to DeleteFriendTask, and the friend branch
     * of the redraw reads the remark and status from it.
     */
    private UserEntity userEntity;          // 好友关系实体
    /**
     * Avatar file name last chosen by refreshUserInfoViews; null or empty when only the generated
     * letter avatar is shown, in which case the avatar click does nothing. The moments profile
     * receives it as it stands.
     */
    private String avatarFileName;          // 头像文件名
    /**
     * Raised while refreshUserInfoViews sets the pin switch from stored state, so
     * onTopSwitchChanged ignores that change instead of writing the same pin state back to
     * AlarmsProvider.
     */
    private boolean suppressSwitchEvent;    // 临时抑制置顶会话事件

    /**
     * Current auto-clear menu; showAutoClearPopup dismisses the previous one before replacing it,
     * and onAutoClearOptionClick dismisses it on any choice.
     */
    private AutoClearMenu autoClearPopup;

    /**
     * Selected auto-clear period in days: 0 no clearing, 1, 7 or 30 a period, and -1 from the
     * constructor meaning not loaded yet. reloadAutoClearSetting returns early for non-friends, so
     * it can stay -1 for them, which is why showAutoClearPopup retries the load.
     */
    private int autoClearDays;

    /**
     * Chosen in the clear-history sheet: true asks onClearHistoryConfirmed to notify the other
     * party first and clear when the observer is called back; false clears straight away.
     */
    private boolean clearForBoth = false;

    private CircleImageView avatarView;
    private TextView userInfoView;
    private TextView idView;
    private TextView whatsUpView;
    private TextView remarkView;
    private ImageView copyButton;

    /**
     * Shown only for unblocked non-friends; every other branch of refreshUserInfoViews hides it.
     */
    private Button addFriendButton;

    // 置顶会话行
    private Button topSwitchRow;
    // 备注按钮
    private Button remarkButton;
    // 自动清除聊天记录按钮
    private Button autoClearButton;
    private Button momentsButton;
    // 搜索更多聊天记录按钮
    private Button searchHistoryButton;
    /**
     * Its text switches between the block and cancel-block strings in refreshUserInfoViews, while
     * onBlockClick decides by querying the blacklist itself at click time.
     */
    private Button blockButton;
    // 置顶会话开关
    private CheckBox topSwitch;

    private Button clearHistoryButton;

    // 清空聊天记录选项弹窗
    private Dialog bottomSheetDialog;

    /**
     * Visible for friends whether blocked or not; its click listener is set only when isFriend is
     * true during a redraw, and its view is the anchor of the delete popup.
     */
    private Button deleteFriendButton;

    // 按钮组布局
    private LinearLayout actionBtn1Layout;  // 发消息
    private LinearLayout actionBtn2Layout;
    private LinearLayout actionBtn3Layout;
    private LinearLayout actionBtn4Layout;  // 消息免打扰
    private LinearLayout actionBtn5Layout;
    private TextView autoClearLabelView;
    /**
     * Both stay non-null after the first registration; onDestroy uses them to unregister the
     * receiver.
     */
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver refreshReceiver;

    /**
     * Holds either the block or the unblock confirmation popup, since both show methods store into
     * this one field and dismiss whatever it held before.
     */
    private BottomSheetPopup blockPopup;
    private BottomSheetPopup deleteFriendPopup;  // 删除好友确认菜单
    /**
     * Long form of the auto-clear text built by updateAutoClearLabel, kept next to the short label
     * shown in autoClearLabelView.
     */
    private String autoClearText;
    private Button autoClearSettingView;
    /**
     * remarkFrame and momentsFrame wrap the remark and moments rows; refreshUserInfoViews and
     * updateFrameVisibility toggle each frame together with its button.
     */
    private FrameLayout remarkFrame;
    private FrameLayout momentsFrame;

    /**
     * Starts with no avatar, switch events enabled, no auto-clear menu and autoClearDays at -1, so
     * the first auto-clear popup reloads the stored setting before marking a choice.
     */
    public ChatInfoActivity() {
        sourceType = 1;
        avatarFileName = null;
        suppressSwitchEvent = false;
        autoClearPopup = null;
        autoClearDays = -1;
    }

    /**
     * Takes the uid from index 0 and the nickname from index 1 of the parsed list;
     * refreshUserInfoViews later rejects the screen if either is null.
     */
    @Override
    protected void initDataFromIntent() {
        // 从ActivityIntents读取用户UID和昵称
        ArrayList<String> data = ActivityIntents.parseChatInfoArgs(getIntent());
        friendUid = data.get(0);
        friendNickname = data.get(1);
    }

    /**
     * Looks up every view used later, so it must run before onAfterInit binds listeners and before
     * refreshUserInfoViews touches them. The auto-clear label is loaded last because
     * updateAutoClearLabel writes into autoClearLabelView, which has to be found first.
     */
    @Override
    protected void onInitData(Bundle bundle) {
        // 设定当前窗口要使用的titleBar
        this.titleBarId = R.id.sns_chat_info_activity_titleBar;
        // 设定当前窗口要使用的布局容器
        setContentView(R.layout.sns_chat_info_activity_new);

        avatarView = findViewById(R.id.main_more_settings_avatarView);
        userInfoView = findViewById(R.id.main_more_settings_currentUserInfoView);
        idView = findViewById(R.id.main_more_settings_kchatIdView);
        whatsUpView = findViewById(R.id.main_more_settings_whatsUp);
        copyButton = findViewById(R.id.copy_button);

        topSwitch = findViewById(R.id.sms_top_block_info_switch);

        // 按钮组初始化
        actionBtn1Layout = findViewById(R.id.action_btn1);
        actionBtn2Layout = findViewById(R.id.action_btn2);
        actionBtn3Layout = findViewById(R.id.action_btn3);
        actionBtn4Layout = findViewById(R.id.action_btn4);
        actionBtn5Layout =  findViewById(R.id.action_btn5);

        remarkFrame =findViewById(R.id.frame_remark);
        addFriendButton = findViewById(R.id.add_friend);

        // 初始化UI控件
        topSwitchRow = findViewById(R.id.main_more_settings_TokenBtn);

        remarkButton = findViewById(R.id.main_more_settings_seddBtn);
        autoClearButton = findViewById(R.id.main_more_settings_auto_clear);
        momentsFrame = findViewById(R.id.frame_moments);
        momentsButton = findViewById(R.id.main_more_settings_moments);

        searchHistoryButton = findViewById(R.id.main_more_settings_search_history);
        blockButton = findViewById(R.id.main_more_settings_block);
        clearHistoryButton = findViewById(R.id.main_more_settings_shareBtn);
        deleteFriendButton = findViewById(R.id.main_more_settings_language);
        remarkView = findViewById(R.id.sms_block_info12);
        autoClearLabelView = findViewById(R.id.sms_block_info_auto_clear);

        // Empty window title; the partner's name appears in userInfoView instead.
        setTitle("");
        reloadAutoClearSetting();
    }

    /**
     * Wires handlers to views found in onInitData. The pin row and switch are null-checked here
     * and wherever else they are used, while the other views are dereferenced directly and must
     * exist in the layout.
     */
    @Override
    protected void onAfterInit() {
        // 注册好友刷新广播接收器
        registerFriendRefreshReceiver();
        // 头像点击，查看头像大图
        avatarView.setOnClickListener(this::onAvatarClick);
        // 添加好友
        addFriendButton.setOnClickListener(this::onAddFriendClick);
        //复制id
        copyButton.setOnClickListener(this::onCopyIdClick);

        if (topSwitchRow != null) {
            topSwitchRow.setOnClickListener(this::onTopSwitchRowClick);
        }
        if (topSwitch != null) {
            // Row clicks and direct taps both end here, because the row handler only toggles the
            // switch.
            topSwitch.setOnCheckedChangeListener(this::onTopSwitchChanged);
        }

        // 清空聊天记录选项
        clearHistoryButton.setOnClickListener(this::onClearHistoryClick);
        // 自动清除
        autoClearButton.setOnClickListener(this::onAutoClearClick);
        momentsButton.setOnClickListener(this::onMomentsClick);
        searchHistoryButton.setOnClickListener(this::onSearchHistoryClick);
        //屏蔽联系人
        blockButton.setOnClickListener(this::onBlockClick);

        // 底部按钮组绑定
        bindActionListeners();
    }

    // 注册好友信息刷新广播接收器
    private void registerFriendRefreshReceiver() {
        // 如果已经有旧的接收器，先注销
        if (refreshReceiver != null && broadcastManager != null) {
            // Unregistering first keeps a second call from leaving two receivers, which would
            // reload the setting twice per broadcast; a failure is logged and registration
            // continues.
            try {
                broadcastManager.unregisterReceiver(refreshReceiver);
            } catch (Exception e) {
                android.util.Log.w(LOG_TAG, "注销旧广播接收器失败", e);
            }
        }

        // 创建新的广播管理器和接收器
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Reacts only to the refresh action and only when the KEY_FRIEND_ID extra equals
        // friendUid; broadcasts for other friends or without an id are ignored. A match rereads
        // the auto-clear period from the database and updates the label.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.selsatec.chat.ACTION_REFRESH_FRIEND_INFO".equals(intent.getAction())) {
                    String friendId = intent.getStringExtra("KEY_FRIEND_ID");
                    // 如果是当前好友的信息更新，重新加载自动清除时间
                    if (friendUid != null && friendUid.equals(friendId)) {
                        reloadAutoClearSetting();
                    }
                }
            }
        };

        // 注册接收器，监听好友信息刷新广播
        IntentFilter filter = new IntentFilter();
        // The filter holds the same single action the receiver checks, so the comparison inside
        // onReceive is a second guard.
        filter.addAction("com.selsatec.chat.ACTION_REFRESH_FRIEND_INFO");
        broadcastManager.registerReceiver(refreshReceiver, filter);
    }

    /**
     * 判断是否是好友
     */
    final boolean isFriend() {
        try {
            // Friendship means presence in the friend cache and nothing else. Any exception,
            // including a missing cache, counts as not a friend, which hides the friend-only
            // controls and switches chat type to 8 everywhere.
            FriendCache friendCache = getCoreManager().getFriendCache();
            return friendCache.hasCachedFriend(this.friendUid);
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, e);
            return false;
        }
    }

    /**
     * Opens the moments profile only when the uid is non-empty, AppUtils.isSuccessCode is false
     * for it, it is a cached friend and not blacklisted; otherwise the click does nothing. The
     * name passed is the one currently shown in userInfoView, falling back to the intent nickname.
     */
    private void openMomentsProfile() {
        if (!TextUtils.isEmpty(friendUid) && !com.selsatec.chat.utils.AppUtils.isSuccessCode(friendUid)
                && isFriend() && !BlacklistChecker.isBlacklisted(friendUid)) {
            String userName = this.userInfoView != null ? userInfoView.getText().toString() : friendNickname;
            startActivity(ActivityIntents.getMomentsUserProfileIntent(getActivityContext(), friendUid, userName, this.avatarFileName));
        }
    }

    /**
     * Builds a search DTO holding only chat type and conversation id and opens the detail search
     * screen with it; this screen always passes type 0 with the partner uid.
     */
    public static void openChatHistorySearch(Context ctx, int chatType, String dataId) {
        MsgSummaryContentDTO dto = new MsgSummaryContentDTO();
        dto.setChatType(chatType);
        dto.setDataId(dataId);
        ctx.startActivity(MsgSummarySearchCategory.buildDetailIntent(ctx, null, dto));
    }

    /**
     * Shows or hides the moments frame and its button together; each is null-checked, so a layout
     * missing either one only skips that view.
     */
    private void updateFrameVisibility(boolean shouldShow) {
        int visibility = shouldShow ? View.VISIBLE : View.GONE;

        // 更新FrameLayout的显示状态
        if (momentsFrame != null) {
            momentsFrame.setVisibility(visibility);
        }

        // 同时更新包含的按钮显示状态
        if (momentsButton != null) {
            momentsButton.setVisibility(visibility);
        }
    }

    /**
     * 绑定底部按钮组的点击事件
     */
    private void bindActionListeners() {
        // Four action layouts are bound; actionBtn5Layout gets no listener and
        // refreshUserInfoViews always hides it, though its view still serves as the anchor of
        // several popups.
        actionBtn1Layout.setOnClickListener(this::onChatClick);
        actionBtn2Layout.setOnClickListener(this::onVideoCallClick);
        actionBtn3Layout.setOnClickListener(this::onVoiceCallClick);
        actionBtn4Layout.setOnClickListener(this::onMuteClick);
    }

    /**
     * 按钮1：进入聊天界面（好友或临时聊天）
     */
    private void onChatClick(View v) {
        // The self-check rejects the signed-in user's own uid with a toast; friends are not
        // refused, so friends open the friend chat and everyone else the temporary chat.
        if (!checkChatAllowed(true, false)) {
            return;
        }
        Intent intent = isFriend() ?
                ActivityIntents.getFriendChattingIntent(getActivityContext(), friendUid) :
                ActivityIntents.getTempChattingIntent(getActivityContext(), friendUid, friendNickname);
        startActivity(intent);
    }

    /**
     * 按钮2：仅好友可用
     */
    private void onVideoCallClick(View v) {
        // After the self-check the video call starts only for cached friends; for others the click
        // does nothing, and refreshUserInfoViews hides this button for them.
        if (!checkChatAllowed(true, false)) {
            return;
        }
        if (isFriend()) {
            FriendChattingActivity.startVideoCall(this, friendUid, friendNickname);
        }
    }

    /**
     * 按钮3：仅好友可用
     */
    private void onVoiceCallClick(View v) {
        // Same gating as the video call; the voice call takes only the uid, not the nickname.
        if (!checkChatAllowed(true, false)) {
            return;
        }
        if (isFriend()) {
            FriendChattingActivity.startAudioCall(this, friendUid);
        }
    }

    /**
     * 按钮4：消息免打扰
     */
    private void onMuteClick(View v) {
        toggleMute();
    }

    /**
     * 头像点击，查看头像大图
     */
    private void onAvatarClick(View v) {
        // A uid for which AppUtils.isSuccessCode is true gets a warning toast instead of the
        // viewer; with no avatar file name, as when only the letter avatar is shown, the click is
        // ignored.
        if (com.selsatec.chat.utils.AppUtils.isSuccessCode(friendUid)) {
            WidgetUtils.showToast(getActivityContext(), "系统账号，没有头像可看哦！", ToastType.WARN);
            return;
        }
        if (TextUtils.isEmpty(this.avatarFileName)) {
            return;
        }
        AvatarUtils.showAvatarImage(getActivityContext(), friendUid, this.avatarFileName, null);
    }

    /**
     * 添加好友
     */
    private void onAddFriendClick(View v) {
        // The friend limit is the signed-in user's maxFriend string parsed as an int, or "1" when
        // no user is signed in; a stored "500", for example, passes 500 to the request dialog.
        UserEntity loginUser = getCoreManager().getLoginUser();
        int maxFriend = StringUtils.parseInt(loginUser == null ? "1" : loginUser.getMaxFriend());
        FriendRequestDialog.showRequestDialog(this, friendUid, friendNickname, maxFriend);
    }

    /**
     * 检查是否是自己，以及是否已是好友
     */
    private boolean checkChatAllowed(boolean checkSelf, boolean refuseFriend) {

        //不能对自己操作
        if (checkSelf && this.friendUid.equals(getCurrentUser() != null ? getCurrentUser().getUser_uid() : null)) {
            // Reached when checkSelf is set and friendUid equals the signed-in uid; with no
            // signed-in user the comparison is against null, equals returns false and the call is
            // allowed.
            WidgetUtils.showToast(getActivityContext(), getStringById(R.string.sns_friend_info_form_tempchat_self_tip), ToastType.WARN);
            return false;
        }

        //禁止跟好友临时通话
        if (refuseFriend && isFriend()) {
            // Applies only when refuseFriend is set; every caller in this class passes false, so
            // friends pass this check.
            WidgetUtils.showToast(getActivityContext(), AppUtils.getFormattedString(this, R.string.sns_friend_info_form_tempchat_hasadd_tip, friendNickname), ToastType.WARN);
            return false;
        }

        return true;
    }

    /**
     * 清空聊天记录选项弹窗
     */
    private void onClearHistoryClick(View v) {
        // Opened with position 0, no message and empty table name and id; the sheet calls back
        // onDeleteForMe, onDeleteForMeOther or onDeleteForMeOtherCancel on this activity, and each
        // of those dismisses bottomSheetDialog.
        DeleteMessageView deleteView = new DeleteMessageView(this, 0, null, "", "");
        deleteView.setOnDeleteForMeClickListener(this);
        deleteView.setOnDeleteForMeOtherClickListener(this);
        deleteView.setOnDeleteForMeOtherCancelClickListener(this);
        // A new dialog replaces the field on every click, so the callbacks always dismiss the
        // sheet opened last.
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(deleteView);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.show();
    }

    /**
     * 按钮5：自动清除
     */
    private void onAutoClearClick(View v) {
        showAutoClearPopup();
    }

    private void onMomentsClick(View v) {
        openMomentsProfile();
    }

    /**
     * 搜索聊天记录按钮
     */
    private void onSearchHistoryClick(View v) {
        openChatHistorySearch(getActivityContext(), 0, friendUid);
    }

    /**
     * 屏蔽按钮
     */
    private void onBlockClick(View v) {
        // The popup is chosen from the blacklist state at click time, not from the button text.
        if (BlacklistChecker.isBlacklisted(friendUid)) {
            showUnblockPopup();
        } else {
            showBlockPopup();
        }
    }

    /**
     * 备注按钮
     */
    private void onRemarkClick(View v) {
        // Sent with request code 1; onActivityResult acts only on 1016, so this result is only
        // logged, and the new remark appears through the redraw in onResume when the editor
        // closes.
        Intent intent = ActivityIntents.getFriendRemarkEditIntent(getActivityContext(), friendUid);
        startActivityForResult(intent, 1);
    }

    /**
     * 删除该好友按钮
     */
    private void onDeleteFriendClick(View v) {
        showDeleteFriendPopup();
    }

    /**
     * 显示自动清除聊天记录的菜单
     */
    private void showAutoClearPopup() {
        // Any open menu is dismissed first so only one is shown; while autoClearDays is still -1
        // the stored setting is loaded so the menu can mark the current choice.
        if (autoClearPopup != null) {
            autoClearPopup.dismiss();
        }
        if(autoClearDays == -1) {
            reloadAutoClearSetting();
        }

        // The third argument is 0, but the marker inside the menu is taken from the activity's
        // autoClearDays field, which bindViews reads directly.
        autoClearPopup = new AutoClearMenu(this, this::onAutoClearOptionClick, 0);

        // The anchor view supplies the window; the gravity places the menu at the bottom centre
        // with no offset.
        View anchor = this.findViewById(R.id.action_btn5);
        autoClearPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Bottom menu with one-day, one-week, one-month, no-clear and cancel buttons; the four choices
     * share the confirm listener given to the constructor, and cancel only dismisses.
     */
    private class AutoClearMenu extends BottomSheetPopup {
        public AutoClearMenu(Activity context, View.OnClickListener itemsOnClick, int autoClearDays) {
            super(context, itemsOnClick, R.layout.auto_delete_popmenu_dialog, R.id.auto_delete_popmenu_dialog_pop_layout);
        }

        private Button oneDayButton;
        private Button oneWeekButton;
        private Button oneMonthButton;
        private Button noClearButton;
        private Button cancelButton;


        /**
         * Appends the "set" suffix to the button whose period equals autoClearDays; 7, for
         * example, turns the one-week label into that label plus the suffix, while -1 or any other
         * value marks nothing.
         */
        @Override
        protected void bindViews(View popView) {
            oneDayButton = popView.findViewById(R.id.auto_clear_history_one_day);
            oneWeekButton =popView.findViewById(R.id.auto_clear_history_one_week);
            oneMonthButton =popView.findViewById(R.id.auto_clear_history_one_month);
            noClearButton =popView.findViewById(R.id.auto_clear_history_no);
            cancelButton =popView.findViewById(R.id.auto_clear_history_cancel);
            // 在当前已选中的选项后追加标记
            if(autoClearDays >= 0) {
                String suffix = " " + getString(R.string.auto_clear_history_set);
                if (autoClearDays == 1) {
                    oneDayButton.setText(getString(R.string.auto_clear_history_one_day) + suffix);
                } else if (autoClearDays == 7) {
                    oneWeekButton.setText(getString(R.string.auto_clear_history_one_week) + suffix);
                } else if (autoClearDays == 30) {
                    oneMonthButton.setText(getString(R.string.auto_clear_history_one_month) + suffix);
                } else if (autoClearDays == 0) {
                    noClearButton.setText(getString(R.string.auto_clear_history_no) + suffix);
                }
            }

            cancelButton.setOnClickListener(this.getDismissListener());
            oneDayButton.setOnClickListener(this.confirmListener);
            oneWeekButton.setOnClickListener(this.confirmListener);
            oneMonthButton.setOnClickListener(this.confirmListener);
            noClearButton.setOnClickListener(this.confirmListener);
        }
    }

    /**
     * 自动清除选项点击
     */
    private void onAutoClearOptionClick(View v) {
        // Dismissed first, so every path, including an unknown id, closes the menu.
        autoClearPopup.dismiss();

        // Maps the tapped id to days: no-clear 0, one day 1, one week 7, one month 30; any other
        // id returns without saving.
        int days = 0;
        if(v.getId() == R.id.auto_clear_history_no) {
            //设置不清除
        } else  if(v.getId() == R.id.auto_clear_history_one_day) {
            //设置1天
            days = 1;
        } else  if(v.getId() == R.id.auto_clear_history_one_week) {
            //设置7天
            days = 7;
        } else{
            if(v.getId() != R.id.auto_clear_history_one_month) {
                return;
            }
            //设置30天
            days = 30;
        }
        saveAutoClearSetting(days);
    }


    /**
     * 显示屏蔽联系人的菜单
     */
    private void showBlockPopup() {
        // Anchored like the auto-clear menu; only onBlockConfirmClick receives its clicks.
        if (blockPopup != null) {
            blockPopup.dismiss();
        }

        blockPopup = new BlockConfirmPopup(this, this::onBlockConfirmClick);
        View anchor = this.findViewById(R.id.action_btn5);
        blockPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 显示删除好友的菜单
     */
    private void showDeleteFriendPopup() {
        // Anchored to the delete-friend button's view rather than the fifth action layout.
        if (deleteFriendPopup != null) {
            deleteFriendPopup.dismiss();
        }

        deleteFriendPopup = new DeleteFriendPopup(this, this::onDeleteFriendConfirmClick);
        View anchor = this.findViewById(R.id.main_more_settings_language);
        deleteFriendPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 显示解除屏蔽联系人的菜单
     */
    private void showUnblockPopup() {
        // Shares blockPopup with showBlockPopup, so opening one dismisses the other.
        if (blockPopup != null) {
            blockPopup.dismiss();
        }

        blockPopup = new UnblockConfirmPopup(this, this::onUnblockConfirmClick);
        View anchor = this.findViewById(R.id.action_btn5);
        blockPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 屏蔽确认按钮点击
     */
    private void onBlockConfirmClick(View v) {
        // The popup wires only its ok button to this listener; the id check still limits blocking
        // to that button.
        blockPopup.dismiss();

        if (v.getId() == R.id.menu_item_block_confirm_ok) {
            blockFriend();
        }
    }

    /**
     * 删除好友确认按钮点击
     */
    private void onDeleteFriendConfirmClick(View v) {
        // A second confirmation dialog follows, naming the friend through MessageFormat; only its
        // positive button reaches deleteFriend, and "no" simply closes it.
        deleteFriendPopup.dismiss();

        if (v.getId() == R.id.delete_friend_confirm_ok) {
            new AlertDialogs.AlertDialogBuilder(getActivityContext())
                    .setTitle(R.string.roster_list_delete_title)
                    .setMessage(MessageFormat.format(getStringById(R.string.roster_list_delete_confirm_message), friendNickname))
                    .setPositiveButton(R.string.general_yes, (dialog, which) -> {
                        deleteFriend(dialog, which);
                    })
                    .setNegativeButton(R.string.general_no, null)
                    .show();
        }
    }

    /**
     * 任务：将好友置入黑名单
     */
    private void blockFriend() {
        // A null or empty uid stops here with a toast, before any task is created.
        if(friendUid == null || friendUid.isEmpty()) {
            WidgetUtils.showToast(getActivityContext(), "用户ID为空，无法拉黑", ToastType.WARN);
            return;
        }
        // Action 1 blocks; onBlockSucceeded is the callback handed to the task.
        new BlockUserTask(getActivityContext(), friendUid, 1, this::onBlockSucceeded).execute();//1拉黑
    }

    /**
     * Runs after the user confirms: DeleteFriendTask gets the cache entry loaded by the last
     * redraw, and a delete-friend message stamped with the current time in milliseconds is sent to
     * the partner.
     */
    private void deleteFriend(DialogInterface dialog, int which) {
        //同步删除操作
        new DeleteFriendTask(getActivityContext()).execute(this.userEntity);
        long ts_line = System.currentTimeMillis();
        DelFriendData data = new DelFriendData(friendUid, ts_line);
        MessageSender.sendDelFriend(this, friendUid, data, null);
    }

    /**
     * 仅清除自己的聊天记录
     */
    @Override
    public void onDeleteForMe(View v, int pos, Message message, String dataTableName, String dataId) {
        // Local-only clearing; the confirm dialog opens before the sheet closes, both on the same
        // click.
        clearForBoth = false;
        showClearHistoryDialog();
        //关闭清空聊天记录弹窗
        bottomSheetDialog.dismiss();
    }

    /**
     * 解除屏蔽好友确认按钮点击
     */
    private void onUnblockConfirmClick(View v) {
        // The unblock popup reuses the block layout, so its ok button carries the same id as in
        // the block popup.
        blockPopup.dismiss();

        if (v.getId() == R.id.menu_item_block_confirm_ok) {
            unblockFriend();
        }
    }

    /**
     * 任务：将好友移出黑名单
     */
    private void unblockFriend() {
        // Same empty-uid guard as blockFriend.
        if(friendUid == null || friendUid.isEmpty()) {
            WidgetUtils.showToast(getActivityContext(), "用户ID为空，无法取消拉黑", ToastType.WARN);
            return;
        }
        // Action 0 removes the uid from the blacklist; unlike blocking, the success callback does
        // not close any chat pages.
        new BlockUserTask(getActivityContext(), friendUid, 0, this::onUnblockSucceeded).execute();//0解除拉黑
    }

    /**
     * Two-button confirmation with a title row; title and ok colours are set only when those views
     * exist, but cancel and ok get their listeners unconditionally.
     */
    private class DeleteFriendPopup extends BottomSheetPopup {
        public DeleteFriendPopup(Activity context, View.OnClickListener itemsOnClick) {
            super(context, itemsOnClick, R.layout.delete_friend_confirm_popmenu_dialog, R.id.delete_friend_confirm_popmenu_dialog_pop_layout);
        }

        private Button titleButton;
        private Button okButton;
        private Button cancelButton;

        @Override
        protected void bindViews(View popView) {
            titleButton = popView.findViewById(R.id.delete_friend_confirm_title);
            okButton = popView.findViewById(R.id.delete_friend_confirm_ok);
            cancelButton = popView.findViewById(R.id.delete_friend_confirm_cancel);

            if (titleButton != null)
                titleButton.setTextColor(getResources().getColor(R.color.gray_dark_for_title));
            if (okButton != null)
                okButton.setTextColor(getResources().getColor(R.color.red_for_text));

            cancelButton.setOnClickListener(this.getDismissListener());
            okButton.setOnClickListener(this.confirmListener);
        }
    }

    /**
     * Differs from UnblockConfirmPopup only in its title text; both inflate the same layout and
     * ids.
     */
    private class BlockConfirmPopup extends BottomSheetPopup {
        public BlockConfirmPopup(Activity context, View.OnClickListener itemsOnClick) {
            super(context, itemsOnClick, R.layout.block_confirm_popmenu_dialog, R.id.block_confirm_popmenu_dialog_pop_layout);
        }

        private Button titleButton;
        private Button okButton;
        private Button cancelButton;

        /**
         * 绑定视图组件
         */
        @Override
        protected void bindViews(View popView) {
            titleButton = popView.findViewById(R.id.menu_item_block_confirm_title);
            okButton = popView.findViewById(R.id.menu_item_block_confirm_ok);
            cancelButton = popView.findViewById(R.id.menu_item_block_confirm_cancel);

            if (titleButton != null) {
                titleButton.setText(R.string.general_block_confirm);
                titleButton.setTextColor(getResources().getColor(R.color.gray_dark_for_title));
            }
            if (okButton != null)
                okButton.setTextColor(getResources().getColor(R.color.red_for_text));

            cancelButton.setOnClickListener(this.getDismissListener());
            okButton.setOnClickListener(this.confirmListener);
        }
    }

    /**
     * Same as BlockConfirmPopup but titled with the unblock confirmation string.
     */
    private class UnblockConfirmPopup extends BottomSheetPopup {
        public UnblockConfirmPopup(Activity context, View.OnClickListener itemsOnClick) {
            super(context, itemsOnClick, R.layout.block_confirm_popmenu_dialog, R.id.block_confirm_popmenu_dialog_pop_layout);
        }

        private Button titleButton;
        private Button okButton;
        private Button cancelButton;

        /**
         * 绑定视图组件
         */
        @Override
        protected void bindViews(View popView) {
            titleButton = popView.findViewById(R.id.menu_item_block_confirm_title);
            okButton = popView.findViewById(R.id.menu_item_block_confirm_ok);
            cancelButton = popView.findViewById(R.id.menu_item_block_confirm_cancel);

            if (titleButton != null) {
                titleButton.setText(R.string.general_unblock_confirm);
                titleButton.setTextColor(getResources().getColor(R.color.gray_dark_for_title));
            }
            if (okButton != null)
                okButton.setTextColor(getResources().getColor(R.color.red_for_text));

            cancelButton.setOnClickListener(this.getDismissListener());
            okButton.setOnClickListener(this.confirmListener);
        }
    }

    /**
     * 保存自动清除聊天记录设置
     */
    //修改自动清空时间
    private void saveAutoClearSetting(int time_range) {
        // The period starts at WidgetUtils.startTime and ends where calcEndTime puts it for the
        // chosen days; the saved row also holds the signed-in uid, the partner uid and the chat
        // kind.
        long start_time = WidgetUtils.startTime;
        final String master_id = MyApplication.getInstance().getCoreManager().getLoginUser().getUser_uid();

        AutoClearSettingsTable settingsTable = AutoClearSettingsTable.getInstance(this);
        long end_time = WidgetUtils.calcEndTime(start_time, time_range);
        //非好友时记为1
        boolean is_chat_room = !this.isFriend();
        // Database failures are only logged; the server sync and label update below still run, and
        // the table is closed in every case.
        try {
            settingsTable.openDatabase();
            long result = settingsTable.saveSetting(master_id, friendUid, is_chat_room? 1:0, time_range, start_time, end_time);
            Log.d(LOG_TAG, "保存自动清空设置成功，rowId=" + result + ", chatType=" + (is_chat_room? 1:0) + ", days=" + time_range);
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveAutoClearSetting 数据库操作失败", e);
        } finally {
            try {
                if (settingsTable != null) {
                    settingsTable.close();
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "关闭数据库连接失败", e);
            }
        }

        // 异步调用服务器接口同步自动销毁时间
        // 关闭时传36500，否则为实际天数
        final int serverTimeRange = time_range == 0 ? 36500 : time_range;

        // Runs on AsyncTask's background executor so the UI thread is not blocked, and the outcome
        // is only logged. Choosing no clearing, for example, stores 0 locally but sends 36500 to
        // the server, while 7 is sent as 7.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DataFromServer dataFromServer = HttpRestHelper.setAutoClearTime(master_id, friendUid, serverTimeRange);
                    if (dataFromServer != null && dataFromServer.isSuccess()) {
                        Log.d(LOG_TAG, "✅ 自动销毁时间已同步到服务器: " + serverTimeRange + "天");
                    } else {
                        Log.w(LOG_TAG, "⚠️ 自动销毁时间同步到服务器失败");
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "❌ 调用自动销毁时间接口失败", e);
                }
            }
        });

        // The notice uses the signed-in nickname: 7 days gives Change the auto clear message time
        // to "7" days by "name", while 0 switches to the disabled wording.
        String userName = MyApplication.getInstance().getCoreManager().getLoginUser().getNickname();
        String notice = "Change the auto clear message time to " + "\"" + time_range + "\"" + " days by " + "\"" + userName + "\"";
        if(time_range == 0) {
            notice = "\"" + userName + "\"" + " disabled the auto clear message time";
        }
        AutoClearMessageData timeData = new AutoClearMessageData(time_range, notice);
        // Label and autoClearDays change at once, without waiting for the server reply.
        this.updateAutoClearLabel(time_range);
    }

    /**
     * 复制按钮
     */
    private void onCopyIdClick(View v) {
        // Copies the raw uid as plain text and confirms with a long toast; an empty uid does
        // nothing.
        if (TextUtils.isEmpty(friendUid)) return;
        ClipData clipData;
        String value = friendUid;
        clipData = ClipData.newPlainText("text", value);
        ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clipData);
        ToastUtil.toastLongMessage(getString(R.string.abstract_chat_message_copy_sucess));
    }

    /**
     * 置顶会话 - 行点击事件（点击行整体也可以切换）
     */
    private void onTopSwitchRowClick(View v) {
        // Toggling fires onTopSwitchChanged, so row clicks and direct taps share one path.
        if (topSwitch == null) return;
        topSwitch.toggle();
    }

    /**
     * 置顶会话 - 开关状态变化
     */
    private void onTopSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips changes made during a redraw; user changes pin or unpin with type 4 for cached
        // friends and 8 otherwise, using the name currently shown.
        if (suppressSwitchEvent) return;
        int chatType = this.isFriend() ? 4 : 8;
        AlarmsProvider.setAlwaysTopNow(getActivityContext(), isChecked, chatType, friendUid, userInfoView.getText().toString());
    }

    private void onBlockSucceeded() {
        // Closes an open chat page with this uid first, then shows the toast and redraws, which
        // now shows the cancel-block text.
        this.closeChatPages();
        WidgetUtils.showToast(getActivityContext(), getString(R.string.general_account_blocked), ToastType.OK);
        // 刷新界面显示
        this.refreshUserInfoViews();
    }

    private void onUnblockSucceeded() {
        // No chat pages are touched; the redraw restores the controls for a friend or non-friend.
        WidgetUtils.showToast(getActivityContext(), getString(R.string.general_account_unblocked), ToastType.OK);
        // 刷新界面显示
        this.refreshUserInfoViews();
    }

    /**
     * 切换消息免打扰
     */
    private void toggleMute() {
        // Writes the inverse of the stored flag and passes the value read before the change to
        // updateMuteButton, the same convention refreshUserInfoViews follows when it passes the
        // negated stored flag.
        boolean muted = LoginInfoStore.isMuted(this, friendUid);
        LoginInfoStore.setMuted(this, !muted, friendUid);
        updateMuteButton(muted);
    }

    /**
     * true shows the no-mute icon with the close-mute text, false the mute icon and mute text;
     * both views are looked up inside actionBtn4Layout on each call.
     */
    private void updateMuteButton(boolean isMuted) {
        ImageView  muteIcon = actionBtn4Layout.findViewById(R.id.action_btn4_icon);
        TextView muteText = actionBtn4Layout.findViewById(R.id.action_btn4_text);
        if(isMuted) {
            muteIcon.setImageResource(R.drawable.icon_mute_no_button);
            muteText.setText(R.string.close_mute_text);
        } else {
            muteIcon.setImageResource(R.drawable.icon_mute_button);
            muteText.setText(R.string.mute_text);
        }
    }

    private void updateAutoClearLabel(int days) {
        // Stores the period first so the next menu marks it. 0, 1, 7 and 30 have their own labels
        // and any other value falls back to the generic auto-clear title; 14, for example, would
        // show only that title.
        autoClearDays = days;
        String dayText;
        if(days == 0) {
            dayText = getString(R.string.auto_clear_history_no);
        } else if(days == 1) {
            dayText = getString(R.string.auto_clear_history_one_day);
        } else if(days == 7) {
            dayText = getString(R.string.auto_clear_history_one_week);
        } else if(days == 30) {
            dayText = getString(R.string.auto_clear_history_one_month);
        } else {
            dayText = getString(R.string.auto_clear_history);
        }
        // The long form goes to autoClearText and to autoClearSettingView when that view is set;
        // the short dayText goes into the label beside the button.
        String autoClearText = this.getString(R.string.auto_clear_history) + ": " + dayText;
        this.autoClearText = autoClearText ;
        if(this.autoClearButton!= null && autoClearLabelView!= null) {
            autoClearLabelView.setText(dayText);
        }
        if(this.autoClearSettingView!= null) {
            autoClearSettingView.setText(autoClearText);
        }
    }

    /**
     * 从数据库读取自动清除设置并更新显示
     */
    public void reloadAutoClearSetting() {
        // Non-friends return without reading, leaving autoClearDays and the label unchanged.
        if (!isFriend()) {
            return;
        }
        String user_uid = MyApplication.getInstance().getCoreManager().getLoginUser().getUser_uid();
        AutoClearSettingsTable settingsTable = AutoClearSettingsTable.getInstance(this);
        Cursor cursor = null;
        try {
            settingsTable.openDatabase();
            // No cursor or no row shows 0, the no-clear label, and so does any database error
            // below.
            cursor = settingsTable.queryLatestSetting(user_uid, friendUid);
            updateAutoClearLabel(cursor != null && cursor.moveToFirst()
                    ? cursor.getInt(cursor.getColumnIndexOrThrow("time_range")) : 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "loadLatestAutoClearSetting: 加载设置失败", e);
            updateAutoClearLabel(0);
        } finally {
            // The cursor is closed before the table, and a failure closing the table is only
            // logged.
            if (cursor != null) {
                cursor.close();
            }
            try {
                settingsTable.close();
            } catch (Exception e) {
                Log.w(LOG_TAG, "关闭连接失败", e);
            }
        }
    }

    /**
     * Redraws the screen from local data: friend cache, user table, recent sessions, blacklist,
     * mute flag and pin state. It runs from onResume, after a successful profile fetch and after
     * block or unblock, so each run overwrites visibility, text and listeners rather than adding
     * to them.
     */
    protected void refreshUserInfoViews() {
        // 确保数据有效
        if (this.friendUid == null || this.friendNickname == null) {
            // Either value missing shows an error alert, logs both and finishes the activity
            // before any view is touched.
            WidgetUtils.showAlert(this, getStringById(R.string.general_error), getStringById(R.string.general_invalid_data));
            android.util.Log.w(LOG_TAG, "无效的数据：uidFromIntent=" + friendUid + ", nicknameFromIntent=" + friendNickname);
            finish();
            return;
        }

        // 查询好友关系
        this.userEntity = this.queryFriendEntity();
        boolean hasFriend = this.userEntity != null;

        // 初始化默认值
        String nickname = friendNickname;   // 默认显示意图传来的昵称
        String avatar = null;               // 默认无头像（使用默认图标）
        String status = null;

        // Defaults for any partner; for friends the status is overwritten further down with the
        // cached one.
        idView.setText("ID: " + friendUid);
        whatsUpView.setText(getString(R.string.contact_no_status));
        updateMuteButton(!LoginInfoStore.isMuted(this,  friendUid));

        // The fifth action layout is hidden in every case.
        actionBtn5Layout.setVisibility(View.GONE);

        this.queryUserEntityFromDb();

        // 根据好友关系和屏蔽状态显示相应的按钮
        boolean isBlacklisted = BlacklistChecker.isBlacklisted(friendUid);
        // Four cases follow: friend, blocked friend, non-friend, blocked non-friend. Blocking
        // hides chat, mute, pinning and remark and switches the block button to its cancel text;
        // non-friends also lose calls, remark, auto-clear and delete, and gain add-friend while
        // unblocked.
        boolean isFriend = this.isFriend();
        // 是好友
        if (isFriend) {
            this.addFriendButton.setVisibility(View.GONE);
            // 未被屏蔽（是好友）
            if (!isBlacklisted) {
                this.addFriendButton.setVisibility(View.GONE);

                // 显示所有按钮
                actionBtn1Layout.setVisibility(View.VISIBLE);
                actionBtn2Layout.setVisibility(View.VISIBLE);
                actionBtn3Layout.setVisibility(View.VISIBLE);
                actionBtn4Layout.setVisibility(View.VISIBLE);
                if (topSwitchRow != null) topSwitchRow.setVisibility(View.VISIBLE);
                if (topSwitch != null) topSwitch.setVisibility(View.VISIBLE);
                deleteFriendButton.setVisibility(View.VISIBLE);
                remarkButton.setVisibility(View.VISIBLE);
                remarkFrame.setVisibility(View.VISIBLE);
                autoClearButton.setVisibility(View.VISIBLE);
                findViewById(R.id.frame_auto_clear).setVisibility(View.VISIBLE);
                // Only the unblocked-friend case reloads the auto-clear period, matching
                // reloadAutoClearSetting's own early return for non-friends.
                reloadAutoClearSetting();
                searchHistoryButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
                blockButton.setText(getString(R.string.general_add_to_blocklist));  // 拉黑按钮：拉黑用户
            } else { // 被拉黑（是好友）
                // 隐藏大部分按钮，只显示拉黑按钮（用于取消拉黑）
                actionBtn1Layout.setVisibility(View.GONE);
                actionBtn2Layout.setVisibility(View.GONE);
                actionBtn3Layout.setVisibility(View.GONE);
                actionBtn4Layout.setVisibility(View.GONE);
                if (topSwitchRow != null) topSwitchRow.setVisibility(View.GONE);
                if (topSwitch != null) topSwitch.setVisibility(View.GONE);
                remarkButton.setVisibility(View.GONE);
                remarkFrame.setVisibility(View.GONE);
                // A blocked friend can still be deleted and can still search history, but
                // auto-clear is hidden.
                deleteFriendButton.setVisibility(View.VISIBLE);

                searchHistoryButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
                blockButton.setText(getString(R.string.general_cancel_block));  // 拉黑按钮：取消拉黑
                autoClearButton.setVisibility(View.GONE);
                findViewById(R.id.frame_auto_clear).setVisibility(View.GONE);
            }
        }
        // 不是好友
        else {
            // 未被屏蔽（不是好友）
            if (!isBlacklisted) {
                // isFriend is false in this branch, so the add-friend button is shown.
                this.addFriendButton.setVisibility(isFriend ? View.GONE : View.VISIBLE);
                actionBtn1Layout.setVisibility(View.VISIBLE);
                actionBtn4Layout.setVisibility(View.VISIBLE);
                if (topSwitchRow != null) topSwitchRow.setVisibility(View.VISIBLE);
                if (topSwitch != null) topSwitch.setVisibility(View.VISIBLE);
                actionBtn2Layout.setVisibility(View.GONE);
                actionBtn3Layout.setVisibility(View.GONE);
                deleteFriendButton.setVisibility(View.GONE);
                remarkButton.setVisibility(View.GONE);
                remarkFrame.setVisibility(View.GONE);
                autoClearButton.setVisibility(View.GONE);
                findViewById(R.id.frame_auto_clear).setVisibility(View.GONE);
                searchHistoryButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
                blockButton.setText(getString(R.string.general_add_to_blocklist));  // 拉黑按钮：拉黑用户

            }
            // 被拉黑（不是好友）
            else {
                actionBtn1Layout.setVisibility(View.GONE);
                actionBtn4Layout.setVisibility(View.GONE);
                this.addFriendButton.setVisibility(View.GONE);
                if (topSwitchRow != null) topSwitchRow.setVisibility(View.GONE);
                if (topSwitch != null) topSwitch.setVisibility(View.GONE);
                searchHistoryButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.VISIBLE);
                blockButton.setText(getString(R.string.general_cancel_block));  // 拉黑按钮：取消拉黑
                actionBtn2Layout.setVisibility(View.GONE);
                actionBtn3Layout.setVisibility(View.GONE);
                deleteFriendButton.setVisibility(View.GONE);
                remarkButton.setVisibility(View.GONE);
                remarkFrame.setVisibility(View.GONE);
                autoClearButton.setVisibility(View.GONE);
                findViewById(R.id.frame_auto_clear).setVisibility(View.GONE);
            }

        }
        // Moments show only for an unblocked friend whose uid AppUtils.isSuccessCode reports false
        // for, the same test openMomentsProfile applies on click.
        updateFrameVisibility(isFriend && !isBlacklisted && !com.selsatec.chat.utils.AppUtils.isSuccessCode(friendUid));
        // 如果是好友，显示备注和状态
        if (this.isFriend()) {
            // 备注修改按钮
            this.remarkButton.setOnClickListener(this::onRemarkClick);
            this.remarkView.setText(this.userEntity.getFriendRemark());
            // 删除好友
            deleteFriendButton.setOnClickListener(this::onDeleteFriendClick);
            this.whatsUpView.setText(TextUtils.isEmpty(this.userEntity.getWhatsUp())? getString(R.string.contact_no_status) : this.userEntity.getWhatsUp());
        }

        // Friends take name and avatar from the cache entry; others keep the intent nickname and
        // look for an avatar in the user table, then in the recent sessions.
        if(hasFriend) {//已经是好友，显示好友部分信息
            avatar = this.userEntity.getUserAvatarFileName();//获取头像
            nickname = this.userEntity.getNickname();
        } else {
            // 尝试从用户资料表获取最新的用户信息
            UserEntity storedUser = this.queryUserEntityFromDb();
            if (storedUser != null) {
                this.whatsUpView.setText( TextUtils.isEmpty(storedUser.getWhatsUp())? getString(R.string.contact_no_status) : storedUser.getWhatsUp());
                if (TextUtils.isEmpty(status)) {
                    avatar = storedUser.getUserAvatarFileName();
                }
            }
            // 优先使用最近会话中的头像
            AlarmsProvider alarmsProvider = this.getCoreManager().getAlarmsProvider();
            // For non-friends, the avatar from the recent session overrides the one from the user
            // table. When both of those are empty, the generated letter avatar is shown. Type 8 is the
            // non-friend chat type.
            if (alarmsProvider != null) {
                AlarmMessageDto summary = alarmsProvider.findAlarmByType(AlarmsProvider.TYPE_GUEST, friendUid);
                if (summary != null && !TextUtils.isEmpty(summary.getAvatarFileName())) {
                    avatar = summary.getAvatarFileName();
                } else if (TextUtils.isEmpty(avatar)) {
                    avatar = null; // 无头像文件，使用生成的默认头像
                }
            }
        }

        userInfoView.setText(nickname);//显示名字
        if (topSwitch != null) {
            // The flag is raised around setChecked so the change listener ignores this update; the
            // switch shows checked when any session with this uid is pinned.
            this.suppressSwitchEvent = true;
            boolean alwaysTopOfAll = getCoreManager().getAlarmsProvider().isAnyAlarmPinned(friendUid);
            topSwitch.setChecked(alwaysTopOfAll);
            this.suppressSwitchEvent = false;
        }
        // Stored only after the choice above, so avatar clicks and the moments profile use the
        // same file the view shows.
        this.avatarFileName = avatar;

        // 根据昵称生成默认头像，作为后备图片
        String singleChar = AvatarGenerator.firstLetter(nickname);
        // The letter avatar is built from the displayed name and the uid, and serves either as the
        // whole image or as the placeholder while the file loads.
        Bitmap avatarFallback = AvatarGenerator.generateAvatar(singleChar, this.friendUid);

        // 没有头像文件时直接显示生成的默认头像
        if (TextUtils.isEmpty(avatar)) {
            avatarView.setImageBitmap(avatarFallback)  ;
        } else {
            Drawable defaultDrawable;
            if (avatarFallback != null) {
                defaultDrawable = new BitmapDrawable(getResources(), avatarFallback);
            } else {
                // 生成失败时使用默认图标
                defaultDrawable = ContextCompat.getDrawable(this, R.drawable.groupchat_groups_icon_default);
            }

            // 加载头像
            AvatarLoader.loadS3Avatar(
                    this,
                    friendUid,
                    avatar,
                    avatarView,
                    30,
                    defaultDrawable,
                    true,
                    false
            );
        }
    }

    /**
     * 查询好友关系实体（从好友缓存）
     */
    private UserEntity queryFriendEntity() {
        // Same cache as isFriend but returns the entry itself; any exception gives null.
        try {
            FriendCache friendCache = getCoreManager().getFriendCache();
            return friendCache.getCachedFriend(this.friendUid);
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, e);
            return null;
        }
    }


    /**
     * 查询用户实体（从用户资料表）
     */
    private UserEntity queryUserEntityFromDb() {
        try {
            // Reads the stored profile from the user table, which FriendInfoFetchTask fills for
            // non-friends; any exception gives null.
            return getCoreManager().getUserTable().getUser(this.friendUid);
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, e);
            return null;
        }
    }



    // 对话框：确认清空聊天历史记录
    private void showClearHistoryDialog() {
        // The message puts the nickname in quotes between two strings; clearing happens only
        // through the positive button, and cancel leaves clearForBoth as the sheet set it.
        new AlertDialogs.AlertDialogBuilder(getActivityContext())
                .setTitle(getStringById(R.string.general_are_u_sure))
                .setMessage(getStringById(R.string.chat_confirm_clear_with) + "\""+ friendNickname+"\"" + getStringById(R.string.chat_confirm_clear_history))
                .setPositiveButton(getStringById(R.string.general_clear), this::onClearHistoryConfirmed)
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }

    /**
     * 确认清空聊天记录按钮点击
     */
    private void onClearHistoryConfirmed(DialogInterface dialog, int which) {
        // 清空双方记录时先通知对方，收到回调后再清空本地
        if(this.clearForBoth) {
            // Friends get a notice and guests a revoke request, both addressed to friendUid; the
            // matching observer clears the conversation when it is notified.
            if(this.isFriend()) {
                MessageSender.sendNotice(this,  this.friendUid, this.friendUid, new ClearHistoryObserver(this));
            } else {
                GuestMessageSender.sendRevokeRequest(this,  this.friendUid, this.friendNickname, this.friendUid, new ClearHistoryFallbackObserver(this));
            }
        } else {
            // Local-only clearing starts immediately with type 4 for friends and 8 otherwise.
            clearChatHistory(getActivityContext(), this.isFriend() ? 4 : 8, this.friendUid);
        }
    }


    /**
     * 清空聊天记录（本地+服务器）
     */
    public static void clearChatHistory(Context ctx, int chatType, String dataId) {
        // Shows a processing message while the background step runs; being static, it is called by
        // the observers with only a context, chat type and id.
        new AsyncHttpTask(ctx, ctx.getString(R.string.common_processing)) {
            @Override
            protected void onPostExecute(Object result) {
                // Success means the background step returned Boolean.TRUE, which happens only when
                // the alarms provider exists and nothing threw; the identity comparison holds
                // because that constant is what is returned.
                if (result != null && result == Boolean.TRUE) {
                    WidgetUtils.showToast(ctx, getContext().getString(R.string.chat_result_clear_success), ToastType.OK);
                } else {
                    WidgetUtils.showToast(ctx, getContext().getString(R.string.chat_result_clear_failed), ToastType.ERROR);
                }
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    AlarmsProvider alarmsProvider = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
                    if (alarmsProvider != null) {

                        boolean clearAllRoams = true; // 清空所有服务器消息
                        // Deletes the session's messages with clearAllRoams set, then refreshes
                        // the session summary; deleting first lets the refresh see the emptied
                        // conversation.
                        AlarmsProvider.deleteSessionMessages(ctx, chatType, dataId, true, clearAllRoams);
                        AlarmsProvider.refreshAlarm(ctx, chatType, dataId);
                        return Boolean.TRUE;
                    }
                } catch (Exception e) {
                    android.util.Log.w(LOG_TAG, e);
                }
                // Reached when the provider is missing or an exception was logged, so the toast
                // reports failure.
                return Boolean.FALSE;
            }
        }.execute();
    }

    /**
     * 拉黑成功后，关闭与该用户的聊天页面
     */
    private void closeChatPages() {
        try {
            // Walks the list from its last entry toward the first, checks friend and temporary
            // chat pages by the uid in their launch intent, and finishes only the first match; any
            // error is logged and ignored.
            ActivityStack activityStack = ActivityStack.getInstance();
            if (activityStack == null) return;

            // The list comes from getActivityStack by reflection; null from either step ends the
            // method without closing anything.
            Stack stack = getActivityStack(activityStack);
            if (stack == null) return;

            // 从栈顶向下遍历，关闭当前好友的聊天页面
            for (int i = stack.size() - 1; i >= 0; i--) {
                // Entries are cast to Activity and null entries are skipped.
                Activity activity = (Activity) stack.get(i);
                if (activity == null) continue;

                // 检查是否是聊天页面（FriendChattingActivity 或 TempChattingActivity）
                String chattingUid = null;

                if (activity instanceof FriendChattingActivity) {
                    chattingUid = getChattingUid(activity);
                } else if (activity instanceof TempChattingActivity) {
                    chattingUid = getTempChattingUid(activity);
                }

                // 如果找到聊天UID且与当前好友UID匹配，则关闭该页面
                if (this.friendUid != null && this.friendUid.equals(chattingUid)) {
                    activity.finish();
                    android.util.Log.d(LOG_TAG, "已关闭聊天页面: uid=" + chattingUid);
                    break; // 找到第一个匹配的就退出
                }
            }
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, "关闭聊天页面时出错", e);
        }
    }

    /**
     * 通过反射读取ActivityStack的字段b
     */
    private Stack getActivityStack(ActivityStack activityStack) {
        // Reads the declared field named b of ActivityStack reflectively and casts it to Stack; a
        // missing field, access failure or wrong type is logged and yields null.
        try {
            Field field = ActivityStack.class.getDeclaredField("b");
            field.setAccessible(true);
            return (Stack) field.get(activityStack);
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, "获取activity栈失败", e);
            return null;
        }
    }

    /**
     * 从FriendChattingActivity中获取聊天好友UID
     */
    private String getChattingUid(Activity activity) {
        // Friend chat pages carry the partner uid in this intent extra; no intent or any error
        // yields null, which never equals friendUid.
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                return intent.getStringExtra("__selected$friend__");
            }
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, "获取聊天UID失败", e);
        }
        return null;
    }

    /**
     * 从TempChattingActivity中获取聊天好友UID
     */
    private String getTempChattingUid(Activity activity) {
        // Temporary chat pages keep the same uid under a different extra key.
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                return intent.getStringExtra("__fromUserUid__");
            }
        } catch (Exception e) {
            android.util.Log.w(LOG_TAG, "获取陌生人聊天UID失败", e);
        }
        return null;
    }


    /**
     * 从好友详情信息接口中获取最新信息
     */
    protected class FriendInfoFetchTask extends AsyncHttpTask
    {
        /**
         * Started on every onResume; fetches the server profile for friendUid in the background,
         * writes it into local stores and then redraws the screen.
         */
        public FriendInfoFetchTask() { super(ChatInfoActivity.this, false); }
        private UserEntity selfEntity = ChatInfoActivity.this.getCoreManager().getLoginUser();

        @Override
        protected DataFromServer doInBackground(Object... objects) {
            return HttpRestHelper.queryFriendInfo(false, null, ChatInfoActivity.this.friendUid);
        }

        @Override
        protected void onPostExecute(Object data) {
            // A null reply, an unsuccessful result or a null parsed entity leaves local data and
            // the screen unchanged.
            if(data != null && ((DataFromServer) data).isSuccess()) {
                // The reply's return value is parsed. A cached friend is updated in the
                // friend cache. Anyone else is written to the recent session title, the session
                // avatar and the user table under type 8.
                UserEntity friend = HttpRestHelper.parseUserEntity((String) ((DataFromServer) data).getReturnValue());
                if(friend != null) {
                    FriendCache friendCache = MyApplication.getInstance().getCoreManager().getFriendCache();
                    if(friendCache != null && friendCache.hasCachedFriend(friend.getUser_uid())) {
                        friendCache.addFriend(friend);//更新好友到好友缓存条目
                    } else {

                        AlarmsProvider alarmsProvider = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
                        if (alarmsProvider != null) {
                            //更新单聊标题到最近会话中去
                            alarmsProvider.updateGroupTitle(AlarmsProvider.TYPE_GUEST, friend.getUser_uid(), friend.getNickname(), true);

                            alarmsProvider.updateSingleChatAvatar(AlarmsProvider.TYPE_GUEST, friend.getUser_uid(), friend.getUserAvatarFileName()); //更新单聊头像到最近会话中去
                        }
                        // This save is what queryUserEntityFromDb reads on the next redraw, so a
                        // non-friend's status and stored avatar come from here.
                        MyApplication.getInstance().getCoreManager().getUserTable().saveUser(friend);
                    }

                    //更新用户信息，尤其是联系人头像和备注等信息
                    ChatInfoActivity.this.refreshUserInfoViews();
                }
            }
        }
    }

    /**
     * 通知对方后清空聊天记录（好友）
     */
    private class ClearHistoryObserver implements Observer {
        /**
         * On update it clears the conversation, deciding between type 4 and 8 again at callback
         * time rather than when the notice was sent.
         */
        final ChatInfoActivity activity;
        ClearHistoryObserver(ChatInfoActivity activity) {
            this.activity = activity;
        }
        @Override
        public void update(Observable observable, Object data) {
            ChatInfoActivity.clearChatHistory(activity.getActivityContext(), activity.isFriend() ? 4 : 8, activity.friendUid);
        }
    }

    /**
     * 通知对方后清空聊天记录（非好友）
     */
    private class ClearHistoryFallbackObserver implements Observer {
        /**
         * Same behaviour as ClearHistoryObserver, used after the guest revoke request.
         */
        final ChatInfoActivity activity;
        ClearHistoryFallbackObserver(ChatInfoActivity activity) {
            this.activity = activity;
        }
        @Override
        public void update(Observable observable, Object data) {
            ChatInfoActivity.clearChatHistory(activity.getActivityContext(), activity.isFriend() ? 4 : 8, activity.friendUid);
        }
    }

    @Override
    public void onDeleteForMeOther(View v, int pos, Message message, String dataTableName, String dataId) {
        // 清除双方聊天记录
        clearForBoth = true;
        // clearForBoth is set before the dialog opens, so its positive button takes the
        // notify-first path.
        showClearHistoryDialog();
        bottomSheetDialog.dismiss();
    }

    @Override
    public void onDeleteForMeOtherCancel(View v) {
        // Resets the flag so that closing the sheet leaves local clearing as the choice.
        clearForBoth = false;
        //关闭清空聊天记录弹窗
        bottomSheetDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        if (broadcastManager != null && refreshReceiver != null) {
            // Unregisters only what registerFriendRefreshReceiver set up; both fields are null if
            // it never ran.
            broadcastManager.unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    protected void onResume() {
        // Registers the receiver only while it is still null; once onAfterInit has registered it,
        // this check skips registration. The fetch task starts first, the immediate redraw shows
        // cached data, and a successful fetch redraws again.
        super.onResume();
        // 如果广播接收器为空，重新注册
        if (refreshReceiver == null) {
            registerFriendRefreshReceiver();
        }

        // 从用户详细信息接口获取最新信息
        new FriendInfoFetchTask().execute();
        refreshUserInfoViews();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1016 with RESULT_OK is handled: it returns 2002 to the caller and
        // closes this screen. Any other code, including the remark editor's 1, is only logged.
        if (requestCode == 1016) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(2002);
                finish();
            }
        } else {
            Log.d(LOG_TAG, "!!! onActivityResult-> requestCode=" + requestCode);
        }
    }

}
