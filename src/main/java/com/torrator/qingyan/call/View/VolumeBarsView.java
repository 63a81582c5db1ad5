package com.torrator.qingyan.call.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of vertical bars that rise with the recording volume (CreateTimbreActivity): initBars
 * sets count, colours, bar width, gap, full bar height (dp) and the number of bars at rest (all of them here);
 * setVolume (0..300) sets the bar heights.
 */
public class VolumeBarsView extends View {
    private static final int MAX_VOLUME = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barsNum;
    private int[] colors = new int[0];
    private float barWidth;
    private float gap;
    private float maxHeight;
    private int volume;

    public VolumeBarsView(Context context) {
        super(context);
    }

    public VolumeBarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initBars(int barsNum, int[] colors, int barWidthDp, int gapDp, int maxHeightDp, int initCount) {
        float density = getResources().getDisplayMetrics().density;
        this.barsNum = barsNum;
        this.colors = colors;
        this.barWidth = barWidthDp * density;
        this.gap = gapDp * density;
        this.maxHeight = maxHeightDp * density;
        invalidate();
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = barsNum * barWidth + (barsNum - 1) * gap;
        float left = (getWidth() - total) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < barsNum; i++) {
            // Middle bars rise more than the outer ones.
            float weight = 1f - Math.abs(i - (barsNum - 1) / 2f) / barsNum;
            float height = Math.max(barWidth, maxHeight * weight * volume / MAX_VOLUME);
            paint.setColor(colors.length > 0 ? colors[i % colors.length] : 0xff2454ff);
            float x = left + i * (barWidth + gap);
            canvas.drawRoundRect(x, centerY - height / 2, x + barWidth, centerY + height / 2, barWidth / 2, barWidth / 2, paint);
        }
    }
}
