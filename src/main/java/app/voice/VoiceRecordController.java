/*
 * Runs a hold-to-talk voice recorder widget. A press starts the recorder on a pool thread, and
 * dragging the finger left cancels while dragging up locks recording hands-free. Release sends,
 * cancels or locks. While locked the user can pause: the recorder is stopped, the finished segment
 * is added to a clip (a list of segment paths plus a total in startTime) kept in pendingClip and
 * saved through VoiceDraftStore, and resuming starts a new segment. Sending joins all segments
 * with VoiceM4aConcatenator and gives one file and its duration to VoiceSender. A 60-second budget
 * shared by all segments is counted down by a CountDownTimer, and request ids let a stop or a
 * release override a start that has not finished yet.
 */
package app.voice;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.widget.VoiceWaveformView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.common.VoiceRecorder;
import chat.ui.ChatDeleteTracker;

public class VoiceRecordController {
    private static final String TAG = "r";

    private final Activity activity;
    private final String sessionId;
    private final String targetId;
    private final int chatType;
    private final View panelView;

    /**
     * Overlay holding most recording widgets; the constructor looks up the shadows, pause row,
     * delete button, waveform and preview controls inside it, so they are all null when it is
     * null.
     */
    private final View rootView;
    private final ImageView sendIcon;
    /**
     * Parent of the send icon; gestures move and scale it, and pausing shrinks it to a small send
     * button.
     */
    private final View sendContainer;
    /**
     * Ring views behind the button that grow with the input level in pulseButtons and follow the
     * button during swipes via transformButtons.
     */
    private final View shadowMid;
    private final View shadowOuter;
    private final TextView timerView;
    private final TextView cancelView;
    private final View blinkView;
    private final View hintContainer;
    private final View pauseContainer;
    private final ImageView pauseIcon;
    private final ImageView deleteButton;
    private final TextView countdownView;
    private final View pausedColumn;
    private final VoiceWaveformView waveform;
    private final ImageView previewToggle;
    private final View previewHotspot;

    private final VoiceRecorder recorder;
    private boolean recording = false;
    /**
     * True while a left swipe is past the full cancel distance; a release or the countdown running
     * out then cancels instead of sending.
     */
    private boolean cancelArmed = false;
    /**
     * True once recording is locked by an upward swipe or a clip is on screen; touch move and
     * release events are then ignored.
     */
    private boolean previewMode = false;
    private boolean paused = false;
    private float downX = 0f;
    private float downY = 0f;
    /**
     * Uptime of the last shadow animation, used to limit pulseButtons to one animation per 120 ms.
     */
    private long lastPulseTime = 0L;
    private TextView hintView = null;
    /**
     * View that was pressed; it is scaled by the press animation and cleared when that animation
     * stops.
     */
    private View pulseView = null;
    private CountDownTimer countdownTimer = null;
    /**
     * Last whole elapsed second seen by the countdown, so the blink dot toggles once per second
     * instead of on every 100 ms tick.
     */
    private long lastSecond = -1L;
    /**
     * Budget left out of 60000 ms. Each countdown tick updates it, including ticks while paused,
     * so a restart continues from the remaining time.
     */
    private long remainingMillis = 60000L;
    private AnimatorSet pulseAnimator = null;
    /**
     * The panel's visibility is captured only once, and the flag below stops a second hide from
     * saving INVISIBLE over the real value.
     */
    private int savedVisibility = View.VISIBLE;
    private boolean hasSavedVisibility = false;
    private boolean blinkVisible = true;
    /**
     * Set by nextRequest and cleared when the current start completes or a stop or release
     * overrides it.
     */
    private boolean startPending = false;
    /**
     * Every start and every stop increments the counter and copies it into activeRequest. An async
     * start acts only while its id still equals activeRequest, and activeRequest is volatile
     * because doInBackground reads it on a pool thread.
     */
    private long requestCounter = 0L;
    private volatile long activeRequest = 0L;
    /**
     * Path of the segment most recently handed to the recorder; stopRecorder returns it when
     * nothing is recording.
     */
    private String recordFilePath;
    /**
     * Input levels scaled to 0.04..1.0, appended by onAmplitude up to 400 entries, used to draw
     * the paused waveform.
     */
    private final ArrayList recordedAmplitudes = new ArrayList(256);
    private static final int WAVE_BARS = 52;
    /**
     * Set while a stored clip is shown by showPausedClip; resumeDraft and onHoldTalkAbort do
     * nothing while it is set.
     */
    private boolean finishing = false;
    /**
     * Set when a new segment is started to continue an existing clip. The start then goes straight
     * to the locked state, since no finger is holding the button.
     */
    private boolean sendAfterStart = false;
    /**
     * Segments already recorded in this clip, with their summed duration in ms in startTime; the
     * next finished segment is appended to it.
     */
    private VoiceSnapshot pendingClip = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * File the preview player plays. A lone segment is played where it is; merged or copied files
     * are also kept in mergedPreviewPath, which releasePlayer(true) deletes.
     */
    private String previewPath = null;
    private String mergedPreviewPath = null;

