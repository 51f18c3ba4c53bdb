/*
 * Opens the friend chat screen when notified: the notification data is taken as the peer's uid and
 * turned into a chat intent started from the held activity.
 */
package app.chat.forward;

import android.app.Activity;

import com.selsatec.chat.utils.ActivityIntents;

import java.util.Observable;

import app.common.ObserverBase;

public class ChatOpenObserver extends ObserverBase {

    private Activity activity;

    public ChatOpenObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Observable observable, Object data) {
        // Data must be a String; with a null activity nothing starts.
        String chatUserUid = (String) data;
        if (activity != null)
            activity.startActivity(ActivityIntents.getFriendChattingIntentWithVoice(activity, chatUserUid, true, System.currentTimeMillis()));
    }
}
