/*
 * Glide bitmap transformation that clips the source bitmap to a rounded rectangle with separate
 * radii for each corner, then optionally draws a border that follows the same corners. The fill
 * uses the full bitmap bounds. The border path is inset by half the stroke width so that the whole
 * stroke stays inside the image. The output is a newly created bitmap at the source's size, and
 * the cache key is built from all six parameters.
 */
package app.ui.popup;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedCornersBorderTransformation extends BitmapTransformation {

    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;
    private int borderColor;
    private float borderWidth;

    public RoundedCornersBorderTransformation(float topLeftRadius, float topRightRadius, float bottomLeftRadius, float bottomRightRadius, int borderColor, float borderWidth) {
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
        this.bottomRightRadius = bottomRightRadius;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Allocated directly at the source's size rather than taken from the pool; outWidth and
        // outHeight are not used.
        Bitmap result = Bitmap.createBitmap(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        // Path.addRoundRect reads x/y radius pairs clockwise from the top-left, so bottom-right
        // comes before bottom-left in this array.
        path.addRoundRect(new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight()), new float[]{
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
        }, Path.Direction.CW);
        canvas.drawPath(path, paint);

        // 绘制边框
        if (borderWidth > 0) {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so the path is inset by half the width; a 4 px
            // border on a 200 x 100 image uses the rectangle (2, 2, 198, 98).
            float halfBorderWidth = borderWidth / 2;
            // The fill path is cleared and reused for the border outline.
            path.reset();
            path.addRoundRect(new RectF(halfBorderWidth, halfBorderWidth, toTransform.getWidth() - halfBorderWidth, toTransform.getHeight() - halfBorderWidth), new float[]{
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
            }, Path.Direction.CW);
            canvas.drawPath(path, borderPaint);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // All six parameters appear in the key, so any change in the radii, colour or width caches
        // separately.
        messageDigest.update(("CustomRoundedCornersTransformation" + topLeftRadius + topRightRadius + bottomLeftRadius + bottomRightRadius + borderColor + borderWidth).getBytes(Key.CHARSET));
    }
}
