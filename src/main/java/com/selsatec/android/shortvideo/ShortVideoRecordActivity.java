/*
 * Camera screen that records a video of at most 60 seconds or, in the capture mode set by the
 * launching Intent, also takes a photo, and returns the file to the caller as an activity result.
 * The surface callback opens the camera once the preview surface exists and releases it when the
 * surface goes away. The accelerometer listener tracks how the phone is held, which sets the
 * preview layout, the video size and the rotation saved with the photo or video. Starting a
 * recording unlocks the camera for a new MediaRecorder; finishRecording goes through
 * cancelRecording to stop the recorder and relock and release the camera, then sets a result
 * Intent carrying mediaType and path, plus duration and reachedMaxRecordTime for video. The
 * overridden finish asks for confirmation while recording, so the code's own exits call
 * super.finish directly.
 */
package com.selsatec.android.shortvideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import app.qrcode.StatusBarUtils;

import app.util.AudioFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 短视频录制及拍照界面。
 */
public class ShortVideoRecordActivity extends BaseActivity {
    /** 日志TAG. */
    private final static String TAG = ShortVideoRecordActivity.class.getSimpleName();

    // 是否是朋友圈拍摄模式
    private boolean momentsCaptureMode = false;


    private SurfaceView previewSurfaceView;
    private SurfaceHolder surfaceHolder;

    private Camera camera;
    /**
     * Non-null only from prepareRecorder until releaseRecorder or a failure branch sets it back to
     * null; a new instance is built for every recording.
     */
    private MediaRecorder mediaRecorder;

    private ImageView recordControlView;
    private Chronometer recordTimer;
    private TextView maxTimeText;

    // 调用者传进来的、视频或图片的保存目录
    private String saveDir = null;
    // 保存录制的视频文件完整路径
    private String outputPath;

    private ImageView recordAnimView;

    // “关闭”按钮
    private Button closeButton;

    // 是否是“按住录制”
    private boolean holdRecordStarted = false;
    // 按下后开始“按住录制”前的延迟时长
    private final static long HOLD_RECORD_START_DELAY_MILLIS = 450;

    /**
     * Set just before camera.takePicture and cleared in onPictureTaken or in takePhoto's failure
     * branch. While set, a second tap is ignored and startRecordingOnHold will not start a video.
     */
    private boolean takingPicture = false;

    /**
     * Runs the delayed hold-start and delayed-stop runnables. Because
     * removeCallbacksAndMessages(null) clears everything posted here, a finger lift or a destroyed
     * surface drops both kinds at once.
     */
    private final Handler handler = new Handler();

    /** 当前是否处于录制状态 */
    private boolean recording = false;

    /** 录制的开始时间，单位毫秒 */
    private long recordStartTime = 0;

    /** 方向传感器，取得当前拍摄方向，以便拍摄成功后为照片或视频文件保存正确的方向值。 */
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    /**
     * Holding direction in degrees; the listener only ever stores 0, 90, 180 or 270, and it stays
     * 0 until the first accelerometer reading.
     */
    private int orientation = 0;

