/*
 * Shows one tab's history as a two-column staggered grid that pages through finished videos from
 * HistoryRecordDataSource. It supports pull-to-refresh, scroll-triggered paging and a long-press
 * delete popup. Only the tab named "视频" requests data; other tabs just stop the spinner. refresh
 * reloads page 1 and replaces the grid, and loadMore appends the next page. Both share page,
 * isLoading, hasMore and loadGeneration, which keeps loads from overlapping and stops paging once
 * the server reports no more. Unfinished items are filtered out, so a page can add fewer cells
 * than requested, and every successful load calls fillIfShort to keep paging until the list can
 * scroll.
 */
package com.torrator.qingyan.history;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.video.qingying.FileList;
import com.torrator.qingyan.bean.video.qingying.QingyingItem;
import com.torrator.qingyan.bean.video.qingying.QingyingListData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource;
import com.torrator.qingyan.setting.CWebviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util3.Analytics;
import app.util3.ToastUtils;
import app.util3.WebUrls;

/**
 * 单个“类型”的视频分页Fragment：支持下拉刷新/上滑加载更多。
 */
public class VideoGridFragment extends Fragment {
    /**
     * Bundle key holding the tab name, which decides whether this page loads anything.
     */
    private static final String KEY_TAB = "key_tab";

    private String tabName;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private View errorView;
    private VideoGridAdapter adapter;
    private LoadingFooterAdapter footerAdapter;

    // 加载更多状态
    private int page = 1;
    /**
     * This many items are requested per call, but the grid may receive fewer because only finished
     * items are kept.
     */
    private final int pageSize = 20;
    /**
     * Set while a request is in flight; the scroll listener and fillIfShort skip paging while it
     * is true.
     */
    private boolean isLoading = false;
    /**
     * Cleared by any failure or by a response without has_more, which stops paging until the next
     * refresh sets it again.
     */
    private boolean hasMore = true;
    /**
     * Bumped by each refresh. A loadMore response whose captured value no longer matches is
     * discarded, so a stale page is not appended after a reload.
     */
    private int loadGeneration = 0;

