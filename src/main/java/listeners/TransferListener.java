/*
 * Reports an uploaded location with its local Uri, or an error with two codes.
 */
package listeners;

import android.net.Uri;

public interface TransferListener {
  void onUploaded(String uploadedUri, Uri localUri);

  void onError(String id, int errorCode, int serverErrorCode, String msg, Throwable e);
}
