/*
 * Static helpers that put the upload area and send button into a given state, each taking views
 * and actions as parameters and applying them in a fixed order. showIdleState and showReadyState
 * both show the image area and enable sending only when the adapter holds a successful upload.
 * Idle also cancels uploads and removes the list dimming, while ready dims the list and sets the
 * overlay to half alpha. applyUploadResult cancels uploads and disables sending,
 * runCompletionActions runs a post-send sequence, resetUploadViews clears the adapter items, and
 * putVideoModel records a video's metadata in a map.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.torrator.qingyan.bean.SearchImg;

import adapter.ImageUploadAdapter;
import adapter.ChatListAdapter;

import chat.upload.UploadFileManager;

import file.MediaUtils;

import java.util.Map;

/**
 * Abstract only as a holder for static methods; it keeps no state.
 */
public abstract class UploadViewState {
    /**
     * imgLayout, sendButton and uploadAdapter must be non-null; the other arguments may be null and
     * are then skipped.
     */
    public static void showIdleState(View sendButton, View imgLayout, UploadFileManager uploadManager, ChatListAdapter chatListAdapter, View bgOverlay, ImageUploadAdapter uploadAdapter, Runnable resetPendingImages, Runnable clearUploadingFlag, Runnable focusInput) {
        imgLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        // 根据是否有待发送图片控制发送按钮状态
        final boolean hasUploaded = uploadAdapter.hasSuccess();
        // Sending enabled uses full opacity and disabled uses 0.4, so an adapter with no
        // successful item shows a faded, inactive button.
        if (hasUploaded) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0f);
        } else {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.4f);
        }
        if (uploadManager != null) {
            // Uploads are cancelled before the pending images and uploading flag are reset, and
            // input focus runs last.
            uploadManager.cancelAllUploads();
        }
        if (chatListAdapter != null) {
            chatListAdapter.setDimmed(false);
        }
        if (bgOverlay != null) {
            bgOverlay.setAlpha(1.0f);
        }
        if (resetPendingImages != null) {
            resetPendingImages.run();
        }
        if (clearUploadingFlag != null) {
            clearUploadingFlag.run();
        }
        if (focusInput != null) {
            focusInput.run();
        }
    }

    public static void putVideoModel(Context context, Map<String, Object> retMap, String scene, Uri uri, String fileId, String url) {
        // A null context, map or uri, or a blank scene, returns without touching the map;
        // otherwise the model is stored under scene, replacing any earlier entry for it.
        if(context == null){
            return;
        }
        if (retMap == null) {
            return;
        }
        if (scene == null || scene.trim().isEmpty()) {
            return;
        }
        if (uri == null) {
            return;
        }
        SearchImg.PdfModel pdfModel = new SearchImg.PdfModel();
        pdfModel.setFileType("video");
        // The duration is divided by 1000 with long division, which truncates: 2500 becomes 2.
        pdfModel.setFileDuration(MediaUtils.getDuration(context, uri.toString()) / 1000L);
        pdfModel.setFileName(MediaUtils.getFileName(context, uri));
        int[] videoSize = MediaUtils.getVideoSize(context, uri.toString());
        // Width and height are set only when at least two values come back; otherwise they are
        // left unset on the model.
        if (videoSize != null && videoSize.length >= 2) {
            pdfModel.setFileWidth(videoSize[0]);
            pdfModel.setFileHeight(videoSize[1]);
        }
        pdfModel.setFileSize(MediaUtils.getFileSize(context, uri));
        pdfModel.setFileUrl(url);
        pdfModel.setFileId(fileId);
        retMap.put(scene, pdfModel);
    }

    public static void showReadyState(View sendButton, View imgLayout, ImageUploadAdapter uploadAdapter, Runnable hideCameraView, ChatListAdapter chatListAdapter, View bgOverlay) {
        imgLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        final boolean hasUploaded = uploadAdapter.hasSuccess();
        if (hasUploaded) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0f);
        } else {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.4f);
        }
        // Unlike the idle state, uploads keep running here; the camera view is hidden and the list
        // is dimmed with the overlay at half alpha.
        if (hideCameraView != null) {
            hideCameraView.run();
        }
        if (chatListAdapter != null) {
            chatListAdapter.setDimmed(true);
        }
        if (bgOverlay != null) {
            bgOverlay.setAlpha(0.5f);
        }
    }


    public static void runCompletionActions(Runnable setText,
                                            Runnable setTopContainer,
                                            Runnable setEditable,
                                            Runnable senSuccess,
                                            View sendButton,
                                            View imgLayout,
                                            Runnable resetPendingImages,
                                            View vgImageUpload,
                                            Runnable dismissDialog) {
        // All nine arguments are optional and each null is skipped; the rest keep this order, with
        // the dialog dismissed last.
        if (setText != null) {
            setText.run();
        }
        if (setTopContainer != null) {
            setTopContainer.run();
        }
        if (setEditable != null) {
            setEditable.run();
        }
        if (senSuccess != null) {
            senSuccess.run();
        }
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
        if (imgLayout != null) {
            imgLayout.setVisibility(View.VISIBLE);
        }
        if (sendButton != null) {
            sendButton.setVisibility(View.VISIBLE);
        }
        if (resetPendingImages != null) {
            resetPendingImages.run();
        }
        if (vgImageUpload != null) {
            // The upload group is hidden even though the image area and send button were just made
            // visible.
            vgImageUpload.setVisibility(View.GONE);
        }
        if (dismissDialog != null) {
            dismissDialog.run();
        }
    }

    public interface ResultCallback {
        void onResult(Object flowData, String imageUrl);
    }

    public static void applyUploadResult(UploadFileManager uploadManager,
                                         Runnable hideCameraView,
                                         Runnable hasSentMsg,
                                         View sendButton,
                                         ChatListAdapter chatListAdapter,
                                         View bgOverlay,
                                         View vgNetError,
                                         ResultCallback resultCallback,
                                         Object scene,
                                         Uri uri,
                                         View viewToHide) {
        // 立即取消之前的请求并重置状态
        if (uploadManager != null) {
            uploadManager.cancelAllUploads();
        }
        if (hideCameraView != null) {
            hideCameraView.run();
        }
        if (hasSentMsg != null) {
            hasSentMsg.run();
        }
        // 禁用发送按钮并降低透明度
        if (sendButton != null) {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.4f);
        }
        // 更新消息列表状态并降低透明度
        if (chatListAdapter != null) {
            chatListAdapter.setDimmed(true);
        }
        if (bgOverlay != null) {
            bgOverlay.setAlpha(0.5f);
        }
        // The network-error view becomes visible before the callback runs, and viewToHide is
        // hidden only after the callback returns.
        if (vgNetError != null) {
            vgNetError.setVisibility(View.VISIBLE);
        }
        if (resultCallback != null) {
            // The callback gets the scene object unchanged and the uri as a string, or null when
            // no uri was given.
            resultCallback.onResult(scene, uri == null ? null : uri.toString());
        }
        if (viewToHide != null) {
            viewToHide.setVisibility(View.GONE);
        }
    }

    public static void resetUploadViews(View llImgUpload,
                                        View sendButton,
                                        int visibility,
                                        UploadFileManager uploadManager,
                                        ImageUploadAdapter adapter,
                                        Runnable stopVoice) {
        if (llImgUpload != null) {
            // The same visibility goes to both the image area and the send button; for example,
            // View.GONE hides both.
            llImgUpload.setVisibility(visibility);
        }
        if (sendButton != null) {
            sendButton.setVisibility(visibility);
        }
        if (uploadManager != null) {
            uploadManager.cancelAllUploads();
        }
        if (adapter != null) {
            // The list returned by getItems is cleared only after pending uploads have been
            // cancelled.
            adapter.getItems().clear();
        }
        if (stopVoice != null) {
            stopVoice.run();
        }
    }
}
