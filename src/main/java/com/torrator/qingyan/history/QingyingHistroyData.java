/*
 * One row of the history list: a video entry, a loading row or an end row, told apart by type.
 */
package com.torrator.qingyan.history;

import com.torrator.qingyan.bean.video.qingying.QingyingItem;

import java.util.Objects;

public class QingyingHistroyData {

    /**
     * View type of the row; the util compares it against the adapter's ITEM_TYPE constants.
     */
    public int type;


    /**
     * Null on loading and end rows, which the util builds without an item.
     */
    public QingyingItem qingyingItem;


    public boolean hasMore;

    /**
     * Key the diff callback uses to match rows; for video rows it is the item's id.
     */
    public String id;


    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQingyingItem(QingyingItem qingyingItem) {
        this.qingyingItem = qingyingItem;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * equals and hashCode use the same four fields, so rows that differ only in hasMore are
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QingyingHistroyData that = (QingyingHistroyData) o;
        boolean b = type == that.type &&
                hasMore == that.hasMore &&
                Objects.equals(qingyingItem, that.qingyingItem) &&
                Objects.equals(id, that.id)
                ;
        return b;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, qingyingItem, hasMore, id);
    }

}