    public VoiceRecordController(Activity activity,
                                 String sessionId,
                                 String targetId,
                                 int chatType,
                                 View panelView,
                                 View rootView,
                                 ImageView sendIcon,
                                 TextView timerView,
                                 TextView cancelView,
                                 View blinkView,
                                 View hintContainer) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.targetId = targetId;
        this.chatType = chatType;
        this.panelView = panelView;
        this.rootView = rootView;
        this.sendIcon = sendIcon;
        // The container is the icon's direct parent, or null when there is no icon or its parent
        // is not a View.
        View parent = null;
        if (sendIcon != null && sendIcon.getParent() instanceof View) {
            parent = (View) sendIcon.getParent();
        }
        this.sendContainer = parent;
        this.shadowMid = rootView != null ? rootView.findViewById(R.id.chat_voice_recording_big_btn_shadow_mid) : null;
        this.shadowOuter = rootView != null ? rootView.findViewById(R.id.chat_voice_recording_big_btn_shadow_outer) : null;
        this.timerView = timerView;
        this.cancelView = cancelView;
        this.blinkView = blinkView;
        this.hintContainer = hintContainer;
        this.pauseContainer = rootView != null ? rootView.findViewById(R.id.chat_voice_recording_pause_container) : null;
        this.pauseIcon = rootView != null ? (ImageView) rootView.findViewById(R.id.chat_voice_recording_pause_icon) : null;
        this.deleteButton = rootView != null ? (ImageView) rootView.findViewById(R.id.chat_voice_recording_delete_btn) : null;
        this.countdownView = rootView != null ? (TextView) rootView.findViewById(R.id.chat_voice_recording_countdown_center) : null;
        this.pausedColumn = rootView != null ? rootView.findViewById(R.id.chat_voice_recording_paused_column) : null;
        this.waveform = rootView != null ? (VoiceWaveformView) rootView.findViewById(R.id.chat_voice_recording_pause_waveform) : null;
        this.previewToggle = rootView != null ? (ImageView) rootView.findViewById(R.id.chat_voice_recording_preview_toggle) : null;
        this.previewHotspot = rootView != null ? rootView.findViewById(R.id.chat_voice_recording_preview_hotspot) : null;
        // Recorder subclass that turns each amplitude callback into a button pulse and a stored
        // waveform sample.
        this.recorder = new VoiceRecorder(activity) {
            private void pulseOnUiThread(final int v) {
                // State is checked again on the UI thread because a pause or stop may land between
                // posting and running.
                if (recorder.isRecording() && !paused) {
                    pulseButtons(v);
                }
            }

            @Override
            protected void onAmplitude(double value) {
                if (recorder.isRecording() && !paused && sendIcon != null) {
                    // Rounded and clamped into int range; negative readings become 0.
                    final int v = (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.round(value)));
                    // The pulse is posted with runOnUiThread so view animation runs on the main
                    // thread whichever thread delivers the amplitude.
                    activity.runOnUiThread(() -> pulseOnUiThread(v));
                    // After 400 samples the button still pulses but no more samples are stored.
                    if (recordedAmplitudes.size() < 400) {
                        // Scaled so 25000 is full height: 12500 gives 0.5, 50000 is capped at 1.0,
                        // and 500 gives 0.02, which is raised to the 0.04 floor.
                        float intensity = (float) Math.min(1.0, value / 25000.0);
                        if (intensity < 0.04f) intensity = 0.04f;
                        recordedAmplitudes.add(intensity);
                    }
                }
            }
        };
    }

    /**
     * Press handler. It stores the touch origin that move and release measure swipes from, hides
     * the input panel and starts the async recording.
     */
    public void onHoldTalkDown(float rawX, float rawY, View targetView) {
        ChatDeleteTracker.track("hold_to_talk_action_down");
        downX = rawX;
        downY = rawY;
        pulseView = targetView;
        // Cleared so move and release events are handled for this new press.
        previewMode = false;
        hideSourceView();
        if (hintView != null) {
            hintView.setText(activity.getString(R.string.release_end));
        }
        startPulseAnimation();
        startRecordingAsync();
    }

    /**
     * Swipe progress only starts counting past each threshold, so cancel and lock need twice the
     * threshold distance. At density 2 the left threshold is 112 px: dx 168 gives progress
     * (168-112)/112 = 0.5, and only dx of 224 px or more cancels.
     */
    public void onHoldTalkMove(float rawX, float rawY) {
        if (previewMode || paused) return;
        if (!recording) return;
        float dx = downX - rawX;
        float dy = downY - rawY;
        float swipeThresholdX = dpToPx(56);
        float swipeThresholdY = dpToPx(80);
        boolean movedLeft = dx > swipeThresholdX;
        boolean movedUp = dy > swipeThresholdY;
        float progressX = 0f;
        // Progress on one axis counts only when the finger is past that threshold alone. A
        // diagonal past both thresholds gives zero on both axes, so it neither cancels nor locks.
        if (movedLeft && !movedUp) {
            progressX = swipeThresholdX <= 0f ? 1f : (dx - swipeThresholdX) / swipeThresholdX;
            progressX = clamp01(progressX);
        }
        float progressY = 0f;
        if (movedUp && !movedLeft) {
            progressY = swipeThresholdY <= 0f ? 1f : (dy - swipeThresholdY) / swipeThresholdY;
            progressY = clamp01(progressY);
        }
        boolean shouldCancel = progressX >= 1f;
        boolean shouldLock = progressY >= 1f;
        // The hint and button position are updated before acting, so the last frame before a
        // cancel or lock shows the swipe.
        setCancelArmed(shouldCancel);
        updateCancelHint(movedLeft, movedUp);
        updateSlideGesture(movedLeft, movedUp, dx, dy);
        // Cancel is checked first and returns, so one event never both cancels and locks.
        if (shouldCancel) {
            cancelRecording();
            return;
        }
        if (shouldLock) {
            enterPreviewState();
        }
    }

    /**
     * Release handler. The press animation stops in every case, but a locked recording keeps
     * running after the finger lifts.
     */
    public void onHoldTalkUp(boolean cancel, float rawX, float rawY) {
        stopPulseAnimation();
        if (previewMode) return;
        if (hintView != null) {
            hintView.setText(activity.getString(R.string.hold_say));
        }
        // The finger lifted before the async start completed. bumpRequest makes that start's
        // onPostExecute stop and delete whatever it records.
        if (!recording) {
            if (startPending) {
                bumpRequest();
            }
            resetRecordingUi();
            return;
        }
        float dx = downX - rawX;
        float dy = downY - rawY;
        float swipeThresholdX = dpToPx(56);
        float swipeThresholdY = dpToPx(80);
        boolean movedLeft = dx > swipeThresholdX;
        boolean movedUp = dy > swipeThresholdY;
        float progressX = 0f;
        if (movedLeft && !movedUp) {
            progressX = swipeThresholdX <= 0f ? 1f : (dx - swipeThresholdX) / swipeThresholdX;
            progressX = clamp01(progressX);
        }
        // The release cancels if the caller asks for it, if the finger ends past the full left
        // distance, or if cancel was armed by a move event.
        boolean cancelRequested = cancel || progressX >= 1f || cancelArmed;
        float progressY = 0f;
        if (movedUp && !movedLeft) {
            progressY = swipeThresholdY <= 0f ? 1f : (dy - swipeThresholdY) / swipeThresholdY;
            progressY = clamp01(progressY);
        }
        boolean lockRequested = progressY >= 1f;
        if (cancelRequested) {
            cancelRecording();
            return;
        }
        // A release past the full upward distance locks recording hands-free instead of sending.
        if (lockRequested) {
            updateSlideGesture(false, true, dx, dy);
            enterPreviewState();
            return;
        }
        // Ordinary release: stop and send, subject to the one-second minimum in finishRecording.
        finishRecording();
    }

    /**
     * Shows a stored draft clip in the paused layout, but only when no recording, pending start or
     * shown clip is active.
     */
    public void resumeDraft() {
        if (recording || startPending || finishing) return;
        VoiceSnapshot snapshot = VoiceDraftStore.loadSnapshot(activity.getApplicationContext(), chatType, sessionId);
        if (snapshot == null || snapshot.segments == null || snapshot.segments.isEmpty()) return;
        showPausedClip(snapshot);
    }

    /**
     * Handles an interrupted gesture in three cases. A shown clip is only hidden and its stored
     * draft is kept. A locked, live recording is saved as a draft. A press still held or a pending
     * start is cancelled and its file deleted.
     */
    public void onHoldTalkAbort() {
        if (finishing) return;
        if (!recording && !previewMode && !startPending) return;
        if (previewMode && paused && !recording) {
            clearClickListeners();
            stopPulseAnimation();
            if (hintView != null) {
                hintView.setText(activity.getString(R.string.hold_say));
            }
            // Only the in-memory clip is dropped; the draft store is not cleared, so resumeDraft
            // can show the clip again.
            pendingClip = null;
            resetRecordingUi();
            return;
        }
        if (previewMode && !paused && recording) {
            finishHoldRecording();
            return;
        }
        clearClickListeners();
        previewMode = false;
        paused = false;
        stopPulseAnimation();
        if (hintView != null) {
            hintView.setText(activity.getString(R.string.hold_say));
        }
        cancelRecording();
    }

    /**
     * Saves the current segment as a draft, after the segments of a clip being continued, instead
     * of sending it. A lone segment under one second is cancelled, and files under 100 bytes count
     * as failed.
     */
    private void finishHoldRecording() {
        clearClickListeners();
        // Duration is read while the recorder is still running, so it belongs to the segment being
        // saved.
        final long recordedDurationMs = recorder.getRecordDuration();
        previewMode = false;
        paused = false;
        stopPulseAnimation();
        // The one-second minimum applies only when there is no earlier clip; a short segment that
        // continues a clip is still appended.
        if (recordedDurationMs < 1000L && pendingClip == null) {
            if (hintView != null) {
                hintView.setText(activity.getString(R.string.hold_say));
            }
            cancelRecording();
            return;
        }
        // The clip is taken and cleared before the stop, so a failed stop leaves no stale clip in
        // memory.
        VoiceSnapshot clip = pendingClip;
        pendingClip = null;
        String p;
        try {
            p = stopRecorder(false);
        } catch (Exception ex) {
            android.util.Log.e(TAG, "persist draft stop failed", ex);
            p = null;
        }
        resetRecordingUi();
        if (hintView != null) {
            hintView.setText(activity.getString(R.string.hold_say));
        }
        if (TextUtils.isEmpty(p)) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        File f = new File(p);
        if (!f.exists() || f.length() < 100L) {
            deleteFile(p);
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        VoiceSnapshot snapshot = new VoiceSnapshot();
        if (clip != null) {
            snapshot.segments.addAll(clip.segments);
            snapshot.startTime = clip.startTime;
        }
        snapshot.segments.add(p);
        // startTime holds the clip's total length: a clip of 12000 ms plus a 4500 ms segment is
        // stored as 16500 ms.
        snapshot.startTime += recordedDurationMs;
        VoiceDraftStore.saveSnapshot(activity.getApplicationContext(), chatType, sessionId, snapshot);
        VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
    }

    /**
     * Starts recording on the thread pool. resetForRecord hides the overlay and clears leftovers,
     * then prepareRecordingUi shows it for the new take; nextRequest gives this start its id and
     * sets startPending.
     */
    private void startRecordingAsync() {
        if (recording || startPending) return;
        resetForRecord();
        prepareRecordingUi();
        final long requestId = nextRequest();
        new AsyncTask<Void, Void, Boolean>() {
            private String pendingPath = null;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    String dir = VoiceFileUtils.getVoiceDirWithSlash(activity);
                    // Each segment gets its own timestamped file in the voice directory.
                    pendingPath = dir + VoiceFileUtils.buildM4aFileName("temp_" + System.currentTimeMillis());
                    // The id check and the recorder start run under the recorder's monitor, so
                    // overlapping starts on pool threads run one at a time.
                    synchronized (recorder) {
                        // A start superseded before it got here leaves the recorder and the path
                        // to the newer start, which may already be recording.
                        if (requestId != activeRequest) {
                            return false;
                        }
                        recordFilePath = pendingPath;
                        recorder.prepare();
                        recorder.startRecording(pendingPath);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "start record failed: " + e.getMessage(), e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A newer start or stop superseded this request: drop whatever it recorded.
                // startPending is left alone: it now belongs to that newer start or stop.
                if (requestId != activeRequest) {
                    // A start that succeeded after being overridden stops the recorder only if it
                    // is still writing this request's file, then deletes that file.
                    if (success != null && success) {
                        try {
                            if (recorder.isRecording() && pendingPath != null && pendingPath.equals(recordFilePath)) {
                                String p = recorder.stopRecording();
                                deleteFile(p);
                            }
                        } catch (Exception ignore) {
                        }
                        deleteFile(pendingPath);
                    }
                    // Leaves the state alone once a newer start has claimed the recorder.
                    if (pendingPath == null || pendingPath.equals(recordFilePath)) {
                        recording = false;
                        cancelArmed = false;
                    }
                    return;
                }
                // Still the current request, so the start is no longer pending.
                startPending = false;
                if (success != null && success) {
                    recording = true;
                    cancelArmed = false;
                    // When continuing a clip, the countdown runs only over the rest of the 60 s
                    // budget: a 42000 ms clip leaves 18000 ms, and the timer starts at 0:42,0.
                    if (pendingClip != null) {
                        long restMs = remainingFromClip();
                        remainingMillis = restMs;
                        startCountdown(restMs);
                    } else {
                        resetTimerToMax();
                    }
                    // A continuation has no finger on the button, so it goes straight to the
                    // locked layout with send and cancel buttons.
                    if (sendAfterStart) {
                        sendAfterStart = false;
                        enterPreviewState();
                    }
                } else {
                    recording = false;
                    cancelArmed = false;
                    // If continuing a clip fails to start, the stored clip is shown again instead
                    // of being lost.
                    if (sendAfterStart) {
                        sendAfterStart = false;
                        VoiceSnapshot snapshot = VoiceDraftStore.loadSnapshot(activity.getApplicationContext(), chatType, sessionId);
                        if (snapshot != null && snapshot.segments != null && !snapshot.segments.isEmpty()) {
                            showPausedClip(snapshot);
                            return;
                        }
                        pendingClip = null;
                    }
                    resetRecordingUi();
                    WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops recording and sends. With a pending clip it either sends the clip alone (nothing
     * live), drops a live segment under one second and shows the stored clip again, or joins clip
     * and segment into one temp file. Without a clip a take under one second is deleted.
     */
    private void finishRecording() {
        clearClickListeners();
        // Captured before stopRecorder, which clears recording.
        final boolean wasRecording = recording;
        previewMode = false;
        paused = false;
        final long recordedDurationMs = recorder.getRecordDuration();
        final String p = stopRecorder(false);
        resetRecordingUi();
        if (pendingClip != null) {
            VoiceSnapshot clip = pendingClip;
            pendingClip = null;
            // Nothing live, as after a pause: the stored segments alone are sent.
            if (!wasRecording) {
                sendClipOrMerge(clip);
                return;
            }
            if (recordedDurationMs < 1000L) {
                deleteFile(p);
                WidgetUtils.showToast(activity, activity.getString(R.string.say_time_short), WidgetUtils.ToastType.INFO);
                VoiceSnapshot fallback = VoiceDraftStore.loadSnapshot(activity.getApplicationContext(), chatType, sessionId);
                if (fallback != null && fallback.segments != null && !fallback.segments.isEmpty()) {
                    showPausedClip(fallback);
                }
                return;
            }
            if (p == null) {
                WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
                return;
            }
            ArrayList merged = new ArrayList(clip.segments);
            merged.add(p);
            // Sent length is the clip total plus the live segment: 30000 + 8000 gives 38000 ms.
            long total = clip.startTime + recordedDurationMs;
            String mergedPath = VoiceFileUtils.getVoiceDirWithSlash(activity);
            if (mergedPath == null) {
                deleteFile(p);
                WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
                return;
            }
            mergedPath += VoiceFileUtils.buildM4aFileName("temp_merged_" + System.currentTimeMillis());
            boolean ok = VoiceM4aConcatenator.concatenateToFile(merged, mergedPath);
            // The live segment file is deleted whether or not the join succeeds; the clip's own
            // segment files are not touched here.
            deleteFile(p);
            if (!ok) {
                WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
                return;
            }
            // The draft is cleared only after a successful join, so a failed join keeps the stored
            // clip.
            VoiceDraftStore.clearDraft(activity.getApplicationContext(), chatType, sessionId);
            VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
            new VoiceSender(activity, targetId, sessionId, mergedPath, total).sendRecordedVoice();
            return;
        }
        // No clip: a take under one second is deleted and a "too short" hint is shown instead of
        // sending.
        if (recordedDurationMs < 1000L) {
            deleteFile(p);
            WidgetUtils.showToast(activity, activity.getString(R.string.say_time_short), WidgetUtils.ToastType.INFO);
            return;
        }
        if (p == null) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        new VoiceSender(activity, targetId, sessionId, p, recordedDurationMs).sendRecordedVoice();
    }

    // Stops the recorder if it is running and returns the recorded file; otherwise returns the last target path.
    private String stopRecorder(boolean deleteFile) {
        // The finally block runs on every path, including the early return, so the flags are
        // cleared and any pending start is overridden whether the stop succeeded, threw, or found
        // nothing recording.
        try {
            if (recorder.isRecording()) {
                String path = recorder.stopRecording();
                recording = false;
                startPending = false;
                cancelArmed = false;
                bumpRequest();
                if (deleteFile) {
                    deleteFile(path);
                }
                return path;
            }
        } catch (Exception e) {
            Log.w(TAG, "stop record failed: " + e.getMessage(), e);
        } finally {
            recording = false;
            startPending = false;
            cancelArmed = false;
            bumpRequest();
        }
        // Falls back to the last segment path given to the recorder; a caller that deletes the
        // result deletes that file.
        return recordFilePath;
    }

    /**
     * Accepts null and ignores delete failures.
     */
    private void deleteFile(String path) {
        if (path == null) return;
        try {
            java.io.File f = new java.io.File(path);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears everything a previous take may have left (timer, layout, flags, waveform samples,
     * transforms) before prepareRecordingUi shows the overlay again.
     */
    private void resetForRecord() {
        cancelCountdown();
        resetSendLayout();
        paused = false;
        // Each new take starts with the full 60 s budget; a continuation narrows it in
        // onPostExecute.
        remainingMillis = 60000L;
        if (blinkView != null) {
            blinkView.setVisibility(View.INVISIBLE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
        clearAmplitudes();
        if (pausedColumn != null) {
            pausedColumn.setVisibility(View.GONE);
        }
        if (cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
        }
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
            rootView.setClickable(false);
        }
        resetButtonTransform();
        resetButtonScale();
        hideHintContainer();
        hidePauseContainer();
    }

    /**
     * Overrides any start in flight without starting a new one; its onPostExecute then takes the
     * overridden branch.
     */
    private void bumpRequest() {
        requestCounter++;
        activeRequest = requestCounter;
        startPending = false;
    }

    /**
     * The input panel is hidden, not removed, while the overlay is up; restoreSourceView puts back
     * the visibility saved here.
     */
    private void hideSourceView() {
        if (panelView == null) return;
        if (!hasSavedVisibility) {
            savedVisibility = panelView.getVisibility();
            hasSavedVisibility = true;
        }
        panelView.setVisibility(View.INVISIBLE);
    }

    private void restoreSourceView() {
        if (panelView == null) return;
        if (!hasSavedVisibility) return;
        panelView.setVisibility(savedVisibility);
        hasSavedVisibility = false;
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            try {
                countdownTimer.cancel();
            } catch (Exception ignore) {
            }
            countdownTimer = null;
        }
    }

    private void setCancelArmed(boolean armed) {
        // Does nothing when the value is unchanged, so repeated move events don't reset the icon
        // and text each time.
        if (cancelArmed == armed) return;
        cancelArmed = armed;
        if (armed) {
            if (cancelView != null) {
                cancelView.setTextColor(getTextColor());
                cancelView.setText(activity.getString(R.string.voice_slide_here_to_cancel));
            }
        } else {
            resetSendIcon();
        }
    }

    /**
     * Stops and discards the take. stopRecorder(true) deletes a live file, and the outer
     * deleteFile also removes the path returned when nothing was recording. A pending clip is also
     * removed from the draft store.
     */
    private void cancelRecording() {
        clearClickListeners();
        previewMode = false;
        paused = false;
        sendAfterStart = false;
        deleteFile(stopRecorder(true));
        if (pendingClip != null) {
            VoiceDraftStore.clearDraft(activity.getApplicationContext(), chatType, sessionId);
            VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
            pendingClip = null;
        }
        resetRecordingUi();
    }

    /**
     * Scales the pressed view 1.0 to 1.5 and back, 850 ms each way, until stopPulseAnimation; any
     * earlier animation is cancelled first.
     */
    private void startPulseAnimation() {
        View target = pulseView;
        if (target == null) return;
        if (pulseAnimator != null) {
            try {
                pulseAnimator.cancel();
            } catch (Exception ignore) {
            }
            pulseAnimator = null;
        }
        target.setScaleX(1.0f);
        target.setScaleY(1.0f);
        ObjectAnimator sx = ObjectAnimator.ofFloat(target, View.SCALE_X, 1.0f, 1.5f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(target, View.SCALE_Y, 1.0f, 1.5f);
        sx.setRepeatMode(ObjectAnimator.REVERSE);
        sy.setRepeatMode(ObjectAnimator.REVERSE);
        sx.setRepeatCount(ObjectAnimator.INFINITE);
        sy.setRepeatCount(ObjectAnimator.INFINITE);
        sx.setDuration(850);
        sy.setDuration(850);
        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(sx, sy);
        pulseAnimator.start();
    }

    /**
     * Always leaves the pressed view at normal scale and forgets it, even when no animation was
     * running.
     */
    private void stopPulseAnimation() {
        View target = pulseView;
        AnimatorSet anim = pulseAnimator;
        if (anim != null) {
            try {
                anim.cancel();
            } catch (Exception ignore) {
            }
            pulseAnimator = null;
        }
        if (target != null) {
            target.setScaleX(1.0f);
            target.setScaleY(1.0f);
        }
        pulseView = null;
    }

    /**
     * Scales the rings with the input level, at most once per 120 ms. Power 450 gives strength 0.5
     * and scale 1.25; 900 or more caps at 1.5. The outer ring starts 100 ms later than the middle
     * one.
     */
    private void pulseButtons(int power) {
        if (shadowMid == null && shadowOuter == null) return;
        long now = SystemClock.uptimeMillis();
        if (now - lastPulseTime < 120) return;
        lastPulseTime = now;
        setShadowVisibility(true);
        // A silent reading holds the rings at a small fixed size when locked and recording,
        // otherwise shrinks them back to normal.
        if (power <= 0) {
            if (previewMode && recorder.isRecording() && !paused) {
                startLockedPulse();
            } else {
                animateScale(shadowMid, 1.0f, 160, 0);
                animateScale(shadowOuter, 1.0f, 160, 100);
            }
            return;
        }
        float strength = Math.max(0f, Math.min(1f, power / 900f));
        float scale = 1.0f + strength * 0.5f;
        animateScale(shadowMid, scale, 120, 0);
        animateScale(shadowOuter, scale, 120, 100);
    }

    /**
     * Fixed 1.12 scale shown during silence in the locked state; the throttle is reset so the next
     * reading can animate at once.
     */
    private void startLockedPulse() {
        cancelPulseAnimators();
        lastPulseTime = 0L;
        setShadowVisibility(true);
        animateScale(shadowMid, 1.12f, 180, 0);
        animateScale(shadowOuter, 1.12f, 180, 100);
    }

    /**
     * Stops ring animations, clears their moves and hides them.
     */
    private void resetButtonScale() {
        cancelPulseAnimators();
        lastPulseTime = 0L;
        resetViewTransform(shadowMid);
        resetViewTransform(shadowOuter);
        setShadowVisibility(false);
    }

    private void setShadowVisibility(boolean visible) {
        int v = visible ? View.VISIBLE : View.INVISIBLE;
        if (shadowMid != null) {
            shadowMid.setVisibility(v);
        }
        if (shadowOuter != null) {
            shadowOuter.setVisibility(v);
        }
    }

    /**
     * Any running animation on the view is cancelled first, so a new level replaces the old one
     * instead of queueing.
     */
    private void animateScale(View view, float scale, long duration, long startDelay) {
        if (view == null) return;
        view.animate().cancel();
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(duration)
                .setStartDelay(startDelay)
                .start();
    }

    private void resetViewTransform(View view) {
        if (view == null) return;
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
    }

    private void cancelPulseAnimators() {
        if (shadowMid != null) {
            shadowMid.animate().cancel();
        }
        if (shadowOuter != null) {
            shadowOuter.animate().cancel();
        }
    }

    private void updateCancelHint(boolean movedLeft, boolean movedUp) {
        if (cancelView == null) return;
        cancelView.setTextColor(getTextColor());
        String base = activity.getString(R.string.voice_slide_here_to_cancel);
        cancelView.setText(base);
    }

    /**
     * Counts down the given budget in 100 ms ticks. Elapsed time is shown against the fixed 60 s
     * total: 17350 ms remaining shows elapsed 42650 as 0:42,6.
     */
    private void startCountdown(long durationMs) {
        cancelCountdown();
        lastSecond = -1L;
        if (timerView != null && !paused) {
            timerView.setVisibility(View.VISIBLE);
            long elapsed = Math.max(0L, 60000L - durationMs);
            timerView.setText(formatTimeWithTenths(elapsed));
        }
        countdownTimer = new CountDownTimer(durationMs, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Saved even while paused, so a later restart continues from this remainder.
                remainingMillis = millisUntilFinished;
                if (paused) return;
                long elapsed = Math.max(0L, 60000L - millisUntilFinished);
                if (timerView != null) {
                    timerView.setText(formatTimeWithTenths(elapsed));
                }
                if (blinkView == null) return;
                long sec = elapsed / 1000L;
                if (sec != lastSecond) {
                    lastSecond = sec;
                    blinkVisible = !blinkVisible;
                    blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onFinish() {
                if (!recording) return;
                if (cancelArmed) {
                    cancelRecording();
                } else {
                    finishRecording();
                }
            }
        };
        try {
            countdownTimer.start();
        } catch (Exception ignore) {
        }
    }

    /**
     * Formats elapsed time as minutes, two-digit seconds and tenths after a comma: 65430 ms gives
     * 1:05,4.
     */
    private static String formatTimeWithTenths(long elapsedMs) {
        long v = Math.max(0L, elapsedMs);
        long totalSec = v / 1000L;
        long mins = totalSec / 60L;
        long secs = totalSec % 60L;
        long tenths = (v % 1000L) / 100L;
        return String.format(Locale.US, "%d:%02d,%d", mins, secs, tenths);
    }

    /**
     * Rounds up to whole seconds so any positive length under a second shows 0:01: 61200 ms
     * becomes 62 s and 1:02, and 0 stays 0:00.
     */
    private static String formatDuration(long ms) {
        long v = Math.max(0L, ms);
        long sec = v > 0 ? Math.max(1L, (long) Math.ceil(v / 1000.0)) : 0L;
        return String.format(Locale.US, "%d:%02d", sec / 60L, sec % 60L);
    }

    /**
     * Detaches handlers from the four tappable controls so a tap meant for the previous state does
     * nothing; the container's own handler is removed in resetSendLayout.
     */
    private void clearClickListeners() {
        if (cancelView != null) {
            cancelView.setOnClickListener(null);
            cancelView.setClickable(false);
        }
        if (sendIcon != null) {
            sendIcon.setOnClickListener(null);
            sendIcon.setClickable(false);
        }
        if (pauseIcon != null) {
            pauseIcon.setOnClickListener(null);
            pauseIcon.setClickable(false);
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(null);
            deleteButton.setClickable(false);
        }
    }

    /**
     * Moves the button with the swipe. Upward it rises up to 80 dp; leftward it slides up to 112
     * dp and shrinks to 0.8. At density 2, dx 168 gives progress 0.5, a 112 px slide and scale
     * 0.9. With neither swipe it goes back to rest.
     */
    private void updateSlideGesture(boolean movedLeft, boolean movedUp, float dx, float dy) {
        if (sendContainer == null) return;
        if (!recording || previewMode) return;
        float lockTravel = dpToPx(80);
        float cancelTravel = dpToPx(56);
        float slideOutRange = dpToPx(112);
        if (movedUp) {
            float progress = lockTravel <= 0f ? 0f : (dy - lockTravel) / lockTravel;
            progress = clamp01(progress);
            float drop = lockTravel * progress;
            sendContainer.setTranslationX(0f);
            sendContainer.setTranslationY(-drop);
            sendContainer.setScaleX(1.0f);
            sendContainer.setScaleY(1.0f);
            transformButtons(0f, -drop, 1.0f, 1.0f);
            if (hintContainer != null) {
                hintContainer.setTranslationY(-drop);
            }
            return;
        }
        if (movedLeft) {
            float progress = cancelTravel <= 0f ? 0f : (dx - cancelTravel) / cancelTravel;
            progress = clamp01(progress);
            float slide = slideOutRange * progress;
            float scale = 1.0f - (0.2f * progress);
            if (sendContainer != null) {
                // Pivot at bottom centre so shrinking keeps the bottom edge in place.
                float pivotX = sendContainer.getWidth() / 2f;
                float pivotY = sendContainer.getHeight();
                sendContainer.setPivotX(pivotX);
                sendContainer.setPivotY(pivotY);
            }
            sendContainer.setTranslationX(-slide);
            sendContainer.setTranslationY(0f);
            sendContainer.setScaleX(scale);
            sendContainer.setScaleY(scale);
            transformButtons(-slide, 0f, scale, scale);
            if (hintContainer != null) {
                hintContainer.setTranslationY(0f);
            }
            return;
        }
        resetButtonTransform();
    }

    /**
     * Puts back the white microphone icon and the slide-to-cancel text once cancel is no longer
     * armed.
     */
    private void resetSendIcon() {
        if (sendIcon != null) {
            sendIcon.clearColorFilter();
            sendIcon.setImageResource(R.drawable.chat_input_voice);
            sendIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }
        if (cancelView != null) {
            cancelView.setTextColor(getTextColor());
            cancelView.setText(activity.getString(R.string.voice_slide_here_to_cancel));
        }
    }

    private int getTextColor() {
        return ContextCompat.getColor(activity, R.color.black_white);
    }

    private float dpToPx(float dp) {
        return dp * activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel: 34 dp at density 2.625 is 89.25, which rounds to 89.
     */
    private int dpToPxInt(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Changes the end margin only when it differs, so no layout pass is requested for nothing;
     * containers without margin params are skipped.
     */
    private void applyButtonMargin(int dpValue) {
        if (sendContainer == null) return;
        ViewGroup.LayoutParams lp = sendContainer.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) lp;
        int px = dpToPxInt(dpValue);
        if (mlp.getMarginEnd() != px) {
            mlp.setMarginEnd(px);
            sendContainer.setLayoutParams(mlp);
        }
    }

    private float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    // Vertically centers the send button (and the hint and pause rows) on the hint frame.
    private void positionHint(View inputView) {
        // Skipped until both views have been measured, because zero heights would give a wrong
        // offset.
        if (sendContainer.getHeight() <= 0 || inputView.getHeight() <= 0) return;
        // Integer arithmetic: frame top 100, frame height 120, button height 68 and button top 300
        // give 100 + 26 - 300 = -174.
        float targetTranslate = inputView.getTop() + (inputView.getHeight() - sendContainer.getHeight()) / 2 - sendContainer.getTop();
        sendContainer.setTranslationY(targetTranslate);
        if (hintContainer != null) {
            hintContainer.setTranslationY(targetTranslate);
        }
        if (pauseContainer != null) {
            pauseContainer.setTranslationY(targetTranslate);
        }
    }

    /**
     * Brings back the large 88 dp round button with 7 dp margin and 16 dp padding. It removes the
     * container tap that the small paused send button used.
     */
    private void resetSendLayout() {
        int big = 88;
        applyContainerSize(big);
        if (sendContainer != null) {
            ViewGroup.LayoutParams lp = sendContainer.getLayoutParams();
            if (lp != null) {
                lp.width = dpToPxInt(big);
                lp.height = dpToPxInt(big);
                sendContainer.setLayoutParams(lp);
            }
            applyButtonMargin(7);
            sendContainer.setTranslationY(0f);
            int pad = dpToPxInt(16);
            sendContainer.setPadding(pad, pad, pad, pad);
            sendContainer.setBackgroundResource(R.drawable.shape_voice_telegram_circle_blue);
            sendContainer.setOnClickListener(null);
            sendContainer.setClickable(false);
        }
        if (hintContainer != null) {
            hintContainer.setTranslationY(0f);
        }
        if (pauseContainer != null) {
            pauseContainer.setTranslationY(0f);
        }
        if (sendIcon != null) {
            sendIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The hint and pause rows take the button's width and keep a fixed 34 dp height.
     */
    private void applyContainerSize(int dp) {
        int px = dpToPxInt(dp);
        if (pauseContainer != null) {
            ViewGroup.LayoutParams lp = pauseContainer.getLayoutParams();
            if (lp != null) {
                lp.width = px;
                lp.height = dpToPxInt(34);
                pauseContainer.setLayoutParams(lp);
            }
        }
        if (hintContainer != null) {
            ViewGroup.LayoutParams lp = hintContainer.getLayoutParams();
            if (lp != null) {
                lp.width = px;
                lp.height = dpToPxInt(34);
                hintContainer.setLayoutParams(lp);
            }
        }
    }

    private void showHintContainer() {
        if (hintContainer == null) return;
        hintContainer.setTranslationY(0f);
        hintContainer.setVisibility(View.VISIBLE);
    }

    private void hideHintContainer() {
        if (hintContainer == null) return;
        hintContainer.setTranslationY(0f);
        hintContainer.setVisibility(View.GONE);
    }

    /**
     * In this layout the pause icon pauses the live recording.
     */
    private void showPauseButton() {
        if (pauseContainer == null) return;
        pauseContainer.setTranslationY(0f);
        pauseContainer.setVisibility(View.VISIBLE);
        if (pauseIcon != null) {
            pauseIcon.clearColorFilter();
            pauseIcon.setImageResource(R.drawable.img_chat_voicerecorder_pause);
            pauseIcon.setClickable(true);
            pauseIcon.setOnClickListener(this::onPauseClick);
        }
    }

    private void hidePauseContainer() {
        if (pauseContainer == null) return;
        pauseContainer.setTranslationY(0f);
        pauseContainer.setVisibility(View.GONE);
        if (pauseIcon != null) {
            pauseIcon.setOnClickListener(null);
            pauseIcon.setClickable(false);
        }
    }

    private void transformButtons(float translationX, float translationY, float scaleX, float scaleY) {
        applyViewTransform(shadowMid, translationX, translationY, scaleX, scaleY);
        applyViewTransform(shadowOuter, translationX, translationY, scaleX, scaleY);
    }

    private void applyViewTransform(View view, float translationX, float translationY, float scaleX, float scaleY) {
        if (view == null) return;
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
    }

    private void resetButtonTransform() {
        if (sendContainer == null) return;
        sendContainer.setTranslationX(0f);
        sendContainer.setTranslationY(0f);
        sendContainer.setScaleX(1.0f);
        sendContainer.setScaleY(1.0f);
        transformButtons(0f, 0f, 1.0f, 1.0f);
        if (hintContainer != null) {
            hintContainer.setTranslationY(0f);
        }
        if (pauseContainer != null) {
            pauseContainer.setTranslationY(0f);
        }
    }

    /**
     * Returns everything to idle. It releases the player and deletes any merged preview file,
     * stops the timer and animations, clears flags including finishing, restores the input panel
     * and hides the overlay.
     */
    private void resetRecordingUi() {
        releasePlayer(true);
        cancelCountdown();
        stopPulseAnimation();
        clearClickListeners();
        resetSendLayout();
        previewMode = false;
        paused = false;
        finishing = false;
        remainingMillis = 60000L;
        restoreSourceView();
        if (blinkView != null) {
            blinkView.setVisibility(View.INVISIBLE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
        clearAmplitudes();
        if (pausedColumn != null) {
            pausedColumn.setVisibility(View.GONE);
        }
        if (cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
        }
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
            rootView.setClickable(false);
        }
        resetButtonTransform();
        resetButtonScale();
        hideHintContainer();
        hidePauseContainer();
    }

    private void resetTimerToMax() {
        remainingMillis = 60000L;
        startCountdown(remainingMillis);
    }

    /**
     * Gives a new start its id and marks it pending; an earlier start still running will see a
     * different id.
     */
    private long nextRequest() {
        requestCounter++;
        activeRequest = requestCounter;
        startPending = true;
        return activeRequest;
    }

    /**
     * Shows the overlay for a new take. A continuation (sendAfterStart) shows the send arrow, the
     * cancel text and the pause button at once; a new press shows the slide hint.
     */
    private void prepareRecordingUi() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
            rootView.setClickable(false);
        }
        resetSendLayout();
        resetButtonScale();
        paused = false;
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
        clearAmplitudes();
        if (pausedColumn != null) {
            pausedColumn.setVisibility(View.GONE);
        }
        if (previewToggle != null) {
            previewToggle.setVisibility(View.GONE);
            previewToggle.setOnClickListener(null);
        }
        if (previewHotspot != null) {
            previewHotspot.setVisibility(View.GONE);
            previewHotspot.setOnClickListener(null);
        }
        hidePauseContainer();
        if (timerView != null) {
            timerView.setVisibility(View.VISIBLE);
            timerView.setText(formatTimeWithTenths(0L));
        }
        if (sendIcon != null) {
            lastPulseTime = 0L;
            sendIcon.clearColorFilter();
            sendIcon.setImageResource(sendAfterStart ? R.drawable.voice_send_arrow : R.drawable.chat_input_voice);
            sendIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }
        if (cancelView != null) {
            cancelView.setTextColor(getTextColor());
            cancelView.setText(activity.getString(sendAfterStart ? R.string.chat_playvoice_cancel : R.string.voice_slide_here_to_cancel));
        }
        if (sendAfterStart) {
            hideHintContainer();
            showPauseButton();
        } else {
            showHintContainer();
        }
        blinkVisible = true;
        if (blinkView != null) {
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locked recording: the recorder keeps running, cancel and send become tappable, and the pause
     * button appears.
     */
    private void enterPreviewState() {
        previewMode = true;
        paused = false;
        cancelArmed = false;
        clearClickListeners();
        resetSendLayout();
        resetButtonTransform();
        hideHintContainer();
        if (cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setClickable(true);
            cancelView.setText(activity.getString(R.string.chat_playvoice_cancel));
            cancelView.setTextColor(getTextColor());
            cancelView.setOnClickListener(this::onRecordCancel);
        }
        if (sendIcon != null) {
            sendIcon.clearColorFilter();
            sendIcon.setImageResource(R.drawable.voice_send_arrow);
            sendIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            sendIcon.setClickable(true);
            sendIcon.setOnClickListener(this::onSendTapped);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(null);
            deleteButton.setClickable(false);
        }
        if (pausedColumn != null) {
            pausedColumn.setVisibility(View.GONE);
        }
        if (timerView != null) {
            timerView.setVisibility(View.VISIBLE);
        }
        if (blinkView != null) {
            blinkView.setVisibility(View.VISIBLE);
        }
        showPauseButton();
    }

    /**
     * Paused layout, shown after the segment was stored in pendingClip. The send button shrinks
     * and its tap calls finishRecording, which sends the clip because nothing is live. Delete
     * cancels, and the microphone icon resumes.
     */
    private void enterPausedState() {
        prepareSendForPause();
        if (cancelView != null) {
            cancelView.setVisibility(View.GONE);
        }
        if (blinkView != null) {
            blinkView.setVisibility(View.GONE);
        }
        if (timerView != null) {
            timerView.setVisibility(View.GONE);
        }
        if (pausedColumn != null) {
            pausedColumn.setVisibility(View.VISIBLE);
        }
        if (countdownView != null) {
            // Shows the clip's total stored length, not the time of the last segment alone.
            long elapsed = pendingClip != null ? pendingClip.startTime : recorder.getRecordDuration();
            elapsed = Math.max(0L, elapsed);
            countdownView.setText(formatDuration(elapsed));
        }
        if (waveform != null) {
            waveform.setOutgoingStyle(true);
            waveform.setColors(
                    ContextCompat.getColor(activity, R.color.chat_voice_recording_pause_wave_unplayed),
                    ContextCompat.getColor(activity, R.color.chat_voice_recording_pause_wave_played)
            );
            waveform.setPlaybackProgress(1.0f);
            // The waveform is drawn only from the levels stored during this session.
            waveform.setAmplitudes(buildWaveform(recordedAmplitudes));
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(this::onPreviewDelete);
        }
        if (pauseIcon != null) {
            pauseIcon.clearColorFilter();
            pauseIcon.setImageResource(R.drawable.chat_input_voice);
            pauseIcon.setClickable(true);
            pauseIcon.setOnClickListener(this::onResumeClick);
        }
        // The player is released but the previous preview file is kept; updatePreviewFromRecording
        // deletes it when it makes a new one.
        releasePlayer(false);
        updatePreviewFromRecording();
        updatePreviewControls();
    }

    /**
     * Layout after the recorder resumes in place: send stops and sends, cancel discards, and the
     * pause icon pauses again. The timer text shows elapsed time from remainingMillis.
     */
    private void enterRecordingState() {
        resetSendLayout();
        if (sendIcon != null) {
            sendIcon.clearColorFilter();
            sendIcon.setImageResource(R.drawable.voice_send_arrow);
            sendIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            sendIcon.setClickable(true);
            sendIcon.setOnClickListener(this::onSendFromPreview);
        }
        if (cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setClickable(true);
            cancelView.setText(activity.getString(R.string.chat_playvoice_cancel));
            cancelView.setTextColor(getTextColor());
            cancelView.setOnClickListener(this::onLockedCancelClick);
        }
        if (blinkView != null) {
            blinkView.setVisibility(View.VISIBLE);
        }
        if (timerView != null) {
            timerView.setVisibility(View.VISIBLE);
        }
        if (pausedColumn != null) {
            pausedColumn.setVisibility(View.GONE);
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(null);
            deleteButton.setClickable(false);
        }
        if (pauseIcon != null) {
            pauseIcon.clearColorFilter();
            pauseIcon.setImageResource(R.drawable.img_chat_voicerecorder_pause);
            pauseIcon.setClickable(true);
            pauseIcon.setOnClickListener(this::onResumeButtonClick);
        }
        if (timerView != null) {
            long elapsed = Math.max(0L, 60000L - remainingMillis);
            timerView.setText(formatTimeWithTenths(elapsed));
        }
        if (previewToggle != null) {
            previewToggle.setVisibility(View.GONE);
            previewToggle.setOnClickListener(null);
        }
        if (previewHotspot != null) {
            previewHotspot.setVisibility(View.GONE);
            previewHotspot.setOnClickListener(null);
        }
        releasePlayer(false);
    }

    /**
     * Play controls are shown and active only when there is a file to preview; both the toggle and
     * the hotspot start or pause playback.
     */
    private void updatePreviewControls() {
        if (previewToggle == null) return;
        boolean hasPreview = previewPath != null;
        if (previewHotspot != null) {
            previewHotspot.setVisibility(hasPreview ? View.VISIBLE : View.GONE);
            View.OnClickListener hotspotListener = hasPreview ? this::onPreviewPlayClick : null;
            previewHotspot.setOnClickListener(hotspotListener);
        }
        previewToggle.setVisibility(hasPreview ? View.VISIBLE : View.GONE);
        previewToggle.setImageResource(android.R.drawable.ic_media_play);
        View.OnClickListener toggleListener = hasPreview ? this::onPreviewToggleClick : null;
        previewToggle.setOnClickListener(toggleListener);
    }

    private void updatePlayIcon(boolean playing) {
        if (previewToggle == null) return;
        previewToggle.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /**
     * Shows a stored clip with no live recorder. finishing blocks resumeDraft and onHoldTalkAbort,
     * and remainingMillis is set from the clip length: 42000 ms leaves 18000. Delete discards the
     * draft, send sends the clip, and the microphone icon continues recording.
     */
    private void showPausedClip(VoiceSnapshot snapshot) {
        finishing = true;
        previewMode = true;
        paused = true;
        recording = false;
        remainingMillis = Math.max(0L, 60000L - Math.max(0L, snapshot.startTime));
        hideSourceView();
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
            rootView.setClickable(false);
        }
        hideHintContainer();
        cancelCountdown();
        clearClickListeners();
        prepareSendForClip(snapshot);
        if (cancelView != null) {
            cancelView.setVisibility(View.GONE);
        }
        if (blinkView != null) {
            blinkView.setVisibility(View.GONE);
        }
        if (timerView != null) {
            timerView.setVisibility(View.GONE);
        }
        if (pausedColumn != null) {
            pausedColumn.setVisibility(View.VISIBLE);
        }
        if (countdownView != null) {
            countdownView.setText(formatDuration(snapshot.startTime));
        }
        updatePreviewSource(snapshot);
        if (waveform != null) {
            waveform.setOutgoingStyle(true);
            waveform.setColors(
                    ContextCompat.getColor(activity, R.color.chat_voice_recording_pause_wave_unplayed),
                    ContextCompat.getColor(activity, R.color.chat_voice_recording_pause_wave_played)
            );
            waveform.setPlaybackProgress(1.0f);
            // No levels are kept for a stored clip, so the waveform shows flat 0.15 bars.
            waveform.setAmplitudes(buildWaveform(new ArrayList<>()));
        }
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(this::onRejectClick);
        }
        if (pauseContainer != null) {
            pauseContainer.setTranslationY(0f);
            pauseContainer.setVisibility(View.VISIBLE);
        }
        updatePreviewControls();
        if (pauseIcon != null) {
            pauseIcon.clearColorFilter();
            pauseIcon.setImageResource(R.drawable.chat_input_voice);
            pauseIcon.setClickable(true);
            pauseIcon.setOnClickListener(this::onReRecordClick);
        }
    }

    /**
     * Shrinks the button to a 34 dp send button with 12 dp margin. It is centred on the hint frame
     * after layout, and its tap sends through finishRecording.
     */
    private void prepareSendForPause() {
        if (sendContainer != null) {
            ViewGroup.LayoutParams lp = sendContainer.getLayoutParams();
            if (lp != null) {
                lp.width = dpToPxInt(34);
                lp.height = dpToPxInt(34);
                sendContainer.setLayoutParams(lp);
            }
            applyButtonMargin(12);
            sendContainer.setPadding(0, 0, 0, 0);
            sendContainer.setBackgroundResource(R.drawable.button_send_btn);
            sendContainer.setClickable(true);
            sendContainer.setOnClickListener(this::onSendPressed);
            scheduleHintPosition();
        }
        applyContainerSize(34);
        if (sendIcon != null) {
            sendIcon.setVisibility(View.GONE);
            sendIcon.setClickable(false);
            sendIcon.setOnClickListener(null);
        }
        resetButtonScale();
    }

    /**
     * Same small send button as in the paused layout, but its tap sends the given clip directly.
     */
    private void prepareSendForClip(VoiceSnapshot snapshot) {
        if (sendContainer != null) {
            ViewGroup.LayoutParams lp = sendContainer.getLayoutParams();
            if (lp != null) {
                lp.width = dpToPxInt(34);
                lp.height = dpToPxInt(34);
                sendContainer.setLayoutParams(lp);
            }
            applyButtonMargin(12);
            sendContainer.setPadding(0, 0, 0, 0);
            sendContainer.setBackgroundResource(R.drawable.button_send_btn);
            sendContainer.setClickable(true);
            sendContainer.setOnClickListener(v -> onSendClipClick(snapshot));
            scheduleHintPosition();
        }
        applyContainerSize(34);
        if (sendIcon != null) {
            sendIcon.setVisibility(View.GONE);
            sendIcon.setClickable(false);
            sendIcon.setOnClickListener(null);
        }
        resetButtonScale();
    }

    /**
     * A lone segment is previewed where it is. Several segments are joined into a new temp file,
     * which replaces and deletes the previous merged file; any failure leaves no preview.
     */
    private void updatePreviewSource(VoiceSnapshot snapshot) {
        if (snapshot == null || snapshot.segments == null || snapshot.segments.isEmpty()) {
            previewPath = null;
            return;
        }
        if (snapshot.segments.size() == 1) {
            previewPath = (String) snapshot.segments.get(0);
            return;
        }
        String dir = VoiceFileUtils.getVoiceDirWithSlash(activity);
        if (dir == null) {
            previewPath = null;
            return;
        }
        String candidate = dir + VoiceFileUtils.buildM4aFileName("temp_preview_" + System.currentTimeMillis());
        boolean ok = VoiceM4aConcatenator.concatenateToFile(snapshot.segments, candidate);
        if (ok) {
            if (mergedPreviewPath != null && !mergedPreviewPath.equals(candidate)) {
                deleteFile(mergedPreviewPath);
            }
            mergedPreviewPath = candidate;
            previewPath = candidate;
        } else {
            previewPath = null;
        }
    }

    /**
     * Uses the pending clip when it has segments. Otherwise it copies the last segment to a new
     * temp file kept in mergedPreviewPath, so releasePlayer(true) deletes the copy and not the
     * segment.
     */
    private void updatePreviewFromRecording() {
        if (pendingClip != null && pendingClip.segments != null && !pendingClip.segments.isEmpty()) {
            updatePreviewSource(pendingClip);
            return;
        }
        String path = recordFilePath;
        if (path == null || path.isEmpty()) {
            previewPath = null;
            return;
        }
        File f = new File(path);
        if (!f.exists() || f.length() < 1L) {
            previewPath = null;
            return;
        }
        String dir = VoiceFileUtils.getVoiceDirWithSlash(activity);
        if (dir == null) {
            previewPath = null;
            return;
        }
        String candidate = dir + VoiceFileUtils.buildM4aFileName("temp_preview_live_" + System.currentTimeMillis());
        boolean ok = copyFile(path, candidate);
        if (ok) {
            if (mergedPreviewPath != null && !mergedPreviewPath.equals(candidate)) {
                deleteFile(mergedPreviewPath);
            }
            mergedPreviewPath = candidate;
            previewPath = candidate;
        } else {
            previewPath = null;
        }
    }

    /**
     * Overwrites the target. An empty or missing source fails without creating it, and a failed
     * copy deletes the partial target.
     */
    private boolean copyFile(String sourcePath, String destPath) {
        File source = new File(sourcePath);
        if (!source.exists() || source.length() < 1L) return false;
        byte[] buffer = new byte[8192];
        try (java.io.FileInputStream in = new java.io.FileInputStream(source);
             java.io.FileOutputStream out = new java.io.FileOutputStream(destPath, false)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Exception ex) {
            android.util.Log.w(TAG, "copy preview source failed: " + ex.getMessage(), ex);
            deleteFile(destPath);
            return false;
        }
    }

    /**
     * Pauses when playing, otherwise plays. A new player is created and prepared on this thread; a
     * paused one continues from its position. A failure releases the player and shows a toast.
     */
    private void togglePlayback() {
        if (previewPath == null) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception ignore) {
            }
            updatePlayIcon(false);
            return;
        }
        if (mediaPlayer == null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(previewPath);
                mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
                mediaPlayer.prepare();
            } catch (Exception e) {
                releasePlayer(false);
                WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
                return;
            }
        }
        try {
            mediaPlayer.start();
            updatePlayIcon(true);
        } catch (Exception e) {
            releasePlayer(false);
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * Rewinds so the next tap plays from the start.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        updatePlayIcon(false);
        try {
            mp.seekTo(0);
        } catch (Exception ignore) {
        }
    }

    /**
     * Stops and frees the player. With removeMerged the temp preview file is also deleted and the
     * preview path cleared; without it the path is kept so playback can be created again.
     */
    private void releasePlayer(boolean removeMerged) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignore) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception ignore) {
            }
            mediaPlayer = null;
        }
        updatePlayIcon(false);
        if (removeMerged && mergedPreviewPath != null) {
            deleteFile(mergedPreviewPath);
            mergedPreviewPath = null;
        }
        if (removeMerged) {
            previewPath = null;
        }
    }

    private void clearAmplitudes() {
        recordedAmplitudes.clear();
    }

    /**
     * 1-2-1 smoothing with the end values kept: 0.2, 0.6, 0.2 gives a middle of (0.2 + 1.2 + 0.2)
     * / 4 = 0.4.
     */
    private static float[] smoothAmplitudes(float[] v) {
        if (v.length < 3) return v;
        float[] smooth = new float[v.length];
        smooth[0] = v[0];
        int i;
        for (i = 1; i < v.length - 1; i++) {
            smooth[i] = (v[i - 1] + v[i] * 2.0f + v[i + 1]) * 0.25f;
        }
        smooth[v.length - 1] = v[v.length - 1];
        return smooth;
    }

    /**
     * Always returns WAVE_BARS values. No samples gives flat 0.15 bars. Fewer than 52 samples are
     * read at each bar's centre; 52 or more are reduced to bucket peaks and scaled against the
     * loudest bar.
     */
    private static float[] buildWaveform(ArrayList<Float> buf) {
        if (buf == null || buf.isEmpty()) {
            float[] fallback = new float[WAVE_BARS];
            for (int i = 0; i < WAVE_BARS; i++) {
                fallback[i] = 0.15f;
            }
            return fallback;
        }
        int total = buf.size();
        if (total < WAVE_BARS) {
            float[] padded = new float[WAVE_BARS];
            // Map each display bar to a source sample so full duration is covered from the start.
            for (int i = 0; i < WAVE_BARS; i++) {
                // With 26 samples, bars 0 and 1 read sample 0, bars 2 and 3 read sample 1, and so
                // on, so each sample fills two bars.
                int idx = (int) (((i + 0.5f) / WAVE_BARS) * total);
                if (idx >= total) idx = total - 1;
                padded[i] = buf.get(idx);
            }
            return smoothAmplitudes(padded);
        }
        // Whole-number bucket size, with the remainder going to the last bar: 400 samples give
        // buckets of 7, and the last bar covers samples 357 to 399.
        int bucketSize = Math.max(1, total / WAVE_BARS);
        float[] peaks = new float[WAVE_BARS];
        for (int i = 0; i < WAVE_BARS; i++) {
            int start = i * bucketSize;
            int end = i == WAVE_BARS - 1 ? total : Math.min(total, start + bucketSize);
            float max = 0.04f;
            for (int j = start; j < end; j++) {
                float v = buf.get(j);
                if (v > max) max = v;
            }
            peaks[i] = max;
        }
        float globalMax = 0.02f;
        for (float p : peaks) {
            if (p > globalMax) globalMax = p;
        }
        float[] normalized = new float[WAVE_BARS];
        for (int i = 0; i < WAVE_BARS; i++) {
            normalized[i] = Math.min(1.0f, peaks[i] / globalMax);
        }
        return smoothAmplitudes(normalized);
    }

    /**
     * Posted so the position is computed after the size change has been laid out.
     */
    private void scheduleHintPosition() {
        if (sendContainer == null || rootView == null) return;
        View inputView = rootView.findViewById(R.id.chat_voice_recording_hint_frame_ll);
        if (inputView == null) return;
        sendContainer.post(() -> positionHint(inputView));
    }

    private void onPauseClick(View v) {
        tryPauseRecording();
    }

    private void onResumeClick(View v) {
        resumeRecording();
    }

    private void onRejectClick(View v) {
        discardRecording();
    }

    private void onReRecordClick(View v) {
        resumeSavedRecording();
    }

    private void onSendClipClick(VoiceSnapshot snapshot) {
        sendClip(snapshot);
    }

    private void onPreviewToggleClick(View v) {
        togglePlayback();
    }

    private void onPreviewPlayClick(View v) {
        togglePlayback();
    }

    /**
     * Wired to the pause icon in the resumed layout; it pauses again.
     */
    private void onResumeButtonClick(View v) {
        tryPauseRecording();
    }

    private void onLockedCancelClick(View v) {
        cancelRecording();
    }

    private void onSendFromPreview(View v) {
        finishRecording();
    }

    private void onRecordCancel(View v) {
        cancelRecording();
    }

    private void onSendTapped(View v) {
        finishRecording();
    }

    private void onSendPressed(View v) {
        finishRecording();
    }

    private void onPreviewDelete(View v) {
        cancelRecording();
    }

    /**
     * Pauses only a locked, live recording. The segment is stopped and stored first, and paused is
     * set only once that worked.
     */
    private void tryPauseRecording() {
        if (!previewMode || !recording || paused) return;
        if (!appendToPendingClip()) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        paused = true;
        stopTimerForPause();
        enterPausedState();
    }

    private void stopTimerForPause() {
        cancelCountdown();
    }

    /**
     * Stops the recorder and adds its file to a new clip built from the pending one. A file under
     * 100 bytes is deleted and reported as a failure. Duration adds up: 20000 + 7000 gives 27000.
     * The clip is saved after each pause.
     */
    private boolean appendToPendingClip() {
        long duration = recorder.getRecordDuration();
        String path = stopRecorder(false);
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File f = new File(path);
        if (!f.exists() || f.length() < 100L) {
            deleteFile(path);
            return false;
        }
        VoiceSnapshot updated = new VoiceSnapshot();
        if (pendingClip != null && pendingClip.segments != null) {
            updated.segments.addAll(pendingClip.segments);
            updated.startTime = Math.max(0L, pendingClip.startTime);
        }
        updated.segments.add(path);
        updated.startTime += Math.max(0L, duration);
        pendingClip = updated;
        VoiceDraftStore.saveSnapshot(activity.getApplicationContext(), chatType, sessionId, updated);
        VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
        return true;
    }

    /**
     * Continues a stored clip from the draft store rather than from memory; if the draft is gone
     * the shown clip is discarded. sendAfterStart makes the new start go straight to the locked
     * layout.
     */
    private void resumeSavedRecording() {
        VoiceSnapshot snapshot = VoiceDraftStore.loadSnapshot(activity.getApplicationContext(), chatType, sessionId);
        if (snapshot == null || snapshot.segments == null || snapshot.segments.isEmpty()) {
            discardRecording();
            return;
        }
        releasePlayer(true);
        finishing = false;
        previewMode = false;
        paused = false;
        pendingClip = snapshot;
        sendAfterStart = true;
        startRecordingAsync();
    }

    /**
     * Throws away the shown clip. It clears the stored draft, deletes any merged preview file and
     * returns to idle.
     */
    private void discardRecording() {
        clearClickListeners();
        releasePlayer(true);
        finishing = false;
        previewMode = false;
        paused = false;
        VoiceDraftStore.clearDraft(activity.getApplicationContext(), chatType, sessionId);
        VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
        resetRecordingUi();
    }

    /**
     * Resets the UI before sending. A lone segment is sent as it is and only clearDraftMeta is
     * called; several segments are joined into a temp file, and the draft is cleared only after
     * the join succeeds.
     */
    private void sendClip(VoiceSnapshot snapshot) {
        if (snapshot == null || snapshot.segments == null || snapshot.segments.isEmpty()) return;
        clearClickListeners();
        releasePlayer(true);
        finishing = false;
        previewMode = false;
        paused = false;
        resetRecordingUi();
        if (snapshot.segments.size() == 1) {
            String path = (String) snapshot.segments.get(0);
            VoiceDraftStore.clearDraftMeta(activity.getApplicationContext(), chatType, sessionId);
            VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
            new VoiceSender(activity, targetId, sessionId, path, snapshot.startTime).sendRecordedVoice();
            return;
        }
        String dir = VoiceFileUtils.getVoiceDirWithSlash(activity);
        if (dir == null) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        String out = dir + VoiceFileUtils.buildM4aFileName("temp_merged_" + System.currentTimeMillis());
        boolean ok = VoiceM4aConcatenator.concatenateToFile(snapshot.segments, out);
        if (!ok) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        VoiceDraftStore.clearDraft(activity.getApplicationContext(), chatType, sessionId);
        VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
        new VoiceSender(activity, targetId, sessionId, out, snapshot.startTime).sendRecordedVoice();
    }

    /**
     * Sends a clip with no live segment. A clip under one second in total is shown again with a
     * hint instead of being sent, and the draft is cleared as in sendClip.
     */
    private void sendClipOrMerge(VoiceSnapshot clip) {
        if (clip == null || clip.segments == null || clip.segments.isEmpty()) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        if (clip.startTime < 1000L) {
            WidgetUtils.showToast(activity, activity.getString(R.string.say_time_short), WidgetUtils.ToastType.INFO);
            showPausedClip(clip);
            return;
        }
        if (clip.segments.size() == 1) {
            String path = (String) clip.segments.get(0);
            VoiceDraftStore.clearDraftMeta(activity.getApplicationContext(), chatType, sessionId);
            VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
            new VoiceSender(activity, targetId, sessionId, path, clip.startTime).sendRecordedVoice();
            return;
        }
        String dir = VoiceFileUtils.getVoiceDirWithSlash(activity);
        if (dir == null) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        String out = dir + VoiceFileUtils.buildM4aFileName("temp_merged_" + System.currentTimeMillis());
        boolean ok = VoiceM4aConcatenator.concatenateToFile(clip.segments, out);
        if (!ok) {
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        VoiceDraftStore.clearDraft(activity.getApplicationContext(), chatType, sessionId);
        VoiceDraftStore.notifyListRefresh(activity.getApplicationContext(), chatType, sessionId);
        new VoiceSender(activity, targetId, sessionId, out, clip.startTime).sendRecordedVoice();
    }

    private void resumeRecording() {
        if (!previewMode || !paused) return;
        if (!recording) {
            // Nothing is recording any more: start a new segment that will be appended to the clip.
            releasePlayer(false);
            paused = false;
            sendAfterStart = true;
            startRecordingAsync();
            return;
        }
        // A recorder that is still live is resumed in place, and the countdown restarts from the
        // saved remainder.
        try {
            recorder.resumeRecording();
        } catch (Exception e) {
            Log.e(TAG, "resumeRecording failed: " + e.getMessage(), e);
            WidgetUtils.showToast(activity, activity.getString(R.string.record_fail), WidgetUtils.ToastType.WARN);
            return;
        }
        paused = false;
        restartCountdown();
        enterRecordingState();
    }

    /**
     * With no budget left the take is sent at once instead of starting an empty timer.
     */
    private void restartCountdown() {
        long rest = Math.max(0L, remainingMillis);
        if (rest <= 0L) {
            finishRecording();
            return;
        }
        startCountdown(rest);
    }

    /**
     * Budget left for a continuation: a clip of 45000 ms leaves 15000 ms, and a clip of 60 s or
     * more leaves 0.
     */
    private long remainingFromClip() {
        if (pendingClip == null) return 60000L;
        long elapsed = Math.max(0L, pendingClip.startTime);
        return Math.max(0L, 60000L - elapsed);
    }

}
