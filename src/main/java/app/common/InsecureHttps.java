/*
 * Opens HTTP or HTTPS connections and builds TLS socket factories that keep the platform's default
 * trust and key managers. Only HTTPS URLs get the current session token as the Authorization
 * header. The hostname verifier logs each check and returns the platform default verifier's
 * answer.
 */
package app.common;

import android.util.Log;

import app.session.ImSessionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Https链接工具类
 *
 */
public abstract class InsecureHttps {

    private static final String logTag = "m";


    public static SSLSocketFactory createDefaultSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // 使用系统默认的证书校验
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }


    public static HttpURLConnection openConnection(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn;
        if (isHttps(url)) {
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Authorization", ImSessionManager.getCurrentUserToken());
            Log.i(logTag, "【HTTPS】HttpsURLConnection 初始设置完成 (url= " + url + ")");
        } else {
            // Plain HTTP URLs get no Authorization header and no log line.
            conn = (HttpURLConnection) new URL(url).openConnection();
        }
        return conn;
    }


    public static boolean isHttps(String url) {
        return url!=null && url.toLowerCase().startsWith("https:");
    }


    public static class AllowAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // This only logs; the result is whatever the platform default verifier returns.
            Log.i(logTag, "【HTTPS】Approving certificate for " + hostname);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
