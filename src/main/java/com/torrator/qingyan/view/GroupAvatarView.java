/*
 * Draws a circular group avatar for up to seven members. setMembers sorts members by role, keeps
 * the first seven, and gives each a MemberTile whose cell comes from GRID_LAYOUTS for that member
 * count. It then redraws and starts a Glide load for each icon. A loaded bitmap is stored on its
 * tile and triggers a redraw; a tile without one shows a white cell with the name's first letter.
 * onDraw clips everything to a circle on a light gray background and adds a thin border, and a
 * size change reloads the icons at a size based on the new width.
 */
package com.torrator.qingyan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torrator.qingyan.bean.history.ClawAgentData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupAvatarView extends View {
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();

    // 预设布局：每项为 xPercent, yPercent, widthPercent, heightPercent
    public static final float[][][] GRID_LAYOUTS = {
            // count=0: 空
            {},
            {{0, 0, 100, 100}}, // count=1 整圆
            {{0, 0, 50, 100}, {50, 0, 50, 100}},
            {{0, 0, 50, 100}, {50, 0, 50, 50}, {50, 50, 50, 50}},
            {{0, 0, 50, 50}, {50, 0, 50, 50}, {0, 50, 50, 50}, {50, 50, 50, 50}},
            // 以下为 5/6/7 人布局
            {{16.6667f, 16.6667f, 33.3333f, 33.3333f}, {50, 16.6667f, 33.3333f, 33.3333f}, {0, 50, 33.3333f, 33.3333f},
                    {33.3333f, 50, 33.3333f, 33.3333f}, {66.6666f, 50, 33.3333f, 33.3333f}},
            {{0, 16.6667f, 33.3333f, 33.3333f}, {33.3333f, 16.6667f, 33.3333f, 33.3333f}, {66.6666f, 16.6667f, 33.3333f, 33.3333f},
                    {0, 50, 33.3333f, 33.3333f}, {33.3333f, 50, 33.3333f, 33.3333f}, {66.6666f, 50, 33.3333f, 33.3333f}},
            {{33.3333f, 0, 33.3333f, 33.3333f}, {0, 33.3333f, 33.3333f, 33.3333f}, {33.3333f, 33.3333f, 33.3333f, 33.3333f},
                    {66.6666f, 33.3333f, 33.3333f, 33.3333f}, {0, 66.6666f, 33.3333f, 33.3333f}, {33.3333f, 66.6666f, 33.3333f, 33.3333f},
                    {66.6666f, 66.6666f, 33.3333f, 33.3333f}}
    };

    /**
     * setMembers replaces this list as a whole rather than editing it, which lets a pending image
     * load detect by identity that its tile is stale.
     */
    public List<MemberTile> members = Collections.emptyList();

    /**
     * layout holds the cell's x, y, width and height as percentages of the view; bitmap stays null
     * until the icon loads.
     */
    public static class MemberTile {
        public float[] layout;
        public String iconUrl;
        public String name;
        public String initial;
        public Bitmap bitmap;
    }

    public GroupAvatarView(Context context) {
        super(context);
        initPaints();
    }

    public GroupAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GroupAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        placeholderPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.parseColor("#1F2329"));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor("#0D000000"));
        borderPaint.setStrokeWidth(1f);
    }

    public void setMembers(List<ClawAgentData.ClawData.MemberItem> list) {
        if (list == null || list.isEmpty()) {
            this.members = Collections.emptyList();
            invalidate();
            return;
        }

        // Sorts a copy so the caller's list keeps its order. Collections.sort is stable, so
        // members of equal rank keep their input order.
        List<ClawAgentData.ClawData.MemberItem> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (a, b) -> compareRole(a, b));

        // Capped at 7 because GRID_LAYOUTS has entries only for 0 to 7 members, and index count
        // picks the layout with exactly count cells. E.g. five members get a row of two cells at x
        // 16.6667% and 50% above a row of three, each cell a third wide.
        int count = Math.min(sorted.size(), 7);
        List<MemberTile> tiles = new ArrayList<>(count);
        float[][] layouts = GRID_LAYOUTS[count];

        for (int i = 0; i < count; i++) {
            ClawAgentData.ClawData.MemberItem item = sorted.get(i);
            MemberTile tile = new MemberTile();
            tile.layout = layouts[i];
            tile.name = item.name;
            tile.iconUrl = item.icon;
            tile.initial = initialOf(tile.name);
            tiles.add(tile);
        }
        this.members = tiles;
        invalidate();
        loadAvatarBitmaps();
    }

    public static int compareRole(ClawAgentData.ClawData.MemberItem a, ClawAgentData.ClawData.MemberItem b) {
        // Lower rank comes first: admin or user 0, main_agent 1, anything else including null 2.
        // Ranks stay within 0 to 2, so the subtraction cannot overflow.
        return rankOf(a.role) - rankOf(b.role);
    }

    public static int rankOf(String role) {
        if ("admin".equals(role) || "user".equals(role)) return 0;
        if ("main_agent".equals(role)) return 1;
        return 2;
    }

    public static String initialOf(String name) {
        if (TextUtils.isEmpty(name)) return "?";
        // Empty or null names show "?"; otherwise the first char is uppercased, e.g. "bob" gives
        // "B".
        return String.valueOf(name.charAt(0)).toUpperCase();
    }

    public final void loadAvatarBitmaps() {
        for (int i = 0; i < members.size(); i++) {
            MemberTile tile = members.get(i);
            if (TextUtils.isEmpty(tile.iconUrl)) continue;
            // Half the view width, with a floor of 100 applied before halving. Before layout,
            // width 0 gives 50px; a 300px view gives 150px. Each call issues new loads for every
            // tile that has a URL.
            int targetSize = Math.max(getWidth(), 100) / 2;
            final int index = i;
            Glide.with(getContext()).asBitmap().load(tile.iconUrl)
                    .override(targetSize, targetSize)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // 成员列表已替换时忽略旧请求的结果
                            if (index < members.size() && members.get(index) == tile) {
                                members.get(index).bitmap = resource;
                                invalidate();
                            }
                        }
                    });
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until layout gives a non-zero size.
        if (w == 0 || h == 0) return;

        // 圆形裁剪，浅灰底色 #F6F7F9
        clipPath.reset();
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // The save/restore pair limits the circular clip to the tiles, so the border drawn
        // afterward is not clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawColor(Color.parseColor("#F6F7F9"));

        for (MemberTile tile : members) {
            // Converts percentages to pixels: on a 120px view, the cell {50, 0, 50, 100} spans x
            // 60 to 120 and the full height.
            float lx = tile.layout[0] / 100f * w;
            float ty = tile.layout[1] / 100f * h;
            float cw = tile.layout[2] / 100f * w;
            float ch = tile.layout[3] / 100f * h;

            if (tile.bitmap != null) {
                RectF dst = new RectF(lx, ty, lx + cw, ty + ch);
                // centerCrop 裁切，避免非等比拉伸
                RectF cropRect = centerCropRect(tile.bitmap.getWidth(), tile.bitmap.getHeight(), cw, ch);
                // The float crop bounds are truncated to whole source pixels.
                Rect src = new Rect(
                        (int) cropRect.left,
                        (int) cropRect.top,
                        (int) cropRect.right,
                        (int) cropRect.bottom
                );
                canvas.drawBitmap(tile.bitmap, src, dst, bitmapPaint);
            } else {
                canvas.drawRect(new RectF(lx, ty, lx + cw, ty + ch), placeholderPaint);
                // Letter size is 45% of the cell width, e.g. 27px in a 60px cell.
                float fontSize = cw * 0.45f;
                textPaint.setTextSize(fontSize);
                // ascent is negative, so subtracting half of descent plus ascent lowers the
                // baseline enough to center the glyphs vertically in the cell.
                float textY = ty + ch / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(tile.initial, lx + cw / 2f, textY, textPaint);
            }
        }
        canvas.restore();

        // 半径收缩 0.5 避免描边被裁切
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - 0.5f, borderPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Loads started before layout, when width was 0, asked for 50px; reloading once a real
        // size arrives fetches icons scaled to the view.
        if (w > 0 && !members.isEmpty()) {
            loadAvatarBitmaps();
        }
    }


    /**
     * Returns the centered part of the source that has the destination's aspect ratio. E.g. for a
     * 200x100 bitmap into a 50x50 cell, 2 > 1, so the width becomes 100 and cropX 50, giving (50,
     * 0, 150, 100). When the source is relatively taller, its height is cut instead.
     */
    public static RectF centerCropRect(float srcW, float srcH, float dstW, float dstH) {
        float srcRatio = srcW / srcH;
        float dstRatio = dstW / dstH;
        float cropX = 0f;
        float cropY = 0f;
        float scaledWidth = srcW;
        float scaledHeight = srcH;

        if (srcRatio > dstRatio) {
            scaledWidth = dstRatio * srcH;
            cropX = (srcW - scaledWidth) / 2f;
        } else {
            scaledHeight = srcW / dstRatio;
            cropY = (srcH - scaledHeight) / 2f;
        }

        return new RectF(cropX, cropY, cropX + scaledWidth, cropY + scaledHeight);
    }
}
