/*
 * Runs the active call screen on top of the SDK's VideoActivity. onCreate reads the intent (answer
 * or call out, peer account, type 1 voice or 2 video), looks up the friend, builds the views,
 * checks the controller and camera, then receives or requests the call through p2pController and
 * registers for its events. Events reach onReceiveEvent, are dropped while paused, and are posted
 * to a Handler that starts audio or closes the screen. The switch box moves between voice and
 * video by sending a command to the friend and then updating the local mode, while suppressSwitch
 * stops peer-driven changes from echoing back. Hanging up sends an end command plus a VoIP record,
 * and onDestroy closes the action that matches the current chatType.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.CallTimer;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.SoundPlayer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.vc.sdk.AccountManager;
import com.vc.sdk.activity.VideoActivity;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

import app.chat.forward.MessageSender;

import app.common.ActivityStack;
import app.common.BackgroundTask;
import app.common.AppUtils;

import app.call.CallScreen;

import ui.StatusBars;

/**
 * Registers itself with p2pController as the IReceiveEventListener in onCreate, and unregisters in
 * onDestroy.
 */
public class VideoActivityNew extends VideoActivity implements IReceiveEventListener, CallScreen {
    private static final String TAG = "VideoActivityNew";
    /**
     * Stays 0 until readIntentExtras runs. 1 means voice and 2 means video, as switchChatType sets
     * it and onDestroy reads it. Any other value from the intent finishes the screen.
     */
    private int chatType = 0;
    private UserEntity friend = null;
    /**
     * Static so isRunning can be asked without an instance. It is set true in onCreate before any
     * validation and cleared in onDestroy, so it is also true for a screen that finishes early.
     */
    private static boolean running = false;
    private boolean receive;
    /**
     * Comes from the "toAccount" extra and is 0 when that extra is absent. It is used both for
     * controller calls and, as a string, as the friend-list key.
     */
    private long peerAccount;
    /**
     * Set in onPause and cleared in onResume. While it is true, onReceiveEvent drops incoming
     * events instead of queueing them.
     */
    private boolean paused = false;
    private PowerManager powerManager = null;
    /**
     * Created in initViews, acquired in onResume and released in onPause, so it is held while the
     * screen is in the foreground.
     */
    private PowerManager.WakeLock wakeLock = null;
    private CheckBox videoSwitchBox = null;
    private View exitButton = null;
    private TextView hintView = null;
    private ViewGroup videoContainer = null;
    private ViewGroup voiceOnlyLayout = null;
    private ViewGroup videoVoiceLayout = null;
    private ImageView switchCameraView;
    /**
     * Set to true when the peer changes the mode, so the setChecked call that follows does not
     * send a command back. onVideoSwitchChanged clears it on the first change it sees.
     */
    private boolean suppressSwitch = false;

    private TextView timerView = null;
    /**
     * Started in initViews. Its duration goes into the VoIP record on hang-up, and it is stopped
     * in onDestroy.
     */
    private CallTimer callTimer = null;

    /**
     * Must run after the findViewById calls in initViews, or these setters would be called on null
     * fields.
     */
    private void bindListeners() {
        this.exitButton.setOnClickListener((v) -> onExitClicked(v));
        this.videoSwitchBox.setOnCheckedChangeListener((buttonView, isChecked) -> onVideoSwitchChanged(buttonView, isChecked));
        //上面是视频开关按钮的处理方法绑定

        this.switchCameraView.setOnClickListener((v) -> onSwitchCameraClicked(v));
    }

    /**
     * Formats the resource string with the given arguments through AppUtils. Used for messages
     * that include the friend's name, uid and mail.
     */
    private String formatString(int id, Object... param) {
        return AppUtils.getFormattedString(this, id, param);
    }

    /**
     * Shows video mode and asks the controller for video chat. When fromPeer is true, the switch is
     * moved to unchecked (video) with suppressSwitch set, so the listener ignores that move.
     * fromPeer is false after the user's own toggle, so the switch is left as it is.
     */
    @Override
    public void onVideoModeEntered(boolean fromPeer) {
        // 标记要抑制开关变化
        this.suppressSwitch = fromPeer;

        // 准备UI显示
        localSurfaceView.setVisibility(View.VISIBLE);

        // 请求进入视频模式
        this.switchChatType(true);

        // 显示视频模式提示
        this.showHint(getString(R.string.video_call_common_hint), false);

        // 设置背景色
        this.videoContainer.setBackgroundColor(this.getResources().getColor(R.color.voip_video_chatting_main_bg));

        // 显示/隐藏相应布局
        this.voiceOnlyLayout.setVisibility(View.GONE);
        this.videoVoiceLayout.setVisibility(View.VISIBLE);

        // 更新开关状态
        if (fromPeer) {
            this.videoSwitchBox.setChecked(false); // false表示视频开启
        }

    }

