/*
 * Shows a full-screen bottom dialog listing agent tools in three sections: a primary grid, a
 * horizontal recent list and expandable toolkit groups. onCreateDialog builds the window once and
 * calls setupDialog. setupDialog binds the tools from JSON cached in AppConfig when there is some.
 * It fetches from the server when the cache is empty, or, with a cache, when the network is up. A
 * successful fetch rewrites the cache and rebinds. editMode is shared by all three sections: the
 * title button and long presses toggle it, and every rebind re-applies it to the new adapters. A
 * failed or empty fetch switches to an empty view, which has a refresh row only for failures.
 */
package com.torrator.qingyan.homepager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.NetworkUtils;
import app.util.ScreenUtils;

import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.AgentToolsData;
import com.torrator.qingyan.bean.AssistantsBean;
import com.torrator.qingyan.core.widget.drag.CustomExpandableListView;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import adapter.ToolsAdapter;
import adapter.RecentToolsAdapter;
import adapter.ToolsExpandableAdapter;

import app.dialog.LoadingDialogManager;

import app.ui.widget.EdgeSpacingDecoration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.util3.CollectionUtils;
import app.util3.AppConfig;
import app.util3.JsonUtils;
import app.util3.Analytics;

import com.drakeet.multitype.MultiTypeAdapter;

public class ToolsDialogFragment extends DialogFragment implements View.OnClickListener {
    public ToolsAdapter toolsAdapter;
    public ToolsExpandableAdapter toolkitAdapter;
    public RecentToolsAdapter recentAdapter;
    public GridView toolsGrid;
    public CustomExpandableListView toolkitsList;
    public TextView titleView;
    public LinearLayout managerLayout;
    public Dialog dialog;
    public NestedScrollView scrollView;
    public LinearLayout emptyView;
    public LinearLayout tileLayout;
    public ImageView emptyImage;
    public TextView emptyText;
    public LinearLayout refreshLayout;
    public LinearLayout parentLayout;
    public RecyclerView recentList;
    public LinearLayout recentLayout;
    /**
     * True while the adapters are in editing state. toggleEditMode sets it, but picks the
     * direction from the title label, not from this field.
     */
    public boolean editMode;
    public interface ToolsDismissListener {
    }
    public long lastUpdateTime = 0;
    public void setOnDismissListener(ToolsDismissListener listener){
    }

    /**
     * Long presses only ever enter edit mode. They never leave it, because toggling while already
     * editing would exit.
     */
    private void enterEditModeIfNeeded(){
        if(!editMode){
            toggleEditMode();
        }
    }

    private void dismissDialog(View view) {
        getDialog().dismiss();
    }

    /**
     * Looks up every view. The scroll area stays hidden until tool data is bound. The recent list
     * gets 20dp edge margins and 1dp spacing between items.
     */
    public final void initView(View view) {

        titleView = view.findViewById(R.id.tv_tools_manager);
        managerLayout = view.findViewById(R.id.ll_tools_manager);
        toolsGrid = view.findViewById(R.id.tools_draggridview);
        toolkitsList = (CustomExpandableListView) view.findViewById(R.id.tools_expandlistview);
        scrollView = view.findViewById(R.id.view_drag_sv);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setVisibility(View.GONE);
        emptyView = view.findViewById(R.id.ll_tools_empty);
        tileLayout = view.findViewById(R.id.ll_tools_tile);
        emptyImage = view.findViewById(R.id.iv_tools_empty);
        emptyText = view.findViewById(R.id.tv_tools_empty);
        refreshLayout = view.findViewById(R.id.ll_tools_refresh);
        parentLayout = view.findViewById(R.id.ll_tools_parent);
        recentList = view.findViewById(R.id.rv_recent_use);
        recentLayout = view.findViewById(R.id.ll_recent_use);

        int leftMargin = ScreenUtils.dp2px(getContext(), 20);
        int rightMargin = ScreenUtils.dp2px(getContext(), 20);
        int spacing = ScreenUtils.dp2px(getContext(), 1);
        EdgeSpacingDecoration spacingDecoration =
                new EdgeSpacingDecoration(leftMargin, rightMargin, spacing);
        recentList.addItemDecoration(spacingDecoration);

        // A no-op listener makes the top area clickable, so taps on it are consumed by this view.
        view.findViewById(R.id.rl_top).setOnClickListener(v->{});
    }

    /**
     * Returning true marks every group click as handled. ExpandableListView then skips its default
     * collapse, and groups stay expanded as bindToolkits leaves them.
     */
    public static boolean onToolkitGroupClick(ExpandableListView parent, View v, int groupPosition,
                                              long id) {
        return true;
    }

