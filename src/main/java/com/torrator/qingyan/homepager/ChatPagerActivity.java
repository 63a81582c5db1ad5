/*
 * Hosts a single ChatPagerFragment in a non-swipeable pager and routes each launch or new intent
 * to a bot detail page inside it. The intent extras fill the shared botKey and botData fields.
 * gotoPage then waits for the fragment's view and parses botData. It may fetch claw or assistant
 * info from AssistantDataSource and merge it back into botData before calling openBotPage, which
 * picks a QuadeRioConfiguration by agent type and botKey. Agent backgrounds are first shown from
 * AgentBackgroundStore and refreshed once the assistant loads; a stored background keeps local
 * night mode dark while the activity is resumed. EventBus subscriptions are live only between
 * onResume and onPause.
 */
package com.torrator.qingyan.homepager;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.StringUtils;
import app.util3.ActivityStateHelper;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.JsonUtils;
import app.util3.MainThreadHandler;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.WindowUtils;
import app.quaderio.QuadeRioConfiguration;
import app.ui.widget.FragmentListPagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.bean.agent.AssistantTTSConfig;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import com.torrator.qingyan.ChatEvent;
import event.AiTypeEvent;
import event.WxMiniFileEvent;
import background.AgentBackgroundStore;
import app.logging.Logger;

public class ChatPagerActivity extends BaseActivity {

