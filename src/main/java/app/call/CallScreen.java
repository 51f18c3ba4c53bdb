package app.call;

/**
 * The screen of a running legacy voice/video call (VideoActivityNew). The session core holds the
 * one in front, and incoming call commands (peer hung up, peer switched to voice or video) reach it
 * through these methods.
 */
public interface CallScreen {
    void finish();

    /** Shows a status line; alert plays the end sound. */
    void showHint(String text, boolean alert);

    /** Enters video mode; fromPeer is true when the peer asked for it. */
    void onVideoModeEntered(boolean fromPeer);

    /** Enters voice-only mode; fromPeer is true when the peer asked for it. */
    void onVoiceModeEntered(boolean fromPeer);
}
