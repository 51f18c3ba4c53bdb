package app.common;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AAC/M4A file. While recording it reports, every tick on the main
 * thread, the elapsed time (onDurationChanged, in ms) and the raw peak amplitude 0..32767
 * (onAmplitude, onAmplitudeChanged, onVolumeChanged). Durations are in milliseconds.
 */
public class VoiceRecorder {
    private static final long TICK_MS = 100;

    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder mediaRecorder;
    private String filePath;
    private volatile boolean recording;
    private long startedAt;
    private long recordedBefore;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording)
                return;
            onDurationChanged(getDuration());
            double amplitude = 0;
            try {
                amplitude = mediaRecorder != null ? mediaRecorder.getMaxAmplitude() : 0;
            } catch (Exception ignore) {
            }
            onAmplitude(amplitude);
            onAmplitudeChanged(amplitude);
            onVolumeChanged(amplitude);
            handler.postDelayed(this, TICK_MS);
        }
    };

    public VoiceRecorder(Context context) {
        this.context = context;
    }

    /** Readies the recorder for a new recording: any running one is dropped and the time reset. */
    public void prepare() {
        reset();
    }

    public void reset() {
        if (recording) {
            try {
                stop();
            } catch (Exception ignore) {
            }
        }
        recordedBefore = 0;
        startedAt = 0;
    }

    /** Starts recording into path; throws when the microphone can't be opened. */
    public synchronized void start(String path) throws IOException {
        File dir = new File(path).getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(path);
            r.prepare();
            r.start();
        } catch (IOException | RuntimeException e) {
            r.release();
            throw e;
        }
        mediaRecorder = r;
        filePath = path;
        recordedBefore = 0;
        startedAt = SystemClock.elapsedRealtime();
        recording = true;
        handler.post(ticker);
    }

    public void startRecording(String path) throws IOException {
        start(path);
    }

    /** Stops and returns the recorded file's path. */
    public synchronized String stop() {
        if (mediaRecorder != null) {
            recordedBefore = getDuration();
            recording = false;
            handler.removeCallbacks(ticker);
            try {
                mediaRecorder.stop();
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        recording = false;
        return filePath;
    }

    public String stopRecording() {
        return stop();
    }

    /** Continues a paused recording into the same file. */
    public synchronized void resumeRecording() {
        if (mediaRecorder == null)
            throw new IllegalStateException("not recording");
        mediaRecorder.resume();
        recordedBefore = getDuration();
        startedAt = SystemClock.elapsedRealtime();
        recording = true;
        handler.post(ticker);
    }

    public boolean isRecording() {
        return recording;
    }

    /** Milliseconds recorded so far (the whole recording once stopped). */
    public long getDuration() {
        return recording ? recordedBefore + SystemClock.elapsedRealtime() - startedAt : recordedBefore;
    }

    public long getRecordDuration() {
        return getDuration();
    }

    protected void onDurationChanged(long duration) {
    }

    protected void onAmplitude(double value) {
    }

    protected void onAmplitudeChanged(double amplitudeRate) {
    }

    protected void onVolumeChanged(double volume) {
    }
}
