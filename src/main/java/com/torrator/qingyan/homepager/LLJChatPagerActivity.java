/*
 * Hosts one chat fragment in a pager that cannot be swiped, over a background video, and routes
 * the incoming bot request to that fragment. onCreate sets up the window, the player and the
 * fragment list before handleIntent runs. That order matters because navigateToAssistant
 * dereferences chatPagerFragment and, by reposting assistantRunnable every 10 ms, waits until the
 * fragment has a view. botData is shared state: the intent fills it, the assistant lookup rewrites
 * it, and navigateToBotDetail hands it to the fragment as the route payload. EventBus is
 * registered only between onResume and onPause, so history and app events arrive only while the
 * activity is in the foreground.
 */
package com.torrator.qingyan.homepager;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.Metadata;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import adapter.ChatPagerAdapter;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.AppEvent;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.ChatDataUtil;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.view.CustomViewPager;

import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.logging.Logger;

import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import route.RouteConfig;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;

import app.util.ExoPlayerFactory;
import app.util.StringUtils;
import tools.VideoSourceSwitch;

import app.util3.AppConfig;
import app.util3.AppContext;
import util.Handler;
import util.StatReporter;
import app.util3.ToastUtils;
import org.greenrobot.eventbus.Subscribe;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.common.text.CueGroup;

public class LLJChatPagerActivity extends BaseActivity {
    public androidx.media3.ui.PlayerView playerView;
    /**
     * Created in initPlayer, then released and set to null in onDestroy. onPause and onResume call
     * it directly, so it must be non-null whenever those callbacks run.
     */
    public ExoPlayer player;

    public String botKey;
    /**
     * JSON text of the bot request. It is filled from the "bot_data" extra, replaced by the
     * enriched JSON after the assistant lookup, and read by navigateToBotDetail.
     */
    public String botData;

    public String logTag = "LLJChatPagerActivity ";
    public CustomViewPager viewPager;
    public ChatPagerAdapter pagerAdapter;
    public LLJChatPagerFragment chatPagerFragment;
    public List<Fragment> fragments = new ArrayList<>();
    /**
     * Counts consecutive retries of the background video. The error listener increments it only on
     * matching errors, and reaching the ready state resets it to zero.
     */
    public AtomicInteger retryCount =  new AtomicInteger(0);
    public Handler handler = new Handler();

    /**
     * Re-runs navigateToAssistant. It is posted with a 10 ms delay while the fragment view does
     * not exist yet, and removed in onDestroy so it cannot fire after the activity is gone.
     */
    public Runnable assistantRunnable = new Runnable() {
        @Override
        public void run () {
            navigateToAssistant();
        }
    };

    public String extra = "";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "onCreate");
        setContentView(R.layout.activity_chat_pager_llj);
        setupWindow();
