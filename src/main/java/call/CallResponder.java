package call;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;

/**
 * Answers a legacy P2P call: opens the call screen on the answering side, which joins the
 * caller's session.
 */
public class CallResponder {
    private static final String TAG = "CallResponder";

    /**
     * @param chatType 1 voice-only, 2 video
     * @param peerAccount the caller's account
     */
    public static void respond(Context context, int chatType, long peerAccount, String peerName) {
        Log.i(TAG, "answering " + peerName + " (" + peerAccount + "), chatType=" + chatType);
        Intent intent = new Intent(context, VideoActivityNew.class)
                .putExtra("receive", true)
                .putExtra("toAccount", peerAccount)
                .putExtra("type", chatType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
