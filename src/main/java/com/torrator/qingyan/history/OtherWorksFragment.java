/*
 * Shows one tab of the user's earlier works as a two-column staggered grid, with pull-to-refresh
 * and paging as the list scrolls. The tab name and the value sent to the server come in through
 * newInstance arguments. Opening the view starts refresh, which loads page 1 and replaces the
 * adapter's list. Scrolling near the end calls loadMore, which fetches the next page and appends
 * it. page, isLoading, hasMore and loadGeneration are shared by both load paths. loadGeneration
 * lets loadMore throw away any reply that comes back after a newer refresh has started. Tapping a
 * card records an analytics click and opens ChatPagerActivity with the item's ids as a JSON
 * string.
 */
package com.torrator.qingyan.history;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.video.qingying.FileList;
import com.torrator.qingyan.bean.video.qingying.QingyingItem;
import com.torrator.qingyan.bean.video.qingying.QingyingListData;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util3.Analytics;

public class OtherWorksFragment extends Fragment {
    private static final String KEY_TAB = "key_tab";
    private static final String KEY_TAB_VALUE = "key_tab_value";

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private OtherWorksAdapter adapter;
    private LoadingFooterAdapter footerAdapter;

    private View emptyView;
    private View errorView;

    /**
     * 1-based page index: refresh resets it to 1 and each loadMore raises it by one before its
     * request.
     */
    private int page = 1;
    private final int pageSize = 20;
    /**
     * Set before every request and cleared in every callback that is not thrown away, so the
     * scroll listener cannot start a second load while one is running.
     */
    private boolean isLoading = false;
    /**
     * A failed or final page sets this to false, which stops paging until the next refresh sets it
     * back to true.
     */
    private boolean hasMore = true;
    /**
     * Raised by each refresh. loadMore keeps the value it started with, so a reply to a page from
     * before the refresh no longer matches and is dropped.
     */
    private int loadGeneration = 0;
    private String tabName;
    private String tabValue;

