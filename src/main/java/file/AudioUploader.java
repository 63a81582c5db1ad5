/*
 * Sends recorded audio files as multipart POST requests to two endpoints built from AppConfig's
 * base URL, each carrying a Bearer token read from AppConfig. uploadAudio posts a file plus text
 * to the ASR endpoint and only logs the outcome. cloneTimbre posts a file with content, server
 * name and ASR text to the clone endpoint and reports the parsed result through CloneCallback.
 * Both queue the request on the client from HttpUtils and delete the local file from inside the
 * OkHttp callbacks. cancelCloneTasks finds clone requests again by their "timbre_clone" tag, and a
 * shared instance is reached through get().
 */
package file;

import android.webkit.MimeTypeMap;

import app.util3.FileUtils;
import app.util.StringUtils;

import com.torrator.qingyan.bean.UploadResponseData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.HttpUtils;
import app.util3.JsonUtils;
import app.util3.MainThreadRunner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.logging.Logger;

public final class AudioUploader {

    /**
     * Computed once when the class is initialized, so a baseUrl changed afterwards is not picked
     * up by either URL.
     */
    public static final String cloneUrl = AppConfig.getInstance().baseUrl + "digital-human-api/v1/user_tts/clone";

    public static final String asrUrl = AppConfig.getInstance().baseUrl + "operation-api/tool/audio_asr";

