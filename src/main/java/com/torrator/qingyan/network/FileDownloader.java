/*
 * Downloads a URL asynchronously and writes the response body to destFileName inside destFileDir,
 * reporting the outcome through the caller's OkHttp Callback. Network errors and non-2xx responses
 * go to callback.onFailure. Success is reported only after the whole body has been written to
 * disk.
 */
package com.torrator.qingyan.network;

import com.bytedance.apm.agent.instrumentation.OkHttp3Instrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FileDownloader {


    public static void downloadFile(String fileUrl, String destFileDir, String destFileName,
                                    Callback callback) {
        // A new client is built on each call, so downloads share no connection pool.
        OkHttpClient client = OkHttp3Instrumentation.build(new OkHttpClient.Builder());

        Request request = new Request.Builder()
                .url(fileUrl)
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses are closed here and reported as an IOException whose message
                // includes the response summary.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(call, new IOException("Failed to download file: " + response));
                    return;
                }

                InputStream is = response.body().byteStream();
                File dir = new File(destFileDir);
                if (!dir.exists()) {
                    // The mkdirs result is not checked; if the directory is missing,
                    // FileOutputStream throws and the IOException leaves onResponse without the
                    // callback being called.
                    dir.mkdirs();
                }
                File file = new File(dir, destFileName);
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // Copies in 2048-byte chunks until read returns -1; an existing file with
                        // the same name is overwritten.
                        byte[] buffer = new byte[2048];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }

                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }

                // The callback gets a response whose body stream has already been consumed and
                // closed, so it must not read the body again.
                callback.onResponse(call, response);
            }

        });
    }
}
