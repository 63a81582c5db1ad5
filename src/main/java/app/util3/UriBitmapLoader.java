/*
 * Decodes the image at a uri, scales it down to fit the given activity's screen, and turns it
 * upright through MediaUtils.fixOrientation. Any exception is logged and gives null. The uri is
 * read twice: once for the size only, then once for the pixels.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.InputStream;

import app.logging.Logger;

/**
 * 从 Uri 读出 Bitmap（MediaUtils.loadBitmapFromUri 用）：按屏幕尺寸降采样，按 EXIF 转正；失败返回 null。
 */
public class UriBitmapLoader {
    private final Uri uri;
    private final Context context;

    public UriBitmapLoader(Uri uri, Context context) {
        this.uri = uri;
        this.context = context;
    }

    public Bitmap loadBitmap(Activity activity) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight, so calculateInSampleSize can pick
            // a sample size from the screen size before any memory goes to pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            options.inSampleSize = MediaUtils.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            // A fresh stream is opened because the first decode has already consumed the previous
            // one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            return MediaUtils.fixOrientation(context, bitmap, uri);
        } catch (Exception e) {
            Logger.error("UriBitmapLoader", "failed to load bitmap.", e);
            return null;
        }
    }
}
