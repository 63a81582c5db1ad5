/*
 * Shows a single ChatPagerDarModeFragment in a non-swipeable pager on a forced-dark window, then
 * opens the bot page described by the launch intent. onCreate returns early to login when the user
 * is signed out. Otherwise it builds the pager and calls initIntent, which reads bot_key and
 * bot_data and calls enterBotPage. enterBotPage polls every 10 ms through reEnterBotRunnable until
 * the fragment has a view. For a navigate_from value of "native" it first loads the assistant and
 * enriches the JSON. routeToBotDetail then chooses a QuadeRio action and passes the botData field
 * to the fragment.
 */
package com.torrator.qingyan.homepager;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.quaderio.QuadeRioConfiguration;
import app.ui.widget.FragmentListPagerAdapter;
import app.util.StringUtils;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.MainThreadHandler;
import app.util3.ToastUtils;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.home.FragmentRegistry;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.view.CustomViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

public class ChatPagerDarkModeActivity extends BaseActivity {
    String logTag = "ChatPagerDarkModeActivity ";

    /**
     * Raw list handed to the adapter; instantiateFragmentList leaves exactly one fragment in it.
     */
    private List                     fragments    = new ArrayList();
    private ChatPagerDarModeFragment fragment;
    private CustomViewPager          viewPager;
    private FragmentListPagerAdapter adapter;

    private MainThreadHandler mainThreadHandler = new MainThreadHandler();
    private String            botKey;
    /**
     * Starts as the intent's bot_data JSON string; setBotData replaces it with the enriched JSON,
     * and routeToBotDetail sends this field, not its json argument, as extras.
     */
    private String            botData;
    /**
     * Retry hook for enterBotPage; it is removed once the view exists and again in onDestroy, so
     * no retry runs after the activity is destroyed.
     */
    private Runnable          reEnterBotRunnable = new Runnable() {
        @Override
        public void run() {
            enterBotPage();
        }
    };

    public void enterBotPage() {
        // Until the pager has created the fragment's view, this reschedules itself every 10 ms,
        // with no attempt limit, until the view appears or onDestroy removes the callback.
        if (fragment.getView() == null) {
            mainThreadHandler.postDelayed(reEnterBotRunnable, 10);
            return;
        }
        // Clears any retry still queued so enterBotPage does not run a second time.
        mainThreadHandler.removeCallbacks(reEnterBotRunnable);//先移除重试机制
        // Only the bot_key "from_tool_center_to_bot" proceeds; a null or different key shows the
        // failure toast.
        if (!TextUtils.equals("from_tool_center_to_bot", botKey)) {
            ToastUtils.showToast(AppContext.getInstance().getContext(), "进入智能体失败！");
            return;
        }
        if (StringUtils.isEmptyOrNull(botData) || null == fragment) {
            ToastUtils.showToast(AppContext.getInstance().getContext(), "进入智能体失败！");
            return;
        }
        try {
            JSONObject json = new JSONObject(botData);
            // Missing fields become empty strings, so a botData without navigate_from takes the
            // direct route below.
            String assistantId = json.optString("assistant_id", "");
            String navigateFrom = json.optString("navigate_from", "");
            // Only navigate_from equal to "native" fetches the assistant; any other value routes
            // immediately with the JSON as parsed.
            if (!TextUtils.equals(navigateFrom, "native")) {
                routeToBotDetail(json, assistantId);
                return;
            }
            AssistantDataSource.INSTANCE.getAssistant(assistantId, new AMRetrofitCallback() {
                // A null assistant falls back to routing with the unenriched JSON. Otherwise the
                // assistant's fields overwrite the JSON, and the key is derived from the id:
                // assistant_id "123" gives key "assistant_123".
                public void onAssistantLoaded(Assistant assistant) {
                    if (assistant == null) {
                        routeToBotDetail(json, assistantId);
                        return;
                    }
                    String key = "assistant_" + assistantId;
                    try {
                        json.put("avatar", assistant.getAvatar());
                        json.put("key", key);
                        json.put("model_version", "GLM-4");
                        json.put("title", assistant.getName());
                        json.put("name", assistant.getName());
                        json.put("user_nickname", assistant.getUser_nickname());
                        json.put("botFrom", "index_glms");
                        json.put("assistant_info", assistant.toJSON());
                        // Must precede the route call, because routeToBotDetail forwards the
                        // botData field; without it the enriched fields would never reach the
                        // fragment.
                        setBotData(json.toString());
                        routeToBotDetail(json, assistantId);
                    } catch (JSONException e) {
                        // If a put fails partway, botData keeps its old value while json may
                        // already hold some of the new fields.
                        routeToBotDetail(json, assistantId);
                    }
                }

                @Override
                public void success(Object data) {
                    onAssistantLoaded((Assistant) data);
                }

                @Override
                public void failed(int code, String errorMessage) {
                    // A failed load still opens the page, using the data from the intent.
                    routeToBotDetail(json, assistantId);
                }
            });
        } catch (JSONException e) {
            // Reached only when botData is not valid JSON.
            ToastUtils.showToast(AppContext.getInstance().getContext(), "进入智能体失败！");
        }
    }

