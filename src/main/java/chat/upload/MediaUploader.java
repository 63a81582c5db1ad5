/*
 * Stages picked media as adapter items and uploads them, keeping each item's state in step with
 * per-file results. upload screens the pick (no adding after a video, one video per pick, ten
 * items in total) and adds the items to ImageUploadAdapter before starting a batch. The batch
 * callbacks find each item by its URI string through updateItemResult. replaceItem re-uploads one
 * slot the same way. The adapter is the shared state, and completion reports are computed from all
 * of its items.
 */
package chat.upload;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.util.UriUtils;

import adapter.ImageUploadAdapter;

import java.util.ArrayList;
import java.util.List;

import app.util3.BatchUploadUtil;
import app.util3.UploadUtil;
import app.util3.AgentTypeChecker;
import app.util3.CollectionUtils;
import app.util3.MediaUtils;
import app.util3.ToastUtils;
import app.util3.JsonUtils;

/**
 * Takes local URIs (up to 10), uploads them via BatchUploadUtil, updates the state of each item in
 * ImageUploadAdapter and informs callers of each result and of the finished batch.
 */
public class MediaUploader {

    /**
     * Methods with default bodies are optional; only onUploadFinished must be implemented. In
     * upload, onUploadFailed and onUploadSucceeded receive the batch's per-item arguments
     * unchanged.
     */
    public interface UploadCallback {
        default void onUploadFailed(Uri local, String remoteUrl, int index, boolean success) {}
        default void onUploadSucceeded(Uri local, String url, String name) {}
        /**
         * Called before the upload starts when the adapter held no items yet.
         */
        default void onUploadStarted(Uri firstLocal) {}
        void onUploadFinished(boolean allSuccess, String aggregatedJson); // aggregator output
    }

    public final Fragment fragment;
    public final ImageUploadAdapter adapter;

