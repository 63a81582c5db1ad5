package com.torrator.qingyan.network.gsonconvert;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.torrator.qingyan.network.AMResponseData;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gson converters for AMApiService: request beans (@Body ReqSearchMemory ...) are written as JSON,
 * answers are read into AMResponseData<T>. An error envelope whose result is not a T (a request id)
 * is read without its result; any other answer that cannot be read fails the call with an
 * ApiException that keeps the envelope's status and message.
 */
public class CustomGsonConverterFactory extends Converter.Factory {
    private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");

    private final Gson gson;

    private CustomGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static CustomGsonConverterFactory create() {
        return create(new Gson());
    }

    public static CustomGsonConverterFactory create(Gson gson) {
        return new CustomGsonConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        Class<?> rawType = TypeToken.get(type).getRawType();
        return body -> {
            String text = body.string();
            try {
                return adapter.fromJson(text);
            } catch (IOException | RuntimeException e) {
                int status = -1;
                String message = e.getMessage();
                try {
                    JsonObject envelope = gson.fromJson(text, JsonObject.class);
                    status = envelope.get("status").getAsInt();
                    message = envelope.get("message").getAsString();
                } catch (RuntimeException ignored) {
                    // not an envelope either
                }
                if (status > 0 && rawType == AMResponseData.class) {
                    // an error envelope whose result (its request id) is not a T: the error goes on
                    AMResponseData<Object> error = new AMResponseData<>();
                    error.status = status;
                    error.message = message;
                    return error;
                }
                throw new ApiException(status, message);
            } finally {
                body.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<Object> adapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(type));
        return value -> RequestBody.create(adapter.toJson(value), JSON);
    }
}