    public String tag = "ChatPagerActivity";
    /**
     * Raw list handed to the pager adapter; instantiateFragmentList refills it with exactly one
     * ChatPagerFragment, so the pager always has a single page.
     */
    public List fragments =  new ArrayList();
    public FragmentListPagerAdapter pagerAdapter;
    public CustomViewPager viewPager;
    /**
     * The only page and the target of every navigation call; it must be assigned before initIntent
     * runs, since gotoPage and most routes in openBotPage dereference it.
     */
    public ChatPagerFragment fragment;
    public boolean haiPaiSimilar = false;
    public boolean isDarkMode;
    /**
     * Selects the route in openBotPage; a null or unrecognised key opens nothing for non-claw
     * agents.
     */
    public String botKey;
    /**
     * JSON string describing the bot; gotoPage, handleClawInfo and putAssistantInfo rewrite it as
     * fetched info is merged in, so later routes see the enriched version.
     */
    public String botData;
    /**
     * Parsed from the assistant_id of botData by both gotoPage and previewAgentBackground; onPause
     * and onResume use it to look up the stored background.
     */
    public String agentId;
    public MainThreadHandler handler = new MainThreadHandler();
    /**
     * Lets gotoPage repost itself while the fragment's view is not yet created; onDestroy removes
     * it so no retry runs after destruction.
     */
    public Runnable gotoPageRunnable = new Runnable() {
        @Override
        public void run() {
            gotoPage();
        }
    };
    public View rootView;
    public ImageView bgView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: the fragment list must exist before the adapter is built and before
        // initIntent, because gotoPage reads fragment.getView() immediately.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_pager);
        setupFullscreenShow();
        // 设置浅色状态栏
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));


        // Reuses a restored ChatPagerFragment if the FragmentManager already holds one, so
        // recreation does not attach a second copy.
        instantiateFragmentList();

        rootView = findViewById(R.id.layout_root);
        bgView = findViewById(R.id.iv_bg);

        viewPager = findViewById(R.id.pager_home);
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // One page at index 0 with swiping disabled, so the pager only serves as a container for
        // the fragment.
        viewPager.setCurrentItem(0);
        viewPager.setSwipeEnabled(false);
        // Runs after the views are found, because gotoPage may end in updateBackground, which
        // needs rootView and bgView.
        initIntent(getIntent());
        isDarkMode = ThemeUtils.isDarkMode(this);
        // Called after initIntent so botData from the intent is already in place; it shows any
        // cached background before the network result arrives.
        previewAgentBackground();
    }

    /**
     * Each extra overwrites its field only when present, so a new intent without bot_data keeps
     * the previous botData, and a null intent reuses all existing values.
     */
    public void initIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("bot_key")) {
                botKey = intent.getStringExtra("bot_key");
            }
            if (intent.hasExtra("bot_hai_pai_similar")) {
                haiPaiSimilar = intent.getBooleanExtra("bot_hai_pai_similar", false);
            }
            if (intent.hasExtra("bot_data")) {
                botData = intent.getStringExtra("bot_data");
            }
        }
        Logger.debug("devuser2025 ChatPagerActivity initIntent called, botKey:" + botKey + ", {{botData}}:" + botData);
        gotoPage();
        parseAndShowFloatBackBtn(intent);
    }

    /**
     * Navigation needs the fragment's view, so until getView() is non-null this reposts itself
     * every 10 ms. For example, if the view appears after 25 ms, the direct call and the retries
     * at about 10 and 20 ms return early, and the retry at about 30 ms proceeds and cancels any
     * pending repost.
     */
    public void gotoPage() {
        // 判断并缓存机器人，避免页面未绘制出导航命令失效
        if (fragment.getView() == null) {
            handler.postDelayed(gotoPageRunnable, 10L);
            return;
        } else {
            handler.removeCallbacks(gotoPageRunnable);
        }

        // Any exception while parsing botData or starting a request lands in the outer catch,
        // which logs and toasts without opening a page.
        try {
            JSONObject json = new JSONObject(botData);
            agentId = json.optString("assistant_id", "");
            String from =  json.optString("navigate_from", "");
            String preInputData = json.optString("preInputData", "");
            String backurl = json.optString("agent_bg_url", "");
            // These two agent IDs need a logged-in user; otherwise the login screen opens and
            // routing stops, so no bot page is shown.
            if (TextUtils.equals(agentId, "676411c38945bbc58a905d31") || agentId.equals("668d03b2e99d661ed3c32516")) {
                if (!AppConfig.getInstance().isLoggedIn()) { // 未登录
                    LoginActivity.gotoLoginActivity(this);
                    return;
                }
            }
            // Claw agents skip the assistant lookup entirely. With neither claw_id nor
            // conversation_id they open at once; otherwise claw info is fetched first.
            if (AgentTypeChecker.isClawAgent(agentId)) {
                String clawId = json.optString("claw_id", "");
                String conversationId = json.optString("conversation_id", "");
                if(TextUtils.isEmpty(clawId) && TextUtils.isEmpty(conversationId)) {
                    openBotPage(agentId);
                } else {
                    // claw_id wins when both are set. For example, claw_id "" and conversation_id
                    // "c1" looks up "c1".
                    String id = TextUtils.isEmpty(clawId) ? conversationId: clawId;
                    AssistantDataSource.INSTANCE.getClawInfo(id, new AMRetrofitCallback<ClawAgentData.ClawData>() {
                        @Override
                        public void success(ClawAgentData.ClawData o) {
                            handleClawInfo(o);
                        }

                        // On non-null data, title, avatar and id are merged into botData. A
                        // JSONException skips the merge, and a null result opens the page with
                        // botData unchanged; the page opens in every case.
                        private void handleClawInfo(ClawAgentData.ClawData data){
                            if (data != null) {
                                try {
                                    json.put("title", data.name);
                                    json.put("avatar", data.icon);
                                    json.put("id", clawId);
                                    botData = json.toString();
                                } catch (JSONException e) {
                                }
                            }
                            openBotPage(agentId);
                        }

                        @Override
                        public void failed(int status, String msg) {
                            // Even on a failed lookup the page still opens, with only the id added
                            // to botData.
                            try {
                                json.put("id", clawId);
                                botData = json.toString();
                                openBotPage(agentId);
                            } catch (Exception e) {

                            }
                        }
                    });
                }
                // Prevents claw agents from falling through to the assistant request below.
                return;
            }
            AssistantDataSource.INSTANCE.getAssistant(agentId, new AMRetrofitCallback<Assistant>() {
                @Override
                public void success(Assistant o) {
                    handleAssistant(o);
                }

                // A null assistant opens the page with the botData from the intent, without
                // background or extra fields.
                private void handleAssistant(Assistant assistant) {
                    if (assistant == null) {
                        openBotPage(agentId);
                        return;
                    }
                    String background = assistant.getBackground();
                    // A non-empty background switches this activity's local night mode to dark;
                    // onResume and onPause keep that consistent using the stored background.
                    if (!TextUtils.isEmpty(background)) {
                        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    }
                    // Loads the image only when the URL differs from the one already stored for
                    // this agent, since previewAgentBackground has already shown the stored one.
                    updateBackground(agentId, background);

                    try {
                        AssistantTTSConfig ttsConfig = assistant.ttsConfig();
                        if (ttsConfig != null) {
                            // tts_config is stored as a JSON string produced with the
                            // AssistantTTSConfig type, not as a nested object.
                            json.put("tts_config", JsonUtils.toJsonWithType(ttsConfig, AssistantTTSConfig.class));
                        }
                        json.put("forum_enabled", assistant.getForum_enabled());
                        json.put("background", background);
                        // Saved before putAssistantInfo so botData already holds these fields if a
                        // later put throws.
                        botData = json.toString();
                        if (TextUtils.equals("flag_activity_fission", botKey)) {
                            putAssistantInfo(assistant, agentId, json, preInputData);
                        } else {
                            putAssistantInfo(assistant, agentId, json, preInputData);
                        }
                    } catch (JSONException e) {
                        // botData keeps whatever was last assigned, so the page opens with as much
                        // as was merged before the failure.
                        openBotPage(agentId);
                    }
                }

                @Override
                public void failed(int status, String msg) {
                    // The server message is toasted, then the page still opens with the unmodified
                    // botData.
                    ToastUtils.showToastAsync(msg);
                    openBotPage(agentId);
                }
            });
        } catch (Exception e) {
            Logger.errorWithCause(tag, "failed to gotoPage, ", e);
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "进入智能体失败adsads！");
        }
    }

    /**
     * Claw agents always take the claw route regardless of botKey. Other agents are dispatched on
     * botKey alone, and some routes inspect page_type inside botData. No branch matches a null or
     * unknown key, so nothing opens.
     */
    public final void openBotPage(String agentId) {
        if (AgentTypeChecker.isClawAgent(agentId)) {
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_claw", "history_record_to_bot_details", botData));
            return;
        }
        if ("zpqy".equals(botKey)) {
            // This route passes a fixed mode string instead of botData, so fetched assistant info
            // is not forwarded.
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_bottom_bar_click", "enter_text_model"));
        } else if (TextUtils.equals("from_collect_details_to_bot", botKey)) {
            try {
                if (!StringUtils.isEmptyOrNull(botData) && fragment != null) {
                    JSONObject config = new JSONObject(botData);
                    // page_type defaults to xiaozhi. For example, {"page_type":"aiu"} opens
                    // bot_details_aiu, and a missing or unrecognised type opens
                    // bot_details_xiaozhi.
                    String pageType = config.optString("page_type", "xiaozhi");
                    if (TextUtils.equals(pageType, "news")) {
                        fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_news", "router_from_collect_list_details_card_click", botData));
                    } else if (TextUtils.equals(pageType, "aiu")) {
                        fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_aiu", "router_from_collect_list_details_card_click", botData));
                    } else {
                        fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_collect_list_details_card_click", botData));
                    }
                }
            } catch (JSONException e) {
                Logger.error(tag + " failed to handle collect goto bot. e:" + e.getMessage());
            }
        } else if (TextUtils.equals("go_to_collect_details", botKey)) {
            if (!StringUtils.isEmptyOrNull(botData) && fragment != null) {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_collect_list", "router_from_index_page_collect_tab_entry_click", botData));
            }
        } else if (TextUtils.equals("from_tool_center_to_bot", botKey)) {
            try {
                if (!StringUtils.isEmptyOrNull(botData) && fragment != null) {
                    JSONObject config = new JSONObject(botData);
                    String pageType = config.optString("page_type", "xiaozhi");
                    if (TextUtils.equals(pageType, "news")) {
                        fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_news", "router_from_index_page_to_detail_to_bot_entry_click", botData));
                    } else if (TextUtils.equals(pageType, "aiu") || config.optString("key").startsWith("aiu")) {
                        fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_aiu", "router_from_index_page_to_detail_to_bot_entry_click", botData));
                    } else if (AgentTypeChecker.isQingYingAgent(agentId)) {
                        fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_qingying", "router_from_index_page_to_detail_to_bot_entry_click", botData));
                    } else {
                        fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_to_detail_to_bot_entry_click", botData));
                    }
                }
            } catch (JSONException e) {

            }
        } else if(TextUtils.equals("homepage_to_text_to_text_bot", botKey)) {
            if(fragment != null) {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_text_to_text_entry_click", botData));
            }
        } else if(TextUtils.equals("edit_community_prompt", botKey)) {
            if (fragment != null) {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_card_click", botData));
            }
        } else if(TextUtils.equals("preset_community_prompt", botKey)) {
            if (fragment != null) {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_text_to_image_entry_click", botData));

            }
        } else if(TextUtils.equals("aiu_community_prompt", botKey)) {
            if (fragment != null) {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_aiu", "router_from_index_page_card_click", botData));
            }
        } else if(TextUtils.equals("news_community_prompt", botKey)) {
            if (fragment != null) {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_news", "router_from_index_page_card_click", botData));
            }
        } else if(TextUtils.equals("send_community_prompt", botKey)) {
            if (fragment != null) {
                // No navigation for this key: the fragment first receives an AI-type reset event,
                // then botData as a sendPrompt event, in that order.
                fragment.onMoonEvent(new AiTypeEvent("ai_type_info", "", 0));
                fragment.onMoonEvent(new ChatEvent("sendPrompt", botData));
            }
        } else if(TextUtils.equals("history_record_to_bot_details", botKey)) {
            try {
                // Same page_type mapping as the collect route, but any exception, not just
                // JSONException, is caught and logged.
                JSONObject config = new JSONObject(botData);
                String pageType = config.optString("page_type", "xiaozhi");
                if (TextUtils.equals(pageType, "news")) {
                    fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_news", "router_from_index_page_global_history_to_bot_details", botData));
                } else if (TextUtils.equals(pageType, "aiu")) {
                    fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_aiu", "router_from_index_page_global_history_to_bot_details", botData));
                } else {
                    fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_global_history_to_bot_details", botData));
                }
            } catch (Exception e) {
                Logger.error(tag + " failed to handle header bot entry. e:" + e);
            }
        }
        else if(TextUtils.equals(botKey, "from_intelligent_agent_share")) {
            if(!StringUtils.isEmptyOrNull(botData) && fragment != null) {
                fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_to_detail_to_bot_entry_click", botData));
            }
        } else if(TextUtils.equals(botKey, "flag_activity_fission")) {
            // Unlike most routes, this one has no null or empty check on fragment or botData.
            fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_activity_fission_chat_task", botData));
        }
    }

    //预加载智能体背景图片
    public final void previewAgentBackground() {
        // Sets agentId from botData as a side effect, which onPause and onResume later rely on. An
        // empty ID returns without changing the force-dark setting.
        try {
            JSONObject json = new JSONObject(botData);
            agentId = json.optString("assistant_id", "");
            if (TextUtils.isEmpty(agentId)) {
                Logger.info(tag, " failed to previewShowAgentBg, agentId is empty.");
                return;
            }
            // 优先从缓存读背图
            String bgUrl = AgentBackgroundStore.getInstance().getBackground(agentId);
            Logger.info("devuser", " agentId:" + agentId + ", background:"+ bgUrl);
            loadBackground(bgUrl);
        } catch (Exception e) {
            Logger.errorWithCause(tag, " failed to previewShowAgentBg", e);
        }
    }


    /**
     * Fills botData with the assistant's display fields and opens the page; it is the last step of
     * the successful assistant path in gotoPage.
     */
    public final void putAssistantInfo(Assistant assistant, String agentId, JSONObject json, String preInputData) throws JSONException {
        // For this one agent ID the description is also stored in AppConfig.
        if (TextUtils.equals("65940acff94777010aa6b796", agentId)) {
            AppConfig.getInstance().setAssistantDescription(assistant.getDescription());
        }
        // For example, agentId "abc" gives the key "assistant_abc".
        String cacheKey = "assistant_" + agentId;
        json.put("avatar", assistant.getAvatar());
        json.put("key", cacheKey);
        json.put("title", assistant.getName());
        json.put("name", assistant.getName());
        json.put("user_nickname", assistant.getUser_nickname());
        json.put("assistant_info", assistant.toJSON());
        json.put("description", assistant.getDescription());
        json.put("preInputData", preInputData);
        json.put("forum_enabled", assistant.getForum_enabled());

        // botFrom and model_version are defaults only; values already present in botData are kept.
        if (!json.has("botFrom")) {
            json.put("botFrom", "index_glms");
        }
        if (!json.has("model_version")) {
            json.put("model_version", "GLM-4");
        }
        botData = json.toString();

        openBotPage(agentId);
    }


    /**
     * An empty URL only re-allows force dark and leaves bgView as it was. A real URL disables
     * force dark on the root so the system does not recolour views drawn over the image.
     */
    public final void loadBackground(String url) {
        if (TextUtils.isEmpty(url)) {
            setForceDarkAllowed(true);
            return;
        }

        setForceDarkAllowed(false);
        // Glide refuses to start a load for a destroyed activity, so invalid activity states skip
        // loading.
        if (ActivityStateHelper.INSTANCE.isInvalid(this)) {
            return;
        }
        Glide.with(this)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        bgView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        Logger.warn(tag, String.format("failed to load agent background, %s", url));
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Compares against the stored URL so an unchanged background is neither reloaded nor saved.
     * For example, stored "u1" and new "u1" returns at once, while new "" re-enables force dark
     * and stores "".
     */
    public final void updateBackground(String agentId, String bgUrl) {
        if (TextUtils.equals(AgentBackgroundStore.getInstance().getBackground(agentId), bgUrl)) {
            return;
        }
        loadBackground(bgUrl);
        AgentBackgroundStore.getInstance().saveBackground(agentId, bgUrl);
    }

    public final void setForceDarkAllowed(boolean isForceDarkAllowed) {
        // View.setForceDarkAllowed exists only from Android 10 (Q), so older versions ignore the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootView.setForceDarkAllowed(isForceDarkAllowed);
        }
    }

    /**
     * After recreation the FragmentManager already holds the restored fragment; reusing it keeps
     * navigation aimed at the attached instance. If several match, the last one found wins.
     */
    public final void instantiateFragmentList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        fragments.clear();
        List<Fragment> oldFragments = fragmentManager.getFragments();
        for (Fragment fragment : oldFragments) {
            if (fragment instanceof ChatPagerFragment) {
                this.fragment = (ChatPagerFragment) fragment;
            }
        }
        if (this.fragment == null) {
            this.fragment = ChatPagerFragment.newInstance();
        }
        fragments.add(this.fragment);
    }

    /**
     * super is never called, so back does not finish the activity here; it is either intercepted
     * or broadcast as an on_back_pressed ListItemModel for subscribers to handle.
     */
    @Override
    public void onBackPressed() {
        if (shouldInterceptBack()) {
            return;
        }
        EventBus.getDefault().post(new ListItemModel("on_back_pressed"));
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        // The masked night flag is only logged; the status bar icon colour is recomputed from
        // ThemeUtils instead.
        int current = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Logger.debug(tag + "onConfigurationChanged: " + newConfig.uiMode + ", is dark: " + (current == Configuration.UI_MODE_NIGHT_YES) + ", " + this.hasWindowFocus());
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        super.onConfigurationChanged(newConfig);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel event) {
        String title = event.getTitle();
        if (TextUtils.isEmpty(title)) return;
        // Closes this activity when another screen asks to go to the community pager.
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
        // Uses the same page_type mapping as the history route in openBotPage, but takes its
        // config from the event, not from botData.
        if (TextUtils.equals(message, "history_record_to_bot_details")) {
            String configData = event.getHistoryConfig();
            Logger.debug(tag + " recivce bot request , from history, configData:" + configData);
            try {
                JSONObject config = new JSONObject(configData);
                String pageType = config.optString("page_type", "xiaozhi");
                if (TextUtils.equals(pageType, "news")) {
                    fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_news", "router_from_index_page_global_history_to_bot_details", configData));
                } else if (TextUtils.equals(pageType, "aiu")) {
                    fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_aiu", "router_from_index_page_global_history_to_bot_details", configData));
                } else {
                    fragment.navigateToQuadeRio(new QuadeRioConfiguration("bot_details_xiaozhi", "router_from_index_page_global_history_to_bot_details", configData));
                }
            } catch (JSONException e) {
                Logger.error(tag + " failed to handle header bot entry. e:" + e);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reruns the whole routing path, so a new bot request reuses this activity and fragment.
        initIntent(intent);
    }

    @Override
    public void onPause() {
        Logger.info("darkMode123456", "onPause called. isDarkMode:" + ThemeUtils.isDarkMode(this) + ", followSystem:" + ThemeUtils.isFollowSystem(this));
        // Paired with registration in onResume; regular events posted while paused are missed, and
        // only the sticky WxMiniFileEvent is redelivered on the next registration.
        EventBus.getDefault().unregister(this);
        if (!TextUtils.isEmpty(AgentBackgroundStore.getInstance().getBackground(agentId))) {
            // Follow-system mode is restored as MODE_NIGHT_FOLLOW_SYSTEM, and an explicit dark setting as
            // MODE_NIGHT_YES. Nothing changes for agents without a stored background.
            if(ThemeUtils.isFollowSystem(this)) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else if(ThemeUtils.isDarkMode(this)) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.info("darkMode", "onStop called. ");
        super.onStop();

    }

    @Override
    public void onResume() {
        // A stored background forces dark mode before resuming, undoing the restore done in
        // onPause.
        if (!TextUtils.isEmpty(AgentBackgroundStore.getInstance().getBackground(agentId))) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        Logger.info("darkMode123456", "onResume called. isDarkMode:" + ThemeUtils.isDarkMode(this) + ", followSystem:" + ThemeUtils.isFollowSystem(this));
        // Registering here delivers any pending sticky WxMiniFileEvent straight away.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Stops a pending gotoPage retry from touching the fragment after destruction.
            handler.removeCallbacks(gotoPageRunnable);
        }
    }

    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Any state restoration is reported and then restarts the whole process, so the restored
        // activity is not kept in use.
        super.onRestoreInstanceState(savedInstanceState);
        Analytics.getInstance().sendPerf("homepage", "chatpager_restart");
        ProcessPhoenix.triggerRebirth(getApplicationContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true) // 1. 在主线程中订阅
    public void onWxMiniFileEvent(WxMiniFileEvent event) {
        // Only events with no source or the "home" source are handled; others stay sticky for
        // their own receivers.
        if (event.getSource() != null && !TextUtils.equals(event.getSource(), "home")) return;
        if (event.getFiles() == null || event.getFiles().isEmpty()) {
            Logger.debug("--- homePagerActivity 小程序 回传的文件个数 为空");
            ToastUtils.showToastAsync("请选择文件");
            // Removed so the empty result is not redelivered on the next registration.
            EventBus.getDefault().removeStickyEvent(event);
        } else {
            Logger.debug("--- chatPagerActivity 小程序 回传的文件个数 " + event.getFiles().size());
            // Delivery waits 300 ms, and the sticky event is removed only once a fragment has
            // received the files as JSON; if fragment is null it stays sticky.
            new MainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fragment != null) {
                        fragment.handleWxMiniFileEvent(new ChatEvent("set_wx_mini_file", JsonUtils.toJson(event.getFiles())));
                        EventBus.getDefault().removeStickyEvent(event);
                    }
                }
            }, 300L);
        }
    }

    /**
     * 设置全屏显示
     */
    public final void setupFullscreenShow() {
        // Makes the layout extend under transparent system bars and hides navigation with sticky
        // immersive behaviour; onCreate then adjusts status bar icon colour to the theme.
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // On Lollipop and above the translucent flag added just above is cleared again, so the
            // window draws its own transparent status bar instead.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

}
