/*
 * Posted by PdfDownloadCallback when saving the body throws; it reports the owner's fileName with
 * a null URI and shows an export-failed toast.
 */
package app.util3;

public class PdfSaveErrorRunnable implements Runnable {

  public final PdfDownloadCallback owner;

  public PdfSaveErrorRunnable(PdfDownloadCallback owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.callback.onResult(owner.fileName, null);
    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "导出失败！");
  }
}
