/*
 * Builds OkHttp clients that check TLS certificates against the system's default trust store and
 * attach the current session token to each request. A lazily created singleton sets up one
 * SSLContext. createClient reads that context's socket factory, trust manager and hostname
 * verifier into each new client it builds. If SSL setup fails, the error is only logged, and the
 * fields that were not yet assigned stay null. The interceptor logs every request and response and
 * adds an Authorization header only when a token exists.
 */
package app.common;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.session.ImSessionManager;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientFactory {
    private static final String tag = "e0";
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    private static volatile HttpClientFactory instance;

    private SSLContext sslContext;
    private SSLSocketFactory sslSocketFactory;
    private SystemTrustManager trustManager;
    /**
     * The check delegates to the platform default verifier each time it runs, so it follows
     * whatever default is in place at verification time.
     */
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * The application argument matters only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static HttpClientFactory getInstance(Application application) {
        if (instance == null) {
            synchronized (HttpClientFactory.class) {
                if (instance == null) {
                    instance = new HttpClientFactory(application);
                }
            }
        }
        return instance;
    }

    private HttpClientFactory(Application application) {
        initSsl(application);
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Returns null if initSsl failed before the socket factory was created.
     */
    public SSLSocketFactory getSocketFactory() {
        return sslSocketFactory;
    }

    public SystemTrustManager getTrustManager() {
        return trustManager;
    }


    /**
     * 创建自定义 OkHttpClient（证书校验 + 连接超时 + 拦截器）
     */

    public static OkHttpClient createClient() {
        // Connect, write and read timeouts are each 10 seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);
        HttpClientFactory factory = HttpClientFactory
                .getInstance(MyApplication.getInstance());

        builder.hostnameVerifier(factory.getHostnameVerifier());
        // The trust manager passed here is the same object the socket factory's SSLContext was
        // initialised with, so the two stay consistent.
        builder.sslSocketFactory(factory.getSocketFactory(), factory.getTrustManager());

        // 添加拦截器：附加 Authorization 头并记录日志
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The token is read on every request, so a login or logout takes effect on the
                // next request without rebuilding the client.
                Request originalRequest = chain.request();
                //  给 Glide 的请求加 token
                String token = ImSessionManager.getCurrentUserToken();
                Request.Builder requestBuilder = originalRequest.newBuilder();
                if (!TextUtils.isEmpty(token)) {
                    // header() replaces any Authorization value already on the request. The token
                    // is sent exactly as stored, with no scheme prefix.
                    requestBuilder.header("Authorization", token);
                    Log.d(tag, "Glide request add Authorization header, url=" + originalRequest.url());
                } else {
                    Log.d(tag, "Glide request token empty, url=" + originalRequest.url());
                }

                Response response = chain.proceed(requestBuilder.build());

                // Reading contentType does not consume the body, so the response can still be read
                // after logging.
                Log.d(tag, "Glide response code="
                        + response.code()
                        + ", url="
                        + originalRequest.url()
                        + ", contentType="
                        + (response.body() != null ? response.body().contentType() : "null"));

                return response;
            }
        });
        return builder.build();
    }

    /**
     * Passing null key managers means no client certificate is offered. If this step fails
     * part-way, for example in the SystemTrustManager constructor, sslContext is already set but
     * trustManager and sslSocketFactory stay null.
     */
    private void initSsl(Application context) {
        try {
            this.sslContext = SSLContext.getInstance("TLS");
            this.trustManager = new SystemTrustManager(context);
            this.sslContext.init(null, new TrustManager[]{this.trustManager}, new SecureRandom());
            this.sslSocketFactory = this.sslContext.getSocketFactory();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * 委托系统默认的证书校验
     */
    public static final class SystemTrustManager implements X509TrustManager {
        private final X509TrustManager delegate;

        SystemTrustManager(Application application) throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            // This exception propagates to initSsl, which logs it.
            if (found == null) {
                throw new GeneralSecurityException("No X509TrustManager available");
            }
            delegate = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }
}
