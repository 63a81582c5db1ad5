/*
 * Adapts Retrofit callbacks for responses wrapped in AMResponseData into two abstract hooks:
 * success receives the unwrapped result, and failed receives a status code and a message. Both
 * hooks run on the main thread through MainThreadRunner. onResponse also builds a map of analytics
 * parameters (host, path, HTTP code and an erdt outcome flag) and reports it. onFailure maps
 * transport errors to code -999 and shows a toast on timeouts. Subclasses implement success and
 * the two-argument failed; the three-argument failed forwards to it unless it is overridden.
 */
package com.torrator.qingyan.network;

import android.net.Uri;
import android.text.TextUtils;

import com.torrator.qingyan.network.gsonconvert.ApiException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.JsonUtils;
import app.util3.MainThreadRunner;
import app.util3.ToastUtils;
import app.util3.TokenRefresher;

import okhttp3.ResponseBody;

import app.logging.Logger;

public abstract class AMRetrofitCallback<T> implements Callback<AMResponseData<T>> {
    public abstract void success(T data);

    public abstract void failed(int errorCode, String errorInfo);

    /**
     * Receives the extra request id string built in onResponse. The default drops it, so a
     * subclass that needs it must override this overload.
     */
    public void failed(int errorCode, String errorInfo, String requestId) {
        failed(errorCode, errorInfo);
    }

    @Override
    public void onFailure(Call<AMResponseData<T>> call, Throwable e) {
        // Wrapping the work here makes the abstract hooks run on the main thread, whichever thread
        // Retrofit delivers on.
        MainThreadRunner runner = new MainThreadRunner(() -> {
            // Every transport failure reports the fixed code -999 with the exception message and
            // an empty request id, before the type-specific handling below runs.
            failed(-999, e.getMessage(), "");

            Logger.info("linqiao2025 onFailure called. e:" + e + ", msg:" + e.getMessage());

            if (e instanceof HttpException) {
                // HTTP 错误在此不做额外处理
            } else if (e instanceof IOException) {
                // Among I/O errors, only socket timeouts show the user a toast; other I/O errors
                // reach the caller only through failed.
                if (e instanceof SocketTimeoutException) {
                    ToastUtils.showToastAsync("网络请求超时");
                }
            } else if (e instanceof ApiException) {
                ((ApiException) e).isTokenExpried();
            }
        });
        runner.runOnMainThread();
    }

    @Override
    public void onResponse(Call<AMResponseData<T>> call, Response<AMResponseData<T>> response) {
        MainThreadRunner runner = new MainThreadRunner(() -> {
            AMResponseData<T> rspData = null;
            try {
                rspData = response.body();
            } catch (Exception e) {
                success((T) response);
            }
            String urlPath = call.request().url().toString();
            Map<String, String> params = new HashMap<>();
            params.put("ct", "net_time_sf");
            // Host and path are stored as ctid and ctvl. For a URL with host h and path /a/b, ctid
            // is h and ctvl is /a/b. A malformed URL leaves both keys absent, but the report is
            // still sent.
            try {
                params.put("ctid", new URL(urlPath).getHost());
                params.put("ctvl", new URL(urlPath).getPath());
            } catch (Exception e) {
            }
            params.put("extra", "" + response.code());
            // A 401 starts a token refresh, but processing continues, so the caller still gets
            // failed or success for this response.
            if (response.code() == 401) {
                TokenRefresher.getInstance().refreshToken(null);
            }
            if (rspData != null) {
                // A body counts as an error only when the message is not "success" and the status
                // is nonzero. Message "ok" with status 0 goes to success; message "error" with
                // status 5 goes to failed(5, "error", ...).
                if (!rspData.message.equals("success") && rspData.status != 0) {
                    String requestId = "";
                    // The result payload, serialized to JSON, is passed as the request id
                    // argument.
                    if(rspData.result != null){
                        requestId = JsonUtils.toJson(rspData.result);
                    }
                    failed(rspData.status, rspData.message, requestId);
                    params.put("erdt", "-1");
                    if (!TextUtils.isEmpty(urlPath)) {
                        // Error analytics uses only the path from getUrlPath, not the host.
                        Analytics.getInstance().sendErrorWithCode("network", getUrlPath(urlPath), rspData.status, rspData.message);
                    }
                } else {
                    // erdt is "0" on success and "-1" on a business error; in the error-body
                    // branch below it carries the parsed status instead.
                    params.put("erdt", "0");
                    success(rspData.result);
                }
            } else {
                // With no parsed body, the error body is read as JSON with status, message and
                // result fields. optInt yields 0 when status is missing.
                try {
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody == null) {
                        failed(-999, "获取数据为空", "");
                        params.put("erdt", "-1");
                        Analytics.getInstance().sendPerfWithParams("network", params);
                        // These early returns send the analytics report themselves because they
                        // skip the shared send at the end.
                        return;
                    }

                    String errRspData = errorBody.string();
                    if (TextUtils.isEmpty(errRspData)) {
                        failed(-999, "获取数据为空", "");
                        params.put("erdt", "-1");
                        Analytics.getInstance().sendPerfWithParams("network", params);
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(errRspData);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("message");
                    String requestId = jsonObject.optString("result");
                    failed(status, msg, requestId);
                    params.put("erdt", status + "");
                } catch (Exception e) {
                    // A read or parse failure reports -999 but leaves erdt unset in params.
                    failed(-999, "获取数据为空", "");
                }
                //抓取非200的返回值
            }
            Analytics.getInstance().sendPerfWithParams("network", params);
        });
        runner.runOnMainThread();
    }

    /**
     * Returns only the path component; a URL ending in /api/x?y=1 yields /api/x.
     */
    public static String getUrlPath(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            return uri.getPath();
        }
        return "";
    }

    /**
     * Stores the token through AppConfig using the application context.
     */
    public static void saveAccessToken(String accessToken) {
        AppConfig.getInstance().setAccessToken(AppContext.getInstance().getContext(), accessToken);
    }
}
