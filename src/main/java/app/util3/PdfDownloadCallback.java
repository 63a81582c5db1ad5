/*
 * Handles the OkHttp result for downloadPdf. A successful body is saved through
 * DownloadUtil.savePdfFile under displayName, and every outcome becomes a runnable posted through
 * MainThreadHandler. A network failure, an unsuccessful status and a save error each post their
 * own runnable, and each of those reports fileName with a null URI; success posts the saved URI
 * instead. The body stream closes through try-with-resources.
 */
package app.util3;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.logging.Logger;

public class PdfDownloadCallback implements Callback {
  public final String fileName;
  public final String url;
  public final String displayName;
  public final DownloadUtil.PdfCallback callback;

  public PdfDownloadCallback(DownloadUtil.PdfCallback callback, String fileName, String displayName, String url) {
    this.callback = callback;
    this.fileName = fileName;
    this.displayName = displayName;
    this.url = url;
  }

  @Override
  public void onFailure(Call call, IOException e) {
    Logger.debug("DownLoadUtil", "failed to downloadPdf file: " + e.getMessage());
    new MainThreadHandler().post(new PdfFailureRunnable(this));
  }

  @Override
  public void onResponse(Call call, Response response) {
    if (!response.isSuccessful()) {
      // Closing releases the connection, since the body is never read on this path.
      response.close();
      new MainThreadHandler().post(new PdfResponseFailureRunnable(this));
      return;
    }
    try (InputStream inputStream = response.body().byteStream()) {
      Uri uri = DownloadUtil.savePdfFile(AppContext.getInstance().getContext(), inputStream, displayName, url);
      new MainThreadHandler().post(new PdfSavedRunnable(this, uri));
    } catch (Exception e) {
      Logger.error("DownLoadUtil", "savePdf error", e);
      new MainThreadHandler().post(new PdfSaveErrorRunnable(this));
    }
  }
}
