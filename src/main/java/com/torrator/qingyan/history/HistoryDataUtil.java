/*
 * Loads pages of conversation history from HistoryRecordDataSource, turns each result into a
 * HistroyData row and updates a HistoryAdapter's list. List changes go through notifyDataChange,
 * which diffs snapshots on one background thread and then swaps the list and dispatches the diff
 * on the main thread. Paging adds a loading row while a request runs and replaces it with the new
 * rows, plus a no-more footer when the server reports no more data. Deletion helpers remove rows,
 * trim the last row in one count case, and post HistoryEvent messages on EventBus, including an
 * empty-view event when no conversation rows remain.
 */
package com.torrator.qingyan.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.recyclerview.widget.DiffUtil;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.BotData;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;
import com.torrator.qingyan.login.OnCallBack;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource;

import app.dialog.LoadingDialogManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import app.util3.CollectionUtils;
import app.util3.ToastUtils;
import app.util3.AppContext;

import app.logging.Logger;

public class HistoryDataUtil {


    /**
     * 加载第一页历史会话
     */
    public static void getHistoryData(HistoryAdapter historyAdapter, String bot, boolean initData, OnCallBack onCallBack, boolean selectAll) {
        // Always requests page 1 with pageSize rows; resolveAssistantId maps "all" or an empty bot
        // to an empty assistant id.
        HistoryRecordDataSource.INSTANCE.getAllHistoryListData(1, pageSize, resolveAssistantId(bot), new AMRetrofitCallback<BotData>() {
            @Override
            public void success(BotData botData) {
                // The loading dialog is dismissed on every success path, including the early
                // returns below.
                LoadingDialogManager.getInstance().dismiss();
                // An empty result dispatches an empty list to the adapter and reports success.
                if (botData == null || CollectionUtils.isCollectionEmpty(botData.getResults())) {
                    dispatchDataChange(new ArrayList<HistroyData>(), historyAdapter.getmHistoryDataList(), historyAdapter, !"all".equals(bot), onCallBack);
                    return;
                }
                List<HistroyData> temp = new ArrayList<>();
                HistroyData sData;
                for (XiaoZhiHistoryData xiaoZhi : botData.getResults()) {
                    if (xiaoZhi != null) {
                        sData = new HistroyData();
                        // With selectAll only true is written, so rows otherwise keep the
                        // HistroyData default.
                        if(selectAll) {
                            sData.checked = true;
                        }
                        sData.setType(HistoryAdapter.ITEM_TYPE_BOOT);
                        sData.setId(xiaoZhi.id);
                        sData.setXiaoZhiHistoryData(xiaoZhi);
                        temp.add(sData);
                    }
                }
                // 没有更多数据时追加底部提示行
                if (!botData.getHas_more() && temp.size() >= 5) {
                    // A footer also needs at least five conversation rows: a last page of 3 rows
                    // with has_more false gets none.
                    HistroyData footData;
                    footData = new HistroyData();
                    footData.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                    footData.setId("1");
                    temp.add(footData);
                }
                // hasMore is stored before the unchanged-first-row check, so it updates even when
                // the list does not.
                historyAdapter.sethasMore(botData.getHas_more());
                // 首条会话及其已读、状态均未变化且非刷新时不更新列表
                if (!CollectionUtils.isCollectionEmpty(temp) && !(temp.get(0) == null) && !CollectionUtils.isCollectionEmpty(historyAdapter.getmHistoryDataList())
                        && historyAdapter.getmHistoryDataList().get(0) != null
                        && TextUtils.equals(temp.get(0).id, historyAdapter.getmHistoryDataList().get(0).id)
                        && !(temp.get(0).xiaoZhiHistoryData == null) && !(historyAdapter.getmHistoryDataList().get(0).xiaoZhiHistoryData == null)
                        && temp.get(0).xiaoZhiHistoryData.subscribeIsRead == historyAdapter.getmHistoryDataList().get(0).xiaoZhiHistoryData.subscribeIsRead
                        && temp.get(0).xiaoZhiHistoryData.status == historyAdapter.getmHistoryDataList().get(0).xiaoZhiHistoryData.status
                        && !initData) {
                    // This return skips dispatchDataChange, so onCallBack is not called and the
                    // empty-view check does not run.
                    return;
                }

                // The dialog-history flag is true for any bot other than "all".
                dispatchDataChange(temp, historyAdapter.getmHistoryDataList(), historyAdapter, !"all".equals(bot), onCallBack);
            }

            @Override
            public void failed(int code, String msg) {
                // The adapter list is left as it was; only the failure callback runs.
                onCallBack.onFailed();
                LoadingDialogManager.getInstance().dismiss();
            }
        });
    }

