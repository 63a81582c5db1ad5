/*
 * Clips an image view's drawing to a rounded rectangle whose four corners share one radius.
 * initAttributes reads that radius from the corner_radius styled attribute and uses 10dp when the
 * attribute is unset. onDraw rebuilds the clip path from the current size, then runs the normal
 * image drawing inside it.
 */
package com.torrator.qingyan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;

public class CustomRoundedCornerImageView extends AppCompatImageView {
    public Path clipPath;
    public float cornerRadius;

    public CustomRoundedCornerImageView(Context context) {
        super(context);
        // No attribute set is given here, so cornerRadius stays 0 and the corners draw square.
        initAttributes(context, null);
    }

    public CustomRoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CustomRoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        clipPath = new Path();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRoundedCornerImageView);
            try {
                cornerRadius = a.getDimension(R.styleable.CustomRoundedCornerImageView_corner_radius, ScreenUtils.dpToPx(context, 10.0F));
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading the dimension
                // throws.
                a.recycle();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        // Each corner takes an x and a y radius, in the order top-left, top-right, bottom-right,
        // bottom-left; equal pairs give circular corners.
        float[] radii = new float[8];
        radii[0] = cornerRadius; // 左上角
        radii[1] = cornerRadius;
        radii[2] = cornerRadius; // 右上角
        radii[3] = cornerRadius;
        radii[4] = cornerRadius; // 右下角
        radii[5] = cornerRadius;
        radii[6] = cornerRadius; // 左下角
        radii[7] = cornerRadius;

        // 设置裁剪路径为圆角矩形
        clipPath.reset();
        // Rebuilt every frame from the current width and height, so a resize needs no extra
        // handling.
        clipPath.addRoundRect(new RectF(0, 0, width, height), radii, Path.Direction.CW);

        // 应用裁剪路径
        canvas.clipPath(clipPath);

        // 绘制 ImageView 内容
        super.onDraw(canvas);
    }

}
