/*
 * Builds OkHttp clients and Retrofit instances for the app's API. getOkHttpClient installs two
 * header interceptors and 30-second timeouts, and its TLS and proxy settings depend on
 * DebugUtils.isDebug. getClient() caches one Retrofit on AppConfig's base URL, while
 * getClient(String) builds a new one on each call. CommParamInterceptor copies the Analytics
 * common parameters into request headers after making each value fit for a header.
 */
package com.torrator.qingyan.network;

import android.text.TextUtils;
import android.util.Base64;

import com.bytedance.apm.agent.instrumentation.OkHttp3Instrumentation;
import com.torrator.qingyan.network.gsonconvert.CustomGsonConverterFactory;
import com.torrator.qingyan.network.interceptor.HeaderInterceptor;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.DebugUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.logging.Logger;

public class RetrofitClient {
    private static final String TAG = "RetrofitClient";
    /**
     * Cached instance for the default base URL, created on the first getClient() call and reused
     * afterwards.
     */
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient okHttpClient = getOkHttpClient();
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.getInstance().baseUrl)
                    .addConverterFactory(CustomGsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build();
        }
        return retrofit;
    }

    /**
     * The private constructor means only getOkHttpClient installs it; it runs on every request
     * made by those clients.
     */
    public static class CommParamInterceptor implements Interceptor {

        private CommParamInterceptor() {
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Map<String, String> params = Analytics.getInstance().getCommonParams();
            Request.Builder builder = request.newBuilder();
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // Values containing a character in U+4E00..U+9FA5 are Base64-encoded, because
                // OkHttp's addHeader rejects such characters. Base64.DEFAULT inserts line breaks,
                // which the steps below remove.
                if (value != null && value.matches(".*[\u4e00-\u9fa5].*")) {
                    //有中文做编码
                    value = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
                }
                if (value != null && value.length() > 0 && value.charAt(0) == '\n') {
                    value = value.substring(1);
                }
                // Null values become empty headers rather than being skipped.
                if (value == null) {
                    value = "";
                }
                value.replaceAll("\n", "");
                if (!TextUtils.isEmpty(value)) {
                    // Strips every CR and LF, including the breaks Base64.DEFAULT adds; "abc\n"
                    // becomes "abc".
                    value = value.replace("\n", "").replace("\r", "");
                }
                // addHeader appends, so a header already on the request is kept and a second value
                // is added.
                builder.addHeader(key, value);
            }
            request = builder.build();
            Response response = chain.proceed(request);
            return response;
        }
    }


    /**
     * Each call builds a new client. If any setup step throws, it logs a warning and returns null.
     */
    public static OkHttpClient getOkHttpClient() {
        OkHttpClient okHttpClient = null;
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // HeaderInterceptor runs first, then CommParamInterceptor adds the common-parameter
            // headers.
            clientBuilder.addInterceptor(new HeaderInterceptor());
            clientBuilder.addInterceptor(new CommParamInterceptor());

            if (DebugUtils.isDebug()) {
                HostnameVerifier hostnameVerifier = (hostname, sslSession) -> true;

    // Create a trust manager that does not validate certificate chains
                final X509TrustManager trustAllCert =
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        };

                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustAllCert}, new SecureRandom());
                clientBuilder.sslSocketFactory(context.getSocketFactory(), trustAllCert);
                clientBuilder.hostnameVerifier(hostnameVerifier);
            }

            // A read timeout surfaces as SocketTimeoutException, which
            // AMRetrofitCallback.onFailure turns into a toast.
            clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
            clientBuilder.readTimeout(30, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(30,TimeUnit.SECONDS);

            // Release builds bypass any system proxy: both the proxy and the selector give
            // NO_PROXY, and connectFailed ignores failures.
            if (!DebugUtils.isDebug()) {
                clientBuilder.proxy(Proxy.NO_PROXY);
                clientBuilder.proxySelector(new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI uri) {
                        return Collections.singletonList(Proxy.NO_PROXY);
                    }

                    @Override
                    public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
                    }
                });
            }

            // Built through OkHttp3Instrumentation.build rather than clientBuilder.build().
            okHttpClient = OkHttp3Instrumentation.build(clientBuilder);
        } catch (Exception e) {
            Logger.warn(TAG + " failed to getOkHttpClient, occur a exception:" + e.getMessage());
        }
        return okHttpClient;
    }

    /**
     * Unlike getClient(), this builds a new client and Retrofit on every call without caching. An
     * empty or null baseUrl falls back to AppConfig's baseUrl.
     */
    public static Retrofit getClient(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = AppConfig.getInstance().baseUrl;
        }
        OkHttpClient okHttpClient = getOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(CustomGsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
        return retrofit;
    }
}
