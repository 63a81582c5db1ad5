/*
 * Handles the OkHttp result behind DownloadUtil.downloadVideo, streaming the body into a new MP4
 * in Movies. From Android 10 it writes through a MediaStore insert; before that it writes a plain
 * file in the public Movies directory. Each outcome posts a runnable through MainThreadHandler
 * that calls the listener's onStop when present and shows a toast, closing the onStart that
 * downloadVideo made. Before Android 10 the success toast waits for the media scanner callback;
 * from Android 10 it is posted right after the flush. A failure partway through deletes the
 * partial entry.
 */
package app.util3;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.logging.Logger;

public class VideoDownloadCallback implements Callback {

  public final DownloadUtil.ProgressListener listener;
  public final String fileName;

  public VideoDownloadCallback(DownloadUtil.ProgressListener listener, String fileName) {
    this.listener = listener;
    this.fileName = fileName;
  }

  @Override
  public void onFailure(Call call, IOException e) {
    Logger.warn("janedoe, failed to download file: " + e.getMessage());
    new MainThreadHandler().post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onStop();
        }
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存失败！");
      }
    });
  }

  @Override
  public void onResponse(Call call, Response response) {
    if (!response.isSuccessful()) {
      Logger.warn("janedoe, failed to download file, response is failed.");
      new MainThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onStop();
          }
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存失败！");
        }
      });
      // Closed after the failure is posted; this releases the connection, because the body is
      // never read.
      response.close();
      return;
    }
    InputStream inputStream = null;
    OutputStream outputStream = null;
    Uri fileUri = null;
    try {
      inputStream = response.body().byteStream();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 使用 MediaStore 保存文件
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // RELATIVE_PATH places the row in Movies. The MIME type is always video/mp4, whatever the
        // server sends.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);

        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        fileUri = AppContext.getInstance().getContext().getContentResolver().insert(videoUri, values);
        // A null insert leaves outputStream null, and the check just below turns that into an
        // exception.
        if (fileUri != null) {
          outputStream = AppContext.getInstance().getContext().getContentResolver().openOutputStream(fileUri);
        }
      } else {
        // 使用 MediaScannerConnection 保存文件
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!moviesDir.exists()) {
          moviesDir.mkdirs(); // 创建目录
        }
        File file = new File(moviesDir, fileName);
        outputStream = new FileOutputStream(file);
        fileUri = Uri.fromFile(file); // 直接获取文件的 URI
      }
      if (outputStream == null) {
        // Throwing routes a failed insert into the catch block and its failure toast. fileUri is
        // null in that case, so deletePartialVideo deletes nothing.
        throw new IOException("cannot open output stream");
      }

      if (outputStream != null) {
        byte[] buffer = new byte[2048];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, len);
        }
        outputStream.flush();
        // 通知系统媒体库更新
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          // The scanner's completion callback is not guaranteed to run on the main thread, so
          // postSaveSuccess posts the success work back through MainThreadHandler.
          MediaScannerConnection.scanFile(AppContext.getInstance().getContext(),
              new String[]{fileUri.getPath()}, // 使用文件路径
              null,
              (path, uri) -> postSaveSuccess(listener, path, uri));
        } else {
          new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
              if (listener != null) {
                listener.onStop();
              }
              ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存成功！");
            }
          });
        }
      }
    } catch (Exception e) {
      Logger.warn("janedoe, failed to download file, e:" + e.getMessage());
      new MainThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onStop();
          }
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存失败！");
        }
      });
      // Removes the row or file created before the error, so a truncated video is not left among
      // the user's videos.
      DownloadUtil.deletePartialVideo(fileUri);
    } finally {
      StreamUtil.close(inputStream);
      StreamUtil.close(outputStream);
    }
  }

  /**
   * Wraps the listener in a SaveSuccessRunnable and posts it, so onStop and the toast run through
   * MainThreadHandler.
   */
  private void postSaveSuccess(DownloadUtil.ProgressListener listener, String path, Uri uri) {
    new MainThreadHandler().post(new SaveSuccessRunnable(this, listener));
  }
}
