package app.util3;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.util.UriUtils;

/**
 * Uploads a batch of picked images/videos of a chat page (productivity-api/file/chat_upload through
 * UploadUtil.uploadFragmentImage), reporting each item (on the main thread) and then the end of the
 * batch once every item has answered. At most maxCount items of the list are sent.
 */
public class BatchUploadUtil {
    private static final BatchUploadUtil instance = new BatchUploadUtil();

    public interface Callback {
        /** A failed item: the error message, the error code, and false. */
        void onItemFailed(Uri local, String message, int code, boolean success);

        void onItemSucceeded(Uri local, String url, String fileId, long size);

        void onAllCompleted();
    }

    public static BatchUploadUtil getInstance() {
        return instance;
    }

    public void uploadFragmentImages(Fragment fragment, List<Uri> uris, int maxCount, boolean appendDimensionParams, Callback callback) {
        if (fragment == null || fragment.getActivity() == null || uris == null || uris.isEmpty()) {
            if (callback != null) callback.onAllCompleted();
            return;
        }
        final List<Uri> batch = uris.size() > maxCount ? uris.subList(0, maxCount) : uris;
        final int[] pending = {batch.size()};
        for (Uri uri : batch) {
            long size = UriUtils.getFileSize(fragment.getActivity().getContentResolver(), uri);
            UploadUtil.uploadFragmentImage(fragment, size, uri, new UploadUtil.UploadCallback() {
                @Override
                public void onSuccess(String result, String fileId, long fileSize) {
                    callback.onItemSucceeded(uri, result, fileId, fileSize);
                    if (--pending[0] == 0) callback.onAllCompleted();
                }

                @Override
                public void onFailure(String message, int code) {
                    callback.onItemFailed(uri, message, code, false);
                    if (--pending[0] == 0) callback.onAllCompleted();
                }
            }, appendDimensionParams, "");
        }
    }
}
