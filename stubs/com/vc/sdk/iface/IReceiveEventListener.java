package com.vc.sdk.iface;

/** Stand-in for the P2P video SDK's event listener (see com.vc.sdk.activity.VideoActivity). */
public interface IReceiveEventListener {
    void onReceiveEvent(int eventType, long fromAccount, byte[] detail);
}
