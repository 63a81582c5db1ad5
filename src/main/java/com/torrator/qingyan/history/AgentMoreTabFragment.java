package com.torrator.qingyan.history;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.history.PartnerCreateResultData;
import com.torrator.qingyan.bean.history.TotalUnreadData;
import com.torrator.qingyan.history.widget.CreateTopicDialog;
import com.torrator.qingyan.history.widget.HistoryCreateMenuPopup;
import com.torrator.qingyan.homepager.HomePagerFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.mqtt.MqttManager;

import auth.LoginCallback;
import auth.LoginManager;

import app.util3.AppConfig;
import app.util3.CollectionUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.logging.Logger;

/**
 * “更多”Tab 页：展示会话列表（第一段）与 claw agent 列表（第二段）。
 */
public class AgentMoreTabFragment extends Fragment {

    private static final String TAG = "AgentMoreTab";
    private static final int PAGE_SIZE = 50;

    private ActivityResultLauncher mCreateLauncher;

    private AgentMoreTabAdapter mAdapter;
    private AgentMoreTabAdapter mShowcaseAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mEmptyView;
    private View mNotLoginView;
    private View mContentView;
    private RecyclerView mShowcaseRecycler;
    private View mShowcaseView;
    private ImageView mAddBtn;
    private TextView btnLogin;
    private HistoryCreateMenuPopup mCreateMenuPopup;
    private CreateTopicDialog mCreateTopicDialog;
    private int mStatusBarInset;
    private int mBottomTabBarInset;
    private String mPendingExposureEvent;

    private View cardAddPartner, cardCreateGroup;
    private TextView cardCreateGroupTv, cardAddPartnerTv;

    // 第一段：会话列表
    private final List<HistroyData> mAgentSegment = new ArrayList<>();
    // showcase 曝光是否已上报
    private boolean mShowcaseExposureReported;
    // 第二段：claw agent 列表，排在第一段之后
    private final List<HistroyData> mClawAgentSegment = new ArrayList<>();
    // 合并后的展示列表：mAgentSegment + mClawAgentSegment
    private final List<HistroyData> mDataList = new ArrayList<>();

    private int mCurrentPage = 1;
    private boolean mHasMore = true;
    private boolean mIsLoadingMore = false;

    private HistoryRenameDialog mRenameDialog;

    // 上一次已落地登录状态的快照；用于 onResume / 状态变更时判断是否需要切换视图与拉首页。
    private boolean mLastAppliedLoginStatus = false;

    // 本地未读计数，MQTT 新消息到达时本地累加
    private int mLocalUnreadCount = 0;

