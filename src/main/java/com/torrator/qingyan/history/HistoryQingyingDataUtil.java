/*
 * Loads paged video history from HistoryRecordDataSource into a HistoryQingYingAdapter and deletes
 * single entries from it. Each load builds a full row list (video rows, a loading row while a next
 * page is pending, an end row once the server reports no more) and passes it to dispatchListDiff.
 * That method swaps the list into the adapter, dispatches a DiffUtil result and posts an EventBus
 * event if the list is empty. The page number is one static counter shared by all callers.
 * Deletion removes rows in place with notifyItemRemoved instead of diffing.
 */
package com.torrator.qingyan.history;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.DiffUtil;

import org.greenrobot.eventbus.EventBus;

import com.torrator.qingyan.bean.video.qingying.QingyingItem;
import com.torrator.qingyan.bean.video.qingying.QingyingListData;
import com.torrator.qingyan.login.OnCallBack;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource;

import java.util.ArrayList;
import java.util.List;

import app.util3.CollectionUtils;
import app.util3.AppContext;
import app.util3.ToastUtils;

import app.dialog.LoadingDialogManager;

public class HistoryQingyingDataUtil {

    public static final String TAG = "HistoryQingyingDataUtil ";
    /**
     * Number of items requested per page, for the first page and for every later page.
     */
    public static final int pageSize = 20;

    /**
     * Page last requested, shared by every adapter. Trace: loadFirstPage sets 1, loadNextPage
     * makes it 2 before its request, a null or empty reply returns it to 1 via dropLoadingRow, and
     * a failed request leaves it at 2.
     */
    private static int mCurrentPage = 1;

    public static void updateEmptyView(HistoryQingYingAdapter adapter, boolean isDailogHistroy) {
        postEmptyViewEvent(adapter, isDailogHistroy);
    }

    public static int countTypedItems(int type, List<QingyingHistroyData> list) {
        return countItemsByType(type, list);
    }

    public static void applyListDiff(List<QingyingHistroyData> finallyHistoryList, List<QingyingHistroyData> data, HistoryQingYingAdapter adapter, boolean isDailogHistroy) {
        dispatchListDiff(finallyHistoryList, data, adapter, isDailogHistroy);
    }

    /**
     * Posts a HistoryEvent carrying the dialog flag only when the adapter's list is null or empty;
     * a null adapter or a non-empty list posts nothing.
     */
    public static void postEmptyViewEvent(HistoryQingYingAdapter adapter,
                                          boolean isDailogHistroy) {
        if (adapter != null && CollectionUtils.isEmpty(adapter.getHistoryDataList())) {
            EventBus.getDefault().post(new HistoryEvent("history_empty_view", isDailogHistroy));
        }
    }

