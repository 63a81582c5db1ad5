package com.torrator.qingyan.setting.timbre;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves room below the last item of a voice list (as setting/VoiceTypeSettingActivity's nested
 * decoration does for its list).
 */
public class BottomOffsetDecoration extends RecyclerView.ItemDecoration {
    private final int bottomOffset;

    public BottomOffsetDecoration(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1 ? bottomOffset : 0;
    }
}
