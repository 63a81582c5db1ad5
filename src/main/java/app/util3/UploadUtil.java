/*
 * Builds multipart/form-data upload requests for images, videos and other files taken from Android
 * URIs or local files, sends them with OkHttp, and reports each outcome through UploadCallback.
 * URI-based image uploads first run ImageCompressBuilder. The byte-based profile, avatar and
 * video-api uploads use ImageCompressor instead. When compression fails and a local path is known,
 * the URI-based uploads post the original file. The file route ends in doUploadFile, which reads
 * the file into memory, takes the part's MIME type and name from getMimeType and getDisplayName,
 * and posts to the chat endpoint with a bearer token. Network results arrive on OkHttp's
 * background thread and are handed to the callback through MainThreadRunner, while argument and
 * setup errors call the callback directly on the current thread. createUploadCall builds a call
 * without sending it, and enqueueUploadCall sends such a call and parses the reply.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import app.util3.FileUtils;
import app.util.StringUtils;
import app.util.UriUtils;

import com.torrator.qingyan.bean.UploadResponseData;

import compress.CompressListener;
import compress.ImageCompressBuilder;

import file.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

/**
 * Declared abstract and holds only static members plus a nested callback interface, so every use
 * goes through the class name.
 */
public abstract class UploadUtil {

    /**
     * Public and non-final, so other code can reassign it; getTag and every log call here read
     * whatever value it holds at that moment.
     */
    public static String TAG = "UploadUtil";

    // 聊天文件上传
    public static final String CHAT_UPLOAD_URL = AppConfig.getInstance().baseUrl + "productivity-api/file/chat_upload";

    // 头像上传接口
    public static final String AVATAR_UPLOAD_URL = AppConfig.getInstance().baseUrl + "user-api/user/upload_avatar";

    // 助手头像、背景图上传
    public static final String PROFILE_UPLOAD_URL = AppConfig.getInstance().baseUrl + "glms-api/assistant/upload_profile";

    // video-api 静态资源上传
    public static final String VIDEO_UPLOAD_URL = AppConfig.getInstance().baseUrl + "video-api/v1/static/upload";

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes (100 MiB); the L suffix makes the multiplication run
     * in long arithmetic.
     */
    public static long MAX_FILE_SIZE = 100 * 1024L * 1024L;

    /**
     * Returns the current TAG; uploadChatStream uses it when it logs a failure to close the
     * stream.
     */
    public static String getTag() {
        return TAG;
    }

    public static void uploadFileToServer(Context context, UploadCallback listener, File tempFile, Uri uri, boolean appendDimensionParams, String assistantId, String from) {
        // Passes every argument through unchanged, so it has the same null checks as doUploadFile
        // and always posts to the chat endpoint whatever the from value is; the compression
        // listeners call this method while the catch blocks call doUploadFile directly, with the
        // same effect.
        doUploadFile(context, listener, tempFile, uri, appendDimensionParams, assistantId, from);
    }

    /**
     * 获取文件的扩展名，没有扩展名时返回 null
     */
    public static String getFileExtension(String filename) {
        // Uses the last dot anywhere in the string, so "photo.jpg" gives "jpg", "name." gives an
        // empty string rather than null, and "a.b/c" gives "b/c"; a null filename throws
        // NullPointerException.
        int lastDotIndex = filename.lastIndexOf(".");
        if (lastDotIndex != -1) {
            return filename.substring(lastDotIndex + 1);
        } else {
            return null;
        }
    }

    public static String getDisplayName(Uri uri, Context context) {
        String name = null;
        // Only content URIs are queried through the resolver; file and other schemes go straight
        // to the path-based fallback below.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            // Any exception from the query or cursor is swallowed, leaving name null so the method
            // falls through to the path-based name instead of failing.
            try {
                // The projection asks only for DISPLAY_NAME, and the column index is still checked
                // because a provider may omit the column.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // The cursor is closed in finally so it is released even when the query or read
                // threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Fallback is the last path segment, for example "/storage/emulated/0/DCIM/a.png" gives
        // "a.png" and "/document/image:123" gives "image:123".
        if (TextUtils.isEmpty(name)) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                int idx = path.lastIndexOf('/');
                if (idx != -1) {
                    name = path.substring(idx + 1);
                }
            }
        }

        // Last resort is "image_" followed by the current time in milliseconds, so the part always
        // has a non-empty name.
        if (TextUtils.isEmpty(name)) {
            name = "image_" + System.currentTimeMillis();
        }

        // 确保名字里有扩展名（part 需要有辨识度）
        if (!name.contains(".")) {
            // Any dot at all counts as having an extension, so "v1.2 scan" is kept as is;
            // otherwise the resolver's MIME type picks the suffix, e.g. "image:123" with type
            // image/png becomes "image:123.png", and with no usable type it becomes
            // "image:123.jpg".
            String mime = context.getContentResolver().getType(uri);
            String ext = mime != null
                    ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
                    : null;
            name = name + "." + (TextUtils.isEmpty(ext) ? "jpg" : ext);
        }

