/*
 * Shows an incoming call invitation with the caller's avatar and name, plays the ringtone, and
 * waits for the user. Accepting runs AcceptCallTask, which stops the ring, responds to the call
 * and ends through finishCall. Rejecting, a denied permission or any plain finish goes through the
 * overridden finish, which stops the timer and ringtone and sends a reject command. finishCall
 * releases the same resources without rejecting; it is used by the accept task, the 30-second
 * timer and a cancel notice from the caller. The cancel observer is attached to the core's call
 * notifier only between onResume and onPause.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.SoundPlayer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.chat.forward.MessageSender;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.common.BackgroundTask;
import app.common.PeriodicHandler;

import app.permission.PermissionRequester;

import ui.StatusBars;

/**
 * 收到通话请求后所显示的对话框.
 *
 */
public class VideoCallComeActivity extends DataLoadableActivity {
    /**
     * Package-visible so AcceptCallTask logs under the same tag.
     */
    static final String TAG = "VideoCallComeActivity";

    private TextView friendNameView = null;
    private TextView hintView = null;
    private View acceptButton = null;
    private View rejectButton = null;
    private ImageView avatarView = null;

    /**
     * Package-visible so AcceptCallTask can stop it. It is set in onInitData, then released and
     * nulled in releaseCallResources.
     */
    MediaPlayer ringtonePlayer = null;
    /**
     * The caller's uid as a string from the intent. AcceptCallTask parses it as a long, and
     * rejectCall sends it as-is when the friend is unknown.
     */
    String friendAccount = null;

    @Override
    protected void initDataFromIntent() {
        this.friendAccount = ActivityIntents.parseFriendUidForInit(getIntent());
    }

    @Override
    protected void onCreated() {

    }

    @Override
    protected void onInitData(Bundle data) {
        setContentView(R.layout.video_call_come_activity_v9);
        setTitle(getStr(R.string.video_call_come_asking));

        friendNameView = (TextView) findViewById(R.id.video_call_come_friendNickNameView);
        hintView = (TextView) findViewById(R.id.video_call_come_hintView);
        acceptButton = findViewById(R.id.video_call_come_acceptBtn);
        rejectButton = findViewById(R.id.video_call_come_rejectBtn);
        avatarView = ((ImageView) findViewById(R.id.voipcall_avatarView));

        // 加载对方数据
        final UserEntity friend = getCore().getFriendList().getFriend(friendAccount);
        // Without a friend entry, the avatar and name views keep their layout defaults.
        if (friend != null)// 好友数据也存在，则加载单个好友的头像
        {
            AvatarLoader.loadImageAvatar(this,
                    friend.getUser_uid(),
                    friend.getUserAvatarFileName(),
                    avatarView,
                    60,
                    R.drawable.default_avatar_yuan_50_3x,
                    true,
                    false);
            friendNameView.setText(friend.getNickname());
        }

        showHint(getStr(R.string.video_call_come_invite_to), false);
        ringtonePlayer = SoundPlayer.playCallingSound(this, friendAccount);

        // requestData returns null and onDataLoaded is empty, so there is nothing for auto-loading
        // to fetch.
        setAutoLoad(false);

        // Starts listening for permission results. A denial presses the reject button.
        observePermissions();
    }

