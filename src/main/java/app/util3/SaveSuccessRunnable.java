/*
 * Posted from VideoDownloadCallback once the media scanner finishes, on versions before Android
 * 10. It stops the progress listener when there is one, skipping a null listener, and shows the
 * success toast.
 */
package app.util3;

public class SaveSuccessRunnable implements Runnable {

  public final VideoDownloadCallback owner;
  public final DownloadUtil.ProgressListener listener;

  public SaveSuccessRunnable(VideoDownloadCallback owner, DownloadUtil.ProgressListener listener) {
    this.owner = owner;
    this.listener = listener;
  }

  @Override
  public void run() {
    if (listener != null) {
      listener.onStop();
    }
    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "保存成功！");
  }
}
