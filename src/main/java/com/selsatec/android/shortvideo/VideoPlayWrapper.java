/*
 * Plays a local video file with MediaPlayer on a SurfaceView and keeps a seek bar, two time labels
 * and a continue-play icon in step with it. Taps on the surface or the icon move through three
 * states: NONE starts playback, PLAYING pauses and PAUSED resumes. play resets or recreates the
 * player, loads the file asynchronously and wires the prepared, completion and error callbacks,
 * and stops and failures end in onPlaybackStopped. While a video plays, a Handler reruns the
 * progress task every 500 ms. Destroying the surface releases the player, and the next play builds
 * a new one.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.io.File;

import app.common.AppUtils;

public abstract class VideoPlayWrapper {
	private final static String TAG = "VideoPlayWrapper";
	
	private Activity activity = null;
	
	/** 指示当前视频播放状态 */
	enum PlayStatus {
		/** 指示：初始化时、播放结束以及因各种原因被迫停止播放时视频的播放状态 */
		NONE,
		/** 指示：某视频正在播放中的视频播放状态 */
		PLAYING,
		/** 指示：某视频播放被暂停时的视频播放状态 */
		PAUSED
	};
	//////////////////////////////////////////////////////////////
	// 以下为界面中VIEW的引用变量定义
	//////////////////////////////////////////////////////////////
	/** 视频播放器控制器 */
	private MediaPlayer mediaPlayer;
	/** 视频当前播放进度控件 */
	private SeekBar seekBar;
	/** 视频显示区域 */
	private SurfaceView surfaceView;
	/** 视频当前播放时间显示控件 */
	private TextView currentTimeText;
	/** 视频长度显示控件 */
	private TextView durationText;
	/** 继续播放小图标控件 */
	private ImageView continuePlayImage;
	
	//////////////////////////////////////////////////////////////
	// 以下为工作时所需变量定义
	//////////////////////////////////////////////////////////////
	private String videoFilePath = null;
	/**
	 * Created in initViews on the thread that runs the constructor, so the progress task runs on
	 * that thread's looper.
	 */
	private Handler handler = null;
	private Runnable progressUpdater = null;
	private boolean progressPosted = false;
	/** 当前视频播放状态 */
	private PlayStatus playStatus = PlayStatus.NONE;

	private OnSeekBarChangeListener seekBarListener;
	
	/**
	 * Only destruction acts: it releases the player and sets mediaPlayer to null, so the next play
	 * call must build a fresh instance.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 大小被改变【2】.");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被创建【1】.");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被销毁【3】!");
			release();
		}
	};
	
	/**
	 * 视频尺寸变化时，按当前屏幕方向将视频等比缩放到surfaceView可用区域内，
	 * 并据此重新设置surfaceView的宽高。
	 */
	private OnVideoSizeChangedListener createVideoSizeListener() {
		return new OnVideoSizeChangedListener() { 
			@Override
			public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                resizeSurface();
			}
			
			public void resizeSurface() {
				try {
	                int videoWidth = mediaPlayer.getVideoWidth();
	                int videoHeight = mediaPlayer.getVideoHeight();
	                int surfaceWidth = surfaceView.getWidth();
	                int surfaceHeight = surfaceView.getHeight();
					
	                float max;
	                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	                    //Portrait(竖屏)
	                    max = Math.max((float) videoWidth / (float) surfaceWidth,(float) videoHeight / (float) surfaceHeight);
	                } else {
	                    //Landscape（横屏）
	                    max = Math.max((float) videoWidth / (float) surfaceWidth, (float) videoHeight / (float) surfaceHeight);
	                }
	                // Dividing both sides by the larger ratio fits the video inside the surface
	                // and keeps its aspect ratio. Example: a 640×480 video on a 320×480 surface
	                // gives ratios 2.0 and 1.0, so max is 2.0 and the surface is set to 320×240.
	                videoWidth = (int) Math.ceil((float) videoWidth / max);
	                videoHeight = (int) Math.ceil((float) videoHeight / max);
	                Log.d(TAG, "【播放短视频时自动计算视频显示大小】 [videoWidth=" + videoWidth + ", videoHeight=" + videoHeight+ "]"
	                		+ ", [surfaceWidth=" + surfaceWidth + ", surfaceHeight=" + surfaceHeight + "]"
	                		+ ", max=" + max
	                		+ ", 计算结果=> [videoWidth=" + videoWidth + ", videoHeight=" + videoHeight + "]");
	                ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
	                lp.width = videoWidth;
	                lp.height = videoHeight;
	                surfaceView.setLayoutParams(lp);
				} catch (Exception e) {
					Log.w(TAG, "【播放短视频时自动计算视频显示大小】发生了异常：" + e.getMessage(), e);
				}
			}
		};
	}
	
	private void bindClickListeners() {
		// One listener serves both views, so a tap on the picture or on the continue icon toggles
		// playback the same way.
		OnClickListener lis = (v)->{onSurfaceClick(v);};
		surfaceView.setOnClickListener(lis);
		continuePlayImage.setOnClickListener(lis);
	}
	
	/**
	 * 初始化所有界面中需要引用到的view对象
	 */
	private void initViews() {
		//////////////////////////////////////////////////////////
		// 视频相关控件初始化
		//////////////////////////////////////////////////////////
		mediaPlayer = new MediaPlayer();
		seekBar = (SeekBar) activity.findViewById(R.id.common_short_video_player_ac_progressView);
		surfaceView = (SurfaceView) activity.findViewById(R.id.common_short_video_player_ac_videoView);
		currentTimeText = (TextView) activity.findViewById(R.id.common_short_video_player_ac_currentPlayTimeView);
		durationText = (TextView) activity.findViewById(R.id.common_short_video_player_ac_videoDurationView);
		continuePlayImage = (ImageView) activity.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
		
		surfaceView.getHolder().addCallback(surfaceCallback);
		surfaceView.getHolder().setKeepScreenOn(true);
		
		//视频尺寸变化侦听器
		mediaPlayer.setOnVideoSizeChangedListener(createVideoSizeListener());
	
		//定义播放进度条的进度变化事件侦听
		seekBarListener = new OnSeekBarChangeListener() { 
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is in milliseconds because the seek bar max is set to the duration, and
				// it is divided by 1000 for the seconds label. Only user drags update the label
				// here, because updateProgress sets it during playback.
				if (fromUser && mediaPlayer != null) {
					currentTimeText.setText(AppUtils.formatDuration(progress / 1000));
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {  
				// Stops the periodic updates so they cannot move the thumb while the user is
				// dragging it.
				stopProgressUpdates();
			} 
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek takes place only while the video is playing. When playback is paused or
				// stopped, the thumb moves but the playback position stays where it was.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					int msec = seekBar.getProgress();
					mediaPlayer.seekTo(msec);
					startProgressUpdates();
				}
			} 
		};
		if (seekBar != null)
			seekBar.setOnSeekBarChangeListener(seekBarListener);
		
		//============================================================================================
		// 【播放进度相关控件】显示
		//============================================================================================
		//定义播放进度更新handler
		handler = new Handler();
		
		//定时刷新播放进度的任务
		progressUpdater = ()->{updateProgress();};
	}
	
	private void onSurfaceClick(View v) {
		Log.d(TAG, "【视频播放器】正在点击surfaceView，当前playStatus=" + playStatus);
		
		switch (playStatus) {
		case NONE:
			// With no path stored yet, a tap in NONE only logs a message.
			if (videoFilePath != null)
				play(videoFilePath);
			else
				Log.d(TAG, "【视频播放器】正在点击surfaceView，且playStatus=NONE，但videoFilePath==null，无法播放视频！");
			break;
		case PAUSED:
			resume();
			break;
		case PLAYING:
			pause();
			break;
		default:
			break;
		}

	}
	
	/**
	 * 更新播放进度条
	 */
	private void updateProgress() {
		// Does nothing unless the player exists and is playing, so after a pause or a stop the
		// next scheduled run ends the loop without posting again.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			int currentPos = mediaPlayer.getCurrentPosition();
			currentTimeText.setText(AppUtils.formatDuration(currentPos / 1000));
			seekBar.setProgress(currentPos);
			if (progressPosted == false) {
				progressPosted = false;
				// Schedules the next update in 500 ms, which keeps the label and the thumb
				// refreshing twice a second.
				handler.postDelayed(progressUpdater, 500);
			}
		}
	}
	
	/**
	 * 更新（继续播放）按钮样式
	 */
	private void updateContinueButton() {
		switch (playStatus) {
		case PLAYING:
			continuePlayImage.setVisibility(View.GONE);
			break;
		// PAUSED and NONE both show the continue icon, so the user can tap to resume or to start
		// again.
		case PAUSED:
		case NONE:
			continuePlayImage.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 暂停正在播放的视频并更新UI界面展示效果
	 */
	public void pause() {
		// Changes state only when the player reports that it is playing, so a call made while
		// stopped leaves the status untouched.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playStatus = PlayStatus.PAUSED;
			stopProgressUpdates();
			updateContinueButton();
			Log.d(TAG, "【视频播放器】播放已被暂停。");
		}
	}
		
	/**
	 * 播放指定视频
	 * 
	 * @param videoFilePath 要播放的视频文件路径
	 */
	public void play(String videoFilePath) {
        // Stored before any checks, so a later tap in NONE, or a later resume, retries the same
        // path even when this attempt fails.
        this.videoFilePath = videoFilePath;
		
        try {
            //检查本地视频是否存在
            final File file = new File(this.videoFilePath);
            if (!file.exists()) {
            	Log.w(TAG, "【视频播放器】视频文件" + this.videoFilePath + "不存在!");
                // The thrown exception lands in the outer catch, which ends the attempt with
                // onPlaybackStopped(true).
                throw new Exception("【视频播放器】[play]视频文件不存在，本次播放不能继续！(file=" + file.getAbsolutePath() + ")");
            }
            /////////////////////////////////////////////////////////////////////////////////
            //开始播放视频文件逻辑
            /////////////////////////////////////////////////////////////////////////////////
            if (mediaPlayer == null) {
            	Log.w(TAG, "【视频播放器】[play]mediaPlayer居然=null，它不是在initViews里就实化好了吗？");
                // A new instance has no listeners, so the size listener is attached again. This
                // branch runs after release, for example after the surface was destroyed.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnVideoSizeChangedListener(createVideoSizeListener());
            }
            else {
            	// reset returns a player that is being reused to its idle state, which MediaPlayer
            	// requires before setDataSource can be called again.
            	mediaPlayer.reset();
			}
            //设置默认值
            seekBar.setProgress(0);
            //声音用哪种方式输出
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			//设置视频文件地址
			mediaPlayer.setDataSource(file.getAbsolutePath());
			Log.i(TAG, "【视频播放器】[play]mediaPlayer开始装载视频文件\"" + file.getAbsolutePath() + "\"");
			// Preparation runs in the background, and playback starts only from onPrepared below.
			mediaPlayer.prepareAsync();
			//初始化结束后自动启动播放
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\""+ file.getAbsolutePath() + "\" 完成.");
						mediaPlayer.setDisplay(surfaceView.getHolder());
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\""+ file.getAbsolutePath() + "\" 马上开始播放(起始位置0ms)...");
						mediaPlayer.start();
						playStatus = PlayStatus.PLAYING;
						updateContinueButton();
						mediaPlayer.seekTo(0);
						// The seek bar max is the duration in milliseconds, so the values from
						// getCurrentPosition can be passed to setProgress unchanged.
						seekBar.setMax(mediaPlayer.getDuration());
						Log.i(TAG, "【视频播放器】>>>>>>>>>>> mediaPlayer.getDuration()=" + mediaPlayer.getDuration());
						// A duration of 0 or less is treated as unplayable: the player is stopped
						// and the stop is reported as an error before the duration label and the
						// progress loop are set up.
						if (mediaPlayer.getDuration() <= 0) {
                            Log.e(TAG, "【视频播放器】[play_onPrepared]本次竟然mediaPlayer.getDuration()=" + mediaPlayer.getDuration() 
                                 + "！赶紧调用delayToPlayForErrorEtc()，不然视频就不往下播放了！");
                            //发现有视频文件无法播放时，就主动停止播放
                            mediaPlayer.stop();
                            onPlaybackStopped(true);
                            return;
						}
						durationText.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
						startProgressUpdates();
					}
					catch (Exception e) {
						Log.e(TAG, "【视频播放器】[play_onPrepared]出错了，", e);
						//发生任何错误时，立即停止播放
						onPlaybackStopped(true);
					}
				}
			});
			//播放完成调用
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						Log.i(TAG, "【视频播放器】[play_onCompletion]视频文件\"" + file.getAbsolutePath() + "\" 播放完毕.");
						if(mediaPlayer != null)
							mediaPlayer.stop();
						//播放完毕，停止
						onPlaybackStopped(false);
					}
					catch (Exception e) {
						Log.e(TAG, "【视频播放器】[play_onCompletion]出错了，", e);
						//发生任何错误时，立即停止播放
						onPlaybackStopped(true);
					}
				}
			});
			//播放时意外
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(TAG, "【视频播放器】[play_onError]onError中的回调：播放出错，马上自动重播，what=" + what + ",extra=" + extra);
					//发生任何错误时，立即停止播放
					onPlaybackStopped(true);
					
					// Returning false tells MediaPlayer that the error was not handled, and
					// MediaPlayer then also calls the completion listener.
					return false;
				}
			});
        }
        catch(Exception e) {
        	Log.e(TAG, "【视频播放器】[play]播放视频广告时发生了未知错误，" + e.getMessage(), e);
			//发生任何错误时，立即停止播放
			onPlaybackStopped(true);
        }
	}
	

	/**
	 * 播放结束回调，用于在播放结束或出现错误时进行善后处理
	 * 
	 * @param isError
	 *            用于指示本次播放是否因出错而结束
	 */
	protected void onPlaybackStopped(boolean isError) {
		// Resets the status to NONE, stops the progress loop and shows the continue icon. After a
		// normal finish the seek bar is filled to its max so it does not stop short of the end.
		// The method is protected, so a subclass can react when playback ends.
		Log.d(TAG, "播放完成，到这里来了吗？？？withError=" + isError);
		//播放结束（或出错），重置播放状态
		this.playStatus = PlayStatus.NONE;
		stopProgressUpdates();
		updateContinueButton();
		
		if (!isError)
			seekBar.setProgress(seekBar.getMax());
	}

	/** 
	 * 播放状态恢复 
	 *  */
	public void resume() {
		// From any state other than PAUSED this starts again from the beginning through play. If
		// the path is null, new File throws, and play's catch reports the stop as an error.
		if (playStatus == PlayStatus.PAUSED) {
			mediaPlayer.start();
			playStatus = PlayStatus.PLAYING;
			startProgressUpdates();
			Log.d(TAG, "【视频播放器】播放已被恢复。。");
		}
		else {
			play(videoFilePath);
			Log.d(TAG, "【视频播放器】播放已重新开始。。。");
		}
		updateContinueButton();
	}
	
	/** 
	 * 开启播放进度条刷新机制 
	 * */
	public void startProgressUpdates() {
		// Clearing first keeps at most one pending progress task, and the delay of 0 runs the
		// first update on the next pass of the looper.
		stopProgressUpdates();
		handler.postDelayed(progressUpdater, 0);
	}
	
	/** 
	 * 释放视频播放器占用的资源 
	 *  */
	public void release() {
		// The updates stop before the player is released, so no pending task runs against it.
		// Setting mediaPlayer to null makes the null checks elsewhere skip it and makes play build
		// a new one.
		stopProgressUpdates();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		playStatus = PlayStatus.NONE;
		updateContinueButton();
	}
	
	/** 
	 * 停止播放进度条刷新机制 
	 * */
	public void stopProgressUpdates() {
		handler.removeCallbacks(progressUpdater);
		progressPosted = false;
    }
	
	/** 
	 * 构造视频播放器对象
	 *  */
	public VideoPlayWrapper(Activity activity) {
		this.activity = activity;
		
		// initViews has to run first, because bindClickListeners attaches listeners to the views
		// it looks up.
		initViews();
		bindClickListeners();
	}
	
	
}
