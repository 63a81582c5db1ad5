/*
 * Hosts the SMS-code login screen, along with the static entry points that choose between one-key
 * login and this screen. Two fragments share one container and are swapped by show and hide, and
 * mCheckFragementIsShow records which one is visible. LoginEvent messages on EventBus drive the
 * work: onLoginEvent is subscribed on the main thread only while the activity is resumed, and it
 * dispatches each message to requestPhoneCode, verifyPhoneCode or a page switch. Network calls run
 * on the background executor and report back either by posting another LoginEvent or by posting to
 * a main-thread Handler. The direct-login entry re-initialises JVerification first and opens this
 * activity when one-tap login fails.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.StringUtils;
import app.util3.ActivityStateHelper;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.BackgroundExecutor;
import app.util3.HttpUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.WebUrls;
import app.util3.WindowUtils;
import app.dialog.LoadingDialogManager;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.RequestCallback;

import com.google.gson.Gson;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.bean.LoginResponseData;
import com.torrator.qingyan.feature.login.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.logging.Logger;
import loginutils.LoginUtils;

public class LoginActivity extends BaseActivity {
    private String TAG = "LoginActivity";
    public static final int DEFAULT_FLAG = 0;
    private FragmentManager mManager;
    private LoginFragment mLoginFragment;
    private LoginCheckFragment mCheckFragment = null;
    /**
     * True while the code-check fragment is visible. It drives back handling, the swipe gesture
     * and isCheckFragmentShown, and onCreate rebuilds it from the restored fragments.
     */
    private boolean mCheckFragementIsShow = false;
    private Bundle bundle = null;
    protected Context mContext;
    private GestureDetector mGestureDetector;
    private boolean isShowDirectLogin;
    /**
     * Comes from the isShowBack extra, default false; when false, a back press on the login page
     * also moves the task to the background.
     */
    private boolean isShowBack;

    /**
     * Both branches pass isClose through unchanged, so this behaves as startDirectLogin(activity,
     * isClose).
     */
    public static void retryDirectLogin(Activity activity, boolean isClose) {
        if (isClose) {
            startDirectLogin(activity, true);
        } else {
            startDirectLogin(activity, false);
        }
    }
    //从别处进入登录Activity的入口
    public static void gotoLoginActivity(Activity act){
        try{
            // Posting to the main looper lets callers on any thread reach the UI-bound routing;
            // any exception thrown by the post is swallowed.
            new Handler(Looper.getMainLooper()).post(() -> {
                routeToLogin(act);
            });
        }catch (Exception e){}
    }

    public static void routeToLogin(Activity act) {
        // The one-key screen is used when it is enabled; otherwise direct login is prepared
        // without finishing the caller.
        if (OneKeyLoginRouter.isFlyVerifyEnabled()) {
            FlyLoginActivity.start(act);
        } else {
            prepareDirectLogin(act, false);
        }
    }

    public static void prepareDirectLogin(Activity activity, boolean isClose) {
        // Stops when the activity is no longer usable, before any dialog is shown on it.
        if (ActivityStateHelper.INSTANCE.isInvalid(activity)) return;

        DirectLoginUtil.recordLauncherCaller(activity);
        // Clearing the flag first means onFailed in startDirectLogin takes its not-logged-in
        // branch, unless something sets the flag again in the meantime.
        if (AppConfig.getInstance().isLoggedIn()) {
            AppConfig.getInstance().setLoggedIn(false);
        }
        // The loading dialog stays up until one of startDirectLogin's callbacks dismisses it.
        LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "加载中...");
        // Any open authorization page and any cached pre-login result are discarded before init,
        // so the attempt starts from a fresh state.
        JVerificationInterface.dismissLoginAuthActivity();
        JVerificationInterface.clearPreLoginCache();
        JVerificationInterface.init(AppContext.getInstance().getContext(), new RequestCallback<String>() {
            @Override
            public void onResult(int code, String result) {
                // Proceeds whatever the result code, so a failed init still reaches the one-tap
                // attempt and its fallback.
                retryDirectLogin(activity, isClose);
            }
        });

    }

    public static void startDirectLogin(Activity activity, boolean isClose) {
        DirectLoginUtil.tryOneTapLogin(activity, isClose, new OnCallBack() {
            @Override
            public void onFailed() {
                // On failure the login screen opens with back shown; in the logged-in branch the
                // task is also cleared, so the new screen becomes the task's only activity.
                LoadingDialogManager.getInstance().dismiss();
                if (activity != null && !AppConfig.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("isShowBack", true);
                    activity.startActivity(intent);
                } else if (activity != null && AppConfig.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("isShowBack", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
                // With isClose, the calling activity is finished after the login screen is
                // launched.
                if (isClose) {
                    activity.finish();
                }
            }

            @Override
            public void onSuccess() {
                LoadingDialogManager.getInstance().dismiss();
            }
        });
    }

    public final void requestPhoneCode(LoginEvent loginEvent) {
        final String phoneNum = loginEvent.getPhoneNum();
        // The captcha request runs off the main thread. Each outcome ends in an event, a
        // main-thread post or a toast through onVerifyCodeFailed.
        BackgroundExecutor.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                String vcBody = LoginUtils.sendLoginCaptcha(phoneNum);
                if (StringUtils.isEmptyOrNull(vcBody)) {
                    Analytics.getInstance().sendError("enterto_check_page", vcBody);
                    onVerifyCodeFailed(LoginActivity.this);
                    return;
                }
                try {
                    Gson gson = new Gson();
                    LoginResponseData responseData = gson.fromJson(vcBody, LoginResponseData.class);
                    // Status 0 means the code was sent: the posted event reaches onLoginEvent on
                    // the main thread, which switches to the check page. Any other status shows
                    // the server's message instead.
                    if (responseData.getStatus() == 0) {
                        Analytics.getInstance().sendEvent("pf", "denglu", "verifyCode_reponse_pushvc", "短信验证码已发送");
                        EventBus.getDefault().post(new LoginEvent("enterto_check_page", phoneNum));
                    } else {
                        new Handler(Looper.getMainLooper())
                                .post(() -> showResponseMessage(responseData));
                    }
                } catch (Exception e) {
                    Analytics.getInstance().sendErrorWithCode("denglu", "verifyCode_err", 0, e.getMessage());
                    onVerifyCodeFailed(LoginActivity.this);
                }
            }

            private void showResponseMessage(LoginResponseData responseData) {
                ToastUtils.showToastOnMain(LoginActivity.this, responseData.getMessage());
            }
        });

    }

    /**
     * Verifies the code off the main thread; on success, the activity passed in is handed to
     * completeLogin.
     */
    public final void verifyPhoneCode(LoginEvent loginEvent, final Activity activity) {
        final String phoneNum = loginEvent.getPhoneNum();
        final String code = loginEvent.getCode();
        Logger.logWithTag(TAG, "phoneNum: " + phoneNum);
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The returned string is parsed as a JSON object holding access_token and
                // refresh_token; an empty result means the login call failed.
                String cookie = LoginUtils.phoneLogin(phoneNum, code);
                Logger.logWithTag(TAG, "cookie empty: " + TextUtils.isEmpty(cookie));

                if (TextUtils.isEmpty(cookie)) {
                    // onLoginEvent in this class ignores check_phone_code_error, so only other
                    // LoginEvent subscribers can act on it.
                    EventBus.getDefault().post(new LoginEvent("check_phone_code_error"));
                } else {
                    try {
                        JSONObject dataObject = new JSONObject(cookie);
                        // getString throws when a key is missing; that lands in the catch below,
                        // which posts the same error event as an empty reply.
                        String accessToken = dataObject.getString("access_token");
                        String refreshToken = dataObject.getString("refresh_token");
                        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                            // The flag is set and completeLogin runs on this background thread,
                            // while the keyboard is hidden separately on the main thread.
                            AppConfig.getInstance().setLoggedIn(true);
                            new Handler(Looper.getMainLooper())
                                    .post(() -> hideKeyboardOnMain());
                            DirectLoginUtil.completeLogin(accessToken, refreshToken, activity);
                        } else {
                            EventBus.getDefault().post(new LoginEvent("check_phone_code_error"));
                            Analytics.getInstance().sendError("check_phone_code_error", cookie);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Analytics.getInstance().sendErrorWithCode("denglu", "token_parse", 0, e.toString());
                        EventBus.getDefault().post(new LoginEvent("check_phone_code_error"));
                    }
                }
            }


            private void hideKeyboardOnMain() {
                WindowUtils.hideKeyboard(LoginActivity.this, LoginActivity.this);
            }
        });
    }

    private void showVerifyCodeError() {
        // Chooses the toast by connectivity: with no network it shows a network message, otherwise
        // a generic code-failure message.
        if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络异常，请检查网络");
        } else {
            ToastUtils.showToastOnMain(LoginActivity.this, "获取验证码失败");
        }
    }

    public final void showCheckPage(LoginEvent loginEvent) {
        FragmentTransaction transaction = mManager.beginTransaction();
        // The check fragment is created and added only once, under the tag that onCreate uses to
        // find it after recreation; later calls only show it.
        if (mCheckFragment == null) {
            mCheckFragment = new LoginCheckFragment();
            transaction.add(R.id.fl_login_content, mCheckFragment, "checkFragment");
        }
        transaction.show(mCheckFragment);
        transaction.hide(mLoginFragment);
        mCheckFragementIsShow = true;
        transaction.commit();
        String phoneNum = loginEvent.getPhoneNum();
        // Posted sticky so the check fragment still receives the phone number even if it
        // subscribes after this post.
        EventBus.getDefault().postSticky(new LoginEvent("check_page_enter", phoneNum));
        Analytics.getInstance().sendPageView("denglu", "code_page");
    }

    public final void showLoginPage() {
        FragmentTransaction transaction = mManager.beginTransaction();
        transaction.show(mLoginFragment);
        // Requires mCheckFragment to exist, which holds once showCheckPage has run or the fragment
        // was restored.
        transaction.hide(mCheckFragment);
        // Clears the typed code so the next visit to the check page starts empty.
        mCheckFragment.clearCodeInput();
        mCheckFragementIsShow = false;
        transaction.commit();
        Analytics.getInstance().sendPageView("denglu", "login_page");
    }

    public final void postVerifyCodeError() {
        new Handler(Looper.getMainLooper())
                .post(() -> showVerifyCodeError());
    }

    /**
     * Called from the background executor; postVerifyCodeError moves the toast onto the main
     * thread.
     */
    public static void onVerifyCodeFailed(LoginActivity activity) {
        activity.postVerifyCodeError();
    }

    /**
     * Keeps the launch extras in bundle; a null intent leaves bundle null.
     */
    public final void readIntentBundle() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        bundle = intent.getExtras();
    }

    @Override
    public void onBackPressed() {
        // shouldInterceptBack from BaseActivity is checked first, and when it returns true nothing
        // else happens.
        if (shouldInterceptBack()) {
            return;
        }
        // On the check page, back returns to the login page through the same event that the swipe
        // gesture posts.
        if (mCheckFragementIsShow) {
            EventBus.getDefault().post(new LoginEvent("backto_login_page"));
        } else {
            // Without isShowBack, the task is sent to the background before the default back
            // handling runs.
            if (!isShowBack) {
                moveTaskToBack(true);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeLoginUiActivity in onDestroy.
        DirectLoginUtil.addLoginUiActivity(this);

        WindowUtils.hideNavigationBar(getWindow());
        setContentView(R.layout.activity_login);

        setupFullscreenShow();
        // 状态栏"沉浸式"（即全透明，使用浅色背景时状态栏图标设置成黑色的）
        final Window window = getWindow();
        WindowUtils.setLightStatusBar(window, !ThemeUtils.isDarkMode(this));

        readIntentBundle();
        mContext = this;

        //根据分辨率计算dp值
        DisplayMetrics dm = new DisplayMetrics();
        // The display density is stored globally for later dp conversions.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = dm.density;
        AppConfig.getInstance().setDensity(scale);

        // Direct login is offered only when one-key login is available and the caller did not pass
        // isShowDirectLogin as false (the default is true).
        isShowDirectLogin = OneKeyLoginRouter.isOneKeyAvailable(this)
                && getIntent().getBooleanExtra("isShowDirectLogin", true);
        isShowBack = getIntent().getBooleanExtra("isShowBack", false);
        mManager = this.getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragments, so they are found by
        // tag. The visible page is read from whether the check fragment is hidden: for example, an
        // existing check fragment that is not hidden restores mCheckFragementIsShow as true.
        if (savedInstanceState != null) {
            mLoginFragment = (LoginFragment) mManager.findFragmentByTag("loginFragment");
            mCheckFragment = (LoginCheckFragment) mManager.findFragmentByTag("checkFragment");
            mCheckFragementIsShow = !(mCheckFragment == null || mCheckFragment.isHidden());
        }

        // A new login fragment is added only when none was restored, so recreation never adds a
        // duplicate.
        if (mLoginFragment == null) {
            mLoginFragment = LoginFragment.newInstance(isShowDirectLogin, isShowBack);
            FragmentTransaction transaction = mManager.beginTransaction();
            transaction.add(R.id.fl_login_content, mLoginFragment, "loginFragment");
            transaction.show(mLoginFragment);
            transaction.commit();
        }

        Analytics.getInstance().sendPageView("denglu", "login_page");

        // A non-empty from extra adds a second page view that names the entry source.
        String from = getIntent().getStringExtra("from");
        if (getIntent() != null && !TextUtils.isEmpty(from)) {
            Analytics.getInstance().sendPageView("denglu", "from_" + from);
        }
        mGestureDetector = new GestureDetector(this, new MyGestureDetector());

        // Both web activities are loaded by class name; if the class is missing, the click only
        // sends its analytics event.
        findViewById(R.id.tv_login_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Class<?> webActivity = Class.forName("com.torrator.qingyan.setting.CWebviewActivity");
                    Intent intent = new Intent(getBaseContext(), webActivity);
                    intent.putExtra("url", getResources().getString(R.string.about_url));
                    intent.putExtra("title", getResources().getString(R.string.about_title));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                }
                Analytics.getInstance().sendClick("denglu", "sdbar_aboutus");
            }
        });

        findViewById(R.id.tv_login_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Class<?> webActivity = Class.forName("com.torrator.qingyan.FullScreenWebViewContainerActivity");
                    Intent intent = new Intent(getBaseContext(), webActivity);
                    intent.putExtra("url", WebUrls.feedbackUrl());
                    intent.putExtra("title", getResources().getString(R.string.feedback_title));
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                }
                Analytics.getInstance().sendClick("denglu", "sdbar_feedback");
            }
        });

        // Also run in onNewIntent, so a reused instance applies the new intent as well.
        parseAndShowFloatBackBtn(getIntent());
    }

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 验证码页右滑返回登录页
            if (mCheckFragementIsShow && e1 != null && e2 != null) {
                if (e2.getX() - e1.getX() > AppConfig.minFlingDistance) {
                    EventBus.getDefault().post(new LoginEvent("backto_login_page"));
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Logs the new intent's from value as a page-view parameter, then reapplies the float back
        // button.
        if (intent != null) {
            Map<String, String> pidKv = new HashMap<>();
            pidKv.put("ct", "login_onNewIntent");
            pidKv.put("ctvl", intent.getStringExtra("from"));
            Analytics.getInstance().sendPageViewWithParams("denglu", pidKv);

            parseAndShowFloatBackBtn(intent);
        }
    }

    @Override
    public void onDestroy() {
        DirectLoginUtil.removeLoginUiActivity(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The subscription exists only between onResume and onPause, so non-sticky events posted
        // while paused are missed. EventBus throws on a second register, so these two calls must
        // stay paired.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * MAIN thread mode delivers events on the main thread, so posts from background threads, such
     * as the one in requestPhoneCode, can run fragment transactions here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent loginEvent) {
        String message = loginEvent.getMessage();
        // Events without a message are logged and ignored, and unknown messages fall through
        // without effect.
        if (TextUtils.isEmpty(message)) {
            Logger.log(TAG + " onLoginEvent called, but ");
            return;
        }

        if (message.equals("enterto_check_page")) {
            showCheckPage(loginEvent);
        } else if (message.equals("get_phone_code")) {
            requestPhoneCode(loginEvent);
        } else if (message.equals("check_phone_code")) {
            verifyPhoneCode(loginEvent, LoginActivity.this);
        } else if (message.equals("backto_login_page")) {
            showLoginPage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumes reach this method and feed the swipe-back
        // detector.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * 设定全屏显示
     */
    public final void setupFullscreenShow() {
        final Window window = getWindow();

        // The translucent-status flag is added and then cleared, so it ends up off;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Layout-fullscreen lets content draw under the status bar. Hide-navigation with
        // immersive-sticky keeps the navigation bar hidden until the user swipes it in, and the
        // light-status flag gives dark status icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * A static accessor that lets other classes read which page is visible.
     */
    public static boolean isCheckFragmentShown(LoginActivity act) {
        return act.mCheckFragementIsShow;
    }
}
