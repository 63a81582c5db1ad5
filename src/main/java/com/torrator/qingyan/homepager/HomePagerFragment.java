/*
 * Builds the home screen from three child pages in a pager and a custom bottom tab bar, and keeps
 * the tab bar, the pager and the host activity's sliding pane in step. Tab clicks, configuration
 * changes, the return from login and the closing of the voice panel all go through selectTab,
 * which updates currentTabIndex, recolors the icons and backgrounds and moves the pager. Window
 * insets, plus a keyboard listener below API 30, set imeVisible and navBarInset, and these decide
 * whether the bottom bar shows and how much padding it gets. The bar's measured height is then
 * passed to the child pages and to Flutter. EventBus events (registered only from onResume to
 * onPause), MQTT events and server badge calls update the model selector, the tab badges and the
 * red dots.
 */
package com.torrator.qingyan.homepager;

import app.util3.VibrateUtils;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import androidx.viewpager.widget.ViewPager;

import app.util.FoldDeviceUtils;
import app.util.DeviceChecks;

import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.bean.history.TotalUnreadData;
import com.torrator.qingyan.flutter.HomeFlutterFragment;
import com.torrator.qingyan.history.AgentMoreTabFragment;
import com.torrator.qingyan.home.NoSwipeSlidingPaneLayout;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.mqtt.MqttManager;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.setting.ProfileTabFragment;
import com.torrator.qingyan.view.CustomViewPager;

import app.ui.popup.ChatPopupHelper;

import app.ui.widget.FragmentListPagerAdapter;

import app.voice.SoftKeyboardListener;
import app.voice.VoiceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util3.ThemeUtils;
import app.util3.AppConfig;
import app.util3.WindowUtils;
import app.util3.AppContext;
import app.util3.JsonUtils;
import app.util3.Analytics;

import auth.LoginManager;
import auth.LoginCallback;

import app.chat.state.ModelConfigManager;

import app.logging.Logger;

/**
 * Implements OnClickListener itself, so a single onClick handles every tab, title, history and
 * model-selector click by branching on the view id.
 */
public class HomePagerFragment extends Fragment implements View.OnClickListener {
    /**
     * Registered in onCreate. Every activity launched through it refreshes both unread badges when
     * it returns, which is why the message center is opened through it and not with startActivity.
     */
    public ActivityResultLauncher<Intent> activityLauncher;
    public String logTag = "HomePagerFragment";
    public View rootView;
    public CustomViewPager pager;
    public FragmentListPagerAdapter pagerAdapter;
    public ImageView chatIcon, botIcon, chatNavIcon, botNavIcon;
    public RelativeLayout botLayout, chatLayout;
    public LinearLayout historyOpenLayout; // 历史对话入口布局
    /**
     * Holds the pager pages in a fixed order: 0 Flutter home, 1 agent list, 2 profile. The pager
     * adapter receives this same list instance, and initFragments clears and refills it.
     */
    public List fragmentList = new ArrayList<>();
    public int selectedIndex = 0;
    /**
     * Set from the theme in initView and reset to false when a configuration change reports light
     * mode.
     */
    public boolean darkMode;
    public boolean darkStartup;
    /**
     * Set to true on any multi-window callback and never reset in this class. While it is true,
     * onConfigurationChanged does not set restartRequested.
     */
    public boolean inMultiWindowMode;
    /**
     * Set at most once, on a configuration change on Huawei or Redmi devices outside multi-window
     * mode. In this class it only records that state.
     */
    public boolean restartRequested;
    /**
     * A private copy of the last configuration that each change is diffed against. It is updated
     * with setTo only after the diff is taken.
     */
    public Configuration lastConfiguration;
    public PopupWindow popupWindow;
    public RelativeLayout titleBarLayout;
    public ImageView titleIcon;
    public TextView messageNumberText;
    public LinearLayout mainContent; // 主content

    // 三个 Fragment
    public HomeFlutterFragment homeFlutterFragment;
    public AgentMoreTabFragment agentMoreFragment;
    public ProfileTabFragment profileFragment;

    // 底部三 tab
    public FrameLayout tabChatLayout, tabAgentLayout, tabProfileLayout;
    public ImageView tabChatIcon, tabAgentIcon, tabProfileIcon;
    public TextView agentBadgeText;
    public View profileDot, sidebarRedDot;

    /**
     * Tab index, 0 to 2. It is read by the sliding-pane rule, the keyboard events and the divider
     * visibility, so selectTab sets it before moving the pager.
     */
    public int currentTabIndex = 0;
    /**
     * While true, the bottom bar and divider stay hidden, pager swipe is off, and
     * updateBottomTabBarVisibility and refreshTabBarState leave the bar alone.
     */
    public boolean voicePanelShowing = false;

    /**
     * Toggled by "op_community_pager_slide" events. It enables swipe only together with a closed
     * voice panel.
     */
    public boolean communityPagerSwipe = false;
    /**
     * The last bar height dispatched to the child pages, or -1 before the first dispatch. A
     * negative value makes the layout listener dispatch, and makes pushBottomInsetToFlutter do
     * nothing.
     */
    public int bottomTabInsetPx = -1;

    // 标记用户是否主动切换过 tab（手动点击 chat/bot tab）
    public boolean tabSwitchedByUser;

    /**
     * Static, so it survives recreation of the fragment while the login screen is showing. It is
     * set to 2 before login, consumed once by bindTabViews and reset to -1.
     */
    public static int pendingTabIndex = -1;

    /**
     * IME visibility. It comes from window insets, and below API 30 also from the keyboard
     * fallback listener. Both paths update padding and bar visibility.
     */
    public boolean imeVisible;
    public int statusBarInset;
    public int navBarInset;
    /**
     * Set from outside through onTabBarVisibilityChanged. It hides the bar together with the IME
     * state.
     */
    public boolean bottomTabHidden;
    /**
     * Uptime in milliseconds of the last fold, resize or multi-window change. 0 means no change
     * has happened yet, and isDisplayModeJustChanged then returns false.
     */
    public long displayModeChangeTime;
    /**
     * Stays true for the life of the fragment instance, so recreating the view never attaches a
     * second keyboard listener.
     */
    public boolean keyboardFallbackRegistered;

