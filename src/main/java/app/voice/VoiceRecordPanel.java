/*
 * Drives a voice recording panel. It starts a VoiceRecorder on a background thread into a temp_
 * M4A file and, while recording, shows a rotating light, a volume image and an mm:ss timer. On
 * stop it either sends the file through VoiceSender, deletes it, or keeps it. A subclass supplies
 * view lookup through findView and the idle layout through resetView. Every stop increments
 * recordingSession and each start remembers the value it saw, so a start that completes after the
 * user has already stopped stops the recorder again and discards its file.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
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

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import app.util.AudioFiles;
import app.common.PeriodicHandler;
import app.common.VoiceRecorder;

/**
 *  录音面板：内含发送语音窗口、录音定时动画
 */
public abstract class VoiceRecordPanel {
    private static final String logTag = "u";
    private Activity activity;

    private ViewGroup recordFrame = null;
    private Animation rotateAnim = null;
    private ImageView volumeView = null;
    private ImageView lightView = null;
    private TextView durationView = null;
    private View sendView = null;
    private Button cancelButton = null;

    /**
     * 【自身使用的数据】
     */
    private VoiceRecorder recorder = null;
    private String sessionId;
    private String peerId;
    /**
     * Non-null only while a recording's time limit is armed; stopMaxTimer cancels it and clears
     * the field.
     */
    private PeriodicHandler maxTimer = null;
    /** Raised by each stop, so a start that finishes after a stop is recognised. */
    private int recordingSession = 0;

