/*
 * A host screen that shows one SeaPaiPageFragment in a pager with swiping turned off, and opens an
 * assistant's detail page inside that fragment when launched or given a new intent. handleIntent
 * stores the bot_key and bot_data extras, then loadAssistantAndOpen parses bot_data as JSON. It
 * re-posts itself every 10 ms until the fragment's view exists, then fetches the assistant by id.
 * Fetched fields are merged back into botData, which navigateToAgentDetailPage hands to the
 * fragment as a route configuration; a failed or empty fetch still navigates with the unmerged
 * data. While resumed, the activity also listens on EventBus for history events that open a detail
 * page directly.
 */
package com.torrator.qingyan.homepager;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.quaderio.QuadeRioConfiguration;
import app.ui.widget.FragmentListPagerAdapter;
import app.util.StringUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.MainThreadHandler;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.FragmentRegistry;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.logging.Logger;

// 承载SeaPaiPageFragment的页面
public class SeaPaiPageActivity extends BaseActivity {

    private String TAG = "SeaPaiActivity";
    private ImageView backgroundView;
    private String botKey;
    /**
     * JSON string taken from the intent and rewritten after the fetch. navigateToAgentDetailPage
     * does nothing while it is null or empty.
     */
    private String botData;

    /**
     * Reused from the FragmentManager after recreation, otherwise newly created; it is the only
     * entry in fragmentList.
     */
    private SeaPaiPageFragment fragment;


    private MainThreadHandler mainHandler = new MainThreadHandler();

    /**
     * Kept as one instance so that removeCallbacks can cancel a pending retry of
     * loadAssistantAndOpen.
     */
    private Runnable loadAssistantRunnable = new Runnable() {
        @Override
        public void run() {
            loadAssistantAndOpen();
        }
    };

    private List fragmentList = new ArrayList();

