/*
 * Supplies either zero or one footer row with an indeterminate progress bar and a loading label,
 * meant to follow another adapter's items in a combined list. getItemCount follows the visible
 * flag, setVisible redraws only when the flag actually changes, and in a staggered grid the row is
 * stretched across all columns.
 */
package com.torrator.qingyan.history;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.torrator.qingyan.R;

public class LoadingFooterAdapter extends RecyclerView.Adapter<LoadingFooterAdapter.FootVH> {
    private boolean visible = false;

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setVisible(boolean v) {
        // Repeated calls with the same value cause no redraw.
        if (visible == v) return;
        visible = v;
        // A full-change notification covers both adding and removing the single row.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull FootVH holder, int position) {
        holder.text.setText("加载中...");
        holder.progress.setIndeterminate(true);
    }

    @NonNull
    @Override
    public FootVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_footer, parent, false);
        return new FootVH(v);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull FootVH holder) {
        // Only a staggered grid is made full-span here; a GridLayoutManager, as used by the image
        // grid, relies on its own span lookup instead.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
        }
    }

    public static class FootVH extends RecyclerView.ViewHolder {
        TextView text;
        ProgressBar progress;

        public FootVH(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_loading_text);
            progress = itemView.findViewById(R.id.pb_loading);
        }
    }
}
