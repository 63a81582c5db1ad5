/*
 * Shows a bottom-sheet dialog that lists the user's cloud knowledge files under a storage-usage
 * bar, and hands the file chosen with the submit button to a FileSelectListener. onCreateDialog
 * inflates the layout and calls initView, which wires the views and starts the first loadData.
 * Each loadData callback then drives showStorageInfo, showEmptyState and the adapter's item list.
 * The scroll listener and loadData share the paging state in page, total and loading: the listener
 * raises page and sets loading, and the callback clears it. Member status and svip pick the header
 * icons and background, and a sticky EventBus event refreshes the storage header while the
 * fragment is resumed.
 */
package com.torrator.qingyan.home;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.pay.ActivateMemberActivity;

import adapter.CloudFileAdapter;

import app.dialog.LoadingDialogManager;

import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.CollectionUtils;
import app.util3.OpenVideoEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import format.FormatUtils;

public class CloudKnowledgeDialogFragment extends DialogFragment {

    public Dialog dialog;
    public RecyclerView recyclerView;
    public ImageView closeButton;
    public TextView titleView;
    public RoundCornerProgressBar progressBar;
    public TextView sizeView;
    public ImageView stateIcon;
    public RelativeLayout emptyLayout;
    public ImageView historyEmptyIcon;
    public TextView historyEmptyText;
    public LinearLayout refreshLayout;
    public ImageView bgView;
    public ImageView stateFalseIcon;
    /**
     * Set through setOnDismissListener; the submit click calls it with the selected file just
     * before the dialog dismisses.
     */
    public FileSelectListener dismissListener;
    public CloudFileAdapter adapter;
    /**
     * Set only by the scroll listener and cleared in both loadData callbacks, so one run of scroll
     * events starts at most one extra page request.
     */
    public boolean loading;
    /**
     * 1-based page number sent to AMServer; onCreateDialog resets it to 1 when it rebuilds the
     * dialog, and the scroll listener increments it before each further request.
     */
    public int page = 1;
    public int pageSize = 20;
    /**
     * Total file count from the last non-empty response; more pages are requested only while it
     * exceeds the adapter's item count.
     */
    public int total;
    public TextView submitView;
    public RelativeLayout progressLayout;
    /**
     * Read once in initView from the member level string; it selects the svip or vip variants of
     * the icons and background.
     */
    public boolean svip;
    /**
     * Layout text of the title view, kept so the member branch of showStorageInfo can restore it
     * after the non-member text has replaced it.
     */
    private CharSequence defaultTitle;
    /**
     * Activity the cached dialog was built for; a different activity makes onCreateDialog rebuild
     * the dialog and all views.
     */
    private Activity dialogActivity;

