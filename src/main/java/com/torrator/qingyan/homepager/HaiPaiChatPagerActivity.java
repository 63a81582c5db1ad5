/*
 * Hosts a single chat fragment inside a non-swipeable pager and, from the launching intent, opens
 * an assistant details screen in that fragment. onCreate builds the pager first, because
 * handleIntent and loadBotAssistant dereference chatPagerFragment. loadBotAssistant polls until
 * the fragment's view exists, fetches the assistant, merges its fields into the botData JSON
 * string and hands that string to navigateToAgentDetailPage. The background image is redrawn from
 * the sea/white flags and the current night mode on resume, on configuration change and on
 * setBackgroundMode. EventBus delivery is limited to the resumed period, and incoming events
 * either forward files, finish the screen or open a details page from history.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.StringUtils;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.view.CustomViewPager;

import app.quaderio.QuadeRioConfiguration;

import app.ui.widget.FragmentListPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.util3.ThemeUtils;
import app.util3.MainThreadHandler;
import app.util3.ToastUtils;
import app.util3.AppConfig;
import app.util3.WindowUtils;
import app.util3.AppContext;
import app.util3.JsonUtils;
import app.util3.Analytics;
import event.WxMiniFileEvent;
import app.logging.Logger;

public class HaiPaiChatPagerActivity extends BaseActivity {

    public ImageView bgImageView; // 背景图
    public CustomViewPager viewPager;   // 分页
    public FragmentListPagerAdapter pagerAdapter;
    public String TAG = "LLJChatPagerActivity ";

    public HaiPaiChatPagerFragment chatPagerFragment;

    /**
     * Raw list handed to the pager adapter; instantiateFragmentList clears it and adds exactly one
     * fragment.
     */
    public List fragmentList = new ArrayList();
    /**
     * Shared main-thread handler so onDestroy and loadBotAssistant can cancel the pending retry
     * posted through it.
     */
    public MainThreadHandler handler = new MainThreadHandler();

    //获取传入的 botKey, botData
    public String botKey;
    public String botData;

    public static String HAIPAI_NEW_KEY = "is_haipai_new";
    public boolean isHaiPaiNew = false;

    /**
     * A single reused instance, so removeCallbacks(loadBotRunnable) matches every retry posted
     * with it.
     */
    public Runnable loadBotRunnable = new Runnable() {
        @Override
        public void run() {
            loadBotAssistant();
        }
    };

    // 是否使用海洋背景（否则使用对话背景）
    public boolean isSeaBackground = true;
    // 是否使用纯色背景
    public boolean isWhiteBackground = false;

    public String pendingInput = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_pager_hai_pai);
        setupFullscreenShow();
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        instantiateFragmentList();
        bgImageView = findViewById(R.id.bg_hai_pai_root);
        viewPager = findViewById(R.id.pager_home);
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setSwipeEnabled(false);
        handleIntent(getIntent());
    }

    /**
     * Extras that are absent keep their previous values, so on onNewIntent a missing bot_data
     * reuses the last botData.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("bot_key")) {
                botKey = intent.getStringExtra("bot_key");
            }
            if (intent.hasExtra("bot_data")) {
                botData = intent.getStringExtra("bot_data");
            }
            if (intent.hasExtra(HAIPAI_NEW_KEY)) {
                isHaiPaiNew = intent.getBooleanExtra(HAIPAI_NEW_KEY, false);
            }
        }

        Logger.info("zhangsan2025 ChatPagerActivity initIntent called, botKey:" + botKey + ", botData:" + botData);
        // Runs even when the intent is null; the fields may then still be null and the parse below
        // handles that.
        loadBotAssistant();
        parseAndShowFloatBackBtn(intent);
    }

    /**
     * 根据 assistantId 加载智能体
     */
    public void loadBotAssistant() {
        // fragment 视图尚未创建时延迟重试
        if (chatPagerFragment.getView() == null) {
            // Retries every 10 ms until onCreateView of the fragment has run, with no upper bound
            // on attempts.
            handler.postDelayed(loadBotRunnable, 10);
            return;
        }
        // Cancels any retry still queued so a call that succeeds directly does not also run again
        // later.
        handler.removeCallbacks(loadBotRunnable);

        try {
            // 获取传入智能体信息
            JSONObject botJson = new JSONObject(botData == null ? "" : botData);
            String assistantId = botJson.optString("assistant_id", "");
            String navigateFrom = botJson.optString("navigate_from", "");
            String preInputData = botJson.optString("preInputData", "");

            // For these two ids a user who is not logged in is sent to login and this activity is
            // finished. The assistant request below is then skipped.
            if (TextUtils.equals(assistantId, "676411c38945bbc58a905d31") || assistantId.equals("668d03b2e99d661ed3c32516")) {
                // 未登录时，跳转到登录页面
                if (!AppConfig.getInstance().isLoggedIn()) {
                    LoginActivity.gotoLoginActivity(this);
                    finish();
                    return;
                }
            }

            // 获取智能体信息
            AssistantDataSource.INSTANCE.getAssistant(assistantId, new AMRetrofitCallback<Assistant>() {
                @Override
                public void success(Assistant assistant) {
                    onAssistantLoaded(assistant);
                }

                @Override
                public void failed(int code, String msg) {
                    navigateToAgentDetailPage(assistantId);
                }

                private void onAssistantLoaded(Assistant assistant) {
                    if (assistant == null) {
                        navigateToAgentDetailPage(assistantId);
                        return;
                    }
                    try {
                        // 附加基础信息

                        botJson.put("forum_enabled", assistant.getForum_enabled());
                        // Stored before the branch so the non-native path also passes
                        // forum_enabled to the details page.
                        botData = botJson.toString();

                        if (!TextUtils.equals(navigateFrom, "native")) {
                            // 非 native 来源，直接进入详情页
                            navigateToAgentDetailPage(assistantId);
                        } else {
                            if (TextUtils.equals("65940acff94777010aa6b796", assistantId)) {
                                AppConfig.getInstance().setAssistantDescription(assistant.getDescription());
                            }

                            // Example: assistant_id "abc" gives the key "assistant_abc".
                            String key = "assistant_" + assistantId;

                            botJson.put("avatar", assistant.getAvatar());
                            botJson.put("key", key);
                            botJson.put("model_version", "GLM-4");
                            botJson.put("title", assistant.getName());
                            botJson.put("name", assistant.getName());
                            botJson.put("user_nickname", assistant.getUser_nickname());
                            botJson.put("botFrom", "index_glms");
                            botJson.put("assistant_info", assistant.toJSON());
                            botJson.put("description", assistant.getDescription());
                            botJson.put("preInputData", preInputData);
                            // Written again after the other fields and saved into botData, so the
                            // details page receives the fully merged JSON.
                            botJson.put("forum_enabled", assistant.getForum_enabled());
                            botData = botJson.toString();

                            navigateToAgentDetailPage(assistantId);
                        }

                    } catch (JSONException e) {
                        navigateToAgentDetailPage(assistantId);
                    }
                }
            });


        } catch (JSONException e) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "进入智能体失败！");
        }
    }

    /**
     * 前往 智能体详情页
     */
    public final void navigateToAgentDetailPage(String actionContent) {
        // Refuses to route without data or a host fragment, only logging a warning.
        if ((StringUtils.isEmptyOrNull(this.botData) || this.chatPagerFragment == null)) {
            Logger.warn(TAG, " failed to navigateToAgentDetailPage, botData is empty or mChatPagerFragment is null.");
            return;
        }
        try {
            // Parsed only as a validity check; the raw string, not the parsed object, is what is
            // passed on.
            new JSONObject(this.botData);
            chatPagerFragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_hai_pai", "router_from_index_page_to_detail_to_bot_entry_click",
                    this.botData));
        } catch (JSONException e) {
            Logger.error(TAG, " failed to navigateToAgentDetailPage,", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps only the night bits of uiMode; for example UI_MODE_NIGHT_YES | UI_MODE_TYPE_NORMAL
        // (0x21) masked with 0x30 gives 0x20, which is night.
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Logger.debug("------> onConfigurationChanged 暗黑模式 =" + (currentNightMode == Configuration.UI_MODE_NIGHT_YES));
        isNightMode = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
        Logger.debug("---> 暗黑模式 onConfigurationChanged isNightMode=" + isNightMode);
        applyBackground(isNightMode);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * @param isSea   是否使用海洋背景
     * @param isWhite 是否使用纯色背景
     */
    public void setBackgroundMode(boolean isSea, boolean isWhite) {
        this.isSeaBackground = isSea;
        this.isWhiteBackground = isWhite;
        isNightMode = ThemeUtils.isDarkMode(this);
        applyBackground(isNightMode);
    }

    /**
     * Last known night state, refreshed in onResume, onConfigurationChanged and setBackgroundMode
     * before each repaint.
     */
    public boolean isNightMode = false;

    /**
     * 应用样式到背景
     */
    public final void applyBackground(boolean isNightMode) {

        // Clears the previous image first so a solid colour set below is not covered by an old
        // drawable.
        bgImageView.setImageDrawable(null);
        if (isNightMode) {
            Logger.debug("--->暗黑模式 设置为 暗黑模式");
            // The white flag takes priority: when set, isSeaBackground is ignored and only a solid
            // colour is used.
            if (isWhiteBackground) {
                bgImageView.setBackgroundColor(getResources().getColor(R.color.background_hai_pai_white_night)); // 设置纯色背景
            } else {
                // Clearing the colour makes sure a colour from an earlier white mode does not show
                // around the image.
                bgImageView.setBackgroundColor(Color.TRANSPARENT); // 隐藏纯色背景
                if (isSeaBackground) {
                    bgImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_bg_sea_night));
                } else {
                    bgImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_bg_sea_chat_night));
                }
            }
        } else {
            Logger.debug("--->暗黑模式 设置为 亮色模式");
            if (isWhiteBackground) {
                bgImageView.setBackgroundColor(getResources().getColor(R.color.background_hai_pai_white));
            } else {
                bgImageView.setBackgroundColor(Color.TRANSPARENT);
                if (isSeaBackground) {
                    bgImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_bg_sea));
                } else {
                    bgImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_bg_sea_chat));
                }
            }
        }
    }

    /**
     * Reuses a chat fragment the FragmentManager already restored, so a second instance is not
     * created beside it.
     */
    public final void instantiateFragmentList() {

        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        List<Fragment> fragments = fm.getFragments();
        fragmentList.clear();
        for (Fragment f : fragments) {
            if (f instanceof HaiPaiChatPagerFragment) {
                chatPagerFragment = (HaiPaiChatPagerFragment) f;
            }
        }

        if (chatPagerFragment == null) {
            chatPagerFragment = HaiPaiChatPagerFragment.newInstance();
        }

        // The adapter therefore always has exactly one page, and onCreate selects index 0.
        fragmentList.add(chatPagerFragment);

    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the screen here; it only broadcasts a
        // back_press event for subscribers.
        EventBus.getDefault().post(new ListItemModel("back_press"));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Analytics.getInstance().sendError("homepage", "chatpager_restart");
        // Restoring saved state restarts the whole app process instead of rebuilding this screen.
        ProcessPhoenix.triggerRebirth(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(loadBotRunnable);
        }
    }

    @Override
    public void onResume() {
        // Registered on every resume and unregistered on every pause, so the registration never
        // overlaps, since EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
        super.onResume();
        isNightMode = ThemeUtils.isDarkMode(this);
        Logger.debug("---> 暗黑模式 onResume isNightMode=" + isNightMode);
        applyBackground(isNightMode);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public final void setupFullscreenShow() {
        Window window = getWindow();
        // 透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Translucent status is added and then cleared, so the window ends up with only
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 状态栏字体设置为深色
        int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Lays content behind the status bar and hides the navigation bar in sticky immersive
        // mode, with dark status-bar icons.
        getWindow().getDecorView().setSystemUiVisibility(option);
        // 设置透明
        window.setStatusBarColor(Color.TRANSPARENT);

    }

    /**
     * Sticky, so a WxMiniFileEvent posted while this screen was paused is still delivered when
     * onResume registers again. A null or empty file list shows a toast and removes the sticky
     * event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onWxMiniFileEvent(WxMiniFileEvent event) {
        if (event.getFiles() != null && !event.getFiles().isEmpty()) {
            Logger.info("--- chatPagerActivity 小程序 回传的文件个数 " + event.getFiles().size());
            // Hands the files to the fragment 300 ms later, as a JSON string in a ListItemModel
            // titled set_wx_mini_file.
            new MainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (chatPagerFragment != null) {
                        chatPagerFragment.handleWxMiniFileEvent(new ListItemModel(
                                "set_wx_mini_file", JsonUtils.toJson(event.getFiles())));
                        // Removed only after delivery; if the fragment is null the sticky event
                        // stays and is delivered again on the next registration.
                        EventBus.getDefault().removeStickyEvent(event);
                    }
                }
            }, 300);
        } else {
            Logger.info("--- homePagerActivity 小程序 回传的文件个数 为空");
            ToastUtils.showToastAsync("请选择文件");
            EventBus.getDefault().removeStickyEvent(event);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel event) {
        String title = event.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }

        // Any other non-empty title is ignored here.
        if (title.equals("goto_community_pager")) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        String message = event.getMessage();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (TextUtils.equals(message, "history_record_to_bot_details")) {
            String configData = event.getHistoryConfig();
            Logger.info(TAG + " recivce bot request , from history, configData:" + configData);
            try {
                // Validates configData as JSON first; on a parse failure the event is only logged
                // and no screen is opened.
                new JSONObject(configData);
                chatPagerFragment.navigateToQuadeRio(new QuadeRioConfiguration(
                        "bot_details_hai_pai", "router_from_index_page_to_detail_to_bot_entry_click",
                        configData));
            } catch (JSONException e1) {
                Logger.debug(TAG + " failed to handle header bot entry. e:" + e1);
            }
        }
    }

}
