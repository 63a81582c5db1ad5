/*
 * Feeds a ViewPager with full-screen image pages for a preview dialog, one page per url in the
 * shared state's config. instantiateItem builds a PreviewPageHolder that inflates its layout and
 * adds it to the container, registers open and exit listeners with the helper, wires tap,
 * long-press and scale callbacks, and starts a Glide bitmap request. destroyItem undoes those
 * registrations and the request before removing the view. Adapter and holders read the same
 * PreviewState, so the url list and loading settings come from its config. Page visibility is
 * driven both by the load result and by the helper's open and exit callbacks.
 */
package com.torrator.qingyan.core.widget.photoview.preview;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.torrator.qingyan.core.widget.R;

import java.util.List;

import app.util3.CollectionUtils;
import app.util3.ToastUtils;
import androidx.viewpager.widget.PagerAdapter;
import app.logging.Logger;

/**
 * The adapter keeps no pages itself; ViewPager holds the holder objects returned by
 * instantiateItem and hands them back to isViewFromObject and destroyItem.
 */
public class PreviewPagerAdapter extends PagerAdapter {
    public final PreviewState state;
    public final PreviewHelper helper;

    public DialogFragment dialog;

    public PreviewPagerAdapter(PreviewHelper helper, PreviewState state, DialogFragment dialog) {
        this.state = state;
        this.helper = helper;
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        // A null url list counts as zero pages, so an unset config shows an empty pager instead of
        // throwing.
        return state.config.urls == null ? 0 : state.config.urls.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // While pages exist each holder keeps its place; once the list is empty, POSITION_NONE
        // makes ViewPager destroy every page on the next notifyDataSetChanged.
        int count = getCount();
        if (count == 0) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the holder rather than the view, so ownership is checked against
        // the holder's itemView; any other object type never matches.
        return (o instanceof PreviewPageHolder) && (view == ((PreviewPageHolder) o).itemView);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The holder's constructor already adds its view to the container, so nothing more is
        // needed here.
        return new PreviewPageHolder(helper, state, container, position, dialog);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object o) {
        // Releasing before removal takes the listeners off the helper and clears the Glide
        // request, so no later open, exit or load callback reaches views that have left the pager.
        final PreviewPageHolder holder = (PreviewPageHolder) o;
        PreviewPageHolder.release(holder);
        container.removeView(holder.itemView);
    }

    /**
     * One page: owns the inflated view, its PhotoView and loading indicator, the listeners it
     * registered with the helper and the pending image request, all given up in unbind.
     */
    public static class PreviewPageHolder {

        public View itemView;
        /**
         * Displayed width and height of the image at scale 1, rewritten by onMatrixChanged and
         * exposed through getImageSize.
         */
        public final float[] imageSize = new float[2];
        public final PhotoView photoView;
        public final ProgressBar loadingView;
        public final List<String> urls;

        public final PreviewState state;
        public final PreviewHelper helper;

        public PreviewHelper.OnOpenListener openListener;
        public PreviewHelper.OnExitListener exitListener;

        /**
         * Pending Glide target; set by loadImage and cleared and nulled by unbind.
         */
        private CustomTarget<Bitmap> imageTarget;

        public DialogFragment dialog;

        public PreviewPageHolder(@NonNull PreviewHelper helper, @NonNull PreviewState state, @NonNull ViewGroup parent, int position, DialogFragment dialog) {
            this.helper = helper;
            this.state = state;
            this.dialog = dialog;
            // Inflated without attaching and then added to the parent directly, so the holder, not
            // ViewPager, puts the page into the container.
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_preview, parent, false);
            parent.addView(itemView);
            // The plain tag holds the position and a keyed tag holds the holder; unbind clears
            // only the position tag.
            itemView.setTag(position);
            itemView.setTag(R.id.view_holder, this);
            photoView = itemView.findViewById(R.id.photoView);
            loadingView = itemView.findViewById(R.id.loading);

            // attachListeners runs first and loadImage last, so for a valid url the INVISIBLE set
            // by loadImage replaces the VISIBLE that attachListeners sets when the helper is
            // already open.
            attachListeners();
            photoView.setPhotoPreviewHelper(helper);
            photoView.setStartView(position == 0);
            urls = state.config.urls;
            // With no urls count is 0, so count - 1 is -1 and no page is marked as the end; with
            // three urls position 2 is.
            int count = urls == null ? 0 : urls.size();
            photoView.setEndView(position == count - 1);
            bindGestures(position);
            bindLoading();
            loadImage(photoView, position);
        }

