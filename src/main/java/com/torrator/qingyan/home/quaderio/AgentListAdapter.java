/*
 * Shows a list of Assistant records in a RecyclerView, with an AsyncListDiffer holding the list
 * that is currently displayed. Callers pass a new list to updateList, which copies it and submits
 * it. The differ then works out row changes against the previous list, matching items by assistant
 * id and comparing them by equality. Each AgentViewHolder reads its Assistant from the differ's
 * current list, both when binding and when clicked, so every position lookup goes through that one
 * list. A click is reported to the single registered OnItemClickListener with the Assistant at
 * that position.
 */
package com.torrator.qingyan.home.quaderio;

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

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;

import java.util.ArrayList;
import java.util.List;

import app.util3.CollectionUtils;

import app.logging.Logger;

public class AgentListAdapter extends RecyclerView.Adapter<AgentListAdapter.BaseAgentViewHolder> {

    /**
     * Owns the displayed list. Diffs are computed off the main thread and their results are
     * dispatched to this adapter, so positions index into getCurrentList, not into the list passed
     * to updateList.
     */
    public final AsyncListDiffer<Assistant> differ = new AsyncListDiffer<>(this,
            new AssistantDiffCallback());
    /**
     * Only one listener is held, and setting another replaces it; while it is null, row clicks do
     * nothing.
     */
    public AgentListAdapter.OnItemClickListener listener;

    @NonNull
    @Override
    public BaseAgentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_agent_layout,
                parent, false);
        // Every view type, including the layout id returned by getItemViewType, falls to default
        // and gets an AgentViewHolder.
        switch (viewType) {
            default:
                return new AgentViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_agent_layout;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseAgentViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(BaseAgentViewHolder holder, int position) {
        List<Assistant> chatHistories = differ.getCurrentList();
        Assistant assistant = chatHistories.get(position);
        // The cast holds because onCreateViewHolder only ever creates AgentViewHolder instances.
        AgentViewHolder agentViewHolder = (AgentViewHolder) holder;
        agentViewHolder.bindAssistant(assistant);
    }

    public void setOnItemClickListener(AgentListAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void updateList(List<Assistant> assistants) {
        // A null list is treated as empty, so submitting it clears all rows instead of throwing.
        if (assistants == null) {
            assistants = new ArrayList<>();
        }
        // A fresh ArrayList is submitted on each call. AsyncListDiffer ignores a submit of the
        // list instance it already holds, so the copy makes a repeated call with the same caller
        // list still trigger a diff.
        List<Assistant> mergeDatas = buildMergedList(assistants);
        differ.submitList(mergeDatas);
    }

    /**
     * Returns a new list holding the records in the same order; when CollectionUtils reports the
     * input empty, the result is an empty list.
     */
    public final List<Assistant> buildMergedList(List<Assistant> records) {
        List<Assistant> mergedList = new ArrayList<>();
        if (!CollectionUtils.isCollectionEmpty(records)) {
            mergedList.addAll(records);
        }
        return mergedList;
    }

    public class AgentViewHolder extends BaseAgentViewHolder {
        public ImageView logoView;
        public TextView nameView;
        public TextView descView;
        public ImageView typeView;

        public AgentViewHolder(@NonNull View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.iv_agent_logo);
            nameView = itemView.findViewById(R.id.tv_agent_name);
            descView = itemView.findViewById(R.id.tv_agent_desc);
            typeView = itemView.findViewById(R.id.iv_agent_type);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    // The position is read at click time rather than captured at bind time, since
                    // diffs can shift rows after binding.
                    int position = getAdapterPosition();
                    // 处理位置信息发生更新的情况
                    if (position == RecyclerView.NO_POSITION) {
                        Logger.error("AgentListAdapter " + " failed to onClick, position is illegal. position:" + position);
                        return;
                    }
                    // The differ may have swapped in a shorter list since layout, so the index is
                    // checked against the current size before get.
                    if (position >= differ.getCurrentList().size()) {
                        Logger.error("AgentListAdapter " + " failed to onClick, position is illegal. position:" + position);
                        return;
                    }
                    Assistant assistant = differ.getCurrentList().get(position);
                    listener.onItemClick(assistant);
                }
            });
        }

        public void bindAssistant(Assistant assistant) {
            if (assistant == null) {
                return;
            }
            String logo = assistant.getAvatar();
            // Glide shows the placeholder while the avatar loads and the error drawable if loading
            // fails.
            Glide.with(itemView.getContext())
                    .load(logo)
                    .placeholder(R.drawable.shape_news_bg) // 默认图片
                    .error(R.drawable.ic_news_default)     // 错误时的图片
                    .into(logoView);
            String name = assistant.getName();
            nameView.setText(name);
            String desc = assistant.getDescription();
            // With no description, the name gets the wider 263dp limit. With a description, the
            // name is capped at 154dp to leave room for the shown description text.
            if (TextUtils.isEmpty(desc)) {
                descView.setVisibility(View.GONE);
                nameView.setMaxWidth(ScreenUtils.dpToPx(itemView.getContext(), 263));
            } else {
                nameView.setMaxWidth(ScreenUtils.dpToPx(itemView.getContext(), 154));
                descView.setVisibility(View.VISIBLE);
                descView.setText(desc);
            }

            String type = assistant.getView_type();
            // Only the values self, public and recent set an icon; any other type, including null,
            // leaves the image view as it was.
            if (TextUtils.equals(type, "self")) {
                typeView.setImageResource(R.drawable.icon_agent_own);
            } else if (TextUtils.equals(type, "public")) {
                typeView.setImageResource(R.drawable.icon_agent_public);
            } else if (TextUtils.equals(type, "recent")) {
                typeView.setImageResource(R.drawable.icon_agent_recent);
            }
        }
    }


    /**
     * Identity is the assistant id, compared with TextUtils.equals, so two null ids count as the
     * same item. Contents are compared with Assistant.equals only for items already matched by id.
     */
    public static class AssistantDiffCallback extends DiffUtil.ItemCallback<Assistant> {

        @Override
        public boolean areItemsTheSame(@NonNull Assistant oldItem, @NonNull Assistant newItem) {
            return hasSameId(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Assistant oldItem, @NonNull Assistant newItem) {
            return isSameItem(oldItem, newItem);
        }

        public boolean isSameItem(Assistant oldItem, Assistant newItem) {
            return oldItem.equals(newItem);
        }

        public boolean hasSameId(Assistant oldItem, Assistant newItem) {
            return android.text.TextUtils.equals(oldItem.getAssistant_id(), newItem.getAssistant_id());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Assistant assistant);
    }

    /**
     * Common holder type used as the adapter's generic parameter; it adds nothing to
     * RecyclerView.ViewHolder.
     */
    public abstract class BaseAgentViewHolder extends RecyclerView.ViewHolder {


        public BaseAgentViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
