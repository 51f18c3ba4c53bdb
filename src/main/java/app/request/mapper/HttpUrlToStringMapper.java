/*
 * Converts an OkHttp HttpUrl to its string form, and the options are not used.
 */
package app.request.mapper;

import coil.request.Options;

import okhttp3.HttpUrl;

public final class HttpUrlToStringMapper implements Mapper<HttpUrl, String> {

    @Override
    public String map(HttpUrl data, Options options) {
        return data.toString();
    }
}
