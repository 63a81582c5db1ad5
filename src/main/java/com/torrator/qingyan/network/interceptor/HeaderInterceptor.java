package com.torrator.qingyan.network.interceptor;

import java.io.IOException;

import app.util3.HeaderUtil;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Adds the app's auth and sign headers (HeaderUtil.addAuthHeaders) to every API request. */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        HeaderUtil.INSTANCE.addAuthHeaders(builder);
        return chain.proceed(builder.build());
    }
}
