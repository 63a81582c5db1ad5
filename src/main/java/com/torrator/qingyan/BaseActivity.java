/*
 * Serves as a common base activity that registers itself with AMApplication in onCreate and
 * removes itself in onDestroy. Between onResume and onStop it listens for local broadcasts
 * carrying NotificationData and observes MqttManager events, and it detaches both in onStop.
 * Incoming task items are shown one at a time by showTopPopup: each dismissal removes the head of
 * the same list and shows the next item. It also provides helpers for full-screen layout, with the
 * status-bar appearance chosen from the brightness of the root background, a floating return
 * button driven by intent extras and backUrl, notification-permission prompts, and routing of
 * share and authorize results to WeiboManager.wbApi. Instances created while logged out observe
 * WeChatApi.authEvents until onLoginSuccess removes that observer.
 */
package com.torrator.qingyan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.dialog.CustomAlertDialog;
import app.util.ScreenUtils;
import app.loading.TopPopupDialog;
import app.util3.AliAuthUtils;
import app.util3.AppConfig;
import app.util3.BackUrlUtil;
import app.util3.CollectionUtils;
import app.util3.NotificationHelper;
import util.PopupGuard;
import app.util3.WeiboManager;

import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.core.widget.ActivityNavigator;
import com.torrator.qingyan.network.mqtt.MqttManager;

import java.util.List;

import floatwindow.FloatWindowManager;
import gravity.FloatGravity;
import jsbridge.NativeCallUtil;
import androidx.core.graphics.Insets;
import app.logging.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import wechat.WeChatApi;

/**
 * Implements WbShareCallback so that doResultIntent in onActivityResult can report back to this
 * activity. The three callbacks are empty here, so share outcomes are dropped unless a subclass
 * overrides them.
 */
public class BaseActivity extends AppCompatActivity implements WbShareCallback {
    /**
     * When true, onConfigurationChanged leaves the float icon alone and showFloatBackBtn inflates
     * the dark layout. It is a boxed Boolean that the if checks unbox, so it must not be set to
     * null.
     */
    protected Boolean currentPageIsForceDark = false;
    private String TAG = "BaseActivity ";
    /**
     * Holds the dialog for the task at the head of the current list. It is replaced on each new
     * showTopPopup call.
     */
    private TopPopupDialog currentTopPopupWindow;
    /**
     * Set just before show() and cleared first thing in the dismiss listener. While it is true,
     * showTopPopup drops new task lists instead of merging them.
     */
    private boolean isTopPopupShowing;
    /**
     * Set only by showFloatBackBtn. onStop uses it to decide whether to dismiss the float window
     * and clear backUrl and backBtnName.
     */
    private Boolean showBackFloatWindow = false;
    /**
     * Filled from the jmlink_back_url extra. shouldInterceptBack and the float button click both
     * open it, and onStop resets it after dismissing the button.
     */
    protected String backUrl = null;
    protected String backBtnName = null;