    /**
     * Sends the edit click to analytics on every call, including calls from long presses. The
     * title text picks the direction. When it shows the add label, the title becomes the done
     * label with no icon and each existing adapter enters editing. Otherwise editMode is cleared,
     * the add label and its icon come back, and each adapter leaves editing.
     */
    public final void toggleEditMode(){
        Analytics.getInstance().sendClick("initpage", "app_aiagent_edit_cl");
        // Set before the branch so the enter path keeps it true; the exit branch clears it again.
        editMode = true;
        if("添加到首页".equals(titleView.getText().toString())){
            titleView.setText("完成");
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (toolsAdapter != null) {
                toolsAdapter.enterEditing();
            }
            if(recentAdapter != null){
                recentAdapter.enterEditMode();
            }
            if(toolkitAdapter != null) {
                toolkitAdapter.enterEditMode();
            }
        } else {
            editMode = false;
            titleView.setText("添加到首页");
            Drawable drawableLeft = getResources().getDrawable(R.drawable.icon_tools_add);
            drawableLeft.setBounds(0, 0, drawableLeft.getIntrinsicWidth(),
                    drawableLeft.getIntrinsicHeight());
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
            if (toolsAdapter != null) {
                toolsAdapter.exitEditing();
            }
            if(recentAdapter != null){
                recentAdapter.exitEditMode();
            }
            if(toolkitAdapter != null) {
                toolkitAdapter.exitEditMode();
            }
        }
    }

    /**
     * 获取工具集
     */
    public final void loadAgentTools() {
        AMServer.getAgentTools(new AMRetrofitCallback<AgentToolsData>() {
            @Override
            public void success(AgentToolsData data) {

                // Both outcomes dismiss the shared loading dialog, whether or not this fetch
                // showed it. In the cached-data path setupDialog does not show it.
                LoadingDialogManager.getInstance().dismiss();
                // A non-null body is cached as JSON before binding, so the next opening can show
                // it at once. A null body shows the plain empty view without a refresh row and
                // hides the scroll area.
                if (data != null) {
                    setEmptyViewVisibility(false, false);
                    AppConfig.getInstance().setAgentToolsJson(JsonUtils.toJson(data));
                    scrollView.setVisibility(View.VISIBLE);
                    bindToolsData(data);
                } else {
                    setEmptyViewVisibility(true, false);
                    scrollView.setVisibility(View.GONE);
                }
            }


            @Override
            public void failed(int code, String msg) {
                LoadingDialogManager.getInstance().dismiss();
                // Failure shows the network-error version of the empty view. Its refresh row calls
                // this method again through onClick.
                setEmptyViewVisibility(true, true);
            }
        });
    }

    public final void bindToolsData(AgentToolsData agentToolsData) {
        // Each non-empty list gets a newly built adapter, so a refresh replaces the old ones. An
        // empty primary list leaves the previous grid adapter in place, while an empty recent list
        // hides its row.
        scrollView.setVisibility(View.VISIBLE);
        List<AgentToolsData.PrimaryBean> primaryBeans = agentToolsData.getPrimary();
        if (!CollectionUtils.isCollectionEmpty(primaryBeans)) {
            toolsAdapter = new ToolsAdapter(getActivity(), primaryBeans);
            toolsGrid.setAdapter(toolsAdapter);
            toolsAdapter.notifyDataSetChanged();
            // The current mode is re-applied to each new adapter, so a rebind during editing keeps
            // the sections in edit state.
            if(editMode) {
                toolsAdapter.enterEditing();
            }
            toolsAdapter.setListener(new ToolsAdapter.LongPressListener() {
                @Override
                public void onItemLongPress() {
                    if (!editMode)
                        toggleEditMode();
                }
            });
        }

        List<AssistantsBean> recentBeans = agentToolsData.getRecent();
        if (!CollectionUtils.isCollectionEmpty(recentBeans)) {
            recentList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            // The MultiTypeAdapter holds the items and hands AssistantsBean rows to recentAdapter.
            // recentAdapter is kept in a field so toggleEditMode can reach it.
            MultiTypeAdapter fileHelper = new MultiTypeAdapter();
            recentList.setAdapter(fileHelper);
            recentAdapter = new RecentToolsAdapter(getActivity());
            fileHelper.register(AssistantsBean.class, recentAdapter);
            fileHelper.setItems(recentBeans);
            recentAdapter.setActionListener(() -> {
                enterEditModeIfNeeded();
            });
            fileHelper.notifyDataSetChanged();
            if(editMode) {
                recentAdapter.enterEditMode();
            }
            recentLayout.setVisibility(View.VISIBLE);
        } else {
            recentLayout.setVisibility(View.GONE);
        }

        // An empty toolkit list is skipped, which leaves any earlier toolkit adapter in place.
        List toolkitBeans = agentToolsData.getToolkits();
        if (!CollectionUtils.isCollectionEmpty(toolkitBeans)) {
            bindToolkits(toolkitBeans);
        }
    }

