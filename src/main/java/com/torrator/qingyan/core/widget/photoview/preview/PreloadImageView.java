package com.torrator.qingyan.core.widget.photoview.preview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An off-screen image view the viewer loads the first image into before it opens; the drawable
 * it receives is handed on (it becomes the placeholder of the open animation).
 */
public class PreloadImageView extends AppCompatImageView {
    private PreloadListener drawableLoadListener;

    public interface PreloadListener {
        void onLoaded(Drawable drawable);
    }

    public PreloadImageView(Context context) {
        super(context);
    }

    public void setDrawableLoadListener(PreloadListener listener) {
        drawableLoadListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && drawableLoadListener != null) {
            drawableLoadListener.onLoaded(drawable);
        }
    }
}