    private final HistoryAdapter.onItemClick mItemClick = new HistoryAdapter.onItemClick() {
        @Override
        public void onClick(String id, String name, String type) {
        }

        @Override
        public void onDelClick(String id) {
            removeById(id);
            rebuildList();
            if (mDataList.isEmpty()) {
                loadFirstPage();
            } else if (isShowcaseScene()) {
                showShowcaseState();
            }
            updateTabBadge();
        }

        @Override
        public void topAssisant(String id) {
            AMServer.topAgentMoreConversation(id, new AMRetrofitCallback<Object>() {
                @Override
                public void success(Object data) {
                    loadFirstPage();
                }

                @Override
                public void failed(int code, String msg) {
                    ToastUtils.showToastAsync("会话置顶失败，请稍后重试");
                }
            });
        }

        @Override
        public void cancleTopAssisant(String id) {
            AMServer.cancelTopAgentMoreConversation(id, new AMRetrofitCallback<Object>() {
                @Override
                public void success(Object data) {
                    loadFirstPage();
                }

                @Override
                public void failed(int code, String msg) {
                    ToastUtils.showToastAsync("");
                }
            });
        }

        @Override
        public void onCreateTopic(String agentId) {
            createTopicConversation(agentId);
        }

        @Override
        public void refreshHistory() {
            loadFirstPage();
        }

        @Override
        public void onClickRenameAgent(String id, String oldName, boolean isClaw) {
            mRenameDialog = new HistoryRenameDialog(id, oldName, (newId, newTitle) -> {
                mAdapter.updateTitle(newId, newTitle);
                return null;
            }, isClaw ? HistoryRenameDialog.RenameTarget.CLAW_AGENT : HistoryRenameDialog.RenameTarget.AGENT_MORE_CONVERSATION);
            mRenameDialog.show(getChildFragmentManager(), "historyRename");
        }

        @Override
        public void onClickRenameGroup(String id, String oldName) {
            mRenameDialog = new HistoryRenameDialog(id, oldName, (newId, newTitle) -> {
                mAdapter.updateTitle(newId, newTitle);
                return null;
            }, HistoryRenameDialog.RenameTarget.GROUP);
            mRenameDialog.show(getChildFragmentManager(), "historyRename");
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 添加伙伴页返回 RESULT_OK 时刷新列表
        mCreateLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                loadFirstPage();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_agent_more_tab, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyStatusBarInsetToRoot();
        applyBottomTabBarInsetToRoot();
        initView(view);
        updateViewState();

        // 登录态变更监听（onResume 也会兜底检查一次）
        LoginManager.getInstance().getLoginStatus().observe(getViewLifecycleOwner(), loginStatus -> {
            if (loginStatus == null) return;
            if (loginStatus != mLastAppliedLoginStatus) {
                updateViewState();
            }
        });

        // 订阅 MqttManager.MqttEvent（bizType = "notify.new_message"），新消息到达时更新列表与角标
        if (MqttManager.getInstance().liveData() != null) {
            MqttManager.getInstance().liveData().observe(getViewLifecycleOwner(), event -> {
                if (event == null) return;
                if (TextUtils.equals("notify.new_message", event.bizType)) {
                    handleNewMessageMqtt(event.payload);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private View mRootView;

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(HistoryEvent event) {
        if (event == null) {
            return;
        }
        Log.d(TAG, "onMessageEvent: " + event.getMessage());
        if ("history_refresh_agent_more".equals(event.getMessage())) {
            EventBus.getDefault().removeStickyEvent(event);
            loadFirstPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 兜底：登录态变化时补一次视图切换与首屏拉取。
        if (AppConfig.getInstance().isLoggedIn() != mLastAppliedLoginStatus) {
            updateViewState();
        } else if (AppConfig.getInstance().refreshOnResume) {
            // 创建话题后返回再刷新
            AppConfig.getInstance().refreshOnResume = false;
            loadFirstPage();
        }
        if (isMenuVisible()) {
            reportShowcaseExposureIfVisible();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            if (mPendingExposureEvent != null) {
                trackEvent(mPendingExposureEvent);
                mPendingExposureEvent = null;
            }
        }
        if (menuVisible) {
            if (AppConfig.getInstance().isLoggedIn() != mLastAppliedLoginStatus) {
                updateViewState();
            }
            reportShowcaseExposureIfVisible();
        } else {
            mShowcaseExposureReported = false;
        }
    }

    private void trackEvent(String eventName) {
        trackEvent(eventName, null, null, null);
    }

    private void trackEvent(String eventName, String bizType, String chainType, String extra) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("", "home");
        params.put("", eventName);
        params.put("", "agent");
        if (bizType != null) params.put("", bizType);
        if (chainType != null) params.put("ctid", chainType);
        if (extra != null) params.put("extra", extra);
        Analytics.getInstance().sendPageViewWithParams("home", params);
    }

    private void trackMessageEvent(String eventName, String bizType, String chainType, String extra) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("", "message");
        params.put("", eventName);
        params.put("", "agent");
        if (bizType != null) params.put("", bizType);
        if (chainType != null) params.put("ctid", chainType);
        if (extra != null) params.put("", extra);
        Analytics.getInstance().sendClickWithParams("home", params);
    }

    private void initView(View root) {
        mContentView = root.findViewById(R.id.ll_content);
        mSwipeRefresh = root.findViewById(R.id.srl_agent_more);
        mRecyclerView = root.findViewById(R.id.rv_agent_more);
        mAddBtn = root.findViewById(R.id.iv_tab_add);

        mAdapter = new AgentMoreTabAdapter(getActivity(), mDataList);
        mAdapter.setOnItemClickListener(mItemClick);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefresh.setOnRefreshListener(this::loadFirstPage);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy <= 0 || mIsLoadingMore || !mHasMore) {
                    return;
                }
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) {
                    return;
                }
                int lastVisible = lm.findLastVisibleItemPosition();
                int total = lm.getItemCount();
                if (lastVisible >= total - 3) {
                    loadMore();
                }
            }
        });

        mAddBtn.setOnClickListener(this::showCreateMenu);
    }

    private void applyStatusBarInsetToRoot() {
        if (mRootView != null && mRootView.getPaddingTop() != mStatusBarInset) {
            mRootView.setPadding(mRootView.getPaddingLeft(), mStatusBarInset,
                    mRootView.getPaddingRight(), mRootView.getPaddingBottom());
        }
    }

    public void applyStatusBarInset(int statusBarInset) {
        mStatusBarInset = statusBarInset;
        applyStatusBarInsetToRoot();
    }

