/*
 * Shows a picture under a fixed-ratio crop frame, lets the user drag and pinch it, and writes the
 * part under the frame as JPEG to the output uri. onCreate decodes the input uri downsampled and
 * upright, builds a CropView with the ratio from the intent or the picture's own, and lays a
 * two-button bar over it. CropView keeps one Matrix from bitmap pixels to view pixels.
 * onSizeChanged places the frame and a covering start matrix, the gestures post changes to it and
 * keepFrameCovered pulls it back, and crop inverts it to cut the frame out of the bitmap. The
 * confirm, cancel and error paths each call setResult before finish.
 */
package com.torrator.qingyan.core.widget.ucrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.logging.Logger;
import app.util3.MediaUtils;

/**
 * The crop page UCrop starts: the picture under a fixed-ratio frame; the user moves and pinches
 * the picture (it always covers the frame), then confirms. The part under the frame is written as
 * JPEG to the output uri and the page answers UCrop.RESULT_CROP with its size; cancel or back
 * answers RESULT_CANCELED; an unreadable picture or a failed write answers UCrop.RESULT_ERROR.
 */
public class UCropActivity extends Activity {
    private static final String TAG = "UCropActivity";
    /** Longest side the picture is decoded at. */
    private static final int MAX_SIDE = 2048;

