/*
 * Runs the one-to-one chat screen with a guest user who is not a friend. It binds the input bar,
 * emoji board, plus menu and voice recorder, shows the provider's message list for guestUid, and
 * sends text, edited, read-receipt and media messages through the guest sender classes. Messages
 * live in an ArrayListObservable from the messages provider, and a session observer turns its add
 * and set events into list refreshes, scrolling or unread-badge counts. While the screen is
 * resumed, a main-thread poll every 1.2 seconds finds failed or stalled outgoing messages, asks
 * the server by fingerprint whether each arrived, and then either marks it received or resends it
 * by type. Before most send actions the code checks whether the guest has since become a friend
 * and offers the friend chat instead, and the guest uid "100000" gets a read-only screen with most
 * send paths returning early.
 */
package com.selsatec.chat.logic.chat_guest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.PrivateChatStore;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.BaseChattingListAdapter;
import com.selsatec.chat.logic.chat_root.LocationPickerLauncher;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.EditMessageData;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerBottomSheet;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BlacklistChecker;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.TextViewAnimatorHelper;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.framework.dto.DataFromServer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.account.AccountService;
import app.alarm.AlarmMessageDto;
import app.chat.friend.BlockUserTask;
import chatwidget.BackToLatestHelper;
import chat.ui.FunctionsPanel;
import chat.ui.UnreadBadge;
import app.common.AppUtils;
import app.common.ObserverBase;
import app.session.DigitStrings;
import app.filesend.FileSender;
import app.filesend.FileSender2;
import app.friend.FriendRequestDialog;
import chat.sendmedia.SendMediaHelper;
import app.chat.guest.GuestMessageHandler;
import app.chat.guest.GuestMessageSender;
import app.chat.guest.MessageResender;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import app.util.StringUtils;
import app.permission.PermissionRequester;
import app.chat.plus.ChatPlusMenu;
import app.im.QosAckHelper;
import app.shortvideo.ShortVideoSender;
import app.util.ThreadUtils2;
import app.voice.VoiceDraftStore;
import app.voice.VoiceRecordController;
import app.voice.VoiceSender;

/**
 * 陌生人（临时）聊天界面。
 *
 * <p>支持文字、语音、图片、文件、短视频等消息的发送与补发。
 * 对陌生人额外提供：添加好友入口、已是好友时的提示拦截、拉黑状态处理。</p>
 */
