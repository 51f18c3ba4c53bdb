package com.selsatec.chat.network.http;

public abstract class S3Url {
    /**
     * Appends url unchanged to the fixed base, so a leading slash in url gives a double slash.
     */
    public static String buildS3Url(String url) {
        return ServerHosts.toServer("https://s3.service.example/") + url;
    }
}