        public static void release(PreviewPageHolder holder) {
            holder.unbind();
        }

        /**
         * The helper listeners are removed by the same instances attachListeners stored. Clearing
         * the target makes Glide call onLoadCleared, which drops the bitmap from the PhotoView.
         */
        public final void unbind() {
            itemView.setTag(null);
            helper.removeOnOpenListener(openListener);
            helper.removeOnExitListener(exitListener);
            if (imageTarget != null) {
                Glide.with(photoView.getContext()).clear(imageTarget);
                imageTarget = null;
            }
        }

        public final void bindGestures(int position) {
            // The position is captured per page, so the long-press listener reports which page was
            // held.
            photoView.setOnLongClickListener(view -> onPhotoLongClick(position, view));
            photoView.setOnClickListener(this::onPhotoClick);
            photoView.setOnScaleValueChangeListener(helper);
        }

        /**
         * delayMillis picks the loading behaviour: below zero the indicator is hidden and neither
         * placeholder nor tint is applied; zero shows it at once; above zero it starts hidden and
         * is shown after the delay only if no drawable has arrived. E.g. 300 shows the spinner
         * after 300 ms if the image is still missing.
         */
        public final void bindLoading() {
            //缩放变换监听
            photoView.setOnMatrixChangeListener(this::onMatrixChanged);
            //图片加载完成结果
            photoView.setImageChangeListener(this::onImageChanged);
            PreviewParams config = state.config;
            if (config.delayMillis < 0) {
                loadingView.setVisibility(View.GONE);
                return;
            }
            if (config.placeholder != null) {
                loadingView.setIndeterminateDrawable(config.placeholder);
            }
            if (config.tintColor != null) {
                loadingView.setIndeterminateTintList(ColorStateList.valueOf(config.tintColor));
            }
            loadingView.setVisibility(config.delayMillis == 0 ? View.VISIBLE : View.GONE);
            if (config.delayMillis > 0) {
                photoView.postDelayed(this::showLoadingIfEmpty, config.delayMillis);
            }
        }

        private boolean onPhotoLongClick(int position, View v) {
            if (state != null && state.longPressListener != null) {
                state.longPressListener.onItemLongPress(position, photoView);
            }
            // Returning true consumes the long press, so Android does not also deliver a click and
            // trigger exit.
            return true;
        }

        private void onPhotoClick(View v) {
            // Any tap on the image closes the preview through the helper.
            helper.exit();
        }

