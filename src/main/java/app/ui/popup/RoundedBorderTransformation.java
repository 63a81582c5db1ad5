/*
 * Glide bitmap transformation that paints the source bitmap into a rounded rectangle inset by
 * margin on every side, then strokes the same rectangle with the configured colour and width. The
 * result keeps the source's size and ignores outWidth and outHeight. The disk cache key is built
 * from radius, margin, stroke colour and stroke width, so changing any of them produces a separate
 * cache entry.
 */
package app.ui.popup;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedBorderTransformation extends BitmapTransformation {

    private final int radius;
    private final int diameter;
    private final int margin;
    /**
     * Built once in the constructor and reused for every transform; its colour and width also feed
     * the cache key.
     */
    private final Paint strokePaint;

    public RoundedBorderTransformation(int radius, int margin, int color, float strokeWidth) {
        this.radius = radius;
        this.margin = margin;
        this.diameter = radius * 2;

        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The target comes from Glide's pool at the source's own size rather than the requested
        // output size.
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);

        Canvas canvas = new Canvas(result);
        // The inset rectangle for a 100 x 100 source with margin 4 is (4, 4, 96, 96); the image is
        // clamped into it through the shader.
        RectF rect = new RectF(margin, margin, toTransform.getWidth() - margin, toTransform.getHeight() - margin);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // 绘制描边
        canvas.drawRoundRect(rect, radius, radius, strokePaint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Combines the parameters into the key text so that differently configured instances cache
        // separately.
        messageDigest.update(("com.example.glide.RoundedCornersTransformation" + radius + margin
                + "," + strokePaint.getColor() + "," + strokePaint.getStrokeWidth()).getBytes(Key.CHARSET));
    }
}
