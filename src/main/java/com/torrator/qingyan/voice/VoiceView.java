/*
 * Draws a rounded light-grey panel with a single row of equal, blue, rounded bars spaced by a gap
 * equal to their width. initPaints converts the dp sizes to pixels from the app's density,
 * onSizeChanged works out how many bars fit between the paddings and rebuilds them, and onDraw
 * places them left to right along the vertical middle. Each bar is a rectangle centered on its own
 * origin.
 */
package com.torrator.qingyan.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.util3.AppConfig;

public class VoiceView extends View {
    public Paint barPaint;

    public String tag = "VoiceView";

    public Paint backgroundPaint;

    public int cornerRadius = 0; // 半径

    public VoiceView(Context context) {
        super(context);
        initPaints(context);
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Sizes use dp * density + 0.5 truncated to int, which rounds to nearest; at density 3, width
     * 4 gives 12, height 7 gives 21, padding 30 gives 90 and radius 15 gives 45. Field
     * initializers run before the constructor body calls this, so the zero defaults below do not
     * overwrite these values.
     */
    public void initPaints(Context context) {
        barPaint = new Paint();
        barPaint.setColor(Color.parseColor("#2454FF"));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStrokeJoin(Paint.Join.ROUND);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#F8F8F8"));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setAntiAlias(true);

        float scale = AppConfig.getInstance().getDensity();
        cornerRadius = (int) (15 * scale + 0.5);

        barWidth = (int)(defaultBarWidth * scale +0.5);
        barGap = barWidth;
        barHeight = (int)(defaultBarHeight * scale +0.5);
        paddingStart = (int) (30 * scale +0.5);
        paddingEnd = paddingStart;
    }

    public static class Bar {
        public RectF rect;
        public float level = 0.0f;
    }

    public final int defaultBarWidth = 4;
    public final int defaultBarGap = 4;

    public final int defaultMaxHeight = 30;

    public final int defaultMinHeight = 30;

    public final int defaultBarHeight = 7;

    public final int defaultPadding = 50;

    public int barCount = 0;

    public int barWidth = 0;
    public int barHeight = 0;
    public int barGap = 0;

    public int paddingStart = 0;
    public int paddingEnd = 0;

    public List<Bar> bars = new ArrayList<>();

    /**
     * Replaces the list with barCount new bars at the base height; a count of zero or less leaves
     * it empty.
     */
    public final void resetBars() {
        bars.clear();
        for (int i = 0; i < barCount; i++) {
            bars.add(createBar(barHeight));
        }
    }

    /**
     * Integer halving truncates: width 12 spans -6 to 6, and height 21 spans -10 to 10, so the
     * drawn height is 20.
     */
    public final Bar createBar(int height) {
        RectF rect = new RectF(-barWidth / 2, -height / 2, barWidth / 2, height / 2);
        Bar bar = new Bar();
        bar.rect = rect;
        return bar;
    }

    /**
     * After moving to the center for the background, the origin moves to paddingStart from the
     * left edge, and each bar is drawn centered there before stepping right by width plus gap;
     * save and restore undo the shifts.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Translate to the center of the view
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2);
        // Draw the background
        canvas.drawRoundRect(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2, cornerRadius, cornerRadius, backgroundPaint);

        canvas.translate(-getWidth() / 2 + paddingStart, 0);

        // Draw each bar

        for (Bar bar : bars) {
            canvas.drawRoundRect(bar.rect, 5f, 5f, barPaint);
            canvas.translate(barWidth + barGap, 0);
        }
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: width 1080, paddings 90 each, bar 12 and gap 12 give (1080 - 180) / 24 = 37
        // bars. A view narrower than both paddings gives a negative count and so no bars.
        barCount = (w - paddingStart - paddingEnd) / (barWidth + barGap);
        resetBars();
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
