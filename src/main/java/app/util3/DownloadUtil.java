/*
 * Downloads remote images, videos, PDFs and generic files, and stores them in shared media
 * collections, app storage or a share folder. Images go through Glide, which hands back either its
 * cached source file or a decoded bitmap. Videos, PDFs and plain files go through OkHttp and are
 * streamed to disk. On Android 10 and later results are written through MediaStore inserts;
 * earlier versions write files into public directories and then trigger a media scan. Many results
 * are posted through MainThreadHandler before callbacks run, and a batch download shares two
 * atomic counters among all of its request callbacks.
 */
package app.util3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bytedance.apm.agent.instrumentation.OkHttp3Instrumentation;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.logging.Logger;

public abstract class DownloadUtil {
  public static Single<Pair<File, String>> downloadOriginImageSingle(String url) {
    // Nothing starts until subscription. The load then begins, and OriginImageTarget emits Glide's
    // cached file paired with the MD5-based name from hashFileName.
    return Single.create(emitter -> downloadOriginImageWithGlide(url, emitter));
  }

  /**
   * Asks Glide for the full-size source as a file rather than a decoded bitmap, so its bytes can
   * be copied unchanged. Emitting the result or error is left to OriginImageTarget.
   */
  public static void downloadOriginImageWithGlide(String url, SingleEmitter<Pair<File, String>> emitter) {
    String hashedFileName = hashFileName(url);
    Glide.with(AppContext.getInstance().getContext())
        .asFile()
        .load(url)
        .override(Target.SIZE_ORIGINAL)
        .into(new OriginImageTarget(emitter, hashedFileName));
  }

  public static Single<Uri> saveImageToGallerySingle(Context context, String fileName, File sourceFile) {
    // The copy runs lazily on subscription, on whatever scheduler the caller chooses.
    // saveImageToGallery returns null on failure, and RxJava's fromCallable turns a null result
    // into a NullPointerException error for subscribers.
    return Single.fromCallable(() -> saveImageToGallery(fileName, context, sourceFile));
  }

  public static void downloadPdf(String url, String fileName, String hashed, PdfCallback callback) {
    Request request = new Request.Builder().url(url).build();
    // The hashed argument fills the constructor's fileName slot and is what PdfCallback receives
    // back. The fileName argument fills the displayName slot, which is the name the PDF is saved
    // under.
    HttpUtils.getClient().newCall(request).enqueue(new PdfDownloadCallback(callback, hashed, fileName, url));
  }

