/*
 * Records a profile voice signature inside a popup that a subclass supplies and closes. The
 * constructor creates the recorder, looks up views through the subclass's findViewById and wires
 * the send and cancel buttons. startRecording prepares the UI and a 60-second timeout on the UI
 * thread, then starts the recorder on a background thread. Send, cancel, the timeout dialog and a
 * failed start all go through stopAndResetRecording. recordingSession rises on every stop, so a
 * start that finishes after a stop is thrown away and its file deleted.
 */
package com.selsatec.chat.logic.profile.voice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.SoundPlayer;

import app.common.PeriodicHandler;
import app.common.VoiceRecorder;

import app.voice.VoiceFileUtils;
import app.voice.VoiceRecordPanel;

import app.util.AudioFiles;

/**
 * 个人声音签名录音控制器。
 *
 */
public abstract class ProfileVoiceRecorder {
	private static final String LOG_TAG = ProfileVoiceRecorder.class.getSimpleName();

	/*弹出窗口Activity对象*/
	private Activity activity;
	/*录音布局UI*/
	private ViewGroup recordingLayout = null;
	/*动画UI*/
	private Animation rotateAnimation = null;
	/*音量UI*/
	private ImageView volumeView = null;
	/*外围光效UI*/
	private ImageView lightEffectView = null;
	/*时间UI*/
	private TextView durationView = null;
	/*发送按钮*/
	private View sendView = null;
	/*取消按钮*/
	private Button cancelButton = null;

	/**本对象的录音器实现*/
	private VoiceRecorder recorder = null;
	/**表示一定时长后自动停止录制和上传语音签名的定时器对象*/
	private PeriodicHandler timeoutTimer = null;
	/**每次停止录音时递增，用于识别启动完成前已被停止的录音*/
	private int recordingSession = 0;

	/**
	 * 完成录音。
	 *
	 * @param discard true表示先停止录音并删除最后录制的语音文件，否则只关闭界面
	 */
	private void finishRecording(boolean discard) {
		// 点击取消时，停止录音再停止动画并隐藏
		if(discard) {
			// Only the cancel button passes true. The timeout dialog's cancel passes false because
			// onTick has already stopped the recording and kept its file.
			stopAndResetRecording(true);
		}
		// 关闭PopupWindow
		dismissPopup();
	}

	/**
	 * 关闭UI，具体实现交给子类。
	 */
	public abstract void dismissPopup();

	/**
	 * 上传个人语音签名。
	 *
	 * @param filePath 语音签名文件
	 */
	private void uploadVoice(String filePath) {
		// The path is null when stopRecording found no active recording or recorder.stop threw; in
		// that case a warning toast is shown instead of an upload.
		if(filePath != null){
			// The duration is read from the recorder after it has stopped, and the task's
			// onVoiceChecked callback passes the checked path on to the subclass.
			new PVoiceDownloadTask(activity, filePath, recorder.getDuration()) {
				@Override
				protected void onVoiceChecked(String voiceFileFullPath) {
					// 语音文件检查成功，后续操作交给子类去完成
					onVoiceReady(voiceFileFullPath);
				}
			}.start();
		}else{
			WidgetUtils.showToast(activity, activity.getString(R.string.main_more_profile_pvoice_upload_validpath), WidgetUtils.ToastType.WARN);
		}
	}

	/**
	 * 语音文件就绪，最终结果通知。具体由子类实现，
	 * 子类通常用这个结果去更新自己的界面。
	 *
	 * @param voiceFileFullPath 语音签名文件的完整路径
	 */
	protected abstract void onVoiceReady(String voiceFileFullPath);

	/**
	 * 录音时录音界面上光效动画控制，show=true时表示显示录音界面和光效动画，
	 * 否则隐藏
	 * @param show true表时开始录音动画并显示录音中界面
	 */
	private void setRecordingUiVisible(boolean show) {
		// Hiding also clears the animation and interpolator, so the next show starts the rotation
		// again from a cleared state.
		if(show){
			// 启动动画
			lightEffectView.startAnimation(rotateAnimation);
			// 让动画匀速运动
			rotateAnimation.setInterpolator(new LinearInterpolator());

			// 显示录音相关的界面，true表示显示
			recordingLayout.setVisibility(View.VISIBLE);
		}else{
			// 隐藏录音相关的界面
			recordingLayout.setVisibility(View.GONE);
			// 取消动画
			lightEffectView.clearAnimation();
			// 取消动画匀速运动
			rotateAnimation.setInterpolator(null);
		}
	}

