/*
 * Runs the home screen: the HomePagerFragment sits in a card beside a sliding history pane, and
 * incoming intents, deep-link data and EventBus events are routed either into that fragment or to
 * other screens. onCreate calls initView, which sets up the window and pane, posts the fragment
 * attach, starts the privacy, update and guide checks, and routes the launching intent through
 * handleIntent. onResume registers for EventBus events, consumes the static pending flags, and
 * handles JMLink and MobLink data; onPause unregisters. Link parameters go through
 * handleJMLinkParams to a full-screen web page or to an agent share. Agent shares and push data go
 * through openAssistantForPush and openAssistant, which pick the target screen and may require a
 * login first.
 */
package com.torrator.qingyan.homepager;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import app.agent.share.AgentShareCallback;
import app.agent.share.AgentShareLoader;
import app.agent.AgentLaunchState;
import app.util.ChannelUtils;
import app.util.FoldDeviceUtils;
import app.util.JMLinkTracker;
import app.util.PrivacyUpdateChecker;
import app.util.ScreenUtils;
import app.util3.ActivityStateHelper;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.AppVersionUtils;
import app.util3.Analytics;
import app.util3.BackUrlUtil;
import app.util3.DebugUtils;
import app.util3.DrawerHelper;
import app.util3.IntentTrustGuard;
import app.util3.JsonUtils;
import app.util3.MainThreadHandler;
import app.util3.NotificationHelper;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.UrlGuard;
import app.util3.WebUrls;
import app.util3.WindowUtils;

import app.voice.VoiceEvent;

import cn.jiguang.jmlinksdk.api.JMLinkAPI;
import cn.jiguang.jmlinksdk.api.JMLinkResponseObj;

import com.google.gson.Gson;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.EnvirSettingActivity;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.JPushData;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.bean.history.PartnerCompleteResultData;
import com.torrator.qingyan.community.AgentCommunityActivity;
import com.torrator.qingyan.community.AiuCardInfo;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.flutter.HomeFlutterFragment;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.NoSwipeSlidingPaneLayout;
import com.torrator.qingyan.home.ChatModeViews;
import com.torrator.qingyan.llj.LLJChatPagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.AMServerKt;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.setting.PrivacyUpdateDialog;
import com.torrator.qingyan.update.UpdateEvent;
import com.torrator.qingyan.update.UpdateUtils;

import app.ui.popup.ChatPopupHelper;
import app.ui.popup.ClawAgentRewardDialog;
import app.ui.popup.NewUserGuide;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import push.PushNavigator;

import app.logging.Logger;

import auth.LoginCallback;
import auth.LoginManager;

import pub.devrel.easypermissions.EasyPermissions;

import tracking.SlideAnalytics;

import app.moblink.MobLinkData;
import app.moblink.MobLinkManager;

import event.AiTypeEvent;
import event.WxMiniFileEvent;

public class HomePagerActivity extends BaseActivity implements View.OnClickListener {

    private String logTag = HomePagerActivity.class.getSimpleName();

    /**
     * Holds the main content as its first child and the history page as the pane. It is null until
     * initView runs, so code outside initView checks it before use.
     */
    NoSwipeSlidingPaneLayout slidingPaneLayout;
    private HomePagerFragment homePagerFragment;
    /**
     * Static, so every instance shares it. onPanelOpened sets it and returns early while it is
     * already true; onPanelClosed clears it.
     */
    public static boolean historyPanelOpened;
    /**
     * Set from anywhere in the process through the static setters and consumed in onResume.
     * onResume clears the flag before acting, so each request runs once.
     */
    private static boolean pendingClosePanel;
    private static boolean pendingResetHome;
    private List fileList = new ArrayList<>();
    private boolean voiceInputOpen = false;
    private boolean panelSlideFlag;

    /**
     * Holds the last offset seen by onPanelSlide, from 0 (closed) to 1 (open). Comparing a new
     * offset with it tells whether the pane is moving toward open or toward closed.
     */
    private float slideOffset = 0.0F;
    private NewUserGuide guideHelper;

    /**
     * Counts new conversations reported by the history page. A delete raises the count from 0 to 1
     * and leaves any larger value unchanged.
     */
    private int newSessionCount = 0;

    private boolean reopenHistory = false;

    /**
     * Cleared by both attachHomeFragment and hideHomeFragment. The file handlers read it to decide
     * whether to call hideHomeFragment first. The mini-program file handler reads it to decide
     * whether to forward files at all.
     */
    public boolean isOpenChatHome = false;

    private CardView homeCardView;

    /**
     * Set to true on every pane opening. A close_history_page event with the reopen subtitle can
     * set it to the event's selected state instead.
     */
    private boolean historyEnabled = true;


    public boolean newSessionAdded = false;

    /**
     * Mirrors the last current_share_status event: it is true only when the subtitle is exactly
     * "1".
     */
    private boolean shareEnabled;

    /**
     * Registered in initView and unregistered in onDestroy under the same channel check, so both
     * sides agree on whether it is registered.
     */
    private AMBroadcastReceiver receiver = new AMBroadcastReceiver();

    private SensorManager sensorManager;
    private SensorEventListener shakeListener;
    /**
     * Reset in onResume, so each visit to this screen allows one shake to open the settings
     * screen.
     */
    private boolean shakeHandled;


    private String avatarUrl;

    /**
     * Reset when the pane opens or closes. The first slide movement after a reset sets it, so the
     * work done for the opening direction in onPanelSlide runs at most once per cycle.
     */
    private boolean navBarTinted;


    /**
     * Kept so onRequestPermissionsResult can close the explanation shown with the notification
     * permission request.
     */
    private PermissionsDescriptionDialogFragment permissionInfoDialog;


    /**
     * Runs from a 300 ms post in handleIntent, so it first checks whether the activity is
     * finishing or destroyed. The list reaches the fragment as a set_system_file_uri event. If the
     * fragment is still null at that point, the files are dropped.
     */
    private void dispatchSystemFileUri(ArrayList fileList) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (isOpenChatHome) {
            hideHomeFragment();
        }

