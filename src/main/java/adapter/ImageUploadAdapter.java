/*
 * Drives a grid of picked images or videos, each with its upload state, plus a trailing add cell
 * while fewer than maxCount items are held. The items list is the single source for count, view
 * type and binding. Positions below items.size() are media cells, and while room remains the
 * position equal to items.size() is the add cell of view type 1. Callers add entries with
 * addItems, put one back into uploading with setUploading and drop one with removeAt, then read
 * results through getUploadedUrls, hasNoFailures and hasSuccess. Taps go to the
 * UploadActionListener with the position looked up at tap time.
 */
package adapter;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.popup.RoundedBorderTransformation;
import app.util.ScreenUtils;
import app.util3.CollectionUtils;
import app.util3.ThemeUtils;
import utils.TimeUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.torrator.qingyan.R;

import java.util.ArrayList;
import java.util.List;

import file.MediaUtils;

import app.logging.Logger;

public class ImageUploadAdapter extends RecyclerView.Adapter<ImageUploadAdapter.UploadViewHolder> {

    /**
     * Upper bound on held items; once this count is reached the add cell disappears.
     */
    public int maxCount = 10;

    public interface UploadActionListener {
        void onAddClick(View view);
        void onPreview(int position, UploadItem item);

        void onDelete(int position, UploadItem item);

        void onRetry(int position, UploadItem item);
    }

    /**
     * One picked media entry. uri is the local source and url the uploaded address; the cell image
     * loads from uri when it is set and from url otherwise.
     */
    public static class UploadItem {
        public android.net.Uri uri;
        public enum UploadState {
            UPLOADING, SUCCESS, FAILED
        }
        public UploadState state;
        public String url;

        public String label;

        public boolean isCropped;

        public boolean isCloud;

        public UploadItem(android.net.Uri uri, UploadState state) {
            this.uri = uri;
            this.state = state;
        }

    }

    /**
     * getItems returns this list itself, so a caller that changes it must also call a notify
     * method.
     */
    public final List<UploadItem> items = new ArrayList<>();

    public List<UploadItem> getItems() {
        return items;
    }
    public UploadActionListener listener;

    public void setListener(UploadActionListener listener) { this.listener = listener; }

