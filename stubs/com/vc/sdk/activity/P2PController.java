package com.vc.sdk.activity;

import com.vc.sdk.iface.IReceiveEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the P2P video SDK's call signalling (native, not served). An in-process switchboard
 * keyed by account: a request waits for the peer, the peer's receive tells the requester that the
 * call was answered (event 7 for video, 8 for voice), and a close tells the peer (15 video closed,
 * 18 voice closed). Events go to the listener each account registered.
 */
public class P2PController {
    private static final Map<Long, IReceiveEventListener> LISTENERS = new HashMap<>();
    /** account of the requester -> account it asked. */
    private static final Map<Long, Long> REQUESTS = new HashMap<>();
    private long account;

    public synchronized int requestAction(long myAccount, long peerAccount, String apn, int chatType) {
        if (peerAccount == 0 || peerAccount == myAccount) return -1;
        account = myAccount;
        REQUESTS.put(myAccount, peerAccount);
        return 0;
    }

    public synchronized int receiveAction(long myAccount, long peerAccount, String apn, int chatType, int flags) {
        if (peerAccount == 0 || peerAccount == myAccount) return -1;
        account = myAccount;
        Long asked = REQUESTS.get(peerAccount);
        if (asked != null && asked == myAccount) {
            REQUESTS.remove(peerAccount);
            send(peerAccount, chatType == 2 ? 7 : 8, myAccount);
        }
        return 0;
    }

    public synchronized void closeAction(long myAccount, long peerAccount, int chatType) {
        REQUESTS.remove(myAccount);
        send(peerAccount, chatType == 2 ? 15 : 18, myAccount);
    }

    public synchronized void registryRequestEventListener(IReceiveEventListener listener) {
        LISTENERS.put(account, listener);
    }

    public synchronized void unRegistryRequestEventListener(IReceiveEventListener listener) {
        LISTENERS.values().remove(listener);
    }

    private static void send(long to, int event, long from) {
        IReceiveEventListener l = LISTENERS.get(to);
        if (l != null) l.onReceiveEvent(event, from, new byte[0]);
    }
}
