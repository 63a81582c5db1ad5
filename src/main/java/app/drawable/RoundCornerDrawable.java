/*
 * Scales a bitmap to fill the drawable bounds through a BitmapShader and paints it as a rounded
 * rectangle, so the corners are cut by the shape rather than by clipping. The shader matrix is
 * rebuilt on every bounds change, and draw only fills rect with that shader.
 */
package app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn over its bounds with rounded corners (radius in px), as the video history rows
 * show their type flag. A null bitmap (a resource that is no bitmap) draws nothing.
 */
public class RoundCornerDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bitmap;
    private final float radius;
    private final RectF rect = new RectF();

    public RoundCornerDrawable(Context context, Bitmap bitmap, int radius) {
        this.bitmap = bitmap;
        this.radius = radius;
        if (bitmap != null) {
            // CLAMP repeats edge pixels only outside the bitmap; with the FILL matrix set on
            // bounds change, the bitmap covers the bounds exactly.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // FILL scales each axis independently; for example, a 100x50 bitmap in 200x200 bounds
            // is scaled 2x across and 4x down, without keeping the aspect ratio.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
            paint.getShader().setLocalMatrix(matrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size, so a null bitmap leaves sizing to the view.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