    /**
     * A null activity or empty input adds nothing. Example with maxCount 10: holding 8 and adding
     * 5 gives 13, so overflow is 3, the three oldest entries at the front are removed, ten remain
     * and the add cell goes away.
     */
    public void addItems(Activity activity, List<UploadItem> newItems) {
        if (CollectionUtils.isCollectionEmpty(newItems) || activity == null) return;
        items.addAll(newItems);
        // 取最新的 maxCount 张
        int overflow = items.size() - maxCount;
        if (overflow > 0) {
            items.subList(0, overflow).clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Only stores the value: nothing is trimmed or redrawn until the next notify. While more than
     * maxCount items are held, every item is shown and there is no add cell.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public List<String> getUploadedUrls() {
        // Collects only non-empty urls, in list order, so items still uploading or failed are left
        // out and the result can be shorter than items.
        List<String> urls = new ArrayList<>();
        for (UploadItem it : items) {
            if (!TextUtils.isEmpty(it.url)) urls.add(it.url);
        }
        return urls;
    }

    public static class UploadViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView deleteButton;
        public RelativeLayout progressLayout;
        public LinearLayout errorLayout;
        public ImageView cloudTag;
        public RelativeLayout editLayout;
        public TextView retryButton;
        public TextView editText;
        public UploadViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_img_upload);
            deleteButton = itemView.findViewById(R.id.iv_upload_del);
            progressLayout = itemView.findViewById(R.id.rl_upload_progress);
            errorLayout = itemView.findViewById(R.id.rl_upload_error);
            editLayout = itemView.findViewById(R.id.rl_img_edit);
            retryButton = itemView.findViewById(R.id.tv_retry);
            editText = itemView.findViewById(R.id.tv_img_edit);
            cloudTag = itemView.findViewById(R.id.iv_img_cloud_tag);
        }
    }

    @NonNull
    @Override
    public ImageUploadAdapter.UploadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is the add cell; every other type uses the media cell layout.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_input_upload_add, parent, false);
            return new UploadViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_input_upload_image, parent, false);
            return new UploadViewHolder(v);
        }
    }


    public void removeAt(int index) {
        if (index < 0 || index >= items.size()) return;
        items.remove(index);
        // At one item below maxCount the add cell reappears, so the whole
        // grid is refreshed instead of one removal.
        if (items.size() == maxCount - 1) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(index);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ImageUploadAdapter.UploadViewHolder holder, int position) {
        bindItem(holder, position);
    }


    public void bindItem(UploadViewHolder holder, int position) {
        // Both cell kinds share UploadViewHolder, so the type decides which views are touched;
        // only media cells bind the image, overlay and button views.
        int type = getItemViewType(position);
        if (type == 1) {
                // add cell
                View addView = holder.itemView;
                if (addView != null) {
                    addView.setOnClickListener(v -> onAddClicked(holder, v));
                }
                ImageView icon = holder.itemView.findViewById(R.id.iv_add);
                // Background and icon follow the current dark-mode setting on every bind, so a
                // theme change is picked up when the add cell is rebound.
                boolean isDarkMode = ThemeUtils.isDarkMode(holder.itemView.getContext());
                if (isDarkMode) {
                    holder.itemView.setBackgroundResource(R.drawable.shape_add_dark_bg);
                    icon.setImageResource(R.drawable.icon_img_dark_add);
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.shape_add_bg);
                    icon.setImageResource(R.drawable.icon_img_add);
                }
                if (!CollectionUtils.isCollectionEmpty(items)) {
                    UploadItem firstItem = items.get(0);
                    if (firstItem == null) {
                        holder.itemView.setVisibility(View.VISIBLE);
                        return;
                    }
                    // When the first item is a video the add cell is hidden and cannot be tapped.
                    // With no items at all the visibility is left as it was.
                    boolean isVideo = MediaUtils.isVideo(holder.itemView.getContext(), items.get(0).uri);
                    if (isVideo) {
                        holder.itemView.setVisibility(View.GONE);
                    } else {
                        holder.itemView.setVisibility(View.VISIBLE);
                    }
                }

                return;
            }

            UploadItem item = items.get(position);

            Glide.with(holder.image.getContext())
                    .load(item.uri == null ? item.url : item.uri)
                    .transform(new MultiTransformation<>(new CenterCrop(),
                            new RoundedBorderTransformation(ScreenUtils.dpToPx(holder.image.getContext(), 8f), 0, Color.parseColor("#33000000"), 1f)))
                    .into(holder.image);

            // For a known state exactly one of the three overlays shows: progress while uploading,
            // error when failed, edit when succeeded. The cloud tag does not depend on state.
            holder.progressLayout.setVisibility(item.state == UploadItem.UploadState.UPLOADING ? View.VISIBLE : View.GONE);
            holder.errorLayout.setVisibility(item.state == UploadItem.UploadState.FAILED ? View.VISIBLE : View.GONE);
            holder.editLayout.setVisibility(item.state == UploadItem.UploadState.SUCCESS ? View.VISIBLE : View.GONE);
            holder.cloudTag.setVisibility(item.isCloud ? View.VISIBLE : View.GONE);
            if (item.state == UploadItem.UploadState.SUCCESS) {
                TextView textView = holder.editText;
                // Edit text goes by priority: a non-empty label, then the crop marker, then a
                // video's duration with the video icon, then the default edit text with the image
                // icon. The first two clear any icon a recycled view still carries.
                if (item.label != null && !item.label.isEmpty()) {
                    textView.setText(item.label);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else if (item.isCropped) {
                    textView.setText("裁剪");
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else if ((item.uri != null && MediaUtils.isVideo(textView.getContext(), item.uri)) || MediaUtils.isVideo(textView.getContext(), item.url)) {
                    if (item.uri != null) {
                        // The duration is read from the local uri and formatted as minutes and
                        // seconds; a video known only by its url shows no text.
                        long durationMillis = MediaUtils.getDuration(textView.getContext(), item.uri.toString());
                        textView.setText(TimeUtils.formatMinutesSeconds(durationMillis));
                    } else {
                        textView.setText("");
                    }

                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_upload__video_edit, 0, 0, 0);

                } else {
                    textView.setText("圈选");
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_upload_img_edit, 0, 0, 0);
                }

            }

            // 点击事件
            holder.image.setOnClickListener(v -> onImageClicked(holder, v));
            // Listeners are set on each bind and look up their position when tapped, so they stay
            // correct after notifyItemRemoved shifts later cells without rebinding them.
            holder.deleteButton.setOnClickListener(v -> onDeleteClicked(holder, v));
            holder.retryButton.setOnClickListener(v -> onRetryClicked(holder, v));

    }

    private void onAddClicked(UploadViewHolder holder, View view) {
        if (listener != null) listener.onAddClick(holder.itemView);
    }

    private void onImageClicked(UploadViewHolder holder, View view) {
        if (listener == null) return;
        // A failed item goes to onRetry instead of preview, and an uploading one ignores the tap;
        // any other state, including null, opens the preview.
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return;
        UploadItem item = items.get(pos);
        if (item == null) return;
        if (item.state == UploadItem.UploadState.UPLOADING) {
            return;
        }
        if (item.state == UploadItem.UploadState.FAILED) {
            listener.onRetry(pos, items.get(pos));
            return;
        }
        listener.onPreview(pos, item);
    }

    private void onDeleteClicked(UploadViewHolder holder, View view) {
        if (listener == null) return;
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return;
        listener.onDelete(pos, items.get(pos));
    }

    private void onRetryClicked(UploadViewHolder holder, View view) {
        if (listener == null) return;
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= items.size()) return;
        listener.onRetry(pos, items.get(pos));
    }

    @Override
    public int getItemCount() {
        // Adds one for the add cell while below maxCount: with maxCount 10, 3 items give 4 and 10
        // items give 10.
        boolean addingCell = items.size() < maxCount;
        Logger.d("ImageUploadAdapter", "getItemCount = " + items.size() + " add=" + (addingCell ? 1 : 0));
        return items.size() + (addingCell ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        boolean addingCell = items.size() < maxCount;
        // Only the slot right after the last item is the add cell, and only while room remains.
        return addingCell && position == items.size() ? 1 : 0;
    }

    /**
     * Out-of-range positions and null entries are ignored. The old url is cleared, so
     * getUploadedUrls leaves this item out until a new url is stored.
     */
    public void setUploading(int position, Uri uri) {
        if (position < 0 || position >= items.size()) return;
        UploadItem item = items.get(position);
        if (item == null) return;
        item.uri = uri;
        item.url = null;
        item.state = UploadItem.UploadState.UPLOADING;
        notifyItemChanged(position);
    }

    /**
     * Matches against the uri's string form and returns the first index found. An empty query or
     * no match gives null rather than -1, so callers must check for null before unboxing.
     */
    public Integer indexOfUri(String uri) {
        if (TextUtils.isEmpty(uri)) return null;
        for (int i = 0; i < items.size(); i++) {
            UploadItem it = items.get(i);
            if (it == null || it.uri == null) continue;
            if (uri.equals(it.uri.toString())) return i;
        }
        return null;
    }

    public boolean hasNoFailures() {
        // An empty list counts as having no failures, and null entries are skipped.
        if (items == null || items.isEmpty()) return true;
        for (UploadItem it : items) {
            if (it == null) continue;
            if (it.state == UploadItem.UploadState.FAILED) {
                return false;
            }
        }
        return true;
    }
    public boolean hasSuccess() {
        // True as soon as one item has succeeded; an empty list gives false.
        if (items == null || items.isEmpty()) return false;
        for (UploadItem it : items) {
            if (it == null) continue;
            if (it.state == UploadItem.UploadState.SUCCESS) {
                return true;
            }
        }
        return false;
    }
}
