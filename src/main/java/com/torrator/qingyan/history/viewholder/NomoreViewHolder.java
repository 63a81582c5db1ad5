package com.torrator.qingyan.history.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The end-of-list footer row (HistoryAdapter.ITEM_TYPE_NOMORE, layout item_nomore); it binds nothing.
 */
public class NomoreViewHolder extends RecyclerView.ViewHolder {

    public NomoreViewHolder(View itemView) {
        super(itemView);
    }
}
