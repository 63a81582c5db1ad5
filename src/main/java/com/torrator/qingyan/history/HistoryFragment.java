/*
 * Shows the user's recent conversations in a RecyclerView with time-group headers, a sticky
 * header, paged loading, a batch-delete edit mode and a left-swipe gesture that asks for the page
 * to close. Fetched rows are kept in botSegment, and rebuildMergedList groups them by time, hands
 * the result to the adapter, sets the empty state and may start another page load. A full reload
 * (requestData or addNewSession) resets paging and increments pageGeneration, so page responses
 * that arrive late are dropped. Edit-state, reload and close requests travel over EventBus,
 * registered between onResume and onPause, and over MQTT events observed from onCreate.
 */
package com.torrator.qingyan.history;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.LoadingDialogManager;
import app.dialog.CustomAlertDialog;
import app.util.ScreenUtils;
import app.util3.AppConfig;
import app.util3.CollectionUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.ViewExtKt;
import app.util3.WindowUtils;

import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;
import com.torrator.qingyan.flutter.HomeFlutterFragment;
import com.torrator.qingyan.history.search.SearchHistoryActivity;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource;
import com.torrator.qingyan.network.mqtt.MqttManager;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.logging.Logger;

/**
 * 历史页面
 */
public class HistoryFragment extends Fragment {

    private static final String TAG = "HistoryFragment";

    private View mRootView;
    private RecyclerView mHistoryView;
    private HistoryAdapter mHistoryAdapter;
    /**
     * Conversation rows as fetched, plus a trailing loading or no-more footer while paging. The
     * adapter list is always derived from this by rebuildMergedList, so change this list and
     * rebuild rather than editing the adapter list directly.
     */
    private List<HistroyData> botSegment = new ArrayList<>();
    private LinearLayout mHistortLoading;
    /**
     * True while a next-page request is in flight, which blocks a second one. Full reloads and
     * both page callbacks set it back to false.
     */
    private boolean isLoading = false;
    /**
     * Passed to every fetch. The select-all toggle sets it and switchEditState clears it.
     */
    private boolean selectAll = false;
    /**
     * Last page merged into botSegment; the next load asks for currentPage + 1, and a full reload
     * resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Incremented by each full reload; a page callback compares the value it captured with this
     * one. Example: a page-2 load starts at generation 3, the user refreshes (generation 4), and
     * the page-2 result is then ignored.
     */
    private int pageGeneration = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout mllHistoryEmpty;
    private ImageView mIvHistoryEmpty;
    private TextView mTvHistoryEmpty;
    private LinearLayout mllHistoryRefresh;
    private StickyHeaderDecoration mStickyHeaderDecoration;
    /**
     * Created on the first rename and refilled through updateInput afterwards, so one dialog
     * instance serves every row.
     */
    private HistoryRenameDialog dialog;
    /**
     * Registered in onCreateView; an OK result from the search screen reloads the list.
     */
    private ActivityResultLauncher searchLauncher;
    /**
     * Zero means no touch start has been recorded for the current gesture; ACTION_UP puts it back
     * to zero.
     */
    private float startX = 0;
    private float endX;
    /**
     * Set while a move qualifies as a close swipe, and read on ACTION_UP to decide whether to post
     * the close event.
     */
    private boolean mTouchClose = false;
    private float startY;
    private LinearLayout llNormalTitle;
    private FrameLayout flEditTitle;
    private TextView mPageTitle;
    private ImageView ivSearch;
    private LinearLayout llBottomOpt;
    private LinearLayout llDelete;
    private TextView tvDelete;
    private TextView tvBatchOpt;
    private TextView tvSelectAll;
    private TextView tvCancelEdit;
    private ImageView checkBoxAll;
    private View viewSelectAll;

    private OnEditStateChangeListener onEditStateChangeListener;

    /** Told when the list enters or leaves edit (batch delete) mode; HistoryPageFragment shows its top shadow then. */
    public interface OnEditStateChangeListener {
        void onEditStateChange(boolean isEdit);
    }

    /**
     * Holds a single listener; a later call replaces it, and null turns the callback off because
     * switchEditState checks for null.
     */
    public void setOnEditStateChangeListener(OnEditStateChangeListener listener) {
        onEditStateChangeListener = listener;
    }

