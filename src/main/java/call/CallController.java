package call;

import android.view.ViewGroup;

/**
 * State of the real-time voice chat a chat screen hosts: whether one is running, starting and
 * ending it, and the banner area that shows it.
 */
public interface CallController {
    boolean isChatting();

    /**
     * Starts the real-time voice chat with the peer.
     *
     * @param caller true when this side asked for the chat, false when it answers a request
     * @param requestTime the request's time in ms, or -1 when unknown
     */
    void startChat(boolean caller, String peerUid, long requestTime);

    /** Ends a running chat; hide also hides the banner. */
    void release(boolean hide);

    /** Whether the chat banner is to be shown on the screen. */
    void setShowing(boolean showing);

    ViewGroup getBannerContainer();
}
