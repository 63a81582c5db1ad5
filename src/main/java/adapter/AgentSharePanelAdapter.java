/*
 * Shows a list of share-panel configs, each as an icon and a title, and reports which one the user
 * taps. A caller passes a new list to updateList. The AsyncListDiffer compares it with the current
 * list off the main thread and sends the changes to this adapter. Every count, bind and click then
 * reads the differ's current list. The listener set through setOnItemClickListener is read when a
 * tap happens, so it can be set or replaced after the items are shown.
 */
package adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.share.AgentSharePanelConfig;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

/**
 * 智能体分享面板配置适配器
 */
public class AgentSharePanelAdapter extends RecyclerView.Adapter<AgentSharePanelAdapter.PanelViewHolder> {
    /**
     * Owns the displayed list; items must be read through getCurrentList, which switches to a
     * submitted list only once its diff has been applied.
     */
    public AsyncListDiffer<AgentSharePanelConfig> differ = new AsyncListDiffer<>(this, new ConfigDiffCallback());

    public OnItemClickListener listener;

    public interface OnItemClickListener {
        void onConfigClick(AgentSharePanelConfig config);
    }

    public static class ConfigDiffCallback extends DiffUtil.ItemCallback<AgentSharePanelConfig> {
        @Override
        public boolean areItemsTheSame(@NonNull AgentSharePanelConfig oldItem, @NonNull AgentSharePanelConfig newItem) {
            // Any two non-null configs count as the same item, so positions are paired in order
            // and a different key at a position is applied as an in-place content change rather
            // than as a move.
            return oldItem instanceof AgentSharePanelConfig && newItem instanceof AgentSharePanelConfig;
        }

        @Override
        public boolean areContentsTheSame(@NonNull AgentSharePanelConfig oldItem, @NonNull AgentSharePanelConfig newItem) {
            if (oldItem instanceof AgentSharePanelConfig && newItem instanceof AgentSharePanelConfig) {
                // Only the key is compared, so a config whose title or icon changes while its key
                // stays equal is not rebound.
                return TextUtils.equals(oldItem.getKey(), newItem.getKey());
            }
            return true;
        }
    }

    public void updateList(List<AgentSharePanelConfig> newList) {
        List<AgentSharePanelConfig> commitList = newList;
        // A null list is committed as an empty one, which clears the panel.
        if (commitList == null) {
            commitList = new ArrayList<>();
        }
        differ.submitList(commitList);
    }

    @NonNull
    @Override
    public PanelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_agent_share_panel_layout, parent, false);
        return new PanelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PanelViewHolder holder, int position) {
        holder.bind(differ.getCurrentList().get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, so its id serves as the single view type.
        return R.layout.item_agent_share_panel_layout;
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public class PanelViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public PanelViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_agent_share_icon);
            name = itemView.findViewById(R.id.tv_agent_share_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener == null) {
                        return;
                    }
                    // The position is read at tap time because the list may have been replaced
                    // since this row was bound; a stale or out-of-range position is logged and the
                    // tap is dropped.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        Logger.w("AgentSharePanelAdapter " + " failed to onClick, position is illegal. position:" + pos);
                        return;
                    }
                    if (pos >= differ.getCurrentList().size()) {
                        Logger.w("AgentSharePanelAdapter " + " failed to onClick, position is illegal. position:" + pos);
                        return;
                    }
                    AgentSharePanelConfig config = differ.getCurrentList().get(pos);
                    listener.onConfigClick(config);
                }
            });
        }

        public void bind(AgentSharePanelConfig config) {
            // A null entry leaves whatever the recycled view last showed.
            if (config == null) {
                return;
            }
            icon.setImageResource(config.getIcon());
            name.setText(config.getTitle());
        }
    }
}