        if (homePagerFragment != null) {
            homePagerFragment.handleInputEvent(new ListItemModel("set_system_file_uri", fileList));
        }

    }

    /**
     * Delegates to attachHomeFragment, which creates or reuses the fragment and commits the change
     * at once.
     */
    private void showHomeFragment() {
        attachHomeFragment();
    }


    /**
     * Returns true, so the card's touch listener reports every touch as handled and the card's own
     * touch handling never receives it.
     */
    private static boolean onCardTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Falls back to a fixed unavailable-agent message when the text is null or empty. The toast
     * uses the application context, so delayed runnables can call it without holding an activity.
     */
    public static void showToast(String show_msg) {
        String msg = show_msg;
        if (TextUtils.isEmpty(msg)) {
            msg = "该智能体不可用";
        }
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), msg);
    }

    /**
     * Same fallback as showToast, but the text comes from the assistant's show_msg field.
     */
    public static void showAssistantToast(Assistant assistant) {
        String msg = assistant.getShow_msg();
        if (TextUtils.isEmpty(assistant.getShow_msg())) {
            msg = "该智能体不可用";
        }
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), msg);
    }

    /**
     * A null response gives null params, which handleJMLinkParams turns into a report with only
     * the ct entry. Otherwise the parameter map and its JSON form are both passed on.
     */
    private void handleJMLinkResponse(JMLinkResponseObj response) {
        Logger.debug(logTag,"--- JMLinkApi -HomePageActivity- response: " + JsonUtils.toJson(response));
        Map<String, String> params = null;
        if (response!=null){
            params = response.paramMap;
        }

      handleJMLinkParams(params, params != null ? JsonUtils.toJson(params) : null);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Returns early when remote config turns the guide off. Otherwise it builds a new guide bound
     * to this activity, replacing any earlier guideHelper.
     */
    private void showNewUserGuide() {
        if (!AppConfig.getInstance().isNewUserGuideEnabled()) {
            return;
        }
        guideHelper = new NewUserGuide(this);
        guideHelper.show();
    }

    /**
     * Only raises the flag. The pane is closed on the next onResume, and only if it is open at
     * that moment.
     */
    public static void setPanelSlideFlagAndClose() {
        pendingClosePanel = true;
    }

    /**
     * The reset happens on the next onResume: the home fragment is shown, tab 0 is selected, and
     * the home Flutter view is asked for a new conversation.
     */
    public static void setRefreshHomeRequested() {
        pendingResetHome = true;
    }


    /**
     * Forwards to the custom pane layout. Does nothing before initView has assigned
     * slidingPaneLayout.
     */
    public void setFlutterDragTakeover(boolean isTakeover) {
        if (slidingPaneLayout != null) {
            slidingPaneLayout.setFlutterDragTakeover(isTakeover);
        }
    }

    /**
     * 注册摇一摇监听器
     */
    public void registerShakeListener() {

        // The listener is created once and kept, so repeated pane openings register the same
        // object. onPanelClosed unregisters it. SENSOR_DELAY_UI limits how often readings are
        // delivered.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (shakeListener == null) {
            shakeListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only accelerometer events are measured. The magnitude is the length of the
                    // x, y, z vector, so it does not depend on how the phone is held.
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        double magnitude = Math.sqrt(x * x + y * y + z * z);
                        // At rest the accelerometer reads about 9.8 m/s² from gravity. A magnitude
                        // above 18 needs roughly twice that, so only a sharp shake opens the
                        // environment settings. Only the first reading above the threshold starts
                        // the activity until this screen resumes again.
                        if (magnitude > 18 && !shakeHandled) {
                            shakeHandled = true;
                            Intent env_setting = new Intent(HomePagerActivity.this, EnvirSettingActivity.class);
                            startActivity(env_setting);
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
        }

        sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * On the one channel compared by name here, a logged-out user is sent to the login page and no
     * guide runs. On every other path the guide dialog is tried first. If the dialog is not shown,
     * guide completion is reported at once instead of from the dialog's close callback.
     */
    private void checkGuideOrUpdate() {

        if (TextUtils.equals("huawei", ChannelUtils.getChannel(this))) {

            if (!AppConfig.getInstance().isLoggedIn()) {
                //若未登录，则跳转到登录页
                LoginActivity.gotoLoginActivity(this);

            } else {
                if (!tryShowGuideDialog()) {
                    reportClawAgentGuide();
                }
            }

        } else {
            if (!tryShowGuideDialog()) {
                reportClawAgentGuide();
            }
        }
    }

    /**
     * Every condition must pass, in this order: non-empty JSON, enable equal to "1", a positive
     * update_time that is already in the past, an update_time not shown before, and an app version
     * at least the optional required version. Returns true only when the dialog is actually shown.
     * Parse errors are logged and return false.
     */
    private boolean tryShowGuideDialog() {
        try {
            String json = AppConfig.getInstance().getGuideDialogConfig();
            Logger.debug("HomePagerActivity", "showGuideDialog json: " + json);

            if (TextUtils.isEmpty(json)) {
                Logger.debug("HomePagerActivity", "showGuideDialog: json is empty, return");
                return false;
            }

            JSONObject obj = new JSONObject(json);
            String enable = obj.optString("enable", "0");
            Logger.debug("HomePagerActivity", "showGuideDialog enable: " + enable);
            if (!"1".equals(enable)) {
                Logger.debug("HomePagerActivity", "showGuideDialog: enable is not 1, return");
                return false;
            }

            long updateTime = obj.optLong("update_time", 0);
            Logger.debug("HomePagerActivity", "showGuideDialog updateTime: " + updateTime);
            if (updateTime <= 0) {
                Logger.debug("HomePagerActivity", "showGuideDialog: updateTime <= 0, return");
                return false;
            }

            long now = System.currentTimeMillis();
            Logger.debug("HomePagerActivity", "showGuideDialog now: " + now + ", now(seconds): " + (now / 1000) + ", updateTime: " + updateTime);
            // 支持秒级(10 位)与毫秒级(13 位)，按 now 是否大于 updateTime 判断是否生效
            long updateTimeMs = (updateTime < 10000000000L) ? updateTime * 1000 : updateTime;
            // Example: a 10-digit seconds value is below 10000000000 and is multiplied by 1000
            // before comparing. A 13-digit value is already in milliseconds and is compared as is.
            if (now <= updateTimeMs) {
                Logger.debug("HomePagerActivity", "showGuideDialog: now <= updateTimeMs, return");
                return false;
            }

            long shownTime = AppConfig.getInstance().getGuideDialogShownTime();
            Logger.debug("HomePagerActivity", "showGuideDialog shownTime: " + shownTime + ", updateTime: " + updateTime);
            // The stored value is the raw update_time, so this comparison uses the units it was
            // saved in. Publishing a new update_time makes the dialog eligible again.
            if (shownTime == updateTime) {
                Logger.debug("HomePagerActivity", "showGuideDialog: shownTime == updateTime, already shown, return");
                return false;
            }

            String requiredVersion = obj.optString("version", "");
            Logger.debug("HomePagerActivity", "showGuideDialog requiredVersion: " + requiredVersion);
            if (!TextUtils.isEmpty(requiredVersion)) {
                String currentVersion = AppVersionUtils.getVersionName(this);
                int compareResult = compareVersion(currentVersion, requiredVersion);
                Logger.debug("HomePagerActivity", "showGuideDialog currentVersion: " + currentVersion + ", requiredVersion: " + requiredVersion + ", compareResult: " + compareResult);
                // Example: current 2.3.1 against required 2.4 compares 3 with 4 at the second part
                // and returns -1, so the dialog is skipped. An empty current version compares as
                // 0, so the dialog is not skipped.
                if (compareResult < 0) {
                    Logger.debug("HomePagerActivity", "showGuideDialog: currentVersion < requiredVersion, return");
                    return false;
                }
            }
            // From here the shown time is saved before the dialog is displayed. The dialog
            // therefore counts as shown even if it is dismissed at once or the process ends.
            Logger.debug("HomePagerActivity", "showGuideDialog: Conditions met, showing first guide");
            // 使用原始 updateTime 保存
            AppConfig.getInstance().setGuideDialogShownTime(updateTime);
            // When the dialog is shown, the guide report runs only from the close callback passed
            // as the last argument.
            ChatPopupHelper.showFirstGuideDialog(this,
                obj.optString("title", ""),
                obj.optString("sub_title", ""),
                obj.optString("button_text", "我知道了"),
                obj.optString("image", ""),
                () -> reportClawAgentGuide()
            );
            return true;

        } catch (
            Exception e) {
            Logger.error("HomePagerActivity", "showGuideDialog error", e);
        }
        return false;
    }

    /**
     * Clears isOpenChatHome and commits a show of homePagerFragment. It then tells the fragment
     * the home is visible and calls onTabDeselected. The status bar is made transparent only at
     * API 29 and below. commitAllowingStateLoss lets this run even after the activity has saved
     * its state.
     */
    protected void hideHomeFragment() {
        isOpenChatHome = false;
        if (homePagerFragment == null) {
            return;
        }

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        ft.show(homePagerFragment);
        ft.commitAllowingStateLoss();
        homePagerFragment.onHomeShown();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            WindowUtils.setStatusBarColor(this, R.color.transparent);
        }
        if (homePagerFragment != null) {
            homePagerFragment.onTabDeselected();
        }
    }

    /**
     * Posts showNewUserGuide to the main looper 2 seconds later. The finishing check applies only
     * when the post is scheduled.
     */
    private void scheduleGuideDialog() {

        if (isFinishing() || isDestroyed()) return;

        new Handler(Looper.getMainLooper())
            .postDelayed(() -> showNewUserGuide(), 2000);
    }

    /**
     * Any parsing exception, null result or empty avatar leaves avatarUrl empty. Gson errors are
     * caught and logged rather than thrown to the EventBus caller.
     */
    public void updateAvatar(String aiuCardInfoJson) {

        if (TextUtils.isEmpty(aiuCardInfoJson)) {
            avatarUrl = "";
        }

        try {
            Gson gsonaiucard = new Gson();
            AiuCardInfo data = gsonaiucard.fromJson(aiuCardInfoJson, AiuCardInfo.class);
            if (data != null && !TextUtils.isEmpty(data.avatar)) {
                avatarUrl = data.avatar;
            } else {
                avatarUrl = "";
            }
        } catch (Exception e) {
            avatarUrl = "";
            Logger.info(logTag + " failed to updateAvatar, e:" + e.getMessage());
        }
    }

    /**
     * Clearing the reference after dismissing makes a second call do nothing.
     */
    private void dismissPermissionInfoDialog() {
        if (permissionInfoDialog != null) {
            permissionInfoDialog.dismiss();
            permissionInfoDialog = null;
        }
    }

    /**
     * Must run after super.onCreate because it sets the content view. The pane listener is
     * installed before handleIntent can close the pane. The home fragment is attached by a
     * runnable posted 20 ms later, so handlers that reach homePagerFragment right away can still
     * find it null.
     */
    private void initView() {
        setContentView(R.layout.activity_home_pager);
        Window window = getWindow();
        // The flags depend on the API level; see getSystemUiFlags.
        window.getDecorView().setSystemUiVisibility(getSystemUiFlags(window));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(true);
        }
        // 三星手机
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Grey on devices whose manufacturer string matches this case-insensitive check, white
            // elsewhere. onPanelClosed restores the same pair after a slide has made the bar
            // transparent.
            window.setNavigationBarColor(Color.LTGRAY);
        } else {
            window.setNavigationBarColor(Color.WHITE);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stores the screen density in AppConfig, where other code reads it.
        AppConfig.getInstance().setDensity(dm.density);

        // Light status-bar icons are requested only when the app is not in dark mode.
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(AppContext.getInstance().getContext()));

        slidingPaneLayout = findViewById(R.id.spl_hp);
        // The first child is the main content. onPanelSlide moves it horizontally in step with the
        // pane.
        View contentView = slidingPaneLayout.getChildAt(0);
        // 0x7F000000 is black with alpha 0x7F out of 0xFF, roughly half transparent.
        slidingPaneLayout.setSliderFadeColor(0x7F000000);
        slidingPaneLayout.setCanOpenPane(false);
        // 检查隐私政策更新
        checkPrivacyUpdate();
        // The home assistant is fetched on every creation, and the success callback caches it in
        // AppConfig.
        fetchHomeAssistant();
        // A Handler built without a looper uses the current thread's looper, which is the main
        // thread here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showHomeFragment();
            }
        }, 20);

        View history = findViewById(R.id.fg_history_page_fragment_hp);
        ViewGroup.LayoutParams layoutParams = history.getLayoutParams();

        // Example: on a large screen at density 2 the pane width is 350 × 2 = 700 px, capped at
        // the screen width. On a 1080 px phone at density 3 it is 1080 − 44 × 3 = 948 px.
        if (ScreenUtils.isLargeScreen(this)) {
            layoutParams.width = ScreenUtils.dp2px(this, 350);
            if (layoutParams.width > ScreenUtils.getScreenWidth(this)) {
                layoutParams.width = ScreenUtils.getScreenWidth(this);
            }
            history.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = ScreenUtils.getScreenWidth(this) - ScreenUtils.dp2px(this, 44);
            history.setLayoutParams(layoutParams);
        }
        homeCardView = findViewById(R.id.card_view);

        homeCardView.setOnTouchListener((v, event) -> onCardTouch(v, event));
        slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {

            private static void postHistoryData() {
                EventBus.getDefault().post(new HistoryEvent("history_data"));
            }

            @Override
            public void onPanelOpened(View panel) {
                // Guards against repeated onPanelOpened callbacks for the same opening, so the
                // page view, the shake registration and the history events happen once per
                // opening.
                if (historyPanelOpened) {
                    return;
                }
                historyPanelOpened = true;
                Analytics.getInstance().sendPageView("cebianlan", "sdbar");

                historyEnabled = true;

                navBarTinted = false;

                // The rounded corner is applied while the pane is open and set back to 0 in
                // onPanelClosed.
                homeCardView.setRadius(getResources().getDimension(R.dimen.home_corner_radius));
                // The shake shortcut to the environment settings screen is armed only in debug
                // builds, and only while the pane is open.
                if (DebugUtils.isDebug()) {
                    registerShakeListener();
                }
                // history_page_show is posted at once. history_data follows on a later pass of the
                // view's message queue through slidingPaneLayout.post.
                EventBus.getDefault().post(new HistoryEvent("history_page_show"));
                if (historyEnabled) {
                    panelSlideFlag = true;

                    slidingPaneLayout.post(() -> postHistoryData());
                }

            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                SlideAnalytics.INSTANCE.onSlide();
                // Example: with a 900 px wide content view, offset 0 places it at −900, offset 0.5
                // at −450, and offset 1 at 0.
                contentView.setX(-contentView.getWidth() * (1 - slideOffset));
                // panelSlideFlag is cleared once the pane reaches fully open while moving toward
                // open.
                if (slideOffset == 1f && slideOffset - HomePagerActivity.this.slideOffset > 0) {
                    panelSlideFlag = false;
                }


                // Only the first movement after a reset counts. A closing movement just marks the
                // flag; an opening movement also prepares the drawer and hides the keyboard.
                if (slideOffset - HomePagerActivity.this.slideOffset < 0 && !navBarTinted) {
                    navBarTinted = true;
                } else if (slideOffset - HomePagerActivity.this.slideOffset > 0 && !navBarTinted) {
                    navBarTinted = true;
                    DrawerHelper.prepareOpen(AppContext.getInstance().getContext());
                    WindowUtils.hideKeyboard(HomePagerActivity.this, HomePagerActivity.this);
                }
                HomePagerActivity.this.slideOffset = slideOffset;
                // Because of the 0f factor, scale = 1 − offset × 0 × 0.1 = 1 at every offset, so
                // the card keeps its full size while sliding.
                float scale = 1f - slideOffset * 0f * 0.1f;
                homeCardView.setScaleX(scale);
                homeCardView.setScaleY(scale);
                homeCardView.setRadius(HomePagerActivity.this.getResources().getDimension(R.dimen.home_corner_radius));
                // During a slide the navigation bar is transparent with contrast enforcement off.
                // onPanelClosed restores the solid colour and contrast.
                window.setNavigationBarColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.setNavigationBarContrastEnforced(false);
                }
            }

            @Override
            public void onPanelClosed(View panel) {
                // Cleared first so the next onPanelOpened is not skipped by its guard.
                historyPanelOpened = false;
                super.onPanelClosed(panel);

                navBarTinted = false;
                homeCardView.setScaleX(1f);
                homeCardView.setScaleY(1f);
                homeCardView.setRadius(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.setNavigationBarContrastEnforced(true);
                }
                // 三星手机
                if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                    window.setNavigationBarColor(Color.LTGRAY);
                } else {
                    window.setNavigationBarColor(Color.WHITE);
                }

                // sensorManager stays null unless the debug shake listener was registered during
                // an opening.
                if (sensorManager != null) {
                    sensorManager.unregisterListener(shakeListener);
                }
                //关闭历史页时刷新首页
                if (homePagerFragment != null) {
                    homePagerFragment.onHomeShown();
                }
                // Posted after the home fragment has been told it is shown, so listeners learn
                // about the close after that refresh.
                EventBus.getDefault().post(new HistoryEvent("history_page_finsh"));
            }


        });
        // Asks at most once, tracked in shared preferences; see requestNotificationPermission.
        requestNotificationPermission();

        // The voice-input broadcast receiver is used only on the channel isBydChannel reports.
        // onDestroy applies the same check before unregistering.
        if (ChannelUtils.isBydChannel(AppContext.getInstance().getContext())) {
            IntentFilter intentFilter = new IntentFilter(AMBroadcastReceiver.VOICE_INPUT_ACTION);
            registerReceiver(receiver, intentFilter);
        }
        scheduleGuideDialog();
        // The launching intent is routed only after the views and pane listener exist. Later
        // intents arrive through onNewIntent.
        handleIntent(getIntent());
        // The privacy and guide checks both start here. The update check runs only after the
        // privacy check has resolved.
        checkGuideOrUpdate();

    }


    /**
     * Login is required only when mNeedLogin is exactly "1" and the user is logged out. In that
     * case the page opens only from onLoginSuccess; closing or failing the login opens nothing.
     */
    protected void goFullScreenH5(String change, String newH5Data, String mNeedLogin) {
        if (TextUtils.equals(mNeedLogin, "1") && !AppConfig.getInstance().isLoggedIn()) {
            LoginManager.getInstance().login(this, new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    Logger.debug("-----> HomePageActivity JMLinkAPI checkLoginStatus login success");
                    openFullScreenWebView(newH5Data, change);
                    // The login-status context LoginManager kept for this login is cleared after
                    // the page has been started.
                    LoginManager.getInstance().clearLoginStatusContext();
                }

                @Override
                public void onLoginActivityClose() {
                }

                @Override
                public void onLoginFail() {
                }
            });
        } else {
            openFullScreenWebView(newH5Data, change);
        }
    }

    /**
     * checkUpdate runs on either outcome: directly when no dialog is needed, or after the user
     * accepts the dialog. needShowRed is ignored here.
     */
    private void checkPrivacyUpdate() {
        PrivacyUpdateChecker checker = new PrivacyUpdateChecker();
        checker.checkUpdate(this, true, new PrivacyUpdateChecker.PrivacyUpdateCallback() {
            @Override
            public void needShowDialog(String msg) {
                PrivacyUpdateDialog dialog = PrivacyUpdateDialog.newInstance(msg);
                dialog.setCallback(() -> markPrivacyAccepted());
                dialog.show(getSupportFragmentManager(), "PrivacyUpdateDialog");

            }

            @Override
            public void noNeedShow() {

                HomePagerActivity.this.checkUpdate();
            }

            @Override
            public void needShowRed(int version) {
            }

            private void markPrivacyAccepted() {
                // 同时更新两个时间戳
                long currentTime = System.currentTimeMillis();
                // Both timestamps get the same value, so later checks see the current policy as
                // updated and read at the same moment.
                AppConfig.getInstance().setPrivacyUpdateTime(currentTime);
                AppConfig.getInstance().setPrivacyReadTime(currentTime);

                HomePagerActivity.this.checkUpdate();
            }
        });
    }

    /**
     * Compares the dot-separated numeric parts from left to right, padding the shorter version
     * with 0, and returns the first difference, or 0 when all parts match. Example: "1.10" vs
     * "1.9" returns 10 − 9 = 1; "2.0" vs "2" returns 0. An empty side returns 0, which
     * tryShowGuideDialog treats as not older.
     */
    private int compareVersion(String v1, String v2) {
        if (TextUtils.isEmpty(v1) || TextUtils.isEmpty(v2)) {
            return 0;
        }
        String[] arr1 = v1.split("\\.");
        String[] arr2 = v2.split("\\.");
        int len = Math.max(arr1.length, arr2.length);
        for (int i = 0; i < len; i++) {
            int n1 = i < arr1.length ? parseIntSafe(arr1[i]) : 0;
            int n2 = i < arr2.length ? parseIntSafe(arr2[i]) : 0;
            if (n1 != n2) {
                return n1 - n2;
            }
        }
        return 0;
    }

    /**
     * Any part that does not parse, such as "2-beta", counts as 0. Surrounding spaces are trimmed
     * first.
     */
    private int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Pending MobLink data goes through the same path as JMLink parameters. toJsonString is reported
     * as the raw data.
     */
    private void handleMobLink() {
        // Checked on every onResume. handleJMLinkParams decides what, if anything, opens.
        MobLinkData mobLinkData = MobLinkManager.getPendingData();
        if (mobLinkData == null) return;

        Logger.debug(logTag, "--- MobLink -HomePageActivity- params: "+ JsonUtils.toJson(mobLinkData.params));
        handleJMLinkParams(mobLinkData.params, mobLinkData.toJsonString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        Logger.debug(logTag + "onBackPressed");
        // When shouldInterceptBack returns true, the press is fully consumed here.
        if (shouldInterceptBack()) {
            return;
        }
        // The home Flutter view gets the first chance to pop its own route. handleBackPress runs
        // through the callback passed here.
        HomeFlutterFragment.requestFlutterPop(() -> handleBackPress());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The transparent status bar is applied to the window before super.onCreate runs.
            WindowUtils.setTransparentStatusBar(getWindow());
            super.onCreate(savedInstanceState);
            // Any exception during setup is logged and reported as a perf event, then the whole
            // process is restarted through ProcessPhoenix.
            initView();
        } catch (Exception e) {
            Logger.error(logTag, "onCreate failed", e);
            // homepage_error_restart
            Analytics.getInstance().sendPerf("homepage", "homepage_error_restart");
            ProcessPhoenix.triggerRebirth(getApplicationContext());
        }

        // Pending params are left by login flows elsewhere. If they name an activity class, that
        // class is launched with the whole bundle as its extras. They are cleared either way, so
        // they are used only once.
        Bundle loginParam = LoginManager.getInstance().getPendingParams();
        if (loginParam != null) {
            String startActivityClzName = loginParam.getString("login_manager_params_activityName");
            if (!TextUtils.isEmpty(startActivityClzName)) {
                Intent intent = new Intent();
                intent.setClassName(this, startActivityClzName);
                intent.putExtras(loginParam);
                startActivity(intent);
            }
            LoginManager.getInstance().clearPendingParams();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ChannelUtils.isBydChannel(AppContext.getInstance().getContext())) {
            unregisterReceiver(receiver);

        }
    }

    /**
     * 处理历史页发送过来的事件
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent model) {


        // Each event is matched by its message, and unknown messages are ignored. Because the
        // subscription is sticky, the latest sticky HistoryEvent is delivered again whenever
        // onResume registers this activity.
        String title = model.getMessage();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (title.equals("need_load_new_session")) {
            //新增对话
            newSessionCount++;
        } else if (title.equals("session_delete")) {
            //删除对话
            if (newSessionCount == 0) {
                // Example: a delete with count 0 sets it to 1, while a count of 3 stays 3.
                newSessionCount = 1;
            }
        } else if (TextUtils.equals(title, "history_record_to_bot_details")) {
            //跳转到Bot详情页面
            String configData = model.getHistoryConfig();
            Logger.debug(logTag + " recivce bot request , from history, configData:" + configData);
            try {
                // A null or malformed configData throws JSONException, which is caught and logged,
                // so no screen opens.
                JSONObject jsonObject = new JSONObject(configData);
                String bot_id = jsonObject.optString("assistant_id", "");
                AgentUtils.startAgentActivity(this, bot_id, jsonObject, "history_record_to_bot_details");
            } catch (Exception e) {
                Logger.error(logTag, "HISTORY_RECORD_TO_BOT_DETAIL parse json error", e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel model) {
        Logger.info("devtrace2024 HomePagerActivity onMoonEvent event:" + model.getTitle());
        // Only the titles below do anything. The subtitle carries the data for each command.
        String title = model.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (title.equals("home_page_collect_tab_entry")) {
            String collectConfigData = model.getSubtitle();
            Logger.debug(logTag + " receive collect request, collectConfigData:" + collectConfigData);
            Intent intent = new Intent(HomePagerActivity.this, ChatPagerActivity.class);
            intent.putExtra("bot_key", "go_to_collect_details");
            intent.putExtra("bot_data", collectConfigData);
            startActivity(intent);
        } else if (title.equals("open_history_page")) {
            // Opening the pane fires onPanelOpened, which posts the history page events.
            slidingPaneLayout.openPane();
        } else if (title.equals("close_history_page")) {
            reopenHistory = false;
            // Without the "reopen" subtitle, history stays enabled. With it, reopenHistory is set
            // and model.isSelected() decides historyEnabled.
            if (TextUtils.isEmpty(model.getSubtitle()) || !"reopen".equals(model.getSubtitle())) {
                historyEnabled = true;
            } else {
                reopenHistory = true;
                historyEnabled = model.isSelected();
            }
            slidingPaneLayout.closePane();
        } else if (title.equals("goto_community_pager")) {
            // Only calls hideHomeFragment, which shows the home fragment and clears
            // isOpenChatHome.
            hideHomeFragment();
        } else if (title.equals("current_share_status")) {
            if ("1".equals(model.getSubtitle())) {
                this.shareEnabled = true;
            } else {
                this.shareEnabled = false;
            }
        } else if (title.equals("search_from_voice_input")) {
            Log.d(logTag, "onMoonEvent: " + isOpenChatHome);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        Logger.debug(logTag, "进入分屏模式");
        // Only logs. The super call handles the mode change itself.
        if (FoldDeviceUtils.isFloatingWindow(this)) {
            Logger.debug(logTag, "小窗重启");
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called here, so getIntent() still returns the launching intent while
        // this new one is routed.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // Because of this, non-sticky events posted while this screen is paused are missed. Sticky
        // ones are delivered again on the next onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    public boolean onPictureInPictureRequested() {
        Logger.debug(logTag, "进入小屏模式");
        return super.onPictureInPictureRequested();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result goes to the Flutter home engine first. Then the explanation dialog is closed
        // and EasyPermissions dispatches the result to its handlers.
        dispatchPermissionResultToFlutter(requestCode, permissions, grantResults);
        dismissPermissionInfoDialog();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);


    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.debug(logTag + "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // homepage_restart
        Analytics.getInstance().sendPerf("homepage", "homepage_restart");
    }

    public void onResume() {
        // Reset on each resume so a fresh shake can open the settings screen again.
        shakeHandled = false;
        // The isRegistered guard avoids a second registration, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The flag is cleared before the pane is checked, so a request made while the pane is
        // already closed is simply dropped.
        if (pendingClosePanel) {
            pendingClosePanel = false;
            if (slidingPaneLayout != null && slidingPaneLayout.isOpen()) {
                slidingPaneLayout.closePane();
            }
        }
        // Runs in this order: show the home fragment, select tab 0, then ask the home Flutter view
        // for a new conversation.
        if (pendingResetHome) {
            pendingResetHome = false;
            hideHomeFragment();
            if (homePagerFragment != null) {
                homePagerFragment.selectTabIndex(0);
            }
            HomeFlutterFragment.openNewConversation();
        }
        // Runs on every resume. handleMobLink acts only when MobLinkManager holds pending data.
        registerJMLinkHandler();
        handleMobLink();
        super.onResume();

    }

    /**
     * 同 onMoonEvent，都是接收eventbus事件，但粘性事件会一直存在与内存中不会销毁
     *
     * @param model 提交的参数
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickMoonEvent(ListItemModel model) {
        // change_prompt and add_new_seesion are removed from the sticky store once handled.
        // change_status_color is accepted and ignored. Other titles are left in the store.
        String title = model.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (title.equals("change_prompt")) {
            Logger.debug(logTag, "onStickMoonEvent: 刷新首页");
            EventBus.getDefault().removeStickyEvent(model);
            // After 300 ms a plain change_glm_model event is posted. The ListItemModel subscribers
            // here ignore that title.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ListItemModel("change_glm_model"));
                }
            }, 300);
        } else if (title.equals("add_new_seesion")) {
            // newSessionAdded is public and set only here. The sticky event is removed after the
            // flag is recorded.
            newSessionAdded = true;
            EventBus.getDefault().removeStickyEvent(model);
        } else if (title.equals("change_status_color")) {
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.debug(logTag, "onTrimMemory level=" + level);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateEvent event) {
        String title = event.getMessage();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (title.equals("show_update_dialog")) {
            // show_update_dialog stays in the sticky store, so it is delivered again each time
            // onResume registers.
            UpdateUtils.getInstance().showUpdateDialog(HomePagerActivity.this, HomePagerActivity.this, true);
        } else if (title.equals("update_install")) {
            // Removed before installing, so the event is not replayed on the next registration.
            EventBus.getDefault().removeStickyEvent(event);
            UpdateUtils.getInstance().installApk(HomePagerActivity.this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onWxMiniFileEvent(WxMiniFileEvent wxMiniFileEvent) {
        // A null source counts as home. Events for other sources are not handled here.
        if (wxMiniFileEvent.getSource() == null || TextUtils.equals(wxMiniFileEvent.getSource(), "home")) {
            if (wxMiniFileEvent.getFiles() != null && !wxMiniFileEvent.getFiles().isEmpty()) {
                Logger.debug("--- homePagerActivity 小程序 回传的文件个数 " + wxMiniFileEvent.getFiles().size());
                Logger.debug("--- homePagerActivity isOpenChatHome= " + isOpenChatHome + ", homeMainPagerFragment =" + (homePagerFragment != null ? homePagerFragment.isVisible() : "null"));
                // The hand-off runs on a posted runnable. The sticky event is removed only after a
                // successful hand-off. When isOpenChatHome is true or the fragment is missing, the
                // event stays and is delivered again on the next registration.
                new MainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (!isOpenChatHome) {
                            if (homePagerFragment != null) {
                                homePagerFragment.handleInputEvent(new ListItemModel("set_wx_mini_file", JsonUtils.toJson(wxMiniFileEvent.getFiles())));
                                EventBus.getDefault().removeStickyEvent(wxMiniFileEvent);
                            }
                        }
                    }
                });
            } else {
                Logger.debug("--- homePagerActivity 小程序 回传的文件个数 为空");
                // An empty or null file list is removed at once, and a toast asks the user to
                // choose files.
                EventBus.getDefault().removeStickyEvent(wxMiniFileEvent);
                ToastUtils.showToastAsync("请选择文件");
            }
        }

    }

    private void checkUpdate() {
        // UpdateUtils starts the check 500 ms later.
        UpdateUtils.checkUpdateDelayed(500L);
    }

    /**
     * 非 Flutter 侧发起的运行时权限请求完成后，把结果回写给 Home Flutter engine。
     */
    private void dispatchPermissionResultToFlutter(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // The engine is looked up in FlutterEngineCache by this id. When no engine is cached, the
        // result is not forwarded.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("com.torrator.qingyan.home");
        if (engine == null) {
            Logger.debug(logTag, "dispatchPermissionResultToFlutterHome ignored: home engine is null.");
            return;
        }
        engine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void fetchHomeAssistant() {
        // A fixed assistant id; handleIntent uses the same literal for shared text.
        String assistant_id = "65940acff94777010aa6b796";
        AssistantDataSource.INSTANCE.getAssistant(assistant_id, new AMRetrofitCallback<Assistant>() {
            @Override
            public void success(Assistant assistant) {
                // Only a successful response is cached. On failure the previously cached value is
                // left as it was.
                AppConfig.getInstance().setHomeAssistant(JsonUtils.toJson(assistant));
            }

            @Override
            public void failed(int code, String message) {

            }
        });

    }

    /**
     * Above API 29, the layout extends under the status and navigation bars, hides the navigation
     * bar, and uses sticky immersive mode. At API 29 and below, only a stable layout with a light
     * status bar is set, and the window resizes for the keyboard.
     */
    private int getSystemUiFlags(Window window) {
        int systemUiOptions = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            Logger.debug(logTag, "initView systemUiOptions1");
            systemUiOptions |= (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        } else {
            Logger.debug(logTag, "initView systemUiOptions2");
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            systemUiOptions |= (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        }
        return systemUiOptions;
    }

    private void openFullScreenWebView(String newH5Data, String change) {
        // keyboardChange is added only when it is non-empty; the url extra is always set.
        Intent intent = new Intent(HomePagerActivity.this, FullScreenWebViewContainerActivity.class);
        intent.putExtra("url", newH5Data);
        if (!TextUtils.isEmpty(change)) {
            intent.putExtra("keyboardChange", change);
        }
        startActivity(intent);
    }

    /**
     * Handles at most one kind of request per call. A pending agent launch wins; otherwise the
     * first matching extra in the order below is handled, and anything else goes to
     * parseAndShowFloatBackBtn. Called from initView with the launching intent and from
     * onNewIntent.
     */
    private void handleIntent(Intent intent) {
        if (AgentLaunchState.getInstance().hasPendingLaunch()) {
            // If tryLaunch fails, launch is retried once after 2 s. Either way this call does not
            // look at the intent's extras.
            if (AgentLaunchState.getInstance().tryLaunch(this)) {
                // 处理成功该冷启动
                return;
            }
            // 处理失败则延迟后再次处理
            new MainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AgentLaunchState.getInstance().launch(HomePagerActivity.this);
                }
            }, 2000);
            return;
        }
        if (intent != null && intent.hasExtra("open_value_param_key")) {
            String pushValueParam = intent.getStringExtra("open_value_param_key");
            if (!TextUtils.isEmpty(pushValueParam)) {
                // Closing the pane and the push navigation run inside a try, so a bad payload or a
                // navigation error is swallowed.
                JPushData value = JsonUtils.fromJson(pushValueParam, JPushData.class);
                try {
                    if (slidingPaneLayout != null) {
                        slidingPaneLayout.closePane();
                    }
                    PushNavigator.handleJPushData(value, intent.getStringExtra("jmlink_data"), this);
                } catch (Exception ignored) {
                    // do nothing
                }
            }
        } else if (intent != null && intent.hasExtra("jmlink_from")) {
            String from = intent.getStringExtra("jmlink_from");
            String jmlinkData = intent.getStringExtra("jmlink_data");
            String errorMessage = intent.getStringExtra("jmlink_error_message");
            // Logged-in users go straight to the agent with a 2 s delay and back extras. Otherwise
            // getChatStatus decides between opening and login in ChatStatusCallback.
            if (AppConfig.getInstance().isLoggedIn()) {
                openAssistantForPush(from, jmlinkData, errorMessage, 2000, true);
            } else {
                AMServer.getChatStatus(new ChatStatusCallback(this, from, jmlinkData, errorMessage));
            }
        } else if (intent != null && intent.hasExtra("jmlink_text")) {
            String text = intent.getStringExtra("jmlink_text");
            // The text reaches the fragment after 500 ms. If the fragment is still null at that
            // point, the text is dropped.
            new MainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(text)) {
                        if (homePagerFragment != null)
                            homePagerFragment.handleInputEvent(new ListItemModel("set_input_text", text));
                    }
                }
            }, 500l);
        } else if (intent.hasExtra("jmlink_image")) {
            String image = intent.getStringExtra("jmlink_image");
            // Same as the text case, with a 300 ms delay.
            new MainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(image)) {
                        if (homePagerFragment != null)
                            homePagerFragment.handleInputEvent(new ListItemModel("set_input_image", image));
                    }
                }
            }, 300l);
        } else if (!TextUtils.isEmpty(intent.getStringExtra(Intent.EXTRA_TEXT))) {
            // Shared plain text is sent as the first prompt to the fixed home assistant.
            // navigate_from marks the start as native.
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            new MainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    JSONObject configData = new JSONObject();
                    try {
                        configData.put("assistant_id", "65940acff94777010aa6b796");
                        configData.put("navigate_from", "native");
                        configData.put("send_prompt", sharedText);
                        // Logged-out users may still chat when the server reports has_chance.
                        // Otherwise they are sent to login, and the shared text is not kept.
                        if (AppConfig.getInstance().isLoggedIn()) {
                            AgentUtils.startAgentActivity(HomePagerActivity.this, "65940acff94777010aa6b796", configData);
                        } else {
                            AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                                @Override
                                public void success(LoginData o) {
                                    if (o.has_chance) {
                                        AgentUtils.startAgentActivity(HomePagerActivity.this, "65940acff94777010aa6b796", configData);
                                    } else {
                                        LoginActivity.gotoLoginActivity(HomePagerActivity.this);
                                    }
                                }

                                @Override
                                public void failed(int code, String message) {
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // do nothing
                    }
                }
            }, 100l);
        } else if (intent.hasExtra("flag_chat")) { //默认首页
            // Selecting tab 0 is posted, so it runs after the current message.
            new MainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (homePagerFragment != null) {
                        homePagerFragment.selectTabIndex(0);
                    }
                }
            });
        } else if (intent.hasExtra("flag_homepage_tab")) {
            String tabValue = intent.getStringExtra("flag_homepage_tab");
            // Example: "1" gives tab 1, "5" is clamped to 2, "-3" to 0, and "abc" keeps the
            // default 0.
            int parsedTabIndex = 0;
            try {
                parsedTabIndex = Integer.parseInt(tabValue);
            } catch (NumberFormatException ignored) {
                // 解析失败时保持默认 tab
            }
            final int tabIndex = Math.max(0, Math.min(parsedTabIndex, 2));
            // Stored in the static pendingTabIndex before the posted selection, so the tab is
            // recorded even if the fragment is null when the runnable runs.
            HomePagerFragment.pendingTabIndex = tabIndex;
            // A new conversation is opened only for tab 0 and only when the extra is true. The
            // pane is closed before it opens.
            final boolean shouldOpenNewConversation = tabIndex == 0
                    && intent.getBooleanExtra("flag_homepage_new_conversation", false);
            new MainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (homePagerFragment != null) {
                        homePagerFragment.selectTabIndex(tabIndex);
                    }
                    if (shouldOpenNewConversation) {
                        if (slidingPaneLayout != null && slidingPaneLayout.isOpen()) {
                            slidingPaneLayout.closePane();
                        }
                        HomeFlutterFragment.openNewConversationSilently();
                    }
                }
            });
        } else if (intent.hasExtra("flag_enter_agentcommunity_fullscreen_h5")) {
            new MainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // safeJoin prefixes the base URL. A null result is logged as cross-host, and
                    // nothing opens.
                    String path = UrlGuard.safeJoin(AppConfig.getInstance().baseUrl,
                            intent.getStringExtra("flag_enter_agentcommunity_fullscreen_h5"));
                    if (path == null) {
                        Logger.warn("HomePagerActivity", "reject cross-host agent community h5");
                        return;
                    }
                    // Inside run(), this local intent shadows the incoming one.
                    Intent intent = new Intent(HomePagerActivity.this, AgentCommunityActivity.class);
                    intent.putExtra("url", path);
                    intent.putExtra("params", "");
                    intent.putExtra("forceDarkAllowed", true);
                    startActivity(intent);
                }
            });
        } else if (intent.hasExtra("flag_enter_fullscreen_h5")) {
            new MainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Both flags pass through IntentTrustGuard.sanitizeFlag. The path is joined to
                    // the base URL the same way as in the community case above.
                    String change = IntentTrustGuard.sanitizeFlag(
                            intent.getStringExtra("flag_enter_fullscreen_h5_keyboard_change"));
                    String newH5Data = UrlGuard.safeJoin(AppConfig.getInstance().baseUrl,
                            intent.getStringExtra("flag_enter_fullscreen_h5"));
                    if (newH5Data == null) {
                        Logger.warn("HomePagerActivity", "reject cross-host fullscreen h5");
                        return;
                    }
                    // mNeedLogin 的作用是，当前状态未登录时，是否需要用户登录才能对当前H5进行正常访问
                    String mNeedLogin = IntentTrustGuard.sanitizeFlag(
                            intent.getStringExtra("flag_enter_fullscreen_need_login"));
                    Logger.debug("-----> HomePageActivity goPushIntent mLoginStatusContext needLogin： " + mNeedLogin);
                    goFullScreenH5(change, newH5Data, mNeedLogin);
                }
            });
        } else if (intent.hasExtra("flag_file_system")) { // 系统传过来的文件
            try {
                if (slidingPaneLayout != null && slidingPaneLayout.isOpen()) {
                    slidingPaneLayout.closePane();
                }
                // The extra is removed only when the list is non-empty, so the same Intent object
                // is not handled again for these files.
                ArrayList fileList = intent.getParcelableArrayListExtra("flag_file_system");
                if (fileList != null && !fileList.isEmpty()) {
                    new MainThreadHandler().postDelayed(() -> dispatchSystemFileUri(fileList), 300);
                    // 消费掉Intent
                    intent.removeExtra("flag_file_system");
                }

            } catch (Exception e) {
                Logger.debug("-----> HomePageActivity FLAG_FILE_SYSTEM： " + e.getMessage());
            }

        } else if (intent.hasExtra("flag_wx_conversation_file")) { // 微信传过来的文件
            // Follows the same pattern as the system files. The pane is closed; 300 ms later the
            // home is brought forward when isOpenChatHome is set, and the fragment receives the
            // payload. The extra is removed so the payload is used once.
            String conversationFileList = intent.getStringExtra("flag_wx_conversation_file");
            Logger.debug("---> 微信会话文件：" + conversationFileList);
            if (slidingPaneLayout != null && slidingPaneLayout.isOpen()) {
                slidingPaneLayout.closePane();
            }
            if (!TextUtils.isEmpty(conversationFileList)) {
                new MainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (isOpenChatHome) {
                            hideHomeFragment();
                        }

                        if (homePagerFragment != null) {
                            homePagerFragment.handleInputEvent(new ListItemModel("set_wx_conversation_file", conversationFileList));
                        }
                    }
                }, 300);
                // 消费掉Intent
                intent.removeExtra("flag_wx_conversation_file");
            }

        } else if (intent.hasExtra("flag_activity_fission")) {
            // Same pattern, with the payload passed as set_activity_fission.
            String activityFission = intent.getStringExtra("flag_activity_fission");
            Logger.debug("---> 裂变活动：" + activityFission);
            if (slidingPaneLayout != null && slidingPaneLayout.isOpen()) {
                slidingPaneLayout.closePane();
            }
            if (!TextUtils.isEmpty(activityFission)) {
                new MainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (isOpenChatHome) {
                            hideHomeFragment();
                        }

                        if (homePagerFragment != null) {
                            homePagerFragment.handleInputEvent(new ListItemModel("set_activity_fission", activityFission));
                        }
                    }
                }, 300);
                // 消费掉Intent
                intent.removeExtra("flag_activity_fission");
            }
        } else {
            parseAndShowFloatBackBtn(intent);
        }
    }

    /**
     * Opens the chat screen with the shared-agent bot key. Back extras are copied from getIntent()
     * only when needBackUrl is set.
     */
    private void openChatPager(String assistant, boolean needBackUrl) {
        Intent chatPagerIntent = new Intent(HomePagerActivity.this, ChatPagerActivity.class);
        chatPagerIntent.putExtra("bot_key", "from_intelligent_agent_share");
        chatPagerIntent.putExtra("bot_data", assistant);
        // 返回按钮
        if (needBackUrl) {
            BackUrlUtil.copyBackExtras(getIntent(), chatPagerIntent);
        }
        startActivity(chatPagerIntent);
    }

    /**
     * 根据JMLink参数加载分享的智能体
     *
     * @param params JMLink参数
     */
    private void handleAgentShareLink(Map params) {
        // Both outcomes go through openAssistantForPush with no delay and no back extras. Failure
        // passes empty assistant data together with the error message.
        AgentShareLoader.load(params, new AgentShareCallback() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                HomePagerActivity.this.openAssistantForPush("jmlink_from_intelligent_agent_share", "", errorMessage, 0, false);
            }

            @Override
            public void onSuccess(String assistantData) {
                HomePagerActivity.this.openAssistantForPush("jmlink_from_intelligent_agent_share", assistantData, "", 0, false);
            }
        });
    }

    /**
     * Builds the report map first; with null params, only ct is reported. The education source is
     * reported and stops before any navigation. The fullscreenH5 target opens a web page joined to
     * the base URL. Any other target is treated as an agent share: the code is stored in the
     * static AppConfig.agentShareCode and the share is loaded.
     */
    private void handleJMLinkParams(Map params, String stringData) {
        Map<String, String> orreferParams = new HashMap<>();
        orreferParams.put("ct", "huiliu");

        if (params != null) {
            orreferParams.put("ctvl", "from_no_router");
            orreferParams.put("extra", stringData);
            if (TextUtils.equals((String) params.get("link_source"), "education")) {
                JMLinkTracker.report(orreferParams);
                return;
            }

            // 青言 h5 页面
            if (TextUtils.equals((String) params.get("target"), "fullscreenH5")) {
                // 路径前拼接 H5 域名
                String needLogin = (String) params.get("need_login");
                String newH5Data = UrlGuard.safeJoin(AppConfig.getInstance().baseUrl,
                        (String) params.get("path"));
                String change = (String) params.get("flag_enter_fullscreen_h5_keyboard_change");
                if (newH5Data == null) {
                    Logger.warn("HomePagerActivity", "reject cross-host jmlink fullscreen h5");
                } else {
                    goFullScreenH5(change, newH5Data, needLogin);
                }

            } else {
                // 智能体分享
                AppConfig.agentShareCode = (String) params.get("code");
                handleAgentShareLink(params);
            }
        }
        // Reached for null params and for both non-education branches, so each call reports
        // exactly once.
        JMLinkTracker.report(orreferParams);

    }

    /**
     * While voice input is open, back posts a close event, which onMoonEvent(VoiceEvent) here also
     * receives to clear voiceInputOpen. Otherwise the task moves to the back, and the activity is
     * not finished.
     */
    private void handleBackPress() {
        if (voiceInputOpen) {
            EventBus.getDefault().post(new VoiceEvent("close_voice_input_view"));
        } else {
            moveTaskToBack(true);
        }
    }


    /**
     * A fragment found by tag, which exists after the activity is recreated, is reused before a
     * new one is created, so only one home fragment is added. commitNowAllowingStateLoss applies
     * the change synchronously, so the fragment is attached when this method returns.
     */
    private void attachHomeFragment() {
        isOpenChatHome = false;
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        if (homePagerFragment == null) {
            homePagerFragment = (HomePagerFragment) supportFragmentManager.findFragmentByTag("home_main_pager");
        }
        if (homePagerFragment == null) {
            homePagerFragment = new HomePagerFragment();
            ft.add(R.id.fg_home_fragemt, homePagerFragment, "home_main_pager");
        }
        ft.show(homePagerFragment);
        ft.commitNowAllowingStateLoss();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(AiTypeEvent model) {
        // avatarUrl is cleared for every named event before the type check. Only an ai_type_info
        // event of type 2 with data can leave a non-empty avatar.
        String title = model.getName();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        avatarUrl = "";
        if (title.equals("ai_type_info")) {
            if (model.getType() != 2) {
                return;
            }
            if (TextUtils.isEmpty(model.getData())) {
                return;
            }
            updateAvatar(model.getData());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceEvent model) {
        // Tracks whether the voice-input view is open; handleBackPress reads the result.
        String title = model.getEventName();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (title.equals("close_voice_input_view")) {
            voiceInputOpen = false;
        } else if (title.equals("open_start_voice_input_view")) {
            voiceInputOpen = true;
        }
    }

    private void requestNotificationPermission() {
        try {
            // hasRequested in the Permissions preferences limits the attempt to once per app data.
            // Below API 33 the flag is still set, but no prompt is shown.
            SharedPreferences prefs = getSharedPreferences("Permissions", MODE_PRIVATE);
            boolean hasRequested = prefs.getBoolean("hasRequested", false);
            if (!NotificationHelper.areNotificationsEnabled(this) && !hasRequested) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The explanation dialog is kept in permissionInfoDialog and closed from
                    // onRequestPermissionsResult. The request uses code 100.
                    permissionInfoDialog = PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(), "推送需要通知栏权限", "请授权通知权限，以方便及时接收清言消息通知", "tag_write_storage_permission_info");
                    EasyPermissions.requestPermissions(this, "推送需要通知栏权限", 100, android.Manifest.permission.POST_NOTIFICATIONS);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("hasRequested", true).apply();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Logged-out users leave pending params naming LLJChatPagerActivity, which onCreate reads to
     * start that class after login. The bundle holds only the class name, not the assistant data.
     */
    private void openLLJChat(boolean needBackUrl, String assistant) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            Bundle param = new Bundle();
            param.putString("login_manager_params_activityName", LLJChatPagerActivity.class.getName());
            LoginManager.getInstance().setPendingParams(param);
            LoginActivity.gotoLoginActivity(HomePagerActivity.this);
        } else {
            Intent chatPagerIntent = new Intent(HomePagerActivity.this, LLJChatPagerActivity.class);
            chatPagerIntent.putExtra("bot_key", "from_tool_center_to_bot");
            chatPagerIntent.putExtra("bot_data", assistant);
            // 返回按钮
            if (needBackUrl) {
                BackUrlUtil.copyBackExtras(getIntent(), chatPagerIntent);
            }
            startActivity(chatPagerIntent);
        }
    }


    /**
     * Returns true as soon as the JSON marks a 4o agent, before the posted runnable runs.
     * key_4o_mode defaults to audio, and the extra argument 2 is added only when needBackUrl is
     * set. Empty or invalid JSON returns false, so the normal opening path continues.
     */
    private boolean tryOpen4oMode(String assistant, long delayMillis, boolean needBackUrl) {
        if (TextUtils.isEmpty(assistant)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(assistant);
            if (TextUtils.equals(json.optString("key_agent_4o", ""), "4o")) {
                String mode = json.optString("key_4o_mode", "audio");
                new MainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ListItemModel itemModel;
                        if (needBackUrl) {
                            itemModel = new ListItemModel("navigate_to_4o", mode, 2);
                        } else {
                            itemModel = new ListItemModel("navigate_to_4o", mode);
                        }
                        if (homePagerFragment != null)
                            homePagerFragment.handleInputEvent(itemModel);
                    }
                }, delayMillis);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 用于处理通过Push或JMLink打开智能体链接时的参数：
     * 先处理4o模式的特殊跳转，否则根据智能体类型打开相应的页面
     *
     * @param from          来源标识
     * @param assistant     智能体数据
     * @param msg           错误消息
     * @param delayMillis   延迟时间
     * @param needBackUrl   是否需要返回按钮
     */
    private void openAssistantForPush(String from, String assistant, String msg, long delayMillis, boolean needBackUrl) {
        // The first-open flag is cleared unless it was already handled or the start mode is 2.
        if (!AppConfig.getInstance().firstOpenHandled && AppConfig.getInstance().getStartMode() != 2) {
            AppConfig.getInstance().setFirstOpen(false);
        }
        if (tryOpen4oMode(assistant, delayMillis, needBackUrl)) {
            return;
        }
        openAssistant(assistant, msg, delayMillis, needBackUrl);
    }


    private void openAssistant(String assistant, String msg, long delayMillis, boolean needBackUrl) {
        // A null model shows msg after the delay, or the fixed fallback text when msg is empty.
        Assistant model = JsonUtils.fromJson(assistant, Assistant.class);
        if (model == null) {
            new MainThreadHandler().postDelayed(() -> HomePagerActivity.showToast(msg), delayMillis);
            return;
        }
        // 此Bot已停用，展示msg
        if (!model.getEnabled()) {
            // Disabled agents show their own show_msg after the delay, and nothing opens.
            new MainThreadHandler().postDelayed(() -> HomePagerActivity.showAssistantToast(model), delayMillis);

        } else if (AgentTypeChecker.isToolCenterAgent(model.getAssistant_id())) {
            // Branch order matters: agent types are checked first and the login checks come last,
            // so a type matched earlier never reaches them. Tool-center agents open
            // ChatPagerActivity without any login check.
            Intent chatPagerIntent = new Intent(HomePagerActivity.this, ChatPagerActivity.class);
            chatPagerIntent.putExtra("bot_key", "from_tool_center_to_bot");
            chatPagerIntent.putExtra("bot_data", assistant);
            if (needBackUrl) {
                BackUrlUtil.copyBackExtras(getIntent(), chatPagerIntent);
            }
            startActivity(chatPagerIntent);
        } else if (AgentTypeChecker.isLLJAgent(model.getAssistant_id())) {
            openLLJChat(needBackUrl, assistant);
        } else if (AgentTypeChecker.isStudyBuddyAgent(model.getAssistant_id())) {
            // Logged-out users store the web container class and the study URL as pending params,
            // then go to login.
            if (!AppConfig.getInstance().isLoggedIn()) {
                Bundle param = new Bundle();
                param.putString("login_manager_params_activityName", FullScreenWebViewContainerActivity.class.getName());
                param.putString("url", WebUrls.studyBuddyUrl());
                LoginManager.getInstance().setPendingParams(param);
                LoginActivity.gotoLoginActivity(HomePagerActivity.this);
            } else {
                Intent chatPagerIntent = new Intent(HomePagerActivity.this, FullScreenWebViewContainerActivity.class);
                chatPagerIntent.putExtra("url", WebUrls.studyBuddyUrl());
                startActivity(chatPagerIntent);
            }

        } else if (!AppConfig.getInstance().isLoggedIn() && AgentTypeChecker.isHaiPaiAgent(model.getAssistant_id()) && TextUtils.isEmpty(model.getHistory_ids())) {
            // This login path applies only when the user is logged out and the agent has no
            // history_ids. A logged-in user with the same agent falls through to the final branch,
            // openChatPager.
            LoginManager.getInstance().login(HomePagerActivity.this, new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    Intent chatPagerIntent = new Intent(HomePagerActivity.this, HaiPaiChatPagerActivity.class);
                    chatPagerIntent.putExtra("bot_data", assistant);
                    startActivity(chatPagerIntent);
                }
                @Override
                public void onLoginActivityClose() {
                }
                @Override
                public void onLoginFail() {
                }
            });
        } else if (ChatModeViews.needLogin(model.getChat_mode()) && !AppConfig.getInstance().isLoggedIn()) {
            // After a successful login, openChatPager runs with the same data and back flag.
            // Closing or failing the login opens nothing.
            LoginManager.getInstance().login(HomePagerActivity.this, new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    HomePagerActivity.this.openChatPager(assistant, needBackUrl);
                }
                @Override
                public void onLoginActivityClose() {
                }
                @Override
                public void onLoginFail() {
                }
            });

        } else {
            openChatPager(assistant, needBackUrl);
        }

    }

    /**
     * Registers the response callback again on each resume, then calls routerV2 with no URI.
     * Returns early when there is no intent.
     */
    private void registerJMLinkHandler() {
        if (getIntent() == null) {
            return;
        }
        JMLinkAPI.getInstance().register(response -> handleJMLinkResponse(response));
        JMLinkAPI.getInstance().routerV2(null);
    }

    /**
     * 上报清言智能助手新手引导的完成状态并显示奖励
     */
    private void reportClawAgentGuide() {
        // Only logged-in users report, and only once. The flag is saved before the request, so a
        // failed request is never retried.
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }

        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.isClawAgentGuideReported()) {
            return;
        }


        // 设置为true可防止重复上报
        appConfig.setClawAgentGuideReported(true);

        try {
            AMServerKt.completeClawAgentGuide("guide").enqueue(
                    new AMRetrofitCallback<PartnerCompleteResultData>() {
                        @Override
                        public void success(PartnerCompleteResultData data) {
                            long score;
                            // A missing result or score falls back to 1000 for the reward dialog.
                            if (data != null && data.getScore() != null) {
                                score = data.getScore().longValue();
                            } else {
                                score = 1000L;
                            }
                            Logger.debug(logTag, "claw agent guide completed, score=" + score);
                            ClawAgentRewardDialog.showSafely(HomePagerActivity.this, score);
                        }

                        @Override
                        public void failed(int code, String message) {
                        }
                    });
        } catch (Throwable throwable) {
            Logger.error(logTag, "reportClawAgentGuideCompletion failed", throwable);
        }
    }

    /**
     * Carries the link data across the getChatStatus request. has_chance opens the agent directly.
     * Otherwise the user must log in, and the link is resumed after login only when the agent has
     * history_ids.
     */
    private class ChatStatusCallback extends AMRetrofitCallback<LoginData> {
        private final HomePagerActivity activity;
        private final String from;
        private final String jmlinkData;
        private final String errorMessage;

        public ChatStatusCallback(HomePagerActivity activity, String from, String jmlinkData, String errorMessage) {
            this.activity = activity;
            this.from = from;
            this.jmlinkData = jmlinkData;
            this.errorMessage = errorMessage;
        }

        @Override
        public void success(LoginData data) {
            if (data.has_chance) {
                activity.openAssistantForPush(from, jmlinkData, errorMessage, 2000, true);
                return;
            }
            // For an LLJ agent, the pending params name LLJChatPagerActivity, so onCreate starts
            // that class after login.
            Assistant assistant = JsonUtils.fromJson(jmlinkData, Assistant.class);

            if (assistant != null&&AgentTypeChecker.isLLJAgent(assistant.getAssistant_id())){
                Bundle param = new Bundle();
                param.putString("login_manager_params_activityName", LLJChatPagerActivity.class.getName());
                LoginManager.getInstance().setPendingParams(param);
            }

            // With history_ids, login goes through LoginManager with a callback that reopens the
            // agent. Without them, the plain login screen opens and the link is not resumed.
            if (assistant != null && !TextUtils.isEmpty(assistant.getHistory_ids())){
                LoginManager.getInstance().login(activity,new LoginSuccessCallback(this));
            } else {
                LoginActivity.gotoLoginActivity(activity);
            }
        }

        @Override
        public void failed(int code, String message) {
            // A failed status request also sends the user to the login screen.
            LoginActivity.gotoLoginActivity(activity);
        }
    }

    /**
     * Static, so it reaches the activity only through the ChatStatusCallback it wraps. On success
     * it repeats the logged-in path with a 2 s delay and back extras.
     */
    private static class LoginSuccessCallback implements LoginCallback {
        private final ChatStatusCallback callback;

        public LoginSuccessCallback(ChatStatusCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLoginSuccess() {
            success();
        }

        private void success() {
            callback.activity.openAssistantForPush(callback.from, callback.jmlinkData, callback.errorMessage, 2000, true);
        }

        @Override
        public void onLoginActivityClose() {
        }

        @Override
        public void onLoginFail() {
        }

    }

}
