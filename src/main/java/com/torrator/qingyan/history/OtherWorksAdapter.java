/*
 * Shows a list of work items as cards in a two-column grid, each with a cover image, a title and a
 * version label. The list lives in the adapter itself: setItems replaces it with a full redraw,
 * and addItems appends to it and notifies only the new range. onBindViewHolder works out each
 * card's cover height from the screen width and a height-to-width ratio. It then styles the card
 * for dark or light mode and for the tab name given through setTabname. A tap on a card is passed
 * to the listener set through setListener.
 */
package com.torrator.qingyan.history;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.torrator.qingyan.R;

import app.ui.popup.RoundedCornersBorderTransformation;
import app.ui.popup.RoundedBorderTransformation;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.shape.ShapeAppearanceModel;

import app.util3.ThemeUtils;
import app.util3.AppContext;

public class OtherWorksAdapter extends RecyclerView.Adapter<OtherWorksAdapter.VH> {

    /**
     * Callback for card taps; onItemClick receives the bound WorkItem itself rather than its
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(WorkItem item);
        void onItemLongClick(int position, String coverUrl, String title, View v);
    }

    /**
     * Immutable data for one card; size, when above zero, is read as width over height and
     * overrides the adapter's fixed ratio.
     */
    public static class WorkItem {
        public final String id;
        public final String coverUrl;
        public final String historyId;
        public final String title;
        public final String version;
        public final String assistantId;
        public final String chatMode;
        public final float size;
        public WorkItem(String id, String coverUrl,String historyId,String title,String version,String assistantId,String chatMode,float size) {
            this.id = id;
            this.coverUrl = coverUrl;
            this.historyId = historyId;
            this.title = title;
            this.version = version;
            this.assistantId = assistantId;
            this.chatMode = chatMode;
            this.size = size;
        }
    }

    // 固定宽高比（查询不到时使用）。如 9:16 => 高/宽 = 16/9。
    private float fixedRatio;
    /**
     * Backing list owned by the adapter; positions handed to the view holders index straight into
     * it.
     */
    private final List<WorkItem> items = new ArrayList<>();
    /**
     * May be null, in which case taps are ignored.
     */
    private OnItemClickListener listener;
    /**
     * Chooses between the two card styles in onBindViewHolder; if it is never set, the non-"海报"
     * style is used.
     */
    private String tabName;
    public OtherWorksAdapter(float fixedRatio) {
        this.fixedRatio = fixedRatio;
    }