  /**
   * Copies a Glide download into the app's external Pictures folder, under a name built from the
   * URL's last path segment, then hands back a FileProvider URI string. An empty URL returns
   * without calling the callback at all.
   */
  public static void downloadShareImage(String url, DownloadCallback callback) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    // getLastPathSegment returns null for a URL with no path segments, and string concatenation
    // then writes "null" into the name.
    String uid = Uri.parse(url).getLastPathSegment();
    String fileName = "agentshare_img+" + uid + ".jpg";
    Logger.info("DownLoadUtil", fileName);
    // Glide's download() yields the original file from its cache. saveShareImage does the copy and
    // all file I/O inside onResourceReady.
    Glide.with(AppContext.getInstance().getContext()).download(url).override(Target.SIZE_ORIGINAL).into(new CustomTarget<File>() {
      @Override
      public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
        File sourceFile = resource;
        saveShareImage(AppContext.getInstance().getContext(), sourceFile, fileName, callback);
      }

      @Override
      public void onLoadCleared(@Nullable Drawable placeholder) {

      }
    });
  }

  public static void downloadFileRetry(String url, File targetFile, DownloadCallback callback, int retryCount) {
      // Each retry goes through here and starts a completely fresh request carrying the
      // incremented count.
      downloadFile(url, targetFile, callback, retryCount);
  }

  /**
   * Streams a video through VideoDownloadCallback. onStart fires before the request is queued, and
   * the callback later posts onStop whatever the outcome. An empty URL shows a failure toast and
   * returns before onStart, so no start/stop pair happens.
   */
  public static void downloadVideo(String url, String fileName, ProgressListener listener) {
    if (TextUtils.isEmpty(url)) {
      ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存失败！");
      return;
    }
    if (listener != null) {
      listener.onStart();
    }

    Request request = new Request.Builder().url(url).build();

    // Builds a new instrumented client for each call, instead of the HttpUtils.getClient() client
    // that downloadPdf uses.
    OkHttpClient client = OkHttp3Instrumentation.build(new OkHttpClient.Builder());

    client.newCall(request).enqueue(new VideoDownloadCallback(listener, fileName));
  }

  /**
   * onStart is called on the caller's thread before the request is queued. onStop is posted
   * through MainThreadHandler once the download ends, on success and on failure alike.
   */
  public interface ProgressListener {
    void onStart();

    void onStop();
  }

  /**
   * Receives the value passed as hashed to downloadPdf, together with the saved URI, or null on
   * any failure.
   */
  public interface PdfCallback {
    void onResult(String fileName, Uri uri);
  }

  /**
   * Derives a MIME type from the extension of the URL's last path segment and falls back to
   * application/octet-stream. Example: the segment "report.PDF" gives extension "pdf", which maps
   * to application/pdf. A segment with no dot, such as "archive", falls back, and so does "file."
   * with a trailing dot.
   */
  public static String getMimeType(String url) {
    if (TextUtils.isEmpty(url)) {
      return "application/octet-stream"; // Default to binary stream if URL is empty
    }

    // 从 url 中提取文件扩展名
    Uri uri = Uri.parse(url);
    String path = uri.getLastPathSegment();
    if (TextUtils.isEmpty(path)) {
      return "application/octet-stream";
    }

    int dotIndex = path.lastIndexOf(".");
    // The second test rejects a dot in the last position, which would otherwise give an empty
    // extension.
    if (dotIndex != -1 && dotIndex < path.length() - 1) {
      // Lower-cased so that "PDF" and "pdf" resolve the same way.
      String extension = path.substring(dotIndex + 1).toLowerCase();
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      return mimeType != null ? mimeType : "application/octet-stream";
    }

    return "application/octet-stream";
  }

  /**
   * Streams the response body into the given file, allowing up to four retries: attempts carry
   * retryCount 0 through 4, and a failure at 4 calls onFailed. Success is posted through
   * MainThreadHandler with an empty first argument and a file URI. onFailed is called directly
   * from OkHttp's callback thread.
   */
  public static void downloadFile(String url, File file, DownloadCallback callback, int retryCount) {
    Request request = new Request.Builder().url(url).build();

    // A new client is created for every attempt, so retries do not share a connection pool.
    OkHttpClient client = new OkHttpClient();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Example: the first call passes 0, so failures at 0, 1, 2 and 3 each retry, and a failure
        // at 4 gives up after five attempts.
        if (retryCount < 4) {
          downloadFileRetry(url, file, callback, retryCount + 1);
        } else {
          callback.onFailed("download failed.");
        }
      }

      @Override
      public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
          // Closed before retrying so the unread response releases its connection.
          response.close();
          if (retryCount < 4) {
            downloadFileRetry(url, file, callback, retryCount + 1);
          } else {
            callback.onFailed("Unexpected code " + response);
          }
          return;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
          // 获取输入流
          inputStream = response.body().byteStream();
          // FileOutputStream truncates whatever was in the file before, so each attempt rewrites
          // it from the start.
          outputStream = new FileOutputStream(file);
          byte[] buffer = new byte[8192];
          int len;
          while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
          }
          outputStream.flush();
          new MainThreadHandler().post(() -> callback.onResult("", Uri.fromFile(file)));
        } catch (Exception e) {
          //noinspection ResultOfMethodCallIgnored
          file.delete();
          if (retryCount < 4) {
            downloadFileRetry(url, file, callback, retryCount + 1);
          } else {
            callback.onFailed(e.getMessage());
          }
        } finally {
          try {
            if (inputStream != null) {
              inputStream.close();
            }
            if (outputStream != null) {
              outputStream.close();
            }
          } catch (IOException e) {
            Logger.error("DownLoadUtil", "failed to close stream.", e);
          }
        }
      }
    });
  }

  /**
   * Reached through postBatchItemResult. It reports every item to onItemResult with the running
   * success total, and the call that brings counter up to total also fires onComplete. Example:
   * with total 3 and results fail, ok, ok, onItemResult sees success counts 0, 1 and 2, and
   * onComplete(3, 2) follows the third. successCount only grows when a listener is present.
   */
  public static void reportBatchItem(BatchDownloadListener listener, boolean success, AtomicInteger successCount,
                                      String url, int total, Uri uri, AtomicInteger counter) {
    if (listener != null) {
      if (success) {
        successCount.incrementAndGet();
      }
      listener.onItemResult(url, successCount.get(), total, uri);
    }
    // The counter advances even without a listener, so each item still counts toward the total.
    if (counter.incrementAndGet() == total && listener != null) {
      listener.onComplete(total, successCount.get());
    }
  }

  public static void notifyBatchItemResult(BatchDownloadListener listener, String url, boolean success,
                                            Uri uri, AtomicInteger successCount, AtomicInteger counter, int total) {
    // The OkHttp callbacks in downloadBatch call this name, and it only forwards.
    postBatchItemResult(listener, url, success, uri, successCount, counter, total);
  }

  public static void postBatchItemResult(BatchDownloadListener listener, String url, boolean success, Uri uri,
                                          AtomicInteger successCount, AtomicInteger counter, int total) {
    // Each item's counter updates and listener calls happen together in the single runnable posted
    // through MainThreadHandler.
    new MainThreadHandler().post(() -> reportBatchItem(listener, success, successCount, url, total, uri, counter));
  }

  /**
   * Enqueues one request per (URL, display name) pair on a single shared client and saves each
   * response as an MP4 in Movies. Every callback captures the same two counters and total. Each
   * item, including one with an empty URL, leads to one posted result, so completed can reach
   * total and onComplete fire. A null or empty list returns before onCount.
   */
  public static void downloadBatch(List<Pair<String, String>> items, BatchDownloadListener listener) {
    if (items == null || items.isEmpty()) return;

    if (listener != null) {
      listener.onCount(items.size());
    }

    OkHttpClient.Builder newClient = new OkHttpClient.Builder();
    // One instrumented client is shared by every request in the batch.
    OkHttpClient client = OkHttp3Instrumentation.build(newClient);

    final AtomicInteger completed = new AtomicInteger(0);
    final AtomicInteger successCount = new AtomicInteger(0);
    final int total = items.size();

    for (Pair<String, String> item : items) {
      final String url = item.first;
      final String name = item.second;

      // An empty URL is reported as a failure rather than skipped; otherwise completed could never
      // reach total and onComplete would not fire.
      if (TextUtils.isEmpty(url)) {
        postBatchItemResult(listener, url, false, null, successCount, completed, total);
        continue;
      }

      Request request = new Request.Builder().url(url).build();
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Logger.warn("download failed: " + url + ", e=" + e.getMessage());
          notifyBatchItemResult(listener, url, false, null, successCount, completed, total);
        }

        @Override
        public void onResponse(Call call, Response response) {
          if (!response.isSuccessful()) {
            response.close();
            Logger.warn("download response failed: " + url);
            notifyBatchItemResult(listener, url, false, null, successCount, completed, total);
            return;
          }
          InputStream inputStream = null;
          OutputStream outputStream = null;
          Uri fileUri = null;
          try {
            inputStream = response.body().byteStream();

            // Android 10 and later insert a MediaStore video row under Movies; earlier versions
            // write the file directly into the public Movies directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
              // The MIME type is always video/mp4, whatever the server actually sends.
              values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
              values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
              Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
              fileUri = AppContext.getInstance().getContext().getContentResolver().insert(videoUri, values);
              // A null insert leaves outputStream null, and the check below then reports the item
              // as a failure.
              if (fileUri != null) {
                outputStream = AppContext.getInstance().getContext().getContentResolver().openOutputStream(fileUri);
              }
            } else {
              File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
              if (!moviesDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                moviesDir.mkdirs();
              }
              File file = new File(moviesDir, name);
              outputStream = new FileOutputStream(file);
              fileUri = Uri.fromFile(file);
            }

            if (outputStream != null) {
              byte[] buffer = new byte[2048];
              int len;
              while ((len = inputStream.read(buffer)) != -1) {
                //noinspection ConstantConditions
                outputStream.write(buffer, 0, len);
              }
              outputStream.flush();
              // Before Android 10, success is reported only from the media scanner callback.
              // finalUri copies fileUri because fileUri is reassigned and so cannot be captured by
              // the lambda.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Uri finalUri = fileUri;
                MediaScannerConnection.scanFile(AppContext.getInstance().getContext(),
                    new String[]{fileUri.getPath()},
                    null,
                    (path, uri) -> notifyScanned(listener, url, finalUri, successCount, completed, total, path, uri));
              } else {
                notifyBatchItemResult(listener, url, true, fileUri, successCount, completed, total);
              }
            } else {
              notifyBatchItemResult(listener, url, false, null, successCount, completed, total);
            }
          } catch (Exception e) {
            Logger.warn("download exception: " + url + ", e=" + e.getMessage());
            // Removes the half-written MediaStore row or file so that a broken download does not
            // show up among the user's videos.
            deletePartialVideo(fileUri);
            notifyBatchItemResult(listener, url, false, null, successCount, completed, total);
          } finally {
            StreamUtil.close(inputStream);
            StreamUtil.close(outputStream);
          }
        }
      });
    }
  }

  /**
   * Called from the scanner callback. It reports the item as a success with the file URI captured
   * before the scan, not the path or URI the scanner passes in.
   */
  private static void notifyScanned(BatchDownloadListener listener, String url, Uri fallbackUri,
                                    AtomicInteger successCount, AtomicInteger completed, int total,
                                    String path, Uri scannedUri) {
    notifyBatchItemResult(listener, url, true, fallbackUri, successCount, completed, total);
  }

  /**
   * Loads the image as a full-size bitmap and re-encodes it through saveBitmap, with toasts. The
   * name comes from hashFileName, so saving the same URL twice asks for the same display name.
   */
  public static void downloadImageToGallery(String URL, DownloadCallback callback) {
    String fileName = hashFileName(URL);
    Glide.with(AppContext.getInstance().getContext())
        .asBitmap() .load(URL)
        .override(Target.SIZE_ORIGINAL)
        .into(new CustomTarget<Bitmap>() {
          @Override
          public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            saveBitmap(resource, fileName, callback, true);
          }

          @Override
          public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            Logger.debug("DownLoadUtil", "onLoadFailed called, url:" + URL);
            if (callback != null) {
              // A load failure reports "1" with an empty URI, the same pair saveBitmapToStorage
              // reports for a null bitmap.
              callback.onResult("1", Uri.parse(""));
            }
          }

          @Override
          public void onLoadCleared(@Nullable Drawable placeholder) {
          }
        });
  }

  // 通用保存逻辑（图片文件）
  public static void saveImageFile(File sourceFile, String fileName, DownloadCallback callback, boolean showToast) {
    // Keeps the original encoded bytes, whereas saveBitmap re-encodes a decoded bitmap as JPEG.
    copyImageFileToGallery(sourceFile, fileName, callback, showToast);
  }

  // 通用保存逻辑（Bitmap）
  public static void saveBitmap(Bitmap bitmap, String fileName, DownloadCallback callback, boolean showToast) {
    saveBitmapToStorage(bitmap, fileName, callback, showToast);
  }

  public static Uri savePdfFile(Context context, InputStream inputStream, String fileName, String url) throws IOException {
    return savePdf(context, inputStream, fileName, url);
  }

  /**
   * Like downloadImageToGallery, but it takes Glide's cached source file and copies its bytes
   * without re-encoding or toasts.
   */
  public static void downloadImageQuietly(String url, DownloadCallback callback) {
    String fileName = hashFileName(url);
    Logger.info("DownLoadUtil", "downloadImageWithGlideQuietly begin hashedFileName: " + fileName);
    Glide.with(AppContext.getInstance().getContext())
        .asFile()
        .load(url)
        .override(Target.SIZE_ORIGINAL)
        .into(new CustomTarget<File>() {
          @Override
          public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
            Logger.info("DownLoadUtil", "downloadImageWithGlideQuietly onResourceReady");
            File sourceFile = resource;
            saveImageFile(sourceFile, fileName, callback, false);
          }

          @Override
          public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            Logger.debug("DownLoadUtil", "onLoadFailed called, url:" + url);
            if (callback != null) {
              callback.onResult("1", Uri.parse(""));
            }
          }

          @Override
          public void onLoadCleared(@Nullable Drawable placeholder) {
          }
        });
  }

  // 计算哈希值并拼接后缀
  @NonNull
  public static String hashFileName(String url) {
    if (TextUtils.isEmpty(url)) {
      // An empty URL gets a name that changes with each call instead of one tied to the URL.
      return System.currentTimeMillis() + ".jpg";
    }
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // getBytes() uses the platform default charset, which on Android is UTF-8.
      md.update(url.getBytes());
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        // b & 0xFF makes the byte unsigned before formatting, so byte -1 prints as "ff". The 16
        // digest bytes give 32 hex characters before ".jpg".
        sb.append(String.format("%02x", b & 0xFF));
      }
      return sb + ".jpg";
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return System.currentTimeMillis() + ".jpg";
    }
  }

  /**
   * Removes a video whose download broke off: the MediaStore entry from Android 10, else the file.
   * A null uri means nothing was created.
   */
  static void deletePartialVideo(Uri fileUri) {
    if (fileUri == null) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      AppContext.getInstance().getContext().getContentResolver().delete(fileUri, null, null);
    } else {
      //noinspection ResultOfMethodCallIgnored
      new File(fileUri.getPath()).delete();
    }
  }

  private static String withJpgSuffix(String fileName) {
    // Example: "photo" becomes "photo.jpg" and "photo.jpg" stays unchanged. The test is
    // case-sensitive, so "photo.JPG" gains a second suffix.
    return fileName.endsWith(".jpg") ? fileName : fileName + ".jpg";
  }

  // MediaStore 保存逻辑
  public static Uri saveImageToGallery(String fileName, Context context, File sourceFile) {
    // Copies sourceFile into the app subfolder of Pictures and returns the new URI, or null if the
    // insert or the copy failed. Exceptions are logged, not thrown.
    OutputStream outputStream = null;
    InputStream inputStream = null;
    Uri imageUri = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/torrator");
        // IS_PENDING 1 hides the new row from other apps while its bytes are written. It is
        // cleared to 0 only after the copy completes.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (imageUri != null) {
          outputStream = resolver.openOutputStream(imageUri);
          inputStream = new FileInputStream(sourceFile);
          byte[] buffer = new byte[4096];
          int count;
          while ((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
          }
          outputStream.flush();
          // values is cleared so that the update changes only IS_PENDING and leaves the name and
          // path alone.
          values.clear();
          values.put(MediaStore.Images.Media.IS_PENDING, 0);
          resolver.update(imageUri, values, null, null);
        }
      } else {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/torrator");
        if (!picturesDir.exists()) {
          picturesDir.mkdirs();
        }
        File imageFile = new File(picturesDir, fileName);
        outputStream = new FileOutputStream(imageFile);
        inputStream = new FileInputStream(sourceFile);
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, count);
        }
        outputStream.flush();
        imageUri = Uri.fromFile(imageFile);
        // The broadcast asks the media scanner to index the new file on versions before Android
        // 10.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
      }
    } catch (Exception e) {
      Logger.error("DownLoadUtil", "saveImageToGallery error", e);
      // Only MediaStore rows are deleted here. On older versions imageUri is assigned only after
      // the copy, so a failed copy still returns null.
      if (imageUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        context.getContentResolver().delete(imageUri, null, null);
        imageUri = null;
      }
    } finally {
      try {
        if (outputStream != null) {
          outputStream.close();
        }
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (Exception e) {
        Logger.error("DownLoadUtil", "saveImageToGallery close stream error", e);
      }
    }
    return imageUri;
  }

  /**
   * The first argument carries "1" or "0" from the gallery savers, "" from downloadFile and a
   * FileProvider URI string from saveShareImage. onFailed does nothing unless a caller overrides
   * it.
   */
  public interface DownloadCallback {
    void onResult(String md5Value, Uri fileUri);

    default void onFailed(String errMsg) {
    }
  }

  /**
   * Re-encodes the bitmap as JPEG at quality 100 into the app subfolder of Pictures, appending
   * ".jpg" to fileName unless it already ends with it. Success gives "1" with the new URI. A failed insert gives "0" with an
   * empty URI, and an exception gives "0" with null.
   */
  public static void saveBitmapToStorage(Bitmap bitmap, String fileName, DownloadCallback callback, boolean showToast) {
    if (bitmap == null) {
      Logger.debug("DownLoadUtil", "failed to saveImageToStorage, e: bitmap is null.");
      if (callback != null) {
        // A null bitmap reports "1" with an empty URI and shows no toast.
        callback.onResult("1", Uri.parse(""));
      }
      return;
    }

    ContentResolver resolver;
    Context context = AppContext.getInstance().getContext();
    OutputStream os = null;
    Uri uri;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 使用 MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, withJpgSuffix(fileName));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/torrator");
        // Keeps the row hidden until the JPEG has been fully written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        // 插入媒体库
        resolver = context.getContentResolver();
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
          os = resolver.openOutputStream(uri);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
          // The stream is closed before IS_PENDING is cleared, so the row becomes visible only
          // with complete data. Under the Closeable contract, the second close in finally has no
          // effect.
          os.close();
          // 更新媒体库信息
          values.clear();
          values.put(MediaStore.Images.Media.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
        }
      } else {
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/torrator");
        if (!appDir.exists()) {
          appDir.mkdirs();
        }
        File file = new File(appDir, withJpgSuffix(fileName));
        os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        uri = Uri.fromFile(file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
      }
      // uri is null here only when the MediaStore insert returned null.
      if (uri != null) {
        if (showToast) {
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存成功");
        }
        if (callback != null) {
          callback.onResult("1", uri);
        }
      } else {
        if (showToast) {
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存失败");
        }
        if (callback != null) {
          callback.onResult("0", Uri.parse(""));
        }
      }
    } catch (Exception e) {
      Logger.error("DownLoadUtil", "failed to saveImageToStorage", e);
      if (showToast) {
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存失败");
      }
      if (callback != null) {
        callback.onResult("0", null);
      }
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Copies the file bytes as-is into the app subfolder of Pictures, appending ".jpg" to fileName unless it already ends with it.
   * sourceFile must not be null, because it is read for logging before the try. Any exception,
   * including a missing source, reports "0" with a null URI.
   */
  public static void copyImageFileToGallery(File sourceFile, String fileName, DownloadCallback callback, boolean showToast) {
    Context context = AppContext.getInstance().getContext();
    ContentResolver resolver = context.getContentResolver();
    Uri uri = null;
    Logger.info("DownLoadUtil", "saveImageFileToGallery begin fileName: " + fileName + " sourceFile: " + sourceFile.getAbsolutePath());
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 使用 MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, withJpgSuffix(fileName));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // No IS_PENDING flag is set here, unlike the other image savers, so the row is visible
        // while it is being written.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/torrator");
        // 插入媒体库
        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
          try (OutputStream outputStream = resolver.openOutputStream(uri);
               InputStream inputStream = new FileInputStream(sourceFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
              outputStream.write(buffer, 0, length);
            }
          }
        }
      } else {
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File storageDir = new File(appDir, "torrator");
        if (!storageDir.exists()) {
          storageDir.mkdirs();
        }
        File destFile = new File(storageDir, withJpgSuffix(fileName));
        try (OutputStream outputStream = new FileOutputStream(destFile);
             InputStream inputStream = new FileInputStream(sourceFile)) {
          byte[] buffer = new byte[8192];
          int length;
          while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
          }
        }
        uri = Uri.fromFile(destFile);
        // 添加到媒体库
        MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
      }
      if (uri == null) {
        // Throwing sends a failed insert down the same failure-toast and "0" path as any I/O
        // error.
        throw new IOException("Failed to create media store entry");
      }
      if (showToast) {
        ToastUtils.showToastOnMain(context, "保存成功");
      }
      if (callback != null) {
        callback.onResult("1", uri);
      }
    } catch (Exception e) {
      Logger.error("DownLoadUtil", "保存图片失败", e);
      if (showToast) {
        ToastUtils.showToastOnMain(context, "保存失败");
      }
      if (callback != null) {
        callback.onResult("0", null);
      }
    }
  }

  /**
   * onCount runs synchronously inside downloadBatch before any request. onItemResult then runs
   * once per item, in the order items finish, and onComplete follows the last one.
   */
  public interface BatchDownloadListener {
    void onCount(int total);

    void onItemResult(String url, int successCount, int total, Uri fileUri);

    void onComplete(int total, int successCount);
  }

  /**
   * Writes the stream into Downloads and returns its URI. Callers see failure only as an
   * IOException, thrown when the MediaStore insert returns null or the copy fails. inputStream is
   * left open for the caller to close.
   */
  public static Uri savePdf(Context context, InputStream inputStream, String fileName, String url) throws IOException {
    Uri uri = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // 使用 MediaStore.Downloads
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
      values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
      // application/pdf is the default. A recognised extension on the URL's last path segment
      // overrides it: a segment ending in ".docx" gives the Word document type, while a segment
      // with no extension keeps PDF.
      String mimeType = getMimeType(url);
      if (!"application/octet-stream".equals(mimeType)) {
        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
      }
      values.put(MediaStore.Downloads.IS_PENDING, 1);
      // 使用 EXTERNAL_PRIMARY 访问主共享存储
      Uri collection = MediaStore.Downloads.getContentUri("external_primary");
      ContentResolver resolver = context.getContentResolver();
      uri = resolver.insert(collection, values);
      if (uri == null) {
        throw new IOException("Failed to create media store entry");
      }
      try (OutputStream outputStream = resolver.openOutputStream(uri)) {
        copyStream(inputStream, outputStream);
      }
      // 更新媒体库信息
      values.clear();
      values.put(MediaStore.Downloads.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
    } else {
      // 对于低于 Android 10 的版本，使用传统文件访问方式
      File downloads = Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_DOWNLOADS);
      if (!downloads.exists()) {
        // Creates Downloads if it is missing; the write below then creates or overwrites the file
        // inside it.
        downloads.mkdirs();
      }
      File file = new File(downloads, fileName);
      try (OutputStream outputStream = new FileOutputStream(file)) {
        copyStream(inputStream, outputStream);
      }
      // The scan indexes the finished file so it appears in the Downloads listing on older
      // versions.
      MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
          null, null);
      uri = Uri.fromFile(file);
    }
    return uri;
  }

  /**
   * Flushes the output but closes neither stream; callers own both and close them with
   * try-with-resources.
   */
  public static void copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[4096];
    int bytesRead;
    while ((bytesRead = input.read(buffer)) != -1) {
      output.write(buffer, 0, bytesRead);
    }
    output.flush();
  }

  /**
   * Copies the file into the Pictures folder under the app's external files directory. It reports
   * a FileProvider URI string as the callback's first argument, with a null second argument. A
   * failed copy is only logged and the callback still runs; if the destination does not exist, the
   * string is null. mkdir is enough because getExternalFilesDir creates its own directory.
   */
  public static void saveShareImage(Context context, File sourceFile, String fileName, DownloadCallback callback) {
    File path = new File(context.getExternalFilesDir(null), "Pictures");
    if (!path.exists()) {
      path.mkdir();
    }
    File imageFile = new File(path, fileName);
    try (InputStream fileInputStream = new FileInputStream(sourceFile);
         FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
      byte[] buff = new byte[1024];
      int n;
      while ((n = fileInputStream.read(buff)) != -1) {
        fileOutputStream.write(buff, 0, n);
      }
      fileOutputStream.flush();
      fileInputStream.close();
      fileOutputStream.close();
    } catch (Exception e) {
      Logger.error("DownLoadUtil", " failed to saveShareImage.", e);
    }
    String uri = getShareFileUri(context, imageFile);
    callback.onResult(uri, null);
  }

  public static String getShareFileUri(Context context, File file) {
    // Returns null for a missing file, or when FileProvider rejects it, for example because it
    // lies outside the provider's configured paths.
    if (file == null || !file.exists()) {
      return null;
    }
    Uri fileUri = null;
    try {
      // 通过FileProvider创建一个content类型的Uri
      fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
      // Grants read access on the content URI to one fixed external package so that package can
      // open the shared image.
      context.grantUriPermission("com.tencent.mm", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (Exception e) {
      Logger.error("DownLoadUtil", " failed to getFileUri.", e);
      return null;
    }
    return fileUri.toString();
  }

  /**
   * Caches a video in files/video under the Md5Utils hash of its URL. A non-empty existing file is
   * returned at once with no network request; a zero-length leftover counts as missing. Otherwise
   * downloadFile fetches the video starting from retryCount 0, which allows up to five attempts.
   */
  public static void downloadVideoToCache(Context context, String url, DownloadCallback callback) {
    File cacheDir = new File(context.getFilesDir(), "video");
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    String md5 = Md5Utils.md5(url);
    if (md5 == null) {
      Logger.debug("DownLoadUtil", "get url md5 is null");
      callback.onFailed("get url md5 is null");
      return;
    }
    File targetFile = new File(cacheDir, md5);
    if (targetFile.exists() && targetFile.length() > 0) {
      callback.onResult("", Uri.fromFile(targetFile));
      return;
    }

    downloadFile(url, targetFile, callback, 0);
  }

}
