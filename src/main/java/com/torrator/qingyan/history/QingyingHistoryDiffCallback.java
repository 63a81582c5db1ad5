/*
 * A DiffUtil callback comparing two lists of history rows: rows match by id, and matched rows
 * count as unchanged only when they are fully equal.
 */
package com.torrator.qingyan.history;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class QingyingHistoryDiffCallback extends DiffUtil.Callback {

    private final List<QingyingHistroyData> oldList;
    private final List<QingyingHistroyData> newList;

    public QingyingHistoryDiffCallback(List<QingyingHistroyData> oldList, List<QingyingHistroyData> newList) {
        this.oldList = oldList;
        this.newList = newList;

    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Requires equals to hold and the qingyingItem values to be equal; a null item on both
        // sides counts as equal.
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition))
                && (oldList.get(oldItemPosition).qingyingItem == null ? newList.get(newItemPosition).qingyingItem == null : oldList.get(oldItemPosition).qingyingItem.equals(newList.get(newItemPosition).qingyingItem))
                ;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Rows with a null element or a null id never match, so areContentsTheSame is only reached
        // for non-null rows. Marker rows match each other across lists through their fixed ids.
        return oldList.get(oldItemPosition) != null && newList.get(newItemPosition) != null &&
                oldList.get(oldItemPosition).id != null && newList.get(newItemPosition).id != null &&
                oldList.get(oldItemPosition).id.equals(newList.get(newItemPosition).id);
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }
}