    /**
     * A null item or empty id returns before any request is made. Both callbacks dismiss the
     * loading dialog opened by the caller. Failure only shows a toast, while success removes the
     * row at the position captured at confirm time.
     */
    public static void deleteVideoHistory(QingyingItem qingyingItem, int position, HistoryQingYingAdapter historyAdapter, boolean isDailogHistroy, HistoryQingYingAdapter.onItemClick itemClick) {
        if (qingyingItem == null) {
            return;
        }
        String ssid = qingyingItem.getId();
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        HistoryRecordDataSource.INSTANCE.delVideoHistoryListData(ssid, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int errorCode, String errorInfo) {
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.show(AppContext.getInstance().getContext(), "删除失败");
            }

            @Override
            public void success(Object data) {
                Log.d(TAG, "success: " + data);
                LoadingDialogManager.getInstance().dismiss();
                // In dialog history mode onDeleted is called before the adapter list changes; in
                // the other mode no item callback fires.
                if (isDailogHistroy) {
                    if (itemClick != null) {
                        itemClick.onDeleted(qingyingItem);
                    }
                }

                if (historyAdapter != null && !CollectionUtils.isEmpty(historyAdapter.getHistoryDataList())) {
                    // An out-of-range position skips the removal but still runs the end-row check
                    // and the empty-view event below.
                    if (position >= 0
                            && position < historyAdapter.getHistoryDataList().size()) {
                        historyAdapter.getHistoryDataList().remove(position);
                        historyAdapter.notifyItemRemoved(position);
                    }

                    //删除最后那个
                    int count = HistoryQingyingDataUtil.countTypedItems(
                            1,
                            historyAdapter.getHistoryDataList());
                    // The loaders always append the type-1 end marker last. So when the type-1 row
                    // is the only row left, the last index is dropped as that marker.
                    if (count > 0 && historyAdapter.getHistoryDataList().size() == 1) {
                        int lastPosition = historyAdapter.getHistoryDataList().size() - 1;
                        historyAdapter.getHistoryDataList().remove(lastPosition);
                        historyAdapter.notifyItemRemoved(lastPosition);
                    }

                    // Posts the empty-view event if the removals above left the list empty.
                    HistoryQingyingDataUtil.updateEmptyView(historyAdapter, isDailogHistroy);

                }
            }
        });
    }

    /**
     * Resets paging and replaces the adapter's rows with page 1. A null or empty reply reports
     * success and leaves the current rows shown. onCallBack must be non-null, and historyAdapter
     * must be non-null as well when items arrive.
     */
    public static void loadFirstPage(HistoryQingYingAdapter historyAdapter, OnCallBack onCallBack) {
        mCurrentPage = 1;
        HistoryRecordDataSource.INSTANCE.getAllVideoHistoryList(mCurrentPage, pageSize, new AMRetrofitCallback<QingyingListData>() {
            @Override
            public void failed(int errorCode, String errorInfo) {
                onCallBack.onFailed();
                LoadingDialogManager.getInstance().dismiss();
            }

            @Override
            public void success(QingyingListData data) {
                LoadingDialogManager.getInstance().dismiss();
                if (data == null) {
                    onCallBack.onSuccess();
                    return;
                }
                if (CollectionUtils.isEmpty(data.getList())) {
                    onCallBack.onSuccess();
                    return;
                }
                ArrayList<QingyingHistroyData> historyList = new ArrayList<>();
                for (QingyingItem qingyingItem : data.getList()) {
                    if (qingyingItem == null) {
                        continue;
                    }
                    QingyingHistroyData history = new QingyingHistroyData();
                    // 3: 历史条目
                    history.setType(HistoryQingYingAdapter.ITEM_TYPE_VIDEO);
                    history.setId(qingyingItem.getId());
                    history.setQingyingItem(qingyingItem);
                    historyList.add(history);
                }
                // When more pages exist, the list ends on the last video row, so loadNextPage can
                // append its loading row there.
                if (!data.getHas_more()) {
                    QingyingHistroyData last = new QingyingHistroyData();
                    // 1: 底部结束项
                    last.setType(HistoryQingYingAdapter.ITEM_TYPE_NOMORE);
                    last.setId("1");
                    historyList.add(last);
                }
                historyAdapter.setIsHashMore(data.getHas_more());
                // Replaces every row, including rows from later pages loaded before; the diff
                // keeps rows whose id and contents are unchanged. The dialog flag passed here is
                // always true.
                HistoryQingyingDataUtil.applyListDiff(historyList, historyAdapter.getHistoryDataList(), historyAdapter, true);
                onCallBack.onSuccess();
            }
        });
    }

    /**
     * A null or empty list gives 0, and each element must be non-null. Example: types 3, 3, 1
     * counted for type 1 give 1.
     */
    public static int countItemsByType(int type, List<QingyingHistroyData> list) {
        int count = 0;
        if (CollectionUtils.isEmpty(list)) {
            return 0;
        }
        for (QingyingHistroyData d : list) {
            if (d.type == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * A null adapter returns before the counter moves. The counter is advanced before the request,
     * so the page sent is one past the last loaded page.
     */
    public static void loadNextPage(HistoryQingYingAdapter historyAdapter, OnCallBack onCallBack) {
        if (historyAdapter == null) {
            return;
        }
        mCurrentPage++;
        //添加加载中的占位数据（类型 2）
        QingyingHistroyData tempLoading = new QingyingHistroyData();
        tempLoading.setType(HistoryQingYingAdapter.ITEM_TYPE_LOADING);
        tempLoading.setId("2");
        // The loading row goes straight into the adapter's list, so the copies made in the
        // callbacks see it as their last element.
        historyAdapter.getHistoryDataList().add(historyAdapter.getItemCount(), tempLoading);
        // The insert notification is posted to the calling thread's looper and runs after this
        // method returns; Handler() needs that thread to have a looper.
        new Handler().post(()->notifyLastItemInserted(historyAdapter));
        HistoryRecordDataSource.INSTANCE.getAllVideoHistoryList(mCurrentPage, pageSize, new AMRetrofitCallback<QingyingListData>() {
            @Override
            public void success(QingyingListData data) {
                onCallBack.onSuccess();
                // A null or empty page rolls the counter back and removes only the loading row. No
                // end row is added, and the adapter's hasMore flag is left as it was.
                if (data == null) {
                    dropLoadingRow(historyAdapter);
                    return;
                }
                if (CollectionUtils.isEmpty(data.getList())) {
                    dropLoadingRow(historyAdapter);
                    return;
                }
                List<QingyingItem> qingyingItems = data.getList();

                historyAdapter.setIsHashMore(data.getHas_more());

                ArrayList<QingyingHistroyData> tempHistoryList = new ArrayList<>();

                for (int i = 0; i < qingyingItems.size(); i++) {
                    QingyingItem qingyingItem = qingyingItems.get(i);
                    if (qingyingItem == null) {
                        continue;
                    }

                    QingyingHistroyData histroyData = new QingyingHistroyData();
                    histroyData.setType(HistoryQingYingAdapter.ITEM_TYPE_VIDEO);
                    histroyData.setQingyingItem(qingyingItem);
                    histroyData.setId(qingyingItem.getId());
                    // Only next-page rows record hasMore; first-page rows keep the default false.
                    histroyData.setHasMore(data.getHas_more());
                    tempHistoryList.add(histroyData);
                }

                ArrayList<QingyingHistroyData> finallyHistoryList = new ArrayList<>(historyAdapter.getHistoryDataList());
                Log.d(TAG, "success: " + finallyHistoryList.size());
                //去掉加载用于的占位数据
                if ((!CollectionUtils.isEmpty(finallyHistoryList))) {
                    // Drops the last row unconditionally, relying on the loading row added above
                    // still being last.
                    finallyHistoryList.remove(finallyHistoryList.size() - 1);
                }

                finallyHistoryList.addAll(tempHistoryList);
                if (!data.getHas_more()) {
                    QingyingHistroyData last = new QingyingHistroyData();
                    last.setType(HistoryQingYingAdapter.ITEM_TYPE_NOMORE);
                    last.setId("1");
                    finallyHistoryList.add(last);
                }

                //执行diff对比
                applyListDiff(finallyHistoryList, historyAdapter.getHistoryDataList(), historyAdapter, true);
            }

            @Override
            public void failed(int errorCode, String errorInfo) {
                // Failure ends paging: the last row, the loading row, is replaced by an end row
                // and hasMore is cleared, while the page counter stays advanced.
                onCallBack.onFailed();
                //去掉加载用于的占位数据
                List<QingyingHistroyData> futureList = new ArrayList<>(historyAdapter.getHistoryDataList());

                if ((!CollectionUtils.isEmpty(futureList))) {
                    futureList.remove(futureList.size() - 1);
                }
                //到最后了就加上类型
                QingyingHistroyData last = new QingyingHistroyData();
                last.setType(HistoryQingYingAdapter.ITEM_TYPE_NOMORE);
                last.setId("1");
                futureList.add(last);
                historyAdapter.setIsHashMore(false);
                applyListDiff(futureList, historyAdapter.getHistoryDataList(), historyAdapter, true);
            }
        });
    }

    /**
     * getItemCount is read when the posted message runs, so the index is the last row at that
     * moment.
     */
    public static void notifyLastItemInserted(HistoryQingYingAdapter adapter) {
        adapter.notifyItemInserted(adapter.getItemCount() - 1);
    }

    /**
     * Undoes loadNextPage's counter step and removes the last row only if it is a loading row,
     * then diffs so the removal reaches the adapter as a notification.
     */
    private static void dropLoadingRow(HistoryQingYingAdapter historyAdapter) {
        mCurrentPage--;
        List<QingyingHistroyData> futureList = new ArrayList<>(historyAdapter.getHistoryDataList());
        if (!CollectionUtils.isEmpty(futureList) && futureList.get(futureList.size() - 1).type == HistoryQingYingAdapter.ITEM_TYPE_LOADING) {
            futureList.remove(futureList.size() - 1);
        }
        applyListDiff(futureList, historyAdapter.getHistoryDataList(), historyAdapter, true);
    }

    /**
     * The diff runs synchronously on the calling thread with move detection on. The new list is
     * set on the adapter before dispatchUpdatesTo, so the notifications it sends are served from
     * the new data. The empty check then runs on the new contents.
     */
    public static void dispatchListDiff(List<QingyingHistroyData> finallyHistoryList,
                                        List<QingyingHistroyData> oldQingyingHistoryList,
                                        HistoryQingYingAdapter qingYingAdapter,
                                        boolean isDaillog) {
        QingyingHistoryDiffCallback diffCallback = new QingyingHistoryDiffCallback(oldQingyingHistoryList, finallyHistoryList);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback, true);
        qingYingAdapter.setHistoryDataList(finallyHistoryList);
        diffResult.dispatchUpdatesTo(qingYingAdapter);
        postEmptyViewEvent(qingYingAdapter, isDaillog);

    }
}
