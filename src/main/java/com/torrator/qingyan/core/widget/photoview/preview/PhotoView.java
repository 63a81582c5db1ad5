/*
 * Shows a drawable through an image matrix rebuilt from three values: the zoom factor scale and
 * the pan offsets transX and transY. The scale detector and the double tap both go through
 * setScale, which clamps to the levels and clears the pan at the minimum, while a drag changes the
 * pan directly. Every change ends in updateMatrix, which fits the drawable to the view, zooms
 * about the view centre, adds the pan and reports the resulting on-screen rectangle. A new
 * drawable and resetScale put back the minimum scale with no pan.
 */
package com.torrator.qingyan.core.widget.photoview.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The viewer's zoomable image: fitted to the view at scale 1, pinched or double-tapped up to the
 * maximum scale, dragged when zoomed. Listeners hear of the shown rectangle (matrix), of each new
 * drawable and of the scale.
 */
public class PhotoView extends AppCompatImageView {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    public interface OnImageChangeListener {
        void onImageChanged(Drawable drawable);
    }

    public interface OnScaleValueChangeListener {
        void onScaleValueChange(float scale);
    }

    /**
     * Zoom levels as multiples of the fitted size; the double-tap cycle and setScale rely on
     * minimum <= medium <= maximum.
     */
    private float minimumScale = 1f;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;
    /**
     * Current zoom on top of the fit; transX and transY are pixel offsets added after zooming, in
     * view coordinates.
     */
    private float scale = 1f;
    private float transX;
    private float transY;
    private int imageWidth;
    private int imageHeight;
    private boolean startView;
    private boolean endView;
    private PreviewHelper previewHelper;
    private OnMatrixChangedListener matrixChangeListener;
    private OnImageChangeListener imageChangeListener;
    private OnScaleValueChangeListener scaleValueChangeListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so it multiplies the current
                // scale and setScale clamps the product, e.g. 2.8 × 1.2 = 3.36 becomes 3 with the
                // default maximum.
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Cycles the levels: with the defaults 1 → 1.75 → 3 → 1, and a pinched 2 jumps
                // straight to 3.
                setScale(scale < mediumScale ? mediumScale : scale < maximumScale ? maximumScale : minimumScale);
                return true;
            }

            // Confirmed single taps only, so the first tap of a double tap does not also click.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At the minimum scale the drag is not consumed and the pan stays zero.
                if (scale <= minimumScale) return false;
                // dx and dy are the distance scrolled since the last event (old minus new
                // position), so subtracting them moves the image with the finger.
                transX -= dx;
                transY -= dy;
                updateMatrix();
                return true;
            }
        });
    }

    public void setPhotoPreviewHelper(PreviewHelper helper) {
        previewHelper = helper;
    }

    /** The first / last page: dragging past the edge there is left to the pager. */
    public void setStartView(boolean startView) {
        this.startView = startView;
    }

    public void setEndView(boolean endView) {
        this.endView = endView;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public void setImageChangeListener(OnImageChangeListener listener) {
        imageChangeListener = listener;
    }

    public void setOnScaleValueChangeListener(OnScaleValueChangeListener listener) {
        scaleValueChangeListener = listener;
    }

    public float getScale() {
        return scale;
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public void setScaleLevels(float minimum, float medium, float maximum) {
        minimumScale = minimum;
        mediumScale = medium;
        maximumScale = maximum;
    }

    /** The size of the full picture (the bitmap shown may be smaller). */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public int getOriginBitmapLongSide() {
        // Prefers the size given to setImageSize when either side is set, e.g. 4000×3000 gives
        // 4000 even while a smaller bitmap is shown; otherwise the drawable's intrinsic size, or 0
        // without a drawable.
        if (imageWidth > 0 || imageHeight > 0) return Math.max(imageWidth, imageHeight);
        Drawable d = getDrawable();
        return d == null ? 0 : Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    public void reset() {
        resetScale();
    }

    /**
     * Unlike setScale, the scale listener is not notified here.
     */
    public void resetScale() {
        scale = minimumScale;
        transX = 0;
        transY = 0;
        updateMatrix();
    }

    private void setScale(float newScale) {
        // Clamps to [minimum, maximum]; reaching the minimum also clears the pan so the fitted
        // image sits centred again.
        scale = Math.max(minimumScale, Math.min(maximumScale, newScale));
        if (scale == minimumScale) {
            transX = 0;
            transY = 0;
        }
        updateMatrix();
        if (scaleValueChangeListener != null) scaleValueChangeListener.onScaleValueChange(scale);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable always starts fitted and unpanned; only the image listener is told, not
        // the scale listener.
        scale = minimumScale;
        transX = 0;
        transY = 0;
        updateMatrix();
        if (imageChangeListener != null) imageChangeListener.onImageChanged(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, and updateMatrix does nothing while the size is zero,
        // so the first fit happens here once the view is laid out.
        updateMatrix();
    }

    /** Fits the drawable in the view, then applies the zoom about the centre and the drag. */
    private void updateMatrix() {
        Drawable d = getDrawable();
        // setRectToRect needs a non-empty source, and drawables without an intrinsic size report
        // -1, so nothing is applied until a sized drawable and a laid-out view both exist.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        // Example: a 1000×500 drawable in a 500×1000 view fits at 0.5 to 500×250 spanning y
        // 375–625; scale 2 about (250, 500) gives x −250–750, y 250–750, before the pan is added.
        matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
        if (matrixChangeListener != null) {
            // Maps the drawable's bounds through the final matrix, so listeners get the image's
            // on-screen rectangle including zoom and pan.
            RectF shown = new RectF(src);
            matrix.mapRect(shown);
            matrixChangeListener.onMatrixChanged(shown);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinches, taps and drags are all recognised from the
        // same stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the pager must not take the drag, except past the first / last page's edge.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > minimumScale);
        }
        // Consuming every event, including the first down, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