    private void applyBottomTabBarInsetToRoot() {
        if (mRootView != null && mRootView.getPaddingBottom() != mBottomTabBarInset) {
            mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(),
                    mRootView.getPaddingRight(), mBottomTabBarInset);
        }
    }

    public void applyBottomTabBarInset(int bottomTabBarInset) {
        mBottomTabBarInset = bottomTabBarInset;
        applyBottomTabBarInsetToRoot();
    }

    private void updateViewState() {
        if (getView() == null) {
            return;
        }
        boolean isLoggedIn = AppConfig.getInstance().isLoggedIn();
        if (!isLoggedIn) {
            showNotLoginState();
        } else {
            showContentState();
            loadFirstPage();
        }
        mLastAppliedLoginStatus = isLoggedIn;
    }

    private void showNotLoginState() {
        if (mContentView != null) {
            mContentView.setVisibility(View.GONE);
        }
        hideEmpty();
        hideShowcase();
        if (isMenuVisible()) {
            trackEvent("agentmore_intro_show");
        } else {
            mPendingExposureEvent = "agentmore_intro_show";
        }
        if (mNotLoginView == null) {
            // ViewStub 一次性懒加载；反复 show/hide 不应 inflate 多次。
            ViewStub vs = getView() != null ? getView().findViewById(R.id.vs_not_login) : null;
            if (vs != null) {
                mNotLoginView = vs.inflate();
                btnLogin = mNotLoginView.findViewById(R.id.btn_login);
                initNotLoginTipBg();
                if (btnLogin != null) {
                    btnLogin.setOnClickListener(v -> {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("", "home");
                        params.put("", "agentmore_try_now_click");
                        params.put("", "agent");
                        Analytics.getInstance().sendClickWithParams("home", params);
                        // 登录后定位到 index 为 1 的 Tab
                        HomePagerFragment.pendingTabIndex = 1;
                        LoginManager.getInstance().login(getActivity(), new LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                hideNotLogin();
                                updateViewState();
                            }

                            @Override
                            public void onLoginActivityClose() {
                            }

                            @Override
                            public void onLoginFail() {
                            }
                        });
                    });
                }
            }
        } else {
            mNotLoginView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void initNotLoginTipBg() {

        if (AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        if (mRootView == null || mNotLoginView == null) {
            return;
        }
        ImageView ivBanner = mRootView.findViewById(R.id.iv_banner);
        if (ivBanner != null) {
            ivBanner.setImageResource(R.drawable.iv_agentmore_not_login);
        }
        View llTipOne = mRootView.findViewById(R.id.ll_tip_one);
        View llTipTwo = mRootView.findViewById(R.id.ll_tip_two);
        View llTipThree = mRootView.findViewById(R.id.ll_tip_three);
        if (ThemeUtils.isDarkMode()) {
            Logger.log("", "");
            if (llTipOne != null) {
                llTipOne.setBackgroundResource(R.drawable.bg_card_round_dark);
            }
            if (llTipTwo != null) {
                llTipTwo.setBackgroundResource(R.drawable.bg_card_round_dark);
            }
            if (llTipThree != null) {
                llTipThree.setBackgroundResource(R.drawable.bg_card_round_dark);
            }
            if (btnLogin != null) {
                btnLogin.setBackground(getResources().getDrawable(R.drawable.btn_white_bg));
                btnLogin.setTextColor(Color.BLACK);
            }
        } else {
            Logger.log("", "");
            if (llTipOne != null) {
                llTipOne.setBackgroundResource(R.drawable.bg_card_round);
            }
            if (llTipTwo != null) {
                llTipTwo.setBackgroundResource(R.drawable.bg_card_round);
            }
            if (llTipThree != null) {
                llTipThree.setBackgroundResource(R.drawable.bg_card_round);
            }
            if (btnLogin != null) {
                Logger.log("", "");
                btnLogin.setBackground(getResources().getDrawable(R.drawable.btn_black_bg));
                btnLogin.setTextColor(Color.WHITE);
            }
        }
    }

    private void hideNotLogin() {
        if (mNotLoginView != null) {
            mNotLoginView.setVisibility(View.GONE);
        }
    }

    private void showEmptyState() {
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
        mSwipeRefresh.setVisibility(View.GONE);
        hideNotLogin();
        hideShowcase();
        if (mEmptyView == null) {
            ViewStub vs = getView() != null ? getView().findViewById(R.id.vs_empty) : null;
            if (vs != null) {
                mEmptyView = vs.inflate();
                cardAddPartner = mEmptyView.findViewById(R.id.card_add_partner);
                cardCreateGroup = mEmptyView.findViewById(R.id.card_create_group);
                cardAddPartnerTv = mEmptyView.findViewById(R.id.tv_add_partner);
                cardCreateGroupTv = mEmptyView.findViewById(R.id.tv_create_group);
                setEmptyBg();
                if (cardAddPartner != null) {
                    cardAddPartner.setOnClickListener(v -> {
                        trackMessageEvent("new_message_click", "", null, "empty");
                        gotoAddPartner();
                    });
                }
                if (cardCreateGroup != null) {
                    cardCreateGroup.setOnClickListener(v -> {
                        trackMessageEvent("new_message_click", "", null, "empty");
                        gotoCreateGroup();
                    });
                }
            }
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void setEmptyBg() {
        if (cardAddPartner == null || cardCreateGroup == null) {
            return;
        }
        if (ThemeUtils.isDarkMode()) {
            cardAddPartner.setBackgroundResource(R.drawable.bg_card_round_dark);
            cardCreateGroup.setBackgroundResource(R.drawable.bg_card_round_dark);
            cardAddPartnerTv.setTextColor(Color.parseColor(""));
            cardCreateGroupTv.setTextColor(Color.parseColor(""));
        } else {
            cardAddPartner.setBackgroundResource(R.drawable.bg_card_round);
            cardCreateGroup.setBackgroundResource(R.drawable.bg_card_round);
            cardAddPartnerTv.setTextColor(Color.parseColor(""));
            cardCreateGroupTv.setTextColor(Color.parseColor(""));
        }
    }

    private void hideEmpty() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void showContentState() {
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setVisibility(View.VISIBLE);
        }
        hideNotLogin();
        hideEmpty();
        hideShowcase();
        if (isMenuVisible()) {
            trackEvent("agentmore_message_page_show");
        } else {
            mPendingExposureEvent = "agentmore_message_page_show";
        }
    }

    private void showShowcaseState() {
        if (mContentView != null) {
            mContentView.setVisibility(View.GONE);
        }
        hideNotLogin();
        hideEmpty();
        if (mShowcaseView == null) {
            ViewStub vs = getView() != null ? getView().findViewById(R.id.vs_showcase) : null;
            if (vs == null) {
                return;
            }
            mShowcaseView = vs.inflate();
            mShowcaseRecycler = mShowcaseView.findViewById(R.id.rv_showcase_list);
            mShowcaseRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            mShowcaseAdapter = new AgentMoreTabAdapter(getActivity(), mAgentSegment);
            mShowcaseAdapter.setOnItemClickListener(mItemClick);
            mShowcaseRecycler.setAdapter(mShowcaseAdapter);
            applyShowcaseTheme();
            ImageView ivAdd = mShowcaseView.findViewById(R.id.iv_showcase_add);
            if (ivAdd != null) {
                ivAdd.setOnClickListener(v -> showCreateMenu(v));
            }
            View cardAddPartnerLocal = mShowcaseView.findViewById(R.id.card_showcase_add_partner);
            if (cardAddPartnerLocal != null) {
                cardAddPartnerLocal.setOnClickListener(v -> {
                    trackMessageEvent("new_message_click", "", null, "showcase");
                    gotoAddPartner();
                });
            }
            View cardCreateGroupLocal = mShowcaseView.findViewById(R.id.card_showcase_create_group);
            if (cardCreateGroupLocal != null) {
                cardCreateGroupLocal.setOnClickListener(v -> {
                    trackMessageEvent("new_message_click", "", null, "showcase");
                    gotoCreateGroup();
                });
            }
        } else {
            mShowcaseView.setVisibility(View.VISIBLE);
            applyShowcaseTheme();
            if (mShowcaseAdapter != null) {
                mShowcaseAdapter.notifyDataSetChanged();
            }
        }
    }

    private void hideShowcase() {
        if (mShowcaseView != null) {
            mShowcaseView.setVisibility(View.GONE);
        }
    }

    private void applyShowcaseTheme() {
        if (mShowcaseView == null) {
            return;
        }
        boolean dark = ThemeUtils.isDarkMode();
        int dividerColor = Color.parseColor(dark ? "" : "");
        float dividerAlpha = dark ? 0.5f : 1.0f;
        int buttonBgColor = Color.parseColor(dark ? "" : "");
        int buttonTextColor = Color.parseColor(dark ? "" : "");

        ImageView ivAdd = mShowcaseView.findViewById(R.id.iv_showcase_add);
        if (ivAdd != null) {
            ivAdd.clearColorFilter();
            ivAdd.setImageResource(R.drawable.ic_agent_more_add);
        }

        View leftDivider = mShowcaseView.findViewById(R.id.view_showcase_divider_left);
        View rightDivider = mShowcaseView.findViewById(R.id.view_showcase_divider_right);
        applyShowcaseDividerTheme(leftDivider, dividerColor, dividerAlpha);
        applyShowcaseDividerTheme(rightDivider, dividerColor, dividerAlpha);

        applyShowcaseButtonTheme(
                mShowcaseView.findViewById(R.id.card_showcase_add_partner),
                mShowcaseView.findViewById(R.id.iv_showcase_add_partner),
                mShowcaseView.findViewById(R.id.tv_showcase_add_partner),
                buttonBgColor, buttonTextColor
        );
        applyShowcaseButtonTheme(
                mShowcaseView.findViewById(R.id.card_showcase_create_group),
                mShowcaseView.findViewById(R.id.iv_showcase_create_group),
                mShowcaseView.findViewById(R.id.tv_showcase_create_group),
                buttonBgColor, buttonTextColor
        );
    }

    private void applyShowcaseDividerTheme(View divider, int color, float alpha) {
        if (divider == null) {
            return;
        }
        divider.setBackgroundColor(color);
        divider.setAlpha(alpha);
        ViewGroup.LayoutParams lp = divider.getLayoutParams();
        if (lp != null) {
            lp.height = Math.max(1, (int) dpToPx(1f));
            divider.setLayoutParams(lp);
        }
    }

    private void applyShowcaseButtonTheme(View card, ImageView icon, TextView label,
                                          int bgColor, int textColor) {
        if (card != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(bgColor);
            bg.setCornerRadius(dpToPx(18f));
            card.setBackground(bg);
        }
        if (icon != null) {
            icon.setColorFilter(textColor);
        }
        if (label != null) {
            label.setTextColor(textColor);
        }
    }

    private float dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return dp * density;
    }

    private void showCreateMenu(View anchorView) {
        if (getActivity() == null) {
            return;
        }
        trackMessageEvent("new_message_btn_click", null, null, null);
        if (AppConfig.getInstance().isTeenMode()) {
            ToastUtils.showToastAsync("未成年人模式暂不支持该功能");
            return;
        }
        LoginManager.getInstance().login(getActivity(), new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                dismissCreateMenu();
                mCreateMenuPopup = new HistoryCreateMenuPopup(
                        getActivity(),
                        true,
                        AgentMoreTabFragment.this::gotoAddPartner,
                        AgentMoreTabFragment.this::showCreateTopicDialog,
                        AgentMoreTabFragment.this::gotoCreateGroup
                );
                mCreateMenuPopup.show(anchorView);
            }

            @Override
            public void onLoginFail() {

            }

            @Override
            public void onLoginActivityClose() {

            }
        });
    }

    private void dismissCreateMenu() {
        if (mCreateMenuPopup != null) {
            mCreateMenuPopup.dismiss();
            mCreateMenuPopup = null;
        }
    }

    private void dismissCreateTopicDialog() {
        if (mCreateTopicDialog != null) {
            mCreateTopicDialog.dismiss();
            mCreateTopicDialog = null;
        }
    }

    private void gotoCreateGroup() {
        if (getActivity() == null) {
            return;
        }
        if (AppConfig.getInstance().isTeenMode()) {
            ToastUtils.showToastAsync("未成年人模式暂不支持该功能");
            return;
        }
        FlutterPageRoute.openGroupTeamSelect(getActivity());
    }

    private void gotoAddPartner() {
        if (getActivity() == null) {
            return;
        }
        if (AppConfig.getInstance().isTeenMode()) {
            ToastUtils.showToastAsync("未成年人模式暂不支持该功能");
            return;
        }
        if (mCreateLauncher != null) {
            Intent intent = new Intent(getActivity(), AddPartnerActivity.class);
            mCreateLauncher.launch(intent);
        } else {
            AddPartnerActivity.start(getActivity());
        }
    }

    private void showCreateTopicDialog() {
        if (getActivity() == null) {
            return;
        }
        AMServer.getAgentMoreList(new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                List<ClawAgentData.ClawData> availableAgents = filterCreateTopicAgents(data);
                if (CollectionUtils.isCollectionEmpty(availableAgents)) {
                    ToastUtils.showToastAsync("暂无可创建话题的伙伴");
                    return;
                }
                if (availableAgents.size() == 1) {
                    createTopicConversation(availableAgents.get(0));
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                dismissCreateTopicDialog();
                mCreateTopicDialog = new CreateTopicDialog(
                        getActivity(),
                        availableAgents,
                        AgentMoreTabFragment.this::createTopicConversation,
                        null
                );
                mCreateTopicDialog.show();
            }

            @Override
            public void failed(int code, String msg) {
                ToastUtils.showToastAsync(TextUtils.isEmpty(msg) ? "" : msg);
            }
        });
    }

    private void showCreateTopicDialogWithDefault(String defaultAgentId) {
        if (getActivity() == null) {
            return;
        }
        AMServer.getAgentMoreConversationList(1, 30, new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                List<ClawAgentData.ClawData> availableAgents = filterCreateTopicAgents(data);
                if (CollectionUtils.isCollectionEmpty(availableAgents)) {
                    ToastUtils.showToastAsync("暂无可创建话题的伙伴");
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                dismissCreateTopicDialog();
                mCreateTopicDialog = new CreateTopicDialog(
                        getActivity(),
                        availableAgents,
                        AgentMoreTabFragment.this::createTopicConversation,
                        defaultAgentId
                );
                mCreateTopicDialog.show();
            }

            @Override
            public void failed(int code, String msg) {
                ToastUtils.showToastAsync(TextUtils.isEmpty(msg) ? "" : msg);
            }
        });
    }

    private void createTopicConversation(ClawAgentData.ClawData clawData) {
        String requestAgentId = clawData == null ? "" : (TextUtils.isEmpty(clawData.agent_id) ? clawData.id : clawData.agent_id);
        createTopicConversation(requestAgentId);
    }

    private void createTopicConversation(String requestAgentId) {
        if (TextUtils.isEmpty(requestAgentId) || getActivity() == null) {
            return;
        }
        AppConfig.getInstance().refreshOnResume = true;
        AMServer.createTopicConversation(requestAgentId, new AMRetrofitCallback<PartnerCreateResultData>() {
            @Override
            public void success(PartnerCreateResultData data) {
                if (data == null) {
                    ToastUtils.showToastAsync("");
                    return;
                }
                String agentId = TextUtils.isEmpty(data.getAgent_id()) ? requestAgentId : data.getAgent_id();
                String conversationId = data.getConversation_id();
                if (TextUtils.isEmpty(conversationId)) {
                    ToastUtils.showToastAsync("");
                    return;
                }
                ClawChatRoute.open(getActivity(), agentId, conversationId, true, true);
            }

            @Override
            public void failed(int code, String msg) {
                ToastUtils.showToastAsync(TextUtils.isEmpty(msg) ? "" : msg);
            }
        });
    }

    private List<ClawAgentData.ClawData> filterCreateTopicAgents(ClawAgentData data) {
        List<ClawAgentData.ClawData> result = new ArrayList<>();
        if (data == null || CollectionUtils.isCollectionEmpty(data.list)) {
            return result;
        }
        for (ClawAgentData.ClawData item : data.list) {
            if (item == null || TextUtils.isEmpty(item.id) || item.is_expired) {
                continue;
            }
            if (item.meta_data != null && "group".equals(item.meta_data.type)) {
                continue;
            }
            if (item.meta_data != null && "sub".equals(item.meta_data.type)) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    private boolean isShowcaseScene() {
        if (mAgentSegment.isEmpty()) {
            return false;
        }
        if (!mClawAgentSegment.isEmpty()) {
            return false;
        }
        for (HistroyData item : mAgentSegment) {
            if (item == null || item.data == null || item.data.meta_data == null) {
                return false;
            }
            if (!"showcase".equals(item.data.meta_data.type)) {
                return false;
            }
        }
        return true;
    }

    private void loadFirstPage() {
        if (mDataList.isEmpty()) {
            loadFirstDataPage();
        } else {
            refreshAgentMoreOnly();
        }
    }

    private void loadFirstDataPage() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            mSwipeRefresh.setRefreshing(false);
            mAgentSegment.clear();
            mClawAgentSegment.clear();
            rebuildList();
            return;
        }
        mCurrentPage = 1;
        mHasMore = true;
        mSwipeRefresh.setRefreshing(true);

        // 两路并行拉取，均完成后才 onFirstPageReady
        boolean[] agentMoreDone = {false};
        boolean[] clawAgentDone = {false};

        AMServer.getAgentMoreConversationList(1, PAGE_SIZE, new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                List<ClawAgentData.ClawData> items = filterAgentMoreConversations(data);
                mAgentSegment.clear();
                for (ClawAgentData.ClawData gd : items) {
                    HistroyData hd = new HistroyData();
                    hd.setType(HistoryAdapter.ITEM_TYPE_AGENT_MORE);
                    hd.setClawData(gd);
                    hd.setId(gd.id);
                    mAgentSegment.add(hd);
                    // 第二段先到时，在此按 id 去重
                    mClawAgentSegment.removeIf(cd -> cd.data != null && TextUtils.equals(cd.data.id, gd.id));
                }
                mHasMore = items.size() >= PAGE_SIZE;
                agentMoreDone[0] = true;
                if (clawAgentDone[0]) {
                    onFirstPageReady();
                }
            }

            @Override
            public void failed(int code, String msg) {
                Logger.d(TAG, "getAgentMoreConversationList failed: " + msg);
                mAgentSegment.clear();
                mHasMore = false;
                agentMoreDone[0] = true;
                if (clawAgentDone[0]) {
                    onFirstPageReady();
                }
            }
        });

        // 第二段：claw agent 列表
        AMServer.getClawAgentList(new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                mClawAgentSegment.clear();
                if (data != null && !CollectionUtils.isCollectionEmpty(data.list)) {
                    for (ClawAgentData.ClawData cd : data.list) {
                        if (cd == null) {
                            continue;
                        }
                        // 与第一段按 id 去重
                        boolean dup = false;
                        for (HistroyData hd : mAgentSegment) {
                            if (hd.data != null && TextUtils.equals(hd.data.id, cd.id)) {
                                dup = true;
                                break;
                            }
                        }
                        if (dup) {
                            continue;
                        }
                        HistroyData hd = new HistroyData();
                        hd.setType(HistoryAdapter.ITEM_TYPE_AGENT);
                        hd.setClawData(cd);
                        hd.setId(cd.id);
                        mClawAgentSegment.add(hd);
                    }
                }
                clawAgentDone[0] = true;
                if (agentMoreDone[0]) {
                    onFirstPageReady();
                }
            }

            @Override
            public void failed(int code, String msg) {
                Logger.d(TAG, "getClawAgentList failed: " + msg);
                mClawAgentSegment.clear();
                clawAgentDone[0] = true;
                if (agentMoreDone[0]) {
                    onFirstPageReady();
                }
            }
        });
    }

    private void onFirstPageReady() {
        if (!isAdded()) {
            return;
        }
        mSwipeRefresh.setRefreshing(false);
        rebuildList();
        if (mDataList.isEmpty()) {
            showEmptyState();
        } else if (isShowcaseScene()) {
            showShowcaseState();
            if (mShowcaseAdapter != null) {
                mShowcaseAdapter.notifyDataSetChanged();
            }
        } else {
            showContentState();
            mRecyclerView.post(() -> mRecyclerView.scrollToPosition(0));
        }
        updateTabBadge();
    }

    private void loadMore() {
        mIsLoadingMore = true;
        int nextPage = ++mCurrentPage;
        AMServer.getAgentMoreConversationList(nextPage, PAGE_SIZE, new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                mIsLoadingMore = false;
                if (!isAdded()) {
                    return;
                }
                List<ClawAgentData.ClawData> items = filterAgentMoreConversations(data);
                if (items.isEmpty()) {
                    mHasMore = false;
                    return;
                }
                mHasMore = items.size() >= PAGE_SIZE;
                for (ClawAgentData.ClawData gd : items) {
                    HistroyData hd = new HistroyData();
                    hd.setType(HistoryAdapter.ITEM_TYPE_AGENT_MORE);
                    hd.setClawData(gd);
                    hd.setId(gd.id);
                    mAgentSegment.add(hd);
                }
                rebuildList();
            }

            @Override
            public void failed(int code, String msg) {
                mIsLoadingMore = false;
                mCurrentPage--;
                Logger.d(TAG, "loadMore failed: " + msg);
            }
        });
    }

    /**
     * 列表已有数据时只刷新第一段，按已加载条数一次拉回，并用 DiffUtil 局部更新。
     */
    private void refreshAgentMoreOnly() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        int requestSize = Math.max(mAgentSegment.size(), PAGE_SIZE);
        AMServer.getAgentMoreConversationList(1, requestSize, new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                if (!isAdded()) {
                    return;
                }
                List<ClawAgentData.ClawData> items = filterAgentMoreConversations(data);
                List<HistroyData> newAgentSegment = new ArrayList<>();
                for (ClawAgentData.ClawData gd : items) {
                    HistroyData hd = new HistroyData();
                    hd.setType(HistoryAdapter.ITEM_TYPE_AGENT_MORE);
                    hd.setClawData(gd);
                    hd.setId(gd.id);
                    newAgentSegment.add(hd);
                }
                mAgentSegment.clear();
                mAgentSegment.addAll(newAgentSegment);
                mHasMore = items.size() >= requestSize;
                mCurrentPage = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;

                List<HistroyData> newDataList = new ArrayList<>();
                newDataList.addAll(mAgentSegment);
                newDataList.addAll(mClawAgentSegment);
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return mDataList.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return newDataList.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        return TextUtils.equals(mDataList.get(oldItemPosition).id, newDataList.get(newItemPosition).id);
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        HistroyData oldItem = mDataList.get(oldItemPosition);
                        HistroyData newItem = newDataList.get(newItemPosition);
                        ClawAgentData.ClawData oldData = oldItem.data;
                        ClawAgentData.ClawData newData = newItem.data;
                        if (oldData != null && newData != null) {
                            int oldUnread = oldData.message != null ? oldData.message.unread_count : 0;
                            int newUnread = newData.message != null ? newData.message.unread_count : 0;
                            if (oldUnread != newUnread) {
                                return false;
                            }
                            return TextUtils.equals(oldData.title, newData.title)
                                    && oldData.update_time == newData.update_time;
                        }
                        return oldData == newData;
                    }
                });
                mDataList.clear();
                mDataList.addAll(newDataList);
                diffResult.dispatchUpdatesTo(mAdapter);
                mSwipeRefresh.setRefreshing(false);
                if (mDataList.isEmpty()) {
                    showEmptyState();
                } else if (isShowcaseScene()) {
                    showShowcaseState();
                    if (mShowcaseAdapter != null) {
                        mShowcaseAdapter.notifyDataSetChanged();
                    }
                } else {
                    showContentState();
                }
                updateTabBadge();
                reportShowcaseExposureIfVisible();
            }

            @Override
            public void failed(int code, String msg) {
                if (isAdded()) {
                    mSwipeRefresh.setRefreshing(false);
                }
                Logger.d(TAG, "refreshAgentMoreOnly failed: " + msg);
            }
        });
    }

    private List<ClawAgentData.ClawData> filterAgentMoreConversations(ClawAgentData data) {
        List<ClawAgentData.ClawData> result = new ArrayList<>();
        if (data == null || CollectionUtils.isCollectionEmpty(data.list)) {
            return result;
        }
        for (ClawAgentData.ClawData item : data.list) {
            result.add(item);
        }
        return result;
    }

    /**
     * 第一段（mAgentSegment）+ 第二段（mClawAgentSegment）合并为展示列表。
     */
    private void rebuildList() {
        mDataList.clear();
        mDataList.addAll(mAgentSegment);
        mDataList.addAll(mClawAgentSegment);
        mAdapter.notifyDataSetChanged();
        if (mShowcaseAdapter != null) {
            mShowcaseAdapter.notifyDataSetChanged();
        }
        reportShowcaseExposureIfVisible();
    }

    /**
     * 页面可见时为每个 showcase 会话上报一次曝光，离开页面后重置。
     */
    private void reportShowcaseExposureIfVisible() {
        if (mShowcaseExposureReported) {
            return;
        }
        if (!isMenuVisible()) {
            return;
        }
        if (mDataList.isEmpty()) {
            return;
        }
        boolean reported = false;
        for (HistroyData item : mDataList) {
            if (item == null || item.data == null) {
                continue;
            }
            if (item.data.meta_data == null || !"showcase".equals(item.data.meta_data.type)) {
                continue;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("", "message");
            params.put("", "showcase_message_show");
            params.put("", "agent");
            String title = item.data.title;
            if (title == null) {
                title = "";
            }
            params.put("extra", title);
            Analytics.getInstance().sendPageViewWithParams("home", params);
            reported = true;
        }
        if (reported) {
            mShowcaseExposureReported = true;
        }
    }

    /**
     * 拉取总未读数，同步本地计数并更新 Tab 角标。
     */
    private void updateTabBadge() {
        AMServer.getAgentTotalUnread(new AMRetrofitCallback<TotalUnreadData>() {
            @Override
            public void success(TotalUnreadData data) {
                mLocalUnreadCount = (data != null) ? data.total_unread : 0;
                postBadgeCount(mLocalUnreadCount);
            }

            @Override
            public void failed(int code, String msg) {
                Log.e(TAG, "fetchTotalUnread failed: " + code + " " + msg);
            }
        });
    }

    /**
     * 收到新消息推送时本地累加未读数并更新角标。
     */
    private void incrementBadgeLocally() {
        mLocalUnreadCount++;
        postBadgeCount(mLocalUnreadCount);
    }

    private void postBadgeCount(int count) {
        EventBus.getDefault().post(new ChatEvent("agent_more_badge", String.valueOf(count)));
    }

    /**
     * 将新消息写入第一段中对应的会话，随后刷新展示列表与角标。
     */
    private void handleNewMessageMqtt(String payloadStr) {
        if (TextUtils.isEmpty(payloadStr)) {
            return;
        }
        try {
            JSONObject root = new JSONObject(payloadStr);
            JSONObject extra = root.optJSONObject("extra");
            if (extra == null) {
                return;
            }
            JSONObject payloadObj = extra.optJSONObject("payload");
            if (payloadObj == null) {
                return;
            }
            JSONObject newMsgObj = payloadObj.optJSONObject("notify_new_message");
            JSONObject senderObj = payloadObj.optJSONObject("sender");
            if (newMsgObj == null) {
                return;
            }
            String conversationId = newMsgObj.optString("conversation_id");
            String content = newMsgObj.optString("content");
            String messageId = newMsgObj.optString("message_id");
            String historyId = newMsgObj.optString("history_id");
            long createdAt = newMsgObj.optLong("created_at", System.currentTimeMillis() / 1000);
            String senderName = (senderObj != null) ? senderObj.optString("name") : "";
            String senderId = (senderObj != null) ? senderObj.optString("") : "";
            String senderRole = (senderObj != null) ? senderObj.optString("role") : "";

            if (TextUtils.isEmpty(conversationId) || mAgentSegment.isEmpty()) {
                return;
            }

            for (int i = 0; i < mAgentSegment.size(); i++) {
                HistroyData hd = mAgentSegment.get(i);
                ClawAgentData.ClawData gd = hd.data;
                if (gd == null || !TextUtils.equals(conversationId, gd.id)) {
                    continue;
                }
                // 未读数加 1，并写入最新消息
                if (gd.message == null) {
                    gd.message = new ClawAgentData.ClawData.MessageInfo();
                }
                if (TextUtils.isEmpty(gd.message.new_message_id)) {
                    gd.message.new_message_id = messageId;
                    gd.message.new_history_id = historyId;
                }
                gd.message.unread_count = gd.message.unread_count + 1;
                ClawAgentData.ClawData.LatestMessage latest = new ClawAgentData.ClawData.LatestMessage();
                latest.id = messageId;
                latest.content = content;
                latest.created_at = createdAt;
                JSONArray mentionArray = newMsgObj.optJSONArray("mention_ids");
                if (mentionArray != null && mentionArray.length() > 0) {
                    java.util.List<String> mentionIds = new java.util.ArrayList<>();
                    for (int j = 0; j < mentionArray.length(); j++) {
                        String mentionId = mentionArray.optString(j);
                        if (!TextUtils.isEmpty(mentionId)) {
                            mentionIds.add(mentionId);
                        }
                    }
                    latest.mention_ids = mentionIds;
                }
                ClawAgentData.ClawData.Sender snd = new ClawAgentData.ClawData.Sender();
                snd.id = senderId;
                snd.name = senderName;
                snd.role = senderRole;
                latest.sender = snd;
                gd.message.latest_message = latest;
                gd.update_time = createdAt;
                rebuildList();
                incrementBadgeLocally();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleNewMessageMqtt error", e);
        }
    }

    private void removeById(String agentIdOrId) {
        mAgentSegment.removeIf(hd -> hd.data != null && TextUtils.equals(hd.data.id, agentIdOrId));
        mClawAgentSegment.removeIf(hd -> hd.data != null && TextUtils.equals(hd.data.id, agentIdOrId));
    }

    public static AgentMoreTabFragment newInstance() {
        return new AgentMoreTabFragment();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mRootView != null) {
            mRootView.setBackgroundColor(getResources().getColor(R.color.background_gray));
            initNotLoginTipBg();
            setEmptyBg();
            applyShowcaseTheme();
            mAddBtn.setImageResource(R.drawable.ic_agent_more_add);
        }
        if (mNotLoginView != null) {
            View parent = mNotLoginView.findViewById(R.id.sv_parent);
            if (parent != null) {
                parent.setBackgroundColor(getResources().getColor(R.color.background_gray));
            }
        }
    }
}