    /**
     * These four titles are the section headers made by groupByTime and recognised by
     * isTimeSubHeaderTitle.
     */
    public static final String HEADER_TIME_TODAY = "今天";

    public static final String HEADER_TIME_WEEK = "本周";

    public static final String HEADER_TIME_MONTH = "本月";

    public static final String HEADER_TIME_EARLIER = "更早";

    public static final String TAG = "HistoryAdapter ";

    /**
     * Public entry point to notifyDataChange; callers pass the adapter's current list as oldList.
     */
    public static void dispatchDataChange(List newlist, List oldList, HistoryAdapter historyAdapter, boolean isDialogHistory, OnCallBack onCallBack) {
        notifyDataChange(newlist, oldList, historyAdapter, isDialogHistory, onCallBack);
    }

    /**
     * 判断标题是否为时间分段标题：今天、本周、本月、更早.
     */
    public static boolean isTimeSubHeaderTitle(String title) {
        return HEADER_TIME_TODAY.equals(title) || HEADER_TIME_WEEK.equals(title)
                || HEADER_TIME_MONTH.equals(title) || HEADER_TIME_EARLIER.equals(title);
    }

    /** DiffUtil 后台执行，主线程只负责 setList + dispatchUpdatesTo。 */
    private static final ExecutorService sDiffExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posts land on the UI thread whatever thread the diff ran on.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static void notifyDataChange(List<HistroyData> newList, List<HistroyData> oldList, HistoryAdapter historyAdapter, boolean isDialogHistory, OnCallBack onCallBack) {
        // Both lists are copied before the background diff, so later edits to the adapter's live
        // list cannot change the lists being compared.
        final List<HistroyData> oldSnapshot = new ArrayList<>(oldList);
        final List<HistroyData> newSnapshot = new ArrayList<>(newList);
        // The single-thread executor runs diffs one at a time in submission order, so their
        // main-thread posts also run in that order.
        sDiffExecutor.execute(() -> {
            // The second argument enables move detection.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                    new HistoryDiffCallback(oldSnapshot, newSnapshot), true);
            sMainHandler.post(() -> {
                // The new list is set before dispatchUpdatesTo, so the adapter's item count
                // already matches the notifications it receives.
                historyAdapter.setmHistoryDataList(newSnapshot);
                diffResult.dispatchUpdatesTo(historyAdapter);
                checkIsEmpty(historyAdapter, isDialogHistory);
                onCallBack.onSuccess();
            });
        });
    }

    /**
     * 把一页历史按本地更新时间分到「今天/本周/本月/更早」四段。
     * 每段首条插入 type=5 时间标题行。
     */
    public static List<HistroyData> groupByTime(List<HistroyData> sortedList, long nowMs) {
        List<HistroyData> result = new ArrayList<>();
        if (sortedList == null || sortedList.isEmpty()) {
            return result;
        }

        List<HistroyData> footerRows = new ArrayList<>();
        List<HistroyData> todayData = new ArrayList<>();
        List<HistroyData> weekData = new ArrayList<>();
        List<HistroyData> monthData = new ArrayList<>();
        List<HistroyData> earlierData = new ArrayList<>();

        // Midnight of nowMs's day in the default time zone; the week and month starts are cloned
        // from it.
        Calendar todayStart = Calendar.getInstance();
        todayStart.setTimeInMillis(nowMs);
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        long todayStartMs = todayStart.getTimeInMillis();

        Calendar weekStart = (Calendar) todayStart.clone();
        // Weeks start on Monday: Wednesday (DAY_OF_WEEK 4) goes back 2 days, and Sunday (1) goes
        // back 6.
        int dayOfWeek = weekStart.get(Calendar.DAY_OF_WEEK);
        int daysToMonday = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - 2;
        weekStart.add(Calendar.DAY_OF_MONTH, -daysToMonday);
        long weekStartMs = weekStart.getTimeInMillis();

        // When the month began after this week's Monday, weekStartMs is earlier than monthStartMs,
        // so the month bucket stays empty and older items in this month go to the week bucket.
        Calendar monthStart = (Calendar) todayStart.clone();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        long monthStartMs = monthStart.getTimeInMillis();

        for (HistroyData data : sortedList) {
            // Null rows are dropped and do not appear in the result.
            if (data == null) {
                continue;
            }
            int type = data.type;
            // Loading and no-more rows keep their order and go after all sections.
            if (type == HistoryAdapter.ITEM_TYPE_LOADING || type == HistoryAdapter.ITEM_TYPE_NOMORE) {
                footerRows.add(data);
                continue;
            }
            long updateTime = extractUpdateTimeMs(data);
            // Rows without a positive update time count as earlier.
            if (updateTime <= 0) {
                earlierData.add(data);
                continue;
            }
            // Each start is inclusive: an item updated exactly at midnight today goes to today.
            if (updateTime >= todayStartMs) {
                todayData.add(data);
            } else if (updateTime >= weekStartMs) {
                weekData.add(data);
            } else if (updateTime >= monthStartMs) {
                monthData.add(data);
            } else {
                earlierData.add(data);
            }
        }

        appendTimeSection(result, HEADER_TIME_TODAY, todayData);
        appendTimeSection(result, HEADER_TIME_WEEK, weekData);
        appendTimeSection(result, HEADER_TIME_MONTH, monthData);
        // If only earlier rows exist, they are added without an "earlier" header; with any other
        // section present, they get one.
        if (result.isEmpty() && !earlierData.isEmpty()) {
            result.addAll(earlierData);
        } else {
            appendTimeSection(result, HEADER_TIME_EARLIER, earlierData);
        }
        result.addAll(footerRows);
        return result;
    }