    //模型切换
    public LinearLayout modelChangeLayout, modelValueLayout;
    public TextView modeValueText,modeNameText;
    /**
     * Holds the model name that was showing before the first "hide_select_model" event.
     * "show_select_model" restores it and clears it.
     */
    public String savedModelName; // 隐藏模型选择时暂存的模型名（用于恢复显示）


    public void onHomeShown() {
    }

    /**
     * The event title is a command. Text and image inputs only bring page 0 forward. File inputs
     * also need the Flutter fragment: a system file URI passes the whole item list, and the other
     * command passes the single path held in the subtitle. An empty list or an empty path is
     * ignored, although the pager still switches.
     */
    public void handleInputEvent(ListItemModel event) {
        String type = event.getTitle();
        if (TextUtils.isEmpty(type)) {
            return;
        }
        if (type.equals("set_input_text")) {
            if (pager != null) {
                pager.setCurrentItem(0);
            }
        } else if (type.equals("set_input_image")) {
            if (pager != null) {
                pager.setCurrentItem(0);
            }
        } else if (type.equals("set_wx_conversation_file") || type.equals("set_system_file_uri")) {
            if (homeFlutterFragment == null) return;
            if (pager != null) {
                pager.setCurrentItem(0);
            }
            if (type.equals("set_system_file_uri")) {
                ArrayList files = event.getItems();
                if (files != null && !files.isEmpty()) {
                    homeFlutterFragment.addInputFiles(files);
                }
            } else {
                String filePath = event.getSubtitle();
                if (!TextUtils.isEmpty(filePath)) {
                    homeFlutterFragment.addInputFilePath(filePath);
                }
            }
        }
    }

