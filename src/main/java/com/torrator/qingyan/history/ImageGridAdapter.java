/*
 * Adapter that shows itemData images as square grid cells loaded through Glide. It forwards taps
 * and long presses to one optional listener. setItems replaces the data with a full refresh, while
 * addItems appends with a range insert. A long press dims a cell to half opacity, and binding
 * restores full opacity.
 */
package com.torrator.qingyan.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.itemData;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.VH> {



    public interface OnItemClickListener {
        void onItemClick(int position, itemData item);
        void onItemLongClick(int position, itemData item , View transViewId);
    }

    /**
     * Owned by the adapter; getItems hands out this same list, so changes made through it need a
     * matching notify call.
     */
    private final List<itemData> items = new ArrayList<>();

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<itemData> newItems) {
        items.clear();
        // A null list leaves the grid empty.
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void addItems(List<itemData> moreItems) {
        if (moreItems == null || moreItems.isEmpty()) return;
        int start = items.size();
        items.addAll(moreItems);
        // For example, with 10 items, adding 5 reports 5 inserted at position 10.
        notifyItemRangeInserted(start, moreItems.size()); // 增量刷新，不重置
    }

    // 获取当前数据
    public List<itemData> getItems() {
        return items;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_square, parent, false);

            return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        itemData item = items.get(position);
        // Recycled holders may still be dimmed from an earlier long press, so opacity is reset on
        // every bind.
        holder.itemView.setAlpha(1f);
        Glide.with(holder.iv.getContext())
                .load(item != null ? item.getImage_url() : null)
                .placeholder(R.drawable.shape_news_bg)
                .centerCrop()
                .into(holder.iv);
        // Reports the position captured when this cell was bound.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position, item);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                // Uses the holder's current layout position and passes the pressed view itself.
                listener.onItemLongClick(holder.getLayoutPosition(), item, v);
                holder.itemView.setAlpha(0.5f);
            }
            // Returning true consumes the long press, so no tap is also delivered, even when no
            // listener is set.
            return true;
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class VH extends RecyclerView.ViewHolder {
        ImageView iv;

        public VH(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv_image);

        }
    }


}