    public MediaUploader(Fragment fragment, ImageUploadAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /**
     * Re-uploads one slot with a new URI and does nothing if the fragment is detached or index is
     * outside 0..size-1. Only the success path reports onUploadFinished, with the adapter-wide
     * result.
     */
    public void replaceItem(int index, Uri newUri, UploadCallback callback) {
        if (fragment.getActivity() == null) return;
        if (index < 0 || index >= adapter.getItems().size()) return;
        adapter.setUploading(index, newUri);
        UploadUtil.uploadFragmentImage(fragment, UriUtils.getFileSize(fragment.getActivity().getContentResolver(), newUri), newUri, new UploadUtil.UploadCallback() {
            @Override public void onSuccess(String url, String file, long size) {
                // The item is looked up by newUri, so setUploading must have stored newUri at
                // index for this update to land.
                updateItemResult(newUri, url, true);
                boolean all = adapter.hasNoFailures();
                callback.onUploadFinished(all, JsonUtils.toJson(adapter.getUploadedUrls()));
            }
            @Override public void onFailure(String file, int err) {
                updateItemResult(newUri, null, false);
            }
        }, true, "YOUR_APP_ID");
    }

    public void upload(List<Uri> rawUris, String agentId, boolean addExtra, UploadCallback cb, Activity activity) {
        if (rawUris.isEmpty() || fragment.getActivity() == null) return;
        // If the adapter's first item is already a video, the whole pick is rejected; the toast
        // differs by whether the new pick also starts with a video.
        if (!adapter.getItems().isEmpty() && MediaUtils.isVideoUri(fragment.getActivity(), adapter.getItems().get(0).uri)) {
            if (!CollectionUtils.isCollectionEmpty(rawUris) && MediaUtils.isVideoUri(fragment.getActivity(), rawUris.get(0))) {
                ToastUtils.show("不可上传多个视频。保留首次上传的视频");
            } else {
                ToastUtils.show("图片和视频不可同时上传");
            }
            return;
        }
        List<Uri> uris = keepSingleVideo(rawUris);
        int existing = adapter.getItems().size();
        // Ten is the cap across existing and new items: with 7 existing and 5 picked, remaining is
        // 3 and only the first 3 are kept.
        int remaining = 10 - existing;
        if (remaining <= 0) {
            ToastUtils.showToast(fragment.getActivity(), "最多支持10个");
            return;
        }
        List<Uri> finalList = uris;
        if (finalList.size() > remaining) {
            ToastUtils.showToast(fragment.getActivity(), "最多支持10个");
            finalList = new ArrayList<>(finalList.subList(0, remaining));
        }

        // finalList cannot be empty here: rawUris was non-empty, keepSingleVideo returns at least
        // one URI, and remaining is at least 1.
        if (existing == 0) {
            cb.onUploadStarted(finalList.get(0));
        }

        List<ImageUploadAdapter.UploadItem> uploadItems = new ArrayList<>();
        for (Uri u : finalList) {
            // A URI with no resolvable file path starts as FAILED but is still passed to the batch
            // upload.
            ImageUploadAdapter.UploadItem.UploadState initialState =
                    TextUtils.isEmpty(UriUtils.getFilePath(fragment.getActivity(), u)) ?
                            ImageUploadAdapter.UploadItem.UploadState.FAILED :
                            ImageUploadAdapter.UploadItem.UploadState.UPLOADING;
            ImageUploadAdapter.UploadItem item = new ImageUploadAdapter.UploadItem(u, initialState);

            if (AgentTypeChecker.isAgentType(agentId)) {
                item.label = "智能编辑";
            }

            uploadItems.add(item);
        }
        // Items go into the adapter before the batch starts because the callbacks locate them by
        // URI.
        adapter.addItems(activity, uploadItems);
        BatchUploadUtil.getInstance().uploadFragmentImages(fragment, finalList, 10, addExtra, new BatchUploadUtil.Callback() {
            @Override public void onItemFailed(Uri local, String url, int index, boolean success) {
                updateItemResult(local, null, false);

                cb.onUploadFailed(local, url, index, success); }

            @Override
            public void onItemSucceeded(Uri local, String url, String name, long size) {
                updateItemResult(local, url, true);

                cb.onUploadSucceeded(local, url, name);
            }

            @Override
            public void onAllCompleted() {
                // Both values come from the adapter, so items from earlier batches count as well.
                boolean allSuccess = adapter.hasNoFailures();
                String json = JsonUtils.toJson(adapter.getUploadedUrls());
                cb.onUploadFinished(allSuccess, json);
            }
        });
    }

    /**
     * With two or more videos among several URIs, the whole list becomes the first video alone, so
     * images are dropped too: [img, vidA, vidB] becomes [vidA]. In every other case the input list
     * itself is returned. Null entries are skipped, and the scan stops at the second video.
     */
    public final List<Uri> keepSingleVideo(List<Uri> rawUris) {
        List<Uri> uris = rawUris;
        if (uris.size() > 1) {
            Uri firstVideo = null;
            int videos = 0;
            for (Uri u : uris) {
                if (u != null && MediaUtils.isVideoUri(fragment.getActivity(), u)) {
                    videos++;
                    if (firstVideo == null) firstVideo = u;
                    if (videos > 1) break;
                }
            }
            if (videos > 1) {
                List<Uri> filtered = new ArrayList<>(1);
                filtered.add(firstVideo);
                uris = filtered;
                ToastUtils.show("不可上传多个视频。保留首次上传的视频");
            }
        }
        return uris;
    }

    /**
     * Marks the item whose URI string matches local as SUCCESS or FAILED, stores remoteUrl (null
     * on failure) and refreshes that row. A null or out-of-range index changes nothing.
     */
    public final void updateItemResult(Uri local, String remoteUrl, boolean success) {
        Integer idx = adapter.indexOfUri(local.toString());
        if (idx == null) return;
        if (idx >= 0 && idx < adapter.getItems().size()) {
            ImageUploadAdapter.UploadItem item = adapter.getItems().get(idx);
            if (item == null) return;
            item.state = success ? ImageUploadAdapter.UploadItem.UploadState.SUCCESS : ImageUploadAdapter.UploadItem.UploadState.FAILED;
            item.url = remoteUrl;
            adapter.notifyItemChanged(idx);
        }
    }
}
