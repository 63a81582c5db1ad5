/*
 * Adds grid gaps around each RecyclerView child by filling its item offsets from the child's
 * column. The column comes from the staggered span index, or from adapter position modulo
 * spanCount for any other layout manager. Horizontal offsets then follow either a proportional
 * split or a fixed-edge scheme, and vertical offsets are always half the row gap on each side.
 */
package com.torrator.qingyan.history;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SimpleGridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacingH;
    private final int spacingV;
    /**
     * A negative value, which the three-argument constructor stores as -1, selects the
     * proportional split; zero or more gives fixed outer margins to the first and last columns.
     */
    private final int edgeSpacingH;

    /**
     * 简单构造：左右间距对称
     */
    public SimpleGridSpacingDecoration(int spanCount, int spacingH, int spacingV) {
        this.spanCount = spanCount;
        this.spacingH = spacingH;
        this.spacingV = spacingV;
        this.edgeSpacingH = -1;
    }

    /**
     * 完整构造：支持左右边缘间距不同
     */
    public SimpleGridSpacingDecoration(int spanCount, int spacingH, int edgeSpacingH, int spacingV) {
        this.spanCount = spanCount;
        this.spacingH = spacingH;
        this.spacingV = spacingV;
        this.edgeSpacingH = edgeSpacingH;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int column;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                column = ((StaggeredGridLayoutManager.LayoutParams) lp).getSpanIndex();
            } else {
                column = 0;
            }
        } else if (layoutManager instanceof GridLayoutManager) {
            int pos = parent.getChildAdapterPosition(view);
            // Falls back to the layout position when the adapter position is unknown, such as for
            // a child that is being removed.
            if (pos == RecyclerView.NO_POSITION) {
                pos = parent.getChildLayoutPosition(view);
            }
            column = pos % spanCount;
        } else {
            int pos = parent.getChildAdapterPosition(view);
            if (pos == RecyclerView.NO_POSITION) {
                pos = parent.getChildLayoutPosition(view);
            }
            column = pos % spanCount;
        }

        if (edgeSpacingH >= 0) {
            // With spanCount 1 the only column is 0, so that item gets edgeSpacingH on the left
            // and half a gap on the right.
            if (column == 0) {
                outRect.left = edgeSpacingH;
                outRect.right = spacingH / 2;
            } else if (column == spanCount - 1) {
                outRect.left = spacingH / 2;
                outRect.right = edgeSpacingH;
            } else {
                outRect.left = spacingH / 2;
                outRect.right = spacingH / 2;
            }
        } else {
            // Each item gives up the same total width: with spanCount 3 and spacingH 30, the
            // columns get (0,20), (10,10) and (20,0), and each pair of neighbours sums to 30.
            // Integer division can drop a pixel.
            outRect.left = spacingH * column / spanCount;
            outRect.right = spacingH * (spanCount - 1 - column) / spanCount;
        }

        // Half on each side gives a full spacingV between rows but only half of it above the first
        // row and below the last.
        outRect.top = spacingV / 2;
        outRect.bottom = spacingV / 2;
    }
}