    /**
     * Mirror of onVideoModeEntered for voice-only. It hides the local preview and, when fromPeer is
     * true, moves the switch to checked.
     */
    @Override
    public void onVoiceModeEntered(boolean fromPeer) {

        // 标记要抑制开关变化
        this.suppressSwitch = fromPeer;

        // 准备UI显示
        localSurfaceView.setVisibility(View.GONE);

        // 请求进入语音模式
        this.switchChatType(false);

        // 显示语音模式提示
        this.showHint(getString(fromPeer ? R.string.video_call_voice_video_close : R.string.video_call_voice_running), false);

        // 设置背景色
        this.videoContainer.setBackgroundColor(this.getResources().getColor(R.color.voip_video_chatting_onlyvoice_bg));

        // 显示/隐藏相应布局
        this.voiceOnlyLayout.setVisibility(View.VISIBLE);
        this.videoVoiceLayout.setVisibility(View.GONE);

        // 更新开关状态
        if (fromPeer) {
            this.videoSwitchBox.setChecked(true); // true表示语音开启
        }

    }

    @Override
    public void showHint(String text, boolean alert) {
        // Never shows a toast. alert only decides whether the end sound plays.
        showStatus(text, false, alert);
    }

    /**
     * Runs the SwitchCameraRunnable for the local surface directly on the calling thread instead
     * of posting it.
     */
    public void switchCamera() {
        new SwitchCameraRunnable(R.id.surface_local).run();
    }

    // 切换通话方式
    private void switchChatType(boolean isVideo) {
        // Keeps chatType in step with the controller's mode, so onDestroy closes the action for
        // the mode in use at the end rather than the one the call started with.
        if (isVideo) {
            myController.switchVideoChat(peerAccount);
            this.chatType = 2;
        } else {
            myController.switchAudioChat(peerAccount);
            this.chatType = 1;
        }
    }

    // 显示状态信息
    public void showStatus(String text, boolean needToast, boolean needSound) {
        // The hint text is always updated. The toast and the end sound are optional and
        // independent of each other.
        hintView.setText(text);
        if (needToast) {
            WidgetUtils.showToast(this, text, WidgetUtils.ToastType.INFO);
        }
        if (needSound) {
            SoundPlayer.playEndSound(this);
        }
    }

    /**
     * The user unchecked the switch. This sends the switch-to-video command (typeu 16, as the
     * friend's ImEventDispatcher reads it) in the background. A non-zero result only shows a
     * warning; the screen still enters video mode.
     */
    private void requestVideoChat() {

        // doInBackground returns the sender's code, and onPostExecute casts it back to Integer for
        // onResult on the main thread.
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object returnValue) {

                //noinspection ConstantConditions
                onResult((Integer) returnValue);
            }

            @Override
            protected Integer doInBackground(Object... params) {

                // friend is non-null here because the switch box only exists after initViews, and
                // onCreate stops before initViews when the friend lookup fails.
                return MessageSender.sendSwitchToVideoCallCommand(VideoActivityNew.this, friend.getUser_uid());
            }