    /**
     * Set only after a successful decode in onCreate; the bar with the confirm button is built
     * after it, so cropAndFinish never sees it unset.
     */
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the extra the window keeps its default status bar color.
        if (intent.hasExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR)) {
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, Color.BLACK));
        }
        // An absent input uri gives null, which decode passes back as null, so the page ends with
        // RESULT_ERROR before any content view is set.
        Bitmap bitmap = decode(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        if (bitmap == null) {
            finishWithError("unreadable image");
            return;
        }
        float x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        // Both parts must be positive to be used; otherwise, for example with x = 0, the frame
        // takes the upright decoded picture's own ratio, so 3000x2000 gives 1.5.
        float ratio = x > 0 && y > 0 ? x / y : (float) bitmap.getWidth() / bitmap.getHeight();
        // Defaults: no circle, grid shown, white frame.
        cropView = new CropView(this, bitmap, ratio,
                intent.getBooleanExtra(UCrop.Options.EXTRA_CIRCLE_DIMMED_LAYER, false),
                intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_GRID, true),
                intent.getIntExtra(UCrop.Options.EXTRA_CROP_FRAME_COLOR, Color.WHITE));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The crop view fills the whole root and the bar is laid over its bottom; CropView keeps a
        // 64dp band free below the frame so the bar does not cover it.
        root.addView(cropView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = button("取消");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        TextView confirm = button("确定");
        confirm.setOnClickListener(v -> cropAndFinish());
        // Width 0 with equal weight 1 splits the bar into two halves of the same size.
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    private TextView button(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        // 16dp turned into pixels, for example 48 px at density 3.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** Decoded at most MAX_SIDE on its longer side and turned upright by its EXIF orientation. */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the size, so no pixels are allocated for a possibly huge
            // picture.
            options.inJustDecodeBounds = true;
            // Each pass opens a new stream because the one before was read through and closed.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // A non-positive size means the stream did not decode as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // The sample size comes from the bounds just read and the MAX_SIDE limit, then the
            // second pass decodes the pixels.
            options.inSampleSize = MediaUtils.calculateInSampleSize(options, MAX_SIDE, MAX_SIDE);
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int rotation;
            // EXIF is read from a third stream; any failure there leaves the picture as decoded
            // instead of failing the crop.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                rotation = MediaUtils.getExifRotation(in);
            } catch (Exception e) {
                rotation = 0;
            }
            return rotation == 0 ? bitmap : MediaUtils.rotateBitmap(bitmap, rotation);
        } catch (Exception e) {
            Logger.error(TAG, "failed to decode image.", e);
            return null;
        }
    }

    private void cropAndFinish() {
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // crop gives null when the matrix cannot be inverted or the frame maps to no pixels of the
        // bitmap.
        Bitmap cropped = cropView.crop();
        if (output == null || cropped == null) {
            finishWithError("crop failed");
            return;
        }
        // A file:// output is written straight to its path; other uris go through the resolver.
        try (OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            // openOutputStream can hand back null, and compress reports false when it cannot
            // write; both end with RESULT_ERROR. JPEG quality is 90.
            if (out == null || !cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                finishWithError("write failed");
                return;
            }
        } catch (Exception e) {
            Logger.error(TAG, "failed to write the crop.", e);
            // The message may be null when the exception carries none.
            finishWithError(e.getMessage());
            return;
        }
        // The reported size is that of the cropped decoded bitmap, not of the source file; the
        // ratio type is handed back unchanged from the starting intent.
        Intent result = new Intent();
        result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
        result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, cropped.getWidth());
        result.putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, cropped.getHeight());
        result.putExtra(UCrop.EXTRA_ASPECT_RATIO_TYPE, intent.getStringExtra(UCrop.EXTRA_ASPECT_RATIO_TYPE));
        setResult(UCrop.RESULT_CROP, result);
        finish();
    }

    private void finishWithError(String message) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, message));
        finish();
    }

    /** The picture with the crop frame over it. */
    @SuppressLint("ViewConstructor")
    static final class CropView extends View {
        private final Bitmap bitmap;
        private final float ratio;
        private final boolean circle;
        private final boolean grid;
        /**
         * Maps bitmap pixels to view coordinates; drawing, gestures and crop all share it.
         */
        private final Matrix matrix = new Matrix();
        /**
         * The crop frame in view coordinates, set in onSizeChanged.
         */
        private final RectF frame = new RectF();
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaleDetector;
        /**
         * Last pointer position, so each move applies only the distance since the event before.
         */
        private float lastX;
        private float lastY;

        CropView(Context context, Bitmap bitmap, float ratio, boolean circle, boolean grid, int frameColor) {
            super(context);
            this.bitmap = bitmap;
            this.ratio = ratio;
            this.circle = circle;
            this.grid = grid;
            // Translucent black for the area outside the frame.
            dimPaint.setColor(0x99000000);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(frameColor);
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(0x80FFFFFF);
            gridPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Scales around the fingers' focus; keepFrameCovered then undoes any zoom-out
                    // or shift that would show a gap inside the frame.
                    matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    keepFrameCovered();
                    invalidate();
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            float margin = 24 * getResources().getDisplayMetrics().density;
            float bottomBar = 64 * getResources().getDisplayMetrics().density;
            float maxW = w - 2 * margin;
            float maxH = h - 2 * margin - bottomBar;
            float fw = maxW;
            float fh = fw / ratio;
            if (fh > maxH) {
                fh = maxH;
                fw = fh * ratio;
            }
            float left = (w - fw) / 2f;
            float top = (h - bottomBar - fh) / 2f;
            frame.set(left, top, left + fw, top + fh);
            float scale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2f, frame.centerY() - bitmap.getHeight() * scale / 2f);
        }

        /** Scales up and moves the picture so it covers the whole frame. */
        private void keepFrameCovered() {
            // First scales up around the frame center if either side of the picture is shorter
            // than the frame, remapping the picture's rect afterwards. Once both sides are at
            // least the frame's, at most one edge per axis can leave a gap, so the else-if
            // branches are enough. Example: picture left at 100 with frame left at 72 gives dx =
            // -28.
            RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
            if (image.width() < frame.width() || image.height() < frame.height()) {
                float s = Math.max(frame.width() / image.width(), frame.height() / image.height());
                matrix.postScale(s, s, frame.centerX(), frame.centerY());
                image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix.mapRect(image);
            }
            float dx = 0;
            float dy = 0;
            if (image.left > frame.left) {
                dx = frame.left - image.left;
            } else if (image.right < frame.right) {
                dx = frame.right - image.right;
            }
            if (image.top > frame.top) {
                dy = frame.top - image.top;
            } else if (image.bottom < frame.bottom) {
                dy = frame.bottom - image.bottom;
            }
            matrix.postTranslate(dx, dy);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first, so isInProgress below reflects the current
            // pinch.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging needs exactly one pointer and no pinch; the last position is still
                    // updated so the picture does not jump when a pinch ends.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        keepFrameCovered();
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The drag continues from a pointer that stays down: if pointer 0 lifts,
                    // pointer 1 is used, otherwise pointer 0.
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                    break;
                default:
                    break;
            }
            // Claims every event so that the moves and pointer changes of the gesture keep
            // arriving.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(bitmap, matrix, null);
            // With even-odd fill the frame shape inside the full-view rectangle becomes a hole, so
            // only the area outside the frame is dimmed.
            Path outside = new Path();
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (circle) {
                outside.addOval(frame, Path.Direction.CW);
            } else {
                outside.addRect(frame, Path.Direction.CW);
            }
            canvas.drawPath(outside, dimPaint);
            if (grid) {
                // i = 1 and 2 give lines at one and two thirds of the frame.
                for (int i = 1; i < 3; i++) {
                    float gx = frame.left + frame.width() * i / 3f;
                    float gy = frame.top + frame.height() * i / 3f;
                    canvas.drawLine(gx, frame.top, gx, frame.bottom, gridPaint);
                    canvas.drawLine(frame.left, gy, frame.right, gy, gridPaint);
                }
            }
            if (circle) {
                canvas.drawOval(frame, framePaint);
            } else {
                canvas.drawRect(frame, framePaint);
            }
        }

        /** The part of the picture under the frame, at the picture's decoded resolution. */
        Bitmap crop() {
            // Maps the frame back through the inverse matrix into bitmap pixels. With the
            // onSizeChanged case (scale 0.609375, x shift -84), frame x 72..1008 maps to
            // 256..1792, a 1536-pixel wide cut.
            Matrix inverse = new Matrix();
            if (!matrix.invert(inverse)) {
                return null;
            }
            RectF source = new RectF(frame);
            inverse.mapRect(source);
            // Rounding can reach a pixel beyond the bitmap, so each edge is clamped to its bounds.
            int left = Math.max(0, Math.round(source.left));
            int top = Math.max(0, Math.round(source.top));
            int right = Math.min(bitmap.getWidth(), Math.round(source.right));
            int bottom = Math.min(bitmap.getHeight(), Math.round(source.bottom));
            if (right <= left || bottom <= top) {
                return null;
            }
            return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        }
    }
}
