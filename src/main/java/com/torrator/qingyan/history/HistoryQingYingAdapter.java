/*
 * Adapts a list of QingyingHistroyData to three row kinds by each entry's type field: an
 * end-of-list row, a loading row, and a video row for any other type. The list is held by
 * reference and swapped by setHistoryDataList, so callers notify after changing it. Video rows get
 * the delete-mode flag, this adapter, the activity, the dialog flag and the click callback, and
 * VideoViewHolder handles their buttons; loading rows are started on each bind. The has-more flag
 * is only stored and returned here.
 */
package com.torrator.qingyan.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.video.qingying.QingyingItem;
import com.torrator.qingyan.history.viewholder.LoadingViewHolder;
import com.torrator.qingyan.history.viewholder.NomoreViewHolder;
import com.torrator.qingyan.history.viewholder.VideoViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The video (Qingying) history list of HistoryQingYingDialogFragment, filled by
 * HistoryQingyingDataUtil. Rows are QingyingHistroyData by type: 1 the end of the list, 2 the
 * loading row of the next page, 3 a video (VideoViewHolder). In delete mode the rows show their
 * delete buttons.
 */
public class HistoryQingYingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int ITEM_TYPE_NOMORE = 1;
    public static final int ITEM_TYPE_LOADING = 2;
    public static final int ITEM_TYPE_VIDEO = 3;

    private List<QingyingHistroyData> mHistoryDataList = new ArrayList<>();
    private boolean mShowDeleteBtn = false;
    /**
     * Passed to each video row as it is bound.
     */
    private final boolean isDialogHistory;
    private final onItemClick itemClick;
    private final Activity activity;
    /**
     * Only stored and read through its getter and setter here.
     */
    private boolean isHashMore;

    public HistoryQingYingAdapter(RecyclerView parent, Activity activity, boolean isDialogHistory, onItemClick itemClick) {
        this.activity = activity;
        this.isDialogHistory = isDialogHistory;
        this.itemClick = itemClick;
    }

    /** The live list; changes to it need a notify call to appear. */
    public List<QingyingHistroyData> getHistoryDataList() {
        return mHistoryDataList;
    }

    public void setHistoryDataList(List<QingyingHistroyData> historyDataList) {
        // Swaps the reference without any notify; the caller must notify for the new rows to show.
        mHistoryDataList = historyDataList;
    }

    public boolean getIsHashMore() {
        return isHashMore;
    }

    public void setIsHashMore(boolean hashMore) {
        isHashMore = hashMore;
    }

    /**
     * Rebinds every visible row so each video row shows or hides its delete button.
     */
    public void setShowDeleteBtn(boolean show) {
        mShowDeleteBtn = show;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mHistoryDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type besides 1 and 2, for example 0 or 5, is shown as a video row.
        int type = mHistoryDataList.get(position).type;
        if (type == ITEM_TYPE_NOMORE || type == ITEM_TYPE_LOADING) {
            return type;
        }
        return ITEM_TYPE_VIDEO;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == ITEM_TYPE_LOADING) {
            return new LoadingViewHolder(inflater.inflate(R.layout.item_loading, parent, false));
        } else if (viewType == ITEM_TYPE_NOMORE) {
            return new NomoreViewHolder(inflater.inflate(R.layout.item_nomore, parent, false));
        }
        return new VideoViewHolder(inflater.inflate(R.layout.item_qingying_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The end-of-list row gets nothing bound; the loading row's start runs again on every
        // bind.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bindData(mHistoryDataList.get(position), mShowDeleteBtn, this,
                    activity, isDialogHistory, itemClick);
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).start();
        }
    }

    /** What a video row reports: a tap, its download and share buttons, and a delete done on the server. */
    public interface onItemClick {
        void onClickItem(QingyingItem item);

        void onDownload(QingyingItem item);

        void onShare(QingyingItem item);

        void onDeleted(QingyingItem item);
    }
}
