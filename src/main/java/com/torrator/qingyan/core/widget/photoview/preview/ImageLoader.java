package com.torrator.qingyan.core.widget.photoview.preview;

import android.widget.ImageView;

/** Loads the image at position (its URL) into imageView; the viewer's caller decides how. */
public interface ImageLoader {
    void loadImage(int position, String url, ImageView imageView);
}
