package chat.ui;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Revokes received by the dispatchers (typeu 99): each is kept, keyed by chat type, session and message fingerprint,
 * until the session is released (ImSessionManager.logoutAndRelease calls clearPending).
 * Chat types: 0 friend, 1 guest, 2 group.
 */
public class RevokeManager {

    private static final String TAG = RevokeManager.class.getSimpleName();

    private static final Map<String, String> pending = new LinkedHashMap<>();

    public static void handleRevokedMessage(int chatType, String fingerPrint, String sessionId, String body) {
        Log.d(TAG, "revoke received: chatType=" + chatType + ", session=" + sessionId + ", fp=" + fingerPrint);
        synchronized (pending) {
            pending.put(chatType + ":" + sessionId + ":" + fingerPrint, body);
        }
    }

    public void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