    public void setBotData(String botData) {
        this.botData = botData;
    }

    /**
     * Each extra overwrites its field only when present, so absent extras keep earlier values,
     * null at first.
     */
    public void initIntent() {
        if (getIntent() != null) {
            // bot页面的机器人信息
            if (getIntent().hasExtra("bot_key")) {
                botKey = getIntent().getStringExtra("bot_key");
            }
            if (getIntent().hasExtra("bot_data")) {
                botData = getIntent().getStringExtra("bot_data");
            }
        }
        Logger.debug("jdoe2025 ChatPagerDarkModeActivity initIntent called, botKey:" + botKey + ", botData:" + botData);
        enterBotPage();
        parseAndShowFloatBackBtn(getIntent());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Masking isolates the night bits; both branches only log, and handling is left to the
        // superclass.
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            Logger.debug(logTag + "onConfigurationChanged: " + newConfig.uiMode + ", is dark: " + true + ", " + this.hasWindowFocus());
        } else {
            Logger.debug(logTag + "onConfigurationChanged: " + newConfig.uiMode + ", is dark: " + false + ", " + this.hasWindowFocus());
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it already holds true while the base onCreate runs.
        currentPageIsForceDark = true;
        super.onCreate(savedInstanceState);
        // A signed-out user is sent to login, and the return skips the pager, fragment setup and
        // intent handling entirely.
        if (!AppConfig.getInstance().isLoggedIn()) {
            // 未登录跳转到登录界面
            LoginActivity.gotoLoginActivity(this);
            return;
        }
        setTheme(R.style.QingyingNightTheme);
        setContentView(R.layout.activity_chat_pager_dark_mode);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.qingying_black));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Stores the screen density globally in AppConfig for other code to read.
        AppConfig.getInstance().setDensity(displayMetrics.density);
        // Builds the fragment list before the adapter below is created over it.
        instantiateFragmentList();
        viewPager = (CustomViewPager) findViewById(R.id.pager_home);
        viewPager.setBackgroundColor(getColor(R.color.qingying_black));
        adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0); // 默认启动加载首页
        // Swiping is off, and there is only one page anyway.
        viewPager.setSwipeEnabled(false);
        initIntent();
    }

    /**
     * Removes any pending retry after super.onDestroy, so a queued retry never runs against a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainThreadHandler != null) {
            mainThreadHandler.removeCallbacks(reEnterBotRunnable);
        }
    }

    private void instantiateFragmentList() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        fragments.clear();
        // After the activity is recreated, the manager may already hold a restored
        // ChatPagerDarModeFragment; reusing it keeps a second instance out of the adapter. If
        // several match, the last one wins.
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment item : fragmentList) {
            if (item instanceof ChatPagerDarModeFragment) {
                fragment = (ChatPagerDarModeFragment) item;
            }
        }
        if (fragment == null) {
            fragment = ChatPagerDarModeFragment.newInstance();
        }
        fragments.add(fragment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel event) {
        String eventKey = event.getTitle();
        if (TextUtils.isEmpty(eventKey)) {
            return;
        }
        // Only this title closes the activity; other titles are ignored. It is received only while
        // the activity is resumed.
        if (eventKey.equals("goto_community_pager")) {
            ChatPagerDarkModeActivity.this.finish();
        }
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause and registers before super.onResume, so no event
        // arrives while the activity is paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
        Logger.log("StatusBarColor",
                "Current status bar color: " + Integer.toHexString(getWindow().getStatusBarColor()) + "\n" +
                        "this:"+ this);
    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // When the base check intercepts the press, it is consumed and the default back handling
        // is skipped.
        if (shouldInterceptBack()) {
            return;
        }
        boolean limit = AppConfig.getInstance().isBackLimited();
        if (limit) {
            FragmentRegistry.findByActivity(this);
        }
        super.onBackPressed();
    }

    /**
     * A missing, detached or context-less fragment leaves nothing to show, so the activity
     * finishes instead of routing.
     */
    private void routeToBotDetail(JSONObject json, String assistantId) {
        if (null == fragment) {
            this.finish();
            return;
        }
        if (fragment.isDetached()) {
            this.finish();
            return;
        }
        if (fragment.getContext() == null) {
            this.finish();
            return;
        }
        // Precedence runs in this order: an agent-type assistant id, then page_type "news", then
        // "aiu" by page_type or key prefix, then xiaozhi. For example, a non-agent id with no
        // page_type and key "aiu_x" maps to bot_details_aiu.
        String pageType = json.optString("page_type", "xiaozhi");
        if (AgentTypeChecker.isAgentType(assistantId)) {
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_qingying",
                    "router_from_index_page_to_detail_to_bot_entry_click", botData));
        } else if (TextUtils.equals(pageType, "news")) {
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_news",
                    "router_from_index_page_to_detail_to_bot_entry_click", botData));
        } else if (TextUtils.equals(pageType, "aiu") || json.optString("key").startsWith("aiu")) {
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_aiu",
                    "router_from_index_page_to_detail_to_bot_entry_click", botData));
        } else {
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi",
                    "router_from_index_page_to_detail_to_bot_entry_click", botData));
        }
    }
}