        private void onImageChanged(Drawable drawable) {
            // A null drawable leaves the indicator as it is; only an actual image hides it.
            if (drawable != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        private void showLoadingIfEmpty() {
            // Runs after the delay; if a bitmap already arrived the indicator stays hidden.
            if (photoView.getDrawable() != null) return;
            loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * At scale 1 it records the displayed size and widens the zoom range so the largest level
         * is three times the rounded-up ratio of page width to image width. E.g. a 1080-wide page
         * showing a 360-wide image gives ceil(3) * 3 = 9; with minimum 1 the levels become 1, 5
         * and 9.
         */
        public final void onMatrixChanged(RectF rect) {
            if (photoView.getScale() != 1.0f) {
                return;
            }
            imageSize[0] = rect.width();
            imageSize[1] = rect.height();
            // The negated test also stops on a zero, negative or NaN width, so the division below
            // never runs on such a width.
            if (!(imageSize[0] > 0)) {
                return;
            }
            float max = (float) (Math.ceil(itemView.getWidth() / imageSize[0]) * 3);
            // Levels are only widened: a computed maximum below the current one leaves them
            // untouched.
            if (max < photoView.getMaximumScale()) {
                return;
            }
            float middle = (photoView.getMinimumScale() + max) / 2;
            photoView.setScaleLevels(photoView.getMinimumScale(), middle, max);
        }

        public final void loadImage(PhotoView pv, int position) {
            // Out-of-range positions and null or empty lists load nothing, leaving visibility as
            // bindLoading and attachListeners set it.
            if (state.config.urls == null || position >= state.config.urls.size() || position < 0 || CollectionUtils.isCollectionEmpty(state.config.urls)) {
                return;
            }
            String url = state.config.urls.get(position);
            // The indicator follows the same delay rule as bindLoading, so below zero it stays
            // hidden; the photo stays invisible until the bitmap is set.
            loadingView.setVisibility(state.config.delayMillis == 0 ? View.VISIBLE : View.GONE);
            photoView.setVisibility(View.INVISIBLE);
            // The target is kept so unbind can clear the request.
            imageTarget = Glide.with(pv.getContext())
                    .asBitmap()        // 强制请求 Bitmap，而非 Drawable
                    .load(url)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Logger.e("ImagePagerAdapter", "preview image load failed url=" + url, e);
                            loadingOf(PreviewPageHolder.this).setVisibility(View.GONE);
                            photoOf(PreviewPageHolder.this).setVisibility(View.INVISIBLE);
                            photoOf(PreviewPageHolder.this).setImageDrawable(null);
                            ToastUtils.showToastAsync("图片加载失败，请重试");
                            // Returning false leaves the failure unconsumed, so Glide still
                            // notifies the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets the bitmap go on to the CustomTarget below,
                            // which displays it.
                            return false;
                        }
                    })
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // pv is the holder's own photoView, since the constructor passes that
                            // field.
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                            // 设置目标图片实际尺寸
                            pv.setImageSize(w, h);
                            pv.setImageBitmap(bitmap);
                            photoOf(PreviewPageHolder.this).setVisibility(View.VISIBLE);
                            loadingOf(PreviewPageHolder.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // Glide calls this when the request is cleared, for example from
                            // unbind; the bitmap may be reused after that, so the view must let go
                            // of it.
                            pv.setImageDrawable(null);
                            loadingOf(PreviewPageHolder.this).setVisibility(View.GONE);
                        }
                    });
        }


        /**
         * If the helper is already open, no open animation will reveal the page, so it is made
         * visible directly. The open listener hides the photo when opening starts and shows it
         * when it ends; the exit listener dims it to 0.8 in its pre-start step and to 0.5, hidden,
         * at start. Both are stored so unbind can remove them.
         */
        public final void attachListeners() {
            if (helper.isOpened()) {
                photoView.setVisibility(View.VISIBLE);
            }
            openListener = new PreviewHelper.OnOpenListener() {
                @Override
                public void onStart() {
                    PreviewPageHolder.photoOf(PreviewPageHolder.this).setVisibility(View.INVISIBLE);
                    Logger.log("ImagePagerAdapter", "onStart: ");
                }

                @Override
                public void onEnd() {
                    PreviewPageHolder.photoOf(PreviewPageHolder.this).setVisibility(View.VISIBLE);
                    Logger.log("ImagePagerAdapter", "onEnd: ");
                }

                @Override
                public void onStartPre() {
                    Logger.log("ImagePagerAdapter", "onStartPre: ");
                }
            };
            helper.addOnOpenListener(openListener);

            exitListener = new PreviewHelper.OnExitListener() {
                @Override
                public void onStart() {
                    PreviewPageHolder.photoOf(PreviewPageHolder.this).setAlpha(0.5f);
                    PreviewPageHolder.photoOf(PreviewPageHolder.this).setVisibility(View.INVISIBLE);
                    Logger.log("ImagePagerAdapter", " exitListener onStart: ");
                }

                @Override
                public void onExit() {
                    Logger.log("ImagePagerAdapter", "exitListener onExit: ");
                }

                @Override
                public void onStartPre() {
                    Logger.log("ImagePagerAdapter", "exitListener onStartPre: ");
                    PreviewPageHolder.photoOf(PreviewPageHolder.this).setAlpha(0.8f);
                }
            };
            helper.addOnExitListener(exitListener);
        }

        public ProgressBar getLoadingView() {
            return loadingView;
        }

        public float[] getImageSize() {
            return imageSize;
        }

        public PhotoView getPhotoView() {
            return photoView;
        }

        /**
         * Static accessors used by the anonymous callbacks to reach this holder's views through
         * PreviewPageHolder.this.
         */
        public static ProgressBar loadingOf(@NonNull PreviewPageHolder holder) {
            return holder.loadingView;
        }

        public static PhotoView photoOf(@NonNull PreviewPageHolder holder) {
            return holder.photoView;
        }

    }

}
