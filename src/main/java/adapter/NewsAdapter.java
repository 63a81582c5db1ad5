/*
 * Shows a list of news items in a RecyclerView, one row per NewsListBean with title, summary, a
 * two-digit rank, an optional rounded picture, and the source's icon and name. onCreateViewHolder
 * inflates a row, and onBindViewHolder passes it to bindNews, which hands the bean at that
 * position to the holder's bind. The holder is an inner class, so bind reads the adapter's items
 * and context directly. Tapping a row logs a click event and opens the article URL in
 * CWebviewActivity.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import app.util.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.NewsData.NewsListBean;
import com.torrator.qingyan.setting.CWebviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.util3.Analytics;

public class NewsAdapter extends RecyclerView.Adapter {
    public Context context;

    /**
     * Held by reference, not copied; getItemCount and the last-row check in bind both read its
     * current size.
     */
    public ArrayList<NewsListBean> items;

    public NewsAdapter(ArrayList<NewsListBean> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void bindNews(NewsViewHolder holder, int position) {
        NewsListBean bean = items.get(position);
        holder.bind(bean);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindNews((NewsViewHolder) holder, position);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_newsdata_layout, parent, false);
        return new NewsViewHolder(itemLayoutView, context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(NewsClickListener listener) {

    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView content;
        public ImageView picture;
        public ImageView sourceIcon;
        public TextView source;
        public TextView position;
        public View divider;

        public NewsViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            title = itemView.findViewById(R.id.new_title);
            content = itemView.findViewById(R.id.new_content);
            picture = itemView.findViewById(R.id.new_pic);
            sourceIcon = itemView.findViewById(R.id.new_icon);
            source = itemView.findViewById(R.id.news_source);
            position = itemView.findViewById(R.id.tv_news_pos);
            divider = itemView.findViewById(R.id.view_news_divider);
        }

        /**
         * Sends the analytics click first, then starts the web view with the bean's URL, an empty
         * title and isdelback set to true, using the context the adapter was built with.
         */
        private void openDetail(NewsListBean bean, View v) {
            Map<String, String> map = new HashMap<>();
            map.put("ct", "news_referpage_click");
            map.put("pdt", "news");
            Analytics.getInstance().sendClickWithParams("detail", map);
            Intent intent = new Intent(context, CWebviewActivity.class);
            intent.putExtra("url", bean.getUrl());
            intent.putExtra("title", "");
            intent.putExtra("isdelback", true);
            context.startActivity(intent);
        }

        public void bind(NewsListBean itemData) {
            if (itemData == null) return;
            title.setText(itemData.getTitle());
            content.setText(itemData.getInfo());
            // Rank is 1-based and zero-padded below 10: adapter position 2 gives index 3 and the
            // text "03", and position 11 gives "12".
            int index = getAdapterPosition() + 1;
            position.setText(index < 10 ? "0" + index : index + "");
            // Only the last row hides its divider, and INVISIBLE keeps its space; the else branch
            // is needed because a holder is reused for other positions.
            if (getAdapterPosition() == items.size() - 1) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
            // With no image path the picture is GONE, so the text takes its width. Otherwise the
            // image is center-cropped, then rounded with 8dp corners, showing shape_news_bg while
            // it loads and ic_news_default if it fails.
            if (!StringUtils.isEmptyOrNull(itemData.getOri_image_path())) {
                picture.setVisibility(View.VISIBLE);
                Glide.with(context).load(itemData.getOri_image_path())
                        .apply(RequestOptions.bitmapTransform(
                                new MultiTransformation<>(
                                        new CenterCrop(),
                                        new RoundedCorners(ScreenUtils.dpToPx(context, 8))
                                )))
                        .placeholder(R.drawable.shape_news_bg)
                        .error(R.drawable.ic_news_default)
                        .into(picture);
            } else {
                picture.setVisibility(View.GONE);
            }
            // The source icon is loaded on every bind, cropped and rounded with 7dp corners, with
            // no placeholder or error image.
            Glide.with(context).load(itemData.getMedia_icon_link())
                    .transform(
                            new CenterCrop(), new RoundedCorners(ScreenUtils.dpToPx(context, 7)))
                    .into(sourceIcon);
            source.setText(itemData.getMedia());
            // Set on each bind so that a reused holder opens the item it now shows, not an earlier
            // one.
            itemView.setOnClickListener(v -> openDetail(itemData, v));
        }
    }

    public interface NewsClickListener {
    }
}
