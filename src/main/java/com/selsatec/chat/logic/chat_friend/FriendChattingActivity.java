/*
 * Runs the one-to-one chat screen for a single friend. It loads that friend's history into an
 * observable message list, shows it through FriendChatAdapter, and keeps the list live through
 * observers that are registered in onResume and cleared in onPause and onDestroy. Input comes from
 * text with faces, a hold-to-talk voice button and a numbered "more" menu. A 1.5 s ticker re-sends
 * outgoing messages that failed or stalled, after first asking the server whether each message
 * already arrived. Audio and video calls go through FriendCallTask and TUICallKit, and a
 * TUICallObserver writes cancel, reject, no-answer and duration records into the chat while
 * mirroring call state in static MyApplication fields.
 */
package com.selsatec.chat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.PrivateChatStore;
import com.selsatec.chat.logic.chat_friend.gift.GiftPanelUtils;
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
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LiveLocationSharingActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerActivity;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationPickerBottomSheet;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.utils.BlacklistChecker;
import com.selsatec.chat.utils.ChatBroadcasts;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.TextViewAnimatorHelper;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.leon.funwallet.TokenMainActivity;
import com.tencent.cloud.tuikit.engine.call.TUICallDefine;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.call.TUICallObserver;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit;

import app.account.AccountService;

import app.alarm.AlarmMessageDto;

import app.avatar.AvatarUtils;

import callsettings.CallConfig;

import chatmenu.MoreMenu;

import chatwidget.BackToLatestHelper;
import chat.ui.FunctionsPanel;
import chat.ui.UnreadBadge;

import app.common.AppUtils;
import app.common.ObserverBase;

import app.session.DigitStrings;

import de.hdodenhof.circleimageview.CircleImageView;

import app.filesend.FileSender;
import app.filesend.FileSender2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import app.chat.group2.GroupJoinHelper;
import app.chat.group2.LiveLocationSharing;
import app.chat.group2.LocationChoiceSheet;

import app.maps.PlayServicesChecker;

import app.chat.forward.VoiceCallRequestObserver;
import app.chat.forward.GiftReceivedObserver;
import app.chat.forward.MessageDispatcher;
import app.chat.forward.MessageForwarder;
import app.chat.forward.MessageResender;
import app.chat.forward.MessageSender;
import app.chat.forward.PresenceObserver;
import app.chat.forward.VideoCallRequestObserver;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.json.JSONException;
import org.json.JSONObject;

import app.permission.PermissionRequester;

import app.im.QosAckHelper;

import call.CallController;
import call.CallStatus;

import chat.sendmedia.SendMediaHelper;

import app.shortvideo.ShortVideoSender;

import app.util.StringUtils;

import app.chat.friend.BlockUserTask;
import app.chat.friend.FriendInfoRefreshTask;
import app.chat.friend.FriendListTask;

import app.util.ThreadUtils2;

import app.voice.VoiceDraftStore;
import app.voice.VoiceRecordController;
import app.voice.VoiceSender;

/**
 * Implements OnLocationPickListener so a location bottom sheet can hand back a picked location
 * (onLocationPicked) or a request to start live sharing (onLiveShareRequested).
 */
public class FriendChattingActivity extends AbstractChattingActivity implements LocationPickerBottomSheet.OnLocationPickListener {
    private final static String TAG = "FriendChattingActivity";

    /**
     * Taken from index 0 of the parsed intent arguments and copied into targetId. Several methods
     * prefer targetId and fall back to this field when targetId is null.
     */
    private String friendUid = null;
    /**
     * Written only by setTitleName, which also pushes the same text into nickNameView.
     */
    private String chatTitle = null;

    /**
     * Used twice: showTypingStatus keeps the friend's "typing" label up for this long, and
     * notifyTyping resets its own send throttle after this much idle time.
     */
    private static final long TYPING_DELAY_TIME = 5000;
    private static final long READ_RECEIPT_INTERVAL = 5 * 1000;  // 5秒最多发送一次已读回执

    /**
     * UI定义
     */
    private Button backToFriendsButton = null;// 返回按钮
    private CircleImageView avatarView = null;// 头像
    private Button sendButton, openFaceButton, plusButton;
    private EditText inputEditText;
    private FaceBoardView faceBoard;
    private Button voiceRecordButton = null; // 按住说话按钮
    private Button voicePressButton = null;
    private UnreadBadge jumpMessageHelper = null; // 跳转到未读消息
    private BackToLatestHelper backToLatestHelper = null;// “回到最新消息”帮助类
    private SendMediaHelper chatActionsHelper = null; // 聊天动作帮助类
    private SendVoiceDialog sendVoiceDialog = null; // 语音录制浮层
    private VoiceRecordController voiceRecorder = null;

    private FriendChatAdapter chatAdapter;
    private boolean reservedFlag = false;
    private boolean voicePressed = false; // 按住说话时正在等待录音权限
    private boolean voiceCancelRequested = false; // 录音已被取消或已抬起
    /**
     * Raw screen coordinates from ACTION_DOWN. Recording starts only after the permission
     * callback, so these saved values, not the later event, are passed to onHoldTalkDown.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    private TextView nickNameView;
    private RelativeLayout rootLayout = null; // 根布局
    private ImageView silentIconView;
    private TextView liveStatusView;
    private ListView listView;
    /**
     * May be null when the layout has no banner with this id; every use checks for null first.
     */
    private View liveLocationBanner;

    /**
     * 视频电话状态观察
     */
    private TUICallObserver callObserver = null;
    private String currentCallFriendId = null; // 当前通话对应的好友ID
    /**
     * Set to true only in onCallBegin, when the call matches this chat's friend. onCallEnd sends a
     * duration record only while this is true and isCaller is true.
     */
    private boolean isFriendCallSuccess = false; // 好友通话是否成功建立
    private boolean isCallRejected = false; // 通话是否被拒绝或未接听（避免重复发送消息）
    private boolean isCaller = false; // 是否为发起者

    /**
     * 是否来自通知栏请求
     */
    private boolean fromNotification = false;
    /**
     * 通知时间
     */
    private long notificationTimeMillis = 0;

    /**
     * 加载/显示消息列表的数据源
     */
    private ArrayListObservable messageList = null;

    /**
     * 消息列表加载完成或有刷新时的观察者
     */
    private ObserverBase messageObserver = null;

    /**
     * 当前好友的网络状态观察者
     */
    private final ObserverBase liveStatusObserver = createLiveStatusObserver();

    /**
     * 当前好友的网络状态变更实现（实现为好友在线和不在线时的UI处理逻辑）
     */
    private ObserverBase createLiveStatusObserver()
    {
        // Both callbacks route to updateOnlineStatus, which ignores any presence id other than
        // friendUid. One observer therefore serves every presence event and filters by friend.
        return new PresenceObserver()
        {
            @Override
            protected void onOnline(String serviceName, String presenceId)
            {
                updateOnlineStatus(presenceId, true);
            }

            @Override
            protected void onOffline(String serviceName, String presenceId)
            {
                updateOnlineStatus(presenceId, false);
            }
        };
    }
    /**
     * 当前好友的正在输入状态观察者
     */
    private final Observer typingObserver = (o, arg) -> onTypingStatusChanged(o, arg);

    /**
     * 好友备注修改广播接收器
     */
    private BroadcastReceiver friendRemarkReceiver = null;

    /**
     * 包着输入菜单和表情盘布局的外层布局
     */
    private FrameLayout bottomContentLayout = null;

    /**
     * 更多按钮功能菜单处理类
     */
    private FunctionsPanel inputMenu = null;

    /**
     * 礼物面板处理类
     */
    private GiftPanelUtils mGiftPanelUtils = null;
    /**
     * 全局数据监听
     */
    private Observer giftReceivedObserver = new GiftReceivedObserver(this);

    /**
     * 通话状态管理
     */
    private CallController stateGuard = null;

    /**
     * 来电请求横幅观察者
     */
    private Observer bannerObserver = null;

    /**
     * Registered with the observer center in onResume and replaced with null in onPause, so it
     * receives events only while this screen is in the foreground.
     */
    private final Observer videoCallRequestObserver = new VideoCallRequestObserver(this);

    /**
     * Does nothing but refresh the adapter. It is installed as the chatting refresh observer in
     * onResume and removed in onPause.
     */
    private ObserverBase refreshObserver = createRefreshObserver();

