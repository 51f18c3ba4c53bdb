/*
 * Groups small messaging helpers: four text methods return their argument unchanged, and
 * sendMessage calls app.im.MessageSender.send and returns its int result.
 */
package app.chat.forward;

import android.content.Context;

import app.im.MessageSender;

public abstract class MessageSendHelper {
    /**
     * A null input comes back as null.
     */
    public static String identityText(String content) {
        return content;
    }

    public static String echoText(String content) {
        return content;
    }

    public static int sendMessage(Context mContext, String to_user_uid, String content, boolean chatting, int msgType) {
        return MessageSender.send(mContext, to_user_uid, content, true, 34);
    }

    public static String passThroughText(String content) {
        return content;
    }

    public static String rawText(String content) {
        return content;
    }
}