    /**
     * The botData time takes precedence over the xiaoZhiHistoryData time; with neither set the
     * result is 0.
     */
    private static long extractUpdateTimeMs(HistroyData item) {
        long updateTime = 0;
        if (item.botData != null) {
            updateTime = item.botData.getUpdate_time();
        } else if (item.xiaoZhiHistoryData != null) {
            updateTime = item.xiaoZhiHistoryData.update_time;
        }
        // Values below 1_000_000_000_000 are read as seconds: 1_700_000_000 becomes
        // 1_700_000_000_000 ms.
        if (updateTime <= 0) {
            return 0;
        }
        // 接口可能返回秒级时间戳，统一为毫秒参与分桶计算。
        return updateTime < 1_000_000_000_000L ? updateTime * 1000L : updateTime;
    }

    /**
     * Adds nothing for an empty bucket, so no header appears without rows under it.
     */
    private static void appendTimeSection(List<HistroyData> result, String title, List<HistroyData> items) {
        if (items.isEmpty()) {
            return;
        }
        HistroyData headerRow = new HistroyData();
        headerRow.setType(HistoryAdapter.ITEM_TYPE_HEADER);
        headerRow.headerTitle = title;
        // The id depends only on the title, so the same section header gets the same id on every
        // grouping.
        headerRow.setId("header_time_" + title);
        headerRow.hasBotData = true;
        result.add(headerRow);
        result.addAll(items);
    }


    /**
     * 列表中没有会话条目时发送空视图事件
     */
    private static void checkIsEmpty(HistoryAdapter historyAdapter, boolean isDialogHistory) {
        if (historyAdapter == null) {
            return;
        }
        // Only ITEM_TYPE_BOOT rows count, so a list holding only headers or footers is treated as
        // empty.
        int num = getOffset(HistoryAdapter.ITEM_TYPE_BOOT, historyAdapter.getmHistoryDataList());
        if (num == 0) {
            EventBus.getDefault().post(new HistoryEvent(HistoryEvent.HISTORY_EMPTY_VIEW, isDialogHistory));
        }
    }

    /**
     * Public wrapper so other classes can trigger the empty-view check.
     */
    public static void checkAdapterEmpty(HistoryAdapter historyAdapter, boolean isDialogHistory) {
        checkIsEmpty(historyAdapter, isDialogHistory);
    }

