/*
 * Drives one group chat screen. The group id and name come from the launching intent. The screen
 * then builds the message list, input bar, emoji panel and plus panel, and observes the group's
 * message list so that each add or set event refreshes the adapter, the scrolling and the unread
 * badge. Text, edits, media, voice, live location and group calls go out through sender helpers
 * and the call kit, all keyed by toId. While resumed, a 1200 ms poller finds outgoing messages
 * stuck in sending, asks the server by fingerprint whether each arrived, and marks it received or
 * resends it. Receivers, observers and handlers set up in onCreate, registerReceivers and onResume
 * are released in onPause and onDestroy.
 */
package com.selsatec.chat.logic.chat_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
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
import com.selsatec.chat.logic.chat_root.model.LocationSharingMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.ReadMessageData;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LiveLocationSharingActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerBottomSheet;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.ChatBroadcasts;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.TextViewAnimatorHelper;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.TokenMainActivity;
import com.tencent.cloud.tuikit.engine.call.TUICallDefine;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.call.TUICallObserver;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit;

import de.hdodenhof.circleimageview.CircleImageView;

import app.alarm.AlarmMessageDto;
import chatwidget.BackToLatestHelper;
import app.chat.ui.ChatPlusMenu;
import groupui.GroupPlusMenu;
import chat.ui.QuoteBar;
import chat.ui.UnreadBadge;
import app.common.AppUtils;
import app.common.ObserverBase;
import app.filesend.FileSender;
import app.filesend.FileSender2;
import com.selsatec.chat.logic.sns_group.GroupInfoLauncher;
import app.chat.group.GroupMessageHandler;
import app.chat.group.GroupMessageSender;
import app.chat.group.MessageHelper;

import app.chat.ui.ThrottleRegistry;
import app.account.AccountService;
import app.chat.group2.GroupJoinHelper;
import app.chat.group2.LiveLocationSharing;
import app.chat.group2.LocationChoiceSheet;
import app.maps.PlayServicesChecker;
import app.mention.AtTextWatcher;
import app.permission.PermissionRequester;
import app.im.QosAckHelper;
import chat.sendmedia.SendMediaHelper;
import app.session.DigitStrings;
import app.session.ImSessionManager;
import app.shortvideo.ShortVideoSender;
import app.util.StringUtils;
import app.util.ThreadUtils2;
import voice.RecordingBackHandler;
import app.voice.VoiceRecordController;
import app.voice.VoiceSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 群聊天界面类。
 */
public class GroupChattingActivity extends AbstractChattingActivity implements LocationPickerBottomSheet.OnLocationPickListener {
	private static final String TAG = "GroupChattingActivity";
	/** The group's id (also the base's targetId) and name. */
	String toId;
	String toName;

	/**
	 * True when GroupEntity classes toId as the world chat. That mode shows the tone switch
	 * instead of group info, and skips @-mentions and typing notices. It also opens the location
	 * picker directly.
	 */
	boolean isWorldChat() {
		return GroupEntity.isWorldChat(toId);
	}

	private ImSessionManager getIMClientManager() {
		return getCoreManager();
	}