    private CustomViewPager viewPager;
    private FragmentListPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sea_pai_page);

        backgroundView = findViewById(R.id.iv_root_bg);

        setupFullscreenShow();

        // Must run before the adapter is created, because the adapter is built from fragmentList.
        instantiateFragmentList();
        viewPager = (CustomViewPager) findViewById(R.id.pager_home);
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // 关闭滑动切换
        viewPager.setSwipeEnabled(false);

        //处理来自外部的请求对话
        handleIntent(getIntent());
    }

    /**
     * After recreation the FragmentManager may already hold a SeaPaiPageFragment; reusing it
     * avoids adding a second instance. If several match, the last one wins.
     */
    private void instantiateFragmentList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) return;

        fragmentList.clear();

        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof SeaPaiPageFragment) {
                fragment = (SeaPaiPageFragment) f;
            }
        }
        if (fragment == null) {
            fragment = SeaPaiPageFragment.newInstance();
        }
        fragmentList.add(fragment);
    }

    public void loadAssistantAndOpen() {
        // Until the fragment's view exists, the call is retried every 10 ms. Once it exists, any
        // queued retry is removed before continuing.
        if (fragment.getView() == null) {
            // 如果fragment的view还未创建，延迟处理智能体配置
            mainHandler.postDelayed(loadAssistantRunnable, 10);
            return;
        }
        mainHandler.removeCallbacks(loadAssistantRunnable);

        try {
            // A missing or unparsable botData ends in the outer catch with a toast and no
            // navigation.
            JSONObject json = new JSONObject(botData == null ? "" : botData);
            // optString turns missing keys into empty strings, so an absent assistant_id still
            // reaches getAssistant.
            String assistantId = json.optString("assistant_id", "");
            String navigateFrom = json.optString("navigate_from", "");
            String preInputData = json.optString("preInputData", "");
            // 特定智能体需要登录，未登录时跳转登录页
            if ((TextUtils.equals(assistantId, "676411c38945bbc58a905d31") || assistantId.equals("668d03b2e99d661ed3c32516")) &&
                    !AppConfig.getInstance().isLoggedIn()) {
                // The fetch is skipped; the login screen opens and this screen closes.
                LoginActivity.gotoLoginActivity(this);
                finish();
                return;
            }

            AssistantDataSource.INSTANCE.getAssistant(assistantId, new AMRetrofitCallback<Assistant>() {
                @Override
                public void success(Assistant assistant) {
                    // A null result navigates with the botData passed in, unchanged.
                    if (assistant == null) {
                        // 没有拉取到智能体数据，则直接跳转，交由下游处理
                        navigateToAgentDetailPage(assistantId);
                        return;
                    }

                    /*
                     * 通过智能体ID拉取详情，将后续需要的字段更新到botData中
                     */
                    try {
                        // 是否允许论坛
                        json.put("forum_enabled", assistant.getForum_enabled());
                        // Saved at once so that the non-native path below navigates with
                        // forum_enabled included.
                        botData = json.toString();

                        // 非原生入口直接跳转，不补充其他字段
                        if (!TextUtils.equals(navigateFrom, "native")) {
                            navigateToAgentDetailPage(assistantId);
                            return;
                        }

                        // For this one id, the description is also stored in AppConfig.
                        if (TextUtils.equals("65940acff94777010aa6b796", assistantId)) {
                            AppConfig.getInstance().setAssistantDescription(assistant.getDescription());
                        }

                        // For example, id "abc" gives the key "assistant_abc".
                        String assistantKey = "assistant_" + assistantId;
                        json.put("avatar", assistant.getAvatar());
                        json.put("key", assistantKey);
                        json.put("model_version", "GLM-4");
                        json.put("title", assistant.getName());
                        json.put("name", assistant.getName());
                        json.put("user_nickname", assistant.getUser_nickname());
                        json.put("botFrom", "index_glms");
                        json.put("assistant_info", assistant.toJSON());
                        json.put("description", assistant.getDescription());
                        // Writes back the value read earlier, so the key is present as an empty
                        // string when the input lacked it.
                        json.put("preInputData", preInputData);

                        json.put("forum_enabled", assistant.getForum_enabled());
                        // botData now carries all merged fields for the native entry.
                        botData = json.toString();

                        navigateToAgentDetailPage(assistantId);

                    } catch (JSONException e) {
                        // If a put fails, navigation uses the botData saved last, possibly the
                        // copy with only forum_enabled.
                        navigateToAgentDetailPage(assistantId);
                    }
                }

                @Override
                public void failed(int errorCode, String errorMsg) {
                    // 数据拉取错误也直接跳转，交由下游处理
                    navigateToAgentDetailPage(assistantId);
                }
            });

        } catch (JSONException e) {
            // The toast is posted on the main thread using the application context.
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "进入智能体失败！");
        }
    }

    /**
     * Extras overwrite the fields only when present, so a new intent without bot_data reuses the
     * previous botData. This method is called from both onCreate and onNewIntent.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("bot_key")) {
                botKey = intent.getStringExtra("bot_key");
            }
            if (intent.hasExtra("bot_data")) {
                botData = intent.getStringExtra("bot_data");
            }
        }
        Logger.debug("devuser ChatPagerActivity initIntent called, botKey:" + botKey + ", botData:" + botData);

        loadAssistantAndOpen();

        //浮标隐藏或展示设置
        parseAndShowFloatBackBtn(intent);
    }

    private void navigateToAgentDetailPage(String botId) {
        if (StringUtils.isEmptyOrNull(botData) || fragment == null) {
            Logger.warn(TAG, " failed to navigateToAgentDetailPage, botData is empty or mChatPagerFragment is null.");
            return;
        }

        try {
            // The route names and botData go to the fragment; any exception it throws is logged
            // and navigation is dropped.
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_hai_pai", "router_from_index_page_to_detail_to_bot_entry_click", botData));
        } catch (Exception e) {
            Logger.error(TAG, " failed to navigateToAgentDetailPage,", e);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info(TAG, "当前暗黑模式: " + ThemeUtils.isDarkMode(this));
        // Reloads the background so it can pick the resource variant for the new configuration,
        // such as a dark-mode change.
        backgroundView.setImageResource(R.drawable.ic_bg_sea);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复状态时通过进程重生重启应用
        Analytics.getInstance().sendError("homepage", "chatpager_restart");
        // Instead of rebuilding from saved state, an error event is logged and the whole process
        // is restarted.
        ProcessPhoenix.triggerRebirth(getApplicationContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ChatEvent event) {
        String title = event.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        String message = event.getMessage();
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Only this message is handled. The local botData shadows the field, so the stored intent
        // data is not changed.
        if (TextUtils.equals(message, "history_record_to_bot_details")) {
            String botData = event.getHistoryConfig();
            Logger.debug(TAG + " recivce bot request , from history, configData:" + botData);
            try {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_hai_pai", "router_from_index_page_global_history_to_bot_details", botData));
            } catch (Exception e) {
                Logger.warn(TAG + " failed to handle header bot entry. e:" + e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean shouldIntercept = shouldInterceptBack();
        // shouldInterceptBack can consume the press before normal back handling.
        if (shouldIntercept) return;

        if (AppConfig.getInstance().shouldCleanupFragments()) {
            FragmentRegistry.findByActivity(this);
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mainHandler != null) {
            // Cancels a pending retry so loadAssistantAndOpen cannot run after destruction.
            mainHandler.removeCallbacks(loadAssistantRunnable);
        }

        if (AppConfig.getInstance().shouldCleanupFragments()) {
            FragmentRegistry.findByActivity(this);
        }
    }

    @Override
    public void onPause() {
        // Registration is paired with onResume, so events arrive only while this screen is in the
        // foreground.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
    }

    /**
     * 设置全屏显示，状态栏透明
     */
    private void setupFullscreenShow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 设置沉浸式布局、隐藏导航栏并使用浅色状态栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The transparent status bar shows the root background. The light-status-bar flag set
        // above gives dark status icons over it.
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