    /**
     * Same first-page request and row building as getHistoryData, but the rows go to the callback
     * and the adapter is not touched.
     */
    public static void fetchHistoryData(String bot, boolean selectAll, BotDataCallback callback) {
        HistoryRecordDataSource.INSTANCE.getAllHistoryListData(1, pageSize, resolveAssistantId(bot), new AMRetrofitCallback<BotData>() {
            @Override
            public void success(BotData botData) {
                LoadingDialogManager.getInstance().dismiss();
                List<HistroyData> temp = new ArrayList<>();
                // An empty or null result reports hasMore as false.
                if (botData == null || CollectionUtils.isCollectionEmpty(botData.getResults())) {
                    callback.onResult(temp, false);
                    return;
                }

                HistroyData sData;
                for (XiaoZhiHistoryData xiaoZhi : botData.getResults()) {
                    if (xiaoZhi != null) {
                        sData = new HistroyData();
                        if(selectAll) {
                            sData.checked = true;
                        }
                        sData.setType(HistoryAdapter.ITEM_TYPE_BOOT);
                        sData.setId(xiaoZhi.id);
                        sData.setXiaoZhiHistoryData(xiaoZhi);
                        temp.add(sData);
                    }
                }
                // 没有更多数据时追加底部提示行
                if (!botData.getHas_more() && temp.size() >= 5) {
                    // The same five-row minimum as in getHistoryData applies here.
                    HistroyData footData;
                    footData = new HistroyData();
                    footData.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                    footData.setId("1");
                    temp.add(footData);
                }
                callback.onResult(temp, botData.getHas_more());
            }

            @Override
            public void failed(int code, String msg) {
                LoadingDialogManager.getInstance().dismiss();
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Requests one later page and hands its conversation rows to the callback; the caller adds the
     * end marker itself (HistoryFragment, HistoryDialogFragment).
     */
    public static void fetchMoreBot(int page, String bot, boolean selectAll, BotDataCallback callback) {
        // Unlike fetchHistoryData, this neither dismisses the loading dialog nor adds a footer
        // row.
        HistoryRecordDataSource.INSTANCE.getAllHistoryListData(page, pageSize, resolveAssistantId(bot), new AMRetrofitCallback<BotData>() {
            @Override
            public void success(BotData botData) {
                List<HistroyData> temp = new ArrayList<>();
                if (botData == null || CollectionUtils.isCollectionEmpty(botData.getResults())) {
                    callback.onResult(temp, false);
                    return;
                }
                for (XiaoZhiHistoryData xiaoZhi : botData.getResults()) {
                    if (xiaoZhi != null) {
                        HistroyData sData = new HistroyData();
                        // checked is written either way here, so every row matches selectAll.
                        sData.checked = selectAll;
                        sData.setType(HistoryAdapter.ITEM_TYPE_BOOT);
                        sData.setId(xiaoZhi.id);
                        sData.setXiaoZhiHistoryData(xiaoZhi);
                        sData.setHasMore(botData.getHas_more());
                        temp.add(sData);
                    }
                }
                callback.onResult(temp, botData.getHas_more());
            }

            @Override
            public void failed(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Example: "assistant_42" gives "42", "42" stays "42", and null, "" or "all" give "".
     */
    private static String resolveAssistantId(String bot) {
        if (TextUtils.isEmpty(bot) || "all".equals(bot)) {
            return "";
        }
        if (bot.startsWith("assistant_")) {
            return bot.substring("assistant_".length());
        }
        return bot;
    }

    /**
     * 加载下一页历史会话
     */
    public static void loadMoreBot(HistoryAdapter historyAdapter, String bot, OnCallBack onCallBack, boolean selectAll) {
        if(historyAdapter == null) {
            return;
        }
        //先添加一个footview
        HistroyData loadingData = new HistroyData();
        loadingData.setType(HistoryAdapter.ITEM_TYPE_LOADING);
        loadingData.setId("2");
        // The loading row goes at index getItemCount, which is the end of the list when the count
        // equals the list size.
        historyAdapter.getmHistoryDataList().add(historyAdapter.getItemCount(), loadingData);
        // The page comes from the number of conversation rows: 40 rows give 20-row page 3, and 45
        // rows also give page 3 through integer division.
        int num =getOffset(HistoryAdapter.ITEM_TYPE_BOOT, historyAdapter.getmHistoryDataList());

        // 按已有会话条数计算页码
        int page = (num / pageSize) + 1;
        Logger.i(TAG, "loadMoreBot page: " + page);
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one; the insert notice is deferred to that thread's queue.
        new Handler().post(() -> {
            historyAdapter.notifyItemInserted(historyAdapter.getItemCount() - 1);
        });

        HistoryRecordDataSource.INSTANCE.getAllHistoryListData(page, pageSize, resolveAssistantId(bot), new AMRetrofitCallback<BotData>() {
            @Override
            public void success(BotData data) {
                // With no results the last row, normally the loading row, is dropped and no footer
                // is added.
                if (data == null || CollectionUtils.isCollectionEmpty(data.getResults())) {
                    List<HistroyData> temp = new ArrayList<>(historyAdapter.getmHistoryDataList());
                    if (!CollectionUtils.isCollectionEmpty(temp)) {
                        temp.remove(temp.size() - 1);
                    }
                    historyAdapter.sethasMore(false);
                    dispatchDataChange(temp, historyAdapter.getmHistoryDataList(), historyAdapter, !"all".equals(bot), onCallBack);
                    return;
                }
                List<XiaoZhiHistoryData> elements = data.getResults();
                HistroyData elem;
                // The server's has_more is stored on the adapter and on each new row.
                historyAdapter.sethasMore(data.getHas_more());
                List<HistroyData> xiaoZhiTempData = new ArrayList<>();
                XiaoZhiHistoryData xiaoZhiHistoryData;
                for (int i = 0; i < elements.size(); i++) {
                    xiaoZhiHistoryData = elements.get(i);
                    if (xiaoZhiHistoryData != null) {
                        elem = new HistroyData();
                        elem.setType(HistoryAdapter.ITEM_TYPE_BOOT);
                        elem.setXiaoZhiHistoryData(xiaoZhiHistoryData);
                        elem.setId(xiaoZhiHistoryData.id);
                        elem.setHasMore(data.getHas_more());
                        if(selectAll) {
                            elem.checked = true;
                        }
                        xiaoZhiTempData.add(elem);
                    }
                }
                HistroyData footData;
                // Works on a copy so the live list stays intact until dispatchDataChange swaps it
                // on the main thread.
                List<HistroyData> temp = new ArrayList<>(historyAdapter.getmHistoryDataList());
                Logger.i(TAG, "success: " + temp.size());
                if (!CollectionUtils.isCollectionEmpty(temp)) {
                    //先把最后一个移除掉，已经加载失败或者成功，如果成功再追加
                    temp.remove(temp.size() - 1);
                }
                // The new rows go after the existing rows, in the same place the loading row held.
                temp.addAll(xiaoZhiTempData);

                // Unlike the first page, the footer here has no minimum row count.
                if (!data.getHas_more()) {
                    footData = new HistroyData();
                    footData.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                    footData.setId("1");
                    temp.add(footData);
                }
                dispatchDataChange(temp, historyAdapter.getmHistoryDataList(), historyAdapter,!"all".equals(bot), onCallBack);
            }

            @Override
            public void failed(int code, String msg) {
                // On failure the last row is replaced by a no-more footer and paging stops through
                // sethasMore(false).
                List<HistroyData> temp = new ArrayList<>(historyAdapter.getmHistoryDataList());
                if (!CollectionUtils.isCollectionEmpty(temp)) {
                    temp.remove(temp.size() - 1);
                }
                HistroyData footData = new HistroyData();
                footData.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                footData.setId("1");
                temp.add(footData);
                historyAdapter.sethasMore(false);
                dispatchDataChange(temp, historyAdapter.getmHistoryDataList(), historyAdapter,!"all".equals(bot), onCallBack);
            }
        });
    }

    /**
     * Counts rows whose type equals the given type; a null or empty list gives 0.
     */
    private static int getOffset(int type, List<HistroyData> mHistoryDataList) {
        int oldSize = 0;
        if(!CollectionUtils.isCollectionEmpty(mHistoryDataList)) {
            for(HistroyData data: mHistoryDataList){
                if(data.type == type) {
                    oldSize++;
                }
            }
        }
        return oldSize;
    }

    /**
     * 删除会话记录
     */
    public static void deleteBotHistory(String conversationId, String assistantId, int pos, HistoryAdapter historyAdapter, boolean isDialogHistory, HistoryAdapter.onItemClick itemClick) {
        // With an empty conversation id, no request is sent and no callback runs.
        if(TextUtils.isEmpty(conversationId)) {
            return;
        }
        // Any error while filling the JSON body is ignored, and the request is sent with whatever
        // was filled.
        JSONObject body = new JSONObject();
        try {
            body.put("conversation_id", conversationId);
            body.put("assistant_id", assistantId);
        }catch (Exception e){

        }

        HistoryRecordDataSource.INSTANCE.delHistoryListData(body.toString(), new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object o) {
                Logger.i(TAG, "success: " + o);
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastAsync("已删除");
                // onDelClick runs before the adapter checks, so it is called even when the adapter
                // is null or empty.
                if(itemClick != null) {
                    itemClick.onDelClick(conversationId);
                }
                if(historyAdapter == null || CollectionUtils.isCollectionEmpty(historyAdapter.getmHistoryDataList())) {
                    return;
                }
                // An out-of-range pos skips the row removal but not the steps after it.
                if (pos >= 0 && pos < historyAdapter.getmHistoryDataList().size()) {
                    historyAdapter.getmHistoryDataList().remove(pos);
                    historyAdapter.notifyItemRemoved(pos);
                }
                // When there are at most 5 rows of type 3 and at least one row of type 1, the last
                // row of the list is also removed.
                if(countByType(3, historyAdapter.getmHistoryDataList()) <= 5 && countByType(1, historyAdapter.getmHistoryDataList()) > 0){
                    int delIndex = historyAdapter.getmHistoryDataList().size() -1;
                    historyAdapter.getmHistoryDataList().remove(delIndex);
                    historyAdapter.notifyItemRemoved(delIndex);
                }

                // May post the empty-view event when no conversation rows are left.
                checkAdapterEmpty(historyAdapter, isDialogHistory);
                // Only the dialog history posts a HISTORY_DATA event.
                if(isDialogHistory) {
                    EventBus.getDefault().post(new HistoryEvent(HistoryEvent.HISTORY_DATA));
                }
            }

            @Override
            public void failed(int code, String msg) {
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastOnMain(AppContext.getInstance().getIContext(), "删除失败");
            }
        });
    }

    /**
     * Public name for getOffset.
     */
    public static int countByType(int type, List<HistroyData> mHistoryData) {
        return getOffset(type, mHistoryData);
    }

    /**
     * Runs after a batch delete has succeeded on the server; it updates only local state.
     */
    public static void whenDeleteHistoryRecordsSuccess(HistoryAdapter historyAdapter, boolean isDialogHistory, List<HistroyData> deleteData) {
        List<HistroyData> oldList = historyAdapter.getmHistoryDataList();
        if(CollectionUtils.isCollectionEmpty(oldList)) {
            return;
        }
        // This trim changes the live list and notifies the adapter before the snapshots are taken,
        // so the later diff starts from the list the adapter already shows.
        if(countByType(3, oldList) <= 5 && countByType(1, historyAdapter.getmHistoryDataList()) > 0){
            int delIndex = historyAdapter.getmHistoryDataList().size() -1;
            historyAdapter.getmHistoryDataList().remove(delIndex);
            historyAdapter.notifyItemRemoved(delIndex);
        }
        List<HistroyData> newList = new ArrayList<>(oldList);
        // removeAll removes rows that compare equal to any entry of deleteData.
        newList.removeAll(deleteData);

        // The same background-diff, main-thread-swap pattern as notifyDataChange, with the dialog
        // event added after the swap.
        final List<HistroyData> oldSnapshot = new ArrayList<>(oldList);
        final List<HistroyData> newSnapshot = new ArrayList<>(newList);
        sDiffExecutor.execute(() -> {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                    new HistoryDiffCallback(oldSnapshot, newSnapshot), true);
            sMainHandler.post(() -> {
                historyAdapter.setmHistoryDataList(newSnapshot);
                diffResult.dispatchUpdatesTo(historyAdapter);
                checkIsEmpty(historyAdapter, isDialogHistory);
                if(isDialogHistory) {
                    EventBus.getDefault().post(new HistoryEvent(HistoryEvent.HISTORY_DATA));
                }
            });
        });
    }

    /**
     * Used by fetchHistoryData and fetchMoreBot to return rows and the has-more flag without
     * touching an adapter.
     */
    public interface BotDataCallback {
        void onResult(List<HistroyData> result, boolean hasMore);
        void onError(int code, String msg);
    }

    /**
     * Builds the delete confirmation text from a string resource and colours the count part.
     */
    public static SpannableString getDeleteConfirmTitle(int selectSessionNum, Context context) {
        String normalRemark = context.getString(R.string.delete_confirm_tips, selectSessionNum);

        SpannableString spannableString = new SpannableString(normalRemark);
        String highlightString = "" + selectSessionNum;

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                context.getColor(R.color.phone_code_resend)
        );

        // The highlight starts at a fixed character index, so it only lines up with the count when
        // the formatted resource puts it there.
        int start = 24;
        // The span covers the digits plus one more character: 12 gives 24 to 27. setSpan throws if
        // this end is past the string's length.
        int end = start + highlightString.length() + 1;
        // With EXCLUSIVE_INCLUSIVE, text inserted at the span's end also takes the colour.
        spannableString.setSpan(
                colorSpan,
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );
        return spannableString;
    }

    public static final int FIRST_PAGE = 1;

    /**
     * Used both as the request size and as the divisor when loadMoreBot works out the page number.
     */
    public static final int pageSize = 20;
}