    /**
     * The tab name travels in the arguments, so it survives the fragment being recreated.
     */
    public static VideoGridFragment newInstance(String tab){
        VideoGridFragment f = new VideoGridFragment();
        Bundle b = new Bundle();
        b.putString(KEY_TAB, tab);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments the tab defaults to the video tab, so loading still runs.
        tabName = getArguments() != null ? getArguments().getString(KEY_TAB) : "视频";

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);
        errorView = view.findViewById(R.id.error_view);
        View retry = view.findViewById(R.id.btn_error_retry);
        if (retry != null) {
            // Retry hides the error view and shows the spinner itself, because refresh does not
            // turn on the refresh indicator.
            retry.setOnClickListener(v -> {
                if (errorView != null) errorView.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);
                refresh();
            });
        }

        adapter = new VideoGridAdapter();
        footerAdapter = new LoadingFooterAdapter();
        // The footer follows the grid inside one ConcatAdapter, so its rows count toward the
        // scroll listener's total.
        ConcatAdapter concat = new ConcatAdapter(adapter, footerAdapter);
        recyclerView.setAdapter(concat);

        com.torrator.qingyan.history.HorizontalSwipeGuard.attach(recyclerView);

        // 同步：仅当垂直列表空闲时，才启用主 ViewPager2 的横向拖拽
        com.torrator.qingyan.history.ViewPagerInputLocker.attach(this, recyclerView, R.id.view_pager);

        // Item点击
        adapter.setListener(new VideoGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String url, String workId) {
                gotoVideoDetail(workId);
            }
            @Override
            public void onPlayClick(int position, String url, String workId) {
                gotoVideoDetail(workId);
            }
            @Override
            public void onItemLongClick(int position, String url, String workId, View anchor) {
                showOverlay(anchor, position, workId);
            }
        });

        // 二列瀑布流
        StaggeredGridLayoutManager lm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Lets items move between spans to close gaps left by covers of different heights.
        lm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
        // With no item animator, page inserts and deletions apply without animation.
        recyclerView.setItemAnimator(null);
        // 约束：左右间距与上下行间距（在此处明确约束）
        int gutterPx = getResources().getDimensionPixelSize(R.dimen.video_grid_gutter); // 左右间距（两列之间）
        int rowPx    = getResources().getDimensionPixelSize(R.dimen.video_grid_row_spacing); // 上下间距（行之间）
        recyclerView.addItemDecoration(new SimpleGridSpacingDecoration(2, gutterPx, rowPx));

        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(this::refresh);

        // 上滑到距末尾 3 项以内时加载更多（基于 StaggeredGridLayoutManager 检测可见末项）
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy <= 0) return; // 只处理上滑
                StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;

                int spanCount = lm.getSpanCount();
                int[] lastPos = new int[spanCount];
                lm.findLastVisibleItemPositions(lastPos);
                // Starting at 0 ignores the -1 that a span reports when it shows no item.
                int maxLastVisible = 0;
                for (int pos : lastPos) maxLastVisible = Math.max(maxLastVisible, pos);

                // Example: 40 grid items and a footer reporting 0 give a total of 40, so paging
                // starts once position 37 or later is visible.
                int total = adapter.getItemCount() + (footerAdapter != null ? footerAdapter.getItemCount() : 0);
                // 仅在未加载且还有更多时才触发
                if (!isLoading && hasMore && maxLastVisible >= total - 3) {
                    loadMore();
                }
            }
        });

        // 初始加载（首进页自动触发一次刷新）
        swipeRefreshLayout.setRefreshing(true);
        // Posted so the first request starts after this setup finishes; the spinner is shown
        // beforehand so the user sees the load.
        recyclerView.post(this::refresh);
    }

    private boolean isVideoTab(){
        return "视频".equals(tabName);
    }

    /**
     * Posted so the check runs after the new rows are laid out. If the list cannot scroll down,
     * scrolling would never trigger paging, so the next page is requested directly.
     */
    private void fillIfShort(){
        recyclerView.post(() -> {
            if (!isLoading && hasMore && !recyclerView.canScrollVertically(1)) loadMore();
        });
    }

    private void refresh(){
        // Non-video tabs never load, and clearing hasMore also stops the scroll checks from
        // calling loadMore.
        if (!isVideoTab()){
            swipeRefreshLayout.setRefreshing(false);
            hasMore = false;
            return;
        }
        page = 1;
        hasMore = true;
        isLoading = true;
        // Invalidates any loadMore response still in flight.
        loadGeneration++;
        footerAdapter.setVisible(false);
        HistoryRecordDataSource.INSTANCE.getAllVideoHistoryList(1, pageSize, new com.torrator.qingyan.network.AMRetrofitCallback<QingyingListData>(){
            @Override
            public void failed(int errCode, @NonNull String errMsg) {
                // On failure the existing rows stay. The error view appears only when the grid is
                // empty, and hasMore is cleared, so scrolling does not page until the next
                // refresh.
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                hasMore = false;
                if (adapter.getItemCount() == 0){
                    if (errorView != null) errorView.setVisibility(View.VISIBLE);
                    if (emptyView != null) emptyView.setVisibility(View.GONE);
                }
            }
            @Override
            public void success(QingyingListData data) {
                List<VideoGridAdapter.VideoItem> list = new ArrayList<>();
                if (data != null && data.getList() != null) {
                    for (QingyingItem item : data.getList()) {
                        String cover = item.getCoverUrl();
                        float ratio = computeRatio(item);
                        // Only items with status "finished" become cells, so a page of 20 can
                        // yield fewer cells or none.
                        if (TextUtils.equals("finished", item.getStatus())){
                            list.add(new VideoGridAdapter.VideoItem(item.getId(), cover, ratio));
                        }
                    }
                }
                adapter.setItems(list);
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                hasMore = data != null && data.getHas_more();
                // An empty first page with has_more still set shows no empty view; fillIfShort
                // then fetches the next page.
                if (emptyView != null) emptyView.setVisibility(list.isEmpty() && !hasMore ? View.VISIBLE : View.GONE);
                if (errorView != null) errorView.setVisibility(View.GONE);
                fillIfShort();
            }
        });
    }

    private void loadMore(){
        if (!isVideoTab()) return;
        // page is advanced before the request, and it returns to 1 only on the next refresh.
        isLoading = true;
        footerAdapter.setVisible(true);
        page++;
        // Captures the generation, so a refresh issued in the meantime causes this response to be
        // dropped.
        final int generation = loadGeneration;
        HistoryRecordDataSource.INSTANCE.getAllVideoHistoryList(page, pageSize, new com.torrator.qingyan.network.AMRetrofitCallback<QingyingListData>() {
            @Override
            public void failed(int errCode, @NonNull String errMsg) {
                // A failure stops paging, and hasMore stays false until refresh resets it.
                if (generation != loadGeneration) return;
                isLoading = false;
                hasMore = false;
                footerAdapter.setVisible(false);
            }

            @Override
            public void success(QingyingListData data) {
                if (generation != loadGeneration) return;
                List<VideoGridAdapter.VideoItem> list = new ArrayList<>();
                if (data != null && data.getList() != null) {
                    for (QingyingItem item : data.getList()) {
                        String cover = item.getCoverUrl();
                        float ratio = computeRatio(item);
                        if (TextUtils.equals("finished", item.getStatus())){
                            list.add(new VideoGridAdapter.VideoItem(item.getId(), cover, ratio));
                        }
                    }
                }
                adapter.addItems(list);
                isLoading = false;
                hasMore = data != null && data.getHas_more();
                footerAdapter.setVisible(false);
                // The empty view shows only when nothing has been displayed at all and the server
                // has nothing more.
                if (emptyView != null) emptyView.setVisibility(adapter.getItemCount() == 0 && !hasMore ? View.VISIBLE : View.GONE);
                fillIfShort();
            }
        });
    }

    /**
     * Returns the height/width ratio used for the cover. It gives 1 for text-to-video items,
     * missing file lists, unreadable sizes and landscape or square sources, and 4/3 for portrait
     * ones. Only the first input file is checked. Example: a source 720 wide by 1280 high is
     * portrait, giving 4/3 and a 3:4 cover cell.
     */
    private float computeRatio(com.torrator.qingyan.bean.video.qingying.QingyingItem item){
        // 文生视频固定1:1
        if (item.isText2Video()) return 1f;
        if (item.getInput()==null || item.getInput().getFile_list()==null || item.getInput().getFile_list().isEmpty()) return 1f;
        List<FileList> files = item.getInput().getFile_list();
        FileList file = files.get(0);
        Integer w = file.getWidth();
        Integer h = file.getHeight();
        // A missing or non-positive width or height falls back to the resolution string, then to
        // 1.
        if (w == null || h == null || w<=0 || h<=0){
            float[] wh = parseWidthHeight(file.getResolution());
            if (wh != null){
                boolean landscape = wh[0] >= wh[1];
                return landscape ? 1f : 4f/3f;
            }
            return 1f;
        }
        boolean landscape = w >= h;
        // 横图 1:1，竖图 3:4
        return landscape ? 1f : 4f/3f;
    }

    /**
     * Returns {width, height} only when both parts parse as positive numbers. Null input, fewer
     * than two parts, non-numeric text or zero values give null. Lowercasing first lets
     * "1080X1920" split as well.
     */
    private float[] parseWidthHeight(String resolution){
        if (resolution == null) return null;
        try{
            String[] parts = resolution.toLowerCase().split("[x*]"); // 支持 1920x1080 / 1280*720
            if (parts.length>=2){
                float w = Float.parseFloat(parts[0].trim());
                float h = Float.parseFloat(parts[1].trim());
                if (w>0 && h>0) return new float[]{w,h};
            }
        }catch (Exception ignored){}
        return null;
    }

    /**
     * Logs a click event tagged with the tab name before opening the detail page in
     * CWebviewActivity.
     */
    private void gotoVideoDetail(String workId){
        java.util.HashMap<String, Object> params = new java.util.HashMap<>();
        params.put("ct","mine_history_click");
        params.put("ctid", tabName);
        Analytics.getInstance().sendClickWithParams("sdbar", params);
        String link = String.format(WebUrls.videoDetailUrl(), workId, 2) + "&from=myWorks";
        android.content.Intent intent = new android.content.Intent(getActivity(), CWebviewActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("title", "视频详情");
        intent.putExtra("isdelback", false);
        startActivity(intent);
    }

    /**
     * Shows a fixed 192x52dp delete popup over the long-pressed cell. Tapping the popup starts
     * deletion, and closing it by any means restores the cell's opacity.
     */
    private void showOverlay(View anchor, int position, String workId) {
        View overlay = LayoutInflater.from(requireContext()).inflate(R.layout.layout_float_delete_menu, null);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // 固定尺寸（dp 转 px）
        final int popupWidth = ScreenUtils.dp2px(192);
        final int popupHeight = ScreenUtils.dp2px(52);

        // The last argument makes the popup focusable, so it takes touches and closes on back or
        // on outside taps.
        PopupWindow popupWindow = new PopupWindow(
                overlay,
                popupWidth,
                popupHeight,
                true
        );


        // The transparent background drawable lets outside touches dismiss the popup on older
        // platform versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setElevation(ScreenUtils.dp2px(10f));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        // 点击事件
        overlay.setOnClickListener(v -> {
            // Dismissing first restores the cell's alpha before the request runs. A cell without
            // an id just closes the popup.
            popupWindow.dismiss();
            if (workId != null && !workId.isEmpty()) {
                // Disabled to ignore repeat taps; removeItem's success enables it again.
                v.setEnabled(false);

                HashMap<String, Object> p = new HashMap<>();
                p.put("ct", "mine_history_delete");
                p.put("ctid", tabName);
                Analytics.getInstance().sendClickWithParams("sdbar", p);
                removeItem(workId, v, position);
            }
        });

        // 获取 anchor 在屏幕上的位置
        int[] location = new int[2];
        // The screen x of the cell's left edge drives the horizontal clamping below.
        anchor.getLocationOnScreen(location);

        // 屏幕宽度（全屏）
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // 与 anchor 水平居中对齐
        int offsetX = anchor.getWidth() / 2 -  popupWidth/2;

        // 向上偏移
        int offsetY =  - anchor.getHeight() + ScreenUtils.dp2px(50);

        // showAsDropDown measures from the cell's bottom, so offsetY of -height + 50dp puts the
        // popup's top 50dp below the cell's top.
        int margin = ScreenUtils.dp2px(10);

        // Worked case at density 3, where 192dp is 576px: a 480px-wide cell at x=40 gives offsetX
        // 240-288 = -48. The left edge at -8 is below the 30px margin, so offsetX becomes -48 + 38
        // + 120 = 110, then 140 after the final 10dp.
        boolean needMove = location[0] + offsetX< margin;

        // Otherwise, if the right edge passes screenWidth minus the margin, the popup is pulled
        // back until its right edge meets the screen edge and then moved 50dp right. If it fits,
        // it only moves 40dp right.
        if(!needMove){
            boolean needLeftLimit = location[0] + offsetX + popupWidth > screenWidth - margin;
            if(needLeftLimit) {
                offsetX -= location[0] + offsetX + popupWidth - screenWidth;
                offsetX += ScreenUtils.dp2px(50);
            }else{
                offsetX += ScreenUtils.dp2px(40);
            }
        }else{
            offsetX += margin - (location[0] + offsetX) + ScreenUtils.dp2px(40);
        }

        // 弹窗关闭时恢复 anchor 透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Pairs with the adapter's long press, which dimmed this cell to half opacity.
                anchor.setAlpha(1f);
            }
        });
        // 再向右偏移 10dp
        offsetX += ScreenUtils.dp2px(10);

        // 显示锚定在 anchor 上
        popupWindow.showAsDropDown(anchor, offsetX, offsetY);
    }

    // 删除记录，成功后从适配器移除并刷新
    private void removeItem(String workId, View v, int position){
        // Removal is by workId, looked up once the server confirms, since the grid may have
        // shifted since the long press.
        HistoryRecordDataSource.INSTANCE.delVideoHistoryListData(workId, new com.torrator.qingyan.network.AMRetrofitCallback<Object>() {
            // On failure the row stays and only a toast is shown.
            @Override
            public void failed(int errCode, @NonNull String errMsg) {
                ToastUtils.showToastOnMain(v.getContext().getApplicationContext(), "删除失败");
            }
            @Override
            public void success(Object data) {
                // Edits the adapter's live list directly and sends a single removal notice, so the
                // remaining rows and the footer shift without a full rebind. Any exception here is
                // swallowed.
                try {
                    if (adapter != null) {
                        int index = -1;
                        // The linear search stops at the first matching id; an id no longer
                        // present leaves the grid unchanged.
                        for (int i = 0; i < adapter.getItems().size() && index < 0; i++) {
                            if (TextUtils.equals(workId, adapter.getItems().get(i).id)) index = i;
                        }
                        if (index >= 0) {
                            adapter.getItems().remove(index);
                            adapter.notifyItemRemoved(index);
                        }
                        // The empty view appears as soon as the last row goes, whether or not more
                        // pages remain.
                        if (adapter != null && adapter.getItems().isEmpty()) {
                            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                        }
                        v.setEnabled(true);
                    }
                }catch (Exception ignored){}

            }
        });
    }
}
