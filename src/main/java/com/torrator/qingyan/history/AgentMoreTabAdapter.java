/*
 * Shows agent rows and agent-more conversation rows from a caller-supplied HistroyData list, with
 * each item's type field choosing its view type. onCreateViewHolder builds an AgentViewHolder for
 * ITEM_TYPE_AGENT and an AgentMoreViewHolder for every other value. Both holders are bound with
 * the listener from setOnItemClickListener and with false as their fourth argument. updateTitle
 * renames one matching item in place and refreshes only that row.
 */
package com.torrator.qingyan.history;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.history.viewholder.AgentMoreViewHolder;
import com.torrator.qingyan.history.viewholder.AgentViewHolder;

import java.util.List;

public class AgentMoreTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list object itself, not a copy, so item count and view types always come from
     * its current contents.
     */
    private final List<HistroyData> mDataList;
    private final Activity mActivity;
    /**
     * Null until setOnItemClickListener runs; holders bound before then receive null.
     */
    private HistoryAdapter.onItemClick mItemClick;

    public AgentMoreTabAdapter(Activity activity, List<HistroyData> dataList) {
        mActivity = activity;
        mDataList = dataList;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position falls back to ITEM_TYPE_AGENT_MORE, which onCreateViewHolder
        // turns into the more-conversation layout.
        if (position >= 0 && position < mDataList.size()) {
            return mDataList.get(position).type;
        }
        return HistoryAdapter.ITEM_TYPE_AGENT_MORE;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < 0 || position >= mDataList.size()) {
            return;
        }
        HistroyData data = mDataList.get(position);
        if (holder instanceof AgentViewHolder) {
            ((AgentViewHolder) holder).bindData(data, mActivity, mItemClick, false);
        } else if (holder instanceof AgentMoreViewHolder) {
            ((AgentMoreViewHolder) holder).bindData(data, mActivity, mItemClick, false, null);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every other view type, including 7 and any unknown value, goes to AgentMoreViewHolder
        // below.
        if (viewType == HistoryAdapter.ITEM_TYPE_AGENT) {
            return new AgentViewHolder(inflater.inflate(R.layout.item_recent_agent, parent, false));
        }
        return new AgentMoreViewHolder(inflater.inflate(R.layout.item_agent_more_conversation, parent, false));
    }

    public void setOnItemClickListener(HistoryAdapter.onItemClick itemClick) {
        mItemClick = itemClick;
    }

    /**
     * An empty or null id changes nothing.
     */
    public void updateTitle(String title, String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // The first pass matches the conversation id, and only the first match is renamed.
        for (int i = 0; i < mDataList.size(); i++) {
            HistroyData item = mDataList.get(i);
            if (item.data != null && TextUtils.equals(item.data.id, id)) {
                item.data.title = title;
                notifyItemChanged(i);
                return;
            }
        }
        // This pass runs only when no conversation id matched: the id is compared with agent_id on
        // main-type entries. For example, if id "a1" equals no item's id but two main entries have
        // agent_id "a1", only the earlier one is renamed.
        for (int i = 0; i < mDataList.size(); i++) {
            HistroyData item = mDataList.get(i);
            if (item.data != null && TextUtils.equals(item.data.agent_id, id)
                    && isMainType(item.data)) {
                item.data.title = title;
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * A missing meta_data or an empty type counts as main, so entries without type information can
     * still be renamed through their agent_id.
     */
    private static boolean isMainType(com.torrator.qingyan.bean.history.ClawAgentData.ClawData data) {
        if (data == null || data.meta_data == null || TextUtils.isEmpty(data.meta_data.type)) {
            return true;
        }
        return "main".equals(data.meta_data.type);
    }
}
