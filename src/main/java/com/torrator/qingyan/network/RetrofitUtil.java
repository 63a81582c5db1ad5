package com.torrator.qingyan.network;

import android.text.TextUtils;

import com.torrator.qingyan.network.gsonconvert.ApiException;

import io.reactivex.rxjava3.core.Maybe;

import retrofit2.Call;
import retrofit2.Response;

import app.util3.AppConfig;

/**
 * Hands out the AMApiService of the app's API: built by RetrofitClient (base URL from AppConfig,
 * CustomGsonConverterFactory, RxJava3 call adapter, OkHttp with the header interceptor). The service
 * is built again when AppConfig's base URL has changed since (the environment screen).
 */
public class RetrofitUtil {
    private static final RetrofitUtil INSTANCE = new RetrofitUtil();

    private AMApiService retrofitService;
    private String serviceBaseUrl;

    public static RetrofitUtil getInstance() {
        return INSTANCE;
    }

    public static AMApiService getService() {
        return getInstance().getRetrofitService();
    }

    public synchronized AMApiService getRetrofitService() {
        String baseUrl = AppConfig.getInstance().baseUrl;
        if (retrofitService == null || !TextUtils.equals(baseUrl, serviceBaseUrl)) {
            retrofitService = RetrofitClient.getClient(baseUrl).create(AMApiService.class);
            serviceBaseUrl = baseUrl;
        }
        return retrofitService;
    }

    /** A service for another host (a custom sub-path, the analysis host ...). */
    public AMApiService getRetrofitService(String baseUrl) {
        return RetrofitClient.getClient(baseUrl).create(AMApiService.class);
    }

    /**
     * Runs the call when subscribed (on the subscriber's scheduler) and emits its result, or completes
     * empty when a success envelope has no result; an HTTP error or an envelope that is not a success
     * ends in an ApiException with its status and message.
     */
    public static <T> Maybe<T> callToSingle(Call<AMResponseData<T>> call) {
        return Maybe.fromCallable(() -> {
            Response<AMResponseData<T>> response = call.clone().execute();
            AMResponseData<T> data = response.body();
            if (data == null) {
                throw new ApiException(response.code(), response.message());
            }
            if (!"success".equals(data.message) && data.status != 0) {
                throw new ApiException(data.status, data.message);
            }
            return data.result;
        });
    }
}
