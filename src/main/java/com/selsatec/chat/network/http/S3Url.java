package com.selsatec.chat.network.http;

public abstract class S3Url {
    /**
     * Appends objectKey unchanged to the fixed base, so a leading slash in objectKey gives a
     * double slash.
     */
    public static String buildS3Url(String objectKey) {
        return ServerHosts.toServer("https://s3.service.example/") + objectKey;
    }
}