            protected void onResult(Integer returnCode) {
                if (returnCode != 0) {
                    WidgetUtils.showToast(VideoActivityNew.this, formatString(R.string.video_call_send_voice_video_instruct_failure, friend.getNickNameWithRemark(), friend.getUser_uid(), friend.getUser_mail()), WidgetUtils.ToastType.WARN);
                }
                // Besides the UI change, this calls switchChatType(true), which tells the
                // controller to switch to video for peerAccount and sets chatType to 2.
                onVideoModeEntered(false);
            }
        }.execute();
    }

    //事件处理实现-----start
    private void onExitClicked(View v) {
        this.showExitDialog();
    }

    /**
     * Checked means voice-only and unchecked means video. For example, when the peer switches to
     * voice, onVoiceModeEntered(true) sets suppressSwitch and checks the box. This listener then
     * only clears the flag instead of sending a voice command back.
     */
    private void onVideoSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.suppressSwitch) {
            this.suppressSwitch = false;
        } else {
            if (isChecked) {
                requestAudioChat();
            } else {
                requestVideoChat();
            }
        }

    }

    private void onSwitchCameraClicked(View v) {
        this.switchCamera();
    }

    /**
     * 用户通过滑动按纽切换到纯语音模式时发送的请求（将向对方发送命令指令）.
     */
    private void requestAudioChat() {

        // Same pattern as requestVideoChat, but with the switch-to-voice command (typeu 15). The
        // screen switches to voice-only even when sending fails.
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object returnValue) {

                //noinspection ConstantConditions
                onResult((Integer) returnValue);
            }

            @Override
            protected Integer doInBackground(Object... params) {

                // Runs in the background. The returned code decides only whether a warning toast
                // is shown.
                return MessageSender.sendSwitchToAudioCallCommand(VideoActivityNew.this, friend.getUser_uid());
            }

            protected void onResult(Integer returnCode) {

                if (returnCode != 0) {
                    WidgetUtils.showToast(VideoActivityNew.this, formatString(R.string.video_call_send_voice_instruct_failure, friend.getNickNameWithRemark(), friend.getUser_uid(), friend.getUser_mail()), WidgetUtils.ToastType.WARN);
                }

                // Calls switchChatType(false), so chatType becomes 1 and the controller switches
                // to audio for peerAccount.
                onVoiceModeEntered(false);
            }
        }.execute();
    }

    //事件处理实现-----end

    private void initViews() {
        this.setContentView(R.layout.video_chatting_activity);
        // The title uses friend, so this method must run only after readIntentExtras has found the
        // friend.
        this.setTitle(formatString(R.string.video_call_title, friend.getNickNameWithRemark()));

        this.timerView = ((TextView) this.findViewById(R.id.video_room_timerView));
        // CallTimer passes the elapsed time as an H:M:S string to onTick. Starting it here means
        // the recorded duration counts from screen setup, before the call action is sent.
        this.callTimer = new CallTimer(this) {
            @Override
            protected void onTick(String currentHMS) {
                timerView.setText(currentHMS);
            }
        };
        this.callTimer.start();

        this.videoSwitchBox = ((CheckBox) this.findViewById(R.id.video_room_videoOrOnlyVoiceSwitchBtn));
        this.exitButton = this.findViewById(R.id.video_room_exitChattingBtn);
        this.hintView = ((TextView) this.findViewById(R.id.video_room_hintView));
        this.videoContainer = ((ViewGroup) this.findViewById(R.id.video_room_videosAndSoOnMainLL));
        this.voiceOnlyLayout = ((ViewGroup) this.findViewById(R.id.video_room_voiceOnlyHintRL));
        this.videoVoiceLayout = ((ViewGroup) this.findViewById(R.id.video_room_voiceAndVideoRL));
        switchCameraView = (ImageView) this.findViewById(R.id.image_switch_camera);
        this.bindListeners();

        this.powerManager = ((PowerManager) this.getSystemService(Context.POWER_SERVICE));
        // FULL_WAKE_LOCK keeps the screen on while held. The tag string only labels the lock for
        // the system.
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RainbowChat:My Lock VideoActivityNew");
    }

    /**
     * Reflects the static flag, which is set in onCreate and cleared in onDestroy.
     */
    public static boolean isRunning() {
        return running;
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // Runs only from the dialog's positive button. Cancelling the dialog leaves the call
        // running.
        this.hangUp();
    }

    /**
     * 挂断通话.
     */
    public void hangUp() {
        // The VoIP record with the call duration is sent only when the end command (typeu 14)
        // returns 0. The screen finishes in either case. An exception shows its message and leaves the screen
        // open.
        try {

            // Unlike the mode-switch commands, this send is made directly rather than in a
            // BackgroundTask. The local user's uid goes with it as the sender.
            int ret = MessageSender.sendVideoCallEndCommand(this, friend.getUser_uid(), MyApplication.getInstance().getCoreManager().getLocalUser().getUser_uid());
            if (ret == 0) {
                // VoipRecordMeta carries the elapsed call time from callTimer. The record goes to
                // the friend's uid with no extra callback.
                MessageSender.sendVoipRecord(
                        MyApplication.getInstance(),
                        friend.getUser_uid(),
                        new VoipRecordMeta(1, 3, callTimer.getDuration()),
                        null);

                WidgetUtils.showToast(this, formatString(R.string.video_call_send_exit_instruct, friend.getNickNameWithRemark()), WidgetUtils.ToastType.OK);
                SoundPlayer.playEndSound(this);
            } else {
                WidgetUtils.showToast(this, formatString(R.string.video_call_send_exit_instruct_failure, friend.getNickNameWithRemark(), friend.getUser_uid(), friend.getUser_mail()), WidgetUtils.ToastType.WARN);
            }
            this.finish();
        } catch (Exception e) {

            WidgetUtils.showToast(this, e.getMessage(), WidgetUtils.ToastType.WARN);
        }
    }

    protected void readIntentExtras() {
        Intent intent = super.getIntent();

        // Defaults to true, so an intent without this extra is treated as answering an incoming
        // call.
        this.receive = intent.getBooleanExtra("receive", true);
        // 0 when the extra is missing. The friend lookup below then uses the key "0".
        this.peerAccount = intent.getLongExtra("toAccount", 0L);
        this.chatType = intent.getIntExtra("type", 0);
        Log.d(TAG, "【VV】@@@ myAccount=" + AccountManager.myAccount +
                ",toAccount=" + this.peerAccount + ",mReceive=" + this.receive + ",chatType=" + this.chatType);

        // finish only marks the activity as finishing, so this method goes on to look up the
        // friend. onCreate checks isFinishing afterwards.
        if ((this.chatType != 2) && (this.chatType != 1)) {
            WidgetUtils.showToastAlert(this, "无效的通话方式！", WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "无效的通话方式，chatType=" + this.chatType);
            this.finish();
        }
        // 检索好友数据
        friend = MyApplication.getInstance().getCoreManager().getFriendList().getFriend(peerAccount + "");
        if (null == friend) {
            WidgetUtils.showToastAlert(this, "无效的好友信息！", WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "无效的好友信息，toFriend=" + friend);
            this.finish();
        }
    }

    //Activity的生命周期相关-----start

    /**
     * 展示退出对话框.
     */
    public void showExitDialog() {
        //退出前弹出提示确认框
        AlertDialogs.AlertDialogBuilder ab = new AlertDialogs.AlertDialogBuilder(this);
        // The negative button has no listener, so Cancel only closes the dialog.
        ab.setTitle(this.getResources().getString(R.string.general_prompt))
                .setMessage(this.getResources().getString(R.string.video_call_exit_talking_confirm))
                .setPositiveButton(this.getResources().getString(R.string.general_ok),
                        (DialogInterface dialogA, int which) -> onExitConfirmed(dialogA, which))
                .setNegativeButton(this.getResources().getString(R.string.general_cancel), null)
                .show();
    }

    /**
     * Back never leaves the call directly. It goes through the same confirmation as the exit
     * button.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //设置屏幕透明度
        StatusBars.setTranslucentStatus(this, true);
        StatusBars.setTranslucentNavigation(this, true);
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().register(this);
        // Set before validation, so even a screen that finishes in onCreate reports running until
        // onDestroy.
        running = true;
        //开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        //解析intent携带数据
        this.readIntentExtras();
        // readIntentExtras finishes on an invalid call type or friend; nothing below may run then.
        if (this.isFinishing()) {
            return;
        }
        //初始化一些UI组件
        this.initViews();

        this.initGLSurfaceView(R.id.surface_remote);
        this.initLocalSurfaceView(R.id.surface_local);

        // The switch-camera button is shown only when the device reports more than one camera.
        // Otherwise it keeps its layout visibility.
        if (Camera.getNumberOfCameras() > 1) {
            switchCameraView.setVisibility(View.VISIBLE);

        }
        // myController and myCamera come from the base class. Without either, the screen finishes
        // before any receive or request action is sent.
        if (myController == null) {
            Log.e(TAG, "【VV】myController is null");
            this.finish();
            return;
        }
        myCamera = myController.getVcCamera();
        if (myCamera == null) {
            Log.e(TAG, "【VV】Create video failed because camera open failed.");
            this.finish();
            return;
        }

        // Stays 0 unless the receive or request action returns an error code.
        int code = 0;
        if (this.receive) {
            // Answering passes the call type with a trailing 0 and starts audio at once. A failed
            // audioStart finishes the screen, but the code check below still runs.
            code = this.p2pController.receiveAction(AccountManager.myAccount, this.peerAccount, NetworkUtil.getApn(this), chatType, 0);
            if (!this.audioStart()) {
                Toast.makeText(this, "audioStart fail!", Toast.LENGTH_LONG).show();
                this.finish();
            }
        } else {
            //发起通话
            code = this.p2pController.requestAction(AccountManager.myAccount, this.peerAccount, NetworkUtil.getApn(this), chatType);

            // 开麦
            this.myController.mMicphone = true;
            // 开启声音
            this.myController.mSound = true;
        }
        // Events are delivered only after a successful action. On a non-zero code the screen
        // finishes without registering.
        if (code == 0) {
            // 注册通话控制事件监听器
            this.p2pController.registryRequestEventListener(this);
        } else {
            Toast.makeText(this, "request or receive fail,errorCode=" + code, Toast.LENGTH_LONG).show();
            Log.e(TAG, "action fail, chatType=" + chatType);
            this.finish();
            return;
        }

        // android传感器控制照相头跟随方向.
        this.registerOrientationListener();

        Log.d(TAG, "VideoChatActivity.onCreate...");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "VideoChatActivity.onDestroy begin");
        if (this.p2pController != null) {
            // Unregisters first so no further event reaches the screen, then closes the action for
            // the current chatType. A chatType other than 1 or 2 sends no close.
            this.p2pController.unRegistryRequestEventListener(this);
            if (this.chatType == 2) {
                this.p2pController.closeAction(AccountManager.myAccount, this.peerAccount, 2);
            } else if (this.chatType == 1) {
                this.p2pController.closeAction(AccountManager.myAccount, this.peerAccount, 1);
            }

        }


        this.release();

        running = false;
        // callTimer is null when onCreate returned before initViews, for example after an invalid
        // intent.
        if (callTimer != null) {
            callTimer.stop();
        }
        super.onDestroy();
        Log.d(TAG, "VideoChatActivity.onDestroy end");
        ActivityStack.getInstance().unregister(this);

    }

    @Override
    protected void onPause() {
        // Setting paused makes onReceiveEvent drop anything that still arrives. The core callback
        // handler is cleared and the wake lock is given up until onResume.
        this.paused = true;
        super.onPause();
        MyApplication.getInstance().getCoreManager().setCallbackHandler(null);
        this.wakeLock.release();
    }

    @Override
    public void onReceiveEvent(int eventType, long userNo, byte[] data) {
        if (paused) {
            return;
        }
        Message message = new Message();
        message.what = eventType;

        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", userNo);
        bundle.putByteArray("detail", data);
        message.setData(bundle);

        this.handler.sendMessage(message);
    }

    @Override
    protected void onResume() {

        this.paused = false;


        this.startOrientationListener();

        super.onResume();
        // Registers this screen as the core's callback handler. onPause sets it back to null, so
        // only a resumed call screen holds it.
        MyApplication.getInstance().getCoreManager().setCallbackHandler(this);
        this.wakeLock.acquire();

    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    //Activity的生命周期相关-----end

    // 处理通话控制事件
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.d(TAG, "handler.handleMessage|" + "current thread=" + Thread.currentThread());

            Bundle bundle = msg.getData();
            long userNo = bundle.getLong("fromAccount", 0L);
            Object object = null;
            // Events 7 and 8 start audio and return. 10 and 11 (peer rejected video or voice)
            // finish the screen. -2 and the other listed codes only build a text that is logged
            // after the switch, for example 15 from account 1001 logs "1001关闭了视频通话！". Unknown
            // codes are ignored.
            switch (msg.what) {
                case -2:
                    object = "【VV】与对方连接建立失败，通话结束...";
                    break;
                case 7:
                    if (myController == null) {
                        Log.e(TAG, "》myController为Null？？");
                        return;
                    }
                    audioStart();
                    myController.mMicphone = false;
                    myController.mSound = false;
                    return;
                case 8:
                    audioStart();
                    myController.mMicphone = false;
                    myController.mSound = false;
                    return;
                case 10:
                    object = userNo + "拒绝了视频请求！";
                    Log.d(TAG, (String) object);
                    finish();
                    return;
                case 11:
                    object = userNo + "拒绝了语音请求！";
                    Log.d(TAG, (String) object);
                    finish();
                    return;
                case 13:
                    object = userNo + "暂停了视频！";

                    break;
                case 14:

                    object = userNo + "已继续视频！";

                    break;
                case 15:
                    object = userNo + "关闭了视频通话！";

                    break;
                case 18:
                    object = userNo + "关闭了语音通话！";

                    break;
                case 29:

                    object = userNo + "已切换到语音通话！";

                    break;
                case 30:

                    object = userNo + "已切换到视频通话！";

                    break;
                default:
                    return;
            }
            Log.d(TAG, (String) object);
        }
    };

}
