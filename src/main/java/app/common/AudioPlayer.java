package app.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Plays one audio file at a time. When playback ends or is stopped the stop observer is told.
 * A singleton player (isSingleton) stops whatever another singleton player is playing first.
 */
public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private static AudioPlayer current;

    protected final Context context;
    private final boolean singleton;
    private Observer stopObserver;
    private MediaPlayer player;

    public AudioPlayer(Context context, boolean isSingleton, Observer stopObserver) {
        this.context = context;
        this.singleton = isSingleton;
        this.stopObserver = stopObserver;
    }

    public AudioPlayer(Context context, boolean isSingleton) {
        this(context, isSingleton, null);
    }

    public AudioPlayer setStopObserver(Observer observer) {
        this.stopObserver = observer;
        return this;
    }

    /** Plays path from the start; throws when it can't be opened. */
    public void play(String path) throws Exception {
        stop();
        if (singleton) {
            synchronized (AudioPlayer.class) {
                if (current != null && current != this)
                    current.stop();
                current = this;
            }
        }
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(path);
            p.setOnCompletionListener(mp -> stop());
            p.prepare();
            p.start();
        } catch (Exception e) {
            p.release();
            throw e;
        }
        player = p;
    }

    public boolean isPlaying() {
        return player != null;
    }

    /** Stops playback, if any, and tells the stop observer. */
    public void stop() {
        MediaPlayer p = player;
        if (p == null)
            return;
        player = null;
        try {
            p.stop();
        } catch (Exception e) {
            Log.w(TAG, "stop", e);
        }
        p.release();
        if (stopObserver != null)
            stopObserver.update(new Observable(), null);
    }

    public void release() {
        stop();
        synchronized (AudioPlayer.class) {
            if (current == this)
                current = null;
        }
    }
}
