package app.request.mapper;

import coil.request.i_2;

import okhttp3.HttpUrl;

public final class HttpUrlToStringMapper implements Mapper<HttpUrl, String> {

    @Override
    public String map(HttpUrl data, i_2 options) {
        // A null data throws NullPointerException here; there is no null check.
        return data.toString();
    }
}
