/*
 * Shows a bottom-anchored dialog that lists history records for one key. It fetches them page by
 * page and groups them by time into header rows and record rows. Every fetched row lives in one
 * flat list, and each change rebuilds the grouped list from it and hands that to the adapter,
 * which also feeds a sticky header decoration. Scrolling near the end appends the next page, while
 * a full reload bumps a generation counter so that an older page reply is dropped. Records can be
 * opened, renamed, or deleted one at a time or in batch, and results go back to the host through
 * OnDismissListener.
 */
package com.torrator.qingyan.history;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.HistoryRecordDataSource;

import app.decoration.PreviewConfig;
import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialogManager;
import app.logging.Logger;
import app.util3.Analytics;
import app.util3.CollectionUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.ViewExtKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryDialogFragment extends DialogFragment {
    private final String TAG = "HistoryDialogFragment ";

    private static final String KEY_HISTROY_TYPE = "history_type";
    private static final String KEY_CURREENT_SEESION = "current_seesion";
    /**
     * Fraction of the screen height the dialog window takes; a 2000 px tall screen gives a 1760 px
     * window.
     */
    private static final float SHOW_SCALE = 0.88f;
    private Dialog mDialog;
    /**
     * Set while a next-page request is in flight, so further scroll events don't start a second
     * one; both outcomes of that request and requestData clear it.
     */
    private boolean isLoading = false;
    private String botKey;
    /**
     * Flat source list of fetched rows, including the loading and end-of-list marker rows. It is
     * replaced by a new list on most changes and regrouped by rebuildMergedList before anything is
     * shown.
     */
    private List<HistroyData> botSegment = new ArrayList<>();
    /**
     * Last page merged into botSegment; the next load asks for currentPage + 1, and requestData
     * resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Incremented by each requestData. A next-page request captures the value when it starts and
     * ignores its reply if the value has changed since.
     */
    private int pageGeneration = 0;
    private OnDismissListener mOnDismissListener;
    private RecyclerView mHistoryView;
    private LinearLayout mllHistoryEmpty;
    private ImageView mIvHistoryEmpty;
    private TextView mTvHistoryEmpty;
    private LinearLayout mllHistoryRefresh;

    private HistoryAdapter mHistoryAdapter;
    /**
     * Rename dialog last shown, kept so it can be dismissed before another one opens.
     */
    private HistoryRenameDialog dialog;

    private StickyHeaderDecoration mStickyHeaderDecoration;

    /**
     * Session the host currently has open; both the single and the batch delete paths refuse to
     * delete it.
     */
    private String curretSessionId;
    private LinearLayout mCancelModify;
    private TextView tvTitle;
    private boolean isEditState = false;

    private LinearLayout llBottomOpt, llDelete;
    private ImageView checkBoxAll;
    /**
     * Last value set by the select-all toggle; it is also passed to every first-page and next-page
     * fetch.
     */
    private boolean selectAll = false;
    private TextView tvDelete;

    /**
     * The same instance is added to the list in initView and has its radius set in
     * switchEditState.
     */
    private PreviewConfig decoration = new PreviewConfig(0, ScreenUtils.dpToPx(10.0f));


    public HistoryDialogFragment() {
    }

    /**
     * Both values travel in the arguments Bundle so initView can read them whenever the dialog is
     * built.
     */
    public static HistoryDialogFragment newInstance(String historyType, String currentSeesion) {
        HistoryDialogFragment dialogFragment = new HistoryDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_HISTROY_TYPE, historyType);
        args.putString(KEY_CURREENT_SEESION, currentSeesion);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a host activity there is nothing to build the dialog on, so it closes itself
        // before the rest of setup.
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the dark or light backgrounds, because the retained views are kept instead of
        // being inflated again for the new configuration.
        updateColor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // The fragment is retained across configuration changes, so mDialog and its views survive.
        // onCreateDialog reuses them while the owning activity stays the same.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog and its views are built once per activity. Later calls for the same activity
        // reuse the retained dialog and only reapply the system UI flags below.
        if (mDialog == null || mDialog.getOwnerActivity() != getActivity()) {
            mDialog = new Dialog(getActivity(), R.style.BottomDialog);
            mDialog.setOwnerActivity(getActivity());
            Window window = mDialog.getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            // requestWindowFeature must run before setContentView on a Dialog, so the title is
            // removed here, ahead of attaching the inflated layout.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_history_dialog,
                    null
            );
            ImageView mIvCLose = view.findViewById(R.id.iv_close);
            // getDialog() returns this same mDialog once onCreateDialog has handed it back, so the
            // close button dismisses the fragment's dialog.
            mIvCLose.setOnClickListener(v -> getDialog().dismiss());
            mDialog.setContentView(view);
            mDialog.setCanceledOnTouchOutside(true); //外部点击取消
            window = mDialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            // The window spans the full screen width and SHOW_SCALE of the height. It is anchored
            // to the bottom with the background dimmed by half.
            lp.width = ScreenUtils.getScreenWidth(getActivity());
            lp.height = (int) ((float) ScreenUtils.getScreenHeight(getActivity()) * SHOW_SCALE);
            lp.alpha = 1f;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // initView reads the arguments and finds the views, and updateColor uses views found
            // there, so this order is required.
            initView(view);
            updateColor();
        }
        // These flags are applied on every call, including when a retained dialog is reused rather
        // than rebuilt.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 导航栏或状态栏暂时显示
        mDialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        return mDialog;
    }

    private void initView(View view) {
        // Arguments are read here, and a page-view event carrying the key is sent once per build
        // of the dialog.
        botKey = getArguments().getString(KEY_HISTROY_TYPE);
        curretSessionId = getArguments().getString(KEY_CURREENT_SEESION);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ct", "history");
        paramsMap.put("pds", botKey);
        Analytics.getInstance().sendPageViewWithParams("detail", paramsMap);

        mHistoryView = view.findViewById(R.id.rv_history);
        checkBoxAll = view.findViewById(R.id.cbAll);
        tvTitle = view.findViewById(R.id.tv_history_title);
        llDelete = view.findViewById(R.id.ll_batch_delete);
        View viewSelectAll = view.findViewById(R.id.viewSelectAll);
        tvDelete = view.findViewById(R.id.tvDelete);
        mllHistoryEmpty = view.findViewById(R.id.ll_history_empty);
        mllHistoryEmpty.setVisibility(View.GONE);
        mIvHistoryEmpty = view.findViewById(R.id.iv_history_empty);
        mTvHistoryEmpty = view.findViewById(R.id.tv_history_empty);
        mllHistoryRefresh = view.findViewById(R.id.ll_history_refresh);
        llBottomOpt = view.findViewById(R.id.ll_bottom_opt);
        mCancelModify = view.findViewById(R.id.llCancel);
        mCancelModify.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mHistoryView.setLayoutManager(linearLayoutManager);

        mHistoryAdapter = new HistoryAdapter(mHistoryView, getActivity(), true, new HistoryAdapter.onItemClick() {
            @Override
            public boolean canDelete(String id) {
                // Refuses to delete the session the host has open: a toast explains why, and the
                // adapter is told no.
                if (!TextUtils.isEmpty(curretSessionId) && !TextUtils.isEmpty(id) && id.equals(curretSessionId)) {
                    ToastUtils.showToastRes(R.string.delete_current_history_tips);
                    return false;
                }
                return true;
            }

            @Override
            public void onClick(String id, String title, String content) {
                // Opening a record reports changed=true with its id, title and content, then
                // closes. dismissAllowingStateLoss lets this run even after the fragment's state
                // is saved.
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(true, id, title, content);
                }
                HistoryDialogFragment.this.dismissAllowingStateLoss();
            }

            @Override
            public void onClickCheckItem() {
                // 控制当前选中状态
                checkBoxAll.setSelected(mHistoryAdapter.currentIsSelectAll());
                updateDeleteBtnShow();
            }

            @Override
            public void onClickRename(XiaoZhiHistoryData xiaoZhiHistoryData) {
                // Only one rename dialog is kept: an existing one is dismissed first, then a new
                // one is built for this record. On save, the adapter swaps the title by matching
                // the old name.
                if (dialog == null) {
                    dialog = new HistoryRenameDialog(xiaoZhiHistoryData.title, xiaoZhiHistoryData.id, (oldName, newName) -> {
                        mHistoryAdapter.updateTitle(oldName, newName);
                        return null;
                    },  HistoryRenameDialog.RenameTarget.CONVERSATION);
                    dialog.show(getChildFragmentManager(), "historyRename");

                } else {
                    dialog.dismissAllowingStateLoss();
                    dialog = new HistoryRenameDialog(xiaoZhiHistoryData.title, xiaoZhiHistoryData.id, (oldName, newName) -> {
                        mHistoryAdapter.updateTitle(oldName, newName);
                        return null;
                    }, HistoryRenameDialog.RenameTarget.CONVERSATION);
                    dialog.show(getChildFragmentManager(), "historyRename");

                }
            }

            @Override
            public void onDelClick(String id) {
                // After a single delete, this posts a new-session event and drops the row locally.
                // It reloads page one if no record rows remain, or regroups the rows that are
                // left.
                EventBus.getDefault().post(new ChatEvent("add_new_seesion"));
                removeDeletedBotSegmentItem(id);
                if (!hasBotSegmentData()) {
                    requestData();
                } else {
                    rebuildMergedList();
                }
                // The host hears changed=true only when the deleted id equals the current session;
                // any other id is reported with changed=false.
                if (!TextUtils.isEmpty(curretSessionId) && !TextUtils.isEmpty(id) && id.equals(curretSessionId)) {
                    if (mOnDismissListener != null) {
                        mOnDismissListener.onDismiss(true, id, null, "");
                    }
                } else if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(false, id, null, "");
                }

            }
        });
        mHistoryView.setAdapter(mHistoryAdapter);

        mHistoryView.addItemDecoration(decoration);
        int sideMargin = ScreenUtils.dpToPx(getActivity(), 48.0f);
        // Sticky header text source. It returns the header title when the row at that adapter
        // position is a header, and null for other rows or out-of-range positions. sideMargin is
        // 48 dp converted to pixels.
        mStickyHeaderDecoration = new StickyHeaderDecoration(position -> {
            if (mHistoryAdapter == null) return null;
            List<HistroyData> list = mHistoryAdapter.getmHistoryDataList();
            if (position >= 0 && position < list.size()) {
                HistroyData item = list.get(position);
                if (item.type == HistoryAdapter.ITEM_TYPE_HEADER) {
                    return item.headerTitle;
                }
            }
            return null;
        }, sideMargin);
        // 面包屑左右贴边
        mStickyHeaderDecoration.setHeaderHorizontalPadding(0, 0);
        // 使用可绘制背景，不透明背景
        mStickyHeaderDecoration.setStickyBackgroundColor(getResources().getColor(R.color.history_dialog_bg));
        mStickyHeaderDecoration.setDrawStickyBackground(true);
        mHistoryView.addItemDecoration(mStickyHeaderDecoration);

        // Item animations are off; each rebuild refreshes the whole list through
        // notifyDataSetChanged.
        mHistoryView.setItemAnimator(null);
        mHistoryView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is passed on so that only downward scrolling can trigger paging.
                loadMoreIfNeeded(recyclerView, dy);
            }
        });
        // The first page is requested as soon as the views and adapter are in place.
        requestData();

        ViewExtKt.throttleClicks(mCancelModify, 500L, new Function1<View, Unit>() {
            @Override
            public Unit invoke(View view) {
                // Cancel posts a sticky edit-state event. onHistoryEvent then toggles edit mode
                // from the adapter's current checkbox state, not from this event's isEditState
                // field.
                HistoryEvent event = new HistoryEvent("history_switch_edit_state", true);
                event.isEditState = false;
                EventBus.getDefault().postSticky(event);
                return null;
            }
        });

        ViewExtKt.throttleClicks(viewSelectAll, 500L, clickView -> {
            // Flips select-all from the box's current state, applies it to every row, and
            // remembers it in selectAll.
            boolean isSelectAll = !checkBoxAll.isSelected();
            checkBoxAll.setSelected(isSelectAll);
            mHistoryAdapter.switchSelectAll(isSelectAll);
            selectAll = isSelectAll;
            updateDeleteBtnShow();
            return null;
        });

        ViewExtKt.throttleClicks(llDelete, 500L, new Function1<View, Unit>() {
            @Override
            public Unit invoke(View view) {
                //弹窗： 确定删除？
                showConfirmDialog();
                return null;
            }
        });

        // The refresh panel is shown only after a failed first-page load; tapping it reloads page
        // one.
        mllHistoryRefresh.setOnClickListener(HFOnClickListener);
    }

    private View.OnClickListener HFOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ll_history_refresh) {// 重新刷新
                Analytics.getInstance().sendClick("detail", "sdbar_reload");
                requestData();
            }
        }
    };

    private void switchEditState(boolean isEdit) {
        // 控制每一个checkbox的具体状态
        mHistoryAdapter.switchCheckState(isEdit);
        if (mStickyHeaderDecoration != null) {
            mStickyHeaderDecoration.setEditMode(isEdit);
        }
        // 进入编辑状态
        if (isEdit) {
            mCancelModify.setVisibility(View.VISIBLE);

            //1. 弹出底栏
            PathInterpolator pathInterpolator = new PathInterpolator(0.64f, 0.17f, 0.34f, 0.86f);
            float buttonHeight = 72f;
            float px = ScreenUtils.dpToPx(buttonHeight);
            // The bottom bar slides from 72 dp below its resting place up to 0 over 200 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(llBottomOpt, "translationY", px, 0).setDuration(200);
            animator.setInterpolator(pathInterpolator);
            animator.start();
            llBottomOpt.setVisibility(View.VISIBLE);

            tvTitle.setText(getString(R.string.batch_operation));
            decoration.setRadius(ScreenUtils.dpToPx(10.0f));
        } else {
            mCancelModify.setVisibility(View.GONE);

            // Leaving edit mode clears the select-all box and resets the delete button to its
            // current selection count.
            checkBoxAll.setSelected(false);
            updateDeleteBtnShow();
            llBottomOpt.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.history_record));

            decoration.setRadius(ScreenUtils.dpToPx(10.0f));
        }
        // Decorations are recomputed because edit mode changes the sticky header layout and sets
        // the radius.
        mHistoryView.invalidateItemDecorations();
    }

    private void showConfirmDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The same list supplies the count in the confirm title and, on confirm, the rows sent for
        // deletion.
        List<HistroyData> selectedConversations = mHistoryAdapter.getSelectedConversations();

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.build().reset()
                .setTitle(HistoryDataUtil.getDeleteConfirmTitle(selectedConversations.size(), activity))
                .setNegativeButton(R.string.cancel, R.color.text_b1, (v) -> {
                }).setPositiveButton(R.string.confirm_delete, R.color.phone_code_resend, (v) -> {
                    deleteHistoryRecords(selectedConversations);
                })
                .show();
    }

    private void deleteHistoryRecords(List<HistroyData> selectedConversations) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<String> showIds = new ArrayList<>();

        for (HistroyData selectedConversation : selectedConversations) {
            // Each selected row must carry xiaoZhiHistoryData, since its id is read directly here.
            showIds.add(selectedConversation.xiaoZhiHistoryData.id);
        }

        // The whole batch is refused if it includes the current session; nothing is sent.
        if (!TextUtils.isEmpty(curretSessionId) && showIds.contains(curretSessionId)) {
            ToastUtils.showToastRes(R.string.delete_current_history_tips);
            return;
        }

        // A loading dialog covers the request; both callbacks dismiss it.
        if (activity.getFragmentManager() != null) {
            LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "删除中...");
        }

        HistoryRecordDataSource.INSTANCE.deleteHistoryRecords(showIds, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int code, String reason) {
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastAsync("网络异常，请稍后重试");
                Logger.error(TAG, "deleteHistoryRecords failed code: " + code + " msg: " + reason);
            }

            @Override
            public void success(Object successData) {
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastAsync("已删除");
                // Removes rows locally instead of refetching, so the pages already loaded stay.
                // Only a list left with no record rows triggers a reload of page one; edit mode is
                // left afterwards.
                removeDeletedBotSegmentItems(selectedConversations);
                if (!hasBotSegmentData()) {
                    requestData();
                } else {
                    rebuildMergedList();
                }
                switchEditState(false);// 退出编辑状态
            }
        });
    }

    /**
     * 单次记录构建分组列表：
     * 1) 每次数据有更新均走此方法
     */
    private void rebuildMergedList() {
        if (mHistoryAdapter == null) return;

        // Regroups the whole flat list against the current time on every call. The empty panel
        // follows hasBotSegmentData, so marker rows alone count as empty.
        List<HistroyData> grouped = HistoryDataUtil.groupByTime(botSegment, System.currentTimeMillis());
        mHistoryAdapter.setmHistoryDataList(grouped);
        mHistoryAdapter.notifyDataSetChanged();
        setEmptyViewVisibility(!hasBotSegmentData(), false);
        if (mHistoryView != null) {
            // Offsets and sticky headers are recomputed for the new positions.
            mHistoryView.invalidateItemDecorations();
        }
    }

    /**
     * True only when at least one record row exists. Null entries and other row types don't count,
     * so a list holding only an end marker is treated as empty.
     */
    private boolean hasBotSegmentData() {
        if (CollectionUtils.isCollectionEmpty(botSegment)) {
            return false;
        }
        for (HistroyData item : botSegment) {
            if (item != null && item.type == HistoryAdapter.ITEM_TYPE_BOOT) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从内存中移除一条已删除的 bot 数据（按 id）。
     */
    private void removeDeletedBotSegmentItem(String id) {
        // An empty id or an empty list leaves botSegment as it is.
        if (TextUtils.isEmpty(id) || CollectionUtils.isCollectionEmpty(botSegment)) {
            return;
        }
        // Builds a new list and swaps it in. It keeps every row except record rows whose id
        // matches, so headers and marker rows survive.
        List<HistroyData> updated = new ArrayList<>();
        for (HistroyData item : botSegment) {
            if (item != null && item.type == HistoryAdapter.ITEM_TYPE_BOOT && item.xiaoZhiHistoryData != null
                    && TextUtils.equals(id, item.xiaoZhiHistoryData.id)) {
                continue;
            }
            updated.add(item);
        }
        botSegment = updated;
    }

    private void removeDeletedBotSegmentItems(List<HistroyData> selectedConversations) {
        if (CollectionUtils.isCollectionEmpty(selectedConversations)
                || CollectionUtils.isCollectionEmpty(botSegment)) {
            return;
        }
        // The map serves as an id set. Rows without record data or with an empty id are skipped,
        // and if no id is left nothing is removed.
        Map<String, Boolean> selectedIds = new HashMap<>();
        for (HistroyData selectedConversation : selectedConversations) {
            if (selectedConversation != null
                    && selectedConversation.xiaoZhiHistoryData != null
                    && !TextUtils.isEmpty(selectedConversation.xiaoZhiHistoryData.id)) {
                selectedIds.put(selectedConversation.xiaoZhiHistoryData.id, true);
            }
        }
        if (selectedIds.isEmpty()) {
            return;
        }

        List<HistroyData> updated = new ArrayList<>();
        for (HistroyData item : botSegment) {
            if (item != null && item.type == HistoryAdapter.ITEM_TYPE_BOOT
                    && item.xiaoZhiHistoryData != null
                    && selectedIds.containsKey(item.xiaoZhiHistoryData.id)) {
                continue;
            }
            updated.add(item);
        }
        botSegment = updated;
    }

    /**
     * 向下滚动到接近列表末尾时自动加载更多。
     */
    private void loadMoreIfNeeded(RecyclerView recyclerView, int dy) {
        // The cast relies on the LinearLayoutManager installed in initView.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

        Logger.debug(TAG, "加载更多" + mHistoryAdapter.isHashMore());
        // Paging needs a downward scroll, no request already in flight, and the adapter reporting
        // more data.
        if (dy <= 0 || manager == null || isLoading || !mHistoryAdapter.isHashMore()) {
            return;
        }
        // The item count includes header and marker rows. With 20 items, loading starts once
        // position 18 or later is fully visible.
        if (manager.findLastCompletelyVisibleItemPosition() < mHistoryAdapter.getItemCount() - 2) {
            return;
        }
        isLoading = true;
        // Old marker rows are dropped and a loading row is appended, then the list is rebuilt so
        // the loading row shows before the request goes out.
        List<HistroyData> temp = new ArrayList<>();
        for (HistroyData item : botSegment) {
            if (item.type != HistoryAdapter.ITEM_TYPE_LOADING && item.type != HistoryAdapter.ITEM_TYPE_NOMORE) {
                temp.add(item);
            }
        }
        HistroyData loadingItem = new HistroyData();
        loadingItem.setType(HistoryAdapter.ITEM_TYPE_LOADING);
        loadingItem.setId("2");
        temp.add(loadingItem);
        botSegment = temp;
        rebuildMergedList();

        // Captured now so the reply can be matched to this request: the page it fetched and the
        // reload generation it belongs to.
        final int targetPage = currentPage + 1;
        final int generation = pageGeneration;
        HistoryDataUtil.fetchMoreBot(targetPage, botKey,selectAll, new HistoryDataUtil.BotDataCallback() {
            @Override
            public void onResult(List<HistroyData> dataList, boolean hasMore) {
                // A reload since this request started makes the reply stale. It is dropped and
                // leaves the state requestData set untouched.
                if (generation != pageGeneration) {
                    return;
                }
                mHistoryAdapter.sethasMore(hasMore);

                currentPage = targetPage;
                // Marker rows are stripped again because the loading row was added before the
                // request. New rows are appended, plus an end row when there is no more data.
                List<HistroyData> merged = new ArrayList<>();
                for (HistroyData b : botSegment) {
                    if (b.type != HistoryAdapter.ITEM_TYPE_LOADING && b.type != HistoryAdapter.ITEM_TYPE_NOMORE) {
                        merged.add(b);
                    }
                }
                merged.addAll(dataList);
                if (!hasMore) {
                    HistroyData end = new HistroyData();
                    end.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                    end.setId("1");
                    merged.add(end);
                }
                botSegment = merged;
                // The delete button is refreshed from the adapter's selection count, which the
                // appended rows may change.
                updateDeleteBtnShow();

                isLoading = false;
                rebuildMergedList();
            }

            @Override
            public void onError(int errorCode, String message) {
                // On error an end row is added and hasMore is set to false, so scrolling won't
                // page again until requestData runs; currentPage stays unchanged.
                if (generation != pageGeneration) {
                    return;
                }
                List<HistroyData> merged = new ArrayList<>();
                for (HistroyData b : botSegment) {
                    if (b.type != HistoryAdapter.ITEM_TYPE_LOADING && b.type != HistoryAdapter.ITEM_TYPE_NOMORE) {
                        merged.add(b);
                    }
                }
                HistroyData end = new HistroyData();
                end.setType(HistoryAdapter.ITEM_TYPE_NOMORE);
                end.setId("1");
                merged.add(end);
                botSegment = merged;
                mHistoryAdapter.sethasMore(false);
                isLoading = false;
                rebuildMergedList();
            }
        });
    }

    /**
     * 重新请求第一页数据。
     */
    public void requestData() {

        // Clears and rebuilds at once so the old rows disappear. Resets paging and bumps
        // pageGeneration so that any next-page reply still in flight is ignored.
        botSegment.clear();
        isLoading = false;
        currentPage = 1;
        pageGeneration++;
        rebuildMergedList();
        HistoryDataUtil.fetchHistoryData(botKey, selectAll, new HistoryDataUtil.BotDataCallback() {
            @Override
            public void onResult(List<HistroyData> dataList, boolean hasMore) {
                mHistoryAdapter.sethasMore(hasMore);

                currentPage = 1;
                // Copies the reply into a new ArrayList, so later changes to botSegment leave the
                // callback's list alone.
                botSegment = new ArrayList<>(dataList);
                updateDeleteBtnShow();
                rebuildMergedList();
                if (!hasBotSegmentData()) {
                    setEmptyViewVisibility(true, false);
                } else {
                    setEmptyViewVisibility(false, false);
                    // The scroll is posted to the view's queue so it runs after the current update
                    // has been handled.
                    mHistoryView.post(() -> mHistoryView.scrollToPosition(0));
                }
                if (getActivity() != null) {
                    // Also dismisses any loading dialog, such as the one shown during a delete
                    // that emptied the list.
                    LoadingDialogManager.getInstance().dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the list stays empty and the network-error panel with its refresh
                // control is shown.
                botSegment.clear();
                rebuildMergedList();
                setEmptyViewVisibility(true, true);
                if (getActivity() != null) {
                    LoadingDialogManager.getInstance().dismiss();
                }
            }
        });
    }

    private void setEmptyViewVisibility(boolean isHasData, boolean isNetError) {
        // A true first argument shows the empty panel and hides the cancel control. The second
        // argument picks the network-error look with refresh or the plain no-records look; false
        // only hides the panel.
        if (isHasData) {
            mllHistoryEmpty.setVisibility(View.VISIBLE);
            mCancelModify.setVisibility(View.GONE);
            if (isNetError) {
                mIvHistoryEmpty.setImageResource(R.drawable.ic_network_error);
                mTvHistoryEmpty.setText("网络不给力，请稍后尝试");
                mllHistoryRefresh.setVisibility(View.VISIBLE);
            } else {
                mIvHistoryEmpty.setImageResource(R.drawable.ic_history_empty);
                mTvHistoryEmpty.setText("暂无记录");
                mllHistoryRefresh.setVisibility(View.GONE);
            }
        } else {
            mllHistoryEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The close page-view event is sent before the superclass handles the dismissal.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ct", "history_close");
        paramsMap.put("pds", botKey);
        Analytics.getInstance().sendPageViewWithParams("detail", paramsMap);

        super.onDismiss(dialog);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }

    public interface OnDismissListener {
        void onDismiss(boolean changed, String sessionId, String sessionTitle, String sessionContent);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        // Runs on the main thread. As a sticky subscriber it also receives the latest matching
        // event posted while paused, once onResume registers again.
        String message = event.getMessage();
        boolean isHistoryDiloag = event.isHistoryDiloag();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Only events marked for the history dialog act, and edit mode is toggled from the
        // adapter's checkbox state.
        if (message.equals("history_empty_view") && isHistoryDiloag) {
            setEmptyViewVisibility(true, false);
        } else if (message.equals("history_switch_edit_state") && event.isHistoryDiloag()) {
            // 进入或退出编辑状态：若在编辑状态，则退出，否则进入
            boolean shouldEnter = !mHistoryAdapter.isCheckBtnShowing();
            switchEditState(shouldEnter);
        }
        // The sticky event is removed after handling, so the next registration does not deliver it
        // again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onPause() {
        // Registration follows the resumed state and is paired with register in onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    private void updateColor() {
        // Swaps backgrounds for the cancel control and select-all box; the views must already
        // exist, so it runs after initView.
        if (ThemeUtils.isDarkMode()) {
            mCancelModify.setBackgroundResource(R.drawable.shape_histroy_edit_dark);
            checkBoxAll.setBackgroundResource(R.drawable.bg_history_checkbox_dark);
        } else {
            mCancelModify.setBackgroundResource(R.drawable.shape_histroy_edit);
            checkBoxAll.setBackgroundResource(R.drawable.bg_history_checkbox);
        }
    }

    private void updateDeleteBtnShow() {
        // The count is read from the adapter first, and the UI update is skipped when the fragment
        // is not attached.
        int selectNum = mHistoryAdapter.getSelectNum();

        if (!isAdded() || getContext() == null) return;
        // With nothing selected, the delete control is dimmed to 0.4 alpha and disabled.
        if (selectNum == 0) {
            llDelete.setAlpha(0.4f);
            llDelete.setEnabled(false);
            tvDelete.setText(R.string.delete);
        } else {
            llDelete.setAlpha(1.0f);
            llDelete.setEnabled(true);
            String showNumStr = String.valueOf(selectNum);
            // Counts above 99 are capped in the label: 150 selected shows "99+", while 42 shows
            // "42".
            if(selectNum > 99) {
                showNumStr = "99+";
            }
            tvDelete.setText(getString(R.string.delete_with_num, showNumStr));
        }
    }
}