	/**
	 * 启动录音超时定时器。
	 */
	private void startTimeoutTimer() {
		// Cancelling first means at most one timer exists, so only the timer of the latest start
		// can fire.
		cancelTimeoutTimer();
		// The timer fires after 60000 ms, which is one minute. onTick calls stopAndResetRecording,
		// and that call cancels this same timer, so each start gets at most one timeout prompt,
		// which offers to send the kept file or dismiss.
		timeoutTimer = new PeriodicHandler(60000) {
			@Override
			protected void onTick() {
				// 停止录音和修改相关按钮状态
				final String pVoicePath = stopAndResetRecording(false);
				// 弹出确认框
				new AlertDialogs.AlertDialogBuilder(activity)
						.setTitle(R.string.general_prompt)
						.setMessage(activity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
						.setPositiveButton(activity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 关闭PopupWindow
								dismissPopup();
								// 发送
								uploadVoice(pVoicePath);
							}
						}).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 取消发送，关闭PopupWindow
								dismissPopup();
								// 完成录制
								finishRecording(false);
							}
						}).show();
			}
		};
	}

	/**
	 * 停止录音，但不修改相关按钮状态。
	 *
	 * @param deleteLastVoice 是否删除最后录制成功的语音文件
	 */
	private String stopRecording(boolean deleteLastVoice) {
		// The counter is bumped before anything else. For example, onPreExecute captures 1 and the
		// user cancels before the background start returns, which makes it 2; onPostExecute then
		// sees 1 != 2 and deletes the late recording.
		recordingSession++;
		cancelTimeoutTimer();

		// 如果处于录音状态，则退出之
		if(recorder.isRecording()){
			try {
				String pVoicePath = recorder.stop();
				// If deletion throws, the error is only logged and the path is still returned.
				if (deleteLastVoice){
					try {
						// 同时删除本地的最后一段录音
						AudioFiles.deleteFile(pVoicePath);
					} catch (Exception ex) {
						Log.e(LOG_TAG, ex.getMessage(), ex);
					}
				}
				return pVoicePath;
			} catch (Exception e) {
				Log.e(LOG_TAG, "停止录音时出错了：" + e.getMessage(), e);
			}
		}
		// Null is returned when nothing was recording or when stop threw.
		return null;
	}

	/**
	 * 取消超时定时器。
	 */
	private void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			// The field is nulled after stopping, so repeated cancels do nothing.
			timeoutTimer.stop();
			timeoutTimer = null;
		}
	}

	/**
	 * 初始化语音录制对象。
	 */
	protected void initRecorder() {
		// The callbacks write to durationView and volumeView, which initViews assigns right after
		// this in the constructor.
		recorder = new VoiceRecorder(activity) {
			@Override
			protected void onDurationChanged(long duration) {
				VoiceRecordPanel.showDuration(VoiceRecordPanel.timeFormat, durationView, duration);
			}

			@Override
			protected void onAmplitudeChanged(double amplitudeRate) {
				VoiceRecordPanel.setVolumeLevel(volumeView, amplitudeRate);
			}
		};
	}

	/**
	 * 初始化页面控件。
	 */
	protected void initViews() {
		recordingLayout = (ViewGroup) findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.chatting_list_view_voice_recording_light_rotate);
		sendView = findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);

		volumeView = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		lightEffectView = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		durationView = (TextView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		cancelButton = (Button) findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
	}

	/**
	 * 事件绑定。
	 */
	protected void bindListeners() {
		/*增加发送按钮的功能按钮*/
		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The work is delegated to the public onSendClicked, so a subclass can trigger the
				// same stop, dismiss and upload sequence.
				onSendClicked();
			}
		});

		/*取消按钮，取消录音*/
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishRecording(true);
			}
		});
	}

	/**
	 * 发送语音点击事件。
	 */
	public void onSendClicked() {
		// 停止录音和修改相关按钮状态
		final String pVoicePath = stopAndResetRecording(false);
		// 关闭PopupWindow
		dismissPopup();
		// 发送
		uploadVoice(pVoicePath);
	}

	/**
	 * 找到一个控件对象。
	 *
	 * @param id 控件ID
	 */
	protected abstract View findViewById(int id);

	/**
	 * 开始语音录制。
	 */
	public void startRecording() {
		new AsyncTask() {
			private int session;

			@Override
			protected Boolean doInBackground(Object... o) {
				// The temp_ prefix matches the prefix the constructor passes to
				// cleanTempFilesAsync. The millisecond timestamp keeps each file name distinct.
				try {
					// 确定目标文件
					String pVoicePath = PVoiceFiles.getPVoiceDirWithSlash(activity) + VoiceFileUtils.buildM4aFileName("temp_" + String.valueOf(System.currentTimeMillis()));

					// 开始录音（一直录，直到调用其stop()）
					recorder.start(pVoicePath);

					// True only means that recorder.start returned without throwing.
					return true;
				} catch (Exception e) {
					Log.e(LOG_TAG, "开启录音时出错了：" + e.getMessage(), e);
					return false;
				}
			}

			@Override
			protected void onPreExecute() {
				// 如果之前录过可能还没删，这里确保退出之
				stopRecording(false);
				// The session is captured after the stop above, because that stop has already
				// bumped the counter.
				session = recordingSession;

				// 录音器初始化
				recorder.prepare();
				VoiceRecordPanel.showDuration(VoiceRecordPanel.timeFormat, durationView, recorder.getDuration());

				// 启动动画更新“录音界面”
				setRecordingUiVisible(true);

				// 播放提示音
				SoundPlayer.playVoiceRecordingSound(activity);

				// 1分钟后自动停止讲话
				startTimeoutTimer();
			}

			@Override
			protected void onPostExecute(Object o) {
				// A mismatch means send, cancel, the timeout or another startRecording ran
				// stopRecording while the recorder was still starting.
				if (session != recordingSession) {
					// 启动完成前录音已被停止，不再保留这次录音
					stopRecording(true);
					return;
				}
				onStartResult((Boolean) o);
			}

			protected void onStartResult(Boolean started) {
				// A true result leaves the recording UI and timer as onPreExecute set them; only
				// false tears them down and shows the failure dialog.
				if(started != null) {
					if (!started) {
						cancelTimeoutTimer();
						// end动画
						setRecordingUiVisible(false);

						// 提醒用户启动录音失败
						new AlertDialogs.AlertDialogBuilder(activity)
								.setTitle(R.string.general_prompt)
								.setMessage(activity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
								.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 停止录音和修改相关按钮状态
										stopAndResetRecording(true);
										// 关闭PopupWindow
										dismissPopup();
									}
								})
								.show();
					}
				}
			}
		}.execute();
	}

	/**
	 * 终止录音，同时更新相关按钮状态。
	 *
	 * @param deleteLastVoice 是否删除最后录制成功的语音文件
	 */
	public String stopAndResetRecording(boolean deleteLastVoice) {
		// The recorder is stopped before the UI is hidden and the shown duration is reset to 0;
		// the path, or null, goes back to the caller.
		String filePath = stopRecording(deleteLastVoice);
		setRecordingUiVisible(false);
		VoiceRecordPanel.showDuration(VoiceRecordPanel.timeFormat, durationView, 0);

		return filePath;
	}

	/**
	 * 构造方法。
	 *
	 * @param activity Activity对象
	 */
	public ProfileVoiceRecorder(Activity activity) {
		this.activity = activity;

		// initViews calls the abstract findViewById while this constructor is still running,
		// before any subclass field initializers have run.
		initRecorder();
		initViews();
		bindListeners();

		// The same temp_ prefix is used for the files that startRecording creates; 3600000 is one
		// hour in milliseconds.
		VoiceRecordPanel.cleanTempFilesAsync(activity, 3600000L, "temp_");
	}
}