    /**
     * Arguments go into the Bundle rather than fields, so the system can restore them when it
     * recreates the fragment.
     */
    public static OtherWorksFragment newInstance(String tabName, String tabValue) {
        OtherWorksFragment fragment = new OtherWorksFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAB, tabName);
        args.putString(KEY_TAB_VALUE, tabValue);
        fragment.setArguments(args);
        return fragment;
    }

    // 解析形如 "1920x1080" / "720X1280" 的像素分辨率，返回 {width, height}
    private float[] parseWidthHeight(String res) {
        // Returns null for null input, text that does not parse, or any side that is zero or
        // below.
        if (res == null) return null;
        try {
            String s = res.toLowerCase();
            // Input is lowercased before splitting on 'x' or '*', so "720X1280" becomes ["720",
            // "1280"] and gives {720, 1280}.
            String[] parts = s.split("[x*]");
            if (parts.length >= 2) {
                float w = Float.parseFloat(parts[0].trim());
                float h = Float.parseFloat(parts[1].trim());
                if (w > 0 && h > 0) return new float[]{w, h};
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Returns height over width: 1 for text-to-video items, for items with no input files, and for
     * landscape or square first files, and 4/3 for portrait ones. When width or height is missing
     * or not positive, the resolution text is used; if that cannot be parsed either, the result is
     * 1.
     */
    private float computeRatio(QingyingItem item) {
        // 1) 文本转视频统一按 1:1
        if (item.isText2Video()) {
            return 1f;
        }
        // 2) 若无 input 或 file_list 为空，按 1:1
        if (item.getInput() == null || item.getInput().getFile_list() == null || item.getInput().getFile_list().isEmpty()) {
            return 1f;
        }
        java.util.List<FileList> files = item.getInput().getFile_list();
        // Only the first file in the list decides the result.
        FileList f0 = files.get(0);
        Integer w = f0.getWidth();
        Integer h = f0.getHeight();
        if (w == null || h == null || w <= 0 || h <= 0) {
            // 尝试从 resolution 中解析像素（例如 1920x1080）
            float[] ws = parseWidthHeight(f0.getResolution());
            if (ws != null) {
                // A parsed "720x1280" is portrait, since 720 < 1280, so it gives 4/3; "1920x1080"
                // gives 1.
                return ws[0] >= ws[1] ? 1f : 4f / 3f;
            }
            return 1f;
        }
        // 3) 依据宽高判断竖屏或横屏
        if (w >= h) {
            return 1f; // 横屏/方形
        } else {
            return 4f / 3f; // 竖屏
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If there are no arguments, both tab fields fall back to an empty string; a key missing
        // from existing arguments gives null.
        tabName = getArguments() != null ? getArguments().getString(KEY_TAB) : "";
        tabValue = getArguments() != null ? getArguments().getString(KEY_TAB_VALUE) : "";
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);
        errorView = view.findViewById(R.id.error_view);
        View errorRetry = view.findViewById(R.id.btn_error_retry);
        if (errorRetry != null) {
            // Retry hides the error view and shows the spinner by hand, because setRefreshing does
            // not fire the refresh listener.
            errorRetry.setOnClickListener(v -> {
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                swipeRefreshLayout.setRefreshing(true);
                refresh();
            });
        }

        // 根据 Tab 设置固定高宽比
        float ratio;
        // The ratio is height over width and is used only for items whose size is not above zero:
        // posters get 4:3 tall cards, reports get square cards, and all other tabs get 9/16.
        if ("海报".equals(tabName)) {
            ratio =  4f/ 3f;
        } else if ("报告".equals(tabName)) {
            ratio = 1f / 1f;
        } else {
            ratio = 9f / 16f;
        }
        adapter = new OtherWorksAdapter(ratio);
        adapter.setTabname(tabName);
        footerAdapter = new LoadingFooterAdapter();
        // Long clicks are left empty here, so only taps lead anywhere.
        adapter.setListener(new OtherWorksAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(OtherWorksAdapter.WorkItem item) {
                gotoDetail(item);
            }

            @Override
            public void onItemLongClick(int position, String coverUrl, String title, View v) {

            }
        });


        // The footer is a separate adapter after the works adapter, so adapter positions stay the
        // same as the grid positions.
        ConcatAdapter concatAdapter = new ConcatAdapter(adapter, footerAdapter);
        recyclerView.setAdapter(concatAdapter);
        HorizontalSwipeGuard.attach(recyclerView);

        ViewPagerInputLocker.attach(this, recyclerView, R.id.view_pager);

        // 两列瀑布流
        StaggeredGridLayoutManager lm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Lets the layout manager move items between columns to close gaps, because the cards have
        // different heights.
        lm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
        // With no item animator, appends and full refreshes do not animate.
        recyclerView.setItemAnimator(null);

        int gutter = getResources().getDimensionPixelSize(R.dimen.video_grid_gutter);
        int vgap = getResources().getDimensionPixelSize(R.dimen.video_grid_row_spacing);
        // The horizontal gutter is the same dimension the adapter subtracts when it sizes cards,
        // so the columns and the cards stay in step.
        recyclerView.addItemDecoration(new SimpleGridSpacingDecoration(2, gutter, vgap));

        swipeRefreshLayout.setOnRefreshListener(this::refresh);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // 只在手指向上滚动（即接近底部）时判断是否触发加载
                if (dy <= 0) {
                    return;
                }
                // Takes the largest of the last visible positions across both columns, since in a
                // staggered grid either column can reach further.
                StaggeredGridLayoutManager slm = (StaggeredGridLayoutManager) rv.getLayoutManager();
                if (slm == null) return;
                int span = slm.getSpanCount();
                int[] last = new int[span];
                slm.findLastVisibleItemPositions(last);
                int lastPos = 0;
                for (int p : last) lastPos = Math.max(lastPos, p);
                // The threshold counts footer rows too; with 20 items and a footer reporting 0
                // rows, total is 20 and loading starts once position 17 is visible.
                int total = adapter.getItemCount() + (footerAdapter != null ? footerAdapter.getItemCount() : 0);
                if (!isLoading && hasMore && lastPos >= total - 3) {
                    loadMore();
                }
            }
        });

        // 默认进入开始刷新
        swipeRefreshLayout.setRefreshing(true);
        // Posting runs the first load on a later message after view setup returns; the spinner is
        // turned on first so the wait shows at once.
        recyclerView.post(this::refresh);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 横竖屏切换时触发适配器更新，以便根据新的尺寸重算条目高度
        if (adapter != null) {
            // Rebinding every card makes onBindViewHolder read the new display width and recompute
            // card heights.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole list with page 1. Its own callbacks are not checked against a generation,
     * so only replies to loadMore calls are thrown away.
     */
    private void refresh() {
        page = 1;
        hasMore = true;
        loadGeneration++;
        // Hides a footer left showing by a loadMore that is still running, since that call's reply
        // will be dropped.
        footerAdapter.setVisible(false);
        isLoading = true;
        HistoryRecordDataSource.INSTANCE.getOtherWorkHistoryList(tabValue, page, pageSize, new AMRetrofitCallback<QingyingListData>() {
            @Override
            public void failed(int code, String msg) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // A failed first page also stops paging, so the scroll listener stays idle until
                // the next refresh.
                hasMore = false;
                // 如果当前无数据，展示错误视图
                if (adapter.getItemCount() == 0) {
                    // The error view replaces the grid only when there is nothing to show; if old
                    // items are still there, they stay on screen.
                    if (errorView != null) errorView.setVisibility(View.VISIBLE);
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void success(QingyingListData data) {
                List<OtherWorksAdapter.WorkItem> newItems = new ArrayList<>();
                if (data != null && data.getList() != null) {
                    for (QingyingItem it : data.getList()) {
                        String img = it.getImage_url();
                        computeRatio(it);
                        String title = it.getTitle();
                        String version = it.getVersion();
                        newItems.add(new OtherWorksAdapter.WorkItem(it.getConversation_id(), img,it.getHistory_id(),title,version,it.getAssistant_id(),it.getChat_mode(),it.getSize()));
                    }
                }
                // setItems causes a full redraw, which fits a refresh that may change every
                // position.
                adapter.setItems(newItems);
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // A null reply counts as the last page.
                hasMore = data != null && data.getHas_more();
                // An empty first page shows the empty view, and any earlier error view is hidden.
                if (emptyView != null) emptyView.setVisibility(newItems.isEmpty() ? View.VISIBLE : View.GONE);
                if (errorView != null) errorView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs only when the scroll listener has checked that no load is running and more pages
     * remain.
     */
    private void loadMore() {
        isLoading = true;
        footerAdapter.setVisible(true);
        // page is raised before the request and is not lowered on failure; instead, failure turns
        // off hasMore, and refresh resets page to 1.
        page++;
        // Captures the generation at the moment of the request, so a refresh that starts before
        // the reply comes makes the reply stale.
        final int generation = loadGeneration;
        HistoryRecordDataSource.INSTANCE.getOtherWorkHistoryList(tabValue, page, pageSize, new AMRetrofitCallback<QingyingListData>() {
            @Override
            public void failed(int code, String msg) {
                // Stale replies return before changing anything, since the newer refresh owns
                // isLoading and hasMore.
                if (generation != loadGeneration) return;
                isLoading = false;
                hasMore = false;
                footerAdapter.setVisible(false);
            }

            @Override
            public void success(QingyingListData data) {
                if (generation != loadGeneration) return;
                List<OtherWorksAdapter.WorkItem> moreItems = new ArrayList<>();
                if (data != null && data.getList() != null) {
                    for (QingyingItem it : data.getList()) {
                        String img = it.getImage_url();
                        computeRatio(it);
                        String title = it.getTitle();
                        String version = it.getVersion();
                        moreItems.add(new OtherWorksAdapter.WorkItem(it.getConversation_id(), img,it.getHistory_id(),title,version,it.getAssistant_id(),it.getChat_mode(),it.getSize()));
                    }
                }
                // Items are appended with a range insert, so cards already placed in the staggered
                // grid are not rebound.
                adapter.addItems(moreItems);
                isLoading = false;
                hasMore = data != null && data.getHas_more();
                footerAdapter.setVisible(false);
            }
        });
    }

    /**
     * The analytics event is sent before the activity starts, with the tab name as its id.
     */
    private void gotoDetail(OtherWorksAdapter.WorkItem item) {
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("ct","mine_history_click");
        hashMap.put("ctid",tabName);
        Analytics.getInstance().sendClickWithParams("sdbar",hashMap);
        Intent i = new Intent(getActivity(), ChatPagerActivity.class);
        i.putExtra("bot_key", "history_record_to_bot_details");
        // 需要传递的参数，按文件约定构造
        org.json.JSONObject data = new org.json.JSONObject();
        // The JSON keys are what the receiving activity reads from "bot_data": the item's id,
        // assistant and history ids, and its chat mode as current_pptmode.
        try {
            data.put("id", item.id);
            data.put("assistant_id", item.assistantId);
            data.put("history_id", item.historyId);
            data.put("navigate_from", "native");
            data.put("subscribe_id", "");
            data.put("subscribe_is_read", false);
            data.put("current_pptmode", item.chatMode);
        } catch (org.json.JSONException ignored) {}
        // The data is passed as a JSON string rather than as separate extras, under the
        // "history_record_to_bot_details" key.
        i.putExtra("bot_data", data.toString());
        startActivity(i);
    }
}