//        초기화 player
        playerView = findViewById(R.id.player_view);
        initPlayer();

        // Must run before the adapter is built, since the adapter takes the fragments list, and
        // before handleIntent, which needs chatPagerFragment.
        initFragments();
        viewPager = findViewById(R.id.pager_home);
        pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // With a single fragment, index 0 is the only page, and swiping is turned off.
        viewPager.setSwipeEnabled(false);

        // Runs last, so routing starts only once the fragment exists. The launch intent takes the
        // same path that onNewIntent later uses.
        handleIntent(getIntent());
    }

    /**
     * 跳转到智能体
     */
    public void navigateToAssistant () {
        // Routing cannot proceed until the fragment's view is created. Each call reschedules
        // itself 10 ms later and returns, and the loop ends on the first call that finds a view.
        if (chatPagerFragment.getView() == null) {
            handler.postDelayed(assistantRunnable, 10);
            return;
        }

        // Drops any repost that is still pending, so an overlapping call, for example from
        // onNewIntent, does not route twice.
        handler.removeCallbacks(assistantRunnable);
        JSONObject data;
        try {
            // When botData is null or is not JSON object text, the constructor throws and the
            // outer catch shows the failure toast instead of routing.
            data = new JSONObject(botData != null ? botData : "");
            // Missing keys fall back to empty strings, so an absent assistant_id is still passed
            // to the lookup.
            String assistantId = data.optString("assistant_id", "");
            String navigateFrom = data.optString("navigate_from", "");
            String preInputData = data.optString("preInputData", "");
            // Two specific assistants require a logged-in user. Without one, the direct login flow
            // starts and neither the lookup nor routing happens.
            if ((TextUtils.equals(assistantId, "676411c38945bbc58a905d31") || assistantId.equals("668d03b2e99d661ed3c32516"))
                    && !AppConfig.getInstance().isLoggedIn()) {
                LoginActivity.prepareDirectLogin(this, true);
                return;
            }
            // The lookup is asynchronous. Every outcome ends in navigateToBotDetail: failure, a
            // null assistant, a JSON error, or success on either the native or the non-native
            // path.
            AssistantDataSource.INSTANCE.getAssistant(assistantId, new AMRetrofitCallback() {
                // A plain helper, not a callback override. It is reached only through success
                // below.
                public void onAssistantLoaded(Assistant assistant) {
                    if (assistant == null) {
                        navigateToBotDetail(assistantId);
                    } else {
                        try {
                            // forum_enabled is written and serialised first, so requests that
                            // leave through the non-native branch still carry it.
                            data.put("forum_enabled", assistant.getForum_enabled());
                            botData = data.toString();
                            // 这里是从原生页面过来时才需要重新去获取智能体详情
                            if (!TextUtils.equals(navigateFrom, "native")) {
                                // Non-native requests are routed with their original fields plus
                                // forum_enabled. Only native requests receive the full set of
                                // display fields below.
                                navigateToBotDetail(assistantId);
                                return;
                            }

                            if (TextUtils.equals("65940acff94777010aa6b796", assistantId)) {
                                AppConfig.getInstance().setAssistantDescription(assistant.getDescription());
                            }
                            // This local shadows the botKey field, which keeps the value taken
                            // from the intent.
                            String botKey = "assistant_" + assistantId;
                            data.put("avatar", assistant.getAvatar());
                            data.put("key", botKey);
                            // model_version and botFrom are the same fixed values for every
                            // assistant routed through this path.
                            data.put("model_version", "GLM-4");
                            data.put("title", assistant.getName());
                            data.put("name", assistant.getName());
                            data.put("user_nickname", assistant.getUser_nickname());
                            data.put("botFrom", "index_glms");
                            data.put("assistant_info", assistant.toJSON());
                            data.put("description", assistant.getDescription());
                            data.put("preInputData", preInputData);
                            data.put("forum_enabled", assistant.getForum_enabled());

                            // Serialising again after all the puts is what carries the enriched
                            // fields to the fragment, because navigateToBotDetail reads the
                            // botData field and not this object.
                            botData = data.toString();
                            navigateToBotDetail(assistantId);
                        } catch (JSONException e) {
                            navigateToBotDetail(assistantId);
                        }
                    }
                }

                @Override
                public void success(Object data) {
                    // The callback delivers an untyped result, which is cast to Assistant here.
                    onAssistantLoaded((Assistant) data);
                }

                @Override
                public void failed(int errorCode, String errorMessage) {
                    navigateToBotDetail(assistantId);
                }
            });

        } catch (JSONException e) {
            ToastUtils.show(AppContext.getInstance().getContext(), "进入智能体失败！");
        }
    }

    /**
     * Extras overwrite the fields only when present. For example, after a launch with bot_data A,
     * a new intent carrying only bot_key re-runs navigateToAssistant with A.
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
        Logger.logInfo("devuser2025 ChatPagerActivity initIntent called, botKey:" + botKey + ", botData:" + botData);
        navigateToAssistant();
        //处理外部跳转引导的浮窗状态
        parseAndShowFloatBackBtn(intent);
    }

    /**
     * 모델 player 초기화
     */
    public final void initPlayer() {
        // With the transport buttons hidden and the controller disabled, the video acts as a
        // background that users cannot control.
        playerView.setShowPreviousButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setUseController(false);
        // The listener is empty, so a fullscreen button click changes nothing here.
        playerView.setFullscreenButtonClickListener(new androidx.media3.ui.PlayerView.FullscreenButtonClickListener() {
            @Override
            public void onFullscreenButtonClick(boolean isFullScreen) {
            }
        });
        // exo_settings is a view id from the media3 UI layout, and hiding it removes the settings
        // button.
        playerView.findViewById(androidx.media3.ui.R.id.exo_settings).setVisibility(View.GONE);

        // 미디어 플레이어 초기화
        player = ExoPlayerFactory.INSTANCE.create(this, false);
        playerView.setPlayer(player);

        // Both clips are raw resources addressed by android.resource URIs, unless setPlayerSource
        // switches to its remote clip.
        Uri imageUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.llj_say_hello);
        Uri bgUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.llj_bg);

        // When the greeting is due, both clips are queued as a two-item list, greeting first.
        // Otherwise only the background clip is loaded, with single-item repeat and retry on
        // error.
        if (AppConfig.getInstance().shouldPlayGreeting()) {

            List<MediaItem> mediaItems = new ArrayList<>();
            mediaItems.add(MediaItem.fromUri(imageUri));
            mediaItems.add(MediaItem.fromUri(bgUri));

            player.W(mediaItems);

            // The overrides that only call the interface default add no behaviour. The ones with
            // bodies handle the media-item transition, the playback state and errors.
            player.D(new Player.Listener() {

                @Override
                public void X(Player player, Player.Events events) {
                    Player.Listener.super.X(player, events);
                }

                @Override
                public void B(boolean isPlaying) {
                    Player.Listener.super.B(isPlaying);
                }

                @Override
                public void I(boolean isLoading) {
                    Player.Listener.super.I(isLoading);
                }

                @Override
                public void S(int volume, boolean muted) {
                    Player.Listener.super.S(volume, muted);
                }

                @Override
                public void A(int repeatMode) {
                    Player.Listener.super.A(repeatMode);
                }

                @Override
                public void o0(boolean shuffleModeEnabled) {
                    Player.Listener.super.o0(shuffleModeEnabled);
                }

                @Override
                public void i0(boolean playWhenReady, int playbackState) {
                    Player.Listener.super.i0(playWhenReady, playbackState);
                }

                @Override
                public void F(@Nullable MediaItem mediaItem, int reason) {
                    // H()가 1이면 현재 항목을 반복 재생, 아니면 반복하지 않음
                    if (player.H() == 1) {
                        player.setRepeatMode(1); // 한 항목 반복
                    } else {
                        player.setRepeatMode(0); // 반복 안 함
                    }
                }

                @Override
                public void L(int playbackState) {
                    // 3: 재생 준비 완료
                    if (playbackState == 3 && player.g()) {
                        AppConfig.getInstance().markGreetingPlayed();
                    }
                }

                @Override
                public void h0(PlaybackException error) {
                    // In the greeting branch, errors are only logged and never retried.
                    Logger.error(logTag, "播放失败:" + error.getMessage(), error);
                }
            });
        } else {
            // 1 is Player.REPEAT_MODE_ONE, so the single background clip loops.
            player.setRepeatMode(1);
            setPlayerSource(bgUri);

            // Only the playback-state and error overrides here do more than forward to the
            // interface default.
            player.D(new Player.Listener() {
                @Override
                public void j0(int width, int height) {
                    Player.Listener.super.j0(width, height);
                }

                @Override
                public void I(boolean isLoading) {
                    Player.Listener.super.I(isLoading);
                }

                @Override
                public void o0(boolean shuffleModeEnabled) {
                    Player.Listener.super.o0(shuffleModeEnabled);
                }

                @Override
                public void Q(boolean shuffleModeEnabled) {
                    Player.Listener.super.Q(shuffleModeEnabled);
                }

                @Override
                public void d(boolean skipSilenceEnabled) {
                    Player.Listener.super.d(skipSilenceEnabled);
                }

                @Override
                public void s(List cues) {
                    Player.Listener.super.s(cues);
                }

                @Override
                public void u(CueGroup cueGroup) {
                    Player.Listener.super.u(cueGroup);
                }

                @Override
                public void r(Metadata metadata) {
                    Player.Listener.super.r(metadata);
                }

                @Override
                public void S(int volume, boolean muted) {
                    Player.Listener.super.S(volume, muted);
                }

                @Override
                public void L(int playbackState) {
                    Logger.debug(logTag, "onPlaybackStateChanged current state is:" + playbackState);
                    if (playbackState == 3) { // 비디오 미디어 소스의 재생이 성공하면 재시도 횟수를 0으로 재설정
                        retryCount.set(0);
                    }
                }

                @Override
                public void A(int repeatMode) {
                    Player.Listener.super.A(repeatMode);
                }

                @Override
                public void b(PlaybackParameters playbackParameters) {
                    Player.Listener.super.b(playbackParameters);
                }

                @Override
                public void l0(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
                    Player.Listener.super.l0(oldPosition, newPosition, reason);
                }

                @Override
                public void U(boolean playWhenReady, int reason) {
                    Player.Listener.super.U(playWhenReady, reason);
                }

                @Override
                public void c0(@NonNull PlaybackException error) {
                    Player.Listener.super.c0(error);
                }


                @Override
                public void G(@NonNull Player.Commands availableCommands) {
                    Player.Listener.super.G(availableCommands);
                }

                @Override
                public void F(@Nullable MediaItem mediaItem, int reason) {
                    Player.Listener.super.F(mediaItem, reason);
                }

                @Override
                public void m0(@NonNull MediaMetadata mediaMetadata) {
                    Player.Listener.super.m0(mediaMetadata);
                }

                @Override
                public void B(boolean isPlaying) {
                    Player.Listener.super.B(isPlaying);
                }

                // A retry needs error code 4003 or a codec exception as the cause. getAndIncrement
                // compares the old count: counts 0, 1 and 2 retry, and the fourth matching error
                // sees 3 and only logs. A ready state in between resets the count and allows three
                // more retries.
                @Override
                public void h0(PlaybackException error) {
                    // 오류 정보 캡처
                    Logger.error(logTag, "播放失败:" + error.getMessage() + " 当前状态:"
                            + player.getPlaybackState(), error);

                    // 자동 재시도 조건 확인: 오류 코드 4003, 미디어 코덱 이상 또는 MediaCodecDecoderException 예외
                    if (error.errorCode != 4003
                        && !(error.getCause() instanceof MediaCodec.CodecException)
                        && !(error.getCause() instanceof androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException)) {
                        Logger.error(logTag, "播放失败，但未命中重试条件", error);
                    } else if (retryCount.getAndIncrement() < 3) {
                        // 자동 재시도 로직 실행
                        Logger.error(logTag, "播放失败，重试中", error);
                        // The player is stopped before the background source is set again and
                        // prepared anew, so playback restarts from a fresh source.
                        player.stop();
                        setPlayerSource(bgUri);
                        player.prepare();
                        player.w(true);
                    } else {
                        Logger.error(logTag, "已达到最大重试次数，停止重试", error);
                    }
                }

                @Override
                public void C(int timelineChangeReason) {
                    Player.Listener.super.C(timelineChangeReason);
                }

                @Override
                public void f0() {
                    Player.Listener.super.f0();
                }

                @Override
                public void i0(boolean playWhenReady, int playbackState) {
                    Player.Listener.super.i0(playWhenReady, playbackState);
                }

                @Override
                public void n0(final MediaMetadata mediaMetadata) {
                    Player.Listener.super.n0(mediaMetadata);
                }

                @Override
                public void E(Timeline timeline, int reason) {
                    Player.Listener.super.E(timeline, reason);
                }

                @Override
                public void V(@NonNull VideoSize videoSize) {
                    Player.Listener.super.V(videoSize);
                }

                @Override
                public void Z(DeviceInfo deviceInfo) {
                    Player.Listener.super.Z(deviceInfo);
                }

                @Override
                public void q(AudioAttributes audio) {
                    Player.Listener.super.q(audio);
                }
            });
        }
        // Runs once for whichever branch set the items, so every source must be set before this
        // line.
        player.prepare();    }

    /**
     * After a recreation, the FragmentManager may already hold an LLJChatPagerFragment. Reusing it
     * avoids a second instance beside the restored one, and clear keeps the list at one entry.
     */
    public final void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        fragments.clear();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof LLJChatPagerFragment) {
                chatPagerFragment = (LLJChatPagerFragment) fragment;
            }
        }
        // A new instance is created only when no fragment was restored.
        if (chatPagerFragment == null) {
            chatPagerFragment = LLJChatPagerFragment.newInstance();
        }
        fragments.add(chatPagerFragment);
    }

    public final void navigateToBotDetail(String assistantId) {
        // Routing is skipped with just a warning when there is nothing to send or no fragment to
        // receive it.
        if (StringUtils.isEmptyOrNull(botData) || chatPagerFragment == null) {
            Logger.warn(logTag, " failed to navigateToAgentDetailPage, botData is empty or mChatPagerFragment is null.");
            return;
        }

        try {
            // Parsing acts as a check: malformed botData is logged and no route is issued.
            JSONObject data = new JSONObject(botData);

            // The route carries the fixed target "bot_details_llj" and a source tag for the
            // index-page entry click, with the whole botData string as payload.
            RouteConfig configData = new RouteConfig("bot_details_llj",
                    "router_from_index_page_to_detail_to_bot_entry_click", botData);
            chatPagerFragment.navigateToQuadeRio(configData);
        } catch (JSONException e) {
            Logger.error(logTag, " failed to navigateToAgentDetailPage,", e);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        super.onDestroy();
        releasePlayer();
        // Removing the callback stops a pending assistantRunnable from touching the fragment after
        // destruction.
        if (handler != null) {
            handler.removeCallbacks(assistantRunnable);
        }
        // In share mode, the activity detaches itself from its ChatDataUtil.
        if (AppConfig.getInstance().isShareMode() && ChatDataUtil.from(this) != null) {
            ChatDataUtil.from(this).detach(this);
        }
    }

    /**
     * Runs on the main thread while registered. Only "history_record_to_bot_details" is acted on,
     * and the route payload is the event's config data rather than botData, with its own source
     * tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent historyEvent) {
        String type = historyEvent.getType();
        if (TextUtils.isEmpty(type)) {
            return;
        }
        if (TextUtils.equals(type, "history_record_to_bot_details")) {
            String configData = historyEvent.getConfigData();
            Logger.logInfo(logTag + " recivce bot request , from history, configData:" + configData);

            try {
                // An invalid payload is logged, and no route is issued.
                JSONObject data = new JSONObject(configData);
                RouteConfig config = new RouteConfig("bot_details_llj", "router_from_index_page_global_history_to_bot_details", configData);
                chatPagerFragment.navigateToQuadeRio(config);
            } catch (JSONException e) {
                Logger.logError(logTag + " failed to handle header bot entry. e:" + e);
            }
        }
    }

    /**
     * An AppEvent of type goto_community_pager closes this activity. Other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(AppEvent event) {
        String type = event.getType();
        if (TextUtils.isEmpty(type)) {
            return;
        }
        if (type.equals("goto_community_pager")) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent runs the whole routing path again, including the wait for the fragment
        // view.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        Logger.debug(logTag, "onPause");
        // This pairs with register in onResume. EventBus throws when the same subscriber registers
        // twice, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this);
        player.w(false);
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.debug(logTag, "onRestoreInstanceState");
        // After reporting, ProcessPhoenix restarts the whole app process instead of continuing
        // from the restored state.
        StatReporter.getInstance().report("homepage", "chatpager_restart");
        ProcessPhoenix.triggerRebirth(getApplicationContext());
    }

    @Override
    public void onResume() {
        Logger.debug(logTag, "onResume");
        EventBus.getDefault().register(this);
        super.onResume();
        player.w(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // shouldInterceptBack is checked first. In share mode with sharing active, back posts
        // "cancle_share" and the activity stays open.
        if (shouldInterceptBack()) {
            return;
        }
        if (AppConfig.getInstance().isShareMode() && ChatDataUtil.from(this) != null && ChatDataUtil.from(this).shareMode) {
            EventBus.getDefault().post(new AppEvent("cancle_share"));
        } else {
            super.onBackPressed();
        }
    }

    public final void setupWindow() {
//        全面屏设置
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets setStatusBarColor take effect. The
        // translucent-status flag ends up cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Content is laid out behind the status bar, and the status bar gets dark icons. The
        // navigation bar is hidden, and the sticky immersive flag makes a swipe show it only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);
        }

    /**
     * Runs once, from onDestroy. A second call would dereference the nulled player.
     */
    public final void releasePlayer() {
        Logger.warn(logTag, "release player");
        player.release();
        player = null;
    }

    public final void setPlayerSource(Uri uri) {
        // When the switch is on, a fixed remote clip is used and the uri argument is ignored.
        // Otherwise the given uri is wrapped in a ProgressiveMediaSource whose DefaultDataSource
        // can read android.resource URIs.
        if (VideoSourceSwitch.useRemoteVideo()) {
            MediaItem mediaItem = MediaItem.fromUri("https://sfile.example/videoserver/video/26/261a734c.mp4");
            player.l(mediaItem);
        } else {
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(this))
                    .d(MediaItem.fromUri(uri));

            player.z(mediaSource);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Masking with UI_MODE_NIGHT_MASK keeps only the night bits, so "is dark" logs true
        // exactly when they equal UI_MODE_NIGHT_YES. The change is only logged and then passed to
        // super.
        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        Logger.logInfo(logTag + "onConfigurationChanged: " + newConfig.uiMode + ", is dark: " +  (currentNightMode == Configuration.UI_MODE_NIGHT_YES)+ ", " + hasWindowFocus());
        super.onConfigurationChanged(newConfig);
    }
}