    /**
     * Registered in onResume and unregistered in onStop, so broadcasts that arrive while this
     * activity is stopped show no popup here.
     */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_local_broadcast".equals(intent.getAction())) {
                // A missing extra gives null and is skipped below. The task list inside is passed
                // on by reference and is consumed item by item by showTopPopup.
                NotificationData notificationData = (NotificationData) intent.getSerializableExtra("message_data");
                Logger.debug(getTag(BaseActivity.this), "onReceive: 收到弹窗广播" + getClass().getName() + "....." + notificationData);
                if (notificationData != null) {
                    List<NotificationData.TaskItem> taskItemList = notificationData.getList();
                    showNextNotification(BaseActivity.this, BaseActivity.this, taskItemList);
                }
            }
        }
    };

    private static String getTag(BaseActivity baseActivity) {
        return baseActivity.TAG;
    }

    /**
     * Shared entry point for the receiver and the dismiss listener, both of which pass this
     * activity as the context.
     */
    private static void showNextNotification(BaseActivity baseActivity, Activity context, List<NotificationData.TaskItem> taskItems) {
        baseActivity.showTopPopup(context, taskItems);
    }

    /**
     * Added in registerWxLogin with this activity as LifecycleOwner, and removed early by
     * onLoginSuccess.
     */
    private final Observer<WeChatApi.WeChatAuthResp> wxObserver = result -> {
        handleWxLogin(result);
    };

    private void handleWxLogin(WeChatApi.WeChatAuthResp authResp) {
        ActivityNavigator.handleWechatBinding(this, authResp.code);
    }

    private final Observer<MqttManager.MqttEvent> mqttObserver = event -> {
        onMqttEvent(event);
    };

    private void onMqttEvent(MqttManager.MqttEvent event) {
        Logger.debug(TAG, "收到消息：" + event.payload);
    }

    /**
     * Replaces only the top padding with the status-bar inset and keeps the other three paddings.
     * For a 24px status bar the top padding becomes 24 whatever it was before, so repeated insets
     * passes do not add up. The insets are returned as received.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        v.setPadding(
                v.getPaddingLeft(),
                statusBarInsets.top,
                v.getPaddingRight(),
                v.getPaddingBottom()
        );
        return insets;
    }

    private void onFloatBackClicked(View view) {
        BackUrlUtil.openBackUrl(backUrl, this);
    }

    /**
     * FloatWindowManager calls this with the inflated layout. The click listener is on the whole
     * content view, so a tap anywhere on the button opens backUrl.
     */
    private void bindFloatBackView(String btnText, View contentView) {
        TextView textView = contentView.findViewById(com.torrator.qingyan.common.R.id.tv_back);
        textView.setText(btnText);
        contentView.setOnClickListener(v -> onFloatBackClicked(v));
    }

    /**
     * True means a light background: isLightColor returns true for light colors,
     * and a view with no background also gives true. A ColorDrawable is read directly. Any other
     * drawable is drawn into a 1x1 bitmap and that single pixel is tested.
     */
    public final boolean isLightBackground(View view) {
        Drawable background = view.getBackground(); // 获取背景Drawable
        if (background instanceof ColorDrawable) {
            // 如果是纯色背景（代码设置的背景色）
            return isLightColor(((ColorDrawable) background).getColor());
        } else if (background != null) {
            // 如果是其他类型的Drawable（如图片），需要抽样处理
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // 创建1x1小图
            Canvas canvas = new Canvas(bitmap);
            // With 1x1 bounds the drawable renders into exactly the one pixel of the bitmap, and
            // that pixel is the sample.
            background.setBounds(0, 0, 1, 1);
            background.draw(canvas); // 将背景绘制到小图
            int color = bitmap.getPixel(0, 0); // 获取像素颜色
            bitmap.recycle(); // 释放资源
            return isLightColor(color);
        }
        return true; // 没有背景时按浅色背景处理
    }

    // 浅色时返回 true
    public final boolean isLightColor(int color) {
        // 计算颜色的亮度（YIQ公式）
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // The weights add up to 1, so luminance runs from 0 to 1. Pure red (255,0,0) gives 0.299,
        // a darkness of 0.701, and counts as dark; white gives darkness 0 and counts as light.
        // Alpha is ignored, so a fully transparent sample (0x00000000) reads as black and counts
        // as dark. A darkness of exactly 0.5 counts as dark because the test is strict.
        double luminance = (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
        double darkness = 1 - luminance; // 逆转亮度，值越大越黑
        return darkness < 0.5; // 暗度小于0.5即浅色
    }


    /**
     * Shows only taskItems.get(0). The rest stay in the caller's list, and the dismiss listener
     * removes the head and calls back here, so the list must be mutable. It returns without
     * showing anything when PopupGuard blocks the context, when a popup is already up, or when the
     * list is empty.
     */
    public final void showTopPopup(Activity context, List<NotificationData.TaskItem> taskItems) {
        if (PopupGuard.INSTANCE.isBlocked(context)) {
            return;
        }
        if (isTopPopupShowing) {
            // 当前已有顶部弹窗
            return;
        }
        if (CollectionUtils.isEmpty(taskItems)) {
            return;
        }

        NotificationData.TaskItem taskItem = taskItems.get(0);

        // 显示弹窗
        currentTopPopupWindow = new TopPopupDialog(context, taskItem);
        if (!currentTopPopupWindow.isShowing()) {
            isTopPopupShowing = true;
            currentTopPopupWindow.show();
        }


        // 监听弹窗关闭
        currentTopPopupWindow.setOnDismissListener(dialog -> {
            isTopPopupShowing = false;
            //  关闭这个弹窗，然后处理剩下的数据
            if (CollectionUtils.isEmpty(taskItems)) {
                return;
            }

            taskItems.remove(0);
            if (CollectionUtils.isEmpty(taskItems)) {
                return;
            }
            showNextNotification(BaseActivity.this, BaseActivity.this, taskItems);
        });
    }


    /**
     * 通知权限未开启时弹窗引导去设置
     */
    public void checkNotificationPermission(String key, String title, String content, View.OnClickListener leftOnClickListener, View.OnClickListener rightOnClickListener) {
        if (NotificationHelper.areNotificationsEnabled(this) || AppConfig.getInstance().isNotificationTipShown(key)) {
            return;
        }

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
        customAlertDialog.build().setTitle(title).setMessage(content).setNegativeButton("关闭", com.torrator.qingyan.core.widget.R.color.phone_code_resend, leftOnClickListener).setPositiveButton("去设置", com.torrator.qingyan.core.widget.R.color.phone_code_resend, rightOnClickListener).show();



    }

    /**
     * Returns true with no dialog when notifications are enabled. Otherwise it shows the dialog on
     * every call, with no per-key check, and returns false right after show(), without waiting for
     * the user's choice.
     */
    public boolean checkNotificationPermissionEveryOne(String title, String content, View.OnClickListener leftOnClickListener, View.OnClickListener rightOnClickListener) {
        if (NotificationHelper.areNotificationsEnabled(this)) {
            return true;
        }

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
        customAlertDialog.build().setTitle(title).setMessage(content).setNegativeButton("关闭", com.torrator.qingyan.core.widget.R.color.phone_code_resend, leftOnClickListener).setPositiveButton("去设置", com.torrator.qingyan.core.widget.R.color.phone_code_resend, rightOnClickListener).show();

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A share result takes priority. The authorize callback runs only while
        // AppConfig.weiboAuthPending is set, and with no wbApi the result is ignored.
        if (WeiboManager.wbApi != null) {
            if (data != null && data.hasExtra("_weibo_resp_errcode")) {
                WeiboManager.wbApi.doResultIntent(data, this);
            } else if (AppConfig.getInstance().weiboAuthPending) {
                WeiboManager.wbApi.authorizeCallback(this, requestCode, resultCode, data);
            }


        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Force-dark pages skip the refresh and keep the icon that came with their dark layout.
        if (currentPageIsForceDark) {
            return;
        }
        View floatView = FloatWindowManager.getView("float_window_return");
        if (floatView != null) {
            ImageView ivFloatBack = floatView.findViewById(com.torrator.qingyan.common.R.id.iv_float_back);
            // Reloads the icon from resources so that it resolves against the new configuration,
            // such as a day/night switch.
            Drawable drawable = getResources().getDrawable(com.torrator.qingyan.common.R.drawable.icon_float_return_btn);
            ivFloatBack.setImageDrawable(drawable);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Has to happen before super.onCreate, which is what reads the bundle.
        if (bundle != null) {
            // 丢弃已保存的 Fragment 状态
            bundle.remove("android:fragments");
        }
        super.onCreate(bundle);
        // Paired with removeActivity in onDestroy.
        AMApplication.getInstance().pushActivity(this);
        // Only logged-out sessions listen for auth results. onLoginSuccess detaches the observer
        // once login completes.
        if (!AppConfig.getInstance().isLoggedIn()) {
            Log.d(TAG, "wxObserver: 注册广播监听");
            registerWxLogin();
        }
    }

    @Override
    public void onDestroy() {
        AMApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onComplete() {

    }

    /**
     * Stops further auth events from starting WeChat binding. Any exception from the removal is
     * printed and swallowed.
     */
    public void onLoginSuccess() {
        try {
            WeChatApi.authEvents.removeObserver(wxObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 注册本地广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_local_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);
        // The observer is tied to this activity's lifecycle and removed again in onStop.
        // MqttManager.start() is called on every resume.
        if (MqttManager.getInstance() != null && MqttManager.getInstance().liveData() != null) {
            MqttManager.getInstance().liveData().observe(this, mqttObserver);
        }

        if (MqttManager.getInstance() != null) {
            MqttManager.getInstance().start();
        }

        // 根据跳转结果检查状态
        if (AliAuthUtils.jumpResult == 2) {
            NativeCallUtil.checkRewardStatus(this);
        } else if (AliAuthUtils.jumpResult == 1) {
            NativeCallUtil.checkWalletSignStatus(this);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Any Throwable from the framework's save is logged and swallowed so that stopping can
        // continue. The bundle may then be missing some state.
        try {
            super.onSaveInstanceState(bundle);
        } catch (Throwable th) {
            Logger.error("BaseActivity#onSaveInstanceState", th);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // 在 Activity 停止时，移除通知栏消息监听器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        if (MqttManager.getInstance() != null && MqttManager.getInstance().liveData() != null) {
            MqttManager.getInstance().liveData().removeObserver(mqttObserver);
        }

        // Once this runs, shouldInterceptBack returns false, because backUrl is null.
        if (showBackFloatWindow) {
            FloatWindowManager.dismiss("float_window_return", true);
            showBackFloatWindow = false;
            backUrl = null;
            backBtnName = null;
        }
    }

    /**
     * Both extras are stored even when validation fails. The button is shown only when
     * isValidBackUrl accepts the URL and resolveButtonName returns a non-empty string. That result
     * only gates the display: the button shows backBtnName and a click opens backUrl.
     */
    public void parseAndShowFloatBackBtn(Intent intent) {
        if (intent == null) {
            return;
        }
        backBtnName = intent.getStringExtra("jmlink_back_btn_name");
        backUrl = intent.getStringExtra("jmlink_back_url");

        if (!BackUrlUtil.isValidBackUrl(backUrl)) {
            return;
        }

        String realBackUrl = BackUrlUtil.resolveButtonName(backUrl, backBtnName);
        if (realBackUrl.isEmpty()) {
            return;
        }

        showFloatBackBtn(backBtnName);

    }

    /**
     * LiveData removes this observer automatically when the activity is destroyed.
     */
    public void registerWxLogin() {
        WeChatApi.authEvents.observe(this, wxObserver);
    }

    /**
     * isLight is true for a light root background (see isLightBackground), and it turns on the light
     * status bar appearance with dark icons. API 30+ uses the WindowInsetsController, while older
     * versions use the matching system UI flags. Both paths hide the navigation bar until the user
     * swipes.
     */
    public void setupBaseFullscreen(View rootView) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        boolean isLight = isLightBackground(rootView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw behind the system bars. The insets listener below then pushes the
            // root view down by the status-bar height.
            window.setDecorFitsSystemWindows(false);

            WindowInsetsController windowInsetsController =
                    window.getInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.hide(WindowInsets.Type.navigationBars());
                windowInsetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (isLight) {
                    windowInsetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                } else {
                    windowInsetsController.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }


            }
        } else {
            int targetFlags;
            if (isLight) {
                targetFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                targetFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 内容延伸到状态栏
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            }
            window.getDecorView().setSystemUiVisibility(targetFlags);
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 监听 Insets，把顶部 inset 设为 paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyWindowInsets(v, insets));

        // Forces an insets pass now, so the padding is applied even if insets were already
        // dispatched before the listener was set.
        ViewCompat.requestApplyInsets(rootView);
    }


    /**
     * Logs, then starts WeChat binding with the auth code, the same call that handleWxLogin makes.
     */
    public final void wxObserver(WeChatApi.WeChatAuthResp result) {
        Log.d(TAG, "wxObserver: 收到登录成功广播");
        ActivityNavigator.handleWechatBinding(this, result.code);
    }


    /**
     * @return 是否需要拦截返回
     */
    public boolean shouldInterceptBack() {
        // A non-null backUrl that passes isValidBackUrl is opened and the back press is
        // intercepted. onStop clears it.
        if (backUrl != null && BackUrlUtil.isValidBackUrl(backUrl)) {
            BackUrlUtil.openBackUrl(backUrl, this);
            return true;
        }

        return false;
    }

    /**
     * Example: on a screen 2000px tall, startY is 1400, so the button starts at the left edge 70%
     * of the way down and snaps to an edge when dragged. The float_window_return tag is how
     * onConfigurationChanged and onStop find this window.
     */
    public void showFloatBackBtn(String backBtnName) {

        int layoutId = com.torrator.qingyan.common.R.layout.view_float_return_btn;
        if (currentPageIsForceDark) {
            //强制暗色模式
            layoutId = com.torrator.qingyan.common.R.layout.view_float_return_btn_dark;
        }

        int startY = (int) (ScreenUtils.getScreenHeight(this) * 0.7F);
        FloatWindowManager.with(this).setLayout(layoutId,
                        view -> bindFloatBackView(backBtnName, view)
                )
                .setPosition(0, startY)  // 初始位置
                .setGravity(FloatGravity.LEFT)
                .setEdgeSnap(true)
                .setTag("float_window_return") // 悬浮窗tag
                .show();

        // Tells onStop that it must dismiss this window and clear the back target.
        showBackFloatWindow = true;
    }

}
