/*
 * Backs a two-column cover grid. Callers replace the list with setItems or append a page with
 * addItems. Each bound cell sizes its cover from the item's ratio, loads the image with Glide and
 * routes taps, play taps and long presses to one listener. getItems hands out the live list, so
 * any outside change to it must be followed by a matching notify call. A long press dims the cell
 * to half opacity, and binding resets it, so a recycled cell does not keep the dimmed look.
 */
package com.torrator.qingyan.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频封面网格 Adapter：按条目比例设置封面宽高，裁剪满格显示。
 */
public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VH> {

    /**
     * Each callback gets the position, cover URL and item id captured when the cell was bound.
     * onItemLongClick also gets the pressed cell view, so the caller can anchor a popup to it and
     * later restore its alpha.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String url, String workId);
        void onPlayClick(int position, String url, String workId);
        void onItemLongClick(int position, String url, String workId, View anchor);
    }

    public static class VideoItem {
        public final String id;
        public final String coverUrl;
        /**
         * Height divided by width; a value of zero or below is drawn as 1.
         */
        public final float ratio;
        public VideoItem(String id, String coverUrl, float ratio) {
            this.id = id;
            this.coverUrl = coverUrl;
            this.ratio = ratio;
        }
    }

    private final List<VideoItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setListener(OnItemClickListener l) { this.listener = l; }

    public List<VideoItem> getItems(){
        return items;
    }
    /**
     * Replaces the whole list, with null clearing it, and triggers a full rebind rather than a
     * ranged notice.
     */
    public void setItems(List<VideoItem> newItems){
        items.clear();
        if (newItems != null){
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }
    public void addItems(List<VideoItem> newItems){
        if (newItems == null || newItems.isEmpty()) return;
        // The insert range starts at the old size: with 20 items and 20 new ones, positions 20 to
        // 39 are announced.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_square, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        VideoItem it = items.get(position);
        final String url = it.coverUrl;
        // Clears the half opacity that a long press may have left on a recycled cell.
        holder.itemView.setAlpha(1f);

        // 按比例设置封面的宽高约束（1:1、3:4 或 1:ratio）
        ViewGroup.LayoutParams coverParams = holder.cover.getLayoutParams();
        float ratio = it.ratio <= 0 ? 1f : it.ratio;
        if (coverParams instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cblp = (ConstraintLayout.LayoutParams) coverParams;
            // Ratios arrive as floats such as 4f/3f, so they are compared with a tolerance. "H"
            // makes height follow width, with width:height given, so 4/3 becomes 3:4 and a
            // 300px-wide cover gets a 400px height.
            if (Math.abs(ratio - (1f)) < 0.001f) {
                cblp.dimensionRatio = "H,1:1";
            } else {
                float r43 = 4f / 3f;
                if (Math.abs(ratio - r43) < 0.001f) {
                    cblp.dimensionRatio = "H,3:4";
                } else {
                    // Any other ratio is written as 1:ratio; for example 1.5 gives "H,1:1.5", a
                    // cover 1.5 times as tall as it is wide.
                    cblp.dimensionRatio = "H,1:" + ratio;
                }
            }
            // Reassigns the params so the layout picks up the changed ratio.
            holder.cover.setLayoutParams(cblp);
        }

        Glide.with(holder.cover.getContext())
                .load(url)
                .placeholder(R.drawable.icon_intelligent_agent_evaluate)
                .centerCrop()
                .into(holder.cover);

        // Click reads getAdapterPosition, while long click reads getLayoutPosition, both at the
        // moment of the press.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) listener.onItemClick(pos, url, it.id);
        });
        holder.play.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) listener.onPlayClick(pos, url, it.id);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null){
                listener.onItemLongClick(holder.getLayoutPosition(), url, it.id, v);
            }
            // The dimming is undone by the fragment's popup dismiss listener or by the next bind.
            holder.itemView.setAlpha(0.5f);
            return true;
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    public static class VH extends RecyclerView.ViewHolder {
        ImageView cover;
        ImageView play;
        public VH(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            play = itemView.findViewById(R.id.iv_play);
        }
    }
}
