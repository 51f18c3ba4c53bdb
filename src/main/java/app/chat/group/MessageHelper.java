/*
 * Sends a message by passing it, the recipient id and the observer to PrivateChatStore.dispatch
 * with the flag set to true.
 */
package app.chat.group;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

public abstract class MessageHelper {

    public static void sendMessage(Activity activity, Message message, String toUserId, Observer observer) {
        PrivateChatStore.dispatch(activity, true, message, toUserId, observer);
    }
}
