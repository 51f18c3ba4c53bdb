/*
 * Plays one-shot sound resources through a single shared instance. Each play creates a new
 * MediaPlayer that releases itself on completion. The last one started is kept so stop can halt
 * and release it early.
 */
package app.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundPlayer2 {

    private static final String logTag = "p";

    private static SoundPlayer2 instance;
    private Context context;
    private MediaPlayer current;

    private SoundPlayer2(Context context) {
        // Keeps the application context so the shared instance does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static SoundPlayer2 getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer2(context);
        }
        return instance;
    }

    /**
     * 创建 MediaPlayer 对象
     */
    public MediaPlayer createPlayer(int file) {
        try {
            // MediaPlayer.create returns null on failure, so the next line throws
            // NullPointerException, which lands in the catch and makes the method return null.
            MediaPlayer player = MediaPlayer.create(context, file);
            player.setOnCompletionListener((MediaPlayer mp) -> releasePlayer(player, mp));
            return player;
        } catch (Exception exc) {
            Log.e(logTag,  exc.getMessage(), exc);
            return null;
        }
    }

    /**
     * 播放
     */
    public void play(int file) {
        MediaPlayer mp = createPlayer(file);
        if (mp != null) {
            current = mp;
            mp.start();
        }
    }

    /** Stops the one-shot sound started last by play, if it is still playing. */
    public void stop() {
        MediaPlayer mp = current;
        // Cleared first so a second stop call does nothing.
        current = null;
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
            } catch (IllegalStateException ignored) {
                // already completed and released
            }
        }
    }

    /**
     * 释放 MediaPlayer 对象
     */
    private static void releasePlayer(MediaPlayer player, MediaPlayer mp) {
        player.release();
    }

}
