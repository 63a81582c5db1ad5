/*
 * Shows a one-page chat screen whose fragment is sent to an assistant detail page, with a looping
 * background video (optionally after a greeting clip) playing behind it. It also runs the
 * callbacks for a real-time audio/video room. onCreate reads the background URL from stored
 * config, builds the fragment and player, watches the network, and reads intent extras before
 * requesting the assistant. The reply becomes the JSON string botData, and navigateWhenReady polls
 * until the fragment has a view before handing it a QuadeRioConfiguration. The room callbacks
 * share rtcEngine, callState and roomId.
 */
package com.torrator.qingyan.llj;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.quaderio.QuadeRioConfiguration;
import agora.LLJAgoraEventHandler;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.DownloadUtil;
import app.util3.JsonUtils;
import app.util3.MainThreadHandler;
import app.util3.ToastUtils;
import debug.DebugInfoAdapter;
import app.logging.Logger;
import app.ui.widget.FragmentListPagerAdapter;
import rtc.RtcEngineFactory;
import rtc.RtcResultCallback;
import rtc.RtcRoom;
import app.util.DeviceChecks;
import app.util.ExoPlayerFactory;
import app.util.NetworkCallbackRegistrar;
import app.util.StringUtils;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.bean.oaid.LLJConfig;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.FragmentRegistry;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.RetrofitUtil;
import com.torrator.qingyan.view.CustomViewPager;

import io.agora.base.internal.ContextUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;

/**
 * 聊天界面
 */

public class LLJChatPagerActivity extends BaseActivity implements  LLJAgoraEventHandler {

    /**
     * Prefix for every log line; the trailing space separates it from the message that follows.
     */
    public String logTag = "LLJChatPagerActivity ";
    public LLJChatPagerFragment fragment;
    /**
     * After instantiateFragmentList it holds exactly one fragment, and the pager adapter reads
     * pages from it.
     */
    public List fragmentList = new ArrayList<>();
    public FragmentListPagerAdapter pagerAdapter;
    public CustomViewPager viewPager;
    /**
     * Shared by every playback error; the retry branch of onPlayerError is allowed while its value
     * before incrementing is 0, 1 or 2.
     */
    public AtomicInteger retryCount = new AtomicInteger(0); // 重试次数

    /**
     * Kept so onDestroy can dispose the assistant request if it is still in flight.
     */
    public Disposable assistantDisposable; //创建一个成员变量
    public String botKey;
    /**
     * JSON string handed to the fragment; it may come from the bot_data extra but is overwritten
     * when onAssistantLoaded builds a new one.
     */
    public String botData;
    /**
     * Copied from the intent into the JSON built in onAssistantLoaded; defaults to 0 when the
     * extra is absent.
     */
    public int chatSource = 0;


    /**
     * Non-null only between onLoginResult creating it and leaveRoom, a status-99 callback or
     * onDestroy clearing it.
     */
    public RtcRoom rtcEngine;
    public ExoPlayer player;
    /**
     * Set true by onRoomConnected and false when the engine is torn down.
     */
    public boolean rtcActive = false;
    /**
     * Last room passed to onLoginResult; onDestroy asks the server to close this room when it is
     * not empty.
     */
    public String roomId;
    /**
     * 0 means idle or a failed join, 1 a join in progress, 2 a successful join; with value 3, a
     * status-99 callback finishes the activity.
     */
    public int callState = 0;

    public boolean debugEnabled = false;
    /**
     * Numbering shown in front of each debug line; starts at 1.
     */
    public int logCount = 1;
    public DebugInfoAdapter debugAdapter;
    public ListView debugListView;
    public FrameLayout agoraContainer;
    public PlayerView playerView;
    /**
     * Stays empty unless readLljConfig finds a background URL in the stored config.
     */
    public String bgUrl = "";
    public NetworkCallbackRegistrar networkMonitor;

    public MainThreadHandler handler = new MainThreadHandler();