    /**
     * Shared by all panels; showDuration sets its zone to UTC on each call.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

    public VoiceRecordPanel(Activity activity,String sessionId,String peerId) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.peerId = peerId;

        // Order matters: bindListeners needs the views that findViews assigns, and the recorder
        // callbacks read volumeView and durationView when they fire.
        createRecorder();
        findViews();
        bindListeners();

        // Removes temp_ files in the voice folder whose age is at least 1000*60*60 = 3,600,000 ms,
        // away from the UI thread.
        cleanTempFilesAsync(activity, 1000L * 60 * 60, "temp_");
    }

    private void stopMaxTimer() {
        if (maxTimer != null) {
            maxTimer.stop();
            maxTimer = null;
        }
    }

    /**
     * Age is the current time minus lastModified, and a file is deleted once the gap reaches
     * maxDeadTime. With 3,600,000, a file modified 90 minutes ago (gap 5,400,000) is deleted and
     * one modified 10 minutes ago (600,000) is kept. Any exception ends the sweep and is only
     * logged.
     */
    public static void deleteExpiredTempFiles(Context ctx, final long maxDeadTime, final String prefixString) {
        try {
            File f = new File(VoiceFileUtils.getVoiceDir(ctx));
            if (f.exists()) {
                File[] files = f.listFiles(new PrefixFileFilter(prefixString));
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (!file.isFile() || !file.exists()) {
                            continue;
                        }
                        long timeGap = System.currentTimeMillis() - file.lastModified();
                        if (timeGap >= maxDeadTime) {
                            Log.d(logTag, "文件" + file.getAbsolutePath() + "距今已" + timeGap + "毫秒(超过了最大生存期" + maxDeadTime + ")了，即将被删除！");
                            file.delete();
                        } else {
                            Log.d(logTag, "文件" + file.getAbsolutePath() + "距今只有" + timeGap + "毫秒(没有超过最大生存期" + maxDeadTime + ")，无需被删除.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "清理目录" + VoiceFileUtils.getVoiceDir(ctx) + "下的临时语音文件时出错了，" + e.getMessage(), e);
        }
    }

    public static void cleanTempFilesAsync(final Context ctx, final long maxDeadTime, final String prefixString) {
        // A raw AsyncTask started with execute(), so it runs on AsyncTask's serial executor and
        // reports nothing back.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                deleteExpiredTempFiles(ctx, maxDeadTime, prefixString);

                return null;
            }
        }.execute();
    }

    /**
     * With removeFile true, the recording is stopped and its file deleted. With false, only the
     * view is reset, and any recorded file stays on disk until a later temp file sweep finds it
     * old enough.
     */
    private void cancelRecording(boolean removeFile) {
        if (removeFile){
            stopRecording(true);
        }
        resetView();
    }

    public static void showDuration(SimpleDateFormat timeFormat, TextView durationView, long duration) {
        // The duration is formatted as a date counted from the epoch, and UTC keeps the local zone
        // offset out of the minutes. For example, 75,000 ms shows 01:15. The pattern has no hour
        // field, so 3,660,000 ms shows 01:00.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        durationView.setText(timeFormat.format(duration));
    }

    /**
     * Maps a volume reading onto one of 14 images by rising thresholds. For example, 150 gives
     * record_animate_01, 300 gives 02 and 30000 gives 14.
     */
    public static void setVolumeLevel(ImageView volumeView, double volume) {
        if (volume < 200.0) {
            volumeView.setImageResource(R.drawable.record_animate_01);
        } else if (volume > 200.0 && volume < 400) {
            volumeView.setImageResource(R.drawable.record_animate_02);
        } else if (volume > 400.0 && volume < 800) {
            volumeView.setImageResource(R.drawable.record_animate_03);
        } else if (volume > 800.0 && volume < 1600) {
            volumeView.setImageResource(R.drawable.record_animate_04);
        } else if (volume > 1600.0 && volume < 3200) {
            volumeView.setImageResource(R.drawable.record_animate_05);
        } else if (volume > 3200.0 && volume < 5000) {
            volumeView.setImageResource(R.drawable.record_animate_06);
        } else if (volume > 5000.0 && volume < 7000) {
            volumeView.setImageResource(R.drawable.record_animate_07);
        } else if (volume > 7000.0 && volume < 10000.0) {
            volumeView.setImageResource(R.drawable.record_animate_08);
        } else if (volume > 10000.0 && volume < 14000.0) {
            volumeView.setImageResource(R.drawable.record_animate_09);
        } else if (volume > 14000.0 && volume < 17000.0) {
            volumeView.setImageResource(R.drawable.record_animate_10);
        } else if (volume > 17000.0 && volume < 20000.0) {
            volumeView.setImageResource(R.drawable.record_animate_11);
        } else if (volume > 20000.0 && volume < 24000.0) {
            volumeView.setImageResource(R.drawable.record_animate_12);
        } else if (volume > 24000.0 && volume < 28000.0) {
            volumeView.setImageResource(R.drawable.record_animate_13);
        } else if (volume > 28000.0) {
            volumeView.setImageResource(R.drawable.record_animate_14);
        }
    }

    /**
     * The duration is read from the recorder after it has stopped. A null path, returned when
     * nothing was recording or stopping failed, shows a warning toast instead of sending.
     */
    private void sendVoice(String recordFile) {
        if (recordFile != null) {
            VoiceSender voiceSender = new VoiceSender(activity, peerId, sessionId, recordFile, recorder.getDuration());
            voiceSender.sendRecordedVoice();
        } else {
            WidgetUtils.showToast(activity, activity.getString(R.string.chat_sendvoice_voice_file_invalid), WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * Shows or hides the recording frame together with the rotating light animation.
     */
    private void setRecordingUi(boolean showRecordning) {
        if (showRecordning) {
            lightView.startAnimation(rotateAnim);
            rotateAnim.setInterpolator(new LinearInterpolator());
            recordFrame.setVisibility(View.VISIBLE);
        } else {
            recordFrame.setVisibility(View.GONE);
            lightView.clearAnimation();
            rotateAnim.setInterpolator(null);
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one is armed.
     */
    private void startMaxTimer() {
        stopMaxTimer();

        // onTick runs when this PeriodicHandler, created with 61000, fires. stopRecording below
        // reaches stopMaxTimer, which cancels and clears it.
        maxTimer = new PeriodicHandler(61000) {
            @Override
            protected void onTick() {
                // 停止录音，并弹出提示框，问是否需要继续将录音发出去
                final String path = stopRecording(false);

                // The recording is already stopped and its file kept before the dialog shows, so
                // the positive button sends that path. The negative button only resets the view
                // and leaves the file on disk.
                new AlertDialogs.Builder(activity).setTitle(R.string.general_prompt).setMessage(activity.getString(R.string.chat_playvoice_send_for_at_max_hint))
                        .setPositiveButton(R.string.chat_playvoice_send_for_at_max, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetView();
                                sendVoice(path);
                            }
                        }).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {// 取消
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetView();
                        cancelRecording(false);
                    }
                }).show();
            }
        };
    }

    private  String stopRecorder(boolean ignore){
        // Incremented before anything else, so a start still in flight sees a different session in
        // onPostExecute.
        recordingSession++;
        stopMaxTimer();
        String path = null;
        // When nothing is recording, null is returned and no file is touched. If stop() throws,
        // null is returned and the file is left as it is.
        if (recorder.isRecording()) {
            try {
                path = recorder.stop();
            } catch (Exception e) {
                Log.e(logTag, "停止录音时出错了：" + e.getMessage() + "(" + path + ")", e);
                return null;
            }
            // When discarding, the file is deleted but its path is still returned to the caller.
            if (ignore) {//当忽略录制的东西时，需要删掉录制好的语音文件
                try {
                    AudioFiles.delete(path);
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage(), e);
                }
            }
        }

        return path;
    }

    /**
     * Resolves a view id in the subclass's layout; it is called from the constructor through
     * findViews.
     */
    protected abstract View findView(int id);

    protected void bindListeners() {
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecording();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecording(true);
            }
        });
    }

    /**
     * Restores the subclass's idle layout after a send, a cancel, a max-time prompt or a failed
     * start.
     */
    public abstract void resetView();
    protected void findViews() {
        recordFrame = (ViewGroup) findView(R.id.chatting_list_view_record_frame_llRecording);
        rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.chatting_list_view_voice_recording_light_rotate);

        sendView = findView(R.id.chatting_list_view_record_frame_llSend);

        volumeView = (ImageView) findView(R.id.chatting_list_view_record_frame_viewVolumn);
        lightView = (ImageView) findView(R.id.chatting_list_view_record_frame_viewLightEfect);
        durationView = (TextView) findView(R.id.chatting_list_view_record_frame_viewDuration);

        cancelButton = (Button) findView(R.id.chatting_list_view_record_frame_btnCalcel);
    }

    protected void createRecorder() {
        recorder = new VoiceRecorder(activity) {
            @Override
            protected void onVolumeChanged(double volume) {
                setVolumeLevel(volumeView, volume);
            }

            @Override
            protected void onDurationChanged(long duration) {
                showDuration(timeFormat, durationView, duration);
            }
        };
    }

    /**
     * Stops the recording and keeps the file, restores the layout, then sends. A null path becomes
     * a warning toast in sendVoice.
     */
    public void sendRecording() {
        String path = stopRecording(false);
        resetView();
        sendVoice(path);
    }

    /**
     * Uses THREAD_POOL_EXECUTOR, so starting is not queued behind the serial temp file sweep. For
     * example, onPreExecute raises recordingSession to 5 and records 5. If the user cancels before
     * doInBackground returns, the cancel raises it to 6. onPostExecute then sees 5 != 6 and stops
     * the late-started recording and deletes its file.
     */
    public void startRecording() {
        new AsyncTask() {
            private int session;

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // Each recording gets a new file whose name starts with temp_ followed by the
                    // current millis, which is the prefix the constructor's sweep matches.
                    String path = VoiceFileUtils.getVoiceDirWithSlash(activity) + VoiceFileUtils.buildM4aFileName("temp_" + String.valueOf(System.currentTimeMillis()));
                    recorder.start(path);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    Log.e(logTag, "开启录音时出错了：" + e.getMessage(), e);
                    return Boolean.FALSE;
                }
            }

            // 录音启动失败时提示用户
            protected void onStartResult(Boolean started) {
                // Not an AsyncTask callback: onPostExecute calls it only while the session still
                // matches. A null result is not treated as a failure.
                if (started != null && !started) {
                    stopMaxTimer();
                    setRecordingUi(false);
                    new AlertDialogs.Builder(activity).setTitle(R.string.general_prompt)
                            .setMessage(activity.getString(R.string.chat_sendvoice_startup_recorder_faild))
                            .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Increments the session again and clears the recording UI
                                    // before the idle layout is restored.
                                    stopRecording(true);
                                    resetView();
                                }
                            }).show();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Any stop since onPreExecute has changed recordingSession away from the captured
                // value.
                if (session != recordingSession) {
                    // stopped before the recorder had started: this recording is not kept
                    stopRecorder(true);
                    return;
                }
                onStartResult((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                // Ends any earlier recording, keeping its file, and increments the session before
                // it is captured. onPreExecute runs on the UI thread before doInBackground, so the
                // UI and timer start before the recorder does.
                stopRecorder(false);
                session = recordingSession;
                recorder.reset();
                showDuration(timeFormat, durationView, recorder.getDuration());
                setRecordingUi(true);
                SoundPlayer.stopPlaying(activity);
                startMaxTimer();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared by send, cancel, the max timer and a failed start. It hides the recording UI and
     * shows 00:00 whatever the recorder returned.
     */
    public String stopRecording(boolean ignore) {
        String path = stopRecorder(ignore);
        setRecordingUi(false);
        //Reset duration text view
        showDuration(timeFormat, durationView, 0);

        return path;
    }

    public static class PrefixFileFilter implements FilenameFilter {
        private String prefix;

        public PrefixFileFilter(String prefix) {
            this.prefix = prefix;
        }

        public boolean matchesPrefix(String fileName) {
            // Null names never match, and the comparison is case-sensitive.
            return (fileName != null) && fileName.startsWith(prefix);
        }

        @Override
        public boolean accept(File dir, String filename) {
            return matchesPrefix(filename);
        }
    }

}