    /**
     * Reads the whole file into memory, guesses its MIME type from the path's extension, and posts
     * it with content to asrUrl, returning as soon as the call is queued. A null content is sent
     * as the text "null" by String.valueOf. The file is deleted only after a response arrives,
     * whatever its HTTP status. On a network failure, or a setup error caught below such as a
     * missing file, the file is kept and the error is only logged.
     */
    public void uploadAudio(final String path, String content) {
        OkHttpClient okHttpClient = HttpUtils.getClient();
        try {
            File file = new File(path);
            InputStream inputStream = new FileInputStream(file);
            byte[] data = FileUtils.readBytes(inputStream);
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            RequestBody fileBody = RequestBody.create(data, MediaType.parse(mimeType));
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .addFormDataPart("content", String.valueOf(content))
                    .build();
            Map<String, String> headMap = new HashMap<>();
            // The token is fetched on every call, so a refreshed token is used without rebuilding
            // anything.
            headMap.put("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
            Request request = new Request.Builder()
                    .url(asrUrl)
                    .post(requestBody)
                    .headers(Headers.of(headMap))
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error("MicroPhoneManager", "failed to uploadMicroPhoneAudio.", e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Logger.info("MicroPhoneManager", "success to uploadMicroPhoneAudio, path:" + path + ", content:" + content);
                    response.close();
                    deleteFile(path);
                }
            });
        } catch (Exception e) {
            Logger.error("MicroPhoneManager", "failed to uploadMicroPhoneAudio:", e);
        }
    }

    /**
     * Builds the same kind of body as uploadAudio with the extra fields server_name and
     * asr_content, and tags the request so cancelCloneTasks can find it. A setup error before the
     * call is queued reaches cloneCallback.onFail synchronously, on the caller's thread, from the
     * outer catch.
     */
    public void cloneTimbre(final String path, String content, String asrContent, String serverName, CloneCallback cloneCallback) {
        OkHttpClient okHttpClient = HttpUtils.getClient();
        try {
            File file = new File(path);
            InputStream inputStream = new FileInputStream(file);
            byte[] data = FileUtils.readBytes(inputStream);
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            RequestBody fileBody = RequestBody.create(data, MediaType.parse(mimeType));
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), fileBody)
                    .addFormDataPart("content", content)
                    .addFormDataPart("server_name", serverName)
                    .addFormDataPart("asr_content", asrContent)
                    .build();
            Map<String, String> headMap = new HashMap<>();
            headMap.put("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
            Request request = new Request.Builder()
                    .url(cloneUrl)
                    .post(requestBody)
                    .headers(Headers.of(headMap))
                    .tag("timbre_clone")
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error("MicroPhoneManager", "failed to cloneTimbre.", e);
                    // Here onFail runs directly on OkHttp's callback thread instead of through
                    // MainThreadRunner, and the file is deleted afterwards.
                    cloneCallback.onFail(e);
                    deleteFile(path);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.info("MicroPhoneManager", "onResponse to cloneTimbre, path:" + path + ", content:" + content + ", asrContent:" + asrContent);
                    // Success needs a 2xx response whose parsed status is 0. A parsed non-zero
                    // status leads to onFail with an empty message.
                    if (response != null && response.isSuccessful()
                            && !StringUtils.isEmptyOrNull(response.body().toString())) {
                        String responseBody = null;
                        try {
                            responseBody = response.body().string();
                            Logger.info("MicroPhoneManager", "response.body().string():" + responseBody);
                            UploadResponseData cloneResponse = JsonUtils.fromJson(responseBody, UploadResponseData.class);
                            // A null parse result is reported through onFail, like a non-zero
                            // status.
                            if (cloneResponse != null && cloneResponse.getStatus() == 0) {
                                new MainThreadRunner(() -> cloneCallback.onSuccess()).runOnMainThread();
                            } else {
                                new MainThreadRunner(() -> cloneCallback.onFail(new Throwable(""))).runOnMainThread();
                            }
                        } catch (Exception e) {
                            // responseBody is still null here if reading the body threw, so the
                            // analytics event may carry no body.
                            Analytics.getInstance().sendErrorWithCode("uploadImage", "timbre_clone_error", -1, responseBody);
                            new MainThreadRunner(() -> cloneCallback.onFail(e)).runOnMainThread();
                        }
                    } else if (response != null){
                        // Reading the body consumes and closes it before onFail is reported for a
                        // non-2xx response.
                        response.body().string();
                        new MainThreadRunner(() -> cloneCallback.onFail(new Throwable("data is empty."))).runOnMainThread();
                    }
                    Logger.info("MicroPhoneManager", "onResponse: " +  response.body().toString());
                    // The local file is removed once the response has been handled, whether or not
                    // the clone succeeded.
                    deleteFile(path);
                }
            });
        } catch (Exception e) {
            Logger.error("MicroPhoneManager", "failed to uploadMicroPhoneAudio:", e);
            cloneCallback.onFail(e);
        }
    }

    public interface CloneCallback {
        void onSuccess();

        void onFail(Throwable throwable);
    }

    /**
     * Cancels every queued, then every running, call on the dispatcher of the client returned by
     * HttpUtils.getClient whose tag equals "timbre_clone". In OkHttp a cancelled call ends in
     * onFailure, so cloneTimbre then reports onFail and deletes its file.
     */
    public void cancelCloneTasks() {
        OkHttpClient okHttpClient = HttpUtils.getClient();
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if ("timbre_clone".equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if ("timbre_clone".equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Returns true only when the file existed and File.delete succeeded. Every other outcome,
     * including a SecurityException, is logged and yields false instead of being thrown.
     */
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.info("MicroPhoneManager", "文件不存在: " + filePath);
            return false; // 文件不存在，视为删除“失败”，因为我们没有执行删除操作
        }
        try {
            if (file.delete()) {
                Logger.info("MicroPhoneManager", "文件已成功删除: " + filePath);
                return true;
            } else {
                Logger.info("MicroPhoneManager", "文件删除失败: " + filePath);
                return false;
            }
        } catch (SecurityException se) {
            Logger.error("MicroPhoneManager", "删除文件时发生权限错误: ", se);
            return false;
        } catch (Exception e) {
            Logger.error("MicroPhoneManager", "删除文件时发生错误: ", e);
            return false;
        }
    }

    public boolean isLogin() {
        return AppConfig.getInstance().isLoggedIn();
    }

    /**
     * The constructor is public, so instances other than the shared one can exist.
     */
    public AudioUploader() {
    }

    public static AudioUploader get() {
        return InstanceHolder.getInstance();
    }

    /**
     * INSTANCE is created when InstanceHolder is first initialized, which the JVM performs once
     * even under concurrent access, normally on the first get().
     */
    public abstract static class InstanceHolder {
        public static final AudioUploader INSTANCE = new AudioUploader();

        public static AudioUploader getInstance() {
            return INSTANCE;
        }
    }
}