    @Override
    protected DataFromServer requestData(String... params) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object fromDataOrLocal) {

    }

    @Override
    public void finish() {
        // 尝试释放通话等待界面和响铃资源
        releaseCallResources(false);

        super.finish();
    }

    @Override
    protected void onAfterInit() {
        acceptButton.setOnClickListener((v) -> onAcceptClicked(v));
        rejectButton.setOnClickListener((v) -> onRejectClicked(v));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //设置屏幕透明度
        StatusBars.setTranslucentStatus(this, true);
        StatusBars.setTranslucentNavigation(this, true);
        super.onCreate(savedInstanceState);
    }

    //-------------------------------------------以下是生命周期和观察者相关代码--------------- start

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the observer so cancel notices are not handled while paused. onResume sets the
        // same observer again.
        this.getCore().getCallNotifier().setObserver(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.getCore().getCallNotifier().setObserver(this.cancelObserver);
    }

    /**
     * 释放超时计时器与响铃资源.
     *
     * @param conversationChanged 为false时向对方发送拒绝通话的指令
     */
    public void releaseCallResources(boolean conversationChanged) {
        // Both the timer and the player are nulled once released, so a second call skips them.
        // With false, the reject command is still sent on every call.
        if (askTimer != null) {
            askTimer.stop();
            askTimer = null;
        }

        // stop may throw on a player in a bad state. The exception is logged and release still
        // runs below.
        try {
            if (ringtonePlayer != null)
                ringtonePlayer.stop();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        // 为false时才需要发送拒绝电话的指令给对方
        if (!conversationChanged) {
            this.rejectCall();
        }
    }

    public void finishCall() {
        releaseCallResources(true);
        super.finish();
    }

    /**
     * 通话界面请求显示本地提示信息.
     */
    public void showHint(String tips, boolean alert) {
        if (alert) {
            SoundPlayer.playEndSound(self());
        }

        hintView.setText(tips);
    }

    /**
     * 应答（即接听）通话请求.
     */
    private void onAcceptClicked(View view) {
        // The task stops the ring, responds to the call and then calls finishCall, so no reject is
        // sent.
        new AcceptCallTask(this).execute();
    }

    /**
     * 拒绝通话请求.
     */
    private void onRejectClicked(View view) {
        finish();
    }

    /**
     * 拒接通话.
     */
    private void rejectCall() {
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object returnValue) {

                //noinspection ConstantConditions
                onResult((Integer) returnValue);
            }

            @Override
            protected Integer doInBackground(Object... params) {

                // If the friend is not in the list, friendAccount itself is sent as the uid.
                final UserEntity friend = getCore().getFriendList().getFriend(friendAccount);

                //发送拒绝命令指令给对方
                return MessageSender.sendVideoCallRejectCommand(self(),
                        friend != null ? friend.getUser_uid() : friendAccount, getCore().getLocalUser().getUser_uid());
            }

            protected void onResult(Integer returnCode) {

                // Only a reject that was sent successfully is recorded locally with
                // VoipRecordMeta(1, 1).
                if (returnCode == 0) {
                    showHint(getStr(R.string.video_call_come_refuse_invite), false);
                    //在本地记录拒绝通话的消息
                    MessageSender.sendVoipRecord(
                            MyApplication.getInstance(),
                            friendAccount,
                            new VoipRecordMeta(1, 1),
                            null);
                } else {
                    showHint(getStr(R.string.video_call_come_send_refuse_failure), false);
                }
            }
        }.execute();
    }

    /**
     * Runs when the caller cancels. finishCall skips the reject command because the invitation is
     * already withdrawn.
     */
    private void onInviteCancelled(Observable observable, Object data) {
        showHint(getStr(R.string.video_call_come_cancle_ask), false);
        finishCall();
    }

    /**
     * 超时（30秒）后自动断开本次通话的计时器.
     */
    private PeriodicHandler askTimer = new PeriodicHandler(30 * 1000) {
        // 30 * 1000 is 30000 ms. The first tick shows the time-out toast and calls finishCall,
        // which stops and nulls this timer, so it does not tick again.
        @Override
        protected void onTick() {
            WidgetUtils.showToastAlert(VideoCallComeActivity.this.self(),
                    VideoCallComeActivity.this.getStr(R.string.video_call_come_ask_time_out), WidgetUtils.ToastType.WARN);
            finishCall();
        }
    };

    private void onPermissionDenied(Observable observable, Object data) {
        List<String> deniedPermissions = (List<String>) data;
        // The denied list is wrapped in a one-element array so that MessageFormat fills {0} with
        // the whole list.
        String msg = MessageFormat.format(getStr(R.string.rb_permission_fail_to_cancel), (Object[]) new List[]{deniedPermissions});
        Log.w(TAG, "[动态权限onDenied]" + msg);
        WidgetUtils.showToastAlert(self(), msg, WidgetUtils.ToastType.WARN);

        // 权限被拒绝时拒绝本次通话
        this.rejectButton.performClick();
    }

    private static void onPermissionGranted(Observable observable, Object data) {
        // 所有权限已通过，无需处理
    }

    /**
     * Kept in a field so onResume always hands the call notifier the same observer instance.
     */
    private Observer cancelObserver = (observable, data) -> onInviteCancelled(observable, data);

    private void observePermissions() {
        PermissionRequester.observe(this.self(),
                (observable, data) -> onPermissionGranted(observable, data),
                (observable, data) -> onPermissionDenied(observable, data));
    }

    //-------------------------------------------以上是生命周期和观察者相关代码--------------- end
}