    private float parseRatio(String res) {
        if (res == null || !res.contains(":")) return 0f;
        try {
            String[] parts = res.split(":");
            float w = Float.parseFloat(parts[0]);
            float h = Float.parseFloat(parts[1]);
            if (w == 0) return 0f;
            return h / w;
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Null or empty input is a no-op, so no empty range insert is ever notified.
     */
    public void addItems(List<WorkItem> more) {
        if (more == null || more.isEmpty()) return;
        int start = items.size();
        items.addAll(more);
        // Notifying only the appended range keeps cards already on screen from being rebound;
        // start is the old size, so 20 old items plus 5 new gives an insert at positions 20 to 24.
        notifyItemRangeInserted(start, more.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live backing list, not a copy, so changing it directly bypasses the notify
     * calls.
     */
    public List<WorkItem> getItems() {
        return items;
    }

    /**
     * A null argument empties the list.
     */
    public void setItems(List<WorkItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener l) {
        listener = l;
    }
    public void setTabname(String tabName){
        this.tabName = tabName;
    }
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        WorkItem item = items.get(position);
        String url = item.coverUrl;

        // 根据屏幕宽度、两列布局与间距，计算卡片宽高
        try {
            // Any exception in this block skips the rest of the sizing and image loading for this
            // card, but the title, version and click handler below are still set.
            int sidePadding = holder.itemView.getResources().getDimensionPixelSize(R.dimen.video_grid_side_padding);
            int gutter = holder.itemView.getResources().getDimensionPixelSize(R.dimen.video_grid_gutter);
            int screenWidth = holder.itemView.getResources().getDisplayMetrics().widthPixels;
            // Two columns share the width that is left after both side paddings and one gutter;
            // for example, a 1080 px screen with 24 px padding and a 12 px gutter gives (1080 - 48
            // - 12) / 2 = 510 px per card.
            int cardWidth = (screenWidth - 2 * sidePadding - gutter) / 2;
            float ratio = fixedRatio;
            // size holds width over height, so it is inverted to get height over width; a size of
            // 0.75 gives a ratio of about 1.333, which on a 510 px card gives a 680 px cover.
            if(item.size > 0) {
                ratio = 1f/item.size;
                Log.d("OtherWorksAdapter","onBindViewHolder:比例 " + ratio) ;
            }
            // The cast truncates toward zero; with the fixed 9/16 ratio, 510 × 0.5625 = 286.875
            // becomes 286 px.
            int cardHeight = (int) (cardWidth * ratio);
            ViewGroup.LayoutParams lp = holder.cover.getLayoutParams();
            lp.height = cardHeight;
            holder.cover.setLayoutParams(lp);
            holder.cover.setScaleType(ImageView.ScaleType.FIT_XY);
            // A card with no cover URL collapses its image, and Glide is still asked to load the
            // empty URL below.
            if(StringUtils.isEmptyOrNull(url)){
                holder.cover.setVisibility(View.GONE);
            }else{
                holder.cover.setVisibility(View.VISIBLE);
            }
            // The theme is read from the application context on every bind, so a theme switch
            // shows up as soon as cards are rebound.
            if(ThemeUtils.isDarkMode(AppContext.getInstance().getContext())){
                holder.bottomConTainer.setBackgroundResource(R.drawable.shape_otherworks_info_bg_dark);
                holder.title.setTextColor(Color.parseColor("#ffffff"));
            }else{
                holder.bottomConTainer.setBackgroundResource(R.drawable.shape_otherworks_info_bg);
                holder.title.setTextColor(Color.parseColor("#1A2029"));
            }
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The "海报" tab uses a tagged card background, hides the info bar, and rounds only the
            // top corners through the shape appearance style.
            if(TextUtils.equals("海报",tabName)){
                holder.llparent.setBackgroundResource(R.drawable.shape_app_tag_bg);
                // 16 dp is converted to pixels, so the rounding radius looks the same on every
                // screen density.
                int width = ScreenUtils.dpToPx( 16f);
                Glide.with(holder.cover.getContext())
                        .load(url)
                        .transform(new MultiTransformation<> (
                                new CenterCrop(),
                                new RoundedBorderTransformation(width, 0, Color.parseColor("#0D1A2029"), 0f)))
                        .into(holder.cover);
                holder.cover.setShapeAppearanceModel(ShapeAppearanceModel.builder(holder.cover.getContext(),com.torrator.qingyan.R.style.TopCornersRounded,0).build());
                holder.bottomConTainer.setVisibility(View.GONE);
            }else{
                // The other tabs keep the info bar visible and round only the top-left and
                // top-right corners, with a fully transparent border.
                int width = ScreenUtils.dpToPx(16f);
                Glide.with(holder.cover.getContext())
                        .load(url)
                        .transform(new MultiTransformation<> (
                                new CenterCrop(),
                                new RoundedCornersBorderTransformation(width, width, 0, 0, Color.parseColor("#00000000"), 1f)))
                        .into(holder.cover);
                holder.cover.setShapeAppearanceModel(ShapeAppearanceModel.builder(holder.cover.getContext(),com.torrator.qingyan.R.style.TopCornersTopRounded,0).build());
            }
        } catch (Exception ignored) {}
        // A title that is null or empty shows as "未命名", and a missing version shows as V1.
        holder.title.setText(TextUtils.isEmpty(item.title) ? "未命名" : item.title);
        holder.version.setText(TextUtils.isEmpty(item.version) ? "版本：V1" : "版本：" + item.version);

        // The lambda captures this bind's item, so each rebind replaces the click target for a
        // recycled view.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so the layout params from the XML are kept.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_other_works_square, parent, false);
        return new VH(v);
    }

    /**
     * Caches the child views looked up once per inflated card, so binding does not search the tree
     * again.
     */
    public static class VH extends RecyclerView.ViewHolder {
        ShapeableImageView cover;
        TextView title;
        TextView version;
        LinearLayout bottomConTainer;
        LinearLayout llparent;

        public VH(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_cover);
            title = itemView.findViewById(R.id.tv_title);
            version = itemView.findViewById(R.id.tv_version);
            bottomConTainer = itemView.findViewById(R.id.ll_info_container);
            llparent = itemView.findViewById(R.id.ll_parent);
        }
    }
}