	/** Focuses the input box, shows the keyboard, then runs after (may be null). */
	private void focusInputAndRun(Runnable after) {
		// The cursor goes after the last character so typing continues at the end. showSoftInput
		// is skipped when the input method service is unavailable.
		msgEdit.requestFocus();
		msgEdit.setSelection(msgEdit.getText().length());
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(msgEdit, 0);
		}
		if (after != null) {
			after.run();
		}
	}

	/** 列表上方的标题文本区域 */
	private TextView titleView;
	private ImageView silentIconView;

	/** 语音按钮 */
	private Button sendVoiceBtn;
	private Button sendBtn;

	/** 输入框旁的"加号"按钮，点击后显示图片、拍照等功能面板 */
	private Button plusBtn;
	EditText msgEdit;
	private Button openFaceBtn;
	private TextView prohibitText;
	private FaceBoardView faceBoardView;
	private GroupChattingAdapter chatAdapter;

	/** 标题下方的状态文本（成员数量、输入中等） */
	private TextView liveStatusView;

	/** 消息列表UI */
	private ListView mListView;

	/** 当前正在输入的群成员uid */
	private String typingSenderId;
	/**
	 * Holds LoginInfoStore.isShowNickname for this group. onResume refreshes it, and the adapter's
	 * showSenderName returns it.
	 */
	private boolean silenced = true;
	/** “按住说话”按钮 */
	private Button voicePressBtn = null;
	/** 返回按钮 */
	private Button backBtn = null;
	/** “系统公告（禁言）”状态栏 */
	private ViewGroup bbsHintLayout = null;
	/** “消息提示音”布局容器 */
	private ViewGroup silenceLayout = null;
	/** “消息提示音”开关 */
	private CheckBox silenceCheckBox = null;
	/** “右上角：群信息”按钮布局容器 */
	private ViewGroup titleGroupInfoLayout = null;
	/** 群信息入口：右上角群头像按钮 */
	private CircleImageView titleRightAvatar = null;
	/** 新消息提示 */
	private UnreadBadge jumpMessageView = null;

	private BackToLatestHelper backToLatestView = null;

	private RelativeLayout rootLayout = null;

	private SendMediaHelper sendMediaHelper = null;

	private SendVoiceDialog sendVoiceDialog = null;

	private VoiceRecordController voiceRecorder = null;

	private boolean voiceRecordingFlag = false;

	/**
	 * True from ACTION_DOWN until the record-audio permission callback answers. While it is set,
	 * moves are ignored and lifts only arm voiceCancelArmed instead of reaching voiceRecorder.
	 */
	private boolean voicePressed = false;

	/**
	 * Set when the finger lifts before permission is granted, or when permission is refused.
	 * onHoldTalkPermissionGranted then skips startRecording, so a quick tap never records.
	 */
	private boolean voiceCancelArmed = false;

	/**
	 * Raw screen position of the ACTION_DOWN, kept so that recording can start from that point
	 * once permission is granted.
	 */
	private float touchStartX = 0;

	private float touchStartY = 0;

	private FrameLayout bottomContentLayout = null;

	/** “更多”布局面板 */
	private ChatPlusMenu chatPlusMenu = null;

	/** 根据输入文本来筛查@之用 */
	AtTextWatcher mentionHelper = null;

	/**
	 * The group's observable message list. initMessageList puts an empty placeholder here, because
	 * the adapter reads it through getChatDataSource. loadMessages then replaces it with the
	 * provider's list.
	 */
	private ArrayListObservable messageList = null;

	/*侦听消息列表“动态”变化的观察者*/
	private ObserverBase messageObserver = null;

	/*用于为listview动态更新ui的Observer*/
	private ObserverBase adapterObserver = createRefreshObserver();

	/**
	 * Main-looper handler that runs sendStatusPoller.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Fingerprint of the message whose server check or resend is in flight. While it is set and
	 * that message is still sending, pollPendingSend starts nothing new.
	 */
	private String pendingFingerprint = null;
	/**
	 * Time of the last resendMessage call. pollPendingSend waits at least 1800 ms after it before
	 * picking another candidate.
	 */
	private long pendingSendTime = 0L;

	/**
	 * 收到“群名称被修改”信息的广播接收者.
	 */
	private BroadcastReceiver groupNameReceiver = null;

	/**
	 * 收到“群成员数量变化”信息的广播接收者
	 */
	private BroadcastReceiver memberCountReceiver = null;

	/**
	 * Runs memberRefreshRunnable 5000 ms after the latest typing notice, which brings back the
	 * member count.
	 */
	private Handler memberRefreshHandler = new Handler(Looper.getMainLooper());

	/**
	 * Cleared together with the typing flags, both on send and by resetTypingState.
	 */
	private boolean sendPending = false;

	/**
	 * Runs typingStopRunnable. unbindMessageList drops all of its pending callbacks.
	 */
	private Handler typingHandler = new Handler(Looper.getMainLooper());

	/** 视频通话观察者 */
	private TUICallObserver callObserver = null;

	/** 当前通话的群组ID */
	private String callGroupId = null;
	/**
	 * 接收退群通知广播
	 */
	private BroadcastReceiver exitGroupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String gid = intent.getStringExtra("groupId");
			String action_name = intent.getStringExtra("action_name");

			// Both extras are required. A broadcast for another group, or one with any other
			// action_name, is ignored, so only a kick, dismiss or exit of this group shows a toast
			// and closes the screen.
			if (gid == null || action_name == null) return;

			Activity act = getThisActivity();
			String toastMsg = null;

			// 判断具体 action
			if (toId.equals(gid) && action_name.equals("kick_group")) {
				// Kick notices append the group name to the message text.
				toastMsg = getString(R.string.kick_group) + toName;
			} else if (toId.equals(gid) && action_name.equals("dissmiss_group")) {
				toastMsg = getString(R.string.dissmiss_group);
			} else if (toId.equals(gid) && action_name.equals("exit_group")) {
				toastMsg = getString(R.string.exit_group);
			}else {
				// 与当前群无关或 action_name 不匹配，不做处理
				return;
			}

			// 执行显示提示窗口
			WidgetUtils.showToast(act, toastMsg, WidgetUtils.ToastType.OK);

			// 退出当前群聊界面
			finish();
		}
	};

	/**
	 * Main-looper handler for liveStatusRunnable and for the delayed status re-checks in
	 * refreshMemberCount. onDestroy removes everything it holds.
	 */
	private Handler liveStatusHandler = new Handler(Looper.getMainLooper());
	/**
	 * Re-runs every 100 ms while the account is offline, leaving the text as it is. It also
	 * re-runs while messages are still arriving, showing the receiving text. Once online and idle,
	 * it stops and shows the member count from the cached group, or leaves the text unchanged when
	 * the group is not cached.
	 */
	private Runnable liveStatusRunnable = new Runnable() {

		@Override
		public void run() {
			// 只有在线才执行后续逻辑
			if (!AccountService.getInstance().isOnline()) {
				// 离线状态继续轮询即可
				liveStatusHandler.postDelayed(this, 100);
				return;
			}

			// 判断消息传输状态
			if (MyApplication.messageReceiving) {
				TextViewAnimatorHelper.setTextWithAnimation(getThisActivity(), liveStatusView, R.string.title_message_receiving);
				liveStatusHandler.postDelayed(this, 100);
			} else {
				liveStatusHandler.removeCallbacks(this);
				GroupEntity g = getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
				if (g != null) {
					liveStatusView.setText(getString(R.string.group_members_count) + " " + g.getG_member_count());
				}
			}
		}
	};

	/**
	 * 构造方法
	 */
	public GroupChattingActivity() {
		super();
	}

	@Override
	public void finish() {
		// confirmLeaveLiveLocation returns true when it has shown the end-sharing dialog, so
		// finishing waits for the user. Its positive button calls finish again through
		// finishActivity, which goes through this check once more.
		if (!confirmLeaveLiveLocation()) {
			super.finish();
		}
	}

	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();
		// Index 0 is the group id and index 1 the group name. Both are in place before onCreate
		// and onInitData use toId.
		ArrayList data = ActivityIntents.parseChatIntent(getIntent());
		targetId = toId = (String) data.get(0);
		toName = (String) data.get(1);
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		// Assigned before super.onCreate, so chatType already holds 2 while the base class is
		// created. Later, chatType is passed to the adapter, the quote bar and the face board.
		chatType = 2;
		super.onCreate(savedInstance);

		// 注册退群通知广播接收器
		LocalBroadcastManager.getInstance(this).registerReceiver(exitGroupReceiver,
			new IntentFilter("ACTION_EXIT_GROUP_CHAT"));

		// 注册群成员数量更新广播接收器（实时更新）
		memberCountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The count shown is re-read from the groups provider rather than taken from the
				// broadcast. It is applied on the UI thread through refreshMemberCount.
				final String broadcastGroupId = intent.getStringExtra("KEY_GROUP_ID");

				Log.d(TAG, "✅ 收到群信息更新广播: groupId=" + broadcastGroupId + ", toId=" + toId);

				// 只刷新当前群聊的成员数量
				if(broadcastGroupId != null && toId != null && broadcastGroupId.equals(toId)) {
					GroupEntity groupEntity = getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
					if (groupEntity != null) {
						Log.d(TAG, "✅ 刷新群成员数量: gid=" + toId + ", count=" + groupEntity.getG_member_count());
						runOnUiThread(() -> refreshMemberCount(groupEntity.getG_member_count()));
					} else {
						Log.w(TAG, "⚠️ 群信息为空，无法刷新成员数量: gid=" + toId);
					}
				} else {
					Log.d(TAG, "⚠️ 忽略非当前群组的广播: groupId=" + broadcastGroupId + ", toId=" + toId);
				}
			}
		};
		// Registered with LocalBroadcastManager, so only in-process local broadcasts reach it.
		// onDestroy unregisters it and nulls the field.
		LocalBroadcastManager.getInstance(this).registerReceiver(memberCountReceiver,
			new IntentFilter("com.selsatec.chat.ACTION_REFRESH_GROUP_INFO"));

		// 初始化通话观察者
		initCallObserver();
		// initCallObserver must run first so that callObserver is non-null when it is added.
		// onDestroy removes this same instance.
		TUICallEngine.createInstance(this).addObserver(callObserver);
	}

	/**
	 * 初始化通话观察者
	 */
	private void initCallObserver() {
		// Keeps MyApplication's shared call flags in step with call engine events: inCall, the
		// current call's group id, and showCallFloatWindow.
		callObserver = new TUICallObserver() {
			@Override
			public void onCallBegin(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallObserverExtraInfo extraInfo) {
				super.onCallBegin(callId, mediaType, extraInfo);
				MyApplication.inCall = true;

				// 保存当前通话的群组ID（优先使用回调中的信息）
				callGroupId = null;

				// 方式1. 从 chatGroupId 获取
				if (extraInfo != null && extraInfo.chatGroupId != null && !extraInfo.chatGroupId.isEmpty()) {
					callGroupId = extraInfo.chatGroupId;
				}
				// 方式2. 从 roomId 中解析群组ID
				else if (extraInfo != null && extraInfo.roomId != null && extraInfo.roomId.strRoomId != null) {
					// The room id has the form built in startGroupCall, and the third
					// underscore-separated field is taken. For example, group_u1_g9_123 splits to
					// [group, u1, g9, 123] and yields g9. Fewer than three fields leaves
					// callGroupId null.
					String roomIdStr = extraInfo.roomId.strRoomId;
					if (roomIdStr.startsWith("group_")) {
						String[] parts = roomIdStr.split("_");
						if (parts.length >= 3) {
							callGroupId = parts[2];
						}
					}
				}

				// 如果还是没有，使用当前界面的群组ID
				if (callGroupId == null || callGroupId.isEmpty()) {
					// With neither chatGroupId nor a parsable room id, the call is attributed to
					// this screen's group.
					callGroupId = toId;
				}

				// 设置通话状态
				MyApplication.currentCallGroupId = callGroupId;
				MyApplication.currentCallUserId = null;
				// The floating-window flag follows callConnected, which the success callback in
				// startGroupCall sets to true.
				MyApplication.showCallFloatWindow = MyApplication.callConnected;

				Log.d(TAG, "通话开始: callId=" + callId + ", currentCallGroupId=" + callGroupId + ", toId=" + toId);
			}

			@Override
			public void onCallEnd(String callId, TUICallDefine.MediaType mediaType, TUICallDefine.CallEndReason reason, String userId, long totalTime, TUICallDefine.CallObserverExtraInfo extraInfo) {
				super.onCallEnd(callId, mediaType, reason, userId, totalTime, extraInfo);
				MyApplication.inCall = false;

				// 记录通话结束的群组ID
				String endGroupId = null;
				if (extraInfo == null || extraInfo.chatGroupId == null || extraInfo.chatGroupId.isEmpty()) {
					if (extraInfo != null && extraInfo.roomId != null && extraInfo.roomId.strRoomId != null
							&& extraInfo.roomId.strRoomId.startsWith("group_")) {
						String[] parts = extraInfo.roomId.strRoomId.split("_");
						if (parts.length >= 3) {
							endGroupId = parts[2];
						}
					} else if (callGroupId != null && !callGroupId.isEmpty()) {
						endGroupId = callGroupId;
					} else if (extraInfo != null) {
						if (extraInfo.chatGroupId != null && !extraInfo.chatGroupId.isEmpty()) {
							endGroupId = toId;
						} else if (extraInfo.roomId != null && extraInfo.roomId.strRoomId != null && extraInfo.roomId.strRoomId.startsWith("group_")) {
							endGroupId = toId;
						}
					}
				}

				// 清除通话状态
				callGroupId = null;
				// Clears the shared call-group state when the engine reports the end.
				// currentCallUserId is not touched here.
				MyApplication.currentCallGroupId = null;
				MyApplication.showCallFloatWindow = false;
			}

			@Override
			public void onUserLineBusy(String userId) {
				super.onUserLineBusy(userId);
			}

			@Override
			public void onUserNoResponse(String userId) {
				super.onUserNoResponse(userId);
			}

			@Override
			public void onUserReject(String userId) {
				super.onUserReject(userId);
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Routes results by request code. This class itself passes 1006, 1011, 1015 and 1020 to
		// startActivityForResult, for the scan, the card chooser, the location picker and the
		// member chooser. The other codes go to the helpers named in each branch. Only 1007 and
		// 1020 look at resultCode.
		if(requestCode == 1001 || requestCode == 1002) {
			sendMediaHelper.onActivityResult(requestCode, resultCode, data);
		} else if(requestCode == 1004) {
			FileSender.handleFilePickResult(this, requestCode, resultCode, data, DigitStrings.TWO, toId, null);
		} else if(requestCode == 1006) {
			super.onVideoRecorded(data);
		} else if(requestCode == 1011) {
			super.onLocalCardResult(this, chatAdapter, data);
		} else if(requestCode == 1012) {
			super.onForwardResult(this, chatAdapter, data);
		} else if (requestCode == 1013) {
			if (mentionHelper != null) {
				mentionHelper.onActivityResult(this, chatAdapter, toId, data);
				// The input is refocused and the keyboard raised after the chooser result has been
				// handed to mentionHelper.
				focusInputAndRun(null);
			}
		} else if(requestCode == 1007) {
			// 退出群聊
			if(resultCode == 2001 || resultCode == 2002) {
				// Only result codes 2001 and 2002 from request 1007 close the chat. Any other
				// result leaves it open.
				finish();
			}
		} else if (requestCode == 1015) {
			super.onLocationResult(this, data);
		} else if (requestCode == 1020 && resultCode == RESULT_OK && data != null) {
			// 群成员选择结果处理
			ArrayList<String> selectedMemberIds = data.getStringArrayListExtra("selectedMembers");
			// A missing or empty selection starts no call. The media type is Video only for the
			// exact string Video; any other value gives an audio call.
			if (selectedMemberIds != null && selectedMemberIds.size() > 0) {
				// 处理发起群通话
				TUICallDefine.MediaType mediaType = "Video".equals(data.getStringExtra("mediaType")) ?
					TUICallDefine.MediaType.Video : TUICallDefine.MediaType.Audio;
				startGroupCall(selectedMemberIds, mediaType);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back follows the same live-location rule as finish: while the dialog is showing, the
		// default back handling does not run.
		if (!confirmLeaveLiveLocation()) {
			super.onBackPressed();
		}
	}

	private void setGroupTitle(String aTitle) {
		// Also updates toName, which the kick toast and the token wallet intent read later.
		toName = aTitle;
		titleView.setText(aTitle);
	}

	@Override
	protected void onInitData(Bundle aSavedInstanceState) {
		super.onInitData(aSavedInstanceState);

		// The layout must be set before any of the findViewById calls below.
		setContentView(R.layout.chatting_list_view_group);

		// 调整背景图片高度为屏幕高度
		final ImageView backgroundImage = (ImageView) findViewById(R.id.chat_background_image);
		if (backgroundImage != null) {
			// Deferred with post, so the resize runs from the view's message queue rather than
			// inside onInitData.
			backgroundImage.post(() -> adjustBackgroundHeight(backgroundImage));
		}

		liveStatusView = (TextView) findViewById(R.id.chatting_list_view_liveStatusView);
		titleView = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
		silentIconView = (ImageView) findViewById(R.id.multi_chatting_list_view_silentIconView);
		msgEdit = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);
		bindInputWatcher(msgEdit);
		sendVoiceBtn = (Button) findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
		voicePressBtn = (Button) findViewById(R.id.multi_chatting_list_view_voicePressBtn);
		sendBtn = (Button) findViewById(R.id.multi_chatting_list_view_sendBtn);
		plusBtn = (Button) findViewById(R.id.multi_chatting_list_view_plusBtn);
		backBtn = (Button) findViewById(R.id.multi_chatting_list_view_backBtn);
		prohibitText = (TextView) findViewById(R.id.multi_chatting_list_view_prohibitText);
		bbsHintLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_userHintForBBS);
		silenceLayout = (ViewGroup) findViewById(R.id.multi_chatting_list_view_silenceLayout);
		silenceCheckBox = (CheckBox) findViewById(R.id.multi_chatting_list_view_silenceBtn);
		titleGroupInfoLayout = (ViewGroup) findViewById(R.id.widget_title_viewGroupInfoLayout);
		titleRightAvatar = (CircleImageView) findViewById(R.id.widget_title_right_viewGroupInfoBtn);

		// World chat shows the tone switch and the announcement bar and hides the group-info
		// avatar. Ordinary groups do the reverse and use the intent's group name as the title.
		if (isWorldChat()) {
			silenceLayout.setVisibility(View.VISIBLE);
			titleGroupInfoLayout.setVisibility(View.GONE);
			bbsHintLayout.setVisibility(View.VISIBLE);
		} else {
			silenceLayout.setVisibility(View.GONE);
			titleGroupInfoLayout.setVisibility(View.VISIBLE);
			bbsHintLayout.setVisibility(View.GONE);
			setGroupTitle(toName);
		}

		mListView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);
		// Creates chatAdapter and the scroll listener. It must run before loadMessages,
		// initToolbox and onAfterInit, which all use the adapter.
		initMessageList();
		// The banner is optional in the layout. When it is present, a tap opens the live-location
		// screen for the current sharing group.
		View liveLocationBanner = findViewById(R.id.live_location_sharing_banner);
		this.liveLocationBanner = liveLocationBanner;
		if (liveLocationBanner != null) {
			liveLocationBanner.setOnClickListener(this::onLiveBannerClick);
		}
		rootLayout = (RelativeLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
		bottomContentLayout = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);

		View bottomBlock = findViewById(R.id.bottom_block);
		View voiceGroup = findViewById(R.id.chat_voice_recording_group);
		ImageView voiceIcon = (ImageView) findViewById(R.id.chat_voice_recording_icon);
		TextView voiceCountdown = (TextView) findViewById(R.id.chat_voice_recording_countdown);
		TextView voiceTip = (TextView) findViewById(R.id.chat_voice_recording_tips);
		View voiceDot = findViewById(R.id.chat_voice_recording_blink_dot);
		View voiceLock = findViewById(R.id.chat_voice_recording_lock_container);
		// Created here because it needs toId, which initDataFromIntent has already set.
		voiceRecorder = new VoiceRecordController(this, toId, DigitStrings.TWO, 2, bottomBlock, voiceGroup, voiceIcon, voiceCountdown, voiceTip, voiceDot, voiceLock);

		sendMediaHelper = new SendMediaHelper(this, rootLayout,
				toId, DigitStrings.TWO);

		// initToolbox must come before initFaceBoard, because the face board's onPanelShown calls
		// chatPlusMenu.hide.
		this.initToolbox();
		this.initFaceBoard();

		// Swaps in the group's real message list and attaches messageObserver. It needs the
		// chatAdapter that initMessageList created.
		loadMessages();

		// This subscribes prohibitText to this group's send-throttle countdown.
		// onDestroy clears the subscription.
		observeSendThrottle();


		// Only ordinary groups get an AtTextWatcher. mentionHelper therefore stays null in the
		// world chat, and every use of it checks for null.
		if (!isWorldChat()) {
			// 【群组聊天】
			initTextWatcher();
		}

		// 显示草稿
		restoreDraft();
		if (voiceRecorder != null) voiceRecorder.resumeDraft();
	}

	/**
	 * 调整背景图片高度为屏幕高度
	 * @param imageView 背景图片ImageView
	 */
	private void adjustBackgroundHeight(ImageView imageView) {
		// 获取屏幕高度
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Uses the full display height in pixels. For example, a screen 2400 px tall sets
		// params.height to 2400, whatever size the background's parent has.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int screenHeight = displayMetrics.heightPixels;

		ViewGroup.LayoutParams params = imageView.getLayoutParams();

		// 直接设置高度为屏幕高度
		params.height = screenHeight;
		imageView.setLayoutParams(params);
		Log.d(TAG, "背景图片固定高度: " + screenHeight + "px");
	}

	@Override
	protected void onAfterInit() {
		// The separate hold-to-talk button is hidden. sendVoiceBtn handles hold-to-talk through
		// onVoiceTouch, and its click listener is cleared so that taps do nothing else.
		View v = voicePressBtn;
		if (v != null) v.setVisibility(View.GONE);

		//初始化按住说话按钮
		sendVoiceBtn.setOnClickListener(null);
		sendVoiceBtn.setOnTouchListener(this::onVoiceTouch);

		sendBtn.setOnClickListener(this::onSendButtonClick);

		prohibitText.setOnClickListener(this::onProhibitClick);

		backBtn.setOnClickListener(this::onBackClick);

		if (isWorldChat()) {
			// 【大世界群聊天】
			silenceCheckBox.setOnCheckedChangeListener(this::onSilenceToggled);
			// The listener is attached first, so setChecked calls onSilenceToggled, toast
			// included, when the stored tone setting differs from the box's current state.
			silenceCheckBox.setChecked(!LoginInfoStore.isMsgToneClosed(this, "-1"));
		} else {
			//右上角群按钮
			titleRightAvatar.setOnClickListener(this::onGroupInfoClick);
		}

		this.initListeners();
		// Needs chatAdapter, which onInitData has already created.
		super.bindListLongClick(this, mListView, chatAdapter);
	}

	@Override
	protected BaseChattingListAdapter getMessageListAdapter() {
		return chatAdapter;
	}

	/**
	 * Returns an observer that only redraws the adapter. The adapterObserver field is built from
	 * it while the activity is constructed, before chatAdapter exists. It touches the adapter only
	 * when notified, and that happens after onResume installs it on the latest-alarm observable.
	 */
	private ObserverBase createRefreshObserver() {
		return new ObserverBase() {
			@Override
			protected void onChanged(Observable observable, Object changeData) {
				chatAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Sends text that has already been checked, trimming it first. Offline, nothing is
	 * transmitted: a local message is built with a new fingerprint and failed status, given to
	 * GroupMessageHandler.prepareForwardMessage, and passed to observer. Online, the text goes out
	 * with the current mentions and quote, and observer is handed to the sender.
	 */
	public void sendInputTextInternal(String message, ObserverBase observer) {

		String text = com.selsatec.chat.utils.AppUtils.trimString(message);

		if (!AccountService.getInstance().isOnline()) {
			Message entity = MessageExt.createChatMsgEntity_OUTGO_TEXT(text, Protocal.genFingerPrint());
			QuoteBar qm = this.quoteBar;
			entity.setQuoteMeta(qm != null ? qm.getQuoteMeta(chatType, toId) : null);
			// 设置消息发送状态为发送失败
			entity.setSendStatus(Message.SendStatus.sendFaild);
			GroupMessageHandler.prepareForwardMessage(this, toId, entity);

			if (observer != null) {
				observer.update(null, entity);
			}
		} else {
			if (mentionHelper != null) {
				Log.i(TAG, "@@ 当前被@的对象有：" + Arrays.toString(mentionHelper.getMentionedUsers().toArray()));
			}

			GroupMessageSender.sendGroupText(this, toId, text, (mentionHelper != null ? mentionHelper.getMentionedUsers() : null), (quoteBar != null ? quoteBar.getQuoteMeta(chatType, toId) : null), observer);
		}
	}

	/**
	 * Blank or whitespace-only input shows a warning and returns without calling observer, so the
	 * input stays as typed. The untrimmed text is passed on, and sendInputTextInternal trims it.
	 */
	protected void sendInputText(ObserverBase observer) {
		if (TextUtils.isEmpty(msgEdit.getText().toString().trim())) {
			WidgetUtils.showToastLong(getApplicationContext(), R.string.empty_message_tip, WidgetUtils.ToastType.WARN);
			return;
		}

		sendInputTextInternal(msgEdit.getText().toString(), observer);

	}

	/**
	 * Sets the shared openFromConversation flag to 2 before opening the wallet. The group id, the
	 * group name, and the local user's nickname and avatar file name go along as extras.
	 */
	public void openTokenWallet() {
		MyApplication.openFromConversation = 2;
		Intent intent = new Intent(this, TokenMainActivity.class);
		intent.putExtra("openFromConversation", MyApplication.openFromConversation);
		// 聊天对象id，这里为群id
		intent.putExtra("groupChatId", toId);
		// 聊天对象名称，这里为群名称
		intent.putExtra("groupChatName", toName);
		// 当前登录用户昵称
		intent.putExtra("fromNickName", MyApplication.getInstance().getIMClientManager().getLocalUserInfo().getNickname());
		// 当前登录用户头像
		intent.putExtra("fromHeadUrl", MyApplication.getInstance().getIMClientManager().getLocalUserInfo().getUserAvatarFileName());
		startActivity(intent);
	}

	// ----------------------------------------------------------------------------------
	// 下方表情区域 begin
	// ----------------------------------------------------------------------------------
	protected void initFaceBoard() {
		openFaceBtn = (Button) findViewById(R.id.multi_chatting_list_view_openFaceBtn);

		this.faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
		faceBoardView.setInputEt(msgEdit);

		super.bindFaceBoard(this, this.faceBoardView, this.msgEdit);

		// Showing or hiding the panel swaps the face button between the emoji and keyboard icons.
		// Showing it also closes the plus menu, so only one bottom panel is open at a time.
		faceBoardView.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {
			@Override
			public void onPanelHidden() {
				chatAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_face_btn);
			}

			@Override
			public void onPanelShown() {
				chatPlusMenu.hide();
				chatAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
		});
		openFaceBtn.setOnClickListener(faceBoardView.createToolClickListener(1, toId, chatType, null, this));
	}
	// ----------------------------------------------------------------------------------
	// 下方表情区域 end
	// ----------------------------------------------------------------------------------

	// ----------------------------------------------------------------------------------
	// 发送动作扩展区域 begin
	// ----------------------------------------------------------------------------------
	private void initToolbox() {
		// Menu item numbers map to the actions below. Every handled item falls through to hide(),
		// while an unknown number returns and leaves the menu open. Items 8 and 9 both use request
		// 1011, so onActivityResult handles friend and group card picks the same way.
		this.chatPlusMenu = new GroupPlusMenu(this, this.bottomContentLayout) {
			@Override
			protected void onItemClick(int i) {
				switch(i){
					case 1:
						sendMediaHelper.openGallery();
						break;
					case 2:
						sendMediaHelper.openCamera();
						break;
					case 3:
						requestAudioCall();  // 发起音频通话（群通话）
						break;
					case 4:
						requestVideoCall();  // 发起视频通话（群通话）
						break;
					case 5:
						FileSender.openFilePicker(GroupChattingActivity.this);
						break;
					case 6:
						// The scan screen opens only after media permissions are granted. Its
						// result comes back under request 1006.
						PermissionRequester.requestMediaPermissions(GroupChattingActivity.this, (observable, data) -> {
							Intent intent = ActivityIntents.buildScanIntent(getThisActivity());
							ActivityCompat.startActivityForResult(getThisActivity(), intent, 1006, null);
						}, null);
						break;
					case 7:
						// When Play services are missing, the warning is shown and break skips to
						// hide() without opening any picker.
						if (PlayServicesChecker.warnIfUnavailable(getThisActivity()))
							break;

						// World chat goes straight to the location picker. Other groups first
						// choose between live sharing and sending a single location, and both
						// choices end under request 1015 or in shareLocation.
						if(isWorldChat()){
							Intent intent =new Intent(getThisActivity(), LocationPickerActivity.class);
							intent.putExtra("location_to_id", toId);
							ActivityCompat.startActivityForResult(getThisActivity(), intent, 1015, null);
							break;
						}

						LocationChoiceSheet.show(getThisActivity(), new LocationChoiceSheet.LocationChoiceListener() {
							@Override
							public void onLocationShared() {
								shareLocation();
							}
							@Override
							public void onLocationSent() {
								Intent intent =new Intent(getThisActivity(), LocationPickerActivity.class);
								intent.putExtra("location_to_id", toId);
								ActivityCompat.startActivityForResult(getThisActivity(), intent, 1015, null);
							}
						});
						break;
					case 8:
						Intent friendChooserIntent = ActivityIntents.buildTargetChooserIntent(getThisActivity(), 2, null, TargetSourceFilterFactory.createFriendFilter(chatType, toId), null, null, null, null);
						ActivityCompat.startActivityForResult(getThisActivity(), friendChooserIntent, 1011, null);
						break;
					case 9:
						Intent groupChooserIntent = ActivityIntents.buildTargetChooserIntent(getThisActivity(), 4, null, null, TargetSourceFilterFactory.createGroupFilter(chatType, toId), null, null, null);
						ActivityCompat.startActivityForResult(getThisActivity(), groupChooserIntent, 1011, null);
						break;
					case 10:
						if (mentionHelper != null) {
							mentionHelper.openTargetChooser(true);
						}
						break;

					case 11:
						openTokenWallet();
						break;
					default:
						return;
				}
				hide();
			}
		};
	}
	// ----------------------------------------------------------------------------------
	// 发送动作扩展区域 end
	// ----------------------------------------------------------------------------------

	private void initListeners() {
		// Hides the keyboard and the emoji panel first. A closed menu opens after a 50 ms delay
		// posted on bottomContentLayout; an already open menu is shown again at once. In both
		// cases the list scrolls to the bottom.
		plusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(getThisActivity(), msgEdit);
				//隐藏表情布局
				faceBoardView.hideFacePanel();
				//显示“更多”面板
				if (!chatPlusMenu.isShowing()) {
					bottomContentLayout.postDelayed(this::showPlusMenu, 50);
				} else {
					showPlusMenu();
				}
			}

			private void showPlusMenu() {
				chatPlusMenu.show();
				chatAdapter.scrollToBottom();
			}
		});

		// 设置输入框点击监听
		msgEdit.setOnClickListener(this::onEditClick);

		msgEdit.setOnFocusChangeListener(this::onEditFocusChange);
		// 文本内容变更监听
				msgEdit.addTextChangedListener(new TextWatcher() {

					// Every callback re-evaluates the buttons. Typing notices are considered only
					// for non-empty text, so clearing the input never sends one.
					@Override

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						//根据是否输入内容，切换显示按钮
						updateSendButtons();
						// typing状态广播（节流）
						if (s != null && s.length() > 0) {
							notifyTypingThrottled();
						}
					}

					@Override

					public void beforeTextChanged(CharSequence s, int start, int count,

												  int after) {
						updateSendButtons();
					}

					@Override

					public void afterTextChanged(Editable s) {
						updateSendButtons();

					}
					// Non-empty input shows send and hides voice, and empty input does the
					// opposite. The plus button stays visible either way.
					private void updateSendButtons() {
						String text = msgEdit.getText().toString();
						if(text != null && text.length() > 0) {
							sendBtn.setVisibility(View.VISIBLE);
							plusBtn.setVisibility(View.VISIBLE);

							sendVoiceBtn.setVisibility(View.GONE);
						} else {
							sendBtn.setVisibility(View.GONE);
							plusBtn.setVisibility(View.VISIBLE);

							sendVoiceBtn.setVisibility(View.VISIBLE);
						}

					}

				});

		// onListTouch returns false, so the list still scrolls while each touch closes the
		// keyboard and both panels.
		mListView.setOnTouchListener(this::onListTouch);
	}

	/**
	 * Forwards every text change to mentionHelper. mentionHelper calls back through
	 * MentionListener to edit the input, either removing a mention's range or inserting mention
	 * text at a position.
	 */
	private void initTextWatcher() {
		mentionHelper = new AtTextWatcher(this, toId);
		msgEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (mentionHelper != null) {
					mentionHelper.afterTextChanged(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (mentionHelper != null) {
					mentionHelper.beforeTextChanged(s, start, count, after);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mentionHelper != null) {
					mentionHelper.onTextChanged(s, start, before, count);
				}
			}
		});
		mentionHelper.setListener(new AtTextWatcher.MentionListener() {
			@Override
			public void onMentionDeleted(int start, int length) {
				msgEdit.getEditableText().replace(start, length + start - 1, "");
			}

			@Override
			public void onMentionInserted(String text, int position, int length) {
				msgEdit.getEditableText().insert(position, text);
			}
		});
	}

	/**
	 * Types 1, 2, 5 and 6 are the ones resendOrMarkReceived sends through PreviewAndSendActivity,
	 * VoiceSender, FileSender2 and ShortVideoSender.
	 */
	private boolean isMediaType(int msgType) {
		return msgType == MsgType.TYPE_IMAGE || msgType == MsgType.TYPE_VOICE || msgType == MsgType.TYPE_FILE || msgType == MsgType.TYPE_SHORTVIDEO;
	}

	/**
	 * A failed message can always be resent, and one in any status other than sending cannot. A
	 * sending media message waits while its secondary status is pending or processing, and
	 * otherwise until it is 30000 ms old; other types wait 2500 ms. A date of 0 or less counts as
	 * old enough. For example, text dated 1000 is 2000 ms old at now 3000 and waits; at now 3600
	 * it qualifies.
	 */
	private boolean canResend(Message message, long now) {
		int sendStatus = message.getSendStatus();
		if (sendStatus == Message.SendStatus.sendFaild) return true;
		if (sendStatus != Message.SendStatus.sending) return false;
		if (isMediaType(message.getMsgType())) {
			int secondary = message.getSendStatusSecondary();
			if (secondary == Message.SendStatusSecondary.pending || secondary == Message.SendStatusSecondary.processing) return false;
			long ts = message.getDate();
			return ts <= 0 || now - ts >= 30000;
		}
		long ts = message.getDate();
		return ts <= 0 || now - ts >= 2500;
	}

	/**
	 * Text and Lottie plus the four media types. The fingerprint lookups and the poller consider
	 * only these types.
	 */
	private boolean isRetryableType(int msgType) {
		return msgType == MsgType.TYPE_TEXT || msgType == MsgType.TYPE_LOTTIE
			|| msgType == MsgType.TYPE_IMAGE || msgType == MsgType.TYPE_VOICE || msgType == MsgType.TYPE_FILE || msgType == MsgType.TYPE_SHORTVIDEO;
	}

	/**
	 * Linear search limited to outgoing, retryable messages, so an incoming message with the same
	 * fingerprint is never returned. Returns null for an empty fingerprint or an empty list.
	 */
	private Message findMessageByFingerprint(String fp) {
		if (messageList == null || TextUtils.isEmpty(fp)) return null;
		List<Message> list = messageList.getItems();
		if (list == null || list.isEmpty()) return null;
		for (Message m : list) {
			if (m == null || !m.isOutgoing() || !isRetryableType(m.getMsgType())) continue;
			if (TextUtils.equals(fp, m.getFingerPrintOfProtocal())) return m;
		}
		return null;
	}

	/**
	 * Returns the first message in list order that is outgoing, retryable, has a fingerprint and
	 * passes canResend, so at most one message is handled per poll. Callers must already have
	 * checked messageList for null.
	 */
	private Message findPendingOutgoing(long now) {
		List<Message> list = messageList.getItems();
		if (list == null || list.isEmpty()) return null;
		for (Message m : list) {
			if (m == null || !m.isOutgoing() || !isRetryableType(m.getMsgType())) continue;
			String fp = m.getFingerPrintOfProtocal();
			if (TextUtils.isEmpty(fp)) continue;
			if (canResend(m, now)) return m;
		}
		return null;
	}

	/**
	 * Any queued run is removed before posting, so repeated onResume calls never leave two poll
	 * chains running.
	 */
	private void startPolling() {
		mainHandler.removeCallbacks(sendStatusPoller);
		mainHandler.post(sendStatusPoller);
	}

	/**
	 * Also drops pendingFingerprint, so the in-flight check is forgotten across a pause.
	 * pendingSendTime is kept and still spaces the next pick by 1800 ms.
	 */
	private void stopPolling() {
		mainHandler.removeCallbacks(sendStatusPoller);
		pendingFingerprint = null;
	}

	/**
	 * Each run performs one pollPendingSend and schedules the next run 1200 ms later.
	 */
	private final Runnable sendStatusPoller = new Runnable() {
		@Override
		public void run() {
			try {
				pollPendingSend();
			} finally {
				// Re-posted in finally so an exception in one tick does not end the polling. Only
				// stopPolling stops it.
				mainHandler.postDelayed(this, 1200L);
			}
		}
	};

	/**
	 * pendingFingerprint is set before the background query starts, so polls during the network
	 * round trip see it and return early.
	 */
	private void resendMessage(Message message, long now) {
		pendingFingerprint = message.getFingerPrintOfProtocal();
		pendingSendTime = now;
		final String fp = pendingFingerprint;
		ThreadUtils2.runAsync(() -> fetchSendResult(fp));
	}

	/**
	 * Asks the server whether a message with fingerprint fp exists. exists, resolved and the
	 * server's message time are handed back to the UI thread.
	 */
	private void fetchSendResult(String fp) {
		boolean exists = false;
		boolean resolved = false;
		long timestamp = 0;
		// Runs off the main thread. An exception, a null reply or an unsuccessful reply leaves
		// resolved false, and resendOrMarkReceived then resends.
		try {
			DataFromServer server = HttpRestHelper.queryMessageByFingerprint(fp);
			if (server != null && server.isSuccess() && server.getReturnValue() != null) {
				resolved = true;
				HttpRestHelper.ExistsResult r = HttpRestHelper.parseMessageExistsByFingerprintFromServer(String.valueOf(server.getReturnValue()));
				exists = r.exists;
				timestamp = r.msgTime;
			}
		} catch (Exception ignored) {
		}
		final boolean existsStatus = exists;
		final boolean resolvedStatus = resolved;
		final long msgTime = timestamp;
		runOnUiThread(() -> resendOrMarkReceived(fp, existsStatus, resolvedStatus, msgTime));
	}

	/**
	 * Runs on the UI thread. If the message is gone from the list or already received, the pending
	 * mark is cleared. If the server confirms it, it is marked received with the server time.
	 * Otherwise it is resent by type and pendingFingerprint stays set, so the poller waits until
	 * that message leaves the sending status before picking another.
	 */
	private void resendOrMarkReceived(String fp, boolean exists, boolean resolved, long msgTime) {
		Message message = findMessageByFingerprint(fp);
		if (message == null || message.getSendStatus() == Message.SendStatus.beReceived) {
			pendingFingerprint = null;
			return;
		}
		if (resolved && exists) {
			QosAckHelper.markHttpReceived(this, message, true, msgTime);
			pendingFingerprint = null;
			return;
		}
		if (message.getMsgType() == MsgType.TYPE_IMAGE) {
			PreviewAndSendActivity.retryImageMessage(this, DigitStrings.TWO, toId, null, message, null);
		} else if (message.getMsgType() == MsgType.TYPE_VOICE) {
			VoiceSender.sendVoiceMessage(this, DigitStrings.TWO, toId, null, message, null);
		} else if (message.getMsgType() == MsgType.TYPE_FILE) {
			FileSender2.autoRetryFileMessage(this, DigitStrings.TWO, toId, null, message, null);
		} else if (message.getMsgType() == MsgType.TYPE_SHORTVIDEO) {
			ShortVideoSender.autoRetryShortVideo(this, DigitStrings.TWO, toId, null, message, null);
		} else {
			// Only text and Lottie reach this branch, since the lookup keeps retryable types only;
			// they are re-forwarded through the group store.
			app.chat.group.PrivateChatStore.forwardMessage(this, message, toId);
		}
	}

	// 取消订阅指定的群聊消息改变的观察者
	private void unbindMessageList(String toid_group) {
		// Looks up the group's list through getOrCreateObservable instead of using the field, then
		// detaches messageObserver from it. It also stops typing notices and drops every pending
		// typing callback.
		messageList = getIMClientManager().getGroupMessagesProvider().getOrCreateObservable(this, toid_group);
		if (messageList != null && messageObserver != null) {
			messageList.removeObserver(messageObserver);
		}
		// 取消群聊中【群成员正在输入】通知的观察者
		GroupEntity.removeTypingStatusChangeObs(this.typingStatusObserver);
		typingHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Creates the unread badge, the back-to-latest hint, the adapter and the scroll listener.
	 * messageList gets an empty placeholder if none is set, because the adapter reads it through
	 * getChatDataSource.
	 */
	private void initMessageList() {
		if (messageList == null) {
			messageList = new ArrayListObservable();
		}

		this.jumpMessageView = new UnreadBadge(this, R.id.jump_message_layout, R.id.jump_message_content) {
			@Override
			protected void onBadgeClicked() {
				if (chatAdapter != null) {
					chatAdapter.scrollToBottom();
				}
			}
		};

		backToLatestView = new BackToLatestHelper(this, R.id.back_to_latest_layout, R.id.back_to_latest_content) {
			@Override
			protected void onBackToLatestClicked() {
				if (chatAdapter != null) {
					chatAdapter.scrollToBottom();
					hide();
				}
			}
		};

		this.chatAdapter = new GroupChattingAdapter(this, mListView, chatType, toId);
		mListView.setAdapter(chatAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean loadingMore = false;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The bottom is reached when the first visible row plus the visible count equals
				// the total. For example, 50 items with row 40 first and 10 visible gives 50. At
				// the bottom the hint hides. Away from it, the hint shows only while the unread
				// badge is not showing; otherwise it hides, so the two never appear together.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					chatAdapter.setAtBottom(true);
					chatAdapter.onScrolledToBottom();
					if (backToLatestView == null) return;
				} else {
					chatAdapter.setAtBottom(false);
					//当list 列表没滑动到底部的时候，才会显示最新消息提示框
					if (backToLatestView == null) return;
					if (jumpMessageView == null || !jumpMessageView.isShowing()) {
						backToLatestView.show();
						return;
					}
				}
				backToLatestView.hide();
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//判断是否滚动到顶部
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore
						&& mListView.getFirstVisiblePosition() == 0) {
					// An older page loads when scrolling stops with the first row visible.
					// loadingMore blocks a second load until this one has finished.
					final ArrayListObservable data = messageList;
					loadingMore = true;
					data.startLoading();
					//从当前列表的第一条消息开始记录
					final int firstVisiblePosition = mListView.getFirstVisiblePosition();
					//计算出当前滚动条的偏移量
					View firstPositionView = mListView.getChildAt(0);
					// The first row's top offset is 0 when no child is laid out. It is kept so
					// that the same message stays in place after rows are added above it.
					final int offset = firstPositionView == null ? 0 : firstPositionView.getTop();
					final int size = data.getItems().size();

					Log.d(TAG, "📊 加载前状态 - 位置: " + firstVisiblePosition + ", 偏移: " + offset + ", 消息数: " + size);

					// The page is fetched on a plain thread, keyed by the next page index and the
					// date of the first loaded message (0 when none). The count change is read 150
					// ms later on the main thread, and the new rows are taken to be at the front.
					// For example, 20 messages before and 40 after gives inserted 20, and first
					// visible 0 restores to position 20 with the saved offset.
					new Thread(() -> {
						int pageIndex = data.getPage() + 1;
						data.setPage(pageIndex);
						Message message = data.getFirstMessage(data);
						long mdate = message != null ? message.getDate() : 0L;
						MyApplication.getInstance().getIMClientManager().getGroupMessagesProvider()
								.loadHistoryPage(GroupChattingActivity.this, data, toId, pageIndex, mdate, false);
						runOnUiThread(() -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
							int inserted = data.getItems().size() - size;
							Log.d(TAG, "📊 加载后状态 - 插入消息数: " + inserted + ", 总消息数: " + data.getItems().size());
							if (inserted > 0) {
								ArrayList list = new ArrayList<>(data.getItems().subList(0, inserted));
								chatAdapter.preloadFaceReplyData(list);
							}
							// Cleared even when nothing was loaded, so the user can pull again.
							loadingMore = false;
							chatAdapter.notifyDataSetChanged();
							if (inserted > 0) {
								int position = firstVisiblePosition + inserted;
								mListView.setSelectionFromTop(position, offset);
								Log.d(TAG, "✅ 恢复滚动位置: " + position + " (原位置 " + firstVisiblePosition + " + 插入 " + inserted + ")");
							} else {
								Log.w(TAG, "⚠️ 没有加载到新消息");
							}
						}, 150));
					}).start();
				}

			}

		});
	}

	/**
	 * With a message to locate and a positive time, the list is loaded around that time; otherwise
	 * the group's current list is used. Face-reply data is preloaded for all items. If
	 * doHighlightFromList handles a located message, the list is not scrolled to the bottom.
	 */
	private void loadMessages() {
		messageObserver = createMessageObserver();
		messageList = locateMessage != null && locateMessageTime > 0L
				? getIMClientManager().getGroupMessagesProvider().getOrLoadObservable(this, toId, locateMessageTime)
				: getIMClientManager().getGroupMessagesProvider().getOrCreateObservable(this, toId);
		messageList.addObserver(messageObserver);
		chatAdapter.setItems(messageList.getItems());
		chatAdapter.preloadFaceReplyData(messageList.getItems());
		chatAdapter.notifyDataSetChanged();
		if (!doHighlightFromList(mListView)) {
			chatAdapter.scrollToBottom();
		}
	}

	private void observeSendThrottle() {
		ThrottleRegistry.getInstance().getThrottle(toId).setObserver((obs, data) -> {
			onProhibitCountdown(obs, data);
		});
	}

	/**
	 * 申请权限后发起视频通话
	 */
	private void requestVideoCall() {
		// The denied callback is null, so refusing permissions simply starts no call.
		PermissionRequester.requestMediaPermissions(this, (observable, data) -> {
			startVideoCall();
		}, null);
	}

	/**
	 * 发起视频通话（群通话）
	 */
	private void startVideoCall() {
		// 检查是否正在通话
		if (isInCall()) {
			WidgetUtils.showToast(this, getString(R.string.call_in_progress_tip), WidgetUtils.ToastType.WARN);
			return;
		}

		// 检查网络
		if (!AppUtils.isNetworkConnected(this)) {
			WidgetUtils.showToastLong(this, getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
			return;
		}

		// 打开群成员选择界面（发起群通话时必须选择群成员）
		Intent intent = ActivityIntents.buildMemberChooserIntent(this, 4, toId, false, null);
		// The media type rides along on the chooser intent and comes back with the request 1020
		// result, where onActivityResult reads it.
		intent.putExtra("mediaType", "Video");
		startActivityForResult(intent, 1020);
	}

	/**
	 * 申请权限后发起音频通话
	 */
	private void requestAudioCall() {
		PermissionRequester.requestMediaPermissions(this, (observable, data) -> {
			startAudioCall();
		}, null);
	}

	/**
	 * 发起音频通话（群通话）
	 */
	private void startAudioCall() {
		// 检查是否正在通话
		if (isInCall()) {
			WidgetUtils.showToast(this, getString(R.string.call_in_progress_tip), WidgetUtils.ToastType.WARN);
			return;
		}

		// 检查网络
		if (!AppUtils.isNetworkConnected(this)) {
			WidgetUtils.showToastLong(this, getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
			return;
		}

		// 打开群成员选择界面（发起群通话时必须选择群成员）
		Intent intent = ActivityIntents.buildMemberChooserIntent(this, 4, toId, false, null);
		intent.putExtra("mediaType", "Audio");
		startActivityForResult(intent, 1020);
	}

	/**
	 * 发起群通话
	 *
	 * @param selectedMemberIds 选中的群成员ID列表
	 * @param mediaType 通话类型（语音/视频）
	 */
	private void startGroupCall(List<String> selectedMemberIds, TUICallDefine.MediaType mediaType) {
		// Checked again here, because a call may have begun while the member chooser was open.
		if (isInCall()) {
			WidgetUtils.showToast(this, getString(R.string.call_in_progress_tip), WidgetUtils.ToastType.WARN);
			return;
		}

		if (selectedMemberIds == null || selectedMemberIds.isEmpty()) {
			WidgetUtils.showToast(this, "请选择要邀请的群成员", WidgetUtils.ToastType.WARN);
			return;
		}

		GroupEntity currentGroup = MyApplication.getInstance().getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
		if (currentGroup == null) {
			WidgetUtils.showToast(this, "群组不存在", WidgetUtils.ToastType.WARN);
			return;
		}
		// buildCallParams already sets chatGroupId. A fresh CallParams is the fallback when it
		// returns null, and chatGroupId is set again so it covers that case too.
		TUICallDefine.CallParams params = buildCallParams();
		if (params == null) params = new TUICallDefine.CallParams();
		params.chatGroupId = toId;

		// 房间号格式：group_发起者uid_群id_秒级时间戳
		String userUid = MyApplication.getInstance().getIMClientManager().getLocalUserInfo().getUser_uid();
		// For example, user u1 in group g9 at second 123 gives group_u1_g9_123, the form that
		// onCallBegin splits to recover the group id.
		long seconds = System.currentTimeMillis() / 1000L;
		TUICommonDefine.RoomId roomId = new TUICommonDefine.RoomId();
		roomId.strRoomId = "group_" + userUid + "_" + toId + "_" + seconds;
		params.roomId = roomId;

		// 保存原通话状态，发起失败时恢复
		final String previousGroupId = MyApplication.currentCallGroupId;
		final String previousUserId = MyApplication.currentCallUserId;

		// 设置通话类型（用于 onCallBegin 中识别）
		MyApplication.currentCallGroupId = toId;  // 标记为群通话
		MyApplication.currentCallUserId = null;
		// The floating window stays off until the call kit reports success.
		MyApplication.showCallFloatWindow = false;
		// 标识：本端主动发起群通话
		MyApplication.groupCallInitiatedBySelf = true;

		TUICommonDefine.Callback callback = new TUICommonDefine.Callback() {
			@Override
			public void onSuccess() {
				MyApplication.callConnected = true;
				MyApplication.showCallFloatWindow = true;
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// On failure both flags drop and the saved call ids are put back, so a failed
				// start leaves the earlier call state as it was.
				MyApplication.callConnected = false;
				MyApplication.showCallFloatWindow = false;
				// 失败后恢复状态
				MyApplication.currentCallGroupId = previousGroupId;
				MyApplication.currentCallUserId = previousUserId;
				WidgetUtils.showToast(GroupChattingActivity.this, "通话发起失败: " + errorMessage, WidgetUtils.ToastType.ERROR);
			}
		};

		TUICallKit.createInstance(TUILogin.getAppContext()).calls(selectedMemberIds, mediaType,
				params, callback, null);

	}

	/**
	 * Any exception while building yields null, which startGroupCall replaces with a fresh
	 * CallParams.
	 */
	private TUICallDefine.CallParams buildCallParams() {
		try {
			TUICallDefine.CallParams params = new TUICallDefine.CallParams();
			params.chatGroupId = toId;
			return params;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the process-wide inCall flag that callObserver sets on begin and clears on end.
	 */
	private boolean isInCall() {
		return MyApplication.inCall;
	}

	/**
	 * 在输入框当前光标处插入@对象
	 */
	@Override
	protected void onMentionRequested(String id, String name) {
		// Ignored in the world chat or when there is no mentionHelper. A selection start below 0
		// falls back to the end of the text; for example, text of length 12 inserts at 12.
		if (mentionHelper != null && !isWorldChat()) {
			int cursor = msgEdit.getSelectionStart();
			if (cursor < 0) {
				cursor = msgEdit.getText().length();
			}

			mentionHelper.setCursorPosition(cursor);
			mentionHelper.insertUserMention(id, name);
			focusInputAndRun(null);
		}
	}

	/**
	 * Returns false, letting the caller finish, unless this ordinary group hosts live location
	 * sharing. In that case it shows a confirmation and returns true. Cancel keeps the screen
	 * open; Yes ends sharing through LiveLocationSharing.performExit and then finishes through
	 * finishActivity.
	 */
	private boolean confirmLeaveLiveLocation() {
		if (isWorldChat() || !LiveLocationSharing.isHostGroup(toId)) {
			return false;
		}
		new AlertDialogs.AlertDialogBuilder(getThisActivity())
				.setMessage(R.string.live_location_leave_chat_end_sharing_message)
				.setNegativeButton(R.string.general_cancel, null)
				.setPositiveButton(R.string.general_yes, (dialog, which) -> {
					LiveLocationSharing.performExit(GroupChattingActivity.this, null, GroupChattingActivity.this::finishActivity, null);
				})
				.show();
		return true;
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * Shown only for an ordinary group that hosts live sharing. Nothing happens when the layout
	 * has no banner.
	 */
	private void updateLiveBanner() {
		if (liveLocationBanner == null) return;
		boolean show = !isWorldChat() && LiveLocationSharing.isHostGroup(toId);
		liveLocationBanner.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private View liveLocationBanner;
	/**
	 * Adapter over the activity's current messageList. Its resend hooks send failed messages back
	 * through the group senders for toId.
	 */
	private class GroupChattingAdapter extends BaseChattingListAdapter {

		//构造方法
		public GroupChattingAdapter(Activity context, ListView listView, int aChatType, String aGid) {
			super(context, listView, aChatType, aGid, false);
		}

		// 返回消息数据
		@Override
		protected ArrayListObservable getChatDataSource() {
			return messageList;
		}

		@Override
		protected boolean isValidPosition(int p)
		{
			// Valid positions run from 0 to size - 1; for example, with 5 items position 5 is
			// invalid. A null list makes every position invalid.
			if (this.getChatDataSource() == null || p < 0 || p > this.getChatDataSource().getItems().size() - 1)
				return false;
			return true;
		}

		@Override
		protected boolean showSenderName() {
			// Returns the per-group nickname setting cached in silenced, which onResume refreshes.
			return silenced;
		}

		// 图片消息事件
		@Override
		protected void onImageMessageAction(int msgType, boolean resend,
											ImageMeta imi, String fp) {

			if (resend) {
				// Only type 1 sends an image. Other types and a false resend flag are ignored.
				switch (msgType) {
					case MsgType.TYPE_IMAGE:
						GroupMessageSender.sendGroupImage((Activity) context, GroupChattingActivity.this.toId, imi, fp, null);
						break;
				}
			}
		}

		// 文本类消息事件
		@Override
		protected void onTextMessageAction(int msgType, boolean resend,
										   String textMessage, String fp) {

			// Only voice messages resend from this hook. Other types, and calls with resend false,
			// are ignored.
			if (resend) {
				switch (msgType) {
					case MsgType.TYPE_VOICE:
						GroupMessageSender.sendVoice((Activity) context, GroupChattingActivity.this.toId, textMessage, fp, null);
						break;
				}
			}

		}

		@Override
		protected void onScrolledToBottom() {
			// Reaching the bottom resets the unread badge.
			if (jumpMessageView != null) {
				jumpMessageView.reset();
			}
		}

		/**
		 * 处理聊天消息重新发送相关的UI及动作。
		 *
		 * @param entity
		 */
		@Override
		protected void onResendMessage(Message entity) {
			// Media messages need network and an online account. Their old copy is removed from
			// the store by fingerprint, trying removeMessage and then removeMessageByFingerPrint,
			// before they are resent. A missing fingerprint, or a copy found by neither call,
			// stops with an error toast. Forward-outgoing messages go through MessageHelper, and
			// all others are re-forwarded through the group store.
			if (entity != null && (entity.getMsgType() == MsgType.TYPE_IMAGE || entity.getMsgType() == MsgType.TYPE_VOICE || entity.getMsgType() == MsgType.TYPE_FILE || entity.getMsgType() == MsgType.TYPE_SHORTVIDEO)) {
				boolean isNetWorkOk = AppUtils.isNetworkConnected(context);
				if (!isNetWorkOk || !AccountService.getInstance().isOnline()) {
					WidgetUtils.showToastLong(context, GroupChattingActivity.this.getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
					return;
				}
			}
			if (entity != null && (entity.getMsgType() == MsgType.TYPE_IMAGE || entity.getMsgType() == MsgType.TYPE_VOICE || entity.getMsgType() == MsgType.TYPE_FILE || entity.getMsgType() == MsgType.TYPE_SHORTVIDEO)) {
				String fp = entity.getFingerPrintOfProtocal();
				if (TextUtils.isEmpty(fp)) {
					WidgetUtils.showToast(context, context.getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
					return;
				}
				PrivateChatStore.RemoveResult rr = MyApplication.getInstance().getIMClientManager().getGroupMessagesProvider()
						.removeMessage(context, GroupChattingActivity.this.toId, fp, true);
				if (rr == null || !rr.isFound()) {
					rr = MyApplication.getInstance().getIMClientManager().getGroupMessagesProvider()
							.removeMessageByFingerPrint(context, GroupChattingActivity.this.toId, fp, true);
				}
				if (rr == null || !rr.isFound()) {
					WidgetUtils.showToast(context, context.getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
					return;
				}
			}
			if (entity.isForwardOutgoing()) {
				MessageHelper.sendMessage((Activity) context, entity, GroupChattingActivity.this.toId, null);
			} else {
				app.chat.group.PrivateChatStore.forwardMessage((Activity) context, entity, GroupChattingActivity.this.toId);
			}
		}

		@Override
		public int getItemViewType(int position) {

			// Out-of-range positions report -1 instead of reaching the base class.
			int result = -1;

			if (this.isValidPosition(position))
				result = super.getItemViewType(position);
			return result;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Out-of-range positions get the recycled view or, when there is none, an empty view 1
			// px high, so the base never binds a missing message.
			View result = null;

			if (this.isValidPosition(position))
				result = super.getView(position, convertView, parent);
			else {
				result = convertView;
				if (result == null) {
					//启用高度为1的占位视图
					result = new View(context);
					result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
				}

			}
			return result;
		}

	}

	@Override
	protected EditText getInputEditText() {
		return this.msgEdit;
	}

	@Override
	protected void onMultiSelectEntered() {
		// Multi-select hides the input bar and both panels. onMultiSelectExited shows the bar again.
		View bottom = findViewById(R.id.rl_bottom);
		if (bottom != null) bottom.setVisibility(View.GONE);
		if (bottomContentLayout != null) bottomContentLayout.setVisibility(View.GONE);
		if (faceBoardView != null) faceBoardView.setVisibility(View.GONE);
	}


	@Override
	protected void onMultiSelectExited() {
		// Only the input bar returns. The plus and emoji panels stay hidden until they are opened
		// again.
		View bottom = findViewById(R.id.rl_bottom);
		if (bottom != null) bottom.setVisibility(View.VISIBLE);
	}

	@Override
	protected void registerReceivers() {
		super.registerReceivers();
		// The title follows renames of this group only. onDestroy unregisters the receiver through
		// the field assigned here.
		ChatBroadcasts.registerGroupNameChangedReceiver(this, groupNameReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String gid = intent.getStringExtra("gid");
				String newGroupName = intent.getStringExtra("newGroupName");
				Log.i(TAG, "【群名称被修改】收到 (gid=" + gid + "，newGroupName=" + newGroupName + ") 已被修改的广播通知！");
				if (gid != null && gid.equals(toId)) {
					setGroupTitle(newGroupName);
					Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
				}
			}
		});
	}

	@Override
	protected void refreshChatView() {
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	protected void handleBack() {
		// RecordingBackHandler may consume the back press for this group and chat type. When it
		// returns true, the base back handling is skipped.
		String gid = toId;
		if (gid != null) {
			int type = chatType;
			if (type != -1 && RecordingBackHandler.interceptBack(this, type, gid)) {
				return;
			}
		}
		super.handleBack();
	}

	/**
	 * Hold-to-talk state machine. In a prohibited group, a hint is shown and every touch is
	 * swallowed. ACTION_DOWN saves the start point and asks for record permission. Until the
	 * answer arrives, voicePressed makes moves ignored, and a lift or cancel arms voiceCancelArmed
	 * so the grant skips recording. After a grant, moves, lifts and cancels go to voiceRecorder,
	 * with cancel passing true.
	 */
	private boolean onVoiceTouch(View v, MotionEvent e) {

		if (this.voiceRecorder == null) {
			return false;
		}

		// 检查群组是否被禁言
		if (ThrottleRegistry.getInstance().getThrottle(toId).isProhibited()) {
			// 群组被禁言，显示提示并拒绝发送
			showProhibitHint();
			return true;
		}

		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = e.getRawX();
				touchStartY = e.getRawY();
				voicePressed = true;
				voiceCancelArmed = false;
				v.setBackgroundResource(R.drawable.chat_realvoice_btn_pressed);
				PermissionRequester.requestRecordAudioPermission(getThisActivity(), (observable, data) -> {
					onHoldTalkPermissionGranted(v, observable, data);
				}, (observable, data) -> {
					onHoldTalkPermissionDenied(observable, data);
				});
				return true;

			case MotionEvent.ACTION_MOVE:
				if (voicePressed) return true;
				this.voiceRecorder.onHoldTalkMove(e.getRawX(), e.getRawY());
				return true;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.chat_realvoice_btn);
				if (voicePressed) {
					voiceCancelArmed = true;
					return true;
				}
				this.voiceRecorder.onHoldTalkUp(false, e.getRawX(), e.getRawY());
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (voicePressed) {
					v.setBackgroundResource(R.drawable.chat_realvoice_btn);
					// A cancelled gesture before permission arrives cancels the pending start.
					voiceCancelArmed = true;
					return true;
				}
				v.setBackgroundResource(R.drawable.chat_realvoice_btn);
				this.voiceRecorder.onHoldTalkUp(true, e.getRawX(), e.getRawY());
				return true;
		}

		return false;
	}

	private void onHoldTalkPermissionGranted(View v, Observable observable, Object data) {
		// Clearing voicePressed hands the later moves and lifts of this gesture to voiceRecorder.
		voicePressed = false;
		if (voiceCancelArmed) return;
		this.voiceRecorder.onHoldTalkDown(touchStartX, touchStartY, v);
	}

	private void onHoldTalkPermissionDenied(Observable observable, Object data) {
		voicePressed = false;
		voiceCancelArmed = true;
	}

	/**
	 * Typing state is reset first, so the first keystroke after sending sends a typing notice
	 * straight away.
	 */
	private void onSendButtonClick(View v) {
		// 用户点击发送按钮时，重置typing状态，确保下次输入能立即触发
		sendPending = false;
		typingSent = false;
		lastTypingTime = 0;

		if (!ThrottleRegistry.getInstance().getThrottle(toId).isProhibited()) {
			// In edit mode the text is sent as an edit through sendEditedMessage. Otherwise it is
			// sent as a new message and ClearInputObserver clears the input.
			if (MyApplication.editMode) {
				sendEditedMessage();
			} else {
				sendInputText(new ClearInputObserver(this));
			}
		} else {
			showProhibitHint();
		}
	}

	private void onProhibitClick(View v) {
		showProhibitHint();
	}

	/**
	 * Expects an int pair from the throttle; anything else is ignored. State 0 shows the badge
	 * with the fixed text 30. State 1 hides it and shows a toast that the restriction has ended.
	 * State 2 shows state[1] as the remaining count, so {2, 12} shows 12.
	 */
	private void onProhibitCountdown(Observable obs, Object data) {
		int[] state = (int[]) data;
		if (state == null || state.length != 2) return;
		if (state[0] == 0) {
			prohibitText.setVisibility(View.VISIBLE);
			prohibitText.setText(String.valueOf(30));
		} else if (state[0] == 1) {
			prohibitText.setVisibility(View.GONE);
			WidgetUtils.showToast(this, getResString(R.string.bbs_send_message_prohibit_cancel), WidgetUtils.ToastType.OK);
		} else if (state[0] == 2) {
			if (prohibitText.getVisibility() != View.VISIBLE) {
				prohibitText.setVisibility(View.VISIBLE);
			}
			prohibitText.setText(String.valueOf(state[1]));
		}
	}

	private void showProhibitHint() {
		WidgetUtils.showToast(getThisActivity(), getResString(R.string.bbs_send_message_prohibit_hint), WidgetUtils.ToastType.INFO);
	}

	private void onEditClick(View v) {
		chatAdapter.scrollToBottom();
		//隐藏表情布局
		faceBoardView.hideFacePanel();
		chatPlusMenu.hide();
	}

	private void onEditFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			faceBoardView.hideFacePanel();
			chatPlusMenu.hide();
		}
	}

	private boolean onListTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				//隐藏键盘
				AppUtils.hideKeyboard(this, msgEdit);
				//隐藏面板与表情布局
				chatPlusMenu.hide();
				faceBoardView.hideFacePanel();
				break;
		}
		return false;
	}

	private void onBackClick(View v) {
		finish();
	}

	/**
	 * Stores the tone setting under the key -1, the same key that onAfterInit reads, where checked
	 * means the tone is on. The switch gravity moves right for on and left for off.
	 */
	private void onSilenceToggled(CompoundButton button, boolean isChecked) {
		int tipRes;
		if (isChecked) {
			LoginInfoStore.setMsgToneClosed(getThisActivity(), false, "-1");
			silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_on);
			silenceCheckBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tipRes = R.string.bbs_group_chatting_msg_tone_opend;
		} else {
			LoginInfoStore.setMsgToneClosed(getThisActivity(), true, "-1");
			silenceCheckBox.setBackgroundResource(R.drawable.multi_chatting_list_view_silence_off);
			silenceCheckBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tipRes = R.string.bbs_group_chatting_msg_tone_closed;
		}
		WidgetUtils.showToast(getThisActivity(), getResString(tipRes), WidgetUtils.ToastType.OK);
	}

	private void onGroupInfoClick(View v) {
		GroupInfoLauncher.open(getThisActivity(), toId, null);
	}

	/**
	 * Only start notices are acted on, and typing false is ignored. The member count returns when
	 * memberRefreshRunnable runs 5000 ms after the latest notice, or earlier when a message from
	 * that member arrives.
	 */
	private void showTyping(boolean typing,String senderId, String name) {
		if (typing) {
			this.typingSenderId = senderId;
			TextViewAnimatorHelper.setTextWithAnimation(GroupChattingActivity.this, liveStatusView, name + " " + getString(R.string.group_chat_activity_typing_desc));
			memberRefreshHandler.removeCallbacks(memberRefreshRunnable);
			memberRefreshHandler.postDelayed(memberRefreshRunnable, 5000);
		}
	}


	/**
	 * Kept as a single instance, so observeTyping and unbindMessageList add and remove the same
	 * observer.
	 */
	private final Observer typingStatusObserver = this::onTypingStatus;
	private Runnable memberRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			GroupEntity g = getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
			if (g != null) {
				updateMemberCountText(g.getG_member_count());
			}
		}
	};

		/**
		 * Shows the count at once, then overlays a status. Offline shows the linking text and
		 * starts liveStatusRunnable. Online and receiving shows the receiving text. Online and
		 * idle leaves the count in place.
		 */
		private void updateMemberCountText(String count) {
			// 使用动画实现“成员数量”出现效果
			TextViewAnimatorHelper.stopAnimation(liveStatusView);
			liveStatusView.setText(getString(R.string.group_members_count)  + " " + count);
			// 判断当前在线状态并启动对应的状态显示
			boolean isOnline = AccountService.getInstance().isOnline();
			if (!isOnline) {
				// 离线状态：显示"连接中..."并开始轮询
				TextViewAnimatorHelper.setTextWithAnimation(this, liveStatusView, R.string.chatting_status_linking);
				liveStatusHandler.removeCallbacks(liveStatusRunnable);
				liveStatusHandler.postDelayed(liveStatusRunnable, 100);
			} else if (isOnline && MyApplication.messageReceiving) {
				// 在线且正在接收消息：显示"消息接收中..."
				TextViewAnimatorHelper.setTextWithAnimation(this, liveStatusView, R.string.title_message_receiving);
			}
			//  如果在线且不在接收消息，只显示成员数量
		}

	/**
	 * Time of the last read receipt. sendReadReceipt sends at most one per 5000 ms.
	 */
	private long lastReadTime = 0;
	/**
	 * Whether a typing notice has been sent in the current typing burst, and when it was last
	 * sent.
	 */
	private boolean typingSent = false;
	private long lastTypingTime = 0;
	/**
	 * Posted 5000 ms after each keystroke, so a pause of that length ends the burst.
	 */
	private Runnable typingStopRunnable = this::resetTypingState;

	private void resetTypingState() {
		sendPending = false;
		typingSent = false;
		lastTypingTime = 0;
	}

	/**
	 * Groups with more than 10 members send no typing notices, and a group missing from the cache
	 * is treated as small. The first keystroke sends a notice, then at most one per 5000 ms. For
	 * example, keys at 0, 3000 and 6000 ms send at 0 and at 6000.
	 */
	private void notifyTypingThrottled() {
		long now = System.currentTimeMillis();

		GroupEntity g = getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
		if (g != null) {
			int memberCount = StringUtils.toInt(g.getG_member_count());
			if (memberCount > 10) {
				return;
			}
		}

		if (!typingSent) {
			sendTypingStatus(true);
			typingSent = true;
			lastTypingTime = now;
		} else if (now - lastTypingTime >= 5000) {
			sendTypingStatus(true);
			lastTypingTime = now;
		}

		typingHandler.removeCallbacks(typingStopRunnable);
		typingHandler.postDelayed(typingStopRunnable, 5000);
	}

	/**
	 * Throttled to one receipt per 5000 ms. The receipt carries the current time, toId and chat
	 * type 2.
	 */
	private void sendReadReceipt() {
		long now = System.currentTimeMillis();
		if (now - lastReadTime >= 5000) {
			lastReadTime = now;
			ReadMessageData data = new ReadMessageData(now, toId, 2);
			GroupMessageSender.sendReadReceipt(this, toId, data, null);
		}
	}

	private void sendTypingStatus(boolean typing) {
		GroupMessageSender.sendGroupPlainCommand(this, toId, "typing", null);
	}

	/**
	 * Runs 2000 ms after a forced count refresh. If the account is still offline, it shows the
	 * linking text and restarts liveStatusRunnable.
	 */
	private void startLinkingStatusPolling() {
		if (!AccountService.getInstance().isOnline()) {
			TextViewAnimatorHelper.setTextWithAnimation(getThisActivity(), liveStatusView, R.string.chatting_status_linking);
			liveStatusHandler.postDelayed(liveStatusRunnable, 100);
		}
	}

	private void showReceivingStatus() {
		if (MyApplication.messageReceiving) {
			TextViewAnimatorHelper.setTextWithAnimation(getThisActivity(), liveStatusView, R.string.title_message_receiving);
		}
	}

	/**
	 * One poll tick, skipped while offline or when there is no list or group id. An in-flight
	 * fingerprint whose message is still sending blocks the tick; otherwise the mark is dropped.
	 * At least 1800 ms must then pass since the last resend before the next candidate goes out;
	 * for example, a resend at 10000 allows another from 11800.
	 */
	private void pollPendingSend() {
		if (messageList == null || TextUtils.isEmpty(toId)) return;
		if (!AccountService.getInstance().isOnline()) return;
		long now = System.currentTimeMillis();
		if (!TextUtils.isEmpty(pendingFingerprint)) {
			Message pending = findMessageByFingerprint(pendingFingerprint);
			if (pending == null || pending.getSendStatus() != Message.SendStatus.sending) pendingFingerprint = null;
			else return;
		}
		if (now - pendingSendTime < 1800L) return;
		Message candidate = findPendingOutgoing(now);
		if (candidate == null) return;
		resendMessage(candidate, now);
	}

	/**
	 * Every list change redraws the adapter and calls onChatDataChanged. The event payload is read
	 * as an UpdateEvent, and its data as a Message.
	 */
	private ObserverBase createMessageObserver() {
		return new ObserverBase() {
			@Override
			public void onChanged(Observable obs, Object data) {
				// 刷新当前listview中已显示的数据
				chatAdapter.notifyDataSetChanged();
				onChatDataChanged();

				if (data != null) {
					ArrayListObservable.UpdateEvent eventData = (ArrayListObservable.UpdateEvent) data;
					// 消息内容发生改变时（set 事件）清理对应的表情回复缓存
					if (eventData.getType() == ArrayListObservable.UpdateTypeToObserver.set) {
						// The face-reply cache is cleared for the event's fingerprint. Without
						// one, it uses the message's parent fingerprint, or failing that its own,
						// so replies attached to a parent refresh on the parent.
						String targetFp = null;
						if (eventData.getFingerprint() != null) {
							targetFp = eventData.getFingerprint();
						} else if (eventData.getData() != null && eventData.getData() instanceof Message) {
							String parentFp = ((Message) eventData.getData()).getFingerPrintOfParent();
							if (parentFp != null && !parentFp.isEmpty()) {
								targetFp = parentFp;
							} else {
								targetFp = ((Message) eventData.getData()).getFingerPrintOfProtocal();
							}
						}
						if (targetFp != null && chatAdapter != null) {
							chatAdapter.clearFaceReplyCacheFor(targetFp);
							chatAdapter.notifyDataSetChanged();
						}
					}
					// 正在输入的成员发来消息后，恢复显示成员数量
					if (eventData.getData() != null && ((Message) eventData.getData()).getSenderId() != null && typingSenderId != null && typingSenderId.equals(((Message) eventData.getData()).getSenderId())) {
						GroupEntity groupEntity = getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
						if (groupEntity != null) {
							updateMemberCountText(groupEntity.getG_member_count());
						}
					}
					// Own messages scroll to the bottom. An incoming message adds 1 to the unread
					// badge when the user has scrolled up. At the bottom it scrolls down instead
					// and schedules a read receipt 5000 ms later.
					if (eventData.getType() == ArrayListObservable.UpdateTypeToObserver.add) {
						//自己发的消息直接滑到底部
						if (eventData.getData() != null && ((Message) eventData.getData()).isOutgoing()) {
							if (chatAdapter != null) {
								chatAdapter.scrollToBottom();
							}
						} else {
							if (!chatAdapter.isAtBottom()) {
								// 不在最底部，就显示新消息提示
								if (jumpMessageView != null) {
									jumpMessageView.increment(1);
								}
							} else {
								// 在最底部，就直接滑到底部
								if (chatAdapter != null) {
									chatAdapter.scrollToBottom();


									if(eventData.getData()!=null && !((Message)eventData.getData()).isOutgoing()){
										new Handler().postDelayed(GroupChattingActivity.this::sendReadReceipt,5000);
									}

								}
							}
						}
					}
				}
			}
		};
	}

	/**
	 * The edit flags are read and cleared first, so every exit path below leaves edit mode off.
	 * Unchanged text only clears the input, the quote and the edit draft. Edit-as-new sends
	 * ordinary text. A real edit needs network and an online account, or the input is cleared with
	 * an error toast. It sends the trimmed text against editfpForMessage and mirrors it into the
	 * saved edit draft.
	 */
	private void sendEditedMessage() {
		boolean sendAsNew = MyApplication.editAsNewMessage;
		MyApplication.editMode = false;
		MyApplication.editAsNewMessage = false;
		//编辑状态下，文本未发生改变的情况下，无需处理

		if (MyApplication.editOriginalText.equals(msgEdit.getText().toString())) {
			msgEdit.setText("");
			if (quoteBar != null) {
				quoteBar.clear();
			}
			AlarmsProvider.clearEditDraft(this, 2, toId);
			return;
		}
		String editedText = com.selsatec.chat.utils.AppUtils.trimString(msgEdit.getText().toString());
		if (sendAsNew) {

			sendInputText(new ObserverBase() {
				@Override
				public void onChanged(Observable o, Object obj) {
					msgEdit.setText("");
					if (quoteBar != null) {
						quoteBar.clear();
					}
					AlarmsProvider.clearEditDraft(GroupChattingActivity.this, 2, toId);
				}
			});
		} else {
			if (!AppUtils.isNetworkConnected(this) || !AccountService.getInstance().isOnline()) {
				WidgetUtils.showToast(this,getString(R.string.sns_friend_info_form_info_say_hi_failure), WidgetUtils.ToastType.ERROR);
				msgEdit.setText("");
				if (quoteBar != null) {
					quoteBar.clear();
				}
				return;
			}
			EditMessageData editData = new EditMessageData(editedText,MyApplication.getInstance().getIMClientManager().getLocalUserInfo().getNickNameWithRemark(),MyApplication.getInstance().getIMClientManager().getLocalUserInfo().getUser_uid(),MyApplication.editfpForMessage);
			GroupMessageSender.sendEditMessage(this, toId, editData, new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					msgEdit.setText("");
					if (quoteBar != null) {
						quoteBar.clear();
					}
					AlarmsProvider.clearEditDraft(GroupChattingActivity.this, 2, toId);
				}
			});
			// Skipped without the edited message's fingerprint. The edit has already been sent by
			// this point.
			try {
				String currentFp = MyApplication.editfpForMessage;
				if (currentFp == null || currentFp.isEmpty()) {
					Log.w(TAG, "编辑消息失败：editfpForMessage 为空");
					return;
				}
				if (MyApplication.getInstance().getIMClientManager().getAlarmsProvider() != null) {
					AlarmsProvider.syncEditedDraftContent(this, 2, toId, MyApplication.editfpForMessage, editedText, true, true);
					if (chatAdapter != null) {
						runOnUiThread(() -> refreshAdapter());
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "编辑消息时发生异常", e);
			}
		}
	}

	private void refreshAdapter() {
		chatAdapter.notifyDataSetChanged();
	}

	private void observeTyping() {
		GroupEntity.addTypingStatusChangeObs(typingStatusObserver);
	}

	/**
	 * Expects the group id, sender uid, name and typing flag as text, in that order. Non-array
	 * data and notices for other groups are ignored.
	 */
	private void onTypingStatus(Observable o, Object data) {
		if (data instanceof String[]) {
			String[] typingData = (String[]) data;
			String groupId = typingData[0];// gid
			String senderId = typingData[1];// senderUid
			String name = typingData[2];
			boolean typing = Boolean.parseBoolean(typingData[3]);
			if (groupId.equals(toId)) {
				showTyping(typing,senderId, name);
			}
		}
	}

	@Override
	public void onLocationPicked(LocationMeta meta) {
		LocationPickerLauncher.openLocationPicker(this, meta);
	}

	@Override
	public void onLiveShareRequested() {
		shareLocation();
	}

	/**
	 * World chat only shows an info toast. Ordinary groups need Play services and a local user,
	 * and the group fetch runs off the main thread.
	 */
	private void shareLocation() {
		if(this.isWorldChat()) {
			// 【大世界群聊】
			WidgetUtils.showToast(this, getString(R.string.location_share_live_pending), WidgetUtils.ToastType.INFO);
			return;
		}
		//检测google服务是否可用
		if (PlayServicesChecker.warnIfUnavailable(this))
			return;
		// 【普通群聊】
		UserEntity user = MyApplication.getInstance().getIMClientManager().getLocalUserInfo();
		if (user == null) return;
		ThreadUtils2.runAsync(() -> createLiveGroup(GroupChattingActivity.this, user));
	}

	/**
	 * Fetches the group for toId through GroupJoinHelper on a background thread, then hands the
	 * result to the UI thread.
	 */
	private void createLiveGroup(GroupChattingActivity act, UserEntity user) {
		GroupEntity g = GroupJoinHelper.fetchGroupIfMember(act, user, toId);
		runOnUiThread(() -> onLiveGroupCreated(act, g, user));
	}

	private void onLiveGroupCreated(GroupChattingActivity act, GroupEntity g, UserEntity user) {
		// Nothing happens on a screen that is already finishing. A null group shows a failure
		// toast.
		if (act.isFinishing()) return;
		if (g == null) {
			WidgetUtils.showToast(act, act.getString(R.string.live_location_temp_group_create_failed), WidgetUtils.ToastType.WARN);
			return;
		}

		// 将新创建的群保存到本地缓存
		MyApplication.getInstance().getIMClientManager().getGroupsProvider().putGroup(g);
		// 发送位置共享请求消息
		sendLiveLocationMeta(user, g.getG_id());

		// 跳转到位置共享详情页
		act.startActivity(new Intent(act, LiveLocationSharingActivity.class)
				.putExtra("live_location_host_group_gid", toId)
				.putExtra("live_location_gid",g.getG_id()));
	}

	/**
	 * Posts the sharing message into this host group (toId), pointing at gid. A null gid becomes
	 * the empty string.
	 */
	private void sendLiveLocationMeta(UserEntity user, String gid) {
		LocationSharingMeta locationSharingMeta = new LocationSharingMeta();
		locationSharingMeta.setGid(gid == null ? "" : gid);
		locationSharingMeta.setSharedByUid(user.getUser_uid());
		locationSharingMeta.setSharedByNickName(user.getNickname());
		GroupMessageSender.sendLocationSharing(this, toId, locationSharingMeta, null);
	}

	private void onLiveBannerClick(View v) {
		openLiveLocation();
	}

	/**
	 * With no active share nothing opens. The banner is refreshed instead, which hides it when
	 * this group no longer hosts sharing.
	 */
	private void openLiveLocation() {
		LiveLocationSharing ll = LiveLocationSharing.getInstance();
		if (ll == null || TextUtils.isEmpty(ll.getGid())) {
			updateLiveBanner();
			return;
		}

		Intent intent = new Intent(this, LiveLocationSharingActivity.class);
		intent.putExtra("live_location_host_group_gid", toId);
		intent.putExtra("live_location_gid", ll.getGid());
		startActivity(intent);
	}

	/**
	 * 强制刷新 liveStatusView 以显示实际的成员数量
	 *
	 * @param memberCount 成员数量
	 */
	private void refreshMemberCount(String memberCount) {
		// Stops any animation and liveStatusRunnable so the new count is not overwritten right
		// away. 2000 ms later, the linking or receiving status is shown again if it still applies.
		if (liveStatusView == null) {
			Log.w(TAG, "⚠️ viewLiveStatus 为 null，无法刷新成员数量");
			return;
		}

		// 清除动画并立即显示成员数量
		TextViewAnimatorHelper.stopAnimation(liveStatusView);
		liveStatusHandler.removeCallbacks(liveStatusRunnable);
		liveStatusView.setText(getString(R.string.group_members_count) + " " + memberCount);

		Log.d(TAG, "✅ 已强制更新成员数量显示: " + memberCount);
		boolean isOnline = AccountService.getInstance().isOnline();
		boolean isReceiving = MyApplication.messageReceiving;
		if (!isOnline) {
			liveStatusHandler.postDelayed(() -> startLinkingStatusPolling(), 2000);
		} else if (isReceiving) {
			liveStatusHandler.postDelayed(this::showReceivingStatus, 2000);
		}
	}

	@Override
	protected void onDestroy() {
		// Teardown mirrors setup: the call observer, this group's live sharing, the status handler
		// and its animation, voice playback and caches, the message and typing observers, the
		// throttle observer, mention state, the receivers and the poller, all before
		// super.onDestroy.
		TUICallEngine.createInstance(this).removeObserver(callObserver);
		LiveLocationSharing.releaseForGroup(this, toId);
		liveStatusHandler.removeCallbacksAndMessages(null);
		if (liveStatusView != null) {
			TextViewAnimatorHelper.release(liveStatusView);
		}
		if (sendVoiceDialog != null) {
			sendVoiceDialog.dismiss();
		}
		if (chatAdapter != null) {
			chatAdapter.clearFaceReplyCache();
			chatAdapter.stopVoicePlayback();
		}
		unbindMessageList(toId);
		// Clears the observer set in observeSendThrottle, so the registry stops calling into this
		// screen.
		ThrottleRegistry.getInstance().getThrottle(toId).setObserver(null);
		if (!isWorldChat() && mentionHelper != null) {
			mentionHelper.reset();
		}
		ChatBroadcasts.unregisterGroupNameChangedReceiver(this, groupNameReceiver);
		this.stopPolling();
		if (memberCountReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(memberCountReceiver);
			memberCountReceiver = null;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exitGroupReceiver);
		callGroupId = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Any hold-to-talk in progress is aborted before pausing. The current group mark and the
		// latest-alarm observer are then cleared.
		if (this.voiceRecorder != null) {
			this.voiceRecorder.onHoldTalkAbort();
		}
		super.onPause();
		getIMClientManager().setCurrentChattingGroupId(null);
		getIMClientManager().getAlarmsProvider().getLatestAlarmObservable().setObserver(null);
		if (sendVoiceDialog != null) {
			sendVoiceDialog.hide();
		}

		// The poller stops while paused and startPolling restarts it in onResume.
		this.stopPolling();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reads the per-group nickname setting and redraws only when it changed. The tone icon
		// shows when the tone is not closed for this group.
		boolean oldV = this.silenced;
		this.silenced = LoginInfoStore.isShowNickname(this, this.toId);
		if (oldV != this.silenced) {
			this.chatAdapter.notifyDataSetChanged();
		}

		silentIconView.setVisibility((!LoginInfoStore.isMsgToneClosed(this, this.toId)) ? View.VISIBLE : View.GONE);
		// Marks this group as the one being viewed. onPause clears the mark.
		getIMClientManager().setCurrentChattingGroupId(this.toId);

		// 加载群组头像（如果有）
		GroupEntity g = getIMClientManager().getGroupsProvider().getGroupInfoByGid(toId);
		if (g != null) {
			loadGroupAvatar(toId, g.getGroupAvatarFileName());
		}

		// adapterObserver redraws the list when the latest alarm changes. onPause removes it.
		getIMClientManager().getAlarmsProvider().getLatestAlarmObservable().setObserver(adapterObserver);

		if (!isWorldChat()) {
			// mark read
			AlarmMessageDto amd = MyApplication.getInstance().getIMClientManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_GROUP, toId);
			// A positive unread flag count schedules a read receipt 5000 ms later, before the
			// count is set to zero below.
			if (amd != null && (StringUtils.toInt(amd.getFlagNum())) > 0) {
				new Handler().postDelayed(this::sendReadReceipt,5000);
			}

			getIMClientManager().getAlarmsProvider().setUnreadCount(AlarmsProvider.TYPE_GROUP, toId, 0, true);

			if (g != null) {
				setGroupTitle(g.getG_name());
				loadGroupAvatar(toId, g.getGroupAvatarFileName());
			}

			// Subscribes to typing notices. unbindMessageList removes the same observer.
			this.observeTyping();
			// 初始化群成员数量显示
			if (g != null) {
				updateMemberCountText(g.getG_member_count());
			}

		}else {
			getIMClientManager().getAlarmsProvider().setUnreadCount(AlarmsProvider.TYPE_GROUP, toId, 0, true);
		}

		if(this.voiceRecorder != null) {
			this.voiceRecorder.resumeDraft();
		}

		// Restarts the send-status poller that onPause stopped.
		this.startPolling();
		this.updateLiveBanner();
		LiveLocationSharing.onHostResumed(this);
	}

	/**
	 * 加载群组头像，无头像时显示根据群名称生成的兜底头像。
	 *
	 * @param groupId    群组ID（用于生成兜底头像）
	 * @param avatarFile 头像文件名（可为 null）
	 */
	private void loadGroupAvatar(String groupId, String avatarFile) {
		// A fallback bitmap is built from the first letter of the group name, or of the id when
		// the group is not cached. It is passed to AvatarLoader together with avatarFile, which
		// may be null.
		if (titleRightAvatar == null || groupId == null) {
			return;
		}

		GroupEntity g = getIMClientManager().getGroupsProvider().getGroupInfoByGid(groupId);
		String groupName = g != null ? g.getG_name() : groupId;
		Bitmap fallbackBitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(groupName), groupId);
		BitmapDrawable fallbackDrawable =
				new BitmapDrawable(getResources(), fallbackBitmap);

		AvatarLoader.loadGroupAvatarWithDrawable(Glide.with(this), groupId, avatarFile,
				titleRightAvatar, false, fallbackDrawable);
	}
}
