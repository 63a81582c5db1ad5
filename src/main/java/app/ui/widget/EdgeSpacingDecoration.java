/*
 * Spaces RecyclerView items horizontally: the first item gets startOffset on its left, the last
 * gets endOffset on its right, and every other edge gets spacing / 2, so two neighbours together
 * leave about one spacing (integer halving turns 9 into 4 + 4).
 */
package app.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {

    public final int startOffset;
    public final int endOffset;
    public final int spacing;

    public EdgeSpacingDecoration(int startOffset, int endOffset, int spacing) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Index of the last item; with a single item, position 0 takes the first branch, so
        // endOffset is not applied.
        int total = state.getItemCount() - 1;

        if (position == 0) {
            outRect.left = startOffset;
            outRect.right = spacing / 2;
        } else if (position == total) {
            outRect.left = spacing / 2;
            outRect.right = endOffset;
        } else {
            outRect.left = spacing/2;
            outRect.right = spacing/2;
        }
    }
}
