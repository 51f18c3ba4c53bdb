package com.tencent.trtc;

/** Stand-in for TRTC's definitions: only the payload-encryption config that the code fills. */
public class TRTCCloudDef {
    public static class TRTCPayloadPrivateEncryptionConfig {
        public int encryptionAlgorithm;
        public String encryptionKey;
        public byte[] encryptionSalt = new byte[32];
    }
}