    public static HistoryFragment newInstance(String url, String flavor) {
        return new HistoryFragment();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRootView != null) {
            mRootView.setBackgroundColor(
                    getResources().getColor(R.color.background)
            );
        }
        updateColor();
        mHistoryAdapter.notifyDataSetChanged();
        requestData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observed with the fragment as lifecycle owner, so events arrive only while the fragment
        // is started and the observer goes away when it is destroyed.
        if (MqttManager.getInstance().liveData() != null) {
            MqttManager.getInstance().liveData().observe(this, event -> {
                if (event != null) {
                    // A finished conversation or agent chat reloads the list through refreshData;
                    // any other bizType and null events are ignored.
                    if (TextUtils.equals("conversation_finish", event.bizType)
                            || TextUtils.equals("chat_agent", event.bizType)) {
                        refreshData();
                    }
                }

            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Order matters: initViews finds the views the other steps use, and initRecyclerView
        // creates the adapter before initAdapterCallbacks and initEditMode attach to it.
        mRootView = inflater.inflate(R.layout.fragment_history, container, false);
        initViews();
        initSearchLauncher();
        initRecyclerView();
        initAdapterCallbacks();
        initEditMode();
        initSwipeRefresh();
        initTouchClose();

        mPageTitle.setText("最近对话");
        mPageTitle.setVisibility(View.VISIBLE);
        // Hides the navigation views and leaves only the chat section visible.
        hideTabNavigation();
        updateColor();
        // First load of page 1.
        requestData();

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void getAgentRecentData() {}

    @SuppressLint("SetTextI18n")
    public void requestData() {
        mHistortLoading.setVisibility(View.VISIBLE);
        isLoading = false;
        currentPage = 1;
        // Invalidates any page request already in flight.
        pageGeneration++;

        HistoryDataUtil.fetchHistoryData("all", selectAll, new HistoryDataUtil.BotDataCallback() {
            @Override
            public void onResult(List<HistroyData> list, boolean hasMore) {
                mHistortLoading.setVisibility(View.GONE);
                mHistoryAdapter.sethasMore(hasMore);
                currentPage = 1;
                // Copies the result so later changes to botSegment never touch the list the
                // callback received.
                botSegment = new ArrayList<>(list);
                updateDeleteBtnShow();
                rebuildMergedList();
                // Posted so the scroll runs after the RecyclerView has taken in the rebuilt list.
                mHistoryView.post(() -> mHistoryView.scrollToPosition(0));
            }

            @Override
            public void onError(int code, String msg) {
                mHistortLoading.setVisibility(View.GONE);
                // The list is emptied and rebuilt first; rebuildMergedList then shows the plain
                // empty state, and the next call replaces it with the network-error state and
                // retry button. Swapping the two calls would leave the plain empty state on
                // screen.
                botSegment.clear();
                rebuildMergedList();
                setEmptyViewVisibility(true, true);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent historyEvent) {
        String event = historyEvent.getMessage();
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // Logs a page view, then reloads without the loading layout.
        if (event.equals("history_data")) {
            Map<String, String> properties = new HashMap<>();
            properties.put("ct", "pc_guide");
            Analytics.getInstance().sendPageViewWithParams("cebianlan", properties);
            addNewSession(false);
        } else if (event.equals("history_page_finsh")) {
            switchEditState(false);
        } else if (event.equals("history_empty_view")) {
            // Events carrying the isHistoryDiloag flag are skipped here.
            if (!historyEvent.isHistoryDiloag()) {
                requestData();
            }
        } else if (event.equals("history_switch_edit_state")) {
            if (!historyEvent.isHistoryDiloag()) {
                switchEditState(historyEvent.isEditState);
            }
        }
        // Removes the event if it is the current sticky one, so a sticky post is not delivered
        // again on the next register.
        EventBus.getDefault().removeStickyEvent(historyEvent);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addNewSession(boolean isLocal) {
        if (getActivity() != null) {
            ((HomePagerActivity) getActivity()).newSessionAdded = false;
        }
        isLoading = false;
        currentPage = 1;
        // Like requestData, invalidates pending page loads.
        pageGeneration++;
        HistoryDataUtil.fetchHistoryData("all", selectAll, new HistoryDataUtil.BotDataCallback() {
            @Override
            public void onResult(List<HistroyData> list, boolean hasMore) {
                updateDeleteBtnShow();
                mHistoryAdapter.sethasMore(hasMore);
                currentPage = 1;
                botSegment = new ArrayList<>(list);
                rebuildMergedList();
                mHistoryView.post(() -> mHistoryView.scrollToPosition(0));
            }

            @Override
            public void onError(int code, String msg) {
                mHistortLoading.setVisibility(View.GONE);
                botSegment.clear();
                rebuildMergedList();
                setEmptyViewVisibility(true, true);
            }
        });

    }

    @Override
    public void onPause() {
        // Paired with register in onResume. EventBus throws when an already registered subscriber
        // registers again, so both calls must stay in step.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (getActivity() != null) {
            // Hides the soft keyboard each time the page comes back to the front.
            WindowUtils.hideKeyboard(this.getActivity(), getActivity());
            HomePagerActivity activity = (HomePagerActivity) getActivity();
            // Reloads when the host reports that a session was added while this page was away.
            if (activity != null && activity.newSessionAdded) {
                addNewSession(true);
            }
            // Both conditions can hold, giving two page-1 reloads; each replaces botSegment, so
            // the list shows whichever response arrives last.
            if (AppConfig.getInstance().needRequestData) {
                requestData();
            }
        }
    }

    private void initViews() {
        mHistoryView = mRootView.findViewById(R.id.rv_history);
        mHistortLoading = mRootView.findViewById(R.id.ll_loading);
        swipeRefreshLayout = mRootView.findViewById(R.id.swipe_refresh_layout);

        llNormalTitle = mRootView.findViewById(R.id.ll_normal_title);
        flEditTitle = mRootView.findViewById(R.id.fl_edit_title);
        mPageTitle = mRootView.findViewById(R.id.tv_page_title);
        ivSearch = mRootView.findViewById(R.id.iv_search);

        llBottomOpt = mRootView.findViewById(R.id.ll_bottom_opt);
        llDelete = mRootView.findViewById(R.id.ll_batch_delete);
        tvDelete = mRootView.findViewById(R.id.tvDelete);
        tvBatchOpt = mRootView.findViewById(R.id.tvBatchOpt);
        tvSelectAll = mRootView.findViewById(R.id.tvSelectAll);
        tvCancelEdit = mRootView.findViewById(R.id.tv_cancel_edit);
        checkBoxAll = mRootView.findViewById(R.id.cbAll);
        viewSelectAll = mRootView.findViewById(R.id.viewSelectAll);

        mllHistoryEmpty = mRootView.findViewById(R.id.ll_history_empty);
        mllHistoryEmpty.setVisibility(View.GONE);
        mIvHistoryEmpty = mRootView.findViewById(R.id.iv_history_empty);
        mTvHistoryEmpty = mRootView.findViewById(R.id.tv_history_empty);
        mllHistoryRefresh = mRootView.findViewById(R.id.ll_history_refresh);
        // The refresh button appears only in the network-error state.
        mllHistoryRefresh.setOnClickListener(v -> refreshData());
    }

    /**
     * Logs the same page view as the history_data event and reloads through addNewSession.
     */
    public void refreshData() {
        Map<String, String> properties = new HashMap<>();
        properties.put("ct", "pc_guide");
        Analytics.getInstance().sendPageViewWithParams("cebianlan", properties);
        addNewSession(true);
    }

    /**
     * Hides any of the tab and navigation views the layout has, each checked for null.
     * cl_chat_parent is not checked, so the layout must contain it.
     */
    private void hideTabNavigation() {
        View mTvRecentChat = mRootView.findViewById(R.id.tv_chat_recent);
        View mTvReagentConversation = mRootView.findViewById(R.id.tv_renet_agent);
        View mTvChatNavigation = mRootView.findViewById(R.id.tv_chat_nav);
        View mTvAgentNavigation = mRootView.findViewById(R.id.tv_agent_nav);
        View mIvUnreadAgent = mRootView.findViewById(R.id.iv_unread);
        View mClAgentParent = mRootView.findViewById(R.id.cl_agent_parent);
        if (mTvRecentChat != null) {
            mTvRecentChat.setVisibility(View.GONE);
        }
        if (mTvReagentConversation != null) {
            mTvReagentConversation.setVisibility(View.GONE);
        }
        if (mTvChatNavigation != null) {
            mTvChatNavigation.setVisibility(View.GONE);
        }
        if (mTvAgentNavigation != null) {
            mTvAgentNavigation.setVisibility(View.GONE);
        }
        if (mIvUnreadAgent != null) {
            mIvUnreadAgent.setVisibility(View.GONE);
        }
        if (mClAgentParent != null) {
            mClAgentParent.setVisibility(View.GONE);
        }
        mRootView.findViewById(R.id.cl_chat_parent).setVisibility(View.VISIBLE);
    }

    private void initSwipeRefresh() {
        // Starts disabled, so pull-to-refresh does nothing from this setup. The listener reloads
        // and stops the spinner at once, without waiting for the fetch.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            addNewSession(true);
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    private void initSearchLauncher() {
        searchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Reloads only on an OK result and while the fragment still has an activity.
                    if (result.getResultCode() == Activity.RESULT_OK && getActivity() != null) {
                        addNewSession(true);
                    }
                }
        );
    }

    /**
     * An empty list leaves check mode in the adapter, shows the empty layout and hides search;
     * with isNetWorkError it shows the error text and retry button. Otherwise the list and search
     * are shown and the empty layout is hidden. The list view itself is not hidden in the empty
     * case.
     */
    private void setEmptyViewVisibility(boolean isEmpty, boolean isNetWorkError) {
        if (isEmpty) {
            mHistoryAdapter.switchCheckState(false);
            mllHistoryEmpty.setVisibility(View.VISIBLE);
            ivSearch.setVisibility(View.GONE);
            if (isNetWorkError) {
                mIvHistoryEmpty.setImageResource(R.drawable.ic_network_error);
                mTvHistoryEmpty.setText("网络不给力，请稍后尝试");
                mllHistoryRefresh.setVisibility(View.VISIBLE);
            } else {
                mIvHistoryEmpty.setImageResource(R.drawable.ic_history_empty);
                mTvHistoryEmpty.setText("快去开启新对话吧~");
                mllHistoryRefresh.setVisibility(View.GONE);
            }
        } else {
            mHistoryView.setVisibility(View.VISIBLE);
            mllHistoryEmpty.setVisibility(View.GONE);
            ivSearch.setVisibility(View.VISIBLE);
        }
    }

    // -------------------------- 点击跳转搜索历史页 --------------------------
    private void openSearch() {
        // Null when the fragment is detached, in which case nothing is launched.
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SearchHistoryActivity.class);
        searchLauncher.launch(intent);
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mRootView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mHistoryView.setLayoutManager(layoutManager);
        mHistoryAdapter = new HistoryAdapter(mHistoryView, getActivity());
        mHistoryView.setAdapter(mHistoryAdapter);
        // Animations are off, so the whole-list replacements done by rebuildMergedList redraw
        // without item animations.
        mHistoryView.setItemAnimator(null);

        // 吸顶组件初始化
        int stickyHeaderHeight = ScreenUtils.dpToPx(getActivity(), 48.0F);
        // Gives the header title for header rows and null for every other row, including positions
        // outside the adapter list.
        mStickyHeaderDecoration = new StickyHeaderDecoration(position -> {
            if (mHistoryAdapter == null) {
                return null;
            }
            List<HistroyData> dataList = mHistoryAdapter.getmHistoryDataList();
            if (position < 0 || position >= dataList.size()) {
                return null;
            }
            HistroyData data = dataList.get(position);
            if (data.type == HistoryAdapter.ITEM_TYPE_HEADER) {
                return data.headerTitle;
            }
            return null;

        }, stickyHeaderHeight);
        // Cancelling from the sticky header leaves edit mode through EventBus, so the change
        // applies only while this fragment is registered.
        mStickyHeaderDecoration.setOnStickyHeaderCancelListener(() -> {
            HistoryEvent expandEvent = new HistoryEvent("history_switch_edit_state", false);
            expandEvent.isEditState = false;
            EventBus.getDefault().post(expandEvent);
        });
        mHistoryView.addItemDecoration(mStickyHeaderDecoration);
        // Lets the sticky header take a tap only when both the press and the release fall inside
        // its height, and passes every other event through.
        mHistoryView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // Set on ACTION_DOWN and cleared when a header tap is handled.
            private boolean mDownInHeader = false;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (mStickyHeaderDecoration == null) {
                    return false;
                }
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // 记录按下时是否在吸顶区域内
                    mDownInHeader = e.getY() <= mStickyHeaderDecoration.getHeaderHeight();
                    return false; // DOWN 不拦截，让子 View 正常响应
                }
                if (e.getAction() == MotionEvent.ACTION_UP && mDownInHeader) {
                    // 只有 DOWN+UP 都在吸顶区域内，才消费这次点击
                    mDownInHeader = false;
                    // handleClick's result decides whether this UP is consumed or passed on to the
                    // rows beneath.
                    return mStickyHeaderDecoration.handleClick(e.getX(), e.getY());
                }
                return false;
            }
        });
        mHistoryView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll step checks whether the next page should load.
                loadMoreIfNeeded(recyclerView, dy);
            }
        });
    }

    private void initAdapterCallbacks() {
        // The header action uses its title as a key: the recent-conversations title opens search
        // and logs a click, and cancel leaves edit mode through EventBus.
        mHistoryAdapter.setHeaderActionClickListener((title, view) -> {
            if ("最近对话".equals(title)) {
                openSearch();
                Map<String, String> properties = new HashMap<>();
                properties.put("ct", "sdbar_search_click");
                Analytics.getInstance().sendClickWithParams("cebianlan", properties);
            } else if ("cancel".equals(title)) {
                HistoryEvent expandEvent = new HistoryEvent("history_switch_edit_state", false);
                expandEvent.isEditState = false;
                EventBus.getDefault().post(expandEvent);
            }
        });
        mHistoryAdapter.setItemClick(new HistoryAdapter.onItemClick() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClickRename(XiaoZhiHistoryData historyData) {
                // Reuses the dialog so a second rename only swaps in the new title and id.
                if (dialog == null) {
                    dialog = new HistoryRenameDialog(historyData.title, historyData.id,
                            (s, s2) -> {
                                mHistoryAdapter.updateTitle(s, s2);
                                return null;
                            }, HistoryRenameDialog.RenameTarget.CONVERSATION);
                } else {
                    dialog.updateInput(historyData.title, historyData.id);
                }
                dialog.show(getChildFragmentManager(), "historyRename");
            }

            @Override
            public void onDelClick(String id) {
                // If the deleted conversation is the open one, a new conversation starts first.
                // The resync is posted to run after the current call finishes; it copies the
                // adapter's conversation and no-more rows back into botSegment, rebuilds, and
                // tells the chat side to refresh.
                maybeResetConversationAfterDelete(Collections.singletonList(id));
                mHistoryView.post(() -> {
                    resyncBotSegmentFromAdapter();
                    rebuildMergedList();
                    EventBus.getDefault().post(new ChatEvent("refresh_data"));
                });
            }

            @Override
            public void onClickRenameGroup(String id, String name) {}

            @Override
            public void onClickRenameAgent(String id, String name, boolean isClaw) {}

            @Override
            public void onCreateTopic(String assistId) {}

            @Override
            public void topAssisant(String assistId) {}

            @Override
            public void cancleTopAssisant(String assistId) {}

            @Override
            public void onClick(String id, String title, String name) {}

            @Override
            public void onClickCheckItem() {
                // Keeps the select-all box in step with the adapter after a single row is checked
                // or unchecked.
                checkBoxAll.setSelected(mHistoryAdapter.currentIsSelectAll());
                updateDeleteBtnShow();
            }

            @Override
            public void refreshHistory() {}
        });
    }

    private void initEditMode() {
        // Each action is throttled to one click per 500 ms, so a double tap cannot open two search
        // screens or two delete dialogs.
        ViewExtKt.throttleClicks(ivSearch, 500, view -> {
            openSearch();
            return null;
        });
        ViewExtKt.throttleClicks(tvCancelEdit, 500, view -> {
            HistoryEvent expandEvent = new HistoryEvent("history_switch_edit_state", false);
            expandEvent.isEditState = false;
            EventBus.getDefault().post(expandEvent);
            return null;
        });
        ViewExtKt.throttleClicks(viewSelectAll, 500, view -> {
            // Flips select-all, applies it to every row and stores it in selectAll for later
            // fetches.
            boolean isSelected = !checkBoxAll.isSelected();
            checkBoxAll.setSelected(isSelected);
            mHistoryAdapter.switchSelectAll(isSelected);
            selectAll = isSelected;
            updateDeleteBtnShow();
            return null;
        });
        ViewExtKt.throttleClicks(llDelete, 500, view -> {
            showConfirmDialog();
            return null;
        });
    }

    /**
     * Switches the adapter, sticky header and title bars between edit and normal mode. Item
     * decorations are invalidated so the sticky header redraws at once.
     */
    private void switchEditState(boolean isEdit) {
        mHistoryAdapter.switchCheckState(isEdit);
        if (mStickyHeaderDecoration != null) {
            mStickyHeaderDecoration.setEditMode(isEdit);
        }
        if (mHistoryView != null) {
            mHistoryView.invalidateItemDecorations();
        }
        if (isEdit) {
            llNormalTitle.setVisibility(View.GONE);
            flEditTitle.setVisibility(View.VISIBLE);
            // Slides the bottom bar up from 72 dp below its place to 0 over 200 ms with an ease
            // curve.
            PathInterpolator pathInterpolator = new PathInterpolator(0.64f, 0.17f, 0.34f, 0.86f);
            float startY = ScreenUtils.dpToFloat(72.0F);
            ObjectAnimator animator = ObjectAnimator.ofFloat(llBottomOpt, "translationY", startY, 0);
            animator.setDuration(200);
            animator.setInterpolator(pathInterpolator);
            animator.start();
            llBottomOpt.setVisibility(View.VISIBLE);
        } else {
            llNormalTitle.setVisibility(View.VISIBLE);
            flEditTitle.setVisibility(View.GONE);
            // Leaving edit mode clears the select-all box and refreshes the delete button state.
            checkBoxAll.setSelected(false);
            updateDeleteBtnShow();
            llBottomOpt.setVisibility(View.GONE);
        }
        // Select-all is reset whichever way the mode switches.
        selectAll = false;
        if (onEditStateChangeListener != null) {
            onEditStateChangeListener.onEditStateChange(isEdit);
        }
    }

    private void showConfirmDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The selection is captured when the dialog is built; confirming deletes this snapshot
        // even if rows change while the dialog is open.
        List<HistroyData> selectedList = mHistoryAdapter.getSelectedConversations();
        int selectCount = selectedList.size();
        CustomAlertDialog mConfirmDialog = new CustomAlertDialog(activity);
        mConfirmDialog.build()
                .reset()
                .setTitle(HistoryDataUtil.getDeleteConfirmTitle(selectCount, activity))
                .setNegativeButton(R.string.cancel, R.color.text_b1, view -> {
                    // do nothing
                })
                .setPositiveButton(R.string.confirm_delete, R.color.phone_code_resend, v -> {
                    // Shows a blocking loading dialog through the activity's fragment manager
                    // until the request answers.
                    if (activity.getFragmentManager() != null) {
                        LoadingDialogManager.getInstance()
                                .show(activity.getFragmentManager(), "删除中...");
                    }
                    deleteHistoryRecords(selectedList);
                })
                .show();
    }

    /**
     * Sends the ids of the given rows in one request. Each row must carry xiaoZhiHistoryData,
     * because its id is read without a null check.
     */
    private void deleteHistoryRecords(List<HistroyData> list) {
        List<String> ids = new ArrayList<>();
        for (HistroyData data : list) {
            ids.add(data.xiaoZhiHistoryData.id);
        }
        HistoryRecordDataSource.INSTANCE.deleteHistoryRecords(ids, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int errorCode, String msg) {
                // On failure the list and edit mode stay as they were; only the loading dialog
                // closes and a toast appears.
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastAsync("网络异常，请稍后重试");
                Logger.debug(TAG, "deleteHistoryRecords failed code: "
                        + errorCode + " msg: " + msg);
            }

            @Override
            public void success(Object response) {
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastAsync("已删除");
                // Removes the rows locally instead of fetching again, and reloads page 1 only when
                // no conversation row is left.
                removeDeletedBotSegmentItems(list);
                rebuildMergedList();
                if (!hasBotConversation(botSegment)) {
                    addNewSession(true);
                }
                // Leaves edit mode through EventBus, then starts a new conversation if the open
                // one was among those deleted.
                HistoryEvent expandEvent = new HistoryEvent("history_switch_edit_state", false);
                expandEvent.isEditState = false;
                EventBus.getDefault().post(expandEvent);
                maybeResetConversationAfterDelete(ids);

            }
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void loadMoreIfNeeded(RecyclerView rv, int dy) {
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (dy > 0 && lm != null && !isLoading && mHistoryAdapter.isHashMore()) {
            int lastVisibleItemPosition = lm.findLastCompletelyVisibleItemPosition();
            int nextCutIndex = 2;
            if (lastVisibleItemPosition < mHistoryAdapter.getItemCount() - nextCutIndex) {
                return;
            }
            isLoading = true;
            // Replaces any old footer with a loading row, with id "2", so only one footer shows
            // while the page loads.
            List<HistroyData> newSegment = new ArrayList<>();
            for (HistroyData data : botSegment) {
                if (data.type != HistoryAdapter.ITEM_TYPE_LOADING && data.type != HistoryAdapter.ITEM_TYPE_NOMORE) {
                    newSegment.add(data);
                }
            }
            HistroyData loading = new HistroyData();
            loading.setType(HistoryAdapter.ITEM_TYPE_LOADING);
            loading.setId("2");
            newSegment.add(loading);
            botSegment = newSegment;
            rebuildMergedList();

            int nextPage = currentPage + 1;
            // Captured so the callbacks can tell whether a full reload has happened since this
            // request began.
            final int generation = pageGeneration;
            HistoryDataUtil.fetchMoreBot(nextPage, "all", selectAll, new HistoryDataUtil.BotDataCallback() {
                @Override
                public void onResult(List<HistroyData> list, boolean hasMore) {
                    if (generation != pageGeneration) {
                        return;
                    }
                    mHistoryAdapter.sethasMore(hasMore);
                    // Advances the page only when the response is accepted, so a dropped response
                    // leaves currentPage as it was.
                    currentPage = nextPage;
                    List<HistroyData> updatedList = new ArrayList<>();
                    for (HistroyData data : botSegment) {
                        if (data.type != HistoryAdapter.ITEM_TYPE_LOADING && data.type != HistoryAdapter.ITEM_TYPE_NOMORE) {
                            updatedList.add(data);
                        }
                    }
                    updatedList.addAll(list);
                    // On the last page a no-more footer, with id "1", closes the list.
                    if (!hasMore) {
                        HistroyData data = new HistroyData();
                        data.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                        data.setId("1");
                        updatedList.add(data);
                    }
                    botSegment = updatedList;
                    updateDeleteBtnShow();
                    isLoading = false;
                    rebuildMergedList();
                }

                @Override
                public void onError(int code, String msg) {
                    if (generation != pageGeneration) {
                        return;
                    }
                    List<HistroyData> updatedList = new ArrayList<>();
                    for (HistroyData data : botSegment) {
                        if (data.type != HistoryAdapter.ITEM_TYPE_LOADING && data.type != HistoryAdapter.ITEM_TYPE_NOMORE) {
                            updatedList.add(data);
                        }
                    }
                    // An error drops the loading row, adds the no-more footer and turns paging
                    // off, so scrolling stops retrying until a full reload turns it back on.
                    HistroyData data = new HistroyData();
                    data.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                    data.setId("1");
                    updatedList.add(data);
                    botSegment = updatedList;
                    mHistoryAdapter.sethasMore(false);
                    isLoading = false;
                    rebuildMergedList();
                }
            });
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void rebuildMergedList() {
        if (mHistoryAdapter == null) {
            return;
        }
        List<HistroyData> mergedList = new ArrayList<>();

        // 最近对话（Bot）：有数据走 groupByTime，无数据空列表（setEmptyViewVisibility 显示空态）
        boolean noRecentData = !hasBotConversation(botSegment);
        // Footer rows with no conversation row are dropped, so a lone no-more footer shows the
        // empty state rather than an empty list with a footer.
        List<HistroyData> recentData = noRecentData ? new ArrayList<>() : botSegment;
        List<HistroyData> botGrouped = HistoryDataUtil.groupByTime(recentData, System.currentTimeMillis());
        mergedList.addAll(botGrouped);

        // 更新数量 + 强制刷新吸顶
        if (mStickyHeaderDecoration != null) {
            // Resets the sticky header's agent count and its expanded flag on each rebuild.
            mStickyHeaderDecoration.setClawAgentCount(0);
            mStickyHeaderDecoration.setAgentMoreExpanded(true);
        }
        mHistoryAdapter.setmHistoryDataList(mergedList);
        mHistoryAdapter.notifyDataSetChanged();
        if (mHistoryView != null) {
            mHistoryView.invalidateItemDecorations();
        }

        // 空态
        setEmptyViewVisibility(noRecentData, false);
        // rebuild 完成后检查是否需要分页加载
        loadMoreIfUnderFilled();
    }

    /**
     * Loads another page when the rebuilt list is too short to scroll, because the scroll listener
     * would never fire in that case.
     */
    private void loadMoreIfUnderFilled() {
        if (mHistoryView == null) {
            return;
        }
        // Posted so the check sees the RecyclerView after it has laid out the new list; it returns
        // if the fragment is no longer added.
        mHistoryView.post(() -> {
            if (!isAdded()) {
                return;
            }
            if (mHistoryAdapter == null) {
                return;
            }
            if (isLoading || !mHistoryAdapter.isHashMore()) {
                return;
            }
            RecyclerView rv = mHistoryView;
            // Returns while the list can still scroll down; otherwise it calls loadMoreIfNeeded
            // with a positive dy, as if the user had scrolled.
            if (rv.canScrollVertically(1)) {
                return;
            }
            loadMoreIfNeeded(rv, 1);
        });
    }

    /**
     * Removes conversation rows whose id is among the deleted rows and keeps everything else. If
     * no conversation row remains, footers are dropped too, leaving botSegment empty.
     */
    private void removeDeletedBotSegmentItems(List<HistroyData> deletedList) {
        if (CollectionUtils.isCollectionEmpty(deletedList) || CollectionUtils.isCollectionEmpty(botSegment)) {
            return;
        }
        // Used as a set of ids; rows without data or with an empty id are skipped, and if none
        // remain nothing changes.
        Map<String, Boolean> deletedIds = new HashMap<>();
        for (HistroyData data : deletedList) {
            if (data != null && data.xiaoZhiHistoryData != null
                    && !TextUtils.isEmpty(data.xiaoZhiHistoryData.id)) {
                deletedIds.put(data.xiaoZhiHistoryData.id, Boolean.TRUE);
            }
        }
        if (deletedIds.isEmpty()) {
            return;
        }
        List<HistroyData> updatedBotSegment = new ArrayList<>();
        for (HistroyData data : botSegment) {
            if (data != null && data.type == HistoryAdapter.ITEM_TYPE_BOOT && data.xiaoZhiHistoryData != null
                    && deletedIds.containsKey(data.xiaoZhiHistoryData.id)) {
                continue;
            }
            updatedBotSegment.add(data);
        }
        if (!hasBotConversation(updatedBotSegment)) {
            updatedBotSegment.clear();
        }
        botSegment = updatedBotSegment;
    }

    /**
     * Rebuilds botSegment in place from the adapter, keeping conversation and no-more rows and
     * dropping headers and the loading row, which rebuildMergedList adds back. botSegment is
     * emptied before the null check, so a missing adapter leaves it empty.
     */
    private void resyncBotSegmentFromAdapter() {
        botSegment.clear();
        if (mHistoryAdapter == null) {
            return;
        }
        List<HistroyData> rawList = mHistoryAdapter.getmHistoryDataList();
        for (HistroyData item : rawList) {
            if (item.type == HistoryAdapter.ITEM_TYPE_BOOT || item.type == HistoryAdapter.ITEM_TYPE_NOMORE) {
                botSegment.add(item);
            }
        }
        if (!hasBotConversation(botSegment)) {
            botSegment.clear();
        }
    }

    /**
     * True only if some row is a conversation row with data; footers and headers alone count as no
     * conversations.
     */
    private boolean hasBotConversation(List<HistroyData> dataList) {
        if (CollectionUtils.isCollectionEmpty(dataList)) {
            return false;
        }
        for (HistroyData data : dataList) {
            if (data != null && data.type == HistoryAdapter.ITEM_TYPE_BOOT && data.xiaoZhiHistoryData != null) {
                return true;
            }
        }
        return false;
    }

    private void maybeResetConversationAfterDelete(List<String> deletedIds) {
        String currentId = AppConfig.getInstance().currentConversationId;
        // Acts only when the open conversation id is set and is among the deleted ids.
        if (TextUtils.isEmpty(currentId) || !deletedIds.contains(currentId)) {
            return;
        }
        AppConfig.getInstance().currentConversationId = "";
        // Clears the stored id and opens a new conversation in the chat screen.
        HomeFlutterFragment.openNewConversationSilently();
    }

    /**
     * Picks dark or light colours for the bottom bar, its labels, the select-all box and the
     * title.
     */
    private void updateColor() {
        if (ThemeUtils.isDarkMode()) {
            llBottomOpt.setBackgroundColor(getResources().getColor(R.color.bg_my_work_status_bar_dark));
            tvBatchOpt.setTextColor(getResources().getColor(R.color.color_search_history_title));
            tvSelectAll.setTextColor(getResources().getColor(R.color.color_search_history_title));
            checkBoxAll.setBackgroundResource(R.drawable.bg_history_checkbox_dark);
            if (mPageTitle != null) {
                mPageTitle.setTextColor(getResources().getColor(R.color.color_search_history_title));
            }
        } else {
            llBottomOpt.setBackgroundColor(getResources().getColor(R.color.white));
            tvBatchOpt.setTextColor(getResources().getColor(R.color.text_b1));
            tvSelectAll.setTextColor(getResources().getColor(R.color.text_b1));
            checkBoxAll.setBackgroundResource(R.drawable.bg_history_checkbox);
            if (mPageTitle != null) {
                mPageTitle.setTextColor(Color.parseColor("#1A2029"));
            }
        }
    }

    /**
     * With nothing selected, the delete button is dimmed to 0.4 and disabled. Otherwise it shows
     * the count, capped as text: 150 selected shows "99+", 7 shows "7". It returns early when
     * detached, because getString needs a context.
     */
    private void updateDeleteBtnShow() {
        if (getContext() == null) {
            return;
        }
        int selectedNum = mHistoryAdapter.getSelectNum();
        if (selectedNum == 0) {
            llDelete.setAlpha(0.4f);
            llDelete.setEnabled(false);
            tvDelete.setText(getString(R.string.delete));
        } else {
            llDelete.setAlpha(1.0f);
            llDelete.setEnabled(true);
            String showCount;
            int HISTORY_SHOW_MAX = 99;
            if (selectedNum > HISTORY_SHOW_MAX) {
                showCount = "99+";
            } else {
                showCount = String.valueOf(selectedNum);
            }
            tvDelete.setText(getString(R.string.delete_with_num, showCount));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchClose() {
        mHistoryView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
                mTouchClose = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                endX = event.getX();
                // If no DOWN was seen for this gesture, the first MOVE becomes the start point.
                if (startX == 0) {
                    startX = event.getX();
                    startY = event.getY();
                }
                if (startX > 0
                        && endX - startX < -100 * AppConfig.getInstance().getDensity()
                        && Math.abs(event.getY() - startY) < 60 * AppConfig.getInstance().getDensity()) {
                    mTouchClose = true;
                    // Returning true consumes the move, so the list does not scroll while the
                    // swipe qualifies.
                    return true;
                } else {
                    mTouchClose = false;
                    return false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                startX = 0;
                if (mTouchClose) {
                    // Posts the close event to the main looper after the UP, then clears the flag
                    // so the next gesture starts fresh.
                    new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(new ChatEvent("close_history_page")));
                    mTouchClose = false;
                }
                return false;
            }
            return false;
        });
    }

}