    /**
     * Returns early when the state has not changed, so repeated shown or hidden callbacks from the
     * fallback listener do not redo the padding and visibility work.
     */
    public final void onKeyboardFallbackChanged(boolean visible) {
        if (imeVisible == visible) {
            return;
        }
        imeVisible = visible;
        Logger.d(logTag, "keyboardFallback: imeVisible=" + imeVisible);
        updateInsetPadding();
        updateBottomTabBarVisibility();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_home_pager, container, false);
        } catch (Exception e) {
            rootView = inflater.inflate(R.layout.fragment_home_pager, container, false);
        }
        // initView runs here because rootView must be assigned first: isViewReady, which selectTab
        // checks at the end of initView, requires a non-null rootView.
        initView(rootView);
        return rootView;
    }
    /**
     * The order of these steps matters. mainContent is looked up before the insets listener is
     * attached to it. The fragments exist before the adapter receives the list. bindTabViews runs
     * last because its selectTab call needs the pager, rootView and mainContent already set.
     */
    public final void initView(View view) {
        mainContent = view.findViewById(R.id.main_content);
        initFragments();
        pager = view.findViewById(R.id.pager_home);
        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragmentList);
        pager.setAdapter(pagerAdapter);
        // A limit of 3 is larger than the two neighbors a three-page pager can have, so no page is
        // ever destroyed when the user moves between tabs.
        pager.setOffscreenPageLimit(3);
        // 监听页面切换
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Uses currentTabIndex and not the new position, so after a swipe the pane rule
                // follows the last tab chosen through selectTab.
                syncSlidingPaneCanOpen();
                // Leaving page 0 stops text-to-speech, as selectTab also does.
                if (position != 0 && homeFlutterFragment != null) {
                    HomeFlutterFragment.notifyTtsStop();
                }
            }
        });
        // Swipe starts disabled, because communityPagerSwipe is false until an event turns it on.
        updateSwipeEnabled();
        pager.setCurrentItem(0);
        chatIcon = view.findViewById(R.id.iv_chat);
        chatNavIcon = view.findViewById(R.id.iv_chat_nav);
        botIcon = view.findViewById(R.id.iv_bot);
        botNavIcon = view.findViewById(R.id.iv_bot_nav);
        botLayout = view.findViewById(R.id.rl_bot);
        botLayout.setOnClickListener(this);
        chatLayout = view.findViewById(R.id.rl_chat);
        chatLayout.setOnClickListener(this);
        historyOpenLayout = view.findViewById(R.id.ll_history_open_cm);
        historyOpenLayout.setOnClickListener(this);
        sidebarRedDot = view.findViewById(R.id.view_sidebar_red_dot);
        titleBarLayout = view.findViewById(R.id.rl_home_title);
        messageNumberText = view.findViewById(R.id.message_number);
        titleIcon = (ImageView) view.findViewById(R.id.iv_tltle);
        messageNumberText.setOnClickListener(this);
        titleIcon.setOnClickListener(this);
        Context context = view.getContext();
        // Copies the resources' configuration, so the later setTo calls change this copy and not
        // the live object.
        lastConfiguration = new Configuration(view.getResources().getConfiguration());
        darkMode = ThemeUtils.isDarkMode(context);
        registerWindowInsetsListener();
        registerKeyboardFallback();
        modelChangeLayout = view.findViewById(R.id.ll_model_change);
        modelChangeLayout.setOnClickListener(this);
        modelValueLayout = view.findViewById(R.id.ll_model_value);
        modeValueText = view.findViewById(R.id.tv_mode_value);
        modeNameText = view.findViewById(R.id.tv_mode_name);
        initModeValue();
        runAfterConfigLoaded();
        refreshUnreadState();
        updateTabBarBackground();
        bindTabViews(view);
        attachBottomTabLayoutListener(view);
    }
    /**
     * After recreation the child FragmentManager already holds the restored pages. Reusing them by
     * type keeps two instances of a page from being attached. A page is created only when no
     * restored one was found, and the list is always rebuilt in the same order.
     */
    public final void initFragments() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager == null) {
            return;
        }
        // Clearing first keeps a repeated call from appending a second set of pages.
        fragmentList.clear();
        // 复用已恢复的子 Fragment
        for (Fragment fragment : childFragmentManager.getFragments()) {
            if (fragment instanceof HomeFlutterFragment) {
                homeFlutterFragment = (HomeFlutterFragment) fragment;
            } else if (fragment instanceof AgentMoreTabFragment) {
                agentMoreFragment = (AgentMoreTabFragment) fragment;
            } else if (fragment instanceof ProfileTabFragment) {
                profileFragment = (ProfileTabFragment) fragment;
            }
        }
        if (homeFlutterFragment == null) {
            homeFlutterFragment = HomeFlutterFragment.newInstance(requireContext());
        }
        if (agentMoreFragment == null) {
            agentMoreFragment = AgentMoreTabFragment.newInstance();
        }
        if (profileFragment == null) {
            profileFragment = ProfileTabFragment.newInstance();
        }
        fragmentList.add(homeFlutterFragment);
        fragmentList.add(agentMoreFragment);
        fragmentList.add(profileFragment);
    }

    /**
     * Guards every UI update that can arrive late: login callbacks, config-loaded callbacks and
     * posted runnables. rootView becomes null in onDestroyView.
     */
    public final boolean isViewReady() {
        return isAdded() && rootView != null && pager != null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_chat) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            trackTabClick("主chat");
            selectTab(0);
        } else if (v.getId() == R.id.tab_agent) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            trackTabClick("AgentMore");
            selectTab(1);
        } else if (v.getId() == R.id.tab_profile) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            trackTabClick("我的");
            // Stores the profile tab before login starts. If the view is gone when login succeeds,
            // bindTabViews in the recreated view will select tab 2.
            if (!AppConfig.getInstance().isLoggedIn()) {
                pendingTabIndex = 2;
                LoginManager.getInstance().login(getActivity(), new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        if (!isViewReady()) {
                            pendingTabIndex = 2;
                            Logger.w(logTag, "profile tab login success ignored: fragment view/context unavailable");
                            return;
                        }
                        selectTab(2);
                    }

                    @Override
                    public void onLoginFail() {
                    }

                    @Override
                    public void onLoginActivityClose() {
                    }
                });
            } else {
                selectTab(2);
            }
        } else if (v.getId() == R.id.rl_bot) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            tabSwitchedByUser = true;
            if (pager != null) {
                pager.setCurrentItem(1);
            }
        } else if (v.getId() == R.id.rl_chat) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            tabSwitchedByUser = true;
            if (pager != null) {
                pager.setCurrentItem(0);
            }
        } else if (v.getId() == R.id.ll_history_open_cm) {
            onHistoryOpenClicked();
        } else if (v.getId() == R.id.iv_tltle || v.getId() == R.id.message_number) {
            // Logged-out users go to login. Otherwise the message center web page opens at baseUrl
            // plus "messageCenter" through activityLauncher, so both badges refresh when the page
            // closes.
            if (!AppConfig.getInstance().isLoggedIn()) {
                LoginActivity.gotoLoginActivity(getActivity());
            } else {
                Intent intent = new Intent(getActivity(), CWebviewActivity.class);
                intent.putExtra("url", AppConfig.getInstance().baseUrl + "messageCenter");
                intent.putExtra("is_show_more", true);
                intent.putExtra("title", "消息中心");
                activityLauncher.launch(intent);
                Analytics.getInstance().sendClick("home", "message_center_btn_click");
            }
        } else if (v.getId() == R.id.ll_model_change) {
            // Closes the keyboard before the popup shows. On close, the popup's callback re-reads
            // the selection into the labels and posts "change_input_tab" on EventBus.
            WindowUtils.hideKeyboard(getActivity(), getActivity());
            ChatPopupHelper.PopupActionCallback selectModelAction = new ChatPopupHelper.PopupActionCallback() {
                @Override
                public void onClose() {
                    initModeValue();
                    EventBus.getDefault().post(new ListItemModel("change_input_tab"));
                }
            };

            // When ModelConfigManager has a selection, the config-driven model list is shown.
            // Otherwise the legacy menu opens, starting from the name currently displayed.
            if (ModelConfigManager.INSTANCE.getCurrentSelection() != null) {
                ChatPopupHelper.showModelListMenu(getActivity(), modelChangeLayout, selectModelAction);
            } else {
                ChatPopupHelper.showModelChooseMenu(getActivity(), modeNameText.getText().toString(), modelChangeLayout, selectModelAction);
            }
        }
    }

    /**
     * 切换对话模式
     */
    public final void initModeValue() {
        // Prefers the current ModelConfigManager selection for both the name and the effort label.
        // Without one, the name is the first entry of the stored HomeBottomData JSON, and the
        // label is derived from the think settings: think mode with level 0 gives "思考", any other
        // level gives "深度思考", and no think mode gives "快速". Both paths end by showing and enabling
        // the selector, so a call here reverses an earlier "hide_select_model". onResume also
        // calls this.
        ModelConfigManager.Selection ms = ModelConfigManager.INSTANCE.getCurrentSelection();
        // 优先使用 available_models 配置
        if (ms != null) {
            Logger.d(logTag, "initModeValue from config: " + ms.getModelName() + " / " + ms.getEffortDisplayName());
            modeNameText.setText(ms.getModelName());
            modeValueText.setText(ms.getEffortDisplayName());
        } else {
            Logger.d(logTag, "initModeValue fallback to legacy HomeBottomData (no available_models config)");
            if (!TextUtils.isEmpty(AppConfig.getInstance().getHomeBottomData())) {
                HomeBottomData data = JsonUtils.fromJson(AppConfig.getInstance().getHomeBottomData(), HomeBottomData.class);
                HomeBottomData.ModelList modelList = data.model_list;
                if (modelList != null) {
                    ArrayList<HomeBottomData.Mode> list = modelList.list;
                    if (list != null && !list.isEmpty()) {
                        modeNameText.setText(data.model_list.list.get(0).name);
                    }
                }
            }
            if (AppConfig.getInstance().isThinkMode()) {
                modeValueText.setText(AppConfig.getInstance().getThinkLevel() == 0 ? "思考" : "深度思考");
            } else {
                modeValueText.setText("快速");
            }
        }
        modelValueLayout.setVisibility(View.VISIBLE);
        modelChangeLayout.setEnabled(true);
    }

    /**
     * Hides the sidebar red dot before opening the pane. The pane opens only when the host is
     * HomePagerActivity and its layout exists.
     */
    public void onHistoryOpenClicked() {
        Analytics.getInstance().sendClick("cebianlan", "en_sdbar");
        hideSidebarRedDot(false);
        if (getActivity() instanceof HomePagerActivity) {
            SlidingPaneLayout spl = ((HomePagerActivity) getActivity()).slidingPaneLayout;
            if (spl != null) {
                spl.openPane();
            }
        }
    }

    /**
     * The side pane may open only away from tab 0. For example, currentTabIndex 1 gives
     * setCanOpenPane(true), and 0 gives false.
     */
    public void syncSlidingPaneCanOpen() {
        if (!(getActivity() instanceof HomePagerActivity)) return;
        NoSwipeSlidingPaneLayout spl = ((HomePagerActivity) getActivity()).slidingPaneLayout;
        if (spl == null) return;
        spl.setCanOpenPane(currentTabIndex != 0);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        inMultiWindowMode = true;
        // Starts the 800 ms window in which "keyboard_show" is ignored.
        markDisplayModeChange();
        Logger.d(logTag, "进入分屏模式");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only records restartRequested once. Both this flag and the multi-window flag stop it
        // from being set again.
        if (!restartRequested && !inMultiWindowMode && (DeviceChecks.isHuawei() || DeviceChecks.isRedmi()) && getActivity() != null) {
            Log.d(logTag, "onConfigurationChanged: 重启app");
            restartRequested = true;
        }
        // The mask isolates the night bits of uiMode. Light mode clears darkMode and invalidates
        // the decor view.
        int mode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode == Configuration.UI_MODE_NIGHT_NO) {
            // 浅色模式
            getActivity().getWindow().getDecorView().postInvalidate();
            if (darkMode) {
                darkMode = false;
            }
        }
        //状态栏颜色
        WindowUtils.setLightStatusBar(getActivity().getWindow(), !ThemeUtils.isDarkMode(AppContext.getInstance().getContext()));
        // Sets the three title icons again, to the same resource ids as before.
        if (rootView != null) {
            ((ImageView) rootView.findViewById(R.id.iv_tltle)).setImageResource(R.drawable.icon_message);
            ((ImageView) rootView.findViewById(R.id.iv_title_more)).setImageResource(R.drawable.icon_home_history);
            ((ImageView) rootView.findViewById(R.id.iv_right)).setImageResource(R.drawable.icon_right_gray);
        }
        super.onConfigurationChanged(newConfig);
        // The diff must be taken before setTo on the next line. Otherwise lastConfiguration
        // already equals newConfig and the diff is always 0.
        int diff = newConfig.diff(lastConfiguration);
        checkDeviceRestart(diff);
        lastConfiguration.setTo(newConfig);

        updateTabBarBackground();
        // Runs selectTab again on the current tab so its colors, icons and navigation bar color
        // match the new theme.
        selectTab(currentTabIndex);
        onConfigurationDiff(diff);
    }

    /**
     * 屏幕尺寸变化时记录是否为折叠屏设备
     */
    public final void checkDeviceRestart(int diff) {
        // Acts only when screen size or smallest screen size changed, and only logs whether the
        // device is foldable. No restart happens here.
        if ((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0 || (diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                boolean isFold = FoldDeviceUtils.isFoldDevice(fragmentActivity);
                Log.d(logTag, "restartByDevice: isFoldDevice" + isFold);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the theme at creation. The shown code does not read it again.
        darkStartup = ThemeUtils.isDarkMode();
        // AndroidX requires registerForActivityResult during creation, before the fragment is
        // started, which is why it is registered here and not in a click handler.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            refreshUnreadState();
        });
        if (MqttManager.getInstance().liveData() != null) {
            // Observing with this fragment as lifecycle owner ties the subscription to its
            // lifetime, so events stop when the fragment is destroyed.
            MqttManager.getInstance().liveData().observe(this, event -> {
                onMqttEvent((MqttManager.MqttEvent) event);
            });
        }
    }

    private void onMqttEvent(MqttManager.MqttEvent event) {
        // "notification_feeds" refreshes the profile dot. "notify.new_message" is handled only
        // while the activity's history panel is closed.
        if (event != null && TextUtils.equals("notification_feeds", event.bizType)) {
            refreshMessageBadge();
        }
        if (event != null && TextUtils.equals("notify.new_message", event.bizType) && !HomePagerActivity.historyPanelOpened) {
            hideSidebarRedDot(true);
        }
    }

    @Override
    public void onResume() {
        // EventBus throws when the same subscriber registers twice, so registration is checked
        // first. Together with onPause, this limits event delivery to the resumed state.
        if (!EventBus.getDefault().isRegistered(HomePagerFragment.this)) {
            EventBus.getDefault().register(HomePagerFragment.this);
        }
        // 每次页面 resume 都同步模型选择状态
        initModeValue();
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel event) {
        Logger.i("testuser2024 HomePagerActivity onMoonEvent event:" + event.getTitle());
        String type = event.getTitle();
        if (TextUtils.isEmpty(type)) {
            return;
        }
        // The subtitle "open" allows swipe and "close" forbids it. Any other subtitle keeps the
        // current flag but still applies the swipe rule again.
        if (TextUtils.equals(type, "op_community_pager_slide")) {
            if (pager == null) return;
            String subTitle = event.getSubtitle();
            if (TextUtils.equals(subTitle, "open")) { // 允许社区 swipe
                communityPagerSwipe = true;
            } else if (TextUtils.equals(subTitle, "close")) { // 禁止社区 swipe
                communityPagerSwipe = false;
            }
            updateSwipeEnabled();
        } else if (type.equals("goto_community_pager")) { // 跳转社区
            pager.setCurrentItem(0);
        } else if (type.equals("goto_chat_viewpager") || type.equals("goto_community")) { // 跳转聊天viewpager

        } else if (type.equals("hide_select_model")) {
            // Saves the original name only on the first hide. For example, "A" is showing, a hide
            // with "B" saves "A", a second hide with "C" keeps "A", and the next show restores
            // "A". The selector is collapsed and disabled even when the subtitle is empty.
            String hiddenModelName = event.getSubtitle();
            if (modeNameText != null && !TextUtils.isEmpty(hiddenModelName)) {
                if (TextUtils.isEmpty(savedModelName)) {
                    savedModelName = modeNameText.getText().toString();
                }
                modeNameText.setText(hiddenModelName);
            }
            modelValueLayout.setVisibility(View.GONE);
            modelChangeLayout.setEnabled(false);
        } else if (type.equals("show_select_model")) {
            if (modeNameText != null && !TextUtils.isEmpty(savedModelName)){
                modeNameText.setText(savedModelName);
                savedModelName = null;
            }
            modelValueLayout.setVisibility(View.VISIBLE);
            modelChangeLayout.setEnabled(true);
        } else if (type.equals("update_model_name")) {
            // Renames from events apply only in the legacy mode, without available_models config.
            // Otherwise initModeValue alone sets the name.
            if (ModelConfigManager.INSTANCE.getCurrentSelection() != null) {
                Logger.d(logTag, "ignore UPDATE_MODEL_NAME: available_models config takes precedence");
            } else {
                String modelName = event.getSubtitle();
                if (modeNameText != null && !TextUtils.isEmpty(modelName)) {
                    modeNameText.setText(modelName);
                }
            }
        } else if (type.equals("agent_more_badge")) {
            // A non-numeric subtitle, or a null one, makes parseInt throw NumberFormatException,
            // and the event is then dropped without changing the badge.
            try {
                setAgentBadge(Integer.parseInt(event.getSubtitle()));
            } catch (NumberFormatException ignored) {
            }
        } else if (type.equals("clear_profile_dot")) {
            setProfileDotVisible(false);
        } else if (type.equals("keyboard_show")) {
            // Only tab 0 hides the bar for the keyboard. Within 800 ms of a display-mode change
            // the event is skipped, and the bar state is instead recomputed after the next layout
            // pass.
            if (currentTabIndex == 0) {
                if (isDisplayModeJustChanged()){
                    Logger.d(logTag,"ignore keyboard_show after display mode changed");
                    rootView.post(this::refreshTabBarState);
                    return;
                }
                View bottomTabBarLayout = rootView.findViewById(R.id.ll_bottom_tab_bar);
                View dividerView = rootView.findViewById(R.id.view_tab_divider);
                if (bottomTabBarLayout != null) { bottomTabBarLayout.setVisibility(View.GONE); }
                if (dividerView != null){ dividerView.setVisibility(View.GONE); }
            }
        } else if (type.equals("keyboard_hide")) {
            // Shows the bar on tab 0 unless the voice panel is open. The divider stays hidden,
            // which matches tab 0's rule.
            if (currentTabIndex == 0 && !voicePanelShowing) {
                View bottomTabBarLayout = rootView.findViewById(R.id.ll_bottom_tab_bar);
                View dividerView = rootView.findViewById(R.id.view_tab_divider);
                if (bottomTabBarLayout != null) {
                    bottomTabBarLayout.setVisibility(View.VISIBLE);
                }
                if (dividerView != null){
                    dividerView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceEvent voiceEvent) {
        String eventName = voiceEvent.getEventName();
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        // rootView is non-null here because subscribers are removed in onPause, before
        // onDestroyView clears it.
        View bottomTabBarLayout = rootView.findViewById(R.id.ll_bottom_tab_bar);
        View dividerView = rootView.findViewById(R.id.view_tab_divider);
        if (eventName.equals("close_voice_input_view")) {
            // Closing restores the bar and the swipe rule. selectTab then repaints mainContent,
            // replacing the dark voice background set when the panel opened.
            voicePanelShowing = false;
            if (bottomTabBarLayout != null) {
                bottomTabBarLayout.setVisibility(View.VISIBLE);
            }
            updateSwipeEnabled();
            selectTab(currentTabIndex);
        } else if (eventName.equals("home_open_start_voice_input_view")) {
            // Opening hides the title bar, the bottom bar and the divider, darkens the content and
            // disables swipe, because updateSwipeEnabled reads the new flag.
            voicePanelShowing = true;
            titleBarLayout.setVisibility(View.GONE);
            if (bottomTabBarLayout != null) {
                bottomTabBarLayout.setVisibility(View.GONE);
            }
            if (dividerView != null) { dividerView.setVisibility(View.GONE); }
            mainContent.setBackgroundResource(R.color.voice_fragement_dark_bg);
            updateSwipeEnabled();
        }
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(HomePagerFragment.this)) {
            EventBus.getDefault().unregister(HomePagerFragment.this);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregisters again in case onPause did not run. Clearing rootView afterwards makes
        // isViewReady false, so late callbacks and posted runnables do nothing.
        if (EventBus.getDefault().isRegistered(HomePagerFragment.this)) {
            EventBus.getDefault().unregister(HomePagerFragment.this);
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        rootView = null;
        super.onDestroyView();
    }

    // ====== 底部三 tab 方法 ======

    public final void bindTabViews(View view) {
        // Binds the three tabs to this click handler and then selects the starting tab.
        tabChatLayout = view.findViewById(R.id.tab_chat);
        tabAgentLayout = view.findViewById(R.id.tab_agent);
        tabProfileLayout = view.findViewById(R.id.tab_profile);
        tabChatIcon = view.findViewById(R.id.iv_tab_chat);
        tabAgentIcon = view.findViewById(R.id.iv_tab_agent);
        tabProfileIcon = view.findViewById(R.id.iv_tab_profile);
        agentBadgeText = view.findViewById(R.id.tv_tab_agent_badge);
        profileDot = view.findViewById(R.id.view_tab_profile_dot);

        tabChatLayout.setOnClickListener(this);
        tabAgentLayout.setOnClickListener(this);
        tabProfileLayout.setOnClickListener(this);

        // 恢复 pendingTabIndex（登录回来后切回）
        int tab = pendingTabIndex >= 0 ? pendingTabIndex : 0;
        // Reset before selectTab, so a pending tab is applied at most once. When none is pending,
        // tab 0 is selected.
        pendingTabIndex = -1;
        selectTab(tab);
    }

    public final void selectTab(int index) {
        Context context = getContext();
        // Does nothing when the view is missing or detached, for example after a login callback
        // arrives during recreation. currentTabIndex then keeps its old value.
        if (!isViewReady() || context == null) {
            Logger.w(logTag, "selectTab ignored: fragment view/context unavailable, index=" + index);
            return;
        }
        // Set before the pager moves, because pager.setCurrentItem fires onPageSelected, which
        // reads currentTabIndex for the sliding-pane rule.
        currentTabIndex = index;

        boolean dark = ThemeUtils.isDarkMode(context);

        if (tabChatIcon != null) {
            int res = index == 0
                    ? (dark ? R.drawable.icon_home_one_select_dark : R.drawable.icon_home_one_select)
                    : (dark ? R.drawable.icon_home_one_unselect_dark : R.drawable.icon_home_one_unselect);
            tabChatIcon.setImageResource(res);
        }
        if (tabAgentIcon != null) {
            int res = index == 1
                    ? (dark ? R.drawable.icon_home_two_select_dark : R.drawable.icon_home_two_select)
                    : (dark ? R.drawable.icon_home_two_unselect_dark : R.drawable.icon_home_two_unselect);
            tabAgentIcon.setImageResource(res);
        }
        if (tabProfileIcon != null) {
            int res = index == 2
                    ? (dark ? R.drawable.icon_home_three_select_dark : R.drawable.icon_home_three_select)
                    : (dark ? R.drawable.icon_home_three_unselect_dark : R.drawable.icon_home_three_unselect);
            tabProfileIcon.setImageResource(res);
        }

        View tabBarContainer = rootView.findViewById(R.id.ll_bottom_tab_bar);
        View tabDivider = rootView.findViewById(R.id.view_tab_divider);
        int dropdown;
        int content;
        // Tab 0 uses the home colors: the bar gets home_bg_color and the content gets
        // getHomeBgColorRes (the Flutter color in light mode). Tabs 1 and 2 both use
        // background_gray.
        if (index == 0) {
            dropdown = context.getResources().getColor(dark ? R.color.home_bg_color_dark : R.color.home_bg_color);
            content = context.getResources().getColor(getHomeBgColorRes(dark));
        } else {
            dropdown = context.getResources().getColor(R.color.background_gray);
            content = context.getResources().getColor(R.color.background_gray);
        }
        if (tabBarContainer != null) {
            tabBarContainer.setBackgroundColor(dropdown);
        }

        View bottomTabBarContainer = rootView.findViewById(R.id.ll_bottom_tab_bar_container);
        if (bottomTabBarContainer != null) {
            bottomTabBarContainer.setBackgroundColor(dropdown);
        }
        if (mainContent != null) {
            mainContent.setBackgroundColor(content);
        }

        if (tabDivider != null) {
            // The divider shows only on tabs 1 and 2, matching refreshTabBarState and
            // updateBottomTabBarVisibility.
            tabDivider.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        }

        // 底部导航栏颜色跟随底部 Tab 背景色
        if (getActivity() != null && getActivity().getWindow() != null) {
            // The system navigation bar takes the bar's color, so the bar and the navigation area
            // below it look like one strip.
            getActivity().getWindow().setNavigationBarColor(dropdown);
        }

        if (titleBarLayout != null) {
            titleBarLayout.setVisibility(View.GONE);
        }

        resetContentPadding();

        // 离开 Flutter 页面时停止 TTS
        if (currentTabIndex != 0 && homeFlutterFragment != null) {
            // Stops text-to-speech whenever the selected tab is not 0.
            HomeFlutterFragment.notifyTtsStop();
        }

        if (pager != null) {
            pager.setCurrentItem(index);
        }
        syncSlidingPaneCanOpen();
    }

    public void setAgentBadge(int count) {
        // Counts of 0 or less hide the badge. Above 99 the text is capped, so 150 shows "99+" and
        // 42 shows "42".
        if (agentBadgeText == null) return;
        if (count <= 0) {
            agentBadgeText.setVisibility(View.GONE);
        } else {
            agentBadgeText.setVisibility(View.VISIBLE);
            agentBadgeText.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    /** 切换底部 tab 可见性 */
    public void onTabBarVisibilityChanged(boolean visible) {
        // Stores the request and applies it at once. Visibility still also depends on the IME
        // state and the voice panel.
        bottomTabHidden = !visible;
        updateBottomTabBarVisibility();
    }

    public final void markDisplayModeChange() {
        displayModeChangeTime = SystemClock.uptimeMillis();
    }

    /**
     * Reports whether at most 800 ms have passed. For example, a change at 10,000 ms checked at
     * 10,500 gives 500, so true. Checked at 10,900 it gives 900, so false. A negative elapsed time
     * also gives false.
     */
    public final boolean isDisplayModeJustChanged() {
        if (displayModeChangeTime <= 0) {
            return false;
        }
        long elapsed = SystemClock.uptimeMillis() - displayModeChangeTime;
        return elapsed >= 0 && elapsed <= 800L;
    }

    public void onTabDeselected() {
    }

    public void setChatListOpen(boolean open) {
        // Passes the open state to the host activity only when the host is HomePagerActivity.
        if (getActivity() instanceof HomePagerActivity) {
            ((HomePagerActivity) getActivity()).setFlutterDragTakeover(open);
        }
    }

    public void setProfileDotVisible(boolean visible) {
        if (profileDot == null) return;

        // 用户未进入过任务中心
        boolean unseen = false;
        // Context mode 0 is MODE_PRIVATE. A user who has never opened the task center has no
        // stored flag, so the default of false makes unseen true.
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("task_center_prefs", 0);
            boolean hasSeen = prefs.getBoolean("has_seen_task_center", false);
            if (!hasSeen) {
                unseen = true;
            }
        }

        // 服务器返回角标且远程配置开启任务中心，或用户未进入过任务中心
        boolean shouldShow = (visible && AppConfig.getInstance().isTaskCenterEnabled()) || unseen;

        // For example, a badge with task center enabled shows the dot, and so does an unseen task
        // center with no badge. Only a seen task center without an enabled badge hides it, so
        // "clear_profile_dot" cannot hide it for unseen users.
        profileDot.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    public void hideSidebarRedDot(boolean hasUnread) {
        // Hides the sidebar dot when it is bound.
        if (sidebarRedDot != null) {
            sidebarRedDot.setVisibility(View.GONE);
        }
    }

    public final void refreshUnreadState() {
        // Called at view creation and after every activity started through activityLauncher
        // returns.
        refreshMessageBadge();
        refreshUnreadBadge();
    }

    public final void onConfigurationDiff(int diff) {
        // Only screen-size changes pass this point. A change that does not alter the smallest
        // width and happens on a device that is neither fold nor flex fold ends after the time
        // mark is set, so the window for ignoring keyboard events still starts.
        boolean isScreenSizeChanged = (diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0;
        boolean isSmallestScreenSizeChanged = (diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0;
        if (!isScreenSizeChanged && !isSmallestScreenSizeChanged) {
            return;
        }
        if (rootView == null) {
            return;
        }
        markDisplayModeChange();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean likelyDisplayModeChanged = FoldDeviceUtils.isFoldDevice(activity) || FoldDeviceUtils.isFlexFold(activity);
        if (!likelyDisplayModeChanged && !isSmallestScreenSizeChanged) {
            return;
        }
        // Posted, so the bar is reset after the resize layout pass has finished.
        rootView.post(this::refreshTabBarState);
    }

    public final void refreshTabBarState() {
        // Shows the bar whenever the voice panel is closed, without checking imeVisible or
        // bottomTabHidden. The divider follows the rule of tab 0 against the other tabs.
        if (!isViewReady()) {
            return;
        }
        View bottomTabBarLayout = rootView.findViewById(R.id.ll_bottom_tab_bar);
        View dividerView = rootView.findViewById(R.id.view_tab_divider);
        if (voicePanelShowing) {
            if (bottomTabBarLayout != null) {
                bottomTabBarLayout.setVisibility(View.GONE);
            }
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
            return;
        }
        if (bottomTabBarLayout != null) {
            bottomTabBarLayout.setVisibility(View.VISIBLE);
        }
        if (dividerView != null) {
            dividerView.setVisibility(currentTabIndex == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public final void trackTabClick(String tabName) {
        // Sends one click event with the module, the action and the tab label as parameters.
        HashMap<String, String> params = new HashMap<>();
        params.put("md", "home");
        params.put("ct", "home_bottom_tab_click");
        params.put("ctvl", tabName);
        Analytics.getInstance().sendClickWithParams("home", params);
    }

    public final void updateBottomTabBarVisibility() {
        if (!isViewReady()) {
            Logger.w(logTag, "updateBottomTabBarVisibility ignored: fragment view unavailable.");
            return;
        }
        if (voicePanelShowing) {
            return;
        }
        // The bar shows only when neither the IME nor an outside request hides it. For example,
        // with the IME visible the bar and divider are gone. With the IME hidden on tab 1, both
        // are shown.
        boolean shouldShow = !imeVisible && !bottomTabHidden;
        View bottomTabBarLayout = rootView.findViewById(R.id.ll_bottom_tab_bar);
        View dividerView = rootView.findViewById(R.id.view_tab_divider);
        if (bottomTabBarLayout != null) {
            bottomTabBarLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
        if (dividerView != null) {
            dividerView.setVisibility((!shouldShow || currentTabIndex == 0) ? View.GONE : View.VISIBLE);
        }
    }

    public final void runAfterConfigLoaded() {
        // The callback may run after the view is gone, so it goes through a guard before touching
        // the labels.
        ModelConfigManager.refreshAvailableModels(() -> refreshModeValueIfAttached());
    }

    private void refreshModeValueIfAttached() {
        if (!isViewReady()) {
            return;
        }
        initModeValue();
    }

    public final void registerKeyboardFallback() {
        // From API 30 on, the IME state comes only from the window insets listener.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            return;
        }
        if (keyboardFallbackRegistered) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Set before attaching, and never cleared, so one listener at most is attached per
        // fragment instance.
        keyboardFallbackRegistered = true;
        Logger.d(logTag, "registerKeyboardFallback: sdk=" + sdk);
        SoftKeyboardListener.attach(activity, new SoftKeyboardListener.KeyboardChangeListener() {
            @Override
            public void onKeyboardShown(int height) {
                onKeyboardFallbackChanged(true);
            }

            @Override
            public void onKeyboardHidden(int height) {
                onKeyboardFallbackChanged(false);
            }
        });
    }

    public final void registerWindowInsetsListener() {
        // Attached to mainContent. initView assigns mainContent before calling this method.
        ViewCompat.setOnApplyWindowInsetsListener(mainContent, (view, insets) -> onWindowInsetsApplied(view, insets));
    }

    private WindowInsetsCompat onWindowInsetsApplied(View view, WindowInsetsCompat insets) {
        // Records the bar sizes first, because the padding and dispatch calls below read them.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        statusBarInset = systemBars.top;
        navBarInset = systemBars.bottom;
        boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
        boolean imeChanged = visible != imeVisible;
        imeVisible = visible;
        Logger.d(logTag, "onApplyWindowInsets: statusBar=" + statusBarInset + ", navBar=" + navBarInset
                + ", imeVisible=" + imeVisible + ", imeChanged=" + imeChanged
                + ", imeBottom=" + insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
        // Clears mainContent padding, then pads only the bar container. Status-bar space is passed
        // to the child pages and not applied here.
        resetContentPadding();
        updateInsetPadding();
        dispatchStatusBarInset();
        // Bar visibility is recomputed only when the IME state flips, so inset changes from the
        // bars alone keep it as it is.
        if (imeChanged) {
            updateBottomTabBarVisibility();
        }
        // Passes the insets to the view's default handling and returns its result, so dispatch
        // continues as usual.
        return ViewCompat.onApplyWindowInsets(view, insets);
    }

    public final void updateTabBarBackground() {
        // Sets only mainContent's background, using the same color choice as tab 0.
        boolean dark = ThemeUtils.isDarkMode(getActivity());
        mainContent.setBackgroundResource(getHomeBgColorRes(dark));
    }

    public final int getHomeBgColorRes(boolean dark) {
        return dark ? R.color.home_bg_color_dark : R.color.home_bg_color_flutter;
    }

    /**
     * 切换社区聊天滑动
     */
    public final void updateSwipeEnabled() {
        // Swipe is on only while community swipe is allowed and the voice panel is closed. Any
        // other combination turns it off.
        if (pager == null) {
            return;
        }
        pager.setSwipeEnabled(communityPagerSwipe && !voicePanelShowing);
    }

    public final void resetContentPadding() {
        if (mainContent == null) {
            return;
        }
        // Sets padding only when top or bottom is non-zero, which avoids a needless layout request
        // on every inset pass. Left and right are also set to 0.
        if (mainContent.getPaddingTop() != 0 || mainContent.getPaddingBottom() != 0) {
            mainContent.setPadding(0, 0, 0, 0);
        }
    }

    public final void updateInsetPadding() {
        if (!isViewReady()) {
            return;
        }
        View bottomTabBarContainer = rootView.findViewById(R.id.ll_bottom_tab_bar_container);
        if (bottomTabBarContainer == null) {
            return;
        }
        // The container is padded by the navigation bar height unless the keyboard is up. For
        // example, navBarInset 48 with the IME hidden gives 48, and with the IME visible gives 0.
        int targetBottom = imeVisible ? 0 : navBarInset;
        // Skipping an unchanged value avoids setPadding requesting another layout, which would
        // fire the layout listener again.
        if (bottomTabBarContainer.getPaddingBottom() == targetBottom) {
            return;
        }
        // Keeps the other three sides and replaces only the bottom padding.
        bottomTabBarContainer.setPadding(
                bottomTabBarContainer.getPaddingLeft(),
                bottomTabBarContainer.getPaddingTop(),
                bottomTabBarContainer.getPaddingRight(),
                targetBottom
        );
    }

    public final void dispatchStatusBarInset() {
        // Child pages handle the status-bar space themselves, because mainContent carries no top
        // padding.
        if (agentMoreFragment != null) {
            agentMoreFragment.applyStatusBarInset(statusBarInset);
        }
        if (profileFragment != null) {
            profileFragment.applyStatusBarInset(statusBarInset);
        }
    }

    public void selectTabIndex(int index) {
        // A null pager means the view was never created, so outside callers are ignored.
        if (pager == null) {
            return;
        }
        selectTab(index);
    }

    public final void dispatchBottomTabBarInset() {
        if (!isViewReady()) {
            return;
        }
        View bottomTabBarContainer = rootView.findViewById(R.id.ll_bottom_tab_bar_container);
        if (bottomTabBarContainer == null) {
            return;
        }
        // A hidden container reports 0, so pages can use the full height. An unchanged value
        // returns early, which keeps repeated layout passes from sending the same inset again.
        int insetPx = bottomTabBarContainer.getVisibility() == View.VISIBLE ? bottomTabBarContainer.getHeight() : 0;
        if (insetPx == bottomTabInsetPx) {
            return;
        }
        bottomTabInsetPx = insetPx;
        Logger.d(logTag, "dispatchBottomTabBarInset: insetPx=" + insetPx);
        if (agentMoreFragment != null) {
            agentMoreFragment.applyBottomTabBarInset(insetPx);
        }
        if (profileFragment != null) {
            profileFragment.applyBottomTabBarInset(insetPx);
        }
        // Flutter receives the same value after the native pages.
        pushBottomInsetToFlutter();
    }

    public void pushBottomInsetToFlutter() {
        if (homeFlutterFragment != null && bottomTabInsetPx >= 0) {
            // Flutter takes logical pixels, so the px value is divided by density. For example,
            // 168 px at density 3.0 becomes 56.0.
            float density = getResources().getDisplayMetrics().density;
            homeFlutterFragment.setNativeTabbarInset(bottomTabInsetPx / density);
        }
    }

    public final void refreshMessageBadge() {
        // 隐藏消息数
        messageNumberText.setVisibility(View.GONE);
        // The message count text is always hidden. Logged-out users get
        // setProfileDotVisible(false), which can still show the dot for an unseen task center.
        if (!AppConfig.getInstance().isLoggedIn()) {
            setProfileDotVisible(false);
            return;
        }
        AMServer.getMessageBadge(new AMRetrofitCallback<NotificationData>() {
            @Override
            public void success(NotificationData data) {
                if (data != null) {
                    // An empty badge or "0" counts as nothing to show. For example, "3" shows the
                    // dot and "0" hides it. A null response changes nothing, and a failed request
                    // behaves like no badge.
                    boolean show = !TextUtils.isEmpty(data.getBadge())
                            && !"0".equals(data.getBadge());
                    setProfileDotVisible(show);
                }
            }

            @Override
            public void failed(int statusCode, String message) {
                setProfileDotVisible(false);
            }
        });
    }

    public final void refreshUnreadBadge() {
        // Logged-out users have the badge cleared. A null response counts as 0 unread. A failed
        // request keeps the current badge.
        if (!AppConfig.getInstance().isLoggedIn()) {
            setAgentBadge(0);
            return;
        }
        AMServer.getAgentTotalUnread(new AMRetrofitCallback<TotalUnreadData>() {
            @Override
            public void success(TotalUnreadData data) {
                int total = data != null ? data.total_unread : 0;
                setAgentBadge(total);
            }

            @Override
            public void failed(int statusCode, String message) {
            }
        });
    }

    public final void attachBottomTabLayoutListener(View view) {
        // A layout without the container skips the listener, and the inset is then never
        // dispatched.
        View bottomTabBarContainer = view.findViewById(R.id.ll_bottom_tab_bar_container);
        if (bottomTabBarContainer == null) {
            return;
        }
        bottomTabBarContainer.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) ->
                onBottomTabBarLayoutChanged(v, l, t, r, b, oldL, oldT, oldR, oldB));
    }

    private void onBottomTabBarLayoutChanged(View v, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // 高度变化或尚未下发过 inset 时重新下发
        if (bottom - top != oldBottom - oldTop || bottomTabInsetPx < 0) {
            // Dispatches when the container's height changes or when no inset has been sent yet,
            // for example at the first layout from 0 to 168 px. The dispatch is posted so it runs
            // after the current layout pass.
            v.post(this::dispatchBottomTabBarInset);
        }
    }

}
