package call;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selvanor.chat.common.dto.cnst.UserProtocalsType;

import app.account.AccountService;
import app.chat.forward.MessageSendHelper;
import app.util.ThreadUtils2;

/**
 * The real-time voice chat state of one chat screen, and the banner it adds on top of the screen
 * while a chat runs. One chat can run at a time in the process: isRealTimeChatting() tells the
 * other screens (a video call request is then refused).
 */
public class CallStatus implements CallController {
    private static CallStatus running;

    private final Activity activity;
    private final FrameLayout bannerContainer;
    private final TextView bannerText;
    private String peerUid;
    private boolean chatting;
    private boolean showing = true;

    public CallStatus(Activity activity) {
        this.activity = activity;
        this.bannerContainer = new FrameLayout(activity);
        this.bannerText = new TextView(activity);
        bannerContainer.addView(bannerText);
        bannerContainer.setVisibility(View.GONE);
        activity.addContentView(bannerContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public static synchronized boolean isRealTimeChatting() {
        return running != null;
    }

    @Override
    public boolean isChatting() {
        return chatting;
    }

    @Override
    public void startChat(boolean caller, String peerUid, long requestTime) {
        synchronized (CallStatus.class) {
            if (running != null && running != this) {
                running.release(true);
            }
            running = this;
        }
        this.peerUid = peerUid;
        this.chatting = true;
        if (!caller) signal(true);
        bannerText.setText(activity.getString(R.string.real_time_chat_running, peerUid));
        showing = true;
        bannerContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void release(boolean hide) {
        synchronized (CallStatus.class) {
            if (running == this) running = null;
        }
        if (chatting) signal(false);
        chatting = false;
        peerUid = null;
        if (hide) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /** Tells the peer off the main thread, with this side's uid: accepted (typeu 34) or ended (35), as ImEventDispatcher takes them. */
    private void signal(boolean accepted) {
        String to = peerUid, me = AccountService.getInstance().getLoginUserId();
        ThreadUtils2.runInBackground(() -> {
            if (accepted) MessageSendHelper.sendMessage(activity, to, me, true, 34);
            else app.im.MessageSender.send(activity, to, me, true, UserProtocalsType.MT35_OF_REAL$TIME$VOICE_END$CHATTING);
        });
    }

    @Override
    public void setShowing(boolean showing) {
        this.showing = showing;
        bannerContainer.setVisibility(showing && chatting ? View.VISIBLE : View.GONE);
    }


    @Override
    public ViewGroup getBannerContainer() {
        return bannerContainer;
    }
}
