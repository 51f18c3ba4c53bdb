package com.tencent.trtc;

/**
 * Stand-in for Tencent's TRTC engine (native, not served here). It checks the payload-encryption
 * setting it is given; no media is sent.
 */
public class TRTCCloud {

    /** Returns 0 (success); enabling needs a config with a key. */
    public int enablePayloadPrivateEncryption(boolean enabled, TRTCCloudDef.TRTCPayloadPrivateEncryptionConfig config) {
        if (enabled && (config == null || config.encryptionKey == null || config.encryptionKey.isEmpty())) {
            return -1;
        }
        return 0;
    }
}
