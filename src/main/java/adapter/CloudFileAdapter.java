/*
 * Shows a paged list of cloud files in which each entry's itemType picks the row kind: 2 a loading
 * row, 1 a "no more" footer, and anything else a file row. File rows show name, type, upload date,
 * formatted size and a thumbnail, plus a check mark on the one selected row. Tapping a valid file
 * row marks it selected, redraws the list and hands the file to the listener. Rows flagged invalid
 * are greyed and disabled. onCreateViewHolder picks the layout from the same numbers that
 * getItemViewType returns.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.history.viewholder.LoadingViewHolder;
import com.torrator.qingyan.history.viewholder.NomoreViewHolder;

import java.util.ArrayList;

import app.util3.AppContext;

import format.FormatUtils;

public class CloudFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<CloudKnowledgeData.FilesBean> items = new ArrayList<>();

    /**
     * Holds an adapter position that bind compares with the row position; -1 means nothing is
     * checked.
     */
    public int selectedPosition = -1; // 记录当前选中的位置
    /**
     * Used to convert the 8dp thumbnail corner radius to pixels.
     */
    public Context context;

    /**
     * Returns the live list rather than a copy, so a caller that changes it must notify the
     * adapter itself.
     */
    public ArrayList<CloudKnowledgeData.FilesBean> getItems() {
        return items;
    }

    public OnFileClickListener listener ;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 3 and any unknown value both map to the file row, so only 1 and 2 get their own
        // layouts.
        if (items.get(position).getItemType()==2){
            return 2;
        }else if (items.get(position).getItemType()==1){
            return 1;
        }else if (items.get(position).getItemType()==3){
            return 3;
        }
        return 3;
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer rows have nothing to bind, and loading rows call start() again on every bind.
        if (holder instanceof CloudFileViewHolder) {
            CloudKnowledgeData.FilesBean item = items.get(position);
            ((CloudFileViewHolder) holder).bind(item, position);
        }else if (holder instanceof NomoreViewHolder){
        }else if (holder instanceof LoadingViewHolder){
            ((LoadingViewHolder) holder).start();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case  2:
                return new LoadingViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_loading, parent, false));
            case  1:
                return new NomoreViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_nomore, parent, false));
            case  3:
                return new CloudFileViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_clouddata_layout, parent, false));
        }
        // Not reached for the values getItemViewType produces, because it returns only 1, 2 or 3.
        return null;

    }

    /**
     * Declared as an inner class so it reads the adapter's selectedPosition, context and listener
     * directly.
     */
    public class CloudFileViewHolder  extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView format;
        public TextView size;
        public TextView time;
        public ImageView checkIcon;
        public TextView name;
        public TextView uploadFailed;

        public View root;
        public CloudFileViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_cloud_icon);
            format = itemView.findViewById(R.id.tv_cloud_format);
            size = itemView.findViewById(R.id.tv_cloud_size);
            time = itemView.findViewById(R.id.tv_cloud_time);
            checkIcon = itemView.findViewById(R.id.iv_cloud_check);
            name = itemView.findViewById(R.id.tv_cloud_name);
            uploadFailed = itemView.findViewById(R.id.tv_upload_unpass);
            root = itemView;
        }
        public void bind(CloudKnowledgeData.FilesBean data, int position) {
            if (data == null) return;
            name.setText(data.getName());
            format.setText(data.getType());
            time.setText(data.getUpload_date());
            size.setText(FormatUtils.formatSize(data.getSize()));
            // For the image types jpeg, jpg, png and webp the file itself becomes the thumbnail;
            // any other type loads its icon. For example, type "pdf" loads getIcon().
            Glide.with(AppContext.getInstance().getContext())
                    .load(("jpeg".equals(data.getType())||"jpg".equals(data.getType())||"png".equals(data.getType())||"webp".equals(data.getType()))?data.getUrl():data.getIcon())
                    .transform(new CenterCrop(), new RoundedCorners(ScreenUtils.dp2px(context, 8)))
                    .placeholder(R.drawable.shape_news_bg)
                    .error(R.drawable.ic_news_default)
                    .into(icon);
            if(selectedPosition==position){
                checkIcon.setImageResource(R.drawable.icon_cloud_check);
            }else{
                checkIcon.setImageResource(R.drawable.icon_cloud_uncheck);
            }
            // is_invalid equal to 1 marks an unusable entry: the failure label shows, the row is
            // disabled and the check mark is faded. A disabled root does not respond to taps, so
            // such rows cannot be selected.
            if(data.getIs_invalid()==1){
                uploadFailed.setVisibility(View.VISIBLE);
                root.setEnabled(false);
                checkIcon.setAlpha(0.3f);
            }else{
                root.setEnabled(true);
                checkIcon.setAlpha(1.0f);
                uploadFailed.setVisibility(View.GONE);
                // The bind-time position captured here is what becomes selectedPosition when the
                // row is tapped.
                root.setOnClickListener(v -> onItemClick(position, data,v));

            }
        }

        /**
         * When no listener is set the tap changes nothing, not even the selection. A full refresh
         * is used because the previous index is overwritten before the old check mark can be
         * cleared.
         */
        private void onItemClick(int position, CloudKnowledgeData.FilesBean dataBean,View view) {
            if (listener != null) {
                selectedPosition = position; // 更新选中的位置
                notifyDataSetChanged(); // 通知数据集变化
                listener.onFileClick(dataBean);
            }
        }
    }

    public interface OnFileClickListener {
        void onFileClick(CloudKnowledgeData.FilesBean dataBean);
    }


    public CloudFileAdapter(Context context ) {
        this.context = context;
    }

    public void setOnItemClickListener(OnFileClickListener listener) {
        this.listener = listener;
    }
}
