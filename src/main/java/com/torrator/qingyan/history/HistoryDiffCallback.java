package com.torrator.qingyan.history;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Diff of two history row lists (HistoryDataUtil runs it off the main thread on snapshots). Rows
 * are the same row when their ids match; their contents are the same when HistroyData.equals
 * holds and the checked mark (which equals leaves out) did not change.
 */
public class HistoryDiffCallback extends DiffUtil.Callback {

    private final List<HistroyData> oldList;
    private final List<HistroyData> newList;

    public HistoryDiffCallback(List<HistroyData> oldList, List<HistroyData> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        HistroyData oldItem = oldList.get(oldItemPosition);
        HistroyData newItem = newList.get(newItemPosition);
        return oldItem != null && newItem != null && oldItem.id != null && oldItem.id.equals(newItem.id);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        HistroyData oldItem = oldList.get(oldItemPosition);
        HistroyData newItem = newList.get(newItemPosition);
        return oldItem.equals(newItem) && oldItem.checked == newItem.checked;
    }
}