public class TempChattingActivity extends AbstractChattingActivity
    implements LocationPickerBottomSheet.OnLocationPickListener
{

    //------------------------------------------- UI 控件引用 -------------------------------------------/
    /** 消息列表适配器（陌生人专用） */
    private GuestMessageAdapter messageAdapter;
    /** 列表控件 */
    private ListView listView;

    /** 录音按钮（按住说话） */
    private Button voicePressButton = null;

    /** 底部输入栏：发送语音按钮 */
    private Button sendVoiceButton;

    /** 底部输入栏：发送按钮 */
    private Button sendButton;

    /** 底部输入栏：更多功能按钮 */
    private Button plusButton;

    /** 顶部昵称文本 */
    private TextView nickNameView;

    /** 消息输入框 */
    private EditText msgEdit;

    /** 返回按钮 */
    private Button backButton = null;

    /** 顶部头像按钮（打开聊天信息页） */
    private CircleImageView seeMoreButton = null;

    /** 置顶滚动标题（状态提示） */
    private TextView titleHintView;

    /** 对方消息屏蔽图标 */
    private ImageView silentIconView;

    /** 新消息徽章 */
    private UnreadBadge jumpMessageBadge = null;

    /** 回到最新消息徽章 */
    private BackToLatestHelper backToLatestBadge = null;

    //------------------------------------------- 功能模块 -------------------------------------------/
    /** 发送录音弹窗 */
    private SendVoiceDialog sendVoiceDialog = null;

    /**
     * Drives hold-to-talk recording and its on-screen recording group; onVoiceTouch forwards
     * gestures to it only after microphone permission is granted, and onPause aborts any recording
     * in progress.
     */
    private VoiceRecordController voiceRecordController = null;

    /** 根布局 */
    private RelativeLayout rootLayout = null;


    /** 媒体发送辅助类 */
    private SendMediaHelper sendMediaHelper = null;

    /** 底部内容区（加号菜单容器） */
    private FrameLayout bottomContentLayout = null;
    private FaceBoardView faceBoardView;
    private Button faceToggleButton;

    /** 加号菜单 */
    private FunctionsPanel chatPlusMenu = null;

    // ---- 消息数据 ----
    private ArrayListObservable messageObservable = null;
    /**
     * Registered on messageObservable in initMessageList and removed in onDestroy through
     * unbindMessageObservable; kept as a field so the same instance can be removed later.
     */
    private ObserverBase sessionObserver = null;

    /**
     * Filled from the intent by initDataFromIntent, which also copies it into the base class
     * targetId; most guest-specific branches compare it with "100000".
     */
    private String guestUid = null;
    private String guestName = null;
    /**
     * Passed unchanged to the friend request dialog when the add-friend button is tapped.
     */
    private int sourceType = 0;

    // 基础观察者（仅刷新列表）
    private ObserverBase basicObserver = createBasicObserver();

    // ---- 恢复补偿模块 ----
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 正在查询发送状态的指纹（用于轮询补发检测） */
    private String pendingFingerprint = null;

    /** 上次发起状态查询的时间（用于防抖） */
    private long pendingSendTime = 0;

    /**
     * Polling tick: each run checks for stale outgoing messages and then reposts itself 1200 ms
     * later from the finally block, so an exception thrown by pollPendingStatus does not end the
     * loop; the loop ends only when stopPolling or startPolling removes the queued callback.
     */
    private final Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                pollPendingStatus();
            }
            finally
            {
                mainHandler.postDelayed(this, 1200L);
            }
        }
    };

    private boolean voiceFlagInit = false;

    // 录音相关标志位
    private boolean holdTalking = false;
    /**
     * holdTalking above is true only between ACTION_DOWN and the permission callback; this flag is
     * set when the finger lifts or the gesture is cancelled during that wait, so a late permission
     * grant does not start recording.
     */
    private boolean holdTalkCancelled = false;
    /**
     * Raw screen coordinates of the press, kept because the permission callback has no MotionEvent
     * and the recorder needs the start position.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;

    // 用来实现等待服务器连接上的文案效果
    private Handler titleHandler = new Handler(Looper.getMainLooper());

    /**
     * Title status loop that repeats every 100 ms: once connected and no message sync is running,
     * it puts targetId back and stops; while connected and syncing it shows the receiving text
     * again; while disconnected it only reschedules, leaving the text that updateTitleStatus set.
     */
    private Runnable titleRunnable = new Runnable() {
        @Override
        public void run() {
            if (AccountService.getInstance().isConnected()) {
                if (MyApplication.messageSyncReceiving) {
                    TextViewAnimatorHelper.setTextWithAnimation(getSelfActivity(), titleHintView, R.string.title_message_receiving);
                } else {
                    // Removes any other queued copy and returns without reposting, which ends the
                    // loop.
                    titleHandler.removeCallbacks(this);
                    titleHintView.setText(targetId);
                    return;
                }
            }
            titleHandler.postDelayed(this, 100);
        }
    };

    /**
     * Time of the last read receipt actually sent; sendReadReceipt drops calls made within 5000 ms
     * of it.
     */
    private long lastReadSentTime = 0;

    // ============================================================
    // 生命周期
    // ============================================================

    @Override
    protected void onInitData(Bundle savedInstanceState)
    {
        super.onInitData(savedInstanceState);

        setContentView(R.layout.chatting_list_view_guest);

        // 强制背景图高度适配屏幕高度
        final ImageView backgroundImage = (ImageView) findViewById(R.id.chat_background_image);
        if (backgroundImage != null) {
            // Posted to the view's queue, so the height change runs after onInitData returns;
            // fitBackgroundToScreen sets the image height to the display height in pixels.
            backgroundImage.post(() -> fitBackgroundToScreen(backgroundImage));
        }

        msgEdit = (EditText) findViewById(R.id.temp_chatting_list_view_msgEdit);
        bindInputWatcher(msgEdit);
        sendVoiceButton = (Button) findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
        voicePressButton = (Button) findViewById(R.id.temp_chatting_list_view_voicePressBtn);
        sendButton = (Button) findViewById(R.id.temp_chatting_list_view_sendBtn);
        plusButton = (Button) findViewById(R.id.temp_chatting_list_view_plusBtn);
        nickNameView = (TextView) findViewById(R.id.temp_chatting_list_view_nickNameView);
        backButton = (Button) findViewById(R.id.temp_chatting_list_view_backBtn);
        seeMoreButton = (CircleImageView) findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
        // 置顶滚动标题
        titleHintView = (TextView) findViewById(R.id.temp_chatting_list_view_titleHintView);
        // 对方消息屏蔽图标
        silentIconView = (ImageView) findViewById(R.id.temp_chatting_list_view_silentIconView);

        listView = (ListView) findViewById(R.id.temp_chatting_list_view_listView);
        // Must run after listView is found: it creates the adapter on listView and attaches the
        // paging and badge scroll listener, and initMessageList later fills that same adapter.
        initListAndScroll();

        rootLayout = (RelativeLayout) findViewById(R.id.chatting_list_view_rootLL);
        bottomContentLayout = (FrameLayout) findViewById(R.id.temp_chatting_list_view_bottomContentFL);

        View voiceBottomBlock = findViewById(R.id.bottom_block);
        View voiceRecordingGroup = findViewById(R.id.chat_voice_recording_group);
        ImageView voiceRecordingIcon = (ImageView) findViewById(R.id.chat_voice_recording_icon);
        TextView voiceRecordingCountdown = (TextView) findViewById(R.id.chat_voice_recording_countdown);
        TextView voiceRecordingTips = (TextView) findViewById(R.id.chat_voice_recording_tips);
        View voiceRecordingBlinkDot = findViewById(R.id.chat_voice_recording_blink_dot);
        View voiceRecordingLockContainer = findViewById(R.id.chat_voice_recording_lock_container);
        // Built from the recording views inside the bottom block; it captures guestUid as it
        // stands at this point.
        voiceRecordController = new VoiceRecordController(
                this,
                guestUid,
                DigitStrings.ONE,
                1,
                voiceBottomBlock,
                voiceRecordingGroup,
                voiceRecordingIcon,
                voiceRecordingCountdown,
                voiceRecordingTips,
                voiceRecordingBlinkDot,
                voiceRecordingLockContainer);

        // onActivityResult hands results with request codes 1001 and 1002 to this helper.
        sendMediaHelper = new SendMediaHelper(this, rootLayout, guestUid, DigitStrings.ONE);

        // chatPlusMenu is created before the face board and the input listeners because their
        // callbacks call hide() on it.
        initPlusMenu();
        initFaceBoard();
        initMessageList();
        bindMultiSelectViews();
        if (voiceRecordController != null) {
            // Restores a saved voice draft for this chat; onResume does the same again.
            voiceRecordController.resumeDraft();
        }

        // guestUid == "100000" 时，将底部聊天栏和顶部导航栏都隐藏
        if ("100000".equals(guestUid)) {
            // For guest uid "100000" the input block and the title block are hidden and the avatar
            // button is disabled, so this chat can only be read.
            LinearLayout bottomBlock = (LinearLayout) findViewById(R.id.bottom_block);
            if (bottomBlock != null) {
                bottomBlock.setVisibility(View.GONE);  // 移除信息界面
            }
            if (seeMoreButton != null) {
                seeMoreButton.setClickable(false);
                seeMoreButton.setEnabled(false);
            }

            LinearLayout titleBlock = (LinearLayout) findViewById(R.id.title_block);
            if (titleBlock != null) {
                titleBlock.setVisibility(View.GONE);  // 移除上部导航栏
            }
        }
    }

    /**
     * Builds the plus menu inside bottomContentLayout. Each item first checks whether the guest
     * has become a friend; if so the confirm dialog is shown and the menu stays open. Keys 1 to 4
     * open gallery, camera, file picker and the short video recorder (result code 1006); keys 7
     * and 8 open the target chooser with arguments 2 and 4 (result code 1011). Any other key
     * returns without hiding the menu.
     */
    private void initPlusMenu()
    {
        chatPlusMenu = new ChatPlusMenu(this, bottomContentLayout)
        {

            @Override
            protected void onItemClick(int key)
            {
                if (showFriendConfirmIfNeeded())
                {
                    return;
                }
                switch (key)
                {
                    case 1:
                        sendMediaHelper.openGallery();
                        break;
                    case 2:
                        sendMediaHelper.openCamera();
                        break;
                    case 3:
                        FileSender.openFilePicker(getSelfActivity());
                        break;
                    case 4:
                        // Recording starts only from the grant callback; no denial callback is
                        // passed, so a refusal does nothing here.
                        PermissionRequester.requestVideoPermissions(getSelfActivity(),
                                (o, arg) -> {
                                    ActivityCompat.startActivityForResult(
                                            getSelfActivity(),
                                            ActivityIntents.getShortVideoRecordIntent(getSelfActivity()),
                                            1006, null);
                                }, null);
                        break;
                    case 7:
                        // Only key 7 passes a friend filter built from chatType and targetId; key
                        // 8 passes no filter.
                        ActivityCompat.startActivityForResult(getSelfActivity(), ActivityIntents.getTargetChooseIntent(getSelfActivity(), 2, null,
                            TargetSourceFilterFactory.createFriendFilter(chatType, targetId), null, null, null, null), 1011, null);
                        break;
                    case 8:
                        ActivityCompat.startActivityForResult(getSelfActivity(), ActivityIntents.getTargetChooseIntent(getSelfActivity(), 4, null,
                            null, null, null, null, null), 1011, null);
                        break;
                    default:
                        return;
                }
                hide();
            }
        };
    }

    /**
     * Wires the emoji board to msgEdit: opening the panel hides the plus menu, scrolls to the
     * newest message and turns the toggle into a keyboard icon; closing it scrolls again and
     * restores the face icon.
     */
    private void initFaceBoard()
    {
        faceToggleButton = (Button) findViewById(R.id.temp_chatting_list_view_openFaceBtn);
        faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
        faceBoardView.setInputEt(msgEdit);
        super.bindFaceBoard(this, faceBoardView, msgEdit);

        faceBoardView.setOnToolBoxListener(new FaceBoardView.ToolBoxListener()
        {
            @Override
            public void onPanelShown()
            {
                chatPlusMenu.hide();
                messageAdapter.scrollToBottom();
                faceToggleButton.setBackgroundResource(R.drawable.chat_keyboard_btn);
            }

            @Override
            public void onPanelHidden()
            {
                messageAdapter.scrollToBottom();
                faceToggleButton.setBackgroundResource(R.drawable.chat_face_btn);
            }
        });

        // The toggle's click handling is created by the face board itself from the chat identity
        // and this activity.
        faceToggleButton.setOnClickListener(faceBoardView.createToolClickListener(1, targetId, chatType, targetNickname, this));
    }

    private void initListAndScroll()
    {
        // Creates a placeholder observable so the scroll listener has a list before
        // initMessageList replaces it with the provider's observable.
        if (messageObservable == null)
        {
            messageObservable = new ArrayListObservable();
        }

        // Unread badge for incoming messages that arrive while the list is away from the bottom;
        // tapping it scrolls to the newest message.
        jumpMessageBadge = new UnreadBadge(this, R.id.jump_message_layout, R.id.jump_message_content) {
            @Override
            protected void onBadgeClicked() {
                if (messageAdapter != null) {
                    messageAdapter.scrollToBottom();
                }
            }
        };
        // Back-to-latest badge shown while scrolled up with no unread badge visible; tapping it
        // scrolls down and hides itself.
        backToLatestBadge = new BackToLatestHelper(this, R.id.back_to_latest_layout, R.id.back_to_latest_content) {
            @Override
            protected void onBackToLatestClicked() {
                if (messageAdapter != null) {
                    messageAdapter.scrollToBottom();
                    hide();
                }
            }
        };

        messageAdapter = new GuestMessageAdapter(this, listView, chatType, targetId);
        listView.setAdapter(messageAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                // Loads one older page when scrolling stops at the top row and no load is running;
                // isLoading blocks repeated triggers until the delayed UI step clears it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading && listView.getFirstVisiblePosition() == 0)
                {
                    // Captured once so the load, the size count and the delayed restore all work
                    // on the same list.
                    final ArrayListObservable observable = messageObservable;
                    isLoading = true;
                    observable.startLoading();

                    // Remembers the first visible row and its pixel offset so the view can stay in
                    // place after older rows are inserted above it.
                    final int preservePosition = listView.getFirstVisiblePosition();
                    final View firstChild = listView.getChildAt(0);
                    final int preserveOffset = firstChild == null ? 0 : firstChild.getTop();
                    final int countBefore = observable.getItems().size();

                    final Runnable loadPageRunnable = () ->
                    {
                        // Runs on a new thread: advances the page counter and asks for messages
                        // older than the current first message's date, or 0 when the list is
                        // empty.
                        int nextPage = observable.getPage() + 1;
                        observable.setPage(nextPage);

                        Message firstMessage = observable.getFirstMessage(observable);
                        long beforeDate = firstMessage != null ? firstMessage.getDate() : 0;

                        MyApplication.getInstance().getCoreManager().getMessagesProvider()
                                .loadHistoryPage(TempChattingActivity.this, observable, targetId, nextPage, beforeDate, false);

                        // Back on the UI thread, the restore waits 150 ms before reading the new
                        // size; the size difference is the number of rows added at the front.
                        runOnUiThread(() -> {
                            new Handler(Looper.getMainLooper()).postDelayed(() ->
                            {
                                final int delta = observable.getItems().size() - countBefore;

                                if (delta > 0)
                                {
                                    ArrayList<Message> newPageMsgs = new ArrayList<>(observable.getItems().subList(0, delta));
                                    messageAdapter.preloadFaceReplyData(newPageMsgs);
                                }

                                isLoading = false;
                                messageAdapter.notifyDataSetChanged();

                                if (delta > 0)
                                {
                                    // Example: 20 items before and 35 after gives delta 15; the
                                    // first 15 items are the new page, their face reply data was
                                    // preloaded, and setSelectionFromTop(0 + 15, offset) keeps the
                                    // row that was on top at the same pixel position.
                                    listView.setSelectionFromTop(preservePosition + delta, preserveOffset);
                                }
                            }, 150);
                        });
                    };

                    new Thread(loadPageRunnable).start();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // At the bottom when the last visible row is the last item, for example first row
                // 10 plus 8 visible equals a total of 18; the adapter then resets the unread badge
                // through onScrolledToBottom and the back-to-latest badge is hidden.
                if (firstVisibleItem + visibleItemCount == totalItemCount)
                {
                    messageAdapter.setAtBottom(true);

                    messageAdapter.onScrolledToBottom();
                    if(backToLatestBadge == null){
                        return;
                    }
                }
                else
                {
                    // Away from the bottom, the back-to-latest badge shows only when the unread
                    // badge is not showing; otherwise it is hidden, so at most one of the two
                    // badges is visible.
                    messageAdapter.setAtBottom(false);

                    if(backToLatestBadge == null){
                        return;
                    }

                    // 新消息徽章未显示时，显示回到最新
                    if (jumpMessageBadge == null || !jumpMessageBadge.isShowing()) {
                        backToLatestBadge.show();
                        return;
                    }
                }
                backToLatestBadge.hide();
            }
        });
    }

    /**
     * Guards history paging; set on the UI thread when a load starts and cleared in the delayed
     * restore step.
     */
    private boolean isLoading = false;

    /**
     * Attaches the screen to the provider's message list for guestUid. When the screen was opened
     * to locate a message with a positive time, the observable is loaded around that time;
     * otherwise the existing one is reused or a new one created. The session observer is
     * registered, the adapter gets the observable's items, and the list scrolls to the bottom
     * unless the base class highlighted a located message.
     */
    private void initMessageList()
    {
        nickNameView.setText(guestName);
        loadAvatar(guestUid);

        sessionObserver = createSessionObserver();

        if (locateMessage != null && locateMessageTime > 0)
        {
            messageObservable = getCoreManager().getMessagesProvider()
                    .getOrLoadObservable(this, guestUid, locateMessageTime);
        }
        else
        {
            messageObservable = getCoreManager().getMessagesProvider()
                    .getOrCreateObservable(this, guestUid);
        }
        messageObservable.addObserver(sessionObserver);

        messageAdapter.setListData(messageObservable.getItems());
        // Face reply data is preloaded for every loaded message before the first redraw.
        messageAdapter.preloadFaceReplyData(messageObservable.getItems());

        messageAdapter.notifyDataSetChanged();
        if(!doHighlightFromList(listView)){
            messageAdapter.scrollToBottom();
        }
    }

    /**
     * Shows a generated letter avatar as the default, then looks for an avatar file name in order:
     * friend info, guest info, the guest alarm's avatar, then the alarm avatar lookup by type. An
     * exception from the guest lookup is ignored so the alarm fallbacks still run. Whatever name
     * results, possibly null, goes to the avatar loader together with the default drawable.
     */
    private void loadAvatar(String uid)
    {
        if (seeMoreButton == null || uid == null)
        {
            return;
        }
        String name = guestName;
        // The letter comes from guestName, or from the uid when no name is known.
        Bitmap defaultBitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(name == null ? uid : name), uid);
        BitmapDrawable defaultDrawable = new BitmapDrawable(getResources(), defaultBitmap);

        UserEntity friendInfo = MyApplication.getInstance().getCoreManager().getFriendsProvider().getFriendInfo(uid);
        String userAvatarFileName;
        if (friendInfo != null)
        {
            userAvatarFileName = friendInfo.getUserAvatarFileName();
        }
        else
        {
            userAvatarFileName = null;
            try
            {
                UserEntity guestInfo = MyApplication.getInstance().getCoreManager().getGuestsProvider().getUser(uid);
                if (guestInfo != null && TextUtils.isEmpty(userAvatarFileName))
                {
                    userAvatarFileName = guestInfo.getUserAvatarFileName();
                }
            }
            catch (Exception ignored)
            {
            }
            // 仍无头像时从会话提醒中取
            if (TextUtils.isEmpty(userAvatarFileName))
            {
                AlarmsProvider alarmsProvider = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
                if (alarmsProvider != null)
                {
                    AlarmMessageDto alarmDto = alarmsProvider.findAlarmByType(AlarmsProvider.TYPE_GUEST, uid);
                    if (alarmDto != null && !TextUtils.isEmpty(alarmDto.getAvatar()))
                    {
                        userAvatarFileName = alarmDto.getAvatar();
                    }
                    else
                    {
                        userAvatarFileName = alarmsProvider.findAlarmAvatarFileName(AlarmsProvider.TYPE_GUEST, uid);
                    }
                }
            }
        }
        AvatarLoader.loadS3Avatar(this, uid, userAvatarFileName, seeMoreButton, 0, defaultDrawable, true, false);
    }

    /**
     * Reacts to every change of the message list by refreshing the adapter and notifying the base
     * class. Set events that carry a fingerprint clear that message's cached face reply data. Add
     * events scroll to the bottom for outgoing messages; for incoming ones they scroll and
     * schedule a read receipt when the list is at the bottom, or add one to the unread badge
     * otherwise.
     */
    private ObserverBase createSessionObserver()
    {
        return new ObserverBase()
        {
            @Override
            public void onChanged(Observable observable, Object data)
            {
                messageAdapter.notifyDataSetChanged();
                onChatDataChanged();

                if (data != null)
                {
                    // A non-null payload is cast to UpdateEvent; a null payload only causes the
                    // refresh above.
                    ArrayListObservable.UpdateEvent updateEvent = (ArrayListObservable.UpdateEvent) data;

                    if (updateEvent.getType() == ArrayListObservable.UpdateTypeToObserver.set)
                    {
                        // The fingerprint comes from the event itself, or else from the Message it
                        // carries; a set event with neither skips the cache clear.
                        final String latestFp;
                        if (updateEvent.getFingerprint() != null)
                        {
                            latestFp = updateEvent.getFingerprint();
                        }
                        else if (updateEvent.getData() != null &&
                                updateEvent.getData() instanceof Message)
                        {
                            latestFp = ((Message) updateEvent.getData()).getFingerPrintOfProtocal();
                        }
                        else
                        {
                            latestFp = null;
                        }

                        if (latestFp != null && messageAdapter != null)
                        {
                            messageAdapter.clearFaceReplyCacheFor(latestFp);
                            messageAdapter.notifyDataSetChanged();
                        }
                    }

                    if (updateEvent.getType() == ArrayListObservable.UpdateTypeToObserver.add)
                    {
                        if (updateEvent.getData() != null && ((Message) updateEvent.getData()).isOutgoing())
                        {
                            if (messageAdapter != null)
                            {
                                messageAdapter.scrollToBottom();
                            }
                        }
                        else
                        {
                            // 如果是在底部停留，则滚动到最新消息，认为消息已读，设置已读动作发送已读回执消息
                            if (!messageAdapter.isAtBottom())
                            {
                                // 显示提示，跳转到最新消息
                                if (jumpMessageBadge != null) {
                                    jumpMessageBadge.increment(1);
                                }
                            }
                            else
                            {
                                if (messageAdapter != null)
                                {
                                    messageAdapter.scrollToBottom();
                                    if (updateEvent.getData() != null && !((Message) updateEvent.getData()).isOutgoing()) {
                                        // The receipt waits 5 seconds, and sendReadReceipt drops
                                        // calls within 5 seconds of the last one, so incoming
                                        // messages at 0, 1 and 2 seconds give calls at 5, 6 and 7
                                        // seconds and only the first sends.
                                        new Handler().postDelayed(() -> {
                                            markReadFromCallback();
                                        }, 5000);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            private void markReadFromCallback()
            {
                sendReadReceipt();
            }
        };
    }

    /**
     * Installed as the core manager's message events observer while the screen is resumed; it only
     * refreshes the list.
     */
    private ObserverBase createBasicObserver()
    {
        return new ObserverBase()
        {
            @Override
            public void onChanged(Observable observable, Object data)
            {
                messageAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the provider's observable for the given id, stores it in messageObservable and
     * removes the session observer from it; onDestroy calls this with guestUid.
     */
    private void unbindMessageObservable(String targetId)
    {
        messageObservable = getCoreManager().getMessagesProvider()
                .getOrCreateObservable(this, targetId);
        if (messageObservable != null && sessionObserver != null)
        {
            messageObservable.removeObserver(sessionObserver);
        }
    }

    @Override
    protected void onAfterInit()
    {
        // Binds click and touch handlers once the views exist. For guest "100000" the avatar,
        // nickname and title get no listeners; for any other guest all three open the chat info
        // page.
        if ("100000".equals(guestUid))
        {
            if (seeMoreButton != null) {
                seeMoreButton.setOnClickListener(null);
                seeMoreButton.setClickable(false);
            }
            if (nickNameView != null) {
                nickNameView.setOnClickListener(null);
                nickNameView.setClickable(false);
            }
            if (titleHintView != null) {
                titleHintView.setOnClickListener(null);
                titleHintView.setClickable(false);
            }
        }
        else
        {
            View.OnClickListener onClickListener = this::onNicknameClick;
            nickNameView.setOnClickListener(onClickListener);
            titleHintView.setOnClickListener(onClickListener);

            // The title starts as the target id; updateTitleStatus may replace it with a
            // connection status in onResume.
            titleHintView.setText(targetId);

            seeMoreButton.setOnClickListener(onClickListener);
        }

        if (voicePressButton != null)
        {
            // The press-to-talk button stays hidden; recording runs from the touch listener on
            // sendVoiceButton, which needs down, move and up events rather than clicks.
            voicePressButton.setVisibility(View.GONE);
        }

        sendVoiceButton.setOnClickListener(null);
        sendVoiceButton.setOnTouchListener(this::onVoiceTouch);

        sendButton.setOnClickListener(this::onSendClick);

        backButton.setOnClickListener(this::onBackClick);

        Button btnAddFriend = (Button) findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn);
        btnAddFriend.setOnClickListener(this::onAddFriendClick);

        bindChatInputListeners();
        super.bindListLongClick(this, this.listView, this.messageAdapter);

        View btnCancelBlock = findViewById(R.id.btn_cancel_block);
        if (btnCancelBlock != null) {
            btnCancelBlock.setOnClickListener(this::onCancelBlockClick);
        }
    }

    @Override
    protected EditText getInputEditText()
    {
        return msgEdit;
    }

    @Override
    protected BaseChattingListAdapter getMessageListAdapter()
    {
        return messageAdapter;
    }

    @Override
    protected void onMultiSelectEntered()
    {
        // Hides the input bar, the plus menu area and the emoji board; updateBlockButton also
        // calls this while the guest is blacklisted.
        View bottomBar = findViewById(R.id.rl_bottom);
        if (bottomBar != null) bottomBar.setVisibility(View.GONE);
        if (bottomContentLayout != null) bottomContentLayout.setVisibility(View.GONE);
        if (faceBoardView != null) faceBoardView.setVisibility(View.GONE);
    }

    @Override
    protected void onMultiSelectExited()
    {
        // Only the input bar comes back; the plus menu and emoji board stay hidden until opened
        // again.
        View bottomBar = findViewById(R.id.rl_bottom);
        if (bottomBar != null) bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void restoreDraft()
    {
        // A saved voice draft for this chat takes priority: when one exists the text draft is not
        // restored.
        if (targetId != null && chatType != -1 && VoiceDraftStore.hasDraft(this, chatType, targetId))
        {
            return;
        }
        super.restoreDraft();
    }

    // ============================================================
    // 消息发送
    // ============================================================

    public void sendMessageWithObserver(String content, Observer observer)
    {
        // Trims the text, then sends it as a guest message with the current quote when the IM
        // connection is up. When it is down, it instead builds an outgoing text entry with a fresh
        // fingerprint, marks it failed and hands it to the local handler so it shows in the list
        // for a later resend; the observer is then called directly with that entry so the caller
        // can clear the input.
        final String trimmedContent = com.selsatec.chat.utils.AppUtils.trimString(content);
        if (!AccountService.getInstance().isConnected())
        {
            Message entity = MessageExt.createChatMsgEntity_OUTGO_TEXT(
                    trimmedContent,
                    Protocal.genFingerPrint());
            entity.setQuoteMeta(quoteBar != null ? quoteBar.getQuoteMeta(chatType, targetId) : null);
            entity.setSendStatus(Message.SendStatus.sendFaild);
            GuestMessageHandler.forwardMessage(this, guestUid, entity);
            if (observer != null) observer.update(null, entity);
        }
        else
        {
            GuestMessageSender.sendQuoteMessage(
                    this,
                    guestUid, guestName,
                    trimmedContent,
                    quoteBar != null ? quoteBar.getQuoteMeta(chatType, targetId) : null,
                    observer);
        }
    }

    /**
     * Rejects input that is blank after trimming with a warning; otherwise passes the untrimmed
     * text, which sendMessageWithObserver trims itself.
     */
    protected void sendFromInput(Observer observer)
    {
        final String content = msgEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content))
        {
            WidgetUtils.showTip(getApplicationContext(), R.string.empty_message_tip, WidgetUtils.ToastType.WARN);
            return;
        }

        sendMessageWithObserver(msgEdit.getText().toString(), observer);
    }

    /**
     * 编辑模式下发送输入框内容
     */
    private void sendEditedMessage()
    {
        // The edit mode flags are read and reset first, so every path below, early returns
        // included, leaves edit mode.
        boolean sendAsNew = MyApplication.editSendAsNew;
        MyApplication.editingMessage = false;
        MyApplication.editSendAsNew = false;

        // 内容未改动：只清空输入
        if (MyApplication.editOriginalText.equals(msgEdit.getText().toString()))
        {
            // Unchanged text sends nothing: the input and quote bar are cleared and the
            // conversation alarm refreshed.
            msgEdit.setText("");
            if (quoteBar != null) quoteBar.clear();
            AlarmsProvider.refreshAlarm(this, 1, guestUid);
            return;
        }
        // Edits for guest "100000" are dropped here, after the flags were already reset.
        if ("100000".equals(guestUid)) return;

        final String content = com.selsatec.chat.utils.AppUtils.trimString(msgEdit.getText().toString());
        // Send-as-new posts the edited text as a fresh quote message; the callback clears the
        // input once it reports back.
        if (sendAsNew)
        {
            GuestMessageSender.sendQuoteMessage(
                    this,
                    guestUid, guestName,
                    content,
                    quoteBar != null ? quoteBar.getQuoteMeta(chatType, targetId) : null,
                    (o, arg) -> onEditMessageSent());
        }
        else
        {
            boolean connected = AccountService.getInstance().isConnected();
            // An in-place edit needs both device network and the IM connection; otherwise an error
            // toast is shown and the input cleared without sending.
            if (!AppUtils.isNetworkConnected(this) || !connected)
            {
                WidgetUtils.showToast(this, getString(R.string.sns_friend_info_form_info_say_hi_failure),
                        WidgetUtils.ToastType.ERROR);
                msgEdit.setText("");
                if (quoteBar != null) quoteBar.clear();
                return;
            }
            // The edit carries the new text, the local user's display name and uid, and the
            // fingerprint of the message being edited.
            EditMessageData editMessageData = new EditMessageData(content,
                    MyApplication.getInstance().getCoreManager().getLocalUserInfo().getNickNameWithRemark(),
                    MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid(),
                    MyApplication.editfpForMessage);
            GuestMessageSender.sendEditMessage(this, guestUid, guestName, editMessageData,
                    (o, arg) -> onEditMessageSent());
            // After the edit is sent, the alarm summary for this conversation is updated with the
            // new content for the edited fingerprint and the list refreshed on the UI thread; an
            // empty fingerprint stops here after a warning, and any exception is only logged.
            try
            {
                String editFingerprint = MyApplication.editfpForMessage;
                if (editFingerprint == null || editFingerprint.isEmpty())
                {
                    Log.w(AbstractChattingActivity.TAG,
                            "\u7f16\u8f91\u6d88\u606f\u5931\u8d25\uff1aeditfpForMessage \u4e3a\u7a7a");
                    return;
                }
                if (MyApplication.getInstance().getCoreManager().getAlarmsProvider() != null)
                {
                    AlarmsProvider.updateAlarmContent(this, 1, guestUid, MyApplication.editfpForMessage, content, true, true);
                    if (messageAdapter != null)
                    {
                        runOnUiThread(this::refreshList);
                    }
                }
            }
            catch (Exception e)
            {
                Log.w(AbstractChattingActivity.TAG, "\u7f16\u8f91\u6d88\u606f\u65f6\u53d1\u751f\u5f02\u5e38", e);
            }
        }
    }

    /**
     * Completion step for both edit paths: clears the input and quote and refreshes the alarm
     * entry.
     */
    private void onEditMessageSent()
    {
        msgEdit.setText("");
        if (quoteBar != null) quoteBar.clear();
        AlarmsProvider.refreshAlarm(this, 1, guestUid);
    }

    /**
     * Returns true and shows a confirm dialog when guestUid is now in the friends list; callers
     * treat true as "stop this action". Confirming opens the friend chat and closes this screen.
     */
    private boolean showFriendConfirmIfNeeded() {
        if (isAlreadyFriend()) {
            AppUtils.hideKeyboard(getSelfActivity(), msgEdit);
            WidgetUtils.showConfirmDialog(
                this,
                MessageFormat.format(
                    getResString(R.string.temp_chat_has_already_be_friend_confirm),
                    guestName),
                getResString(R.string.temp_chat_has_already_be_friend_confirm_title),
                o -> onFriendDialogOk(o),
                null
            );
            return true;
        }
        return false;
    }

    // ============================================================
    // 自定义按钮回调
    // ============================================================

    private void bindChatInputListeners() {
        // When the menu is closed, opening it waits 50 ms after the keyboard and emoji panel are
        // hidden; closing happens at once. Both paths scroll to the newest message.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getSelfActivity(), msgEdit);
                faceBoardView.hideFacePanel();
                if (!chatPlusMenu.isShowing()) {
                    bottomContentLayout.postDelayed(this::toggleMenuAfterDelay, 50);
                } else {
                    toggleMenu();
                }
            }

            private void toggleMenuAfterDelay() {
                toggleMenu();
            }

            private void toggleMenu() {
                chatPlusMenu.toggle();
                messageAdapter.scrollToBottom();
            }
        });

        msgEdit.setOnClickListener(TempChattingActivity.this::onInputClick);
        msgEdit.setOnFocusChangeListener(TempChattingActivity.this::onInputFocusChange);

        // Shows the send button when the input has text and the voice button when it is empty; the
        // plus button stays visible either way. All three TextWatcher callbacks run the same
        // update.
        msgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateButtons();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtons();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }

            private void updateButtons() {
                String content = msgEdit.getText().toString();
                if (content != null && content.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    plusButton.setVisibility(View.VISIBLE);
                    sendVoiceButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    plusButton.setVisibility(View.VISIBLE);
                    sendVoiceButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Any touch on the list dismisses the keyboard, plus menu and emoji panel.
        listView.setOnTouchListener(TempChattingActivity.this::onTouchDismiss);
    }

    /**
     * Tapping the input scrolls to the newest message and closes both panels.
     */
    private void onInputClick(View v) {
        messageAdapter.scrollToBottom();
        faceBoardView.hideFacePanel();
        chatPlusMenu.hide();
    }

    private void onInputFocusChange(View v, boolean hasFocus) {
        // Gaining focus closes the emoji panel and plus menu; losing focus changes nothing.
        if (hasFocus) {
            faceBoardView.hideFacePanel();
            chatPlusMenu.hide();
        }
    }

    private boolean onTouchDismiss(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                AppUtils.hideKeyboard(TempChattingActivity.this, msgEdit);
                chatPlusMenu.hide();
                faceBoardView.hideFacePanel();
                break;
            default:
                break;
        }
        // Returning false leaves the event to the list, so scrolling and item clicks still work.
        return false;
    }

    private void onCancelBlockClick(View v) {
        // Runs BlockUserTask with argument 0 for targetId, or guestUid when targetId is null, then
        // refreshes the block button state; "100000" is skipped.
        String targetId = this.targetId != null ? this.targetId : guestUid;
        if (targetId != null && !"100000".equals(targetId)) {
            new BlockUserTask(getSelfActivity(), targetId, 0,
                    () -> updateBlockButton()).execute(new String[0]);
        }
    }

    private void onNicknameClick(View v) {
        // Opens the chat info page with the nickname text currently shown.
        startActivity(ActivityIntents.getChatInfoIntent(getSelfActivity(), guestUid, nickNameView.getText().toString()));
    }

    private void onHoldTalkPermissionGranted(View btn, Observable o, Object arg) {
        // Permission granted: the pending state ends, and recording starts at the stored press
        // position unless the finger already lifted or the gesture was cancelled meanwhile.
        holdTalking = false;
        if (holdTalkCancelled) return;
        voiceRecordController.onHoldTalkDown(touchDownX, touchDownY, btn);
    }

    private void onHoldTalkPermissionDenied(Observable o, Object arg) {
        // Permission denied ends the pending state and marks the gesture cancelled.
        holdTalking = false;
        holdTalkCancelled = true;
    }

    private boolean onVoiceTouch(View btn, MotionEvent event) {
        if (voiceRecordController == null) {
            return false;
        }
        // Guest "100000" swallows every touch on the voice button; a guest who is now a friend
        // gets the confirm dialog on press and no recording.
        if ("100000".equals(guestUid)) {
            return true;
        }
        if (isAlreadyFriend()) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) showFriendConfirmIfNeeded();
            return true;
        }

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A press stores its position, enters the pending state and asks for microphone
                // permission; recording itself starts in the grant callback.
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                holdTalking = true;
                holdTalkCancelled = false;
                btn.setBackgroundResource(R.drawable.chat_realvoice_btn_pressed);
                PermissionRequester.requestRecordAudioPermission(getSelfActivity(),
                    (o, arg) -> onHoldTalkPermissionGranted(btn, o, arg),
                    (o, arg) -> onHoldTalkPermissionDenied(o, arg));
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves during the permission wait are consumed without reaching the recorder.
                if (holdTalking) return true;
                voiceRecordController.onHoldTalkMove(event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel that comes while permission is pending marks the gesture cancelled and
                // does not touch the recorder. Otherwise recording stops as cancelled (true).
                if (holdTalking) {
                    holdTalkCancelled = true;
                    btn.setBackgroundResource(R.drawable.chat_realvoice_btn);
                    return true;
                }
                btn.setBackgroundResource(R.drawable.chat_realvoice_btn);
                voiceRecordController.onHoldTalkUp(true, event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
                btn.setBackgroundResource(R.drawable.chat_realvoice_btn);
                // A lift before permission arrives cancels the gesture, so the recorder is never
                // started for it; after the grant, a lift ends recording normally (false).
                if (holdTalking) {
                    holdTalkCancelled = true;
                    return true;
                }
                voiceRecordController.onHoldTalkUp(false, event.getRawX(), event.getRawY());
                return true;
            default:
                return false;
        }
    }

    /**
     * Observer passed by onSendClick: clears the input, the quote and the stored text draft when
     * the send calls back.
     */
    private void clearInputAfterSend(Observable o, Object arg) {
        msgEdit.setText("");
        if (quoteBar != null) quoteBar.clear();
        clearDraft();
    }

    /**
     * 处理发送消息
     */
    private void onSendClick(View v) {
        // Order matters: guest "100000" and the friend check stop first; then edit mode routes to
        // sendEditedMessage, and otherwise the input is sent normally.
        if ("100000".equals(guestUid)) return;
        if (showFriendConfirmIfNeeded()) return;
        if (MyApplication.editingMessage) {
            sendEditedMessage();
        } else {
            sendFromInput((o, arg) -> clearInputAfterSend(o, arg));
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onAddFriendClick(View v) {
        FriendRequestDialog.showRequestDialog(getSelfActivity(), guestUid, guestName, sourceType);
    }

    private void fitBackgroundToScreen(ImageView bg) {
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the display's full pixel height, for example 2400 on a 1080x2400 display, as the
        // image height.
        int screenHeight = metrics.heightPixels;
        android.view.ViewGroup.LayoutParams lp = bg.getLayoutParams();
        lp.height = screenHeight;
        bg.setLayoutParams(lp);
    }

    private void sendReadReceiptFromResume() {
        sendReadReceipt();
    }

    private void refreshList() {
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshChatView() {
        messageAdapter.notifyDataSetChanged();
    }

    // ============================================================
    // 陌生人专属：判断是否已是好友
    // ============================================================

    private boolean isAlreadyFriend()
    {
        // Checked at each action rather than cached, so a friendship made while this screen is
        // open takes effect on the next action.
        return getCoreManager().getFriendsProvider().containsFriend(guestUid);
    }

    private void onFriendDialogOk(Object o) {
        Intent intent = ActivityIntents.getFriendChattingIntent(TempChattingActivity.this, guestUid);
        startActivity(intent);
        finish();
    }

    // ============================================================
    // Intent 数据
    // ============================================================

    @Override
    protected void initDataFromIntent()
    {
        super.initDataFromIntent();

        // The parsed list holds uid, name and source type at indexes 0, 1 and 2; the cast at index
        // 2 needs an Integer there. targetId and targetNickname then mirror the guest fields for
        // the base class.
        ArrayList<Object> args = ActivityIntents.parseTempChattingArgs(getIntent());
        guestUid = (String) args.get(0);
        guestName = (String) args.get(1);
        sourceType = (Integer) args.get(2);

        // 为基类字段赋值
        targetId = guestUid;
        targetNickname = guestName;
    }

    // ============================================================
    // AbstractChattingActivity 钩子实现
    // ============================================================
    @Override
    public void onLocationPicked(LocationMeta meta) {
        LocationPickerLauncher.openLocationPicker(this, meta);
    }

    @Override
    public void onLiveShareRequested() {
        // Live location sharing only shows an informational toast here.
        WidgetUtils.showToast(this, getString(R.string.location_share_live_pending),
                WidgetUtils.ToastType.INFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches by request code: 1001 and 1002 to the media helper, 1004 as a picked file
        // sent to this guest, 1006 as a recorded short video, 1011 as a target chooser result from
        // plus menu keys 7 and 8, 1012 as a forward result and 1015 as a location. Other codes are
        // left to the base class call above.
        if (requestCode == 1001 || requestCode == 1002) {
            sendMediaHelper.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1004) {
            FileSender.handleFilePickResult(this, requestCode, resultCode, data,
                DigitStrings.ONE, guestUid, guestName);
        } else if (requestCode == 1006) {
            super.onVideoRecorded(data);
        } else if (requestCode == 1011) {
            super.onLocalCardResult(TempChattingActivity.this, messageAdapter, data);
        } else if (requestCode == 1012) {
            super.onForwardResult(TempChattingActivity.this, messageAdapter, data);
        } else if (requestCode == 1015) {
            super.onLocationResult(TempChattingActivity.this, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so anything the base class reads during creation already sees
        // chat type 1.
        chatType = 1;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the title animator, closes the voice dialog, clears the adapter's face reply
        // cache and stops playback, detaches the session observer, then cancels the title loop and
        // polling before the base class tears down.
        if (titleHintView != null) {
            TextViewAnimatorHelper.release(titleHintView);
        }
        if (sendVoiceDialog != null)
        {
            sendVoiceDialog.dismiss();
        }
        if (messageAdapter != null)
        {
            messageAdapter.clearFaceReplyCache();
            messageAdapter.stopVoicePlayback();
        }
        unbindMessageObservable(guestUid);
        titleHandler.removeCallbacks(titleRunnable);

        stopPolling();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        if (voiceRecordController != null)
        {
            // Aborts any hold-to-talk recording before the base class pauses.
            voiceRecordController.onHoldTalkAbort();
        }
        super.onPause();
        // Clears the current chatting uid and the message events observer; onResume sets both
        // again.
        getCoreManager().setCurrentChattingUid(null);
        getCoreManager().getMessageEvents().setObserver(null);

        if (sendVoiceDialog != null)
        {
            sendVoiceDialog.hide();
        }

        // Polling runs only while the screen is resumed.
        stopPolling();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateBlockButton();

        // 根据对方消息提醒设置显示屏蔽图标
        silentIconView.setVisibility(!LoginInfoStore.isMessageToneOn(this, guestUid) ?
                View.VISIBLE : View.GONE);

        // Marks this guest as the conversation on screen and installs the list-refreshing
        // observer.
        getCoreManager().setCurrentChattingUid(guestUid);

        getCoreManager().getMessageEvents().setObserver(basicObserver);

        AlarmMessageDto alarmDto = MyApplication.getInstance().getCoreManager().getAlarmsProvider().findAlarmByType(
                AlarmsProvider.TYPE_GUEST,
                guestUid);
        // When the guest alarm has a positive unread count, a read receipt follows after 5
        // seconds; the alarm's read status is set right away below.
        if (alarmDto != null && StringUtils.toInt(alarmDto.getFlagNum()) > 0)
        {
            new Handler().postDelayed(() -> {
                sendReadReceiptFromResume();
            }, 5000);

        }
        getCoreManager().getAlarmsProvider().setReadStatusAt(AlarmsProvider.TYPE_GUEST, guestUid, 0, true);

        // 启动轮询补发（仅调度，不在此发送）
        startPolling();
        // Polling starts before the title status, and the voice draft is restored last.
        updateTitleStatus();
        if (voiceRecordController != null)
        {
            voiceRecordController.resumeDraft();
        }
    }

    // ============================================================
    // 内部类
    // ============================================================

    /**
     * 陌生人消息适配器
     */
    private class GuestMessageAdapter extends BaseChattingListAdapter
    {
        /**
         * Passes false to the base adapter along with the chat identity; list data comes from the
         * activity's messageObservable through getChatDataSource.
         */
        public GuestMessageAdapter(Activity context, ListView listView, int chatType, String targetId)
        {
            super(context, listView, chatType, targetId, false);
        }

        @Override
        protected ArrayListObservable getChatDataSource()
        {
            // Returns whatever messageObservable currently holds, so it follows the replacement
            // made in initMessageList.
            return messageObservable;
        }

        @Override
        protected void onScrolledToBottom()
        {
            // Reaching the bottom resets the unread badge count.
            if (jumpMessageBadge != null) {
                jumpMessageBadge.reset();
            }
        }

        @Override
        protected void onResendMessage(Message message)
        {
            // 媒体消息（图片/语音/文件/短视频）重发前需要网络可用
            if (message != null &&
                    (message.getMsgType() == MsgType.TYPE_IMAGE ||
                            message.getMsgType() == MsgType.TYPE_VOICE ||
                            message.getMsgType() == MsgType.TYPE_FILE ||
                            message.getMsgType() == MsgType.TYPE_SHORTVIDEO) &&
                    (!AppUtils.isNetworkConnected(context) ||
                            !AccountService.getInstance().isConnected()))
            {
                // Media resends need both device network and the IM connection; otherwise a
                // warning is shown and nothing is resent.
                WidgetUtils.showTip(context, getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
                return;
            }

            // 统一清理快照：resend 前尝试 removeMessageByFingerPrint
            if (message != null &&
                    (message.getMsgType() == MsgType.TYPE_IMAGE ||
                            message.getMsgType() == MsgType.TYPE_VOICE ||
                            message.getMsgType() == MsgType.TYPE_FILE ||
                            message.getMsgType() == MsgType.TYPE_SHORTVIDEO))
            {
                // Before a media resend the old entry is removed by fingerprint; a missing
                // fingerprint or a removal that finds nothing stops with a failure toast.
                String fp = message.getFingerPrintOfProtocal();
                if (TextUtils.isEmpty(fp))
                {
                    WidgetUtils.showToast(context, context.getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
                    return;
                }
                PrivateChatStore.RemoveResult removeResult = MyApplication.getInstance().getCoreManager().getMessagesProvider()
                        .removeMessageByFingerPrint(context, guestUid, fp, true);
                if (removeResult == null || !removeResult.isFound())
                {
                    WidgetUtils.showToast(context, context.getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
                    return;
                }
            }

            // Forwarded outgoing messages go through resendOrForward; all others go through
            // resend.
            if (message.isForwardOutgoing())
            {
                MessageResender.resendOrForward((Activity) context, true, message, guestUid, guestName, null);
            }
            else
            {
                MessageResender.resend((Activity) context, message, guestUid, guestName);
            }
        }

        @Override
        protected void onTextMessageAction(int msgType, boolean resend, String extraString, String fingerPrint)
        {
            // Guest "100000" ignores text and voice actions.
            if ("100000".equals(guestUid)) return;

            // Only a resend of type 2 sends a voice message. Other types are ignored here.
            if (resend && msgType == MsgType.TYPE_VOICE)
            {
                // The extra string is sent as the voice content under the original fingerprint.
                GuestMessageSender.sendVoiceMessage((Activity) context, guestUid, guestName, extraString, fingerPrint, null);
            }
        }

        @Override
        protected void onImageMessageAction(int msgType, boolean resend, ImageMeta localMeta, String fingerPrint)
        {
            // Guest "100000" ignores image actions.
            if ("100000".equals(guestUid)) return;

            // Only a resend of type 1 sends the image.
            if (resend && msgType == MsgType.TYPE_IMAGE)
            {
                GuestMessageSender.sendImageMessage((Activity) context, guestUid, guestName, localMeta, fingerPrint, null);
            }
        }
    }

    // ============================================================
    // 已读回执
    // ============================================================

    private void sendReadReceipt()
    {
        // Throttled to one receipt per 5000 ms: calls at 0 ms and 3000 ms send once, and a call at
        // 5000 ms sends again. The receipt carries the current time, the local uid and 1.
        long now = System.currentTimeMillis();

        if (now - lastReadSentTime < 5000)
        {
            return;
        }
        lastReadSentTime = now;

        final long date = System.currentTimeMillis();
        final ReadMessageData readMessageData = new ReadMessageData(date, MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid(), 1);
        GuestMessageSender.sendReadMessage(this, guestUid, guestName, readMessageData, null);
    }

    // ============================================================
    // 标题状态
    // ============================================================

    private void updateTitleStatus()
    {
        // Starts with the target id; when disconnected it shows the linking text, when connected
        // but syncing the receiving text, and in both cases restarts the 100 ms title loop that
        // later restores the id.
        titleHintView.setText(targetId);
        boolean connected = AccountService.getInstance().isConnected();
        if (!connected)
        {
            TextViewAnimatorHelper.setTextWithAnimation(this, titleHintView, R.string.chatting_status_linking);
            titleHandler.removeCallbacks(titleRunnable);
            titleHandler.postDelayed(titleRunnable, 100);
        }
        else if (connected && MyApplication.messageSyncReceiving)
        {
            TextViewAnimatorHelper.setTextWithAnimation(this, titleHintView, R.string.title_message_receiving);
            titleHandler.removeCallbacks(titleRunnable);
            titleHandler.postDelayed(titleRunnable, 100);
        }
    }

    // ============================================================
    // 轮询补发
    // ============================================================

    private void startPolling()
    {
        // Removes any queued tick first, so repeated onResume calls never run two loops, then runs
        // one tick at once.
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.post(pollRunnable);
    }

    private void stopPolling()
    {
        mainHandler.removeCallbacks(pollRunnable);
        pendingFingerprint = null; // 停止轮询时清空待查指纹
    }

    /**
     * 检测当前聊天页中是否有需要补发的消息，每 1.2 秒调用一次。
     */
    private void pollPendingStatus()
    {
        // Each tick, while connected: wait while the last checked message is still sending; skip
        // if less than 1800 ms passed since the last check began; otherwise pick the first stale
        // outgoing message and start a server check. Example: a check starts at t=0; at 1200 the
        // debounce still blocks; at 2400 a new check can start once the earlier message is no
        // longer sending.
        if (messageObservable == null || TextUtils.isEmpty(guestUid)) return;

        // --- 未连接时直接跳过 ---
        if (!AccountService.getInstance().isConnected()) return;

        final long now = System.currentTimeMillis();

        // 1. 检查待查指纹对应的消息是否仍在发送中
        if (!TextUtils.isEmpty(pendingFingerprint))
        {
            Message pending = findOutgoingMessage(pendingFingerprint);
            // A message still sending means the earlier check or retry is in flight; any other
            // state, or a message no longer in the list, frees the slot.
            if (pending != null && pending.getSendStatus() == Message.SendStatus.sending)
            {
                return;
            }
            // 已不在发送中，清空待查指纹
            pendingFingerprint = null;
        }

        // 2. 防抖
        if (now - pendingSendTime < 1800L) return;

        // 3. 找超时的待发消息
        final Message staleMsg = findStaleMessage(now);
        if (staleMsg == null) return;

        // 4. 发起异步查询
        startSendStatusCheck(staleMsg, now);
    }


    private void startSendStatusCheck(Message message, long now)
    {
        final String fp = message.getFingerPrintOfProtocal();
        // The fingerprint and time are recorded before the background query, so later ticks wait
        // for this check instead of starting another one.
        pendingFingerprint = fp;
        pendingSendTime = now;
        ThreadUtils2.runInBackground(() -> checkServerSendStatus(fp));
    }


    /**
     * Matches only outgoing messages of a retryable type. The first item with an equal fingerprint
     * wins.
     */
    private Message findOutgoingMessage(String fingerPrint)
    {
        // A null or empty fingerprint matches nothing.
        if (messageObservable == null || TextUtils.isEmpty(fingerPrint)) return null;

        final List<Message> items = messageObservable.getItems();
        if (items == null || items.isEmpty()) return null;

        for (Message item : items)
        {
            if (item == null || !item.isOutgoing()) continue;
            if (!isRetryableType(item.getMsgType())) continue;
            if (TextUtils.equals(fingerPrint, item.getFingerPrintOfProtocal()))
            {
                return item;
            }
        }
        return null;
    }


    private Message findStaleMessage(long now)
    {
        // Scans from the first item and returns the first outgoing, retryable message with a
        // fingerprint that isStaleSend accepts, so each check handles one message.
        final List<Message> items = messageObservable.getItems();
        if (items == null || items.isEmpty()) return null;

        for (Message item : items)
        {
            if (item == null) continue;
            if (!item.isOutgoing()) continue;
            if (!isRetryableType(item.getMsgType())) continue;

            String fingerPrint = item.getFingerPrintOfProtocal();
            if (TextUtils.isEmpty(fingerPrint)) continue;

            if (isStaleSend(item, now))
            {
                return item;
            }
        }
        return null;
    }


    private void updateBlockButton()
    {
        // When the partner is blacklisted the input area is hidden through onMultiSelectEntered
        // and the unblock button shown; otherwise the input bar returns and the button hides.
        // Nothing happens for "100000" or when no id is known.
        String id = targetId != null ? targetId : guestUid;
        if (id == null || "100000".equals(id)) return;

        View btnCancelBlock = findViewById(R.id.btn_cancel_block);

        if (BlacklistChecker.isBlacklisted(id))
        {
            onMultiSelectEntered();
            if (btnCancelBlock != null) btnCancelBlock.setVisibility(View.VISIBLE);

        }
        else
        {
            onMultiSelectExited();
            if (btnCancelBlock != null) btnCancelBlock.setVisibility(View.GONE);
        }
    }

    // ============================================================
    // 工具方法
    // ============================================================

    private boolean isRetryableType(int type)
    {
        // Text, lottie and the four media types are the messages the poller checks and retries.
        return type == MsgType.TYPE_TEXT ||
                type == MsgType.TYPE_LOTTIE ||
                type == MsgType.TYPE_IMAGE ||
                type == MsgType.TYPE_VOICE ||
                type == MsgType.TYPE_FILE ||
                type == MsgType.TYPE_SHORTVIDEO;
    }

    private boolean isMediaType(int type)
    {
        // Media types get the 30 second timeout and the upload stage check in isStaleSend.
        return type == MsgType.TYPE_IMAGE ||
                type == MsgType.TYPE_VOICE ||
                type == MsgType.TYPE_FILE ||
                type == MsgType.TYPE_SHORTVIDEO;
    }


    private boolean isStaleSend(Message message, long now)
    {
        // A failed send is always stale, and any status other than sending never is. A sending
        // media message whose secondary status is pending or processing is not stale; otherwise it
        // is stale 30000 ms after its date. A sending text or lottie message is stale after 2500
        // ms. A date of 0 or less counts as stale at once. Example: text dated 3000 ms ago is
        // stale; an image dated 20000 ms ago is not yet.
        int sendStatus = message.getSendStatus();
        if (sendStatus == Message.SendStatus.sendFaild) return true;
        if (sendStatus != Message.SendStatus.sending) return false;

        if (isMediaType(message.getMsgType()))
        {
            int sendStatusSecondary = message.getSendStatusSecondary();
            // 上传中或上传完成（等待回执）不算超时
            if (sendStatusSecondary == Message.SendStatusSecondary.pending ||
                    sendStatusSecondary == Message.SendStatusSecondary.processing)
            {
                return false;
            }
            // 其他情况：超过 30 秒视为超时
            long date = message.getDate();
            return date <= 0 || now - date >= 30000L;
        }

        long date = message.getDate();
        return date <= 0 || now - date >= 2500L;
    }


    private void resendMessageByType(String fingerPrint, boolean queryOk, boolean serverExists, long msgTime)
    {
        // Runs on the UI thread with the server's answer. A message that is gone or already
        // received clears the pending slot and stops here.
        Message pending = findOutgoingMessage(fingerPrint);
        if (pending == null || pending.getSendStatus() == Message.SendStatus.beReceived)
        {
            pendingFingerprint = null;
            return;
        }

        // The server already has the message: it is marked received with the server's message time
        // and the slot cleared, with no resend.
        if (queryOk && serverExists)
        {
            QosAckHelper.markHttpReceived(this, pending, false, msgTime);
            pendingFingerprint = null;
            return;
        }

        // Otherwise the message is resent through the sender for its type; the slot stays set, so
        // the poller waits while the resend keeps the message in sending state.
        if (pending.getMsgType() == MsgType.TYPE_IMAGE)
        {
            PreviewAndSendActivity.retryImageMessage(this, DigitStrings.ONE, guestUid, guestName, pending, null);
        }
        else if (pending.getMsgType() == MsgType.TYPE_VOICE)
        {
            VoiceSender.sendVoiceMessage(this, DigitStrings.ONE, guestUid, guestName, pending, null);
        }
        else if (pending.getMsgType() == MsgType.TYPE_FILE)
        {
            FileSender2.autoRetryFileMessage(this, DigitStrings.ONE, guestUid, guestName, pending, null);
        }
        else if (pending.getMsgType() == MsgType.TYPE_SHORTVIDEO)
        {
            ShortVideoSender.autoRetryShortVideo(this, DigitStrings.ONE, guestUid, guestName, pending, null);
        }
        else
        {
            // 其他类型：统一走 MessageResender.resend()
            MessageResender.resend(this, pending, guestUid, guestName);
        }
    }


    private void checkServerSendStatus(String fingerPrint)
    {
        // Runs on a background thread. queryOk is true only when the server answers with success
        // and a return value; any exception leaves it false, which resendMessageByType treats like
        // "not on the server" and resends.
        boolean queryOk = false;
        boolean serverExists = false;
        long msgTime = 0;
        try
        {
            DataFromServer response = HttpRestHelper.queryMessageByFingerprint(fingerPrint);
            if (response != null && response.isSuccess() && response.getReturnValue() != null)
            {
                queryOk = true;
                HttpRestHelper.ExistsResult result = HttpRestHelper.parseMessageExistsByFingerprintFromServer(String.valueOf(response.getReturnValue()));
                serverExists = result.exists;
                msgTime = result.msgTime;
            }
        }
        catch (Exception ignored)
        {
        }
        final boolean finalQueryOk = queryOk;
        final boolean finalServerExists = serverExists;
        final long finalMsgTime = msgTime;
        // The result goes back to the UI thread because resendMessageByType reads the message list
        // and starts senders that take this activity.
        runOnUiThread(() -> resendMessageByType(fingerPrint, finalQueryOk, finalServerExists, finalMsgTime));
    }

}
