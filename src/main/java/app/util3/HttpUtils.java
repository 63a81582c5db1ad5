/*
 * Sends HTTP requests through one lazily built OkHttpClient that every call shares. The blocking
 * get, post, postJson and postForm build a request with builder, which copies the non-null
 * headers. They hand it to execute, which turns a non-2xx status, a missing body or an exception
 * into a logged null. The asynchronous post and download enqueue on the same client and leave the
 * response to the callback. Small helpers test status codes, URL-encode values and check for an
 * internet-capable network.
 */
package app.util3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.logging.Logger;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain HTTP calls outside Retrofit. The String-returning calls block: they run on a background
 * thread and give the response body, or null when the request fails or the server answers with an
 * error code.
 */
public final class HttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Volatile so that the double-checked locking in getClient hands other threads a fully built
     * client.
     */
    private static volatile OkHttpClient client;

    private HttpUtils() {
    }

    public static OkHttpClient getClient() {
        // The outer check skips the lock once the client exists; the inner check stops two threads
        // that both saw null from building two clients.
        if (client == null) {
            synchronized (HttpUtils.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    public static String get(String url, Map<String, String> headers) {
        return execute(builder(url, headers).get().build());
    }

    public static String post(String url, Map<String, String> headers, JSONObject json) {
        // String.valueOf turns a null json into the body text "null" rather than throwing; the
        // body is sent as UTF-8 JSON.
        return execute(builder(url, headers).post(RequestBody.create(String.valueOf(json), JSON)).build());
    }

    /** Asynchronous JSON post; the callback runs on OkHttp's thread. */
    public static void post(String url, JSONObject json, Callback callback) {
        // With enqueue, the callback owns the Response in onResponse and is expected to close it.
        getClient().newCall(builder(url, null).post(RequestBody.create(String.valueOf(json), JSON)).build())
                .enqueue(callback);
    }

    public static String postJson(String url, JSONObject json) {
        return post(url, null, json);
    }

    public static String postForm(String url, Map<String, String> headers, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null key or value are skipped, so a map like {a=1, b=null} posts
                // only a=1.
                if (e.getKey() != null && e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
        }
        return execute(builder(url, headers).post(form.build()).build());
    }

    /** Asynchronous GET; the callback gets the raw response (a file download). */
    public static void download(String url, Callback callback) {
        getClient().newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public static boolean isError(int code) {
        // Only 2xx counts as success: 204 passes, while 304 and 404 are errors.
        return code < 200 || code >= 300;
    }

    public static String encode(String value) {
        if (value == null) {
            // A null value encodes to an empty string, so it can be joined into a query without a
            // check.
            return "";
        }
        try {
            // Form encoding: spaces become '+' and reserved characters are escaped, so "a b&c"
            // becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to the raw
            // value is not expected to run.
            return value;
        }
    }

    public static String urlEncode(String value) {
        return encode(value);
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        // A missing active network and missing capabilities both count as offline; the result only
        // says the network claims internet access, not that a server answers.
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static Request.Builder builder(String url, Map<String, String> headers) {
        Request.Builder b = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    // header replaces any earlier value with the same name, so each header name is
                    // sent once.
                    b.header(e.getKey(), e.getValue());
                }
            }
        }
        return b;
    }

    private static String execute(Request request) {
        // try-with-resources closes the response, and with it the body, on every path, including
        // after string() has read it.
        try (Response response = getClient().newCall(request).execute()) {
            if (isError(response.code()) || response.body() == null) {
                Logger.warn("HttpUtils", request.url() + " answered " + response.code());
                return null;
            }
            return response.body().string();
        } catch (IOException | RuntimeException e) {
            Logger.warn("HttpUtils", request.url() + " failed", e);
            return null;
        }
    }
}
