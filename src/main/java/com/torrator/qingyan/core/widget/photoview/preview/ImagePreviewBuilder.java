package com.torrator.qingyan.core.widget.photoview.preview;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.bean.bigimage.BigImageCommonData;

import java.util.ArrayList;
import java.util.List;

import preview.PreviewActionListener;

/**
 * Opens the image viewer (PreviewDialogFragment) from a screen: with(activity) gives a Builder for
 * the images and the viewer's buttons; build() gives the preview, shown with show(view) (the
 * view the images open from, may be null).
 */
public class ImagePreviewBuilder {
    static final String TAG = "PreviewDialogFragment";

    public final FragmentActivity activity;
    public final PreviewParams params;
    private PreviewDialogFragment dialog;

    public ImagePreviewBuilder(FragmentActivity activity, PreviewParams params) {
        this.activity = activity;
        this.params = params;
    }

    public static Builder with(FragmentActivity activity) {
        return new Builder(activity);
    }

    /** The viewer open on activity, or (create) a new one; null when there is none and create is false. */
    public static PreviewDialogFragment show(FragmentActivity activity, boolean create) {
        if (activity == null) return null;
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (shown instanceof PreviewDialogFragment) return (PreviewDialogFragment) shown;
        return create ? new PreviewDialogFragment() : null;
    }

    public void setActionListener(PreviewActionListener listener) {
        params.actionListener = listener;
    }

    public void setLoadMoreListener(PreviewParams.LoadMoreListener listener) {
        params.loadMoreEnabled = listener != null;
        params.loadMoreListener = listener;
    }

    /**
     * Adds the next page of images (a screen's paging answered the load-more listener) to the
     * viewer, open or not; hasMore false ends paging.
     */
    public void appendImages(List<String> urls, boolean hasMore) {
        if (urls != null) params.urls.addAll(urls);
        params.loadMoreEnabled = hasMore && params.loadMoreListener != null;
        if (dialog == null || dialog.state == null) return;
        PreviewParams shown = dialog.state.config;
        if (shown.urls != params.urls && urls != null) shown.urls.addAll(urls);
        shown.loadMoreEnabled = params.loadMoreEnabled;
        if (dialog.pagerAdapter != null) dialog.setPendingRefresh(false);
    }

    /** Opens the viewer from view (null: without an opening view). */
    public void show(View view) {
        dialog = show(activity, true);
        dialog.showPreviewWithView(activity, activity.getSupportFragmentManager(), params, view);
    }

    public PreviewDialogFragment getDialog() {
        return dialog;
    }

    public static class Builder {
        private final FragmentActivity activity;
        private final PreviewParams params = new PreviewParams();

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public Builder setUrls(List<String> urls) {
            params.urls = urls == null ? new ArrayList<>() : new ArrayList<>(urls);
            return this;
        }

        /** Per image: the model that made it (reported with the viewer's clicks). */
        public Builder setModels(List<String> models) {
            params.ids = models == null ? new ArrayList<>() : models;
            return this;
        }

        public Builder setCommonData(BigImageCommonData data) {
            if (data != null) params.message = data;
            return this;
        }

        public Builder setActionConfig(PreviewActionConfig config) {
            if (config != null) params.functionConfig = config;
            return this;
        }

        public Builder setPrompt(String prompt) {
            params.prompt = prompt == null ? "" : prompt;
            return this;
        }

        public Builder setPromptList(List<String> prompts) {
            params.prompts = prompts == null ? new ArrayList<>() : prompts;
            return this;
        }

        public Builder setRealPrompt(String realPrompt) {
            params.realPrompt = realPrompt == null ? "" : realPrompt;
            return this;
        }

        public Builder setIndex(int index) {
            params.position = index;
            return this;
        }

        /** How long the loading indicator waits for the image (0 at once). */
        public Builder setDuration(long delayMillis) {
            params.delayMillis = delayMillis;
            return this;
        }

        public Builder setImageLoader(ImageLoader imageLoader) {
            params.imageLoader = imageLoader;
            return this;
        }

        /** The page indicator: 0 dots, 1 "n/total", 2 none. */
        public Builder setType(int indicatorType) {
            params.indicatorType = indicatorType;
            return this;
        }

        public Builder setShowIndicator(boolean show) {
            params.indicatorType = show ? 1 : 2;
            return this;
        }

        public ImagePreviewBuilder build() {
            int count = params.urls.size();
            if (params.position >= count) params.position = Math.max(0, count - 1);
            if (params.position < 0) params.position = 0;
            return new ImagePreviewBuilder(activity, params);
        }
    }
}
