/*
 * Builds one shared OkHttpClient on the first getInstance call, with two application interceptors
 * that stamp headers on every request before it goes out. AuthInterceptor is added first, so it
 * runs first and sets auth, channel, platform, version, device and experiment headers from
 * AppConfig, AppContext and Analytics. HeaderInterceptor then appends the Analytics common params.
 * Both read AppContext's context on each request, so AppContext.init must have run before the
 * first call.
 */
package app.util3;

import android.util.Base64;

import com.bytedance.apm.agent.instrumentation.OkHttp3Instrumentation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import app.util.ChannelUtils;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClientManager  {

    public OkHttpClient client;

    public final HashMap extraHeaders = new HashMap();

    public static volatile HttpClientManager instance;

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads, and the second null check inside the lock stops two racing threads from building
     * two clients.
     */
    public static HttpClientManager getInstance() {

        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if(instance == null)
                    instance = new HttpClientManager();
            }
        }

        return instance;
    }

    public static OkHttpClient getClient() {
        return getInstance().client;
    }

    public static class AuthInterceptor implements Interceptor {

        public AuthInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();

            // header() replaces any value the caller already set under the same name, so these
            // values always win.
            String auth = "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
            requestBuilder.header("authorization", auth);


            String channel = ChannelUtils.getChannel(AppContext.getInstance().getContext());
            requestBuilder.header("X-App-Fr", channel);
            requestBuilder.header("X-App-Platform", "android");

            requestBuilder.header("X-App-Version", "" + AppVersionUtils.getVersionCode(AppContext.getInstance().getContext()));
            requestBuilder.header("x-device-id", Analytics.androidId);
            String expGroups = AppConfig.getInstance().getExpGroups();
            requestBuilder.header("X-Exp-Groups", expGroups);

            Request request = requestBuilder.build();

            Response response = chain.proceed(request);
            return response;
        }
    }

    // 添加公共参数请求头，含中文的值先做 Base64 编码
    public static class HeaderInterceptor implements Interceptor {

        public HeaderInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            Map<String, String> headers = Analytics.getInstance().getCommonParams();
            Request.Builder requestBuilder = original.newBuilder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String headerkey = header.getKey();
                String headervalue = header.getValue();
                String newValue = headervalue;
                // Base64.DEFAULT wraps its output with newlines and ends it with one, so an
                // encoded value such as "北京" arrives as Base64 text followed by "\n". The steps
                // below strip every newline, because OkHttp rejects header values that contain
                // control characters.
                if (headervalue != null && headervalue.matches(".*[\u4e00-\u9fa5].*")) {
                    newValue = Base64.encodeToString(headervalue.getBytes(), Base64.DEFAULT);
                }
                if (newValue != null && newValue.length() > 0) {
                    if (newValue.charAt(0) == '\n') {
                        newValue = newValue.substring(1);
                    }
                }

                newValue = newValue != null ? newValue : "";
                newValue = newValue.replaceAll("\n", "");
                // addHeader appends rather than replaces, so a param whose name the request
                // already carries is sent twice.
                requestBuilder.addHeader(headerkey, newValue);
            }

            Request request = requestBuilder.build();

            Response response = chain.proceed(request);
            return response;
        }
    }

    public HttpClientManager() {

        OkHttpClient.Builder builder = (new OkHttpClient()).newBuilder();
        builder.addInterceptor(new AuthInterceptor());
        builder.addInterceptor(new HeaderInterceptor());


        // Connect and read timeouts are 10 minutes and the write timeout is 30. The builder is
        // handed to OkHttp3Instrumentation.build, which produces the client.
        builder.connectTimeout(10, TimeUnit.MINUTES);
        builder.readTimeout(10, TimeUnit.MINUTES);
        builder.writeTimeout(30, TimeUnit.MINUTES);
        client = OkHttp3Instrumentation.build(builder);

    }

}
