package chat.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.BaseAdapter;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.io.File;

import app.voice.VoiceLoader;

/**
 * Plays the voice messages of a chat list, one at a time. The message playing is kept by the
 * adapter (getPlayingMessage / setPlayingMessage) so its rows can show the play state.
 */
public abstract class ChatDeleteTracker {
    private static final String TAG = "ChatVoicePlayer";

    private final Context context;
    private final BaseAdapter adapter;
    private MediaPlayer player;

    public ChatDeleteTracker(Context context, BaseAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    protected abstract Message getPlayingMessage();

    protected abstract void setPlayingMessage(Message msg);

    /** Logs a voice UI event. */
    public static void track(String event) {
        Log.d(TAG, event);
    }

    public boolean isPlaying(Message message) {
        Message playing = getPlayingMessage();
        return message != null && playing != null
                && message.getFingerPrintOfProtocal() != null
                && message.getFingerPrintOfProtocal().equals(playing.getFingerPrintOfProtocal());
    }

    /** Marks message as the one about to play (stopping any other first). */
    public void prepare(Message message, boolean refresh) {
        stopPlayer();
        setPlayingMessage(message);
        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Plays the message's local voice file; false when there is none or it can't be played. */
    public boolean play(Message message, boolean forwardable) {
        String path = context instanceof Activity ? VoiceLoader.getLocalVoicePath((Activity) context, message) : null;
        if (path == null || !new File(path).exists()) {
            return false;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(mp -> reset(true));
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "voice play failed: " + path, e);
            stopPlayer();
            return false;
        }
    }

    /** No message is playing any more. */
    public void reset(boolean refresh) {
        stopPlayer();
        setPlayingMessage(null);
        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    public void stop() {
        reset(true);
    }

    public void release() {
        reset(false);
    }

    private void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }
}