        return name;
    }

    /**
     * Resolves the part's MIME type in a fixed order: the resolver's type for uri, then the
     * extension of the compressed file's name, then the extension of the whole URI string, and
     * finally image/jpeg. For example, a uri with no known type and a compressed file named
     * "x.webp" yields the type MimeTypeMap maps to "webp".
     */
    public static String getMimeType(Context context, Uri uri, File compressed) {
        String type = null;

        if (uri != null) {
            // The resolver's answer wins, so a compressed copy that changed format is still
            // labelled with the original's type when the provider reports one.
            type = context.getContentResolver().getType(uri);
        }

        if (type == null && compressed != null) {
            String ext = getFileExtension(compressed.getName());
            if (!TextUtils.isEmpty(ext)) {
                // Lower-casing means an upper-case suffix such as "JPG" is looked up as "jpg".
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            }
        }

        if (type == null && uri != null) {
            String ext = getFileExtension(uri.toString());
            if (!TextUtils.isEmpty(ext)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            }
        }

        // The image/jpeg default means callers always get a non-null string to hand to
        // MediaType.parse.
        return type != null ? type : "image/jpeg";
    }

    /**
     * Maps common video container suffixes to fixed types and defers anything else to MimeTypeMap,
     * which may return null. uploadVideoFile replaces a null result with application/octet-stream.
     * A null ext would throw in the string switch, but getSafeExtension never yields null, and an
     * empty extension falls to the default branch.
     */
    public static String getVideoMimeType(String ext) {
        switch (ext) {
            case "m4v":
                return "video/x-m4v";
            case "hevc":
            case "h265":
                return "video/hevc";
            case "mkv":
                return "video/x-matroska";
            case "webm":
                return "video/webm";
            case "avi":
                return "video/x-msvideo";
            case "mov":
                return "video/quicktime";
            case "mp4":
                return "video/mp4";
            default:
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
    }

    /**
     * Returns the lower-cased text after the last dot, or an empty string when there is no dot or
     * the dot is last: "Clip.MOV" gives "mov", while "clip." and "clip" both give "". It never
     * returns null.
     */
    public static String getSafeExtension(String name) {
        int dot = name.lastIndexOf(".");
        if (dot == -1 || dot >= name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     * Chooses a body for a URI. When the reported size is zero or negative, it first tries a local
     * file copy. In every other case it returns a body that streams straight from the content
     * resolver, so the content is never held as one byte array here.
     */
    public static RequestBody createRequestBody(
            Activity activity,
            Uri uri,
            MediaType mediaType
    ) {
        long size = UriUtils.getFileSize(
                activity.getContentResolver(),
                uri
        );

        // file 能用就用 file
        if (size <= 0) {
            // A local copy is only attempted when the size is unknown; a positive size skips
            // directly to the streaming body.
            File tempFile = FileUtils.getFileFromUri(activity, uri);
            if (tempFile != null && tempFile.exists()) {
                // A file-backed body lets OkHttp read the length from the file itself.
                return RequestBody.create(tempFile, mediaType);
            }
        }

        // 以流的方式从 uri 读取内容
        return new RequestBody() {

            // Reports the media type chosen by the caller, which uploadVideoFile guarantees is
            // non-null.
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            // -1 tells OkHttp the length is unknown, and a multipart body with any part of unknown
            // length also reports -1; a positive size captured from the outer method is reported
            // as the exact length.
            @Override
            public long contentLength() {
                return size > 0 ? size : -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Each call to writeTo opens a fresh stream from the resolver, so the body is not
                // tied to one read of the URI.
                InputStream in = null;
                try {
                    in = activity.getContentResolver()
                            .openInputStream(uri);
                    // A null stream becomes an IOException, which OkHttp delivers to the call's
                    // onFailure.
                    if (in == null) {
                        throw new IOException(
                                "openInputStream returned null"
                        );
                    }

                    // Copies in 8 KiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        sink.write(buffer, 0, len);
                    }
                } finally {
                    // The stream is closed in finally, and a failing close is ignored so it does
                    // not replace the outcome of the copy.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        };
    }

    /**
     * 创建一个 upload call
     */
    public static Call createUploadCall(Activity activity, Uri uri, String assistantId) {
        // Returns null instead of throwing when arguments are null, when the temp copy is missing,
        // or when any step below throws, so callers must check for null before passing the call to
        // enqueueUploadCall. Unlike doUploadFile, no from part is added.
        if (activity == null || uri == null) {
            Logger.error(TAG, "----> getUploadFileCall 参数 null: ");
            return null;
        }
        // The shared client from HttpUtils is reused for every upload.
        OkHttpClient okHttpClient = HttpUtils.getClient();

        try {
            RequestBody requestBody;

            // The upload is sent from a local copy of the URI's content rather than from the URI
            // itself.
            File tempFile = FileUtils.getFileFromUri(activity, uri);
            if (tempFile == null) {
                Logger.error(TAG, "----> getUploadFileCall tempFile null: ");
                return null;
            }
            if (!tempFile.exists()) {
                Logger.error(TAG, "----> getUploadFileCall tempFile not exists: ");
                return null;
            }
            // The type comes only from the resolver; any exception raised while building the
            // request is caught below and turns into a null result.
            String mimeType = activity.getContentResolver().getType((uri));

            requestBody = RequestBody.create(tempFile,
                    MediaType.parse(mimeType));

            // 使用 MultipartBody.Builder 构建 multipart/form-data 请求体
            String imageName = MediaUtils.queryDisplayName(activity, uri);

            // The part is named "file" with the display name from MediaUtils, and assistant_id is
            // added only when non-empty.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", imageName, requestBody);
            if (!TextUtils.isEmpty(assistantId)) {
                bodyBuilder.addFormDataPart("assistant_id", assistantId);
            }
            MultipartBody multiPart = bodyBuilder.build();
            Map<String, String> headers = new HashMap<>();
            // The token is read when the call is built, so a call created earlier carries the
            // token that was current at that time.
            headers.put("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
            Request request = new Request.Builder()
                    .url(CHAT_UPLOAD_URL)
                    .post(multiPart)
                    .headers(Headers.of(headers)).build();

             // The call is only created here; nothing is sent until it is enqueued or executed.
             return okHttpClient.newCall(request);

        } catch (Exception e) {
            Logger.error(TAG, "---->文件上传 创建call 对象 失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * Compression filter for community uploads: false for an empty path and for any path ending in
     * ".gif" in any case (e.g. "ANIM.GIF"), true otherwise (e.g. "a.png").
     */
    public static boolean shouldCompressForCommunity(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // 如果是后缀gif 图片，不进行压缩
        if (filePath.toLowerCase().endsWith(".gif")) {
            return false;
        }

        return true;
    }

    /**
     * Same gif and empty-path rule as the community filter, applied by uploadChatImage.
     */
    public static boolean shouldCompressForChat(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // 如果是后缀gif 图片，不进行压缩
        if (filePath.toLowerCase().endsWith(".gif")) {
            return false;
        }

        return true;
    }

    /**
     * Same gif and empty-path rule again, applied by uploadFragmentImage for both of its from
     * values.
     */
    public static boolean shouldCompressForClaw(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // 如果是后缀gif 图片，不进行压缩
        if (filePath.toLowerCase().endsWith(".gif")) {
            return false;
        }

        return true;
    }

    /**
     * Compresses the file to bytes, then posts them to the profile endpoint with a field part that
     * selects the avatar or the background slot. The upload is authorised through HeaderUtil. The
     * MIME type comes from desFile's extension, while the part name is the original file's name.
     * On success the callback receives file_temp_url, not file_url.
     */
    public static void uploadProfileImage(final UploadCallback callback, File file, final String desFile, final String from, final String assistantId, final boolean isAvatar) {
        // The size argument is 3 × 1024 × 1024 = 3,145,728 for avatars and 10 × 1024 × 1024 =
        // 10,485,760 otherwise.
        ImageCompressor.compress(file, isAvatar ? 3 * 1024 * 1024 : 10 * 1024 * 1024, new ImageCompressor.CompressCallback() {
            @Override
            public void onCompressed(byte[] bytes) {
                OkHttpClient okHttpClient = HttpUtils.getClient();

                try {
                    // Null bytes mean compression produced nothing, which is reported directly on
                    // the compressor's callback thread with code -1.
                    if (bytes == null) {
                        callback.onFailure("上传失败，请稍后再试", -1);
                        Logger.error("avatar_log", "onFailure:  image compress failed.");
                        return;
                    }

                    // The type is looked up from desFile, e.g. "/cache/crop.png" gives "png" and
                    // so the type MimeTypeMap holds for png.
                    RequestBody fileBody = RequestBody.create(bytes, MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(desFile).toLowerCase())));
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(), fileBody);

                    if (!TextUtils.isEmpty(from)) {
                        builder.addFormDataPart("from", from);
                    }
                    if (!TextUtils.isEmpty(assistantId)) {
                        builder.addFormDataPart("assistant_id", assistantId);
                    }
                    // The field part tells the endpoint which profile image is being replaced.
                    if (isAvatar) {
                        builder.addFormDataPart("field", "avatar");
                    } else {
                        builder.addFormDataPart("field", "background");
                    }
                    MultipartBody multipartBody = builder.build();

                    Request.Builder requestBuilder = new Request.Builder()
                            .url(PROFILE_UPLOAD_URL)
                            .post(multipartBody);

                    // Auth headers come from HeaderUtil here, not from the manually built bearer
                    // map that the chat uploads use.
                    HeaderUtil.INSTANCE.addAuthHeaders(requestBuilder);
                    okHttpClient.newCall(requestBuilder.build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, final IOException e) {
                                    // This runs on OkHttp's background thread, so the callback is
                                    // posted to the main thread.
                                    e.printStackTrace();

                                    new MainThreadRunner(() -> callback.onFailure(e.getMessage(), -1)).runOnMainThread();
                                    Logger.info(TAG, "onFailure: " + e.getMessage());
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    // For a 2xx reply the body is parsed as UploadResponseData:
                                    // status 0 with a result is success, and any other parsed
                                    // status reports the server's message and status as the code.
                                    if (response.isSuccessful() && !StringUtils.isEmptyOrNull(response.body().toString())) {
                                        String responseBody = null;
                                        try {
                                            responseBody = response.body().string();
                                            final UploadResponseData uploadResponseData = JsonUtils.fromJson(responseBody, UploadResponseData.class);

                                            if (uploadResponseData != null && uploadResponseData.getStatus() == 0 && uploadResponseData.getResult() != null) {
                                                // Success hands back file_temp_url and file_id, with
                                                // 0 as the size.
                                                new MainThreadRunner(() -> callback.onSuccess(uploadResponseData.getResult().getFile_temp_url(), uploadResponseData.getResult().getFile_id(), 0)).runOnMainThread();

                                            } else if (uploadResponseData != null) {
                                                new MainThreadRunner(() -> callback.onFailure(uploadResponseData.getMessage(), uploadResponseData.getStatus())).runOnMainThread();
                                            }
                                        } catch (Exception e) {
                                            // A parse failure is sent to Analytics with the raw
                                            // body, and the callback gets an empty message with
                                            // the HTTP status code.
                                            Analytics.getInstance().sendErrorWithCode("uploadImage", "gson_parse_error", -1, responseBody);
                                            new MainThreadRunner(() -> callback.onFailure("", response.code())).runOnMainThread();
                                        }

                                    } else {
                                        // For a non-2xx reply the raw body text becomes the
                                        // message and the HTTP status becomes the code.
                                        String string = response.body().string();
                                        new MainThreadRunner(() -> callback.onFailure(string, response.code())).runOnMainThread();
                                    }
                                    Logger.info(TAG, "onResponse: " + response.body().toString());
                                }
                            });
                } catch (Exception e) {
                    // Exceptions while building or enqueuing the request are reported directly
                    // with code -1.
                    callback.onFailure(e.getMessage(), -1);
                    Logger.error(TAG, "uploadImage: " + e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                // A compression error is passed on as-is with code -1.
                callback.onFailure(message, -1);
                Logger.error(TAG, String.format("failed to uploadImage, %s", message));
            }
        });
    }

    /**
     * Same flow as uploadProfileImage for an avatar, with the same desFile-based type and the same
     * file_temp_url result, but posted to the avatar endpoint and without a field part.
     */
    public static void uploadAvatarImage(final Activity activity, final UploadCallback callback, File file, final String desFile, final String from, final String assistantId) {
        // The size argument is fixed at 3 × 1024 × 1024 = 3,145,728.
        ImageCompressor.compress(file, 3 * 1024 * 1024, new ImageCompressor.CompressCallback() {
            @Override
            public void onCompressed(byte[] bytes) {
                OkHttpClient okHttpClient = HttpUtils.getClient();

                try {
                    if (bytes == null) {
                        callback.onFailure("上传失败，请稍后再试", -1);
                        Logger.error("avatar_log", "onFailure:  image compress failed.");
                        return;
                    }

                    // The MIME type comes from desFile's extension, while the part below is named
                    // after the original file.
                    RequestBody fileBody = RequestBody.create(bytes, MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(desFile).toLowerCase())));
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(), fileBody);

                    if (!TextUtils.isEmpty(from)) {
                        builder.addFormDataPart("from", from);
                    }
                    if (!TextUtils.isEmpty(assistantId)) {
                        builder.addFormDataPart("assistant_id", assistantId);
                    }
                    MultipartBody multipartBody = builder.build();

                    Request.Builder requestBuilder = new Request.Builder()
                            .url(AVATAR_UPLOAD_URL)
                            .post(multipartBody);

                    // Auth is added through HeaderUtil, as in the profile upload.
                    HeaderUtil.INSTANCE.addAuthHeaders(requestBuilder);
                    okHttpClient.newCall(requestBuilder.build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, final IOException e) {
                                    e.printStackTrace();

                                    new MainThreadRunner(() -> callback.onFailure(e.getMessage(), -1)).runOnMainThread();
                                    Logger.info(TAG, "onFailure: " + e.getMessage());
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    // Status 0 with a result is success; another parsed status
                                    // becomes the failure code together with the server's message.
                                    if (response.isSuccessful() && !StringUtils.isEmptyOrNull(response.body().toString())) {
                                        String responseBody = null;
                                        try {
                                            responseBody = response.body().string();
                                            final UploadResponseData uploadResponseData = JsonUtils.fromJson(responseBody, UploadResponseData.class);

                                            if (uploadResponseData != null && uploadResponseData.getStatus() == 0 && uploadResponseData.getResult() != null) {
                                                // Returns file_temp_url and file_id with size 0,
                                                // matching the profile upload.
                                                new MainThreadRunner(() -> callback.onSuccess(uploadResponseData.getResult().getFile_temp_url(), uploadResponseData.getResult().getFile_id(), 0)).runOnMainThread();

                                            } else if (uploadResponseData != null) {
                                                new MainThreadRunner(() -> callback.onFailure(uploadResponseData.getMessage(), uploadResponseData.getStatus())).runOnMainThread();
                                            }
                                        } catch (Exception e) {
                                            // A parse error is logged with the raw body and
                                            // reported with the HTTP status code and an empty
                                            // message.
                                            Analytics.getInstance().sendErrorWithCode("uploadImage", "gson_parse_error", -1, responseBody);
                                            new MainThreadRunner(() -> callback.onFailure("", response.code())).runOnMainThread();
                                        }

                                    } else {
                                        // Non-2xx: the body text becomes the message and the HTTP
                                        // status becomes the code.
                                        String string = response.body().string();
                                        new MainThreadRunner(() -> callback.onFailure(string, response.code())).runOnMainThread();
                                    }
                                    Logger.info(TAG, "onResponse: " + response.body().toString());
                                }
                            });
                } catch (Exception e) {
                    // Setup errors skip MainThreadRunner and reach the callback on the
                    // compressor's thread.
                    callback.onFailure(e.getMessage(), -1);
                    Logger.error(TAG, "uploadImage: " + e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                callback.onFailure(message, -1);
                Logger.error(TAG, String.format("failed to uploadImage, %s", message));
            }
        });
    }

    public static void uploadCommunityImage(long fSize, Uri fileUri, UploadCallback callback, String assistantId) {
        // Uses the application-wide context, so no activity is required for community uploads.
        final Context context = AppContext.getInstance().getContext();
        // The original path is resolved before compression so that both fallbacks below can upload
        // the uncompressed file.
        final String filePath = UriUtils.getFilePath(context, fileUri);
        try {
            // Quality 100 is requested, and gif paths are excluded by the filter.
            ImageCompressBuilder.with(context).load(fileUri).quality(100)
                    .filter(filePathItem -> shouldCompressForCommunity(filePathItem))
                    .listener(new CompressListener() {
                        @Override
                        public void onStart() {
                            Logger.info(TAG, "onStart: ");
                        }

                        @Override
                        public void onSuccess(File compressFile) {
                            // length() is 0 both for an empty file and for a missing one, so
                            // either case is reported as a failure.
                            if (compressFile != null && compressFile.length() > 0) {
                                // Sizes are logged in KiB using integer division, e.g. fSize
                                // 2,500,000 and a 600,000-byte result give
                                // "origin2441:compress585".
                                Analytics.getInstance().sendEvent("pf", "uploadImage", "imageCompress", "origin" + (fSize / 1024) + ":compress" + (compressFile.length() / 1024));
                                Logger.info(TAG, "uploadImg: after " + compressFile.length());
                                // Compressed uploads are tagged "community", and no dimension
                                // parameters are appended.
                                uploadFileToServer(context, callback, compressFile, fileUri, false, assistantId, "community");
                            } else {
                                callback.onFailure("", -1);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.info(TAG, "onError: " + e.getMessage());
                            // Without a path the original cannot be uploaded, so the callback
                            // reports failure.
                            if (filePath == null) {
                                // 如果拿不到路径，直接返回
                                callback.onFailure("", -1);
                                return;
                            }
                            // The original file is uploaded unchanged under the same "community"
                            // tag.
                            final File file = new File(filePath);
                            uploadFileToServer(context, callback, file,
                                    fileUri, false, assistantId, "community");
                        }
                    }).start();
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while configuring or starting the
            // compressor, and then falls back to the original file.
            Analytics.getInstance().sendEvent("pf", "uploadImage", "imageCompress", "error");
            if (filePath == null) {
                // 如果拿不到路径，直接返回
                callback.onFailure("", -1);
                return;
            }
            final File file = new File(filePath);

            doUploadFile(context, callback, file, fileUri, false, assistantId, "community");
        }
    }

    /**
     * 先对图片进行压缩，再上传
     */
    public static void uploadChatImage(final Activity activity, long fSize, Uri fileUri,
                                       final UploadCallback callback, final boolean appendDimensionParams, String assistantId) {
        // Rejects null inputs up front; when the callback itself is null there is nobody to
        // notify, so the method only logs.
        if (activity == null || fileUri == null || callback == null) {
            Logger.error(TAG, "uploadImage aborted: activity/uri/callback is null");
            if (callback != null) {
                callback.onFailure("invalid params", -1);
            }
            return;
        }

        // The path is resolved before compression so the error paths can still upload the
        // original.
        final String filePath = UriUtils.getFilePath(activity, fileUri);
        try {
            ImageCompressBuilder.with(activity).load(fileUri).quality(100)
                    .filter(filePathItem -> shouldCompressForChat(filePathItem))
                    .listener(new CompressListener() {
                        @Override
                        public void onStart() {
                            Logger.info(TAG, "onStart: ");
                        }

                        @Override
                        public void onSuccess(File compressFile) {
                            if (compressFile != null && compressFile.length() > 0) {
                                // Logs the original and compressed sizes in KiB, truncated by
                                // integer division.
                                Analytics.getInstance().sendEvent("pf", "uploadImage", "imageCompress", "origin" + (fSize / 1024) + ":compress" + (compressFile.length() / 1024));
                                Logger.info(TAG, "uploadImg: after " + compressFile.length());
                                // appendDimensionParams is passed through so doUploadFile can add
                                // query parameters to the returned URL.
                                uploadFileToServer(activity, callback, compressFile, fileUri, appendDimensionParams, assistantId, "chat");
                            } else {
                                callback.onFailure("", -1);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.info(TAG, "onError: " + e.getMessage());
                            // Without a local path the original cannot be re-read, so the callback
                            // gets an empty message and code -1.
                            if (filePath == null) {
                                callback.onFailure("", -1);
                                return;
                            }
                            final File file = new File(filePath);
                            uploadFileToServer(activity, callback, file, fileUri, appendDimensionParams, assistantId, "chat");
                        }
                    }).start();
        } catch (Exception e) {
            // Synchronous failures while starting compression are counted with an "error" event
            // before the fallback upload.
            Analytics.getInstance().sendEvent("pf", "uploadImage", "imageCompress", "error");
            if (filePath == null) {
                // 如果拿不到路径，直接返回
                callback.onFailure("", -1);
                return;
            }
            final File file = new File(filePath);

            // Falls back to the uncompressed original, keeping the same "chat" tag and dimension
            // flag.
            doUploadFile(activity, callback, file, fileUri, appendDimensionParams, assistantId, "chat");
        }
    }

    // 上传多媒体文件 流形势
    public static void uploadChatStream(Activity activity, Uri fileUri, UploadCallback callback, String assistantId) {
        // Uploads a URI's content without compression. The whole content is read into memory, and
        // the MIME type comes from the resolver or, failing that, from the path's extension. The
        // display name comes from getDisplayName, and the request always carries from=chat. On
        // success the callback receives file_url.
        OkHttpClient okHttpClient = HttpUtils.getClient();
        try {
            InputStream inputStream = activity.getContentResolver().openInputStream(fileUri);
            byte[] bytes;
            try {
                // The whole content is loaded into one byte array, so memory use grows with the
                // file size.
                bytes = FileUtils.readBytes(inputStream);
            } finally {
                // The stream is closed in finally whether or not reading succeeded.
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            String mimeType = activity.getContentResolver().getType((fileUri));
            if (mimeType == null) {
                // When the resolver has no type, the extension is taken from the URI path, e.g.
                // "/x/clip.MP4" gives "MP4", which is lower-cased before the lookup.
                String extensionFileName = MimeTypeMap.getFileExtensionFromUrl(fileUri.getPath());
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFileName.toLowerCase());
            }

            RequestBody fileBody = RequestBody.create(bytes, MediaType.parse(mimeType));
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", getDisplayName(fileUri, activity), fileBody);
            if (!TextUtils.isEmpty(assistantId)) {
                builder.addFormDataPart("assistant_id", assistantId);
            }
            // The from value is fixed to "chat" for this path.
            builder.addFormDataPart("from", "chat");
            MultipartBody multipartBody = builder.build();
            Map<String, String> headers = new HashMap<>();
            headers.put("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
            okHttpClient.newCall(new Request.Builder()
                            .url(CHAT_UPLOAD_URL)
                            .post(multipartBody)
                            .headers(Headers.of(headers))
                            .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            try {
                                // The bytes are already in memory and the stream was closed after
                                // reading. Closing it again here is harmless.
                                inputStream.close();
                            } catch (Exception e1) {
                                Logger.warn(getTag(), "close stream error", e1);
                            }
                            // Transport failures report the exception message with code -1 on the
                            // main thread.
                            new MainThreadRunner(() -> callback.onFailure(e.getMessage(), -1)).runOnMainThread();
                            Logger.info(TAG, "onFailure: " + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            inputStream.close();
                            if (response != null && response.isSuccessful() && !StringUtils.isEmptyOrNull(response.body().toString())) {
                                String responseBody = null;
                                try {
                                    responseBody = response.body().string();
                                    final UploadResponseData uploadResponseData = JsonUtils.fromJson(responseBody, UploadResponseData.class);
                                    // Success returns file_url with size 0; only a non-zero status
                                    // goes to onFailure.
                                    if (uploadResponseData != null && uploadResponseData.getStatus() == 0 && uploadResponseData.getResult() != null) {
                                        String file_url = uploadResponseData.getResult().getFile_url();
                                        new MainThreadRunner(() -> callback.onSuccess(file_url, uploadResponseData.getResult().getFile_id(), 0)).runOnMainThread();
                                    }  else if (uploadResponseData != null && uploadResponseData.getStatus() != 0) {
                                        new MainThreadRunner(() -> callback.onFailure(uploadResponseData.getMessage(), uploadResponseData.getStatus())).runOnMainThread();
                                    }
                                } catch (Exception e) {
                                    // A parse error reports an empty message with the HTTP status
                                    // code.
                                    Analytics.getInstance().sendErrorWithCode("uploadImage", "gson_parse_error", -1, responseBody);
                                    new MainThreadRunner(() -> callback.onFailure("", response.code())).runOnMainThread();
                                }
                            } else if (response != null) {
                                // Non-2xx replies pass the body text and the HTTP status code.
                                String string = response.body().string();
                                new MainThreadRunner(() -> callback.onFailure(string, response.code())).runOnMainThread();
                            }
                            Logger.info(TAG, "onResponse: " + response.body().toString());
                        }
                    });
        } catch (Exception e) {
            // Errors opening or reading the URI, or building the request, are reported directly
            // with code -1.
            callback.onFailure(e.getMessage(), -1);
            Logger.error(TAG, "uploadImage: " + e.getMessage());
        }
    }

    /**
     * Shared endpoint for the file-based uploads. It reads the file fully into memory and posts it
     * as the "file" part to the chat endpoint. The MIME type comes from getMimeType, so the URI's
     * resolver type wins over the file's own extension. The part name comes from fileUri, not from
     * file, so a compressed copy is sent under the original's display name.
     */
    public static void doUploadFile(final Context context, final UploadCallback callback,
                                    final File file, Uri fileUri,
                                    final boolean appendDimensionParams, String assistantId, String from) {
        // All four references are required; a null callback means the failure can only be logged.
        if (context == null || callback == null || file == null || fileUri == null) {
            Logger.error(TAG, "uploadImage(inner) aborted: null argument");
            if (callback != null) {
                callback.onFailure("invalid params", -1);
            }
            return;
        }

        OkHttpClient okHttpClient = HttpUtils.getClient();

        try {
            // The file's bytes are read in full before the request is built, so a read error is
            // caught below and reported with code -1.
            RequestBody fileBody = RequestBody.create(FileUtils.readBytes(new FileInputStream(file)),
                    MediaType.parse(getMimeType(context, fileUri, file)));
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", getDisplayName(fileUri, context), fileBody);
            // assistant_id and from are sent only when non-empty.
            if (!TextUtils.isEmpty(assistantId)) {
                builder.addFormDataPart("assistant_id", assistantId);
            }
            if (!TextUtils.isEmpty(from)) {
                builder.addFormDataPart("from", from);
            }
            MultipartBody multipartBody = builder.build();
            Map<String, String> headers = new HashMap<>();
            // The bearer token is fetched from AppConfig at send time, using the application
            // context.
            headers.put("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
            okHttpClient.newCall(new Request.Builder()
                            .url(CHAT_UPLOAD_URL)
                            .post(multipartBody)
                            .headers(Headers.of(headers))
                            .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            e.printStackTrace();
                            new MainThreadRunner(() -> callback.onFailure(e.getMessage(), -1)).runOnMainThread();
                            Logger.info(TAG, "onFailure: " + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            if (response != null && response.isSuccessful() && !StringUtils.isEmptyOrNull(response.body().toString())) {
                                String responseBody = null;
                                try {
                                    responseBody = response.body().string();
                                    final UploadResponseData uploadResponseData = JsonUtils.fromJson(responseBody, UploadResponseData.class);
                                    if (uploadResponseData != null && uploadResponseData.getStatus() == 0 && uploadResponseData.getResult() != null) {
                                        // file.length() is the size of the uploaded local file as
                                        // a decimal string, e.g. 245760 becomes "245760", and is
                                        // passed to UrlUtils together with the width and height
                                        // from the server.
                                        String maybeAppendDimension = UrlUtils.appendImageQueryParams(uploadResponseData.getResult().getFile_url(), file.length() + "",
                                                uploadResponseData.getResult().getWidth(), uploadResponseData.getResult().getHeight());
                                        // When appendDimensionParams is false, the plain file_url
                                        // is returned and the decorated URL is not used.
                                        String file_url = !appendDimensionParams ? uploadResponseData.getResult().getFile_url() : maybeAppendDimension;
                                        // The callback gets the chosen URL and file_id, with 0 as
                                        // the size.
                                        new MainThreadRunner(() -> callback.onSuccess(file_url, uploadResponseData.getResult().getFile_id(), 0)).runOnMainThread();
                                    }  else if (uploadResponseData != null && uploadResponseData.getStatus() != 0) {
                                        // A parsed non-zero status reports the server's message
                                        // with that status as the code.
                                        new MainThreadRunner(() -> callback.onFailure(uploadResponseData.getMessage(), uploadResponseData.getStatus())).runOnMainThread();
                                    }
                                } catch (Exception e) {
                                    // Parse failures are sent to Analytics with the raw body and
                                    // reported with the HTTP status code.
                                    Analytics.getInstance().sendErrorWithCode("uploadImage", "gson_parse_error", -1, responseBody);
                                    new MainThreadRunner(() -> {
                                        callback.onFailure("", response.code());
                                    }).runOnMainThread();
                                }
                            } else if (response != null) {
                                // Non-2xx replies pass the body text and the HTTP status code.
                                String string = response.body().string();
                                new MainThreadRunner(() -> callback.onFailure(string, response.code())).runOnMainThread();
                            }
                            Logger.info(TAG, "onResponse: " + response.body().toString());
                        }
                    });
        } catch (Exception e) {
            // Exceptions during request setup are reported directly, not through MainThreadRunner.
            callback.onFailure(e.getMessage(), -1);
            Logger.error(TAG, "uploadImage: " + e.getMessage());
        }
    }

    /**
     * Compresses an image picked from a fragment and uploads it through the same path as
     * uploadChatImage. The from tag depends on which fragment made the request.
     */
    public static void uploadFragmentImage(final Fragment fragment, final long fSize, Uri fileUri,
                                           final UploadCallback callback, final boolean appendDimensionParams, String assistantId) {
        if (fragment == null || fragment.getActivity() == null || fileUri == null || callback == null) {
            Logger.error(TAG, "uploadImage aborted: activity/uri/callback is null");
            if (callback != null) {
                callback.onFailure("invalid params", -1);
            }
            return;
        }

        // The activity is taken once, after the null check, so later calls use this reference even
        // if the fragment detaches.
        final Activity activity = fragment.getActivity();
        final String filePath = UriUtils.getFilePath(activity, fileUri);
        String fragmentClassName = fragment.getClass().getName();
        // Compares the runtime class name against one fixed fully qualified name; a match sends
        // from "claw", and anything else, including a subclass with a different name, sends
        // "chat".
        final boolean isClaw = "com.torrator.qingyan.home.quaderio.ClawAgentFragment".equals(fragmentClassName);
        Logger.info(TAG, "isClaw" + isClaw);
        try {
            // The gif filter applies to both the "claw" and the "chat" case.
            ImageCompressBuilder.with(activity).load(fileUri).quality(100)
                    .filter(filePathItem -> shouldCompressForClaw(filePathItem))
                    .listener(new CompressListener() {
                        @Override
                        public void onStart() {
                            Logger.info(TAG, "onStart: ");
                        }

                        @Override
                        public void onSuccess(File compressFile) {
                            if (compressFile != null && compressFile.length() > 0) {
                                // Records the original and compressed sizes in KiB, truncated by
                                // integer division.
                                Analytics.getInstance().sendEvent("pf", "uploadImage", "imageCompress", "origin" + (fSize / 1024) + ":compress" + (compressFile.length() / 1024));
                                Logger.info(TAG, "uploadImg: after " + compressFile.length());
                                // The compressed file goes out with the tag chosen above and the
                                // caller's dimension flag.
                                uploadFileToServer(activity, callback, compressFile, fileUri, appendDimensionParams, assistantId, isClaw ? "claw" : "chat");
                            } else {
                                callback.onFailure("", -1);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.info(TAG, "onError: " + e.getMessage());
                            if (filePath == null) {
                                return;
                            }

                            // Falls back to the uncompressed original under the same tag.
                            final File file = new File(filePath);
                            uploadFileToServer(activity, callback, file, fileUri, appendDimensionParams, assistantId, isClaw ? "claw" : "chat");
                        }
                    }).start();
        } catch (Exception e) {
            // Counts a synchronous compression setup failure before any fallback.
            Analytics.getInstance().sendEvent("pf", "uploadImage", "imageCompress", "error");
            if (filePath == null) {
                return;
            }

            final File file = new File(filePath);

            // Calls doUploadFile directly, which behaves the same as uploadFileToServer.
            doUploadFile(activity, callback, file, fileUri, appendDimensionParams, assistantId, isClaw ? "claw" : "chat");
        }
    }

    /**
     * Result channel for every upload method here; the network-based results are posted to the
     * main thread, while validation and setup failures may arrive on the calling thread.
     */
    public interface UploadCallback {
        /**
         * result is a file URL in most paths, the temporary URL for the profile and avatar
         * uploads, and the whole raw JSON body for the video-api upload; fileSize is 0 except in
         * enqueueUploadCall, which passes the server's content_length.
         */
        void onSuccess(String result, String fileId, long fileSize);

        /**
         * code is -1 for local or transport errors, the HTTP status for non-2xx or unparsable
         * replies, or the server's status field when it reports a non-zero status.
         */
        void onFailure(String message, int code);
    }

    public static void enqueueUploadCall(Call call, UploadCallback callback) {
        // A null call, as createUploadCall returns on failure, throws inside this try and is
        // reported through onFailure with code -1.
        try {
            // 发送请求并添加回调
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    // Transport errors pass the exception message with code -1.
                    new MainThreadRunner(() -> callback.onFailure(e.getMessage(), -1)).runOnMainThread();

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful() && !StringUtils.isEmptyOrNull(response.body().toString())) {
                        String responseBody = null;
                        try {
                            responseBody = response.body().string();
                            final UploadResponseData uploadResponseData = JsonUtils.fromJson(responseBody, UploadResponseData.class);
                            // Success requires both a result and status 0, and passes the server's
                            // content_length as the size.
                            if (uploadResponseData != null && uploadResponseData.getResult() != null && uploadResponseData.getStatus() == 0) {
                                new MainThreadRunner(() -> callback.onSuccess(uploadResponseData.getResult().getFile_url(), uploadResponseData.getResult().getFile_id(), uploadResponseData.getResult().getContent_length())).runOnMainThread();
                            } else if (uploadResponseData != null && uploadResponseData.getResult() != null) {
                                // A result with a non-zero status reports the server's message and
                                // status.
                                new MainThreadRunner(() -> callback.onFailure(uploadResponseData.getMessage(), uploadResponseData.getStatus())).runOnMainThread();
                            } else {
                                // 响应体已读取过，不能再次读取
                                String string = responseBody;
                                new MainThreadRunner(() -> callback.onFailure(string, response.code())).runOnMainThread();
                            }
                        } catch (Exception e) {
                            Analytics.getInstance().sendErrorWithCode("uploadImage", "gson_parse_error", -1, responseBody);
                            // A parse exception reports its own message with code -1, unlike the
                            // other uploads, which pass the HTTP code.
                            new MainThreadRunner(() -> callback.onFailure(e.getMessage(), -1)).runOnMainThread();
                        }

                    } else {
                        // Non-2xx replies pass the body text and the HTTP status code.
                        String string = response.body().string();
                        new MainThreadRunner(() -> callback.onFailure(string, response.code())).runOnMainThread();
                    }
                }
            });
        } catch (Exception e) {
            callback.onFailure(e.getMessage(), -1);
            Logger.error(TAG, "uploadImage: " + e.getMessage());
        }

    }

    /**
     * Compresses an image and posts it to the video-api upload endpoint together with its width
     * and height. The reply is parsed with org.json, and on success the raw response body is
     * handed back. Network, setup and parse failures all use the same fixed retry-later message
     * instead of the server's text; only status 10001 shows the server's message.
     */
    public static void uploadQingyingImage(final UploadCallback callback, File file, final String filePath, int width, int height) {
        // The size argument is 10 × 1024 × 1024 = 10,485,760.
        ImageCompressor.compress(file, 10 * 1024 * 1024, new ImageCompressor.CompressCallback() {
            @Override
            public void onCompressed(byte[] bytes) {
                OkHttpClient okHttpClient = HttpUtils.getClient();

                try {
                    if (bytes == null) {
                        callback.onFailure("上传失败，请稍后再试", -1);
                        Logger.error("qingying_log", "onFailure:  image compress failed.");
                        return;
                    }

                    // The MIME type comes from filePath's extension, while the part is named after
                    // the file argument.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                    String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    RequestBody fileBody = RequestBody.create(bytes, MediaType.parse(fileType));
                    Logger.verbose("qingying_log" + " path:" + file.getName() + ", width:" + width + ", height:" + height +
                     ", extension:" + extension + ", type:" + fileType);

                    // Width and height are sent as decimal strings, e.g. 1080 becomes "1080".
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(), fileBody)
                            .addFormDataPart("width", String.valueOf(width))
                            .addFormDataPart("height", String.valueOf(height));

                    MultipartBody multipartBody = builder.build();
                    Map<String, String> headers = new HashMap<>();
                    // The token header is built manually, as in the chat uploads, not through
                    // HeaderUtil.
                    headers.put("authorization", "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
                    okHttpClient.newCall(new Request.Builder()
                                    .url(VIDEO_UPLOAD_URL)
                                    .post(multipartBody)
                                    .headers(Headers.of(headers))
                                    .build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, final IOException e) {
                                    // The exception message is only logged; the user sees the
                                    // fixed message with code -1.
                                    new MainThreadRunner(() -> callback.onFailure("上传失败，请稍后再试", -1)).runOnMainThread();
                                    Logger.info("qingying_log", "onFailure: " + e.getMessage());
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    if (response.isSuccessful() && !StringUtils.isEmptyOrNull(response.body().toString())) {
                                        try {
                                            String responseBody = response.body().string();
                                            JSONObject responseJson = new JSONObject(responseBody);
                                            Logger.verbose("qingying_log" + " uploadQingyingImage responseBody:" + responseBody);
                                            // optInt returns 0 for a missing status, so a body
                                            // with a result key but no status key counts as
                                            // success.
                                            boolean uploadSuccess = responseJson.optInt("status") == 0 && responseJson.has("result");
                                            if (uploadSuccess) {
                                                // The whole response text is passed as the result,
                                                // with an empty file id and size 0, so the caller
                                                // parses what it needs.
                                                new MainThreadRunner(() -> callback.onSuccess(responseBody, "", 0)).runOnMainThread();
                                            } else if (responseJson.optInt("status") == 10001) {
                                                // The built-in default is used only when the message
                                                // key is absent.
                                                String message = responseJson.optString("message", "操作太频繁了，请稍后重试");
                                                new MainThreadRunner(() -> callback.onFailure(message, -1)).runOnMainThread();
                                            } else {
                                                new MainThreadRunner(() -> callback.onFailure("上传失败，请稍后再试", -1)).runOnMainThread();
                                            }
                                        } catch (Exception e) {
                                            new MainThreadRunner(() -> callback.onFailure("上传失败，请稍后再试", -1)).runOnMainThread();
                                        }
                                    } else {
                                        // The body is read and dropped; only the HTTP status
                                        // reaches the callback.
                                        response.body().string();
                                        new MainThreadRunner(() -> callback.onFailure("上传失败，请稍后再试", response.code())).runOnMainThread();
                                    }
                                    Logger.info(TAG, "onResponse: " + response.body().toString());
                                }
                            });
                } catch (Exception e) {
                    // Setup errors reach the callback directly with the fixed message and code -1.
                    callback.onFailure("上传失败，请稍后再试", -1);
                    Logger.error("qingying_log", "uploadImage: " + e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                // The compressor's message is logged, not passed on.
                callback.onFailure("上传失败，请稍后再试", -1);
                Logger.error("qingying_log", "uploadImage: " + message);
            }
        });
    }

    /**
     * Uploads a video from a URI without compression. The MIME type is derived from the file
     * name's extension, with application/octet-stream when none is known. The body comes from
     * createRequestBody, so the video is not read into a byte array here. The request carries
     * from=chat, and on success the callback receives file_url.
     */
    public static void uploadVideoFile(Activity activity, Uri uri, UploadCallback callback, String assistantId) {
        if (activity == null || uri == null || callback == null) {
            Logger.error(TAG, "uploadVideoFile aborted: params null");
            if (callback != null) callback.onFailure("invalid params", -1);
            return;
        }

        try {

            // MediaUtils supplies the real file name; a null name is replaced by the current
            // milliseconds followed by "file".
            String mRealName = MediaUtils.getFileName(activity, uri);
            if (mRealName == null) {
                // That generated name has no dot, so getSafeExtension returns "" and the MIME type
                // comes from getVideoMimeType's default branch.
                mRealName = System.currentTimeMillis() + "file";
            }
            String ext = getSafeExtension(mRealName);

            String mimeType = getVideoMimeType(ext);

            // A null or unparseable type falls back to application/octet-stream, so the part
            // always has a media type.
            MediaType mediaType = mimeType != null ? MediaType.parse(mimeType) : null;
            if (mediaType == null) {
                mediaType = MediaType.parse("application/octet-stream");
            }
            Logger.debug(TAG, "real ext=" + ext + ", mime=" + mimeType + "mediaType" + mediaType);

            // The body streams from the URI or from a local copy, depending on whether the size is
            // known.
            RequestBody fileBody = createRequestBody(activity, uri, mediaType);
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", mRealName, fileBody).addFormDataPart("from", "chat");
            if (!TextUtils.isEmpty(assistantId)) {
                builder.addFormDataPart("assistant_id", assistantId);
            }
            MultipartBody multipartBody = builder.build();
            final OkHttpClient okHttpClient = HttpUtils.getClient();
            String token = AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
            // addHeader attaches the token directly instead of replacing the whole header set.
            Request request = new Request.Builder()
                    .url(CHAT_UPLOAD_URL)
                    .post(multipartBody)
                    .addHeader("authorization", "Bearer " + token)
                    .build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    new MainThreadRunner(() -> callback.onFailure(e.getMessage(), -1)).runOnMainThread();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // Parsing is attempted only for a 2xx reply with a non-null body.
                    if (response != null && response.isSuccessful() &&  response.body() != null) {
                        // The body is read once here and parsed straight into UploadResponseData.
                        final UploadResponseData uploadResponseData = JsonUtils.fromJson(response.body().string(), UploadResponseData.class);
                        if (uploadResponseData != null && uploadResponseData.getStatus() == 0 && uploadResponseData.getResult() != null) {
                            Log.d(TAG, "onResponse: " + uploadResponseData.getResult().getFile_url());
                            new MainThreadRunner(() ->
                                    callback.onSuccess(uploadResponseData.getResult().getFile_url(),
                                            uploadResponseData.getResult().getFile_id(), 0)).runOnMainThread();
                        } else {
                            // A null parse result becomes "invalid response" with code -1;
                            // otherwise the server's message and status are used.
                            new MainThreadRunner(() -> callback.onFailure(
                                    uploadResponseData != null ?
                                            uploadResponseData.getMessage() : "invalid response",
                                    uploadResponseData != null ?
                                            uploadResponseData.getStatus() : -1)).runOnMainThread();
                        }
                    } else {
                        // Without a body or response the message falls back to "network error",
                        // and the code is -1 when there is no response.
                        String string = response != null && response.body() != null ? response.body().string() : "network error";
                        new MainThreadRunner(() -> callback.onFailure(string, response != null ? response.code() : -1)).runOnMainThread();
                    }
                }
            });
        } catch (Exception e) {
            // Failures while naming, typing or building the request are reported directly with
            // code -1.
            callback.onFailure(e.getMessage(), -1);
            Logger.error(TAG, "uploadVideoFile: " + e.getMessage());
        }
    }
}
