/*
 * Posted by PdfDownloadCallback after savePdfFile succeeds. It hands the owner's fileName and the
 * saved URI to the callback, then shows a toast naming the system Downloads folder.
 */
package app.util3;

import android.net.Uri;

public class PdfSavedRunnable implements Runnable {

  public final PdfDownloadCallback owner;
  public final Uri uri;

  public PdfSavedRunnable(PdfDownloadCallback owner, Uri uri) {
    this.owner = owner;
    this.uri = uri;
  }

  @Override
  public void run() {
    owner.callback.onResult(owner.fileName, uri);
    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "已保存至“系统下载”文件夹");
  }
}
