package com.leon.funwallet.tokenSupport;

import com.leon.funwallet.KeyService;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The wallet backend (commitTransfer, red envelopes) and the HTTP client the wallet's chain calls
 * use. Setting: when the system property "wallet.chain.node" names a base URL, every request of
 * that client goes to it instead, as base + "/" + original host + original path and query (the
 * chain-node stand-in answers there); unset, "security.server" (host:port of the server stand-in)
 * is that base; both unset, requests go out unchanged.
 */
public class HttpData {
    public static final String WALLET_SERVICE_URL = "https://wallet.service.example/api";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Set by LaunchScreenActivity; signs the requests that post() sends. */
    public static KeyService keyService;

    private static OkHttpClient client;

    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                    .build();
        }
        return client;
    }

    static Request redirect(Request request) {
        String node = System.getProperty("wallet.chain.node");
        String server = System.getProperty("security.server");
        if ((node == null || node.isEmpty()) && server != null && !server.isEmpty()) node = "http://" + server;
        if (node == null || node.isEmpty()) return request;
        HttpUrl url = request.url();
        HttpUrl target = HttpUrl.get(node + "/" + url.host() + url.encodedPath()
                + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()));
        return request.newBuilder().url(target).build();
    }

    /** Posts the parameters signed with the account's key; the backend's JSON answer, or null. */
    public static String post(Map<String, String> params) throws Exception {
        JSONObject body = new JSONObject(params);
        body.put("sign", keyService.signMessage(new JSONObject(params).toString()));
        return send(body);
    }

    /** Posts the parameters as they are; the backend's JSON answer, or null. */
    public static String postWithoutSign(Map<String, String> params) throws IOException {
        return send(new JSONObject(params));
    }

    private static String send(JSONObject body) throws IOException {
        Request request = new Request.Builder().url(WALLET_SERVICE_URL)
                .post(RequestBody.create(body.toString(), JSON)).build();
        try (Response response = client().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return response.body().string();
        }
    }
}