    public final void bindToolkits(List toolkitBeans) {
        // Returns without change if the list is empty or the fragment has no activity.
        if (CollectionUtils.isCollectionEmpty(toolkitBeans) || getActivity() == null)
            return;
        toolkitAdapter = new ToolsExpandableAdapter(getActivity(), toolkitBeans);
        toolkitsList.setAdapter(toolkitAdapter);
        // No group indicator is drawn, and all groups are expanded below. Since
        // onToolkitGroupClick consumes group clicks, a tap cannot collapse them.
        toolkitsList.setGroupIndicator(null);
        toolkitAdapter.notifyDataSetChanged();
        if(editMode) {
            toolkitAdapter.enterEditMode();
        }
        toolkitAdapter.setListener(new ToolsAdapter.LongPressListener() {
            @Override
            public void onItemLongPress() {
                if (!editMode)
                    toggleEditMode();
            }
        });
        int groupCount = toolkitAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            toolkitsList.expandGroup(i);
        }
    }

    /**
     * With visible false the empty view is hidden, whatever isNetworkError is. With visible true,
     * a network error gives the network-error image and message plus the refresh row. Otherwise it
     * gives the empty-history image and message, with the refresh row hidden.
     */
    public final void setEmptyViewVisibility(boolean visible, boolean isNetworkError) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            if (isNetworkError) {
                emptyImage.setImageResource(R.drawable.ic_network_error);
                emptyText.setText("网络不给力，请稍后尝试");
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                emptyImage.setImageResource(R.drawable.ic_history_empty);
                emptyText.setText("快去开启新对话吧~");
                refreshLayout.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after initView, since it attaches listeners to views found there.
     */
    public final void bindClickListeners() {
        managerLayout.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        parentLayout.setOnClickListener(this);
        toolkitsList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            return onToolkitGroupClick(parent, v, groupPosition, id);
        });
    }

    /**
     * The cache decides the first display. With no cached JSON, a loading dialog is shown and only
     * the fetch fills the lists. With cached JSON, the lists are bound at once and a fetch runs
     * only if the network is available, rebinding on success.
     */
    public void setupDialog(View view){
        Analytics.getInstance().sendPageView("initpage", "app_toolbox_show");
        initView(view);
        if(TextUtils.isEmpty(AppConfig.getInstance().getAgentToolsJson())) {
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager());
            loadAgentTools();
        } else {
            // Show the cached tools first, then refresh them when the network is available
            bindToolsData(JsonUtils.fromJson(AppConfig.getInstance().getAgentToolsJson(), AgentToolsData.class));
            if(NetworkUtils.isNetworkAvailable(getActivity())){
                loadAgentTools();
            }
        }
        bindClickListeners();
    }

    @Override
    public void onClick(View v){
        if(v.getId() == R.id.ll_tools_manager){
            toggleEditMode();
        } else if(v.getId() == R.id.ll_tools_parent){
            getDialog().dismiss();
        } else if(v.getId() == R.id.ll_tools_refresh){
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager());
            loadAgentTools();
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The dialog is built and set up once per fragment instance. Later calls return the same
        // dialog, so setupDialog and its first fetch do not repeat.
        if(dialog == null){
            dialog = new Dialog(getActivity(), R.style.BottomDialog);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragement_tools_center, null);
            ImageView toolsCenter = contentView.findViewById(R.id.iv_tools_two);
            ImageView closeImg = contentView.findViewById(R.id.iv_close);

            toolsCenter.setOnClickListener(view -> {
                // Posts goto_agent_center on the default bus, then closes the dialog.
                EventBus.getDefault().post(new ChatEvent("goto_agent_center"));
                getDialog().dismiss();
            });
            closeImg.setOnClickListener(view -> {
                dismissDialog(view);
            });
            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(true);

            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = ScreenUtils.getScreenWidth(getActivity());
            // The factor of 1 gives the full screen height. With gravity BOTTOM and full screen
            // width, the window covers the whole screen.
            lp.height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 1);
            lp.alpha = 1f;
            lp.dimAmount = 0.7f;
            window.setAttributes(lp);
            setupDialog(contentView);
        }
        // Applied on every call, not only when the dialog is first built, so the navigation bar is
        // hidden again each time the dialog is returned.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        return dialog;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