    /**
     * Used only to schedule typingStopper, which turns the "typing" label back into the online or
     * offline text.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean loadingOlderMessages = false;

    /**
     * Runs typingResetter. unbindMessageSource removes all of its callbacks, so no reset fires
     * after the screen is gone.
     */
    private Handler typingStatusHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs liveStatusPoller. onDestroy removes the poller, and refreshLiveStatus removes it before
     * posting it again so only one copy is queued.
     */
    private Handler refreshStatusHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns null when every CallConfig field still holds its default (timeout 30, empty groupId,
     * callerId and roomId, callType 0), or when building throws. For example, timeoutSeconds 45
     * with everything else at default gives params with timeout 45, userData set to groupId, and
     * neither offline push info nor a room id.
     */
    private static TUICallDefine.CallParams buildCallParams() {
        try {
            if (CallConfig.timeoutSeconds != 30
                    || !TextUtils.isEmpty(CallConfig.groupId)
                    || !TextUtils.isEmpty(CallConfig.callerId)
                    || CallConfig.callType != 0
                    || !TextUtils.isEmpty(CallConfig.roomId)) {
                TUICallDefine.CallParams params = new TUICallDefine.CallParams();
                params.timeout = CallConfig.timeoutSeconds;
                params.userData = CallConfig.groupId;
                if (!TextUtils.isEmpty(CallConfig.callerId)) {
                    // callerId is read as JSON for TUICallDefine.OfflinePushInfo. If Gson throws,
                    // the catch below makes the whole method return null, so none of the other
                    // settings are used either.
                    params.offlinePushInfo = new Gson().fromJson(CallConfig.callerId, TUICallDefine.OfflinePushInfo.class);
                }
                // A room id is attached when either callType or roomId differs from its default.
                // callType becomes the numeric room id and roomId the string room id.
                if (CallConfig.callType != 0 || !TextUtils.isEmpty(CallConfig.roomId)) {
                    TUICommonDefine.RoomId roomId = new TUICommonDefine.RoomId();
                    roomId.intRoomId = CallConfig.callType;
                    roomId.strRoomId = CallConfig.roomId;
                    params.roomId = roomId;
                }
                return params;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Checks run in a fixed order: a call already in progress (toast), then no network (long
     * toast), and only then the friend-list check in sendAudioCallRequest, which may start
     * FriendCallTask.
     */
    public static void startAudioCall(Activity context, String userId) {
        if (isCallInProgress(context)) {
            WidgetUtils.showToast(context, context.getString(R.string.call_in_progress_tip), WidgetUtils.ToastType.WARN);
            return;
        }

        if(!AppUtils.isNetworkConnected(context)) {
            WidgetUtils.showLongToast(context, context.getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
            return;
        }
        sendAudioCallRequest(userId, context);
    }

    public static void startVideoCall(Activity context, String userId, String userName) {
        if (isCallInProgress(context)) {
            WidgetUtils.showToast(context, context.getString(R.string.call_in_progress_tip), WidgetUtils.ToastType.WARN);
            return;
        }

        if(!AppUtils.isNetworkConnected(context)) {
            WidgetUtils.showLongToast(context, context.getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
            return;
        }
        sendVideoCallRequest(userId, context);
    }

    /**
     * Uses request code 1017. onActivityResult finishes this screen when that request returns
     * result code 2002.
     */
    public static void openChatSettings(Activity activity, String friendUid, String nickName) {
        activity.startActivityForResult(ActivityIntents.getChatInfoIntent(activity, friendUid, nickName), 1017);
    }

    /**
     * Reads the process-wide flag that the call observer sets in onCallBegin and clears in
     * onCallEnd.
     */
    private static boolean isCallInProgress(Context context) {
        return MyApplication.callInProgress;
    }

    /**
     * Loads the friend list asynchronously and starts FriendCallTask with callType 1 only when
     * userId matches a loaded friend's uid. A null or empty list, or no match, shows the
     * not-friend toast formatted with userId.
     */
    public static void sendAudioCallRequest(String userId, Activity context) {
        new FriendListTask(context) {
            @Override
            protected void onFriendListLoaded(ArrayList friends) {
                if(friends != null && friends.size() > 0) {
                    boolean isFriend = false;
                    for (Object friend : friends) {
                        // Each entry is cast to UserEntity. The scan stops at the first uid that
                        // matches exactly.
                        if(((UserEntity) friend).getUser_uid().equals(userId)) {
                            isFriend = true;
                            break;
                        }
                    }

                    if(isFriend) {
                        new FriendChattingActivity.FriendCallTask(context, userId, 1).start();
                    } else {
                        WidgetUtils.showLongToast(context, context.getString(R.string.chat_has_been_not_lover_tips, userId), WidgetUtils.ToastType.WARN);
                    }
                } else {
                    // 不是好友，禁止通话
                    WidgetUtils.showLongToast(context, context.getString(R.string.chat_has_been_not_lover_tips, userId), WidgetUtils.ToastType.WARN);
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Same gate as sendAudioCallRequest, but a matching friend starts FriendCallTask with callType
     * 2, which takes the video branch because any value other than 1 means video.
     */
    public static void sendVideoCallRequest(String userId, Activity context) {
        new FriendListTask(context) {
            @Override
            protected void onFriendListLoaded(ArrayList friends) {
                if(friends != null && friends.size() > 0) {
                    boolean isFriend = false;
                    for (Object friend : friends) {
                        if(((UserEntity) friend).getUser_uid().equals(userId)) {
                            isFriend = true;
                            break;
                        }
                    }

                    if(isFriend) {
                        new FriendChattingActivity.FriendCallTask(context, userId, 2).start();
                    } else {
                        // 不是好友，不能通话
                        WidgetUtils.showLongToast(context, context.getString(R.string.chat_has_been_not_lover_tips, userId), WidgetUtils.ToastType.WARN);
                    }
                } else {
                    // 不是好友，禁止通话
                    WidgetUtils.showLongToast(context, context.getString(R.string.chat_has_been_not_lover_tips, userId), WidgetUtils.ToastType.WARN);
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Carries the two background results to the UI thread: whether the friend relation counts as
     * blocked, and the raw "mute" string from the friendship check, which is null when that check
     * failed.
     */
    private static class CallCheckResult {
        final boolean blocked;
        final String mute;

        CallCheckResult(boolean blocked, String mute) {
            this.blocked = blocked;
            this.mute = mute;
        }
    }

    /**
     * Runs two HTTP checks off the main thread and then, on the UI thread, either refuses the call
     * or places it through TUICallKit. currentUser is read once, when the task object is
     * constructed.
     */
    protected static class FriendCallTask extends DataLoadingAsyncTask {
        private UserEntity currentUser = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        private String targetUid;
        private int callType; // 1：音频通话；其它：视频通话

        public FriendCallTask(Activity ctx, String targetUid, int callType) {
            super(ctx, false);
            this.targetUid = targetUid;
            this.callType = callType;
        }

        @Override
        protected CallCheckResult doInBackgroundImpl(Object... params) {
            // 屏蔽检查
            boolean blocked = HttpRestHelper.isFriendBlocked(
                    HttpRestHelper.queryFriendRelation(currentUser.getUser_uid(), targetUid));

            // 免打扰检查
            String relation;
            DataFromServer dataFromServer = HttpRestHelper.checkFriendship(targetUid, currentUser.getUser_uid());
            if (dataFromServer != null && dataFromServer.isSuccess() && dataFromServer.getReturnValue() != null) {
                try {
                    JSONObject relJson = new JSONObject(dataFromServer.getReturnValue().toString());
                    // JSONObject.getString throws JSONException when the key is missing, so an
                    // answer without "mute" also ends up as null.
                    relation = relJson.getString("mute");
                } catch (JSONException e) {
                    e.printStackTrace();
                    relation = null;
                }
            } else {
                relation = null;
            }
            return new CallCheckResult(blocked, relation);
        }

        @Override
        protected void onPostExecuteImpl(Object object) {
            if (!(object instanceof CallCheckResult)) {
                return;
            }
            CallCheckResult result = (CallCheckResult) object;
            if (result.blocked) {
                WidgetUtils.showToast(context, context.getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
                return;
            }
            String mute = result.mute;
            if (mute == null || mute.isEmpty()) {
                return;
            }
            int roomJoinType;
            try {
                roomJoinType = Integer.parseInt(result.mute);
            } catch (NumberFormatException e) {
                return;
            }

            // Checked again here because the flag may have changed during the HTTP round trips
            // that followed the first check in startAudioCall or startVideoCall.
            if (isCallInProgress(context)) {
                WidgetUtils.showToast(context, context.getString(R.string.call_in_progress_tip), WidgetUtils.ToastType.WARN);
                return;
            }

            if(callType == 1) { // 音频通话
                // The audio branch takes the callee uid from the cached friend entry, while the
                // video branch below uses targetUid directly.
                UserEntity friend = MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfoByUid(targetUid);

                TUICallDefine.CallParams params = buildCallParams();
                List<String> userIdList = new ArrayList<>();
                userIdList.add(friend.getUser_uid());
                // The previous friend and group ids are saved so onError can put them back. The
                // new target is written before calls() so that onCallBegin, which compares against
                // MyApplication.currentCallFriendId, recognises this call as belonging to the
                // chat.
                final String prevCaller = MyApplication.currentCallFriendId;
                final String prevRoom = MyApplication.currentCallGroupId;
                MyApplication.currentCallFriendId = targetUid;
                MyApplication.currentCallGroupId = null;
                MyApplication.currentCallIsCaller = false;
                Log.i("VoipCancel", "发起语音通话前 设置 currentCallFriendId=" + targetUid);
                // onError undoes the setup. onSuccess sets tailkingSuccess, which onCallBegin
                // copies into isCaller, and that in turn lets only this side send the duration
                // record in onCallEnd.
                TUICommonDefine.Callback callback = new TUICommonDefine.Callback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        MyApplication.tailkingSuccess = false;
                        MyApplication.currentCallIsCaller = false;
                        MyApplication.hasSentCallRecord = false;
                        MyApplication.currentCallFriendId = prevCaller;
                        MyApplication.currentCallGroupId = prevRoom;
                        Log.i("VoipCancel", "语音通话 onError 恢复 currentCallFriendId code=" + errorCode);
                    }
                    @Override
                    public void onSuccess() {
                        MyApplication.tailkingSuccess = true;
                        // 标记为发起者
                        MyApplication.currentCallIsCaller = true;
                        MyApplication.hasSentCallRecord = true;
                        Log.i("VoipCancel", "语音通话 onSuccess 已设置 currentCallIsCaller=true");
                    }
                };
                // The kit instance is created from TUILogin's application context. params may be
                // null when buildCallParams found only defaults, and roomJoinType is the integer
                // parsed from the server's mute field.
                TUICallKit.createInstance(TUILogin.getAppContext()).calls(userIdList, TUICallDefine.MediaType.Audio, params, callback, roomJoinType);
            } else { // 视频通话
                // Mirrors the audio branch step for step, differing only in the media type and in
                // taking the callee id straight from targetUid.
                TUICallDefine.CallParams params = buildCallParams();
                List<String> userIdList = new ArrayList<>();
                userIdList.add(targetUid);
                final String prevCaller = MyApplication.currentCallFriendId;
                final String prevRoom = MyApplication.currentCallGroupId;
                MyApplication.currentCallFriendId = targetUid;
                MyApplication.currentCallGroupId = null;
                MyApplication.currentCallIsCaller = false;
                Log.i("VoipCancel", "发起视频通话前 设置 currentCallFriendId=" + targetUid);
                TUICommonDefine.Callback callback = new TUICommonDefine.Callback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        MyApplication.tailkingSuccess = false;
                        MyApplication.currentCallIsCaller = false;
                        MyApplication.hasSentCallRecord = false;
                        MyApplication.currentCallFriendId = prevCaller;
                        MyApplication.currentCallGroupId = prevRoom;
                        Log.i("VoipCancel", "视频通话 onError 恢复 currentCallFriendId code=" + errorCode);
                    }
                    @Override
                    public void onSuccess() {
                        MyApplication.tailkingSuccess = true;
                        // 标记为发起者
                        MyApplication.currentCallIsCaller = true;
                        MyApplication.hasSentCallRecord = true;
                        Log.i("VoipCancel", "视频通话 onSuccess 已设置 currentCallIsCaller=true");
                    }
                };
                TUICallKit.createInstance(TUILogin.getAppContext()).calls(userIdList, TUICallDefine.MediaType.Video, params, callback, roomJoinType);
            }
        }
    }

    /**
     * 显示消息列表的适配器实现
     */
    private class FriendChatAdapter extends BaseChattingListAdapter {
        public FriendChatAdapter(Activity context, ListView listView, int chatType, String chatId) {
            super(context, listView, chatType, chatId, false);
        }

        @Override
        protected void onTextMessageAction(int msgType, boolean resend, String msg, String fp) {
            if (resend && msgType == MsgType.TYPE_VOICE) {
                MessageSender.sendVoiceMessage((Activity) this.context, friendUid, msg, fp, null);
            }
        }

        /**
         * VoipType 0 starts an audio call; any other type starts a video call through
         * requestVideoCall.
         */
        @Override
        protected void onVoipRecordBound(VoipRecordMeta voipRecordMeta) {
            if(voipRecordMeta.getVoipType() == 0) { // 语音通话
                requestAudioCall();
            } else { // 视频通话
                requestVideoCall();
            }
        }

        @Override
        protected ArrayListObservable getChatDataSource() {
            return messageList;
        }

        @Override
        protected void onScrolledToBottom() {
            if(jumpMessageHelper != null) {
                // 滚动至底部时，清除未读消息数量
                jumpMessageHelper.reset();
            }
        }

        @Override
        protected void onResendMessage(final Message message) {
            // 预检网络：媒体类型（1/2/5/6）
            if (message != null && (message.getMsgType() == MsgType.TYPE_IMAGE || message.getMsgType() == MsgType.TYPE_VOICE || message.getMsgType() == MsgType.TYPE_FILE || message.getMsgType() == MsgType.TYPE_SHORTVIDEO)) {
                if (!AppUtils.isNetworkConnected(this.context)
                        || !AccountService.getInstance().isConnected()) {
                    WidgetUtils.showLongToast(this.context, FriendChattingActivity.this.getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
                    return;
                }
            }

            if (message != null
                    && (message.getMsgType() == MsgType.TYPE_IMAGE || message.getMsgType() == MsgType.TYPE_VOICE || message.getMsgType() == MsgType.TYPE_FILE || message.getMsgType() == MsgType.TYPE_SHORTVIDEO)) {
                String fp = message.getFingerPrintOfProtocal();
                if (TextUtils.isEmpty(fp)) {
                    WidgetUtils.showToast(this.context, this.context.getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
                    return;
                }
                // Removing the old entry by fingerprint comes before the resend. If nothing was
                // found for that fingerprint, the resend is refused.
                PrivateChatStore.RemoveResult r = MyApplication.getInstance().getCoreManager().getMessagesProvider()
                    .removeMessageByFingerPrint(this.context, this.chatTargetId, fp, true);
                if (r == null || !r.isFound()) {
                    WidgetUtils.showToast(this.context, this.context.getString(R.string.operation_failed), WidgetUtils.ToastType.WARN);
                    return;
                }
            }

            // Forwarded outgoing messages are sent again through MessageForwarder. Everything else
            // goes through MessageResender to the same chat target.
            if (message.isForwardOutgoing()) {
                MessageForwarder.forward((Activity) this.context, message, this.chatTargetId, null);
            } else {
                MessageResender.resend((Activity) this.context, message, this.chatTargetId);
            }
        }

        @Override
        protected void onImageMessageAction(int msgType, boolean resend, ImageMeta imageContent, String fingerPrint) {
            if (resend && msgType == MsgType.TYPE_IMAGE) {
                MessageSender.sendImage((Activity) this.context, friendUid, imageContent, fingerPrint, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        chatType = 0;
        super.onCreate(savedInstanceState);

        // Gift events go to this screen's observer until onDestroy sets it back to null.
        getCoreManager().getRealTimeCallProvider().setGiftReceivedObserver(giftReceivedObserver);

        if(mGiftPanelUtils != null){
            mGiftPanelUtils.init();
        }

        // 初始化音频通话观察器
        initCallObserver();
        TUICallEngine.createInstance(this).addObserver(callObserver);
    }

    @Override
    protected void initDataFromIntent() {
        super.initDataFromIntent();
        ArrayList list = ActivityIntents.parseFriendChattingArgs(getIntent());
        friendUid = (String) list.get(0);
        fromNotification = (Boolean) list.get(1);
        notificationTimeMillis = (Long) list.get(2);
        targetId = friendUid;
        chatTitle = null;
    }

    /**
     * Permission-granted callback. If the finger was lifted or the gesture cancelled while the
     * permission was pending, voiceCancelRequested is true and nothing starts. For example, DOWN,
     * then UP, then grant leaves no recording.
     */
    private void onVoiceRecordStarted(View v, Observable o, Object arg) {
        voicePressed = false;
        if(voiceCancelRequested) {
            // 权限授予前已抬起，忽略本次录制
            return;
        }
        voiceRecorder.onHoldTalkDown(touchDownX, touchDownY, v);
    }

    /**
     * Permission-refused callback. It clears the pending state and marks the gesture cancelled, so
     * later MOVE and UP events go to the recorder.
     */
    private void onVoiceRecordCancelled(Observable o, Object arg) {
        voicePressed = false;
        voiceCancelRequested = true;
    }

    /**
     * Small state machine around an asynchronous permission request. While voicePressed is true
     * (permission pending), MOVE is swallowed and UP only records the cancel. After a start, MOVE
     * and UP go to the recorder. Returns false only for actions it does not handle.
     */
    private boolean onVoiceTouch(View v, MotionEvent event) {
        if (voiceRecorder == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                voicePressed = true;
                voiceCancelRequested = false;
                v.setBackgroundResource(R.drawable.chat_realvoice_btn_pressed);
                // The start and cancel callbacks arrive later, which is why the coordinates are
                // stored in fields rather than read from this event.
                PermissionRequester.requestRecordAudio(getHostActivity(),
                    (o, arg) -> onVoiceRecordStarted(v, o, arg),
                    (o, arg) -> onVoiceRecordCancelled(o, arg));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (voicePressed) return true;
                voiceRecorder.onHoldTalkMove(event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
                v.setBackgroundResource(R.drawable.chat_realvoice_btn);
                if (voicePressed) {
                    voiceCancelRequested = true;
                    return true;
                }
                voiceRecorder.onHoldTalkUp(false, event.getRawX(), event.getRawY());
                return true;
            // ACTION_CANCEL while permission is still pending cancels the pending start, as
            // ACTION_UP does. Once recording, it stops with true, where ACTION_UP passes false.
            case MotionEvent.ACTION_CANCEL:
                if (voicePressed) {
                    v.setBackgroundResource(R.drawable.chat_realvoice_btn);
                    voiceCancelRequested = true;
                    return true;
                }
                v.setBackgroundResource(R.drawable.chat_realvoice_btn);
                voiceRecorder.onHoldTalkUp(true, event.getRawX(), event.getRawY());
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses targetId when set, else friendUid, and does nothing when both are null. When the task
     * completes, updateBlockState re-reads the blacklist and shows or hides the input area.
     */
    private void onCancelBlockClick(View v) {
        String uid = targetId != null ? targetId : friendUid;
        if (uid == null) return;
        new BlockUserTask(getHostActivity(), uid, 0, () -> updateBlockState()).execute();
    }

    @Override
    protected void onAfterInit() {
        View.OnClickListener onTitleClick = contentView -> onTitleClick(contentView);
        liveStatusView.setOnClickListener(onTitleClick);
        nickNameView.setOnClickListener(onTitleClick);
        avatarView.setOnClickListener(onTitleClick);
        sendButton.setOnClickListener(contentView -> onSendButtonClick(contentView));
        backToFriendsButton.setOnClickListener(contentView -> onBackClick(contentView));
        if (liveLocationBanner != null) {
            liveLocationBanner.setOnClickListener(contentView -> onLiveLocationClick(contentView));
        }
        if(voicePressButton != null) {
            voicePressButton.setVisibility(View.GONE);
        }
        // 移除OnClickListener以确保onTouch能正常工作
        voiceRecordButton.setOnClickListener(null);
        voiceRecordButton.setOnTouchListener((contentView, event) -> onVoiceTouch(contentView, event));

        bindInputListeners();
        // The base class attaches long-press handling for list rows, using this adapter.
        super.bindListLongClick(this, listView, chatAdapter);

        // 绑定解除屏蔽按钮事件
        View btnCancel = findViewById(R.id.btn_cancel_block);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> onCancelBlockClick(v));
        }
    }

    @Override
    protected BaseChattingListAdapter getMessageListAdapter() {
        return chatAdapter;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.chatting_list_view_friend);
        //加载背景图片
        final ImageView bgImageView = (ImageView)findViewById(R.id.chat_background_image);
        if (bgImageView != null) {
            // 等待布局完成后再设置图片尺寸
            bgImageView.post(() -> {
                fitBackgroundHeight(bgImageView);
            });
        }
        inputEditText = (EditText) findViewById(R.id.chatting_list_view_msgEdit);
        bindInputWatcher(inputEditText);
        voiceRecordButton = (Button)findViewById(R.id.chatting_list_view_voiceRecordBtn);
        voicePressButton = (Button)findViewById(R.id.chatting_list_view_voicePressBtn);
        sendButton = (Button) findViewById(R.id.chatting_list_view_sendBtn);
        plusButton = (Button) findViewById(R.id.chatting_list_view_plusBtn);
        nickNameView = (TextView) findViewById(R.id.chatting_list_view_nickNameView);
        silentIconView = (ImageView) findViewById(R.id.chatting_list_view_silentIconView);
        liveStatusView = (TextView) findViewById(R.id.chatting_list_view_liveStatusView);
        backToFriendsButton = (Button) findViewById(R.id.chatting_list_view_backToFriendsBtn);
        avatarView = (CircleImageView) findViewById(R.id.chatting_list_view_seeMoreBtn);
        rootLayout = (RelativeLayout) findViewById(R.id.chatting_list_view_rootLL);
        bottomContentLayout = (FrameLayout) findViewById(R.id.chatting_list_view_bottomContentFL);
        View bottomRoot = findViewById(R.id.bottom_block);
        View voiceRecordingGroup = findViewById(R.id.chat_voice_recording_group);
        ImageView voiceRecordingIcon = (ImageView) findViewById(R.id.chat_voice_recording_icon);
        TextView voiceRecordingCountdown = (TextView) findViewById(R.id.chat_voice_recording_countdown);
        TextView voiceRecordingTips = (TextView) findViewById(R.id.chat_voice_recording_tips);
        View voiceRecordingDot = findViewById(R.id.chat_voice_recording_blink_dot);
        View voiceRecordingLockContainer = findViewById(R.id.chat_voice_recording_lock_container);
        // The recorder is bound to this friend and given every view of the recording overlay. Its
        // touch input arrives later through onVoiceTouch.
        voiceRecorder = new VoiceRecordController(this, friendUid, DigitStrings.ZERO, 0,
                bottomRoot, voiceRecordingGroup, voiceRecordingIcon, voiceRecordingCountdown, voiceRecordingTips,
                voiceRecordingDot, voiceRecordingLockContainer);

        listView = (ListView) findViewById(R.id.chatting_list_view_listView);
        liveLocationBanner = findViewById(R.id.live_location_sharing_banner);

        //加载聊天数据，包括标题头信息显示
        initMessageList();
        // May show a not-friend dialog and return early. The rest of this method still runs in
        // that case.
        loadChatData();

        // 初始化通话状态控制器，并构造来电状态横幅
        stateGuard = new CallStatus(this);
        bannerObserver = new VoiceCallRequestObserver(this, stateGuard.getBannerContainer(), stateGuard);

        // 检查是否来自通知且超时
        if (fromNotification) {
            long currentTime = System.currentTimeMillis();
            // Compares elapsed time since the notification with 26000 ms. For example, a
            // notification at T opened at T+30000 shows the dialog, whose positive button sends
            // the timeout text. Opened at T+10000, it shows the incoming-request banner instead.
            if (currentTime - notificationTimeMillis > 26000L) {
                // 超过26秒，显示超时弹窗
                new AlertDialogs.Builder(getHostActivity())
                        .setTitle(getStringById(R.string.general_prompt))
                        .setMessage(getStringById(R.string.real_time_chat_be_request_from_notification_timeout_hint))
                        .setPositiveButton(getStringById(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn), (dialog, which) -> onRequestTimeout(dialog, which))
                        .setNegativeButton(getStringById(R.string.general_cancel), null)
                        .show();
            } else {
                // 未超时，立即显示来电请求横幅
                if (bannerObserver != null) {
                    // The banner observer is fed the friend uid directly with no Observable, the
                    // same path a live request would take.
                    bannerObserver.update(null, friendUid);
                }
            }
        }

        // 初始化聊天动作帮助类
        chatActionsHelper = new SendMediaHelper(this, rootLayout, friendUid, DigitStrings.ZERO);

        // 初始化更多按钮处理布局类
        initActionMenu();
        // 初始化表情盘
        initFaceBoard();
        bindMultiSelectViews();
        if (voiceRecorder != null) {
            voiceRecorder.resumeDraft();
        }
    }

    @Override
    protected EditText getInputEditText() { return inputEditText; }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();

        // 注册好友备注更新广播接收器
        ChatBroadcasts.registerFriendRemarkReceiver(this, friendRemarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String friendUid = intent.getStringExtra("friend_uid");
                String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");
                Log.i(TAG, "【好友备注更新】收到 (friendUid=" + friendUid + "，friendNicknameWithRemark=" + friendNicknameWithRemark + ") 已修改完成的广播通知！");
                if ((friendUid != null) && (friendUid.equals(FriendChattingActivity.this.friendUid))) {
                    FriendChattingActivity.this.setTitleName(friendNicknameWithRemark);//再显示到聊天界面上
                    Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
                }
            }
        });
    }

    /**
     * Links the face board to the input field. Showing the panel closes the more menu and switches
     * the button to a keyboard icon, and hiding it switches back. Both cases scroll the list to
     * the bottom.
     */
    protected void initFaceBoard() {
        openFaceButton = (Button) this.findViewById(R.id.chatting_list_view_openFaceBtn);
        faceBoard = (FaceBoardView) this.findViewById(R.id.i_faceboard);
        faceBoard.setInputEt(inputEditText);
        super.bindFaceBoard(this, faceBoard, inputEditText);

        faceBoard.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {
            @Override
            public void onPanelShown() {
                // 关闭更多布局区域
                inputMenu.hide();
                chatAdapter.scrollToBottom();
                openFaceButton.setBackgroundResource(R.drawable.chat_keyboard_btn);
            }

            @Override
            public void onPanelHidden() {
                chatAdapter.scrollToBottom();
                openFaceButton.setBackgroundResource(R.drawable.chat_face_btn);
            }
        });
        openFaceButton.setOnClickListener(faceBoard.createToolClickListener(1, friendUid,
            chatType, null, this));
    }

    /**
     * Sets the stored title and the visible nickname together, so the two stay in step.
     */
    private void setTitleName(String name) {
        chatTitle = name;
        nickNameView.setText(name);
    }

    /**
     * The panel is built, initialised and loaded only on first use. Later calls just show the same
     * instance again, anchored to the plus button at bottom centre.
     */
    public void showGiftPanel(){
        if(mGiftPanelUtils == null){
            mGiftPanelUtils = new GiftPanelUtils(false, this, friendUid);
            mGiftPanelUtils.init();
            mGiftPanelUtils.loadData();
        }
        mGiftPanelUtils.showAtLocation(plusButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Trims the text and attaches quote metadata only when asked and a quote bar exists. When the
     * IM link is down, the message is saved locally as failed with a fresh fingerprint instead of
     * being sent. The auto-retry ticker counts failed outgoing text as retryable, so it can pick
     * this message up once connected.
     */
    public void sendRichText(String content, boolean withQuoteMeta, Observer observer){
        String contentToSend = com.selsatec.chat.utils.AppUtils.trimString(content);
        QuoteMeta quoteMeta = null;
        if (withQuoteMeta && quoteBar != null) {
            quoteMeta = quoteBar.getQuoteMeta(chatType, targetId);
        }

        // 未连接时直接以发送失败状态入库，不走发送链路
        if (!AccountService.getInstance().isConnected()) {
            Message m = MessageExt.createChatMsgEntity_OUTGO_TEXT(contentToSend, Protocal.genFingerPrint());
            m.setQuoteMeta(quoteMeta);
            m.setSendStatus(Message.SendStatus.sendFaild);
            MessageDispatcher.saveForwardedMessage(this, targetId, m);
            if(observer != null){
                observer.update(null, m);
            }
            return;
        }

        MessageSender.sendQuoteText(this, targetId, contentToSend, quoteMeta, observer);
    }

    /**
     * Records the attempt time for the cooldown and locks onto this fingerprint. A failed message
     * is flipped to sending, which is the status retryFailedMessages checks to keep the lock. The
     * server existence check runs off the main thread.
     */
    private void retryPendingMessage(final Message msg, final String fp, final long now) {
        retryTimestamps.put(fp, now);
        retryFingerprint = fp;
        retryTime = now;
        Log.d("RC_AutoRetry", "retry pick fp=" + fp + ", text=" + msg.getText());
        if (msg.getSendStatus() == Message.SendStatus.sendFaild) {
            msg.setSendStatus(Message.SendStatus.sending);
        }
        if (chatAdapter != null) chatAdapter.notifyDataSetChanged();
        ThreadUtils2.runInBackground(() -> queryMessageExists(fp));
    }

    /**
     * checked becomes true only when the server answered successfully with a value. A thrown
     * exception leaves checked false, which retryMessage treats as "send again". The result is
     * handed back to the UI thread.
     */
    private void queryMessageExists(final String fp) {
        boolean httpChecked = false;
        boolean httpExists = false;
        long httpMsgTime = 0L;
        try {
            DataFromServer response = HttpRestHelper.queryMessageByFingerprint(fp);
            if (response != null && response.isSuccess() && response.getReturnValue() != null) {
                // 服务端已应答：解析失败也按已检查处理
                httpChecked = true;
                HttpRestHelper.ExistsResult result = HttpRestHelper.parseMessageExistsByFingerprintFromServer(String.valueOf(response.getReturnValue()));
                httpExists = result.exists;
                httpMsgTime = result.msgTime;
            }
        } catch (Exception e) {
            Log.w("RC_AutoRetry", "retry exists query error fp=" + fp, e);
        }

        final boolean checked = httpChecked;
        final boolean exists = httpExists;
        final long serverMsgTime = httpMsgTime;
        runOnUiThread(() -> retryMessage(fp, checked, exists, serverMsgTime));
    }

    /**
     * Looks the message up again because the list may have changed while the query ran. If the
     * server did not confirm the message, it is resent by type and the lock is kept, so the ticker
     * waits while the status is sending. A confirmed, missing or already-received message releases
     * the lock.
     */
    private void retryMessage(String fp, boolean checked, boolean exists, long serverMsgTime) {
        Message msg = findOutgoingMessage(fp);
        if (msg != null && msg.getSendStatus() != Message.SendStatus.beReceived) {
            Log.d("RC_AutoRetry", "retry exists check fp=" + fp
                + ", checked=" + checked + ", exists=" + exists + ", serverMsgTime=" + serverMsgTime);
            if (!checked || !exists) {
                // Text is sent again with its original fingerprint and a result observer. Image,
                // voice, file and short video use their own auto-retry entry points. Any other
                // retryable type, such as TYPE_LOTTIE, falls through to MessageResender.
                if (msg.getMsgType() == MsgType.TYPE_TEXT) {
                    MessageSender.resendQuoteText(this, friendUid, msg.getText(), msg, fp, msg,
                        null,
                        (o, arg) -> onRetrySendResult(fp, o, arg));
                } else if (msg.getMsgType() == MsgType.TYPE_IMAGE) {
                    PreviewAndSendActivity.retryImageMessage(this, DigitStrings.ZERO, friendUid, null, msg, null);
                } else if (msg.getMsgType() == MsgType.TYPE_VOICE) {
                    VoiceSender.sendVoiceMessage(this, DigitStrings.ZERO, friendUid, null, msg, null);
                } else if (msg.getMsgType() == MsgType.TYPE_FILE) {
                    FileSender2.autoRetryFileMessage(this, DigitStrings.ZERO, friendUid, null, msg, null);
                } else if (msg.getMsgType() == MsgType.TYPE_SHORTVIDEO) {
                    ShortVideoSender.autoRetryShortVideo(this, DigitStrings.ZERO, friendUid, null, msg, null);
                } else {
                    MessageResender.resend(this, msg, friendUid);
                }
                return;
            }
            // 服务端已存在该消息，直接标记为已送达
            QosAckHelper.markHttpReceived(this, msg, false, serverMsgTime);
        }
        retryTimestamps.remove(fp);
        retryFingerprint = null;
        retryTime = 0L;
    }

    /**
     * A non-Integer argument counts as -1. Any non-zero code drops the cooldown entry and the lock
     * so the next tick can choose again, while 0 leaves the lock in place.
     */
    private void onRetrySendResult(String fp, Observable o, Object arg) {
        int code = (arg instanceof Integer) ? (Integer) arg : -1;
        if (code != 0) {
            retryTimestamps.remove(fp);
            retryFingerprint = null;
            retryTime = 0L;
            Log.w("RC_AutoRetry", "retry send fail fp=" + fp + ", code=" + code);
        }
    }

    /**
     * Returns the first outgoing, retryable-type message whose fingerprint matches. Returns null
     * for an empty fingerprint or a missing list.
     */
    private Message findOutgoingMessage(String fp) {
        List<Message> data = messageList != null ? messageList.getItems() : null;
        if (data == null || TextUtils.isEmpty(fp)) return null;
        for (int i = 0; i < data.size(); i++) {
            Message msg = data.get(i);
            if (msg == null) continue;
            if (msg.isOutgoing() && isRetryableMsgType(msg.getMsgType())
                && TextUtils.equals(fp, msg.getFingerPrintOfProtocal())) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Six types are eligible. TYPE_LOTTIE is retryable but is not in isMediaMsgType, so it gets
     * the shorter text grace period.
     */
    private boolean isRetryableMsgType(int msgType) {
        return msgType == MsgType.TYPE_TEXT
            || msgType == MsgType.TYPE_LOTTIE
            || msgType == MsgType.TYPE_IMAGE
            || msgType == MsgType.TYPE_VOICE
            || msgType == MsgType.TYPE_FILE
            || msgType == MsgType.TYPE_SHORTVIDEO;
    }

    private boolean isMediaMsgType(int msgType) {
        return msgType == MsgType.TYPE_IMAGE
            || msgType == MsgType.TYPE_VOICE
            || msgType == MsgType.TYPE_FILE
            || msgType == MsgType.TYPE_SHORTVIDEO;
    }

    /**
     * A failed message is always eligible. A sending message becomes eligible after a grace
     * period: 30000 ms for media not still pending or processing, RETRY_GRACE_MS (2500) for the
     * rest. A date of 0 or less counts as old. For example, text sent 3000 ms ago is eligible and
     * media sent 20000 ms ago is not.
     */
    private boolean isRetryable(Message msg, long now) {
        int status = msg.getSendStatus();
        if (status == Message.SendStatus.sendFaild) return true;
        if (status != Message.SendStatus.sending) return false;
        if (isMediaMsgType(msg.getMsgType())) {
            int mediaStatus = msg.getSendStatusSecondary();
            if (mediaStatus == Message.SendStatusSecondary.pending || mediaStatus == Message.SendStatusSecondary.processing) {
                return false;
            }
            long date = msg.getDate();
            return date <= 0 || (now - date) >= 30000;
        }
        long date = msg.getDate();
        return date <= 0 || (now - date) >= RETRY_GRACE_MS;
    }

    private void onTitleClick(View v) {
        openChatSettings(getHostActivity(), friendUid, nickNameView.getText().toString());
    }

    private void onSendButtonClick(View v) {
        sendInputMessage();
    }

    private void onBackClick(View v) {
        this.finish();
    }

    private void onLiveLocationClick(View v) {
        openLiveLocation();
    }

    private void onNotFriendConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * 设置背景图片高度为屏幕高度
     */
    private void fitBackgroundHeight(ImageView bgImageView) {
        // 获取屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        ViewGroup.LayoutParams layoutParams = bgImageView.getLayoutParams();
        layoutParams.height = screenHeight;
        bgImageView.setLayoutParams(layoutParams);

        Log.d(TAG, "背景图片固定高度: " + screenHeight + "px");
    }

    /**
     * Sent as plain text without a quote. It uses the same path as typed text, including the
     * offline failed-message handling.
     */
    private void onRequestTimeout(DialogInterface dialog, int which) {
        String timeOutContent  = getStringById(R.string.real_time_chat_be_request_from_notification_timeout_hint_message);
        //发送文本消息
        this.sendRichText(timeOutContent, false, null);
    }

    @Override
    protected void onDestroy() {
        TUICallEngine.createInstance(this).removeObserver(callObserver);
        LiveLocationSharing.releaseForPeer(this, friendUid);
        if (liveStatusView != null) {
            TextViewAnimatorHelper.release(liveStatusView);
        }
        stateGuard.release(true);

        if (sendVoiceDialog != null) {
            sendVoiceDialog.dismiss();
        }
        if (chatAdapter != null) {
            chatAdapter.clearFaceReplyCache();
            chatAdapter.stopVoicePlayback();
        }

        // 解除绑定消息源（按toId）
        unbindMessageSource(friendUid);

        getCoreManager().getRealTimeCallProvider().setGiftReceivedObserver(null);
        if(mGiftPanelUtils != null){
            mGiftPanelUtils.release();
        }

        // 注销好友备注更新广播接收器
        ChatBroadcasts.unregisterFriendRemarkReceiver(this, friendRemarkReceiver);

        refreshStatusHandler.removeCallbacks(liveStatusPoller);

        // 停止自动重试
        stopAutoRetry();

        // 清理音频通话相关变量
        currentCallFriendId = null;
        isFriendCallSuccess = false;
        isCallRejected = false;
        isCaller = false;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        stopAutoRetry();
        if (voiceRecorder != null) {
            voiceRecorder.onHoldTalkAbort();
        }

        super.onPause();
        getCoreManager().setCurrentChattingUid(null);
        getCoreManager().getObserverCenter().setVideoCallRequestObserver(null);
        getCoreManager().getRealTimeCallProvider().setBannerObserver(null);
        getCoreManager().getMessageEventListener().setChattingRefreshObserver(null);

        // 隐藏录音浮层
        if (sendVoiceDialog != null) {
            sendVoiceDialog.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateBlockState();
        FriendInfoRefreshTask.refresh(getHostActivity(), friendUid, null);
        silentIconView.setVisibility(!LoginInfoStore.isMuted(this, friendUid) ? View.GONE
            : View.VISIBLE);
        getCoreManager().setCurrentChattingUid(friendUid);

        getCoreManager().getObserverCenter().setVideoCallRequestObserver(videoCallRequestObserver);
        getCoreManager().getRealTimeCallProvider().setBannerObserver(bannerObserver);
        UserEntity.addLiveStatusChangeObs(liveStatusObserver);
        UserEntity.addTypingStatusChangeObs(typingObserver);
        getCoreManager().getMessageEventListener().setChattingRefreshObserver(refreshObserver);

        AlarmMessageDto alarm = MyApplication.getInstance().getCoreManager().getAlarmsProvider().getAlarm(AlarmsProvider.TYPE_FRIEND, friendUid);
        // The alarm's flag number is read as an int. For example, "3" schedules markMessagesRead
        // 5000 ms later, which still passes through sendReadReceipt's own 5 s throttle.
        if (alarm != null && StringUtils.toInt(alarm.getFlagNum()) > 0) {
            new Handler().postDelayed(() -> this.markMessagesRead(), 5 * 1000);
        }

        getCoreManager().getAlarmsProvider().setReadStatusAt(AlarmsProvider.TYPE_FRIEND, friendUid, 0, true);
        refreshLiveStatus();
        if (voiceRecorder != null) {
            voiceRecorder.resumeDraft();
        }
        startAutoRetry();
        updateLiveLocationBanner();
        LiveLocationSharing.onHostResumed(this);
    }

    private void markMessagesRead() {
        sendReadReceipt();
    }

    /**
     * Runs after an edit was sent as a new message. It clears the input, the quote bar and the
     * stored edit draft for this friend.
     */
    private void onEditSentAsNew(Observable o, Object arg) {
        inputEditText.setText("");
        if (quoteBar != null) {
            quoteBar.clear();
        }
        AlarmsProvider.clearEditDraft(this, 0, friendUid);
    }

    private void refreshAdapter() {
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on a background thread started by startLiveLocationSharing. Group creation happens
     * there, and the result is handed to the UI thread.
     */
    private void createTempGroupAndShare(FriendChattingActivity activity, UserEntity user, UserEntity friend, String toUid) {
        GroupEntity group = GroupJoinHelper.createGroupWithFriend(activity, user, friend);
        activity.runOnUiThread(() -> openLiveLocationSharing(activity, group, toUid));
    }

    /**
     * Skipped when the activity is finishing. A null group shows a toast. Otherwise the group is
     * cached, the share message carrying its id is sent, and the sharing screen opens with the
     * same friend and group ids.
     */
    private void openLiveLocationSharing(FriendChattingActivity activity, GroupEntity group, String toUid) {
        if (activity.isFinishing()) return;
        if (group == null) {
            WidgetUtils.showToast(activity, activity.getString(R.string.live_location_temp_group_create_failed),
                WidgetUtils.ToastType.WARN);
            return;
        }

        MyApplication.getInstance().getCoreManager().getGroupsProvider().putGroup(group);
        sendLocationShare(toUid, group.getG_id());
        Intent i = new Intent(activity, LiveLocationSharingActivity.class);
        i.putExtra("live_location_to_id", toUid);
        i.putExtra("live_location_gid", group.getG_id());
        activity.startActivity(i);
    }

    /**
     * Releases call state and then calls super.finish directly, skipping the checks in this
     * class's finish.
     */
    private void onConfirmFinish(DialogInterface dialog, int which) {
        stateGuard.release(true);
        super.finish();
    }

    private void finishAfterSharingStopped() {
        finish();
    }

    @Override
    public void finish() {
        if (confirmLeaveSharing()) {
            return;
        }
        if (stateGuard != null && stateGuard.isChatting()) {
            new AlertDialogs.Builder(this)
                .setTitle(R.string.general_prompt)
                .setMessage(getString(R.string.real_time_chat_end_chatting))
                .setPositiveButton(R.string.general_yes, (dialog, which) -> onConfirmFinish(dialog, which))
                .setNegativeButton(getString(R.string.general_no), null)
                .show();
        } else {
            super.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (confirmLeaveSharing()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * 好友在线状态显示
     * @param presenceId
     * @param isOnline
     */
    private void updateOnlineStatus(String presenceId, boolean isOnline)
    {
        if (presenceId != null && presenceId.equals(friendUid))
        {
            TextViewAnimatorHelper.stopAnimation(liveStatusView);
            if (isOnline){
                liveStatusView.setText(R.string.chat_activity_livestatus_onlie_desc);
                WidgetUtils.setTextViewDrawableLeft(getHostActivity(), R.drawable.sns_friend_list_form_item_status_online_ico2, liveStatusView);
            } else{
                liveStatusView.setText(R.string.chat_activity_livestatus_offline_desc);
                WidgetUtils.setTextViewDrawableLeft(getHostActivity(),R.drawable.sns_friend_list_form_item_status_offline_ico2, liveStatusView);
            }

        }
    }

    /**
     * Shows the friend's presence first, then overrides it while the IM connection is down or
     * MyApplication.messageSyncReceiving is set. When disconnected it restarts liveStatusPoller, removing
     * it first so only one copy runs.
     */
    private void refreshLiveStatus() {
        UserEntity friend = getCoreManager().getFriendsListProvider().getFriendByUid(friendUid);
        Log.e("", "refreshLiveStatusUIAuto222" + (friend != null && friend.isOnline()));
        updateOnlineStatus(friendUid, friend != null && friend.isOnline());
        boolean imConnected = AccountService.getInstance().isConnected();
        Log.e("", "refreshLiveStatusUIAuto111" + imConnected);
        if (!imConnected) {
            TextViewAnimatorHelper.setTextWithAnimation(this, liveStatusView, R.string.chatting_status_linking);
            WidgetUtils.setTextViewDrawableLeft(getHostActivity(), R.drawable.sns_friend_list_form_item_status_offline_ico2, liveStatusView);
            refreshStatusHandler.removeCallbacks(liveStatusPoller);
            // The first poll runs 100 ms later. Removing first means repeated calls never leave
            // two pollers chained.
            refreshStatusHandler.postDelayed(liveStatusPoller, 100);
        } else if (MyApplication.messageSyncReceiving) {
            TextViewAnimatorHelper.setTextWithAnimation(this, liveStatusView, R.string.title_message_receiving);
            WidgetUtils.setTextViewDrawableLeft(getHostActivity(), R.drawable.sns_friend_list_form_item_status_offline_ico2, liveStatusView);
        }
    }

    /**
     * Reschedules itself every 100 ms. While disconnected it only reschedules, leaving the linking
     * text in place. Once connected it stops as soon as message sync is over, and until then it
     * re-shows the receiving text on every tick.
     */
    private final Runnable liveStatusPoller = new Runnable() {
        @Override
        public void run() {
            if (AccountService.getInstance().isConnected()) {
                if (!MyApplication.messageSyncReceiving) {
                    refreshStatusHandler.removeCallbacks(this);
                    return;
                }
                TextViewAnimatorHelper.setTextWithAnimation(getHostActivity(), liveStatusView, R.string.title_message_receiving);
                WidgetUtils.setTextViewDrawableLeft(getHostActivity(), R.drawable.sns_friend_list_form_item_status_offline_ico2, liveStatusView);
            }
            refreshStatusHandler.postDelayed(this, 100);
        }
    };

    /**
     * 自动重试：轮询间隔
     */
    private static final long RETRY_TICK_INTERVAL_MS = 1500;

    /**
     * 自动重试：新消息宽限，避免刚发就触发重试
     */
    private static final long RETRY_GRACE_MS = 2500;

    /**
     * 自动重试：同一消息重试冷却，避免频繁重发
     */
    private static final long RETRY_COOLDOWN_MS = 1800;

    /**
     * 自动重试：Handler 与状态
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Fingerprint to time of the last attempt, used for the 1800 ms cooldown. Entries for
     * fingerprints no longer in the list are pruned whenever a target is picked, and the whole map
     * is cleared by stopAutoRetry.
     */
    private final HashMap retryTimestamps = new HashMap<>();
    /**
     * The message currently being retried. While that message is still sending, no other message
     * is picked, so at most one retry is in flight.
     */
    private String retryFingerprint = null;
    private long retryTime = 0L;

    /**
     * 自动重试：轮询任务
     */
    private final Runnable retryTicker = new Runnable() {
        @Override
        public void run() {
            retryHandler.removeCallbacks(this);
            if (isFinishing()) return;
            try {
                retryFailedMessages();
            } catch (Exception e) {
                Log.w(FriendChattingActivity.class.getSimpleName(), "tickFriendTextAutoRetry", e);
            } finally {
                retryHandler.postDelayed(this, RETRY_TICK_INTERVAL_MS);
            }
        }
    };

    /**
     * 自动重试：启动
     */
    private void startAutoRetry() {
        retryHandler.removeCallbacks(retryTicker);
        Log.d("RC_AutoRetry", "start auto-retry, toId=" + friendUid);
        retryHandler.post(retryTicker);
    }

    /**
     * 自动重试：停止
     */
    private void stopAutoRetry() {
        retryHandler.removeCallbacks(retryTicker);
        Log.d("RC_AutoRetry", "stop auto-retry, toId=" + friendUid);
        retryTimestamps.clear();
        retryFingerprint = null;
        retryTime = 0L;
    }

    /**
     * 自动重试：从本地列表找最早一条符合条件的待重试消息
     */
    private void retryFailedMessages() {
        if (messageList == null) return;
        boolean imConnected = AccountService.getInstance().isConnected();
        if (!imConnected) return;
        List<Message> data = messageList.getItems();
        if (data == null || data.isEmpty()) return;
        long now = System.currentTimeMillis();
        // 上一次选中的消息仍在发送中时，不换目标
        if (!TextUtils.isEmpty(retryFingerprint)) {
            Message locked = null;
            for (int i = 0; i < data.size(); i++) {
                Message msg = data.get(i);
                if (msg == null) continue;
                if (retryFingerprint.equals(msg.getFingerPrintOfProtocal())) {
                    locked = msg;
                    break;
                }
            }
            // The lock is also dropped when the locked message has vanished from the list, not
            // only when it has stopped sending.
            if (locked != null && locked.getSendStatus() == Message.SendStatus.sending) {
                return;
            }
            retryFingerprint = null;
            retryTime = 0L;
        }
        Message target = null;
        for (int i = 0; i < data.size(); i++) {
            Message msg = data.get(i);
            if (msg == null
                    || !msg.isOutgoing()
                    || !isRetryableMsgType(msg.getMsgType())) {
                continue;
            }
            if (!isRetryable(msg, now)) continue;
            String fp = msg.getFingerPrintOfProtocal();
            // Messages with an empty getText() are skipped whatever their type, as are messages
            // without a fingerprint.
            if (TextUtils.isEmpty(fp) || TextUtils.isEmpty(msg.getText())) continue;
            Long lastTry = (Long) retryTimestamps.get(fp);
            if (lastTry != null && now - lastTry < RETRY_COOLDOWN_MS) continue;
            // The smallest date wins. On equal dates the message seen first in the list is kept.
            if (target == null || msg.getDate() < target.getDate()) {
                target = msg;
            }
        }
        if (target == null) return;

        // 清理已不在列表中的消息指纹
        HashSet<String> activeFps = new HashSet<>();
        for (int i = 0; i < data.size(); i++) {
            Message msg = data.get(i);
            if (msg != null && !TextUtils.isEmpty(msg.getFingerPrintOfProtocal())) {
                activeFps.add(msg.getFingerPrintOfProtocal());
            }
        }
        Iterator<Map.Entry<String, Long>> it = retryTimestamps.entrySet().iterator();
        while (it.hasNext()) {
            if (!activeFps.contains(it.next().getKey())) {
                it.remove();
            }
        }

        retryPendingMessage(target, target.getFingerPrintOfProtocal(), now);
    }

    /**
     * Tapping the input scrolls to the newest message and closes both the face panel and the more
     * menu.
     */
    private void onInputClick(View v)
    {
        chatAdapter.scrollToBottom();
        // 关闭表情盘和更多布局
        faceBoard.hideFacePanel();
        inputMenu.hide();
    }

    private void onInputFocusChanged(View v, boolean hasFocus)
    {
        // 输入框获得焦点时，关闭表情盘和更多菜单
        if (hasFocus) {
            faceBoard.hideFacePanel();
            inputMenu.hide();
        }
    }

    /**
     * 触摸消息列表时收起键盘、更多布局和表情盘
     */
    private boolean onListTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                AppUtils.hideKeyboard(this, inputEditText);
                inputMenu.hide(); // 关闭更多布局
                faceBoard.hideFacePanel(); // 关闭表情盘
                break;
        }
        return false;
    }

    /**
     * 更多按钮处理布局类
     */
    private void initActionMenu() {
        inputMenu = new MoreMenu(this, bottomContentLayout) {
            // Opens short video recording with request code 1006, which onActivityResult hands to
            // the base class's onVideoRecorded.
            private void startShortVideoRecord(Observable o, Object arg) {
                ActivityCompat.startActivityForResult(getHostActivity(),
                    ActivityIntents.getShortVideoRecordIntent(FriendChattingActivity.this), 1006, null);
            }

            @Override
            protected void onItemClick(int index) {
                Intent intent;
                switch (index) {
                    case 1:
                        chatActionsHelper.openGallery();
                        break;
                    case 2:
                        chatActionsHelper.openCamera();
                        break;
                    case 3:
                        requestAudioCall();
                        break;
                    case 4:
                        requestVideoCall();
                        break;
                    case 5:
                        showGiftPanel();
                        break;
                    case 6:
                        FileSender.openFilePicker(FriendChattingActivity.this);
                        break;
                    case 7:
                        PermissionRequester.requestCallPermissions(FriendChattingActivity.this, (o, arg) ->
                        startShortVideoRecord(o, arg), null);
                        break;
                    case 8:
                        // When Play services are unavailable the check shows its own warning and
                        // the case breaks, so the menu still closes.
                        if (PlayServicesChecker.warnIfUnavailable(getHostActivity())) {
                            break;
                        }
                        // Live sharing goes through startLiveLocationSharing. Sending a single
                        // location opens LocationPickerActivity for this target with request code
                        // 1015.
                        LocationChoiceSheet.show(getHostActivity(), new LocationChoiceSheet.LocationChoiceListener() {
                            @Override
                            public void onLocationShared() {
                                startLiveLocationSharing();
                            }

                            @Override
                            public void onLocationSent() {
                                Intent intent = new Intent(getHostActivity(), LocationPickerActivity.class);
                                intent.putExtra("location_to_id", FriendChattingActivity.this.targetId);
                                ActivityCompat.startActivityForResult(getHostActivity(), intent, 1015, null);
                            }
                        });
                        break;
                    case 9:
                        // 名片：单选好友
                        intent = ActivityIntents.getTargetChooseIntent(getHostActivity(),
                            2, null,
                            TargetSourceFilterFactory.createFriendFilter(FriendChattingActivity.this.chatType,
                                FriendChattingActivity.this.targetId), null, null, null, null);
                        // Cases 9 and 10 both use request code 1011, and onActivityResult passes
                        // that result to onLocalCardResult.
                        ActivityCompat.startActivityForResult(getHostActivity(), intent, 1011, null);
                        break;
                    case 10:
                        intent = ActivityIntents.getTargetChooseIntent(getHostActivity(),
                            4, null, null, null, null, null, null);
                        ActivityCompat.startActivityForResult(getHostActivity(), intent, 1011, null);
                        break;
                    case 11:
                        openTokenWallet();
                        break;
                    default:
                        return;
                }
                hide();// 关闭输入菜单
            }
        };
    }

    /**
     * Sending resets the typing throttle, so the next keystroke sends a typing notice at once.
     * MyApplication.editingMessage selects the edit path instead of a normal send.
     */
    private void sendInputMessage() {
        // 重置输入状态，允许下一次输入后立即发送typing
        loadingOlderMessages = false;
        typingIndicatorSent = false;
        typingIndicatorSentTime = 0;
        if (MyApplication.editingMessage) {
            this.sendEditedMessage();
        } else {
            this.sendInputText((o, arg) -> onTextSent(o, arg));
        }
    }

    /**
     * After a normal send, the quote bar is cleared and the base class's onMessageSent runs.
     */
    private void onTextSent(Observable o, Object arg) {
        if (quoteBar != null) {
            quoteBar.clear();
        }
        onMessageSent();
    }

    /**
     * 更多界面-视频通话
     */
    private void requestVideoCall() {
        PermissionRequester.requestCallPermissions(FriendChattingActivity.this, (o, arg) ->
        onVideoCallRequested(o, arg), null);
    }

    /**
     * After call permissions are granted, this runs the same checks as the static startAudioCall.
     */
    private void requestAudioCall() {
        PermissionRequester.requestCallPermissions(FriendChattingActivity.this, (o, arg) ->
        onAudioCallRequested(o, arg), null);
    }

    private void onVideoCallRequested(Observable o, Object arg) {
        startVideoCallFromInput();
    }

    private void onAudioCallRequested(Observable o, Object arg) {
        startAudioCall(this, friendUid);
    }

    /**
     * Reports a call in progress before reading the nickname. startVideoCall then repeats the
     * in-progress and network checks.
     */
    private void startVideoCallFromInput() {
        if (isCallInProgress(this)) {
            WidgetUtils.showToast(this, getString(R.string.call_in_progress_tip), WidgetUtils.ToastType.WARN);
            return;
        }

        String nickname = String.valueOf(nickNameView.getText());
        startVideoCall(this, friendUid, nickname);
    }

    private void bindInputListeners() {
        // Closes the keyboard and face panel first. If the menu is not yet showing, it opens 50 ms
        // later instead of in the same step that hid the keyboard.
        plusButton.setOnClickListener(new View.OnClickListener() {
            private void showAfterDelay() {
                showInputMenu();
            }

            private void showInputMenu() {
                inputMenu.show();
                chatAdapter.scrollToBottom();
            }

            @Override
            public void onClick(View v) {
                // 收起键盘和表情盘，打开更多布局
                AppUtils.hideKeyboard(getHostActivity(), inputEditText);
                faceBoard.hideFacePanel();
                if (!inputMenu.isShowing()) {
                    bottomContentLayout.postDelayed(() -> showAfterDelay(), 50);
                    return;
                }
                showInputMenu();
            }
        });

        inputEditText.setOnClickListener(contentView -> onInputClick(contentView));
        inputEditText.setOnFocusChangeListener((view, hasFocus) -> onInputFocusChanged(view, hasFocus));

        // The send button shows only while the input has text, and the voice button only while it
        // is empty. The plus button stays visible either way. A typing notice is raised only for
        // non-empty text.
        inputEditText.addTextChangedListener(new TextWatcher() {
            private void updateSendButtons() {
                String text = inputEditText.getText().toString();
                if (text != null && text.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    plusButton.setVisibility(View.VISIBLE);
                    voiceRecordButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    plusButton.setVisibility(View.VISIBLE);
                    voiceRecordButton.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateSendButtons();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateSendButtons();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButtons();
                // 有输入文字时才发送typing指令
                if (s != null && s.length() > 0) {
                    notifyTyping();
                }
            }
        });

        // 触摸消息列表：收起键盘和菜单
        listView.setOnTouchListener((view, event) -> onListTouch(view, event));
    }

    /**
     * 初始化消息列表相关操作与逻辑
     */
    private void initMessageList() {
        // 初始化加载/显示消息列表的数据源实例
        if (messageList == null) {
            messageList = new ArrayListObservable();
        }
        // The badge counts incoming messages that arrive while the user is scrolled up, via
        // messageObserver. Tapping it jumps to the bottom.
        jumpMessageHelper = new UnreadBadge(this, R.id.jump_message_layout, R.id.jump_message_content) {
            @Override
            protected void onBadgeClicked() {
                if (chatAdapter != null) {
                    // 滚动至底部
                    chatAdapter.scrollToBottom();
                }
            }
        };

        //“回到最新消息”帮助类
        backToLatestHelper = new BackToLatestHelper(this,
            R.id.back_to_latest_layout, R.id.back_to_latest_content) {
            @Override
            protected void onBackToLatestClicked() {
                if (chatAdapter != null) {
                    // 让列表滚到最新的一条(底部)
                    chatAdapter.scrollToBottom();

                    hide();
                }
            }
        };

        // 消息列表适配器
        chatAdapter = new FriendChatAdapter(this, listView, chatType, targetId);
        listView.setAdapter(chatAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Blocks a second history load until applyLoadedMessages has finished with the first
            // one.
            private boolean loadPending = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滚动到第一行时加载更早的消息
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    || loadPending || listView.getFirstVisiblePosition() != 0) {
                    return;
                }
                ArrayListObservable ds = messageList;
                loadPending = true;
                ds.startLoading();

                int firstPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int offset = (v == null) ? 0 : v.getTop();
                final int lastSize = ds.getItems().size();
                Log.d(TAG, "📊 加载前状态 - 位置: " + firstPosition + ", 偏移: " + offset + ", 消息数: " + lastSize);
                new Thread(() -> loadPreviousPage(ds, lastSize, firstPosition, offset)).start();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    chatAdapter.setAtBottom(true);
                    chatAdapter.onScrolledToBottom();
                    if (backToLatestHelper == null) {
                        return;
                    }
                } else {
                    chatAdapter.setAtBottom(false);
                    if (backToLatestHelper == null) {
                        return;
                    }
                    if (jumpMessageHelper == null || !jumpMessageHelper.isShowing()) {
                        backToLatestHelper.show();
                        return;
                    }
                }
                backToLatestHelper.hide();
            }

            // Runs on its own thread. It advances the page number and asks the provider for the
            // page before the first message's date, or 0 when the list is empty, then hands back
            // to the UI thread.
            private void loadPreviousPage(ArrayListObservable ds, int lastSize, int firstPosition, int offset) {
                int nextPage = ds.getPage() + 1;
                ds.setPage(nextPage);
                Message firstMessage = ds.getFirstMessage(ds);
                long before = firstMessage != null ? firstMessage.getDate() : 0;
                MyApplication.getInstance().getCoreManager().getMessagesProvider().loadHistoryPage(
                    FriendChattingActivity.this, ds, targetId, nextPage, before, false);
                runOnUiThread(() -> scheduleRestoreScroll(ds, lastSize, firstPosition, offset));
            }

            // Waits 150 ms before restoring, giving the provider's change to the list time to
            // land.
            private void scheduleRestoreScroll(ArrayListObservable ds, int lastSize, int firstPosition, int offset) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> applyLoadedMessages(ds, lastSize, firstPosition, offset),
                    150);
            }

            // The first delta items are treated as the new, older messages and get their face
            // replies preloaded. For example, with firstPosition 0, offset -12 and 20 new rows,
            // setSelectionFromTop(20, -12) keeps the row that was on top in the same place on
            // screen.
            private void applyLoadedMessages(ArrayListObservable ds, int lastSize, int firstPosition, int offset) {
                int delta = ds.getItems().size() - lastSize;
                Log.d(TAG, "📊 加载后状态 - 插入消息数: " + delta + ", 总消息数: " + ds.getItems().size());
                if (delta > 0) {
                    ArrayList older = new ArrayList<>(ds.getItems().subList(0, delta));
                    chatAdapter.preloadFaceReplyData(older);
                }
                loadPending = false;
                chatAdapter.notifyDataSetChanged();

                if (delta > 0) {
                    int restoredPosition = firstPosition + delta;
                    listView.setSelectionFromTop(restoredPosition, offset);
                    Log.d(TAG, "✅ 恢复滚动位置: " + restoredPosition + " (原位置 " + firstPosition
                        + " + 插入 " + delta + ")");
                } else {
                    Log.w(TAG, "⚠️ 没有加载到新消息");
                }
            }
        });
    }

    /**
     * 显示消息历史
     */
    private void loadChatData()
    {
        FriendInfoRefreshTask.refresh(getHostActivity(), friendUid, null);
        UserEntity friendUser = getCoreManager().getFriendsListProvider().getFriendByUid(friendUid);
        // 本地已找不到该好友时，提示后退出
        if (friendUser == null)
        {
            new AlertDialogs.Builder(getHostActivity())
                    .setTitle(getStringById(R.string.general_prompt))
                    .setMessage(AppUtils.getFormattedString(this, R.string.chat_has_been_not_lover_hint, friendUid))
                    .setPositiveButton(getStringById(R.string.general_got_it), (dialog, which) -> onNotFriendConfirmed(dialog, which))
                    .show();
            return;
        }

        setTitleName(friendUser.getNickNameWithRemark());

        // 好友在线状态
        updateOnlineStatus(friendUid, friendUser.isOnline());
        // 加载头像
        loadAvatar(friendUid, friendUser.getUserAvatarFileName());

        messageObserver = createMessageObserver();

        // 初始化(第一页)聊天数据实例
        if(this.locateMessage != null && locateMessageTime > 0L) {
            // When a message to jump to was given, the provider loads the list around that
            // message's time rather than returning the default latest page.
            messageList = getCoreManager().getMessagesProvider().getOrLoadObservable(this, targetId, locateMessageTime);
        } else {
            messageList = getCoreManager().getMessagesProvider().getOrCreateObservable(this, targetId);
        }

        messageList.addObserver(messageObserver);
        chatAdapter.setListData(messageList.getItems());
        chatAdapter.preloadFaceReplyData(messageList.getItems());
        chatAdapter.notifyDataSetChanged();

        // Scrolls to the bottom only when the list is not already there.
        if (!isListAtBottom(listView)) {
            chatAdapter.scrollToBottom();
        }
    }

    /**
     * Every change refreshes the friend's status and the adapter and checks the edit draft. A set
     * event clears the face-reply cache for its fingerprint. An add event scrolls for outgoing
     * messages, counts unread ones when scrolled up, and otherwise scrolls and schedules a read
     * receipt 5 s later.
     */
    private ObserverBase createMessageObserver() {
        return new ObserverBase() {
            @Override
            protected void onChanged(Observable observable, Object event) {

                UserEntity friend = getCoreManager().getFriendsListProvider().getFriendByUid(friendUid);
                updateOnlineStatus(friendUid, friend.isOnline());
                chatAdapter.notifyDataSetChanged();

                checkEditedDraftDeleted();

                if (event != null) {
                    ArrayListObservable.UpdateEvent updateEvent = (ArrayListObservable.UpdateEvent) event;
                    // 消息被更新时，清除该消息的表情回复缓存
                    if (updateEvent.getType() == ArrayListObservable.UpdateTypeToObserver.set) {
                        String fp = updateEvent.getFingerprint();
                        // A set event may carry no fingerprint. The message inside the event is
                        // used then instead.
                        if (fp == null && updateEvent.getData() != null && updateEvent.getData() instanceof Message) {
                            fp = ((Message) updateEvent.getData()).getFingerPrintOfProtocal();
                        }
                        if (fp != null && chatAdapter != null) {
                            chatAdapter.clearFaceReplyCacheFor(fp);
                            chatAdapter.notifyDataSetChanged();
                        }
                    }

                    if (updateEvent.getType() == ArrayListObservable.UpdateTypeToObserver.add) {
                        if (updateEvent.getData() != null
                            && ((Message) updateEvent.getData()).isOutgoing()) {
                            if (chatAdapter != null) {
                                chatAdapter.scrollToBottom();
                            }
                        } else {
                            if (!chatAdapter.isAtBottom()) {
                                if (jumpMessageHelper != null) {
                                    jumpMessageHelper.increment(1);
                                }
                            } else {
                                if (chatAdapter != null) {
                                    chatAdapter.scrollToBottom();
                                    if (updateEvent.getData() != null
                                        && !((Message) updateEvent.getData()).isOutgoing()) {
                                        new Handler().postDelayed(() -> sendReadReceipt(), 5 * 1000);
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
     * Unlike messageObserver, it ignores the event and only refreshes the rows.
     */
    private ObserverBase createRefreshObserver() {
        return new ObserverBase() {
            @Override
            public void onChanged(Observable observable, Object event) {
                chatAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Fetches the observable for toId from the provider and detaches messageObserver from it. It
     * also drops the presence and typing observers and every pending typing reset.
     */
    private void unbindMessageSource(String toId) {
        messageList = getCoreManager().getMessagesProvider().getOrCreateObservable(this, toId);
        if (messageList != null && messageObserver != null) {
            messageList.removeObserver(messageObserver);
        }
        UserEntity.removeLiveStatusChangeObs(liveStatusObserver);
        UserEntity.removeTypingStatusChangeObs(typingObserver);
        typingStatusHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The default drawable is a generated letter avatar from the remark nickname, or from the uid
     * when the friend is not cached. It shows if the stored avatar cannot be loaded.
     */
    private void loadAvatar(String uid, String avatarFileName) {
        if (avatarView == null || uid == null) return;
        UserEntity u = getCoreManager().getFriendsListProvider().getFriendByUid(uid);
        String name = (u != null) ? u.getNickNameWithRemark() : uid;
        Bitmap defaultBitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(name), uid);
        BitmapDrawable defaultDrawable = new BitmapDrawable(getResources(), defaultBitmap);
        AvatarLoader.loadS3Avatar(this, uid,
            avatarFileName, avatarView, 0, defaultDrawable, false,
            false);
    }

    @Override
    protected void refreshChatView() {
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 || requestCode == 1002) {
            chatActionsHelper.onActivityResult(requestCode, resultCode, data);
        } else if(requestCode == 1003){
            GiftPanelUtils giftPanelUtils = mGiftPanelUtils;
            if(giftPanelUtils != null){
                giftPanelUtils.onPayResult();
            }
        } else if (requestCode == 1004) {
            FileSender.handleFilePickResult(this, requestCode, resultCode, data,
                DigitStrings.ZERO, friendUid, null);
        } else if (requestCode == 1006) {
            super.onVideoRecorded(data);
        } else if (requestCode == 1011) {
            super.onLocalCardResult(this, chatAdapter, data);
        } else if (requestCode == 1015) {
            super.onLocationResult(this, data);
        } else if (requestCode == 1012) {
            super.onForwardResult(this, chatAdapter, data);
        } else if (requestCode == 1017 && resultCode == 2002) {
            finish();
        }
    }

    /**
     * 通知好友：本人正在输入
     * 5秒内最多发送一次
     */
    private void notifyTyping() {
        long currentTime = System.currentTimeMillis();

        // 如果还没发送过typing，立即发送
        if (!typingIndicatorSent) {
            sendTypingStatus(true);
            typingIndicatorSent = true;
            typingIndicatorSentTime = currentTime;

        } else if (currentTime - typingIndicatorSentTime >= DIDI_TYPING_INTERVAL) {
            // 超过5秒，再次发送typing
            sendTypingStatus(true);
            typingIndicatorSentTime = currentTime;
        }

        // 重置5秒定时器，停止输入5秒后重置发送状态
        typingStatusHandler.removeCallbacks(typingResetter);
        typingStatusHandler.postDelayed(typingResetter, TYPING_DELAY_TIME);
    }

    // 重置输入状态，允许下一次输入后立即发送typing
    private void resetTypingState() {
        loadingOlderMessages = false;
        typingIndicatorSent = false;
        typingIndicatorSentTime = 0;
    }

    // 上次发送已读回执的时间
    private long lastReadTime = 0;

    // 停止输入5秒后自动重置状态
    private Runnable typingResetter = this::resetTypingState;

    // typing指令的发送间隔（5秒）
    private final static int DIDI_TYPING_INTERVAL = 5000;
    // 是否已经发送过typing指令
    private boolean typingIndicatorSent = false;
    // 上次发送typing指令的时间
    private long typingIndicatorSentTime = 0;

    /**
     * 发送编辑后的消息
     */
    private void sendEditedMessage() {
        // Both edit flags are cleared before any check, so every early return below still leaves
        // edit mode. sendAsNew is read first because the next lines reset the flag.
        boolean sendAsNew = MyApplication.editSendAsNew;
        MyApplication.editingMessage = false;
        MyApplication.editSendAsNew = false;

        // 输入内容未变化时不发送
        if (MyApplication.editOriginalText.equals(inputEditText.getText().toString())) {
            // "Unchanged" means equal to MyApplication.editOriginalText. The input, draft manager and
            // stored edit draft are cleared anyway.
            inputEditText.setText("");
            if (quoteBar != null) {
                quoteBar.clear();
            }
            AlarmsProvider.clearEditDraft(this, 0, friendUid);
            return;
        }

        // Only the changed text reaches this point, and it is trimmed before being sent or stored.
        String content = com.selsatec.chat.utils.AppUtils.trimString(inputEditText.getText().toString());
        // With MyApplication.editSendAsNew set, the text goes out as an ordinary new message rather
        // than as an edit.
        if (sendAsNew) {
            this.sendInputText((o, arg) -> onEditSentAsNew(o, arg));
        } else {
            // When offline, the edit is dropped with an error toast and the input is cleared. The
            // stored edit draft is kept, unlike in the unchanged-text case.
            boolean imConnected = AccountService.getInstance().isConnected();
            if (!AppUtils.isNetworkConnected(this) || !imConnected) {
                WidgetUtils.showToast(this, getString(R.string.sns_friend_info_form_info_say_hi_failure),
                    WidgetUtils.ToastType.ERROR);
                inputEditText.setText("");
                if (quoteBar != null) {
                    quoteBar.clear();
                }
                return;
            }

            // Carries the new text, the local user's display name and uid, and the fingerprint of
            // the message being edited.
            EditMessageData editData = new EditMessageData(content,
                MyApplication.getInstance().getCoreManager().getLocalUserInfo().getNickNameWithRemark(),
                MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid(), MyApplication.editfpForMessage);

            // Once the edit completes, the observer clears the input, the quote bar and this
            // friend's stored edit draft.
            MessageSender.editMessage(this, friendUid, editData, new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    inputEditText.setText("");
                    if (quoteBar != null) {
                        quoteBar.clear();
                    }
                    AlarmsProvider.clearEditDraft(FriendChattingActivity.this, 0, friendUid);
                }
            });

            // The local draft sync is skipped when MyApplication.editfpForMessage is empty. The
            // edit request above has already been sent either way.
            try {
                final String editfp = MyApplication.editfpForMessage;
                if (editfp == null || editfp.isEmpty()) {
                    Log.w(TAG, "编辑消息失败：editfpForMessage 为空");
                    return;
                }
                if (MyApplication.getInstance().getCoreManager().getAlarmsProvider() != null) {
                    // Writes the new text into the locally stored draft entry for that
                    // fingerprint. The adapter refresh is posted to the UI thread afterwards.
                    AlarmsProvider.syncEditedDraftContent(this, 0, friendUid,
                        MyApplication.editfpForMessage, content, true, true);
                    if (chatAdapter != null) {
                        runOnUiThread(() -> refreshAdapter());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "编辑消息时发生异常", e);
            }
        }
    }

    /**
     * Whitespace-only input is refused with a toast. The untrimmed text goes to sendRichText,
     * which trims it itself, and the input is cleared right away without waiting for the send
     * result.
     */
    protected void sendInputText(Observer onDone) {
        if (TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
            WidgetUtils.showLongToast(getApplicationContext(), R.string.empty_message_tip, WidgetUtils.ToastType.WARN);
            return;
        }

        this.sendRichText(inputEditText.getText().toString(), true, onDone);

        inputEditText.setText("");
    }

    /**
     * 发送typing指令到对方
     */
    private void sendTypingStatus(boolean isTyping) {
        MessageSender.sendPlainText(this, friendUid, "typing", null);
    }

    // 收到好友的输入状态指令
    private void onTypingStatusChanged(Observable o, Object arg) {
        if (arg != null && arg instanceof String[]) {
            String[] data = (String[]) arg;
            String userId = data[0];
            boolean isTyping = Boolean.parseBoolean(data[1]);

            // 只处理当前聊天好友的指令
            if (userId.equals(friendUid))
                showTypingStatus(isTyping);
        }
    }

    /**
     * 在标题下方显示“对方正在输入...”，5秒后恢复为在线状态
     */
    private void showTypingStatus(boolean isTyping)
    {
        if (isTyping){
            TextViewAnimatorHelper.setTextWithAnimation(this, liveStatusView, R.string.chat_activity_typing_desc);
            mainHandler.removeCallbacks(typingStopper);
            mainHandler.postDelayed(typingStopper, TYPING_DELAY_TIME);
        }
    }

    // 正在输入...状态自动恢复为在线状态
    private Runnable typingStopper = new Runnable()
    {
        @Override
        public void run()
        {
            // Puts the label back to online or offline from the cached friend entry.
            UserEntity friend = getCoreManager().getFriendsListProvider().getFriendByUid(friendUid);
            updateOnlineStatus(friendUid, friend.isOnline());
        }
    };

    /**
     * 发送已读回执（5秒内最多一次）
     */
    private void sendReadReceipt() {
        long now = System.currentTimeMillis();
        if (now - lastReadTime >= READ_RECEIPT_INTERVAL) {
            lastReadTime = now;
            long receiptTime = System.currentTimeMillis();
            ReadMessageData readData = new ReadMessageData(receiptTime,
                MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid(), 0);
            MessageSender.sendReadMessage(this, friendUid, readData, null);
        }
    }

    @Override
    protected void restoreDraft() {
        if (targetId != null && chatType != -1
            && VoiceDraftStore.hasDraft(this, chatType, targetId)) {
            return;
        }
        super.restoreDraft();
    }

    /**
     * Gathers the friend's name, uid, avatar URL and four wallet addresses for the wallet screen.
     * The avatar URL comes from the stored file name via S3Url, or from AvatarUtils when there is
     * none. An empty main address stops with an invalid-data toast.
     */
    public void openTokenWallet() {
        UserEntity u = getCoreManager().getFriendsListProvider().getFriendByUid(friendUid);
        String sendToUserName = u.getNickNameWithRemark();
        String sendToUserID = u.getUser_uid();
        String sendToUserAvatar = (u.getUserAvatarFileName() != null && !u.getUserAvatarFileName().isEmpty()) ? S3Url.buildS3Url("Avatar/User/" + u.getUserAvatarFileName()) : AvatarUtils.buildUserAvatarUrl(sendToUserID);
        String sendToAddress = u.getUser_walletaddress();
        String sendToAddress_tron = u.getUser_walletaddress_tron();
        String sendToAddress_ton = u.getUser_walletaddress_ton();
        String sendToAddress_solana = u.getUser_walletaddress_solana();
        if (TextUtils.isEmpty(sendToAddress)) {
            WidgetUtils.showToast(getApplicationContext(), AppUtils.getFormattedString(getApplicationContext(), R.string.general_invalid_data, ""), WidgetUtils.ToastType.WARN);
            return;
        }

        MyApplication.openFromConversation = 1;
        Intent intent = new Intent(this, TokenMainActivity.class);
        intent.putExtra("openFromConversation", MyApplication.openFromConversation);
        intent.putExtra("sendToAddress", sendToAddress);
        intent.putExtra("sendToWalletAddress_tron", sendToAddress_tron);
        intent.putExtra("sendToWalletAddress_ton", sendToAddress_ton);
        intent.putExtra("sendToWalletAddress_solana", sendToAddress_solana);
        intent.putExtra("sendToUserName", sendToUserName);
        intent.putExtra("sendToUserID", sendToUserID);
        intent.putExtra("sendToUserAvatar", sendToUserAvatar);
        startActivity(intent);
    }

    /**
     * Returns true, after showing the dialog, when live location is being shared with this friend.
     * Callers must then stop their own action. Agreeing runs onConfirmLeaveSharing.
     */
    private boolean confirmLeaveSharing() {
        if (!LiveLocationSharing.isDirectPeer(friendUid)) {
            return false;
        }
        new AlertDialogs.Builder(getHostActivity())
                .setMessage(R.string.live_location_leave_chat_end_sharing_message)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_yes, (dialog, which) -> onConfirmLeaveSharing(dialog, which))
                .show();
        return true;
    }

    /**
     * Once sharing stops, finishAfterSharingStopped re-enters finish(), so the real-time chat
     * check still applies.
     */
    private void onConfirmLeaveSharing(DialogInterface dialog, int which) {
        LiveLocationSharing.performExit(this, null, () -> finishAfterSharingStopped(), null);
    }

    /**
     * With an active session holding a group id, the sharing screen is reopened for it. Otherwise
     * the banner is refreshed, which hides it when this friend is no longer a sharing peer.
     */
    private void openLiveLocation() {
        LiveLocationSharing session = LiveLocationSharing.getInstance();
        if (session != null && !TextUtils.isEmpty(session.getGid())) {
            Intent i = new Intent(this, LiveLocationSharingActivity.class);
            i.putExtra("live_location_to_id", friendUid);
            i.putExtra("live_location_gid", session.getGid());
            startActivity(i);
            return;
        }
        updateLiveLocationBanner();
    }

    /**
     * Checks run in order: a recipient, Play services, a local user, and the recipient in the
     * friend cache. Only then is the temporary group built off the main thread.
     */
    private void startLiveLocationSharing() {
        String toUid = targetId != null ? targetId : friendUid;
        if (TextUtils.isEmpty(toUid)) return;
        if (PlayServicesChecker.warnIfUnavailable(this)) {
            return;
        }
        UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (user == null) return;
        UserEntity friend = MyApplication.getInstance().getCoreManager().getFriendsListProvider().getFriendInfoByUid(toUid);
        if (friend == null) {
            WidgetUtils.showToast(this, getString(R.string.group_error_no_friend), WidgetUtils.ToastType.WARN);
            return;
        }
        ThreadUtils2.runInBackground(() ->
                createTempGroupAndShare(this, user, friend, toUid));
    }

    /**
     * A null group id is sent as an empty string. The payload JSON is logged before the message
     * goes out.
     */
    private void sendLocationShare(String toUid, String gid) {
        if (TextUtils.isEmpty(toUid)) return;
        UserEntity user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (user == null) return;
        LocationSharingMeta meta = new LocationSharingMeta();
        meta.setGid(gid == null ? "" : gid);
        meta.setSharedByUid(user.getUser_uid());
        meta.setSharedByNickName(user.getNickname());
        Gson gson = new Gson();
        Log.d(TAG, "发送共享位置消息体: to=" + toUid + ", payload=" + gson.toJson(meta));
        MessageSender.sendLocationSharing(this, toUid, meta, null);
    }

    @Override
    protected void onMultiSelectEntered() {
        View bottom = findViewById(R.id.rl_bottom);
        if (bottom != null) bottom.setVisibility(View.GONE);
        if (bottomContentLayout != null) bottomContentLayout.setVisibility(View.GONE);
        if (faceBoard != null) faceBoard.setVisibility(View.GONE);
    }

    @Override
    protected void onMultiSelectExited() {
        View bottom = findViewById(R.id.rl_bottom);
        if (bottom != null) bottom.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocationPicked(LocationMeta meta) {
        // A picked location is handed to LocationPickerLauncher together with this activity.
        LocationPickerLauncher.openLocationPicker(this, meta);
    }

    @Override
    public void onLiveShareRequested() {
        startLiveLocationSharing();
    }

    /**
     * A blacklisted friend hides the input area and shows the unblock button. Otherwise both go
     * back. Runs on every resume and after an unblock completes.
     */
    private void updateBlockState() {
        String uid = this.targetId != null ? this.targetId : this.friendUid;
        if (uid == null) return;
        View cancelBtn = findViewById(R.id.btn_cancel_block);
        if (BlacklistChecker.isBlacklisted(uid)) {
            onMultiSelectEntered();
            if (cancelBtn != null) cancelBtn.setVisibility(View.VISIBLE);
            return;
        }
        onMultiSelectExited();
        if (cancelBtn != null) cancelBtn.setVisibility(View.GONE);
    }

    private void updateLiveLocationBanner() {
        if (liveLocationBanner == null) {
            return;
        }
        // The banner shows only while live location is being shared directly with this friend.
        boolean isSharing = LiveLocationSharing.isDirectPeer(friendUid);
        liveLocationBanner.setVisibility(isSharing ? View.VISIBLE : View.GONE);
    }

    /**
     * 初始化音视频通话观察器
     */
    private void initCallObserver() {
        callObserver = new TUICallObserver() {
            @Override
            public void onCallBegin(String callerId, TUICallDefine.MediaType callMediaType, TUICallDefine.CallObserverExtraInfo callObserverExtraInfo) {
                // callInProgress is set for every call, matched or not. isCaller is copied from
                // tailkingSuccess, which only FriendCallTask's onSuccess sets to true.
                super.onCallBegin(callerId, callMediaType, callObserverExtraInfo);
                MyApplication.callInProgress = true;
                // 通话开始，重置状态（包括发起者标记）
                currentCallFriendId = null;
                isFriendCallSuccess = false;
                isCallRejected = false;
                isCaller = false;

                // 从 MyApplication 获取发起者状态
                if (!isCaller) {
                    isCaller = MyApplication.tailkingSuccess;
                }

                Log.d(TAG, "通话开始: isCaller=" + isCaller + " (isTailkingSuccess=" + MyApplication.tailkingSuccess + ")");

                // A call without a chat group id, or without extra info, counts as a call with
                // this chat's friend when FriendCallTask placed it to that friend. A call with
                // anyone else is left, MyApplication's copy included, to the chat it belongs to.
                if (!((targetId != null) ? targetId : friendUid).equals(MyApplication.currentCallFriendId)) {
                    return;
                }
                if (callObserverExtraInfo != null) {
                    // 群聊ID为空时视为好友通话
                    if (callObserverExtraInfo.chatGroupId == null || callObserverExtraInfo.chatGroupId.isEmpty()) {
                        currentCallFriendId = (targetId != null) ? targetId : friendUid;
                        isFriendCallSuccess = true;
                    }
                } else {
                    // 没有额外信息，按好友通话处理
                    currentCallFriendId = (targetId != null) ? targetId : friendUid;
                    isFriendCallSuccess = true;
                }

                // 同步到 MyApplication
                MyApplication.currentCallFriendId = currentCallFriendId;
                Log.i("VoipCancel", "FriendChattingActivity onCallBegin 同步 currentCallFriendId=" + currentCallFriendId);
                MyApplication.currentCallGroupId = null;
                MyApplication.currentCallIsCaller = isCaller;
                MyApplication.hasSentCallRecord = isFriendCallSuccess;
                MyApplication.hasSentRejectOrNoResponse = isCallRejected;
            }

            @Override
            public void onCallCancelled(String callerId) {
                super.onCallCancelled(callerId);
                // 已发送拒绝或未接听消息时，避免重复发送
                if (isCallRejected) {
                    Log.d(TAG, "已发送拒绝或未接听消息，忽略取消回调: callerId=" + callerId);
                    return;
                }

                String currentFriendId = (targetId != null) ? targetId : friendUid;
                String myUid = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
                // 检查是否匹配当前好友
                boolean isMatch = (currentCallFriendId != null && currentCallFriendId.equals(currentFriendId))
                    || (callerId != null && (callerId.equals(currentFriendId)
                        || (callerId.equals(myUid) && currentFriendId.equals(MyApplication.currentCallFriendId))));
                // Matches when the recorded call friend is this chat's friend, or when the caller
                // is that friend, or the local user calling that friend.
                if (isMatch) {
                    isFriendCallSuccess = false;
                    // 发送"通话已取消"消息
                    try {
                        MessageSender.sendVoipRecord(MyApplication.getInstance(), currentFriendId,
                            new VoipRecordMeta(0, 0), null);
                        Log.d(TAG, "通话已取消，已发送取消消息: callerId=" + callerId + ", currentFriendId=" + currentFriendId);
                    } catch (Exception e) {
                        Log.e(TAG, "发送好友取消通话消息失败", e);
                    }
                } else {
                    Log.d(TAG, "忽略非当前好友的取消回调: callerId=" + callerId + ", currentFriendId=" + currentFriendId);
                }
            }

            @Override
            public void onCallEnd(String roomId, TUICallDefine.MediaType callMediaType, TUICallDefine.CallEndReason callEndReason, String userId, long totalTime, TUICallDefine.CallObserverExtraInfo callObserverExtraInfo) {
                super.onCallEnd(roomId, callMediaType, callEndReason, userId, totalTime, callObserverExtraInfo);
                MyApplication.callInProgress = false;
                String currentFriendId = (targetId != null) ? targetId : friendUid;
                String callerIdForCheck = null;
                boolean isFriendCall = false;

                if (callObserverExtraInfo != null && callObserverExtraInfo.chatGroupId != null
                    && !callObserverExtraInfo.chatGroupId.isEmpty()) {
                    // 群聊通话结束，不处理好友通话时长
                    Log.d(TAG, "忽略群聊通话结束回调: chatGroupId=" + callObserverExtraInfo.chatGroupId);
                } else if (callObserverExtraInfo != null && callObserverExtraInfo.roomId != null
                    && callObserverExtraInfo.roomId.strRoomId != null
                    && callObserverExtraInfo.roomId.strRoomId.startsWith("group_")) {
                    // 房间号以 group_ 开头，也是群聊
                    Log.d(TAG, "忽略群聊通话结束回调: roomId=" + callObserverExtraInfo.roomId.strRoomId);
                } else if (currentCallFriendId != null && currentCallFriendId.equals(currentFriendId)) {
                    callerIdForCheck = currentCallFriendId;
                    isFriendCall = true;
                }

                if (isFriendCall && callerIdForCheck != null && callerIdForCheck.equals(currentFriendId)) {
                    // 好友通话，只有发起者发送时长消息，避免双方重复发送
                    if (isFriendCallSuccess && isCaller) {
                        isFriendCallSuccess = false;
                        try {
                            String friendIdToSend = (targetId != null) ? targetId : friendUid;
                            // For example, a 65 s audio call sends VoipRecordMeta(0, 3, 65), and
                            // the same video call sends VoipRecordMeta(1, 3, 65).
                            String typeString = (callMediaType == TUICallDefine.MediaType.Audio) ? "Audio" : "Video";
                            MessageSender.sendVoipRecord(MyApplication.getInstance(), friendIdToSend,
                                new VoipRecordMeta(!typeString.equals("Audio") ? 1 : 0, 3, (int) totalTime), null);
                            Log.d(TAG, "好友通话结束，发起者已发送通话时长消息: friendId=" + friendIdToSend + ", totalTime=" + totalTime + "秒");
                        } catch (Exception e) {
                            Log.e(TAG, "发送好友通话时长消息失败", e);
                        }
                    } else if (!isFriendCallSuccess) {
                        Log.d(TAG, "好友通话未成功，不发送通话时长消息: isFriendCallSuccess=" + isFriendCallSuccess);
                    } else if (!isCaller) {
                        Log.d(TAG, "非发起者，不发送通话时长消息: isCaller=" + isCaller);
                    }
                } else {
                    Log.d(TAG, "忽略非当前好友的通话结束回调: isFriendCall=" + isFriendCall + ", callFriendId=" + callerIdForCheck + ", currentFriendId=" + (targetId != null ? targetId : friendUid));
                }

                // All per-call state is reset on every end, matched or not, including the
                // MyApplication mirror. callInProgress was already cleared at the top.
                // 重置通话状态
                currentCallFriendId = null;
                isFriendCallSuccess = false;
                isCallRejected = false;
                isCaller = false;

                MyApplication.currentCallFriendId = null;
                MyApplication.currentCallIsCaller = false;
                MyApplication.tailkingSuccess = false;
                MyApplication.hasSentCallRecord = false;
                MyApplication.hasSentRejectOrNoResponse = false;
            }

            @Override
            public void onUserNoResponse(String userId) {
                super.onUserNoResponse(userId);
                // 对方未接听，检查是否是当前好友
                String currentFriendId = (targetId != null) ? targetId : friendUid;
                if ((userId != null && userId.equals(currentFriendId))
                    || (currentCallFriendId != null && currentCallFriendId.equals(currentFriendId))) {
                    isFriendCallSuccess = false;
                    isCallRejected = true; // 标记已发送，避免重复发送
                    // 发送"未接听"消息
                    try {
                        MessageSender.sendVoipRecord(MyApplication.getInstance(), currentFriendId,
                            new VoipRecordMeta(0, 2), null);
                    } catch (Exception e) {
                        Log.e(TAG, "发送好友未接听消息失败", e);
                    }
                }
            }

            @Override
            public void onUserReject(String userId) {
                super.onUserReject(userId);
                // 对方拒绝，检查是否是当前好友
                String currentFriendId = (targetId != null) ? targetId : friendUid;
                if ((userId != null && userId.equals(currentFriendId))
                    || (currentCallFriendId != null && currentCallFriendId.equals(currentFriendId))) {
                    isFriendCallSuccess = false;
                    isCallRejected = true; // 标记已发送，避免重复发送
                    // 发送"已拒绝"消息
                    try {
                        MessageSender.sendVoipRecord(MyApplication.getInstance(), currentFriendId,
                            new VoipRecordMeta(0, 1), null);
                        Log.d(TAG, "好友" + currentFriendId + "拒绝通话，已发送拒绝消息");
                    } catch (Exception e) {
                        Log.e(TAG, "发送好友拒绝通话消息失败", e);
                    }
                } else {
                    Log.d(TAG, "忽略非当前好友的拒绝回调: userId=" + userId + ", currentFriendId=" + currentFriendId);
                }
            }
        };
    }
}
