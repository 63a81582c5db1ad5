/*
 * Shows one zoomable image page per url in a ViewPager. instantiateItem creates a UrlPageHolder
 * that inflates the page, adds it to the container, marks the first and last pages, hooks the
 * PhotoView callbacks and starts a Glide bitmap request; destroyItem clears that request and
 * removes the view. The url list given to the constructor is the only shared data: the adapter
 * counts it and each holder reads its own position from it.
 */
package com.torrator.qingyan.core.widget.photoview.preview;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.torrator.qingyan.core.widget.R;

import java.util.List;

import app.util3.ToastUtils;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Plain url pager with no helper or shared state. Pages do not follow any open or exit animation,
 * and only the image request has to be cleared when a page is destroyed.
 */
public class UrlPagerAdapter extends PagerAdapter {
    public final List<String> urls;

    public UrlPagerAdapter(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return urls == null ? 0 : urls.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE only when the list is empty, so notifyDataSetChanged then drops every
        // page; otherwise pages stay where they are.
        int count = getCount();
        if (count == 0) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Pages are identified by their holder, matched against its itemView.
        return (o instanceof UrlPageHolder) && (view == ((UrlPageHolder) o).itemView);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The holder adds its own view to the container.
        return new UrlPageHolder(urls, container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object o) {
        final UrlPageHolder holder = (UrlPageHolder) o;
        // Clearing the request before removal keeps a late bitmap from reaching a page that has
        // left the pager.
        UrlPageHolder.release(holder);
        container.removeView(holder.itemView);
    }

    public static class UrlPageHolder {
        public View itemView;
        /**
         * Displayed width and height at scale 1, written by onMatrixChanged.
         */
        public final float[] imageSize = new float[2];
        public final PhotoView photoView;
        public final ProgressBar loadingView;

        public final List<String> urls;

        /**
         * Pending Glide target, kept so unbind can clear it.
         */
        private CustomTarget<Bitmap> target;

        public UrlPageHolder(List<String> urls, @NonNull ViewGroup parent, int position) {
            this.urls = urls;
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_preview, parent, false);
            parent.addView(itemView);
            // Position goes in the plain tag and the holder under a keyed tag; unbind clears only
            // the position.
            itemView.setTag(position);
            itemView.setTag(R.id.view_holder, this);
            photoView = itemView.findViewById(R.id.photoView);
            loadingView = itemView.findViewById(R.id.loading);

            photoView.setStartView(position == 0);
            int count = urls == null ? 0 : urls.size();
            // A null or empty list gives count - 1 = -1, so no page is marked as the end; with
            // five urls position 4 is.
            photoView.setEndView(position == count - 1);
            bindImageListeners();
            loadImage(photoView, position);
        }

        public static void release(UrlPageHolder holder) {
            holder.unbind();
        }

        /**
         * No listeners were registered elsewhere, so clearing the position tag and the image
         * request is all that is needed.
         */
        public final void unbind() {
            itemView.setTag(null);
            if (target != null) {
                Glide.with(photoView.getContext()).clear(target);
                target = null;
            }
        }

        public final void bindImageListeners() {
            //缩放变换监听
            photoView.setOnMatrixChangeListener(this::onMatrixChanged);
            //图片加载完成结果
            photoView.setImageChangeListener(this::onImageChanged);
            // There is no delay setting here: the indicator shows at once and is hidden by an
            // arriving drawable, a loaded bitmap, a failure or a cleared request.
            loadingView.setVisibility(View.VISIBLE);
        }

        private void onImageChanged(Drawable drawable) {
            if (drawable != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        /**
         * Same zoom rule as the preview pager: at scale 1, max = ceil(page width / displayed
         * width) * 3. E.g. a 720-wide page with a 240-wide image gives 9, and with minimum 1 the
         * middle level is 5; a max below the current maximum changes nothing.
         */
        public final void onMatrixChanged(RectF rect) {
            if (photoView.getScale() != 1.0f) {
                return;
            }
            imageSize[0] = rect.width();
            imageSize[1] = rect.height();
            // Stops on a zero, negative or NaN width before it is used as a divisor.
            if (!(imageSize[0] > 0)) {
                return;
            }
            float max = (float) (Math.ceil(itemView.getWidth() / imageSize[0]) * 3);
            if (max < photoView.getMaximumScale()) {
                return;
            }
            float middle = (photoView.getMinimumScale() + max) / 2;
            photoView.setScaleLevels(photoView.getMinimumScale(), middle, max);
        }

        public final void loadImage(@NonNull PhotoView pv, int position) {
            // An empty list is caught by position >= size, since any position that passes the last
            // test is at least 0.
            if (urls == null || position >= urls.size() || position < 0) {
                return;
            }
            // The photo stays invisible until the bitmap is set, while the indicator shows.
            photoView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            String url = urls.get(position);
            target = Glide.with(pv.getContext())
                    .asBitmap()        // 强制请求 Bitmap，而非 Drawable
                    .load(url)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            loadingOf(UrlPageHolder.this).setVisibility(View.GONE);
                            photoOf(UrlPageHolder.this).setVisibility(View.INVISIBLE);
                            photoOf(UrlPageHolder.this).setImageDrawable(null);
                            ToastUtils.showToastAsync("图片加载失败，请重试");
                            // Returning false leaves the failure unconsumed, so Glide still
                            // notifies the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets the bitmap go on to the CustomTarget, which
                            // displays it.
                            return false;
                        }
                    })
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // pv is this holder's photoView, since the constructor passes its own
                            // field.
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                            // 设置目标图片实际尺寸
                            pv.setImageSize(w, h);
                            pv.setImageBitmap(bitmap);
                            photoOf(UrlPageHolder.this).setVisibility(View.VISIBLE);
                            loadingOf(UrlPageHolder.this).setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // Called when unbind clears the request; Glide may reuse the bitmap
                            // afterwards, so the view lets go of it.
                            pv.setImageDrawable(null);
                            loadingOf(UrlPageHolder.this).setVisibility(View.GONE);
                        }
                    });
        }

        /**
         * Static accessors used by the anonymous callbacks to reach this holder's views.
         */
        public static ProgressBar loadingOf(@NonNull UrlPageHolder holder) {
            return holder.loadingView;
        }

        public static PhotoView photoOf(@NonNull UrlPageHolder holder) {
            return holder.photoView;
        }

    }

}