    /**
     * Re-enters navigateWhenReady, forming a poll loop that lasts until the fragment view exists.
     */
    public Runnable fetchRetryRunnable = new Runnable() {
        @Override
        public void run() {
            navigateWhenReady();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(logTag, "onCreate");

         // readLljConfig must run before initPlayerView, since setupPlayback reads bgUrl.
         setContentView(R.layout.activity_chat_pager_llj);
        //全屏显示设置
        setupFullscreenShow();

        readLljConfig();

        // debug
        debugEnabled = AppConfig.getInstance().isDebugEnabled(this);

        viewPager = findViewById(R.id.pager_home);
        debugListView = findViewById(R.id.debugView);
        agoraContainer = findViewById(R.id.agoraContainer);
        // The fragment is created before initPlayerView so setupPlayback can hide its call
        // controls when a greeting is due.
        instantiateFragmentList();

        // 从bgUrl获取 视频播放 或 图片
        playerView = findViewById(R.id.player_view);
        initPlayerView();

        // Network callbacks arrive off the main thread, so leaving the room is posted to the UI
        // thread.
        networkMonitor = new NetworkCallbackRegistrar(this, new ConnectivityManager.NetworkCallback() {

            @Override
            public void onLost(@NonNull Network network) {
                //  断网了

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        leaveRoom();
                    }
                });

                Logger.i(logTag, "network no available");
            }

            @Override
            public void onAvailable(@NonNull Network network) {
            }

        });


        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Swiping is off because the pager holds a single page.
        viewPager.setSwipeEnabled(false);

        // Runs after the adapter is set because it starts the assistant request that later
        // navigates the fragment.
        initIntent(getIntent());

        if (debugEnabled) {
            debugAdapter = new DebugInfoAdapter(this);
            debugListView.setAdapter(debugAdapter);
        }
        // The debug list is shown only when debug mode is on, and only then does it get an
        // adapter.
        debugListView.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Masking uiMode keeps only the night-mode bits, so the check compares against the yes
        // value alone.
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = nightMode == Configuration.UI_MODE_NIGHT_YES;
        // 这里的代码会在系统主题切换时执行
        Logger.log(logTag + "onConfigurationChanged: " + newConfig.uiMode + ", is dark: " + isDarkMode + ", " + this.hasWindowFocus());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the navigation bar with sticky immersive mode, lays the content out behind the status
     * bar, uses dark status icons and makes the status bar transparent.
     */
    public final void setupFullscreenShow() {
        Window window = getWindow();
        // 透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The translucent flag added above is cleared here, so the see-through status bar comes
        // from the transparent color set below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Hides every control on the player view, loads a local cover image, creates the player,
     * attaches it and starts setupPlayback.
     */
    public final void initPlayerView() {
        // 禁用 PlayerView 的控件，防止用户交互
        playerView.setShowPreviousButton(false);  // 隐藏上一首按钮
        playerView.setShowNextButton(false);      // 隐藏下一首按钮
        playerView.setShowFastForwardButton(false); // 隐藏快进按钮
        playerView.setShowRewindButton(false);     // 隐藏快退按钮
        playerView.setUseController(false);     // 禁用触摸控制

        // 加载默认的封面图（本地图片）
        Drawable artWork = null;
        // Try-with-resources closes the raw stream; if reading fails, artWork stays null and no
        // default artwork is set.
        try (InputStream artStream = getResources().openRawResource(R.raw.llj_bg_pic)) {
            artWork = Drawable.createFromStream(artStream, null);
        } catch (IOException e) {
            Logger.e(logTag, "load default artwork failed", e);
        }
        playerView.setDefaultArtwork(artWork);

        // Hides the settings button that is part of the player view's own layout.
        playerView.findViewById(androidx.media3.ui.R.id.exo_settings).setVisibility(View.GONE);

        player = ExoPlayerFactory.INSTANCE.createExoPlayer(this, false);
        // 设置播放器到 PlayerView
        playerView.setPlayer(player);

        // Runs only after the player exists and is attached, because setupPlayback adds media
        // items to it directly.
        setupPlayback();

    }

    /**
     * Any failure, including bad JSON, is logged and leaves bgUrl as the empty default.
     */
    public final void readLljConfig() {
        try {
            LLJConfig config = JsonUtils.fromJson(AppConfig.getInstance().getLljConfig(), LLJConfig.class);
            if (config != null) {
               bgUrl = config.getLlj_bg();
            }
        } catch (Exception e) {
            Logger.e(logTag, "readLLJConfig failed", e);
        }
    }

    /**
     * Reuses a chat fragment the fragment manager already holds, for example after recreation, so
     * a second copy is not added; if several exist, the last one in the list wins.
     */
    public final void instantiateFragmentList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // Cleared first so repeated calls never leave more than one page in the list.
        fragmentList.clear();
        LLJChatPagerFragment existReacTripFragment = null;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof LLJChatPagerFragment) {
                existReacTripFragment = (LLJChatPagerFragment) fragment;
            }
        }
        if (existReacTripFragment != null) {
            fragment = existReacTripFragment;
        } else {
            fragment = LLJChatPagerFragment.newInstance();
        }
        fragmentList.add(fragment);
    }

    //处理外部跳转过来的Intent请求，分发出具体的工作
    public void initIntent(Intent intent) {

        // Each extra is read only when present, so a later intent without a key keeps the earlier
        // value; a null intent changes nothing.
        if (intent != null) {
            if (intent.hasExtra("bot_key")) {
                botKey = intent.getStringExtra("bot_key");
            }
            if (intent.hasExtra("bot_data")) {
                botData = intent.getStringExtra("bot_data");
            }
            if (intent.hasExtra("chat_source")) {
                chatSource = intent.getIntExtra("chat_source", 0);
            }
        }
        Logger.log("tester2025 ChatPagerActivity initIntent called, botKey:" + botKey + ", botData:" + botData);

        // Called for every intent, so onNewIntent also starts a fresh assistant request.
        requestAssistant();
        parseAndShowFloatBackBtn(intent);

    }

    /**
     * Runs on the main thread and only while registered between onResume and onPause; the
     * "goto_community_pager" title closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel chatEvent) {
        String event = chatEvent.getTitle();
        if (TextUtils.isEmpty(event)) {
            return;
        }
        if (event.equals("goto_community_pager")) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        String historyAction = event.getMessage();
        if (TextUtils.isEmpty(historyAction)) {
            return;
        }
        // Only the history-to-bot-details action is handled; any other message is ignored.
        if (TextUtils.equals(historyAction, "history_record_to_bot_details")) {
            String config = event.getHistoryConfig();
            Logger.log(logTag + " recivce bot request , from history, configData:" + config);
            try {
                // Parsed only so that malformed config throws and skips navigation; the fragment
                // receives the raw string.
                JSONObject object = new JSONObject(config);
                QuadeRioConfiguration botEntryConfiguration = new QuadeRioConfiguration(
                        "bot_details_llj",
                        "router_from_index_page_global_history_to_bot_details",
                        config);
                fragment.navigateToQuadeRio(botEntryConfiguration);
            } catch (JSONException e) {
                Logger.logError(logTag + " failed to handle header bot entry. e:" + e);
            }
        }
    }

    /**
     * Fetches a fixed assistant on the io scheduler and delivers on the main thread. A value goes
     * to onAssistantLoaded, an error finishes the activity, and completion without a value goes
     * straight to navigateWhenReady.
     */
    public final void requestAssistant() {
        assistantDisposable = RetrofitUtil.callToSingle(RetrofitUtil.getInstance().getRetrofitService().getAssistant("67cabed6fce0ae01cd721733"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onAssistantLoaded,
                        this::onRequestError,
                        this::navigateWhenReady
                );
    }

    /**
     * A null assistant still navigates, using whatever botData already holds, such as the intent
     * extra.
     */
    public final void onAssistantLoaded(Assistant assistant) {
        if (assistant == null) {
            navigateWhenReady();
            return;
        }

        try {
            // The JSON built here replaces botData; if any put fails, navigation still runs with
            // the previous botData.
            JSONObject metaObject = new JSONObject();
            String menuKey = "assistant_" + "67cabed6fce0ae01cd721733";
            metaObject.put("avatar", assistant.getAvatar());
            metaObject.put("assistant_id", "67cabed6fce0ae01cd721733");
            metaObject.put("key", menuKey);
            metaObject.put("model_version", "GLM-4");
            metaObject.put("title", assistant.getName());
            metaObject.put("name", assistant.getName());
            metaObject.put("user_nickname", assistant.getUser_nickname());
            metaObject.put("botFrom", "index_glms");
            metaObject.put("assistant_info", assistant.toJSON());
            metaObject.put("description", assistant.getDescription());
            metaObject.put("forum_enabled", assistant.getForum_enabled());
            metaObject.put("chat_source", chatSource);
            botData = metaObject.toString();

            navigateWhenReady();
        } catch (JSONException e) {
            navigateWhenReady();
        }
    }

    /**
     * The fragment can only navigate once its view exists; until then the check is reposted every
     * 10 ms. For example, a view ready 25 ms after the reply is found on about the third repost.
     */
    public void navigateWhenReady() {
        if (fragment.getView() == null) {
            handler.postDelayed(fetchRetryRunnable, 10);
        } else {
            // Drops any pending repost so an earlier poll cannot navigate a second time.
            handler.removeCallbacks(fetchRetryRunnable);
            navigateToAgentDetailPage("67cabed6fce0ae01cd721733");
        }
    }

    public final void navigateToAgentDetailPage(String botId) {
        // Without botData there is nothing to send, so navigation is skipped and only logged.
        if (StringUtils.isEmptyOrNull(botData) || fragment == null) {
            Logger.d(logTag, " failed to navigateToAgentDetailPage, botData is empty or mChatPagerFragment is null.");
            return;
        }
        try {
            // Parsed only to reject malformed botData before building the configuration.
            JSONObject metaObject = new JSONObject(botData);

            String pageId = "bot_details_llj";
            String from = "router_from_index_page_to_detail_to_bot_entry_click";
            QuadeRioConfiguration agentConfiguration = new QuadeRioConfiguration(pageId, from, botData);

            fragment.navigateToQuadeRio(agentConfiguration);
        } catch (JSONException e) {
            Logger.e(logTag, " failed to navigateToAgentDetailPage,", e);
        }

    }

    /**
     * Any failure of the assistant request closes the screen.
     */
    private void onRequestError(Throwable throwable) {
        Logger.e(logTag, "requestAndGotoPage error", throwable);
        finish();
    }

    /**
     * Drives the greeting-then-background playlist and retries failed decoding.
     */
    public Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            // With a greeting, the playlist is greeting at index 0 and background at index 1.
            // Reaching index 1 shows the call controls and loops the background, while other
            // indexes play once.
            int currentWindowIndex = player.getCurrentMediaItemIndex();
            if (sayHelloPlaying) {
                if (currentWindowIndex == 1) {
                    fragment.showCallControls();
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                } else {
                    player.setRepeatMode(Player.REPEAT_MODE_OFF);
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Records the greeting as played once playback is ready and running, whichever item is
            // current.
            if (playbackState == Player.STATE_READY) {
                boolean isPlaying = player.isPlaying();
                if (isPlaying) {
                    AppConfig.getInstance().markGreetingPlayed();
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Logger.e(logTag, "播放失败:" + error.getMessage() + " 当前状态:" + player.getPlaybackState(), error);

            // Any item before the last is skipped instead of retried. For example, a failing
            // greeting at index 0 of 2 moves on to the background.
            if (player.getCurrentMediaItemIndex() < player.getMediaItemCount() - 1) {
                player.seekToNextMediaItem();
                return;
            }
            // Only error code 4003 or a codec or decoder cause reaches the retry branch; every
            // other error empties the player.
            if (error.errorCode == 4003 ||
                    error.getCause() instanceof MediaCodec.CodecException ||
                    error.getCause() instanceof MediaCodecDecoderException) {
                // getAndIncrement returns the old count, so counts 0, 1 and 2 retry and the fourth
                // matching failure stops playback.
                int currentCount = retryCount.getAndIncrement();
                if (currentCount < 3) {
                    Logger.e(logTag, "播放失败，重试中", error);
                    MediaItem currentMediaItem = player.getCurrentMediaItem();
                    if (currentMediaItem != null) {
                        // Stops, appends the current item again and prepares, so playback resumes
                        // automatically.
                        player.stop();
                        player.addMediaItem(currentMediaItem);
                        player.prepare();
                        player.setPlayWhenReady(true);
                    } else {
                        Logger.d(logTag, "getCurrentMediaItem is null so can't retry play");
                    }
                } else {
                    player.stop();
                    player.clearMediaItems();
                    Logger.e(logTag, "已达到最大重试次数，停止重试", error);
                }
            } else {
                player.stop();
                player.clearMediaItems();
                Logger.e(logTag, "播放失败，但未命中重试条件", error);
            }
        }

    };

    public Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Scrolls the debug list toward its end; with no adapter it targets position 0.
            debugListView.smoothScrollToPosition(debugAdapter == null ? 0 : debugAdapter.getCount());
        }
    };

    /**
     * May be called from RTC callback threads, so the adapter is changed on the UI thread.
     * Scrolling is debounced: three lines logged within 100 ms produce one scroll.
     */
    public final void appendDebugInfo(final String info) {
        if (!debugEnabled) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                debugAdapter.addLog(logCount + ": " + info);
                logCount++;
            }
        });
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, 100);
    }

    /**
     * Tells the server to close the room; the result is only logged and changes no state here.
     */
    public final void exitDigitalHumanRoom(final String roomId) {
        JSONObject body = new JSONObject();
        try {
            body.put("room_id", roomId);
        } catch (Exception e) {
            Logger.e(logTag, "digitalHumanExitRoom json error", e);
        }
        AMServer.closeDigitalHuman(body.toString(), new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errorMsg) {
                Logger.d(logTag, "digitalHumanExitRoom failed errorCode:" + errorCode + "errorMsg:" + errorMsg);
            }

            @Override
            public void success(Object o) {
                Logger.i(logTag, "digitalHumanExitRoom success");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When shouldInterceptBack returns true, the press is consumed and the activity stays.
        if (shouldInterceptBack()) {
            return;
        }
        if (AppConfig.getInstance().shouldReturnHome()) {
            FragmentRegistry.findByActivity(this);

        }

        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reruns the extras parsing and the assistant request.
        initIntent(intent);
    }

    @Override
    public void onPause() {
        Logger.i(logTag, "onPause");
        // Unregistering here pairs with registering in onResume; the event bus throws if a
        // subscriber is registered twice.
        EventBus.getDefault().unregister(this);
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.i(logTag, "onResume");
        EventBus.getDefault().register(this);
        super.onResume();
        // Playback resumes after super.onResume, mirroring the pause in onPause.
        player.setPlayWhenReady(true);
    }

    @Override
    public void onDestroy() {
        Logger.i(logTag, "onDestroy");
        // Disposing first stops a late reply from running onAssistantLoaded on a destroyed
        // activity.
        if (assistantDisposable != null && !assistantDisposable.isDisposed()) {
            assistantDisposable.dispose(); // 取消请求
        }
        this.releasePlayer();

        if (handler != null) {
            // Removes a pending poll so it cannot touch the fragment after destruction.
            handler.removeCallbacks(fetchRetryRunnable);
        }

        if (AppConfig.getInstance().shouldReturnHome()) {
            FragmentRegistry.findByActivity(this);
        }
        if (!TextUtils.isEmpty(roomId)) {
            exitDigitalHumanRoom(roomId);
        }

        // The engine is destroyed and cleared before the library's context is uninitialized.
        if (rtcEngine != null) {
            rtcEngine.destroy();
        }
        rtcEngine = null;

        ContextUtils.uninitialize();
        rtcActive = false;

        super.onDestroy();
    }

    /**
     * Null-safe and leaves player null, which playUri checks when a download finishes after
     * destruction.
     */
    public final void releasePlayer() {
        Logger.d(logTag, "release player");
        if (player != null) {
            player.release();
        }
        this.player = null;
    }

    /**
     * Any state restore sends a perf event and restarts the whole process through ProcessPhoenix,
     * so restored state is never used on screen.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.i(logTag, "onRestoreInstanceState");
        Analytics.getInstance().sendPerf("homepage", "chatpager_restart");
        ProcessPhoenix.triggerRebirth(getApplicationContext());
    }

    /**
     * Set only when setupPlayback starts the greeting; it decides whether playUri appends and
     * whether the listener changes repeat mode.
     */
    public boolean sayHelloPlaying = false;
    /**
     * One path, chosen by a device check, streams bgUrl directly after the optional greeting. The
     * other prepares the greeting at once and downloads the background to cache, adding it through
     * playUri.
     */
    public final void setupPlayback() {
        // android.resource URI pointing at the raw greeting clip inside this package.
        Uri resourceUri =  Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.llj_say_hello);

        boolean supportFlag =  DeviceChecks.isHuaweiSpecialModel();
        if (supportFlag) {
            boolean playSayHello = AppConfig.getInstance().shouldPlayGreeting();
            if (playSayHello) {

                sayHelloPlaying = true;
                if (fragment != null) {
                    fragment.callControlsVisible = false;
                }
                player.setMediaItem(MediaItem.fromUri(resourceUri));
            }

            // Without a greeting, the background is the only item, so it loops from the start.
            if (!sayHelloPlaying) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
            player.addMediaItem(MediaItem.fromUri(bgUrl));
            player.addListener(playerListener);
            player.prepare();
        } else {
            boolean playSayHello = AppConfig.getInstance().shouldPlayGreeting();
            if (playSayHello) {
                sayHelloPlaying = true;
                if (fragment != null) {
                    fragment.callControlsVisible = false;
                }
                player.setMediaItem(MediaItem.fromUri(resourceUri));
                player.addListener(playerListener);
                player.prepare();
            }

            // The background is added only once the download callback gives a local URI.
            DownloadUtil.downloadVideoToCache(this, bgUrl, new DownloadUtil.DownloadCallback() {
                @Override
                public void onResult(String url, Uri uri) {
                    playUri(uri);
                }
            });
        }
    }

    /**
     * With a greeting already prepared, the background is appended to make [greeting, background],
     * and the listener sets looping at index 1. Otherwise the background is the only item, so this
     * method sets looping, attaches the listener and prepares.
     */
    public final void playUri(Uri uri) {
        if (sayHelloPlaying) {
            if (player != null) {
                player.addMediaItem(MediaItem.fromUri(uri));
            }
        } else {
            if (player != null) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                player.addMediaItem(MediaItem.fromUri(uri));
                player.addListener(playerListener);
                player.prepare();
            }
        }
    }

    // implement LLJAgoraEventHandler
    public boolean isInRoom(String roomId) {
        // True only when an engine exists, its room equals the given room and it has joined.
        if (rtcEngine == null) {
            return false;
        }
        return TextUtils.equals(rtcEngine.getRoomId(), roomId) && rtcEngine.isJoined();
    }

    @Override
    public void onLoginResult(String roomId, String userId, String token, CallMode mode) {
        // Skips if the token is empty, a join is already running (state 1) or the engine is
        // already in this room.
        if (TextUtils.isEmpty(token)) {
            Logger.d(logTag, "onLoginResult token is empty");
            return;
        }

        if (callState == 1) {
            Logger.d(logTag, "onLoginResult mCallingState is calling");
            return;
        }
        if (rtcEngine != null && isInRoom(roomId)) {
            Logger.d(logTag, "onLoginResult had in room");
            return;
        }
        this.roomId = roomId;

        // 判断是否处于resume状态，如果不是resume状态则不创建Engine
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Logger.d(logTag, "trigger join rtc in wrong state");
            return;
        }
        // An engine joined to another room is destroyed before a new one replaces it.
        if (rtcEngine != null && isInRoom() && !TextUtils.equals(rtcEngine.getRoomId(), roomId)) {
            Logger.d(logTag, "onLoginResult in last room need destroy");
            rtcEngine.destroy();
        }
        // State 1 is set before joining so further login results are ignored; a non-zero join code
        // resets it to 0 and onJoinChannelResult sets 2.
        callState = 1;
        rtcEngine = RtcEngineFactory.create();
        rtcEngine.init(this, this, true);
        rtcEngine.joinChannel(roomId, userId, token, true, true, false, new RtcResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                if (code != 0) {
                    Logger.d(logTag, "failed to join RTCEngine." + "code:" + code);
                    callState = 0;
                }
            }
        });
    }

    @Override
    public void onCallStatusChanged(int callStatus, String source, String reason) {
        Logger.d(logTag, "XRtcEngineImpl, activity  onCallStatusChanged called, callStatus:" + callStatus);

        // In state 3, status 99 finishes the screen. Otherwise the status is handled on the UI
        // thread, where 99 destroys and clears the engine.
        if (callState == 3 && callStatus == 99) {
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment == null) {
                        return;
                    }
                    switch (callStatus) {
                        case 99:
                            if (rtcEngine == null) {
                                return;
                            }

                            rtcEngine.destroy();
                            rtcEngine = null;
                            rtcActive = false;
                            break;
                        default:
                    }
                }
            });
        }
    }

    @Override
    public String getRoomId() {
        // Returns an empty string when no engine exists.
        if (rtcEngine == null) {
            return "";
        }
        return rtcEngine.getRoomId();
    }

    @Override
    public void onRoomConnected() {
        rtcActive = true;
    }


    /**
     * With false it does nothing more. With true it scans remote users from the end and renders
     * the first one that is not the current user into agoraContainer; for [self, agent] the agent
     * is shown.
     */
    public void setupRemoteVideo(boolean leaveOthers) {
        if (rtcEngine == null) {
            return;
        }
        String currentRoom = rtcEngine.getCurrentUserId();
        if (!leaveOthers) {
            return;
        }
        List<String> channels = rtcEngine.getRemoteUserList();
        for (int i = channels.size() - 1; i >= 0; i--) {
            String channel = channels.get(i);
            if (!TextUtils.equals(currentRoom, channel)) {
                rtcEngine.setRemoteVideo(channel, agoraContainer, true, false);
                break;
            }
        }
    }

    @Override
    public void onJoinChannelResult(int result, String channel, String uid, int elapsed) {
        appendDebugInfo("onJoinChannelResult result=" + result + ",channel=" + channel + ",userId=" + uid + ",elapsed=" + elapsed);
        // Result 0 means joined: the join time and state 2 are recorded, the local stream is
        // published and the mic is turned on.
        if (result == 0) {
            joinTime = System.currentTimeMillis();
            callState = 2;
            if (rtcEngine == null) {
                return;
            }

            setupRemoteVideo(false);
            rtcEngine.publish(false, true, null);

            mute(false);
        }
    }

    @Override
    public boolean isInRoom() {
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.isJoined();
    }

    @Override
    public void onLeaveChannelResult(int result) {
        // Shows a toast for every leave result, whatever its code.
        ToastUtils.showToastAsync("离房了");

        Logger.d(logTag, "onLeaveChannelResult called, result:" + result);
    }

    @Override
    public void onUserAudioChanged(String userId, boolean isAgent) {
        // Audio from the agent attaches its video; audio from anyone else detaches that user's
        // video.
        if (isAgent) {
            setupRemoteVideo(isAgent);
        } else {
            removeRemoteVideo(userId);
        }
    }

    @Override
    public void setMicEnabled(boolean isCalled) {
        // The mic is toggled only while joined.
        if (rtcEngine != null && rtcEngine.isJoined()) {
            rtcEngine.setMicEnabled(isCalled, null);
        }
    }

    public long joinTime;


    @Override
    public void onRemoteUserStateChanged(String userId, int status) {

    }

    public void removeRemoteVideo(String userId) {

        if (rtcEngine != null) {
            // A null container with false detaches the user's video view.
            rtcEngine.setRemoteVideo(userId, null, false, false);
        }
    }

    @Override
    public void onUserOffline(String userId) {
        appendDebugInfo("on user offline: " + userId);
        removeRemoteVideo(userId);

        // Raises status 99, which finishes the screen in state 3 or posts engine cleanup to the UI
        // thread. The engine is also destroyed below without clearing the field.
        onCallStatusChanged(99, "business", "error_1006");

        if (rtcEngine == null) {
            return;
        }
        rtcEngine.destroy();
    }

    @Override
    public void onUserLeft(String userId) {

    }

    @Override
    public void onRemoteUserOnline(String uid, int elapsed) {
        Logger.i(logTag, "onRemoteUserOnLineNotify uid:" + uid + ", elapsed:" + elapsed);
        appendDebugInfo("on user online: " + uid);
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onDebugInfo(String info) {
        Logger.d(logTag, "onDebugInfo: " + info);
        appendDebugInfo(info);
    }

    public void mute(boolean isMute) {
        if (rtcEngine != null) {
            // The engine takes an enabled flag, so the mute value is inverted.
            rtcEngine.setMicEnabled(!isMute, null);
        }
    }

    @Override
    public void leaveRoom() {
        // Hangs up, destroys and clears the engine; also reached when the network is lost.
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.hangUp(null);
        rtcEngine.destroy();
        rtcEngine = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Watching the network between onStart and onStop keeps registration and unregistration
        // paired.
        this.networkMonitor.register();
    }

    @Override
    public void onStop() {
        this.networkMonitor.unregister();
        super.onStop();
    }

}
