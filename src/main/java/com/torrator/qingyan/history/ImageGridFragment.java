/*
 * Shows the user's generated images as a paged three-column grid with pull-to-refresh and a
 * loading footer row, fetched from AMServer.getAIImageList thirty at a time. refresh() resets to
 * page one and replaces the adapter's items, while loadMore() appends the next page when scrolling
 * nears the end; both share page, isLoading, hasMore and loadGeneration. Tapping an image opens a
 * full-screen preview over the current URL list, and the preview's own paging can fetch further
 * pages, which are added to both the preview and the grid. A long press shows a popup whose tap
 * deletes that record on the server and then removes its row locally.
 */
package com.torrator.qingyan.history;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ChatNavigator;
import app.util.ScreenUtils;

import app.util3.Analytics;
import app.util3.ToastUtils;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.MyWorkDataResponse;
import com.torrator.qingyan.bean.agent.itemData;
import com.torrator.qingyan.bean.bigimage.BigImageCommonData;
import com.torrator.qingyan.core.widget.photoview.preview.PreviewActionConfig;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.home.AgentManagerDialogFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.torrator.qingyan.core.widget.photoview.preview.PreviewParams;
import preview.PreviewActionListener;

import org.json.JSONObject;

public class ImageGridFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private View errorView;
    /**
     * Preview built by the latest lookBigImage call; loadMore also appends each new page to it
     * once it exists, and nothing resets it afterwards.
     */
    private ImagePreviewBuilder photoView;
    /**
     * Set while a fetch started from the preview's paging is in flight; onLoadMore ignores paging
     * requests while it is set.
     */
    private boolean isPreviewLoading = false;
    /**
     * Last page number requested, starting at 1; loadMore and the preview paging both increment it
     * before fetching, and refresh sets it back to 1.
     */
    private int page = 1;
    private final int pageSize = 30;
    private boolean isLoading = false;
    /**
     * Whether more pages are expected, from the server's has_more or from a full page; refresh
     * starts it at true, and a failed load sets it false, which stops scroll paging until the next
     * refresh.
     */
    private boolean hasMore = true;
    /**
     * Bumped by every refresh; loadMore captures it and drops its callback if a refresh has
     * happened since, so a stale page is never appended to the new list.
     */
    private int loadGeneration = 0;
    private ImageGridAdapter adapter;
    private LoadingFooterAdapter footerAdapter;

    public static ImageGridFragment newInstance() {
        return new ImageGridFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);
        errorView = view.findViewById(R.id.error_view);
        View btnRetry = view.findViewById(R.id.btn_error_retry);
        if (btnRetry != null) {
            btnRetry.setOnClickListener(v -> {
                if (errorView != null)
                    errorView.setVisibility(View.GONE);
                // The spinner is turned on here because refresh itself only turns it off when the
                // request ends.
                swipeRefreshLayout.setRefreshing(true);
                refresh();
            });
        }

        adapter = new ImageGridAdapter();
        footerAdapter = new LoadingFooterAdapter();
        adapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, itemData item) {
                // open big image viewer at position, pass allImageUrls
                ArrayList<String> main = getAllImageUrls();
                // position indexes the adapter's items, while getAllImageUrls skips items with no
                // URL, so the two line up only while every item has an image URL.
                lookBigImage(main, position);
            }

            @Override
            public void onItemLongClick(int position, itemData item, View view) {
                showOverlay(view, position);
            }

        });
        // The footer sits after all grid items, so any position at or past adapter.getItemCount()
        // is the footer row.
        ConcatAdapter concateAdapter = new ConcatAdapter(adapter, footerAdapter);
        recyclerView.setAdapter(concateAdapter);
        HorizontalSwipeGuard.attach(recyclerView);
        ViewPagerInputLocker.attach(this, recyclerView, R.id.view_pager);


        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        int gutter = getResources().getDimensionPixelSize(R.dimen.video_grid_gutter);
        int rowSpacing = getResources().getDimensionPixelSize(R.dimen.video_grid_row_spacing);
        recyclerView.addItemDecoration(new SimpleGridSpacingDecoration(3, gutter, rowSpacing));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer spans all 3 columns and each image takes one; with 30 items, position
                // 30 is the footer and gets span 3.
                if (position >= adapter.getItemCount())
                    return gridLayoutManager.getSpanCount();
                else
                    return 1;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(() -> refresh());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                // Prefetches when the last visible position is within four of the end: with 30
                // items, reaching position 26 calls loadMore.
                if (!isLoading && hasMore && lastVisible >= adapter.getItemCount() - 4) {
                    loadMore();
                }
            }
        });

        // The first load runs once the views exist; the spinner is shown by hand because
        // setRefreshing(true) does not call the refresh listener.
        swipeRefreshLayout.setRefreshing(true);
        refresh();
    }


    /**
     * Opens the preview on a copy of urls at index, routes its edit, video, share and VIP actions
     * to other screens, and lets its paging pull more images from the grid or the server.
     */
    private void lookBigImage(List<String> urls, int index) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ct", "mine_history_click");
        params.put("ctid", "图库");
        Analytics.getInstance().sendClickWithParams("sdbar", params);

        // Cleared so a flag left from an earlier preview cannot block paging in this one.
        isPreviewLoading = false;
        photoView = ImagePreviewBuilder
                .with(this.getActivity())
                .setUrls(new ArrayList<>(urls))
                .setCommonData(new BigImageCommonData("", "", "65a232c082ff90a2ad2f15e2"))
                .setType(2)
                .setShowIndicator(true)
                .setActionConfig(new PreviewActionConfig(true, true, false, false, true, true, true))
                .setIndex(index).setImageLoader((position, url, imageView) ->
                        Glide.with(imageView.getContext()).load(url).into(imageView)).build();
        photoView.setActionListener(new PreviewActionListener() {
            @Override
            public void onClickAIEdit(String url) {
                ChatNavigator.INSTANCE.openChatWithInput(ImageGridFragment.this.requireContext(), url);
            }

            @Override
            public void onClickGenerateVideo(String url, String promptWord) {
                ChatNavigator.INSTANCE.openImageDraw(url, promptWord, ImageGridFragment.this.requireContext());
            }

            @Override
            public void onShareClick(String url) {
                AgentManagerDialogFragment.showShareFragment(ImageGridFragment.this.getParentFragmentManager(), "", "16", "bigImage", url);
            }

            @Override
            public void onBuyVipClick() {
                ChatNavigator.INSTANCE.openChatWithInput(ImageGridFragment.this.requireContext(), null);
            }
        });
        photoView.setLoadMoreListener(new PreviewParams.LoadMoreListener() {
            @Override
            public void onLoadMore(int position) {
                // Ignores preview paging while a preview-triggered or grid fetch is still running.
                if (isPreviewLoading || isLoading) return;
                // When the grid already holds items from position on, they are handed over without
                // a request: with 60 items and position 30, items 30 to 59 are appended.
                if (position < adapter.getItems().size()) {
                    photoView.appendImages(getImageUrlsFrom(position), hasMore);
                } else {
                    // With nothing left on the server, an empty append with false tells the
                    // preview paging is over.
                    if (!hasMore) {
                        photoView.appendImages(new ArrayList<>(), false);
                        return;
                    }
                    isPreviewLoading = true;
                    // The page counter is shared with loadMore, so the next grid scroll continues
                    // after this page.
                    page++;
                    // Captured so a failure rolls the counter back only when no other request has
                    // advanced it meanwhile.
                    final int requestedPage = page;
                    AMServer.getAIImageList(page, pageSize,
                            new AMRetrofitCallback<MyWorkDataResponse>() {
                                @Override
                                public void success(MyWorkDataResponse result) {
                                    ArrayList<String> newImageUrls = new ArrayList<>();
                                    // Local value that shadows the field; it is copied to the
                                    // field only after the grid has been updated.
                                    boolean hasMore = false;
                                    if (result != null && result.getList() != null) {
                                        for (itemData vd : result.getList()) {
                                            if (vd != null && vd.getImage_url() != null) {
                                                newImageUrls.add(vd.getImage_url());
                                            }
                                        }
                                        if (result.getHas_more() != null) {
                                            hasMore = result.getHas_more();
                                        } else {
                                            // Without a has_more flag a full page means more may
                                            // follow: 30 URLs gives true, 29 gives false.
                                            hasMore = newImageUrls.size() >= pageSize;
                                        }
                                    }
                                    photoView.appendImages(newImageUrls, hasMore);
                                    isPreviewLoading = false;
                                    if (adapter != null && result != null && result.getList() != null && !result.getList().isEmpty()) {
                                        // The same page is added to the grid, so the grid's items
                                        // keep matching the preview's list for later paging.
                                        adapter.addItems(result.getList());
                                    }
                                    ImageGridFragment.this.hasMore = hasMore;
                                }
                                @Override
                                public void failed(int code, String msg) {
                                    isPreviewLoading = false;
                                    // Example: page went from 2 to 3 for this request; if it is
                                    // still 3 it drops back to 2, so the same page is requested
                                    // next time.
                                    if (page == requestedPage) page--;
                                }
                            });
                }
            }
        });
        photoView.show(null);
    }

    /**
     * Deletes the record at position on the server; on success the row is found again by id,
     * because the list may have changed while the request ran.
     */
    private void gotoRemove(int position, View view) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ct", "mine_history_delete");
        params.put("ctid", "图库");
        Analytics.getInstance().sendClickWithParams("sdbar", params);
        List<itemData> list = adapter.getItems();
        // Out-of-range positions and items without an id are ignored with no request sent.
        if (list == null || position < 0 || position >= list.size()) return;
        itemData remove = list.get(position);
        String id = remove != null ? remove.getId() : null;
        if (id == null || id.isEmpty()) return;
        // Disabled to stop repeated taps while the request runs; only the success path enables it
        // again.
        view.setEnabled(false);
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put throws only for a null name or a non-finite number, and neither can
            // occur with a non-empty string id.
            json.put("id", id);
        } catch (Exception ignore) {
        }
        com.torrator.qingyan.network.AMServer.delDrawHistoryRecordList(json.toString(), new com.torrator.qingyan.network.AMRetrofitCallback<Object>() {
            @Override
            public void failed(int code, String msg) {
                ToastUtils.showToastAsync("删除失败");
            }

            @Override
            public void success(Object res) {
                try {
                    if (adapter != null) {
                        // Removes the row whose id matches the deleted item, then notifies only
                        // that row.
                        List<itemData> items = adapter.getItems();
                        int index = -1;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) != null && id.equals(items.get(i).getId())) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            items.remove(index);
                            adapter.notifyItemRemoved(index);
                        }
                        // An emptied grid shows the empty view, the same state refresh uses for an
                        // empty first page.
                        if (adapter != null && adapter.getItems().isEmpty() && emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        view.setEnabled(true);
                    }
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Shows a 192 by 52 dp popup near the long-pressed cell; a tap anywhere on its content
     * dismisses it and deletes the item at position.
     */
    private void showOverlay(View anchorView, int position) {
        Log.d("ImageGridFragment", "Attempting to show overlay via anchor view");

        // 加载菜单布局
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View menuView = inflater.inflate(R.layout.layout_float_delete_menu, null);
        int nightModeFlags = getResources().getConfiguration().uiMode;
        // 测量菜单尺寸
        menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // 创建 PopupWindow
        PopupWindow popupWindow = new PopupWindow(menuView,
                ScreenUtils.dpToPx(192.0F),
                ScreenUtils.dpToPx(52.0F),
                true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setElevation(ScreenUtils.dpToPx(10.0F));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        menuView.setOnClickListener(v -> {
            popupWindow.dismiss();
            gotoRemove(position, v);
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, by tap, outside touch or back, puts the anchor back at full
                // opacity.
                anchorView.setAlpha(1.0f);
            }
        });
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // 获取屏幕宽度
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // 计算 PopupWindow 的默认 X 偏移量 (居中对齐)
        int popupWidth = ScreenUtils.dpToPx(192.0F);

        // showAsDropDown offsets from the anchor's left edge, so this centres the popup over the
        // anchor: a 300 px anchor and a 576 px popup give 150 - 288 = -138.
        int xOffset = anchorView.getWidth() / 2 - popupWidth / 2;
        int yOffset = -anchorView.getHeight() + ScreenUtils.dpToPx(20.0F); // 弹窗显示在图片左上角偏下的位置

        // 检查是否会超出屏幕左右边界
        int margin = ScreenUtils.dpToPx(10.0F); // 最小边距

        // Worked at 3 px per dp, margin 30 px: an anchor at x = 20 with offset -138 puts the popup
        // at -118, so xOffset becomes -138 + 148 = 10; the final 20 dp makes it 70, leaving the
        // popup at x = 90.
        if (location[0] + xOffset < margin) {
            // 如果超出左边界，调整 xOffset 确保弹窗左边距至少为 margin
            xOffset += (margin - (location[0] + xOffset));
        } else if (location[0] + xOffset + popupWidth > screenWidth - margin) {
            // 如果超出右边界，先移回超出屏幕的部分，再向右移动 50dp
            xOffset -= (location[0] + xOffset + popupWidth - screenWidth);
            xOffset += ScreenUtils.dpToPx(50.0F);
        } else {
            xOffset += ScreenUtils.dpToPx(40.0F);
        }
        // 再向右移动 20dp
        xOffset += ScreenUtils.dpToPx(20.0F);
        // yOffset of minus the anchor height plus 20 dp places the popup's top 20 dp below the
        // anchor's top edge rather than under it.
        popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void loadMore() {
        isLoading = true;
        footerAdapter.setVisible(true);
        page++;
        final int generation = loadGeneration;
        com.torrator.qingyan.network.AMServer.getAIImageList(page, pageSize, new com.torrator.qingyan.network.AMRetrofitCallback<MyWorkDataResponse>() {
            @Override
            public void success(MyWorkDataResponse result) {
                // A refresh started after this request now owns the list, so the result is
                // dropped; page needs no rollback because refresh already reset it.
                if (generation != loadGeneration) return;
                List<itemData> add = result != null ? result.getList() : null;
                adapter.addItems(add);
                isLoading = false;
                boolean more = false;
                if (result != null) {
                    // has_more wins when present; otherwise a full page of 30 items means more may
                    // follow.
                    if (result.getHas_more() != null) more = result.getHas_more();
                    else more = add != null && add.size() >= pageSize;
                }
                hasMore = more;
                footerAdapter.setVisible(false);
                if (photoView != null) {
                    photoView.appendImages(mapToUrls(add), hasMore);
                }
            }

            @Override
            public void failed(int code, String msg) {
                if (generation != loadGeneration) return;
                isLoading = false;
                // A failed page stops scroll paging until the next refresh, and page stays
                // incremented.
                hasMore = false;
                footerAdapter.setVisible(false);
            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refresh() {
        page = 1;
        hasMore = true;
        isLoading = true;
        // Invalidates any loadMore still in flight so its callback is ignored.
        loadGeneration++;
        // The footer is hidden here because a loadMore that is now discarded will never hide it
        // itself.
        footerAdapter.setVisible(false);
        com.torrator.qingyan.network.AMServer.getAIImageList(page, pageSize, new com.torrator.qingyan.network.AMRetrofitCallback<MyWorkDataResponse>() {
            @Override
            public void success(MyWorkDataResponse result) {
                List<itemData> vds = result != null ? result.getList() : null;
                adapter.setItems(vds);
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                // No result means no more pages; otherwise has_more wins, falling back to whether
                // a full page of 30 items came back.
                hasMore = result != null && (result.getHas_more() != null ? result.getHas_more() : (vds != null && vds.size() >= pageSize));
                boolean empty = vds == null || vds.isEmpty();
                if (emptyView != null)
                    emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                if (errorView != null)
                    errorView.setVisibility(View.GONE);
            }

            @Override
            public void failed(int code, String msg) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                hasMore = false;
                // The error view replaces the grid only when nothing is shown; a failed refresh
                // over existing items keeps them visible.
                if (adapter.getItemCount() == 0) {
                    if (errorView != null)
                        errorView.setVisibility(View.VISIBLE);
                    if (emptyView != null)
                        emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Null items and null URLs are skipped, so the result can be shorter than the item list.
     */
    private ArrayList<String> getAllImageUrls() {
        ArrayList<String> urls = new ArrayList<>();
        if (adapter != null && adapter.getItems() != null) {
            for (itemData vd : adapter.getItems()) {
                if (vd != null && vd.getImage_url() != null)
                    urls.add(vd.getImage_url());
            }
        }
        return urls;
    }

    /**
     * Returns the URLs of items from position to the end; a position at or past the end gives an
     * empty list.
     */
    private ArrayList<String> getImageUrlsFrom(int position) {
        ArrayList<String> list = new ArrayList<>();
        if (adapter != null && adapter.getItems() != null) {
            List<itemData> items = adapter.getItems();
            if (position < items.size()) {
                for (int i = position; i < items.size(); i++) {
                    itemData vd = items.get(i);
                    if (vd != null && vd.getImage_url() != null)
                        list.add(vd.getImage_url());
                }
            }
        }
        return list;
    }

    /**
     * Same null filtering as getAllImageUrls, applied to one fetched page; a null list gives an
     * empty result.
     */
    private ArrayList<String> mapToUrls(List<itemData> list) {
        ArrayList<String> urls = new ArrayList<>();
        if (list != null) {
            for (itemData vd : list) {
                if (vd != null && vd.getImage_url() != null)
                    urls.add(vd.getImage_url());
            }
        }
        return urls;
    }
}
