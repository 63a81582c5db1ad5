/*
 * Posted by PdfDownloadCallback when the server answers with an unsuccessful status; it reports
 * the owner's fileName with a null URI and shows a failure toast.
 */
package app.util3;

public class PdfResponseFailureRunnable implements Runnable {

  public final PdfDownloadCallback owner;

  public PdfResponseFailureRunnable(PdfDownloadCallback owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.callback.onResult(owner.fileName, null);
    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "导出失败！");
  }
}