    /** 根据加速度传感器的数值计算当前拍摄方向. */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Whichever of the x and y axes carries more gravity decides the direction. Example:
            // upright portrait gives y near +9.8 and x near 0, so 0; tilting onto the side where x
            // is near +9.8 gives 90; upside down gives 180.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] values = event.values;
                float x = values[0];
                float y = values[1];
                if (Math.abs(x) > Math.abs(y)) {
                    orientation = x > 0 ? 90 : 270;
                } else {
                    orientation = y > 0 ? 0 : 180;
                }
            }
        }
    };

    /** 错误监听. */
    private MediaRecorder.OnErrorListener errorListener = (MediaRecorder mediaRecorder, int what, int extra)-> {
        // The recorder passed in is the one that reported the error. It is reset to its idle state
        // while recording stays true, so a later stop in releaseRecorder would throw and send
        // cancelRecording into its failure branch, which deletes the file.
        resetRecorderOnError(mediaRecorder, what, extra);
    };

    /** 信息监听，主要是用于监听录制是否达到最大录制时长。. */
    private MediaRecorder.OnInfoListener infoListener = (MediaRecorder mr, int what, int extra)->{
        // Passes every info event on; onRecorderInfo acts only on the max-duration code, which is
        // set to 60000 ms in prepareRecorder.
        onRecorderInfo(mr, what, extra);
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        /**
         * Surface尺寸改变事件
         *
         * @param holder SurfaceHolder
         * @param format 图像格式
         * @param width  surface宽度
         * @param height surface高度
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceHolder.getSurface();
        }

        /**
         * Surface被创建事件
         *
         * @param holder SurfaceHolder
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The camera is opened only after the surface exists, because openCamera hands
            // surfaceHolder to setPreviewDisplay before it starts the preview.
            openCamera();
        }

        /**
         * surface被销毁事件
         *
         * @param holder SurfaceHolder
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Leaving the screen while recording cancels it, so the recorder lets go of the
            // camera and the microphone before the camera is released. A pending hold start or
            // delayed stop is dropped with it.
            handler.removeCallbacksAndMessages(null);
            // Passing true deletes the partial file. Releasing the camera afterwards is harmless
            // if cancelRecording already released it, because releaseCamera checks for null.
            cancelRecording(true);
            releaseCamera();
        }
    };

    /**
     * Activity视图相关初始化（包括UI元素）。
     */
    private void initView() {
        previewSurfaceView = findViewById(R.id.common_short_video_record_ac_record_surfaceView);
        recordControlView = findViewById(R.id.common_short_video_record_ac_record_control);
        recordTimer = findViewById(R.id.common_short_video_record_ac_record_time);
        maxTimeText = findViewById(R.id.common_short_video_record_ac_record_maxtime);
        recordAnimView = findViewById(R.id.common_short_video_record_ac_record_anim);

        closeButton = findViewById(R.id.common_short_video_record_ac_record_closeBtn);

        if (momentsCaptureMode) {
            maxTimeText.setText(getString(R.string.moments_capture_hint));
        } else {
            // The 60 shown here matches the 60000 ms limit given to setMaxDuration and the
            // duration reported in onRecorderInfo.
            maxTimeText.setText(getString(R.string.short_video_max_time_hint, String.valueOf(60)));
        }

        surfaceHolder = previewSurfaceView.getHolder();
        //SURFACE_TYPE_PUSH_BUFFERS表明该Surface不包含原生数据，Surface用到的数据由其他对象提供
        //在Camera图像预览中就使用该类型的Surface,有Camera负责提供给预览Surface数据,这样图像预览会比较流畅
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setFixedSize(320, 280);
        surfaceHolder.setKeepScreenOn(true);
        // Adding the callback is what starts the camera, through surfaceCreated; nothing else in
        // onCreate opens it.
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * 返回或退出本界面。
     */
    @Override
    public void finish() {
        // Only an active recording triggers the dialog. Confirming goes to onExitConfirmed, which
        // discards the video; cancelling keeps recording.
        if (recording) {
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage("视频正在录制中，点击\"确认\"将取消本次录制并退出当前界面。")
                    .setPositiveButton(getResources().getString(R.string.general_ok), this::onExitConfirmed)
                    .setNegativeButton(getResources().getString(R.string.general_cancel), null)
                    .show();
        } else {
            // Every other exit path in the class calls super.finish itself so that it skips this
            // confirmation.
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        saveDir = getIntent().getStringExtra("__saveDir__");
        momentsCaptureMode = getIntent().getBooleanExtra("__momentsCaptureMode__", false);

        setContentView(R.layout.common_short_video_record_activity);
        StatusBarUtils.setupToolbar(this, findViewById(R.id.toolbar), 0.0F);

        // A missing directory does not stop setup. The view and listeners are still built, and the
        // dialog's OK button closes the screen without setting a result.
        if (saveDir == null) {
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage(getResources().getString(R.string.short_video_dir_not_prepared))
                    .setPositiveButton(getResources().getString(R.string.general_ok), this::onDirMissingConfirmed)
                    .show();
        }

        initView();
        bindListeners();

        // Registered here and unregistered in onDestroy, so orientation is updated for the whole
        // life of the screen.
        registerSensor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Discards any unfinished recording and deletes its file. It does nothing when not
        // recording.
        cancelRecording(true);

        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    private void releaseRecorder() {
        // The error listener is removed first so that a failing stop below does not also trigger
        // resetRecorderOnError. MediaRecorder.stop throws a RuntimeException when no valid data
        // has been recorded yet; callers rely on cancelRecording's catch block to handle that.
        mediaRecorder.setOnErrorListener(null);
        mediaRecorder.setPreviewDisplay(null);
        mediaRecorder.stop();
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
    }

    // 关闭按钮
    private void onCloseClick(View v) {
        finish();
    }

    private void takePhoto() {
        // Ignored while a photo is in progress, while recording, or when no camera has been
        // opened.
        if(camera == null || takingPicture || recording) {
            return;
        }

        takingPicture = true;
        try {
            Camera.Parameters params = camera.getParameters();
            // Stores the rotation for the JPEG from the current holding direction; for example,
            // upright portrait (orientation 0) stores 90.
            params.setRotation(captureRotation());
            camera.setParameters(params);
            camera.takePicture(null, null, this::onPictureTaken);
        } catch (Exception e) {
            takingPicture = false;
            Toast.makeText(ShortVideoRecordActivity.this, R.string.moments_publish_media_pick_failed, Toast.LENGTH_SHORT).show();
            try {
                // A failed capture can leave the preview stopped, so it is restarted; any error
                // from that is ignored because the screen simply stays as it is.
                camera.startPreview();
            } catch (Exception ignored) {
            }
        }
    }

    private void configureCamera() {
        Camera.Parameters params = camera.getParameters();
        boolean landscape = isLandscape();
        // Portrait holding turns the preview 90 degrees so it appears upright; landscape holding
        // leaves it unrotated.
        if (!landscape) {
            params.set("orientation", "portrait");
            camera.setDisplayOrientation(90);
        } else {
            params.set("orientation", "landscape");
            camera.setDisplayOrientation(0);
        }

        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous video focus is used only when the camera reports it as supported; otherwise
        // the default focus mode stays.
        if (focusModes.contains("continuous-video")) {
            params.setFocusMode("continuous-video");
        }
        // 设置为true，帮助快速开始录制
        params.setRecordingHint(true);

        enableVideoStabilization(params); // 视频录制的时开启稳定性

        camera.setParameters(params);
    }

    private boolean startMediaRecorder() {
        try {
            // The camera must be unlocked before MediaRecorder.setCamera can use it. Every step up
            // to start must succeed for this to return true.
            camera.unlock();
            prepareRecorder();
            mediaRecorder.prepare();
            mediaRecorder.start();
            return true;
        }catch (Exception e){
            Log.w(TAG, e);
            // On failure the half-built recorder is freed and the camera is relocked, so the app
            // holds the camera again and the preview keeps working.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            try {
                camera.lock();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    private void updateRecordUi() {
        // Only called after the recording flag has changed, so it sets the timer, button image and
        // animation to match that flag.
        if (recording) {
            // 开始录像
            recordTimer.setBase(SystemClock.elapsedRealtime());
            recordTimer.start();
            recordControlView.setImageResource(R.drawable.common_short_video_recordvideo_stop);
            if (!momentsCaptureMode) {
                // In the default tap mode the button is disabled for one second after starting, so
                // a quick second tap cannot stop a recording that has just begun.
                recordControlView.setEnabled(false);
            }

            recordAnimView.setImageResource(R.drawable.common_short_video_recording_animation);
            AnimationDrawable recordAnimDrawable = (AnimationDrawable) recordAnimView.getDrawable();
            recordAnimDrawable.start();

            // 1秒后重新启用录制按钮
            if (!momentsCaptureMode) {
                // This uses a new Handler, not the field, so removeCallbacksAndMessages on the
                // field handler does not cancel it.
                new Handler().postDelayed(this::enableRecordButton, 1000);
            }
        } else {
            // 停止录像

            recordTimer.stop();

            recordControlView.setImageResource(R.drawable.common_short_video_recordvideo_start);
            recordAnimView.setImageResource(R.drawable.common_short_video_recordvideo_start_amination_normal);
        }
    }

    /**
     * 初始化、准备视频录制。
     */
    private void prepareRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        // This requires the camera to be already unlocked by startMediaRecorder. Setting the
        // listeners before prepare means errors and the max-duration event during recording are
        // delivered.
        mediaRecorder.setCamera(camera);
        mediaRecorder.setOnErrorListener(errorListener);
        mediaRecorder.setOnInfoListener(infoListener);
        mediaRecorder.setMaxDuration(60000);

        // Recording draws into the same surface as the camera preview, so the preview stays
        // visible while recording.
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

        // ***顺序注意：第一步、第二步 要在MediaRecorder.setOutputFormat之前.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 第一步：声音
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // 第二步：视频源

        // The encoders, bit rates, frame rate, video size and output file set below are only
        // accepted after the output format, and all of them must be set before prepare.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT); // 第三步：输出格式
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // 第四步：声音格式
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // 第五步：视频格式

        // 优先采用480P质量录制，不支持时使用最低质量
        CamcorderProfile profile;
        try {
            // The 480P profile supplies the frame size and frame rate. If asking for it throws,
            // the lowest-quality profile is used instead.
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } catch (Exception e) {
            Log.w(TAG, "【视频录制】此手机不支持QUALITY_480P录制，为保兼容性将使用最低质量进行录制。", e);
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }

        Log.i(TAG, "【视频录制】预定义录制参数中，mProfile.videoFrameWidth=" + profile.videoFrameWidth + ", mProfile.videoFrameHeight=" + profile.videoFrameHeight);

        mediaRecorder.setAudioEncodingBitRate(44100);

        // The profile only chooses between two fixed rates. For example, a profile rate of
        // 2,500,000 gives 2,097,152 bits per second, while 1,200,000 or 500,000 gives 1,048,576.
        if (profile.videoBitRate > 2 * 1024 * 1024) {
            mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
        } else {
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
        }

        mediaRecorder.setVideoFrameRate(profile.videoFrameRate);

        // 适配横屏和竖屏
        int videoWidth;
        int videoHeight;
        if (isLandscape()) {
            videoHeight = profile.videoFrameHeight;
            videoWidth = profile.videoFrameWidth;

            // The frame size is swapped when height is larger, so a landscape recording is always
            // wider than tall. For example, 480 by 720 becomes 720 by 480.
            if (videoHeight > videoWidth) {
                // 交换，保证视频录制横屏
                int v = videoHeight;
                videoHeight = videoWidth;
                videoWidth = v;
            }

            // In both branches the rotation comes from captureRotation; for example, orientation
            // 90 gives hint 0 and orientation 270 gives hint 180.
            mediaRecorder.setOrientationHint(captureRotation());
        } else {
            videoHeight = profile.videoFrameHeight;
            videoWidth = profile.videoFrameWidth;
            // Portrait frames keep the profile size, and the player is told to rotate them to
            // match the holding direction.
            mediaRecorder.setOrientationHint(captureRotation());
        }
        mediaRecorder.setVideoSize(videoWidth, videoHeight);

        // Uses the path startRecording set just before this call, so outputPath must be assigned
        // first.
        mediaRecorder.setOutputFile(outputPath);
    }

    private boolean isLandscape() {
        // The accelerometer direction decides first: 90 or 270 means landscape, 0 or 180 means
        // portrait.
        switch (orientation) {
            case 0:
            case 180:
                return false;

            case 90:
            case 270:
                return true;
        }

        // Otherwise it falls back to the display, counting the screen as landscape when it is
        // wider than tall or rotated 90 or 270 degrees, and finally to the resource configuration.
        WindowManager windowManager = getWindowManager();
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if(display != null){

                Point size = new Point();
                display.getSize(size);

                boolean landscape = size.x > size.y;
                int rotation = display.getRotation();

                return landscape || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
            }
        }

        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Rotation for the saved photo or video from the sensed holding direction. Upright portrait
     * gives 90, matching the preview.
     */
    private int captureRotation() {
        // Worked values: orientation 0 gives 450 % 360 = 90, 90 gives 0, 180 gives 270, and 270
        // gives 180.
        return (450 - orientation) % 360;
    }

    private void enableVideoStabilization(Camera.Parameters params) {
        // Stabilization is turned on only when the parameters report it as supported, so
        // setVideoStabilization is never called on a camera without it.
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(true);
        }
    }

    /**
     * 创建视频文件名。
     *
     * @return 视频文件名
     */
    private String createVideoFileName() {
        // The name has one-second resolution, so two recordings started in the same second get the
        // same name.
        return "shortvideo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                + ".mp4";
    }

    /**
     * 初始化照相机相关设置。
     */
    private void openCamera() {
        try {
            if (camera != null) {
                // Any camera already held is released first, because a second open would fail
                // while this activity still holds one.
                releaseCamera();
            }

            // 打开摄像头
            camera = Camera.open();
            // Camera.open returns null when there is no back-facing camera; the toast is the only
            // feedback, and camera stays null so takePhoto refuses to run.
            if (camera == null) {
                Toast.makeText(this, "未能获取到相机！", Toast.LENGTH_SHORT).show();
                return;
            }

            // 设置用于显示拍摄影像的Surface对象
            camera.setPreviewDisplay(surfaceHolder);
            configureCamera();

            camera.startPreview();
        } catch (Exception e) {
            // Any error during open or setup is only logged; the screen stays open without a
            // preview.
            Log.w(TAG, "【视频录制】Error initCamera: " + e.getMessage(), e);
        }
    }

    /**
     * 重新启用录制控制按钮。
     */
    private void enableRecordButton() {
        recordControlView.setEnabled(true);
    }

    /**
     * 释放相机相关对象。
     */
    private void releaseCamera(){
        if(camera != null){
            // The preview is stopped before release. Callers that set camera to null rely on this
            // method being the only place it is freed, apart from the null checks.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 绑定各view的监听器。
     */
    private void bindListeners() {
        // Capture mode uses touch handling for tap-to-photo and hold-to-record; the default mode
        // uses plain taps to start and stop video.
        if(momentsCaptureMode){
            bindTouchListeners();
            return;
        }

        recordControlView.setOnClickListener(this::onRecordControlClick);

        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void bindTouchListeners(){
        recordControlView.setOnTouchListener(this::onRecordTouch);

        // In capture mode the close button uses onCancelClick, which also goes through the
        // confirming finish.
        closeButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * 注册方向传感器，取得当前拍摄方向，以便拍摄成功后为照片或视频文件保存正确的方向值。
     *
     * <p>
     * 注：本方法调用后一定在onDestroy方法中进行反注册（即调用<code>sensorManager.unregisterListener(sensorListener)</code>方法）。
     * </p>
     */
    private void registerSensor() {
        try {
            // Any failure to get the service or the sensor just leaves orientation at 0, which
            // makes the app treat the phone as held upright in portrait.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if(sensorManager == null){
                return;
            }

            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if(accelerometerSensor == null){
                return;
            }

            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            // quiet
        }
    }

    /**
     * 退出当前界面的操作确认时触发的回调事件。
     */
    private void onExitConfirmed(DialogInterface dialog, int whichButton) {
        // Deletes the partial video before closing, and no result is set.
        cancelRecording(true);

        super.finish();
    }

    private void onRecordControlClick(View v) {
        // 图片录制或视频录制按钮
        if (v.getId() == R.id.common_short_video_record_ac_record_control) {
            // The first tap starts recording and the next one stops it; -1 tells finishRecording
            // to work out the duration itself.
            if (!recording) {
                // 开始录制
                startRecording();
            } else {
                // 停止录制
                finishRecording(false, -1);
            }
        }
    }

    private boolean onRecordTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            // The hold start is only scheduled here; a lift within 450 ms removes it, so a short
            // tap becomes a photo instead.
            case MotionEvent.ACTION_DOWN:
                holdRecordStarted = false;
                handler.postDelayed(this::startRecordingOnHold, HOLD_RECORD_START_DELAY_MILLIS);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clears a pending hold start and any earlier delayed stop before deciding what
                // this lift means.
                handler.removeCallbacksAndMessages(null);

                if (recording) {
                    // 已开始视频录制，则停止录制
                    long ts = System.currentTimeMillis() - recordStartTime;
                    // A recording shorter than one second is stopped later, at the one-second
                    // mark. For example, lifting after 300 ms schedules the stop 700 ms later,
                    // which keeps the recorder from being stopped before it has data.
                    if (ts < 1000) {
                        // 录制不足1秒时，延迟到满1秒再停止
                        handler.postDelayed(this::stopRecordingDelayed, 1000 - ts);
                    } else {
                        // 正常停止视频录制
                        finishRecording(false, -1);
                    }
                } else if (!holdRecordStarted && e.getAction() == MotionEvent.ACTION_UP) {
                    // 单击拍照
                    takePhoto();
                }
                break;
        }

        // Returning true consumes ACTION_DOWN, which is what makes the view receive the MOVE, UP
        // and CANCEL events that follow.
        return true;
    }

    private void stopRecordingDelayed() {
        finishRecording(false, -1);
    }

    private void startRecordingOnHold() {
        // Skipped if a photo is being taken or a recording is already running when the 450 ms
        // delay ends.
        if (!takingPicture && !recording) {
            holdRecordStarted = true;
            startRecording();
        }
    }

    private void onCancelClick(View v) {
        finish();
    }

    /** 视频发生错误时的处理逻辑. */
    private static void resetRecorderOnError(MediaRecorder mr, int what, int extra) {
        if (mr != null) {
            try {
                // Errors from reset are only logged, since the recorder may already be unusable.
                mr.reset();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /** 录制时长到达最大时将结果<code>Intent</code>返回给调用者. */
    private void onRecorderInfo(MediaRecorder mr, int what, int extra) {
        // 录制视频达到最大时长了
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.v(TAG, "【视频录制】到达了最大录制时长（60000ms）");
            // The duration is reported as exactly the 60000 ms limit rather than measured, and
            // reachedMaxRecordTime is set to true.
            finishRecording(true, 60000L);
        }
    }

    /** “保存目录缺失了”对话框确定时回调事件。 */
    private void onDirMissingConfirmed(DialogInterface dialog, int whichButton) {
        // Closes without setting a result, since photos and videos cannot be saved without a
        // directory.
        super.finish();
    }

    private void onPictureTaken(byte[] data, Camera camera) {
        // The takingPicture flag is cleared only after the save attempt, so no second capture can
        // start while the file is being written.
        String photoPath = savePhoto(data);
        takingPicture = false;
        if (photoPath == null) {
            Toast.makeText(ShortVideoRecordActivity.this, R.string.moments_publish_media_pick_failed, Toast.LENGTH_SHORT).show();
            try {
                // The preview stops after a capture, so it is restarted on failure to let the user
                // try again; on success the screen closes instead.
                camera.startPreview();
            } catch (Exception ignored) {
            }
            return;
        }

        // 图片拍摄完成后，返回拍摄的图片信息给调用方
        Intent resultData = new Intent();
        resultData.putExtra("mediaType", "image");
        resultData.putExtra("path", photoPath);
        ShortVideoRecordActivity.this.setResult(RESULT_OK, resultData);
        // Calls super.finish to skip the confirmation dialog; recording is always false here
        // because takePhoto refuses to run while recording.
        ShortVideoRecordActivity.super.finish();
    }

    /**
     * 保存拍摄的照片。
     *
     * @param data JPEG图片数据
     * 
     * @return 生成的图片文件保存路径，返回null表示保存照片失败
     */
    private String savePhoto(byte[] data) {
        // Empty or missing data, or no save directory, gives null, which onPictureTaken treats as
        // a failure.
        if (data == null || data.length == 0 || saveDir == null) {
            return null;
        }

        File f = new File(saveDir);
        if ((!f.exists()) && (!f.mkdirs())) {
            // 构建文件保存目录失败
            return null;
        }

        String suffix = ".jpg";

        // Names have one-second resolution; a second photo in the same second opens the same file,
        // which FileOutputStream truncates and rewrites.
        File file = new File(f, "photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + suffix);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
            fos.flush();
            // A file that exists but is empty counts as a failure, as does any exception while
            // writing.
            return file.exists() && file.length() > 0 ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 取消视频录制.
     *
     * @param delete 是否同时删除文件，为true时删除文件
     */
    public void cancelRecording(boolean delete) {
        // Does nothing when not recording, so it can be called from onDestroy and surfaceDestroyed
        // at any time.
        if(recording){
            Log.d(TAG, "【视频录制】当前正在录制中，cancelRecording时需先停止录制相关逻辑。。。");
            try {
                releaseRecorder();

                recordStartTime = 0;
                // Relocking hands the camera back from the recorder before it is released; after
                // this the screen has no camera until openCamera runs again.
                camera.lock();
                releaseCamera();

                recording = false;

                updateRecordUi();

                if (delete && outputPath != null) {
                    AudioFiles.deleteFile(outputPath);
                }
            } catch (Exception e) {
                Log.w(TAG, "【视频录制】cancelRecording时发生异常，原因：" + e.getMessage(), e);
                // The failure branch repeats each cleanup step with its own null check, so the
                // recorder and camera are freed even if releaseRecorder threw partway.
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                if (camera != null) {
                    try {
                        camera.lock();
                    } catch (Exception ignored) {
                    }
                    releaseCamera();
                }
                recordStartTime = 0;
                recording = false;
                updateRecordUi();
                // The output of a failed stop is unusable.
                if (outputPath != null) {
                    AudioFiles.deleteFile(outputPath);
                    outputPath = null;
                }
            }
        } else {
            Log.d(TAG, "【视频录制】当前未在录制中，cancelRecording时直接通出当前界面即可。");
        }
    }

    /**
     * 完成视频录制.
     */
    public void finishRecording(boolean reachedMaxRecordTime, long duration) {
        // A value of -1 means the duration is measured from recordStartTime; this must run before
        // cancelRecording, which resets recordStartTime to 0.
        if (duration == -1) {
            duration = System.currentTimeMillis() - recordStartTime;
        }
        // false keeps the file. If stopping failed, the path is cleared and the caller is told the
        // recording was cancelled.
        cancelRecording(false);
        // A null path here means cancelRecording's failure branch deleted the file, so the caller
        // receives RESULT_CANCELED.
        if (outputPath == null) {
            setResult(RESULT_CANCELED);
            super.finish();
            return;
        }
        Log.i(TAG, "【视频录制】视频录制完成(时长:" + duration + "ms)，保存路径是：" + outputPath);

        // 视频录制完成后，结束录制并返回拍摄的视频信息给调用方
        Intent data = new Intent();
        data.putExtra("mediaType", "video");
        data.putExtra("path", outputPath);
        data.putExtra("duration", duration);
        data.putExtra("reachedMaxRecordTime", reachedMaxRecordTime);
        setResult(RESULT_OK, data);

        super.finish();
    }

    /**
     * 开始视频录制.
     */
    public void startRecording() {
        // The name is appended directly to saveDir, so the file lands inside that directory only
        // when saveDir ends with a path separator.
        outputPath = saveDir + createVideoFileName();
        File f = new File(saveDir);
        if (!f.exists()) {
            // The result of mkdirs is not checked; if the directory still cannot be used, the
            // recorder fails in prepare and the error dialog below is shown.
            f.mkdirs();
        }

        // 初始化、准备视频录制
        if (!startMediaRecorder()) {
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage("视频录制启动时出错了，请稍后再试！")
                    .setPositiveButton(getResources().getString(R.string.general_ok), this::onStartFailedConfirmed)
                    .show();
            return;
        }

        // The flag and start time are set only after the recorder has actually started, so a
        // failed start leaves the screen not recording.
        recording = true;
        recordStartTime = System.currentTimeMillis();

        updateRecordUi();
    }

    /** 录制异常时的确定事件. */
    private void onStartFailedConfirmed(DialogInterface dialog, int whichButton) {
        // Closes without setting a result, because the failed start has already freed the recorder
        // and relocked the camera.
        super.finish();
    }
}