    /**
     * Opens the member activation screen with the cloud-space source tag, then logs two click
     * events; the second carries extra "1" when member status is 2 and "0" otherwise.
     */
    private void onProgressClick(View v) {
        ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "vip_app_cloud_space");
        //点击开通会员按钮
        Map<String, String> clickActivateMap = new HashMap<>();
        clickActivateMap.put("ct", "chatuse_cloud_storage_member_click");
        Analytics.getInstance().sendClickWithParams("cloud", clickActivateMap);
        Map<String, String> clickMap = new HashMap<>();
        clickMap.put("ct", "vip_cloud_click");
        clickMap.put("extra", AppConfig.getInstance().getMemberStatus() == 2 ? "1" : "0");
        Analytics.getInstance().sendClickWithParams("VIP", clickMap);
    }

    /**
     * Bound to the upgrade icon next to the storage bar; it opens the same screen and logs the
     * same events as onProgressClick.
     */
    private void onStorageIconClick(View v) {
        ActivateMemberActivity.gotoActivateMemberActivity(getActivity(), "vip_app_cloud_space");
        //点击开通会员按钮
        Map<String, String> clickActivateMap = new HashMap<>();
        clickActivateMap.put("ct", "chatuse_cloud_storage_member_click");
        Analytics.getInstance().sendClickWithParams("cloud", clickActivateMap);
        Map<String, String> clickMap = new HashMap<>();
        clickMap.put("ct", "vip_cloud_click");
        clickMap.put("extra", AppConfig.getInstance().getMemberStatus() == 2 ? "1" : "0");
        Analytics.getInstance().sendClickWithParams("VIP", clickMap);
    }

    public static CloudKnowledgeDialogFragment newInstance() {
        CloudKnowledgeDialogFragment dialogFragment = new CloudKnowledgeDialogFragment();
        return dialogFragment;
    }

    /**
     * Fills the storage header from a response: title, icons, used/total text and progress
     * colours. A null argument does nothing, and it also returns early without storage info or
     * when the fragment has no context or is no longer attached, because loadData and the EventBus
     * handler call it from network callbacks that can arrive after the dialog has gone.
     */
    public final void showStorageInfo(CloudKnowledgeData cloudKnowledgeData) {
        if (cloudKnowledgeData != null) {
            if (cloudKnowledgeData.getStorage_info() == null) {
                return;
            }
            if (getContext() == null) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            if (isDetached()) {
                return;
            }

            // The upgrade icon starts visible; of the branches below, only the svip one hides it.
            stateFalseIcon.setVisibility(View.VISIBLE);
            if (AppConfig.getInstance().getMemberStatus() == 2) {//会员才有价值的小图标
                titleView.setText(defaultTitle);
                stateIcon.setVisibility(View.VISIBLE);
                progressLayout.setBackgroundResource(R.drawable.shape_cloud_vip_progress_bg);
                if (!svip) {//会员
                    stateFalseIcon.setImageResource(R.drawable.icon_cloud_buy_svip);
                    stateFalseIcon.setVisibility(View.VISIBLE);
                    stateIcon.setImageResource(R.drawable.icon_vip_gold);
                } else {//svip
                    stateFalseIcon.setVisibility(View.GONE);
                    stateIcon.setImageResource(R.drawable.icon_svip_gold);
                }
            } else {
                titleView.setText("非会员已使用：");
                // INVISIBLE keeps the icon's space in the layout while hiding it for non-members.
                stateIcon.setVisibility(View.INVISIBLE);
                progressLayout.setBackgroundResource(R.drawable.shape_cloud_progress_bg);
            }
            // Used and total sizes are formatted separately by FormatUtils and joined with a
            // slash.
            sizeView.setText(FormatUtils.formatSize(cloudKnowledgeData.getStorage_info().getUse()) + "/" + FormatUtils.formatSize(cloudKnowledgeData.getStorage_info().getTotal()));//文件容量

            // Both listeners are set again on every call, each replacing the previous one.
            progressLayout.setOnClickListener(this::onProgressClick);
            stateFalseIcon.setOnClickListener(this::onStorageIconClick);

            int defaultBgColor = android.graphics.Color.parseColor(AppConfig.getInstance().getMemberStatus() == 2 ? "#FFD271" : "#FCFFFFFF");//普通用户#FCFFFFFF，vip用户#FFD271
            // Percentage truncated toward zero: use 3 of total 4 gives 75, use 39 of 40 gives
            // 97.5, cast to 97. Because the division is in double, a total of 0 yields NaN, cast
            // to 0, when use is 0, and Infinity, cast to Integer.MAX_VALUE, when use is positive.
            int useProgress = (int) ((cloudKnowledgeData.getStorage_info().getUse() / (double) cloudKnowledgeData.getStorage_info().getTotal()) * 100);//进度
            int defaultProgressBgColor = android.graphics.Color.parseColor(AppConfig.getInstance().getMemberStatus() == 2 ? "#80FFD271" : "#4dFFFFFF");//普通用户#4dFFFFFF，vip用户#80FFD271
            // At 95 or above both colours switch to the warning pair, overriding the member and
            // non-member defaults.
            if (useProgress >= 95) {
                defaultProgressBgColor = android.graphics.Color.parseColor("#80FFA9A9");//到达95%进度背景色
                defaultBgColor = android.graphics.Color.RED;
            }
            progressBar.setProgressBackgroundColor(defaultProgressBgColor);
            progressBar.setProgressColor(defaultBgColor);
            progressBar.setProgress(useProgress);
            // The corner radius needs an activity for the dp conversion, so it is skipped without
            // one.
            if (getActivity() != null)
                progressBar.setRadius(ScreenUtils.dpToPx(getActivity(), 10.0F));
        }
    }

    /**
     * Shows the empty panel and hides submit. A network error also hides the storage header and
     * shows the refresh row, whose click calls loadData again; an empty result keeps the header
     * and hides the refresh row.
     */
    public final void showEmptyState(boolean isNetworkError) {
        emptyLayout.setVisibility(View.VISIBLE);
        submitView.setVisibility(View.GONE);
        if (isNetworkError) {
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (isNetworkError) {
            historyEmptyIcon.setImageResource(R.drawable.ic_network_error);
            historyEmptyText.setText("网络不给力，请稍后尝试");
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            historyEmptyIcon.setImageResource(R.drawable.ic_cloud_empty);
            historyEmptyText.setText("暂无知识库文件");
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the svip or vip background image for member status 2 and the non-member image
     * otherwise; it reads the svip field, which only initView sets.
     */
    public final void updateBackground() {
        if (AppConfig.getInstance().getMemberStatus() == 2) {
            if (svip) {
                bgView.setImageDrawable(getResources().getDrawable(R.drawable.icon_cloud_svip_true_bg));
            } else {
                bgView.setImageDrawable(getResources().getDrawable(R.drawable.icon_cloud_vip_true_bg));
            }
        } else {
            bgView.setImageDrawable(getResources().getDrawable(R.drawable.icon_cloud_vip_false_bg));
        }
    }

    /**
     * Binds the views, sets svip and the background, and wires the refresh, submit, scroll and
     * item-click handlers. It then creates the adapter, shows the global loading dialog and
     * fetches the first page. Only onCreateDialog calls it, when it builds a new dialog, so every
     * view field refers to the current dialog.
     */
    public final void initView(View view) {
        recyclerView = view.findViewById(R.id.rv_cloud_data);
        closeButton = view.findViewById(R.id.iv_close);
        titleView = view.findViewById(R.id.tv_cloud_title);
        defaultTitle = titleView.getText();
        sizeView = view.findViewById(R.id.tv_cloud_size);
        progressBar = view.findViewById(R.id.pb_cloud_progress);
        stateIcon = view.findViewById(R.id.iv_cloud_state);
        emptyLayout = view.findViewById(R.id.rl_cluoud_empty);
        historyEmptyIcon = view.findViewById(R.id.iv_history_empty);
        historyEmptyText = view.findViewById(R.id.tv_history_empty);
        refreshLayout = view.findViewById(R.id.ll_history_refresh);
        bgView = view.findViewById(R.id.iv_cloud_bg);
        stateFalseIcon = view.findViewById(R.id.iv_cloud_state_false);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });
        submitView = view.findViewById(R.id.tv_cloud_submit);
        progressLayout = view.findViewById(R.id.rl_cloud_progress);
        svip = TextUtils.equals("svip", AppConfig.getInstance().getMemberLevel());

        updateBackground();
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file stored by selectFile is read back from the tag; the listener receives
                // it before dismiss, and the analytics event records its type along with the
                // member status.
                CloudKnowledgeData.FilesBean filesBean = (CloudKnowledgeData.FilesBean) submitView.getTag();
                if (dismissListener != null) {
                    dismissListener.onFileSelected(filesBean);
                }
                dismiss();
                Map<String, String> clickMap = new HashMap<>();
                clickMap.put("ct", "chatuse_cloud_storage_use");
                clickMap.put("ctvl", "" + AppConfig.getInstance().getMemberStatus());
                clickMap.put("extra", filesBean.getType());
                Analytics.getInstance().sendClickWithParams("cloud", clickMap);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                // The next page is requested once the last fully visible row reaches the third
                // from the end or beyond. With 20 rows this is position 17.
                int position = layoutManager.findLastCompletelyVisibleItemPosition();
                if (position >= adapter.getItemCount() - 3) {
                    if (!loading) {
                        // With total 45 and pages of 20, this allows requests for pages 2 and 3;
                        // after page 3 loadData appends the type-1 item, the count becomes 46 and
                        // no more requests start.
                        if (total > adapter.getItemCount()) {
                            loading = true;
                            page += 1;
                            if (adapter != null) {
                                // footer item shown while the next page loads
                                CloudKnowledgeData.FilesBean filesBean = new CloudKnowledgeData.FilesBean();
                                filesBean.setItemType(2);
                                // The footer stays the last item until loadData's success path
                                // removes it and calls notifyDataSetChanged.
                                adapter.getItems().add(adapter.getItemCount(), filesBean);
                                loadData();
                            }
                        }
                    }
                }
            }
        });
        // Created after the scroll listener is registered; the listener reads it only when a
        // scroll event occurs, which is after this assignment.
        adapter = new CloudFileAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new CloudFileAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(CloudKnowledgeData.FilesBean filesBean) {
                selectFile(filesBean);
            }
        });
        // Shown on the activity's framework fragment manager and dismissed in either loadData
        // callback.
        LoadingDialogManager.getInstance().show(getActivity().getFragmentManager());
        loadData();
    }

    /**
     * Keeps the clicked file on the submit view's tag and enables the button; a later click
     * replaces the tag.
     */
    private void selectFile(CloudKnowledgeData.FilesBean filesBean) {
        submitView.setEnabled(true);
        submitView.setTag(filesBean);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Without an activity the dialog is dismissed, and super still runs afterwards.
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The retained instance keeps its fields across configuration changes, so only the
        // background image is redrawn here.
        updateBackground();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // 保存Fragment的实例状态
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The dialog and its view are built once per activity. Because the instance is retained,
        // later calls for the same activity reuse them.
        if (dialog == null || dialogActivity != getActivity()) {
            dialogActivity = getActivity();
            // A rebuilt dialog also gets a new adapter from initView, so paging restarts from the
            // first page.
            page = 1;
            dialog = new Dialog(getActivity(), R.style.BottomDialog);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_cloudknowledge_layout, null);
            ImageView iv_close = view.findViewById(R.id.iv_close);
            iv_close.setOnClickListener(view1 -> getDialog().dismiss());
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.BOTTOM;
            wl.width = ScreenUtils.getScreenWidth(getActivity());
            // The sheet spans the full screen width and 88% of screen height; a 2000 px tall
            // screen gives 1760 px.
            wl.height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.88f);
            wl.alpha = 1f;
            wl.dimAmount = 0.5f;
            window.setAttributes(wl);
            initView(view);
        }
        // The page-view event is sent on every call, including calls that reuse the cached dialog.
        Map<String, String> bindMap = new HashMap<>();
        bindMap.put("ct", "chatuse_cloud_storage_pop");
        bindMap.put("ctvl", "" + AppConfig.getInstance().getMemberStatus());
        Analytics.getInstance().sendPageViewWithParams("cloud", bindMap);
        // Applied on every call, for new and reused dialogs alike, so the navigation bar stays
        // hidden in sticky immersive mode.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Sticky subscription on the main thread, so an event posted before onResume registers the
     * fragment is still delivered. Only the action "open_vip_sucess" triggers a refetch of the
     * current page, and only the storage header is redrawn from it; failures are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onOpenVipEvent(OpenVideoEvent openVideoEvent) {
        String status = openVideoEvent.getAction();
        if (!TextUtils.isEmpty(status) && status.equals("open_vip_sucess")) {
            AMServer.getKnowledgeList(page, pageSize, new AMRetrofitCallback<CloudKnowledgeData>() {
                @Override
                public void success(CloudKnowledgeData cloudKnowledgeData) {
                    showStorageInfo(cloudKnowledgeData);
                }

                @Override
                public void failed(int code, String message) {

                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration follows onResume and onPause, so events arrive only while the fragment is
        // resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public interface FileSelectListener {
        void onFileSelected(CloudKnowledgeData.FilesBean filesBean);
    }


    public void setOnDismissListener(FileSelectListener listener) {
        dismissListener = listener;
    }

    /**
     * Fetches the current page. On success it clears loading, dismisses the loading dialog and
     * redraws the header, and a null response or empty file list shows the empty state. Page 1
     * replaces the adapter items; later pages drop the trailing footer, append the files and, once
     * the item count equals total, add a type-1 item at the end. On failure the network-error
     * state is shown and page is unchanged, so the refresh row asks for the same page again.
     */
    public final void loadData() {
        AMServer.getKnowledgeList(page, pageSize, new AMRetrofitCallback<CloudKnowledgeData>() {
            @Override
            public void success(CloudKnowledgeData cloudKnowledgeData) {
                loading = false;
                LoadingDialogManager.getInstance().dismiss();
                showStorageInfo(cloudKnowledgeData);
                if (cloudKnowledgeData == null || CollectionUtils.isCollectionEmpty(cloudKnowledgeData.getFiles())) {
                    showEmptyState(false);
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    submitView.setVisibility(View.VISIBLE);
                    total = cloudKnowledgeData.getTotal();
                    if (page == 1) {
                        adapter.getItems().clear();
                        adapter.getItems().addAll(cloudKnowledgeData.getFiles());
                        adapter.notifyDataSetChanged();
                    } else {
                        ArrayList<CloudKnowledgeData.FilesBean> itemKnowledges = adapter.getItems();
                        // drop the loading footer before appending the new page
                        if (!CollectionUtils.isCollectionEmpty(itemKnowledges)) {
                            itemKnowledges.remove(itemKnowledges.size() - 1);
                        }
                        itemKnowledges.addAll(cloudKnowledgeData.getFiles());
                        if (itemKnowledges.size() == cloudKnowledgeData.getTotal()) {
                            CloudKnowledgeData.FilesBean filesBean = new CloudKnowledgeData.FilesBean();
                            filesBean.setItemType(1);
                            itemKnowledges.add(filesBean);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void failed(int code, String message) {
                loading = false;
                LoadingDialogManager.getInstance().dismiss();
                showEmptyState(true);
            }
        });
    }
}
