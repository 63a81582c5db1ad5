/*
 * Runs the app's quick-login flows and tears down the login screens when a flow ends.
 * tryOneTapLogin checks the JVerification SDK, pre-fetches the phone number against a 3-second
 * watchdog, and on success calls startOneTapLogin. startOneTapLogin builds the custom auth page
 * through buildAuthUiConfig, configureAuthUi and the view builders, then starts the auth. The auth
 * page's icons lead to WeChat or national-network identity login instead. Once the server reports
 * a login, the one-tap, WeChat and national-network routes each end in completeLogin, which stores
 * tokens, fetches user info and calls quitLogin. Two static fields, the registered login
 * activities and a weak launcher-caller reference, decide whether quitting goes home or only
 * closes the login screens.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.CustomAlertDialog;
import app.dialog.LoadingDialogManager;
import app.util.ScreenUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.BackgroundExecutor;
import app.util3.CookieUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WebUrls;

import auth.LoginManager;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyLoginBtClickCallback;
import cn.jiguang.verifysdk.api.JVerifyLoginBtClickListener;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.PrivacyBean;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.wh.auth.WAuthService;
import cn.wh.auth.bean.Result;
import cn.wh.auth.bean.WParams;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.feature.login.R;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import wechat.WeChatApi;

import app.logging.Logger;

import loginutils.LoginUtils;

/**
 * Stateless helpers plus two static fields shared by every caller, so activities must register and
 * unregister themselves for the teardown logic to see them.
 */
public class DirectLoginUtil {
    private static final String TAG = "DirectLoginUtil";
    /**
     * Held weakly so this static field does not keep a destroyed activity in memory; only
     * recordLauncherCaller writes it, and it is null whenever the last recorded caller was not the
     * launcher activity.
     */
    private static WeakReference<Activity> sLauncherCaller = null;
    /**
     * Copy-on-write, so the loops in shouldFinishWholeTask and finishLoginActivities iterate over
     * a snapshot and do not throw ConcurrentModificationException if an activity removes itself
     * while they run.
     */
    private static final List<Activity> sLoginUiActivities = new CopyOnWriteArrayList<>();

    /**
     * Null and duplicate registrations are ignored, so each activity appears once, in registration
     * order; that order matters because shouldFinishWholeTask treats the first activity that is
     * not finishing as the root of the login flow.
     */
    public static void addLoginUiActivity(Activity activity) {
        if (activity != null && !sLoginUiActivities.contains(activity)) {
            sLoginUiActivities.add(activity);
        }
    }

    /**
     * Removing an activity that was never added, or null, leaves the list unchanged.
     */
    public static void removeLoginUiActivity(Activity activity) {
        sLoginUiActivities.remove(activity);
    }

    /**
     * Decides whether leaving login should route to home instead of just closing the login
     * screens. With no live login activity, it returns true only for a null, finishing or launcher
     * current activity. If the first live login activity is its task's root, it returns true.
     * Otherwise it returns true only while the recorded launcher caller is still alive. Example:
     * login opened over the launcher activity A, with A still running, gives true, so
     * dismissLoginFlow navigates home.
     */
    public static boolean shouldFinishWholeTask(Activity currentActivity) {
        Activity rootActivity = null;
        for (Activity loginActivity : sLoginUiActivities) {
            if (!loginActivity.isFinishing()) {
                rootActivity = loginActivity;
                break;
            }
        }
        if (rootActivity == null) {
            return currentActivity == null
                    || currentActivity.isFinishing()
                    || isLauncherActivity(currentActivity);
        }
        if (rootActivity.isTaskRoot()) {
            return true;
        }
        Activity caller = sLauncherCaller != null ? sLauncherCaller.get() : null;
        return caller != null && !caller.isFinishing() && !caller.isDestroyed();
    }

    /**
     * Compares the exact runtime class name with the component of the package's launch intent, so
     * a subclass of the launcher class gives false, and so does any activity when the package has
     * no launch intent.
     */
    public static boolean isLauncherActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        Intent launchIntent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        ComponentName launchComponent = launchIntent == null
                ? null
                : launchIntent.getComponent();
        return launchComponent != null
                && TextUtils.equals(launchComponent.getClassName(), activity.getClass().getName());
    }

    /**
     * Login activities themselves are skipped, so moving from one login screen to another keeps
     * the caller recorded earlier. Any other caller overwrites it: the launcher activity is
     * stored, anything else clears it.
     */
    public static void recordLauncherCaller(Activity currentActivity) {
        if (currentActivity == null || sLoginUiActivities.contains(currentActivity)) {
            return;
        }
        if (isLauncherActivity(currentActivity)) {
            sLauncherCaller = new WeakReference<>(currentActivity);
        } else {
            sLauncherCaller = null;
        }
    }

    /**
     * Forwards the whole pending Bundle as extras to the activity whose class name is stored under
     * "login_manager_params_activityName". The class is resolved inside the given context's
     * package. Missing params, a null context or an empty name do nothing. Launch failures are
     * only logged.
     */
    public static void startPendingActivity(Activity context) {
        Bundle pendingParams = LoginManager.getInstance().getPendingParams();
        if (pendingParams == null || context == null) {
            return;
        }
        String activityName = pendingParams.getString("login_manager_params_activityName");
        if (TextUtils.isEmpty(activityName)) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName(context, activityName);
            intent.putExtras(pendingParams);
            context.startActivity(intent);
        }catch (Exception e){
            Logger.info("startPendingTarget err: " + e);
        }
    }

    /**
     * Finishes every registered activity that is not already finishing. FlyLoginActivity gets a
     * slide-out-to-bottom exit animation, which must be set right after finish to apply. The list
     * is emptied afterwards, so a later shouldFinishWholeTask sees no login root.
     */
    public static void finishLoginActivities() {
        for (Activity activity : sLoginUiActivities) {
            if (!activity.isFinishing()) {
                activity.finish();
                if (activity instanceof FlyLoginActivity) {
                    activity.overridePendingTransition(0, R.anim.slide_out_bottom);
                }
            }
        }
        sLoginUiActivities.clear();
    }

    /**
     * Either navigates home and returns, leaving LoginManager state and the login activities
     * untouched, or runs the LoginManager cleanup, launches the pending target, and finishes the
     * login screens.
     */
    public static void dismissLoginFlow(Activity currentActivity) {
        if (shouldFinishWholeTask(currentActivity)) {
            LoginUtils.navigateToHome(currentActivity);
            return;
        }
        // The status context is optional; closeLogin is only called when one exists.
        if(LoginManager.getInstance().getLoginStatusContext() != null){
            LoginManager.getInstance().getLoginStatusContext().clearStatus();
            LoginManager.getInstance().closeLogin();
        }
        // Marked in progress before the pending activity starts and before finishFlow runs,
        // keeping the order LoginManager sees as: status cleared, in progress, target launched,
        // flow finished.
        LoginManager.getInstance().setInProgress(true);
        startPendingActivity(currentActivity);
        LoginManager.getInstance().finishFlow();
        // Runs last so the login screens are still tracked while the steps above use them
        finishLoginActivities();
    }

    /**
     * Entry point used by the completion callbacks in completeLogin; it only delegates to
     * dismissLoginFlow.
     */
    public static void quitLogin(Activity activity) {
        dismissLoginFlow(activity);
    }

    public static void startOneTapLogin(Activity activity,boolean finishActivityAfterLogin) {
        // The page config is applied first so the auth page that loginAuth opens is built from it;
        // it carries finishActivityAfterLogin into the close button's handler.
        JVerificationInterface.setCustomUIWithConfig(buildAuthUiConfig(activity,finishActivityAfterLogin), null);

        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(true);
        settings.setTimeout(5 * 1000);
        JVerificationInterface.loginAuth(activity,false, new VerifyListener() {
            @Override
            public void onResult(int code, String message, String operator, JSONObject operatorReturn) {
                Logger.debug("DirectLoginUtil","一键登录状态"+code);
                // Code 6000 is the only case that proceeds. It records loginType for the "pds"
                // analytics value and saveLoginType call in completeLogin, logs the click, hides
                // the loading dialog, and hands the SDK message to onOneTapLoginResult for the
                // token exchange.
                if (code == 6000) {
                    AppConfig.getInstance().loginType = "一键登录";
                    HashMap<String, String> param = new HashMap<>();
                    param.put("ct", "phone_page_click");
                    param.put("ctvl", "本机号一键登录");
                    Analytics.getInstance().sendClickWithParams("denglu", param);
                    LoadingDialogManager.getInstance().dismiss();
                    onOneTapLoginResult(code,message,activity);

                } else {
                    Logger.debug("DirectLoginUtil","一键登录失败"+code+message);
                    // Every other code ends the attempt: the login status is closed when one
                    // exists, and the caller is finished only when the caller asked for that.
                    if(LoginManager.getInstance().getLoginStatusContext() != null){
                        Logger.info("-----> DirectLoginUtil - loginAuth onResult - close");
                        LoginManager.getInstance().closeLogin();
                    }
                    if (finishActivityAfterLogin) {
                        activity.finish();
                    }
                }
            }
        }, new AuthPageEventListener() {

            @Override
            public void onEvent(int cmd, String msg) {
                Logger.debug("DirectLoginUtil","一键登录状态"+cmd+msg);
                // Events 6 and 7 set and clear WebUrls.debugEnvironment. That flag is read when
                // the third-party icons are clicked, to decide whether the app's confirm dialog
                // runs first. tryOneTapLogin resets it to false before each attempt.
                if (cmd == 6) {
                    WebUrls.debugEnvironment = true;
                } else if (cmd == 7) {
                    WebUrls.debugEnvironment = false;
                }
            }
        });
    }

    /**
     * For code 6000, the exchange through LoginUtils.jiguangLogin runs on the background executor,
     * and its result is handled back on the UI thread. The result is expected to be JSON holding
     * access_token and refresh_token. An empty result, or a missing key (which throws
     * JSONException), shows a failure toast and opens LoginActivity with a back button. Code 6002
     * ends silently, and any other code only shows the toast.
     */
    public static void onOneTapLoginResult(int code, String message, Activity activity) {
        if (code == 6000) {
            BackgroundExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String cookie = LoginUtils.jiguangLogin(message);
                    LoadingDialogManager.getInstance().dismiss();
                    Logger.debug(TAG, "cookie empty: " + TextUtils.isEmpty(cookie));
                    activity.runOnUiThread(() -> {
                        if (TextUtils.isEmpty(cookie)) {
                            ToastUtils.showToastOnMain(activity, "一键登录失败");
                            Intent intent = new Intent(activity,LoginActivity.class);
                            intent.putExtra("isShowBack",true);
                            activity.startActivity(intent);
                        } else {
                            try {
                                JSONObject dataObject = new JSONObject(cookie);
                                String accessToken = dataObject.getString("access_token");
                                String refreshToken = dataObject.getString("refresh_token");
                                // Logged-in is set before completeLogin, because completeLogin's
                                // success callback only calls onLoginSuccess when this flag is
                                // already true.
                                AppConfig.getInstance().setLoggedIn(true);
                                completeLogin(accessToken, refreshToken, activity);
                            } catch (JSONException e) {
                                Logger.error(TAG, "one tap login parse err: " + e);
                                ToastUtils.showToastOnMain(activity, "一键登录失败");
                                Intent intent = new Intent(activity,LoginActivity.class);
                                intent.putExtra("isShowBack",true);
                                activity.startActivity(intent);
                            }
                        }
                    });
                }
            });
        } else if (code != 6002) {
            ToastUtils.showToastOnMain(activity, "一键登录失败");
        }
    }

    /**
     * Adds an "other ways to log in" text-plus-arrow row to the auth page. The row is 40dp tall
     * and full width, placed 315dp below the page top, just under the privacy offset configured in
     * configureAuthUi. Tapping it logs the click and opens LoginActivity with a back button and
     * isShowDirectLogin set to false. A null activity adds nothing.
     */
    public static void addOtherLoginMethodEntry(Activity activity, JVerifyUIConfig.Builder builder, List<PrivacyBean> privacyBeans) {
        if (activity == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout loginMethodLayout = new LinearLayout(activity);
        loginMethodLayout.setOrientation(LinearLayout.HORIZONTAL);
        loginMethodLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView tip = new TextView(activity);
        tip.setText("其他方式登录");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = ScreenUtils.dp2px(activity, 4f);

        tip.setLayoutParams(layoutParams);

        // Force-dark is turned off on Android Q and later so the system does not recolor the text.
        // The color is instead chosen below from the app context's dark-mode state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tip.setForceDarkAllowed(false);
        }
        int color;
        if (ThemeUtils.isDarkMode(AppContext.getInstance().getContext())) {
            color = R.color.other_phone_login;
        } else {
            color = R.color.text_Blue1;
        }
        tip.setTextColor(activity.getColor(color));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        ImageView arrow = new ImageView(activity);
        arrow.setImageResource(R.drawable.ic_right_blue);
        arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loginMethodLayout.addView(tip);
        loginMethodLayout.addView(arrow);

        layout.addView(loginMethodLayout);

        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(activity, 40f));
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomParams.setMargins(0, ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 315f), 0, 0);
        layout.setLayoutParams(bottomParams);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.addCustomView(layout, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                // 打标
                HashMap<String, String> params = new HashMap<>();
                params.put("ct", "phone_page_click");
                params.put("ctvl", "验证码登录");
                Analytics.getInstance().sendClickWithParams("denglu", params);
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("isShowBack", true);
                intent.putExtra("isShowDirectLogin", false);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * loginType is set before the activity check, so it changes even when the method returns early
     * for a null or finishing activity.
     */
    public static void loginByNationalNetwork(Activity activity){
        AppConfig.getInstance().loginType = "国网";
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Analytics.getInstance().sendClick("denglu_phone", "Netsafe_login_click");
        // A random UUID without dashes gives a 32-character hex sequence. The same value goes to
        // analytics here and is later sent as biz_seq in onNationalAuthResult, so both carry one
        // identifier per attempt.
        String bizSeq = UUID.randomUUID().toString().replaceAll("-","");
        Logger.debug("DirectLoginUtil", "onResult: " + bizSeq);
        WParams wParams = new WParams("ORG_ID_PLACEHOLDER","APP_ID_PLACEHOLDER",bizSeq,0);
        WAuthService mService = new WAuthService(activity, wParams);
        Analytics.getInstance().sendPerfWithValue("denglu", "login_national", bizSeq);
        // The auth result is handled by onNationalAuthResult, which rechecks the activity because
        // it may have finished while the auth ran.
        mService.getAuthResult(result -> {
            onNationalAuthResult(activity, bizSeq, result);
        });
    }

    /**
     * Pre-fetches the number, then opens the one-tap page; onCallBack hears exactly one of
     * onSuccess or onFailed per call. When the SDK is not initialised or verification is
     * unavailable, it fails at once and starts no timer. Otherwise a preLogin result and a
     * 3-second main-thread timer race each other.
     */
    public static void tryOneTapLogin(final Activity activity,final boolean finishActivityAfterLogin, OnCallBack onCallBack) {
        boolean isInitSuccess = JVerificationInterface.isInitSuccess();
        boolean isCheck = JVerificationInterface.checkVerifyEnable(activity);
        Logger.debug("DirectLoginUtil", "gotoLogin: " + isInitSuccess + "/" + isCheck);

        // One-element arrays let the anonymous listener and the timer both read and change these
        // flags, since captured locals must be effectively final.
        final boolean[] isGetPhone = {false};
        final boolean[] isCountDown = {false};
        final long statTime = System.currentTimeMillis();
        if (isInitSuccess && isCheck) {
            // Any auth page already shown is dismissed, and the event flag is reset, so each
            // attempt starts from the same state.
            JVerificationInterface.dismissLoginAuthActivity();
            WebUrls.debugEnvironment = false;
            JVerificationInterface.preLogin(false,activity, 2000, new PreLoginListener() {
                @Override
                public void onResult(int code, String message, JSONObject object) {
                    // isGetPhone is set whether or not the result is used, so the timer never
                    // reports a timeout after any result. A result that comes after the timer
                    // fired (isCountDown true) is dropped. Example: a result at 2.5s is handled
                    // and the 3s timer does nothing. A result at 3.4s is ignored, because onFailed
                    // was already sent at 3s.
                    isGetPhone[0] = true;
                    if (!activity.isFinishing() && !isCountDown[0]) {
                        activity.runOnUiThread(() -> {
                            // Code 7000 counts as success. The analytics extra is the elapsed time
                            // in milliseconds since statTime, and onPreLoginSuccess then opens the
                            // auth page through startOneTapLogin.
                            if (code == 7000) {
                                if (onCallBack != null) {
                                    onCallBack.onSuccess();
                                }
                                Logger.debug("DirectLoginUtil", "预取号成功");
                                Map<String, String> map = new HashMap<>();
                                map.put("ct", "one_login_sucess");
                                map.put("extra", String.valueOf(System.currentTimeMillis() - statTime));
                                Analytics.getInstance().sendPageViewWithParams("one_login", map);
                                onPreLoginSuccess(activity,finishActivityAfterLogin);
                            } else {
                                if (onCallBack != null) {
                                    onCallBack.onFailed();
                                }
                                Map<String, String> map = new HashMap<>();
                                map.put("ct", "one_login_error");
                                // Failure analytics pack the code, message, operator JSON and the
                                // availability check into one string for the report.
                                map.put("extra", "[" + code + "]loginAuth message=" + message + ", operator=" + object +"isCheck_"+isCheck);
                                Analytics.getInstance().sendPageViewWithParams("one_login", map);
                                Logger.debug("DirectLoginUtil", "预取号失败" + code + message);
                            }
                        });
                    }
                }
            });

            // The watchdog is 3 seconds, one second longer than the 2000 ms given to preLogin, so
            // the SDK's own timeout normally reports first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isGetPhone[0]) {
                        Logger.debug("DirectLoginUtil", "一键登录超时");
                        isCountDown[0] = true;
                        if (onCallBack != null) {
                            onCallBack.onFailed();
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("ct", "one_login_error");
                        map.put("extra", "long_times");
                        Analytics.getInstance().sendPageViewWithParams("one_login", map);
                    }

                }
            }, 3 * 1000);
        } else {
            Logger.debug("DirectLoginUtil", "初始化失败");
            if (onCallBack != null) {
                onCallBack.onFailed();
            }
            Map<String, String> map = new HashMap<>();
            map.put("ct", "one_login_init_error");
            map.put("extra", "isInitSuccess_" + isInitSuccess + "_isCheck_" + isCheck);
            Analytics.getInstance().sendPageViewWithParams("one_login", map);
        }
    }

    /**
     * Exchanges a WeChat authorization code for app tokens. The logged-in check runs before the
     * request and again in the callback, so an answer that arrives after another route finished
     * logging in does nothing except hide the loading dialog.
     */
    public static void goToLoginByWechat(String wechatLoginCode, Activity activity) {
        if (AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "登录中...");
        JSONObject json = new JSONObject();
        try {
            json.put("login_code", wechatLoginCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AMServer.loginByWecht(json, new AMRetrofitCallback<LoginData>() {
            @Override
            public void success(LoginData loginData) {
                LoadingDialogManager.getInstance().dismiss();
                if (AppConfig.getInstance().isLoggedIn()) {
                    // user has logged in
                    return;
                }

                // An account the server has not logged in goes to BindPhoneNumberActivity with its
                // union id. A logged-in account goes through completeLogin, after logged-in is set
                // so that completeLogin's success path calls onLoginSuccess.
                if (loginData == null || !loginData.has_login) {
                    Intent intent = new Intent(activity, BindPhoneNumberActivity.class);
                    intent.putExtra("wechat_union_id", loginData.wechat_union_id);
                    activity.startActivity(intent);
                } else {
                    AppConfig.getInstance().setLoggedIn(true);
                    Analytics.getInstance().sendPageView("denglu_phone", "wechat_login_success");
                    completeLogin(loginData.access_token, loginData.refresh_token, activity);
                }
            }

            @Override
            public void failed(int code, String msg) {
                // A failed request only hides the dialog; no message is shown.
                LoadingDialogManager.getInstance().dismiss();
            }
        });
    }

    /**
     * Shared completion for the one-tap, WeChat and national-network routes. Tokens and cookies
     * are stored, remote configs requested, and the user id cleared before the user-info request
     * is issued. On success it reports loginType, saves the user info when present, notifies the
     * activity, and quits the login flow. On failure it quits as well.
     */
    public static void completeLogin(String accessToken, String refreshToken, Activity activity) {
        LoginUtils.saveTokens(accessToken, refreshToken);
        CookieUtils.saveCookies(accessToken, refreshToken);
        LoginUtils.loadRemoteConfigs();
        AppConfig.getInstance().setUserId("");
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo) {
                // 登陆成功打标
                HashMap<String, String> params = new HashMap<>();
                params.put("ct", "login_done");
                params.put("pds", AppConfig.getInstance().loginType);
                Analytics.getInstance().sendPerfWithParams("denglu", params);
                AppConfig.getInstance().saveLoginType(AppConfig.getInstance().loginType);
                if (userInfo == null) {
                    Analytics.getInstance().sendErrorWithCode("denglu", "uinfo_parse_err", 0, "UserInfo object is null.");
                } else {
                    LoginUtils.saveUserInfo(userInfo);
                }

                // Only a BaseActivity caller is notified. Any other activity type throws a
                // ClassCastException, which the empty catch swallows, so the flow continues to
                // quitLogin.
                if (AppConfig.getInstance().isLoggedIn()) {
                    try {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        baseActivity.onLoginSuccess();
                    } catch (Exception e) {
                    }
                }
                DirectLoginUtil.quitLogin(activity);
                LoginUtils.scheduleDailyLoginScore();
            }

            @Override
            public void failed(int code, String msg) {
                // 获取user info失败打标
                Analytics.getInstance().sendPageView("denglu", "get_userinfo_error");
                // quitLogin runs first, so the status context is marked failed and closed only if
                // one still exists after the dismissal's own cleanup.
                DirectLoginUtil.quitLogin(activity);
                if(LoginManager.getInstance().getLoginStatusContext() != null){
                    Logger.info("-----> DirectLoginUtil - saveConfigInfoAfterLogin - mLoginStatusContext - login fail");
                    LoginManager.getInstance().getLoginStatusContext().markLoginFailed();
                    LoginManager.getInstance().closeLogin();
                }
            }
        });
    }
    /**
     * Variant that stores the same tokens and user info, then always launches the given intent as
     * a new task that clears the existing one, whether or not the user-info request succeeds.
     * Unlike completeLogin, it leaves the user id, loginType analytics and the login activities
     * alone.
     */
    public static void completeLoginAndRedirect(String accessToken, String refreshToken, Activity activity, Intent intent) {
        LoginUtils.saveTokens(accessToken, refreshToken);
        CookieUtils.saveCookies(accessToken, refreshToken);
        LoginUtils.loadRemoteConfigs();
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo data) {
                if (data == null) {
                    Analytics.getInstance().sendErrorWithCode("denglu", "uinfo_parse_err", 0, "UserInfo object is null.");
                } else {
                    LoginUtils.saveUserInfo(data);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }

            @Override
            public void failed(int code, String msg) {
                // 获取user info失败打标
                Analytics.getInstance().sendPageView("denglu", "get_userinfo_error");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Thin aliases below keep the SDK callbacks pointed at the named handlers, so the logic lives
     * in one place.
     */
    public static void onPreLoginSuccess(Activity activity,boolean finishActivityAfterLogin){
        startOneTapLogin(activity,finishActivityAfterLogin);
    }

    public static void onLoginButtonClick(String[] strings,Activity activity){
        handleLoginClick(strings,activity);
    }

    public static void showPrivacyCheck(Activity activity,List<PrivacyBean> privacyBeans,Runnable doNext,JVerifyUIConfig.Builder builder){
        showPrivacyConfirmDialog(activity,privacyBeans,doNext,builder);
    }

    /**
     * lastClickSource[0] is filled by the ACTION_DOWN listeners in addThirdPartyLoginIcons. Only
     * "wechatLogin" takes the WeChat branch; any other value, including null when no icon was
     * touched, starts national-network login. When WeChat is not installed, nothing happens and no
     * message is shown.
     */
    public static void handleLoginClick(String[] lastClickSource, Activity activity){
        if (TextUtils.equals("wechatLogin",lastClickSource[0])){
            if (WeChatApi.isInstalled(activity)) {
                // Sends a WeChat authorization request with the user-info scope; loginType and the
                // analytics click are only recorded once the request has been sent.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "zpqy_wechat_login";
                WeChatApi.getApi().sendReq(req);
                AppConfig.getInstance().loginType = "微信";
                HashMap<String, String> params = new HashMap<>();
                params.put("ct", "phone_page_click");
                params.put("ctvl", "微信登录");
                Analytics.getInstance().sendClickWithParams("denglu", params);
            }
        } else{
            HashMap<String, String> params = new HashMap<>();
            params.put("ct", "phone_page_click");
            params.put("ctvl", "国网");
            Analytics.getInstance().sendClickWithParams("denglu", params);
            loginByNationalNetwork(activity);
        }
    }

    /**
     * Besides returning the header view, it sets the auth page background image on the builder for
     * the current theme. The header stacks a logo and a tip text, 28dp below the page top, and
     * configureAuthUi adds it to the page.
     */
    public static LinearLayout buildHeaderView(JVerifyUIConfig.Builder builder,Activity activity){
        if (ThemeUtils.isDarkMode(activity)){
            builder.setAuthBGImgPath("shape_black_bg");
        }else{
            builder.setAuthBGImgPath("shape_white_bg");
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView mAgreementLogo = new ImageView(activity);
        int loginAgreementLogo;
        if (ThemeUtils.isDarkMode(activity)){
            loginAgreementLogo = R.drawable.ic_splash;
        }else{
            loginAgreementLogo = R.drawable.login_title_logo;
        }
        mAgreementLogo.setImageResource(loginAgreementLogo);
        mAgreementLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mAgreementLogo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView mLoginTip = new TextView(activity);
        mLoginTip.setText(R.string.login_tip);
        mLoginTip.setTextColor(activity.getColor(ThemeUtils.isDarkMode(activity)?R.color.white:R.color.engine_text));
        mLoginTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        mLoginTip.setGravity(Gravity.CENTER);
        mLoginTip.setLineSpacing(10f, 1f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side margins of 36dp keep the tip text aligned with the privacy text margins set in
        // configureAuthUi.
        layoutParams.setMargins(ScreenUtils.dp2px(activity, 36f), ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 16f), ScreenUtils.dp2px(activity, 36f),ScreenUtils.dp2px(activity, 16f));
        mLoginTip.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams headParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headParams.setMargins(0,ScreenUtils.dp2px(activity, 28f),0,0);
        layout.setLayoutParams(headParams);
        layout.addView(mAgreementLogo);
        layout.addView(mLoginTip);
        return layout;
    }

    /**
     * Both icons share one custom view, so the SDK reports a single click for the container. Each
     * icon's touch listener records on ACTION_DOWN which icon was pressed before that click
     * arrives. The WeChat icon is added first, on the left with a right margin, and the other icon
     * second, with a left margin.
     */
    public static void addThirdPartyLoginIcons(Activity activity, JVerifyUIConfig.Builder builder, List<PrivacyBean> privacyBeans){
        LinearLayout thirdLoginLayout = new LinearLayout(activity);
        thirdLoginLayout.setId(View.generateViewId());
        thirdLoginLayout.setOrientation(LinearLayout.HORIZONTAL);
        thirdLoginLayout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView night = new ImageView(activity);
        LinearLayout.LayoutParams nationLoginLayoutParams = new LinearLayout.LayoutParams(ScreenUtils.dp2px(36f),ScreenUtils.dp2px(36f));
        
        // The single-slot array is shared by both touch listeners and the click callback; it keeps
        // the last touched icon for every later click.
        String[] lastClickSource = new String[1];
        night.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastClickSource[0] = "nationLogin"; // 记录点击源为国网
                }
                return false;//如果返回true，则后续的事件就不会被处理
            }
        });

        nationLoginLayoutParams.leftMargin = ScreenUtils.dp2px(activity,8f);
        night.setLayoutParams(nationLoginLayoutParams);
        night.setImageResource(R.drawable.icon_login_nation);
        night.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageView mWechatLogin = new ImageView(activity);
        LinearLayout.LayoutParams nationLayoutParams = new LinearLayout.LayoutParams(ScreenUtils.dp2px(36f),ScreenUtils.dp2px(36f));
        nationLayoutParams.rightMargin = ScreenUtils.dp2px(activity,8f);
        mWechatLogin.setLayoutParams(nationLayoutParams);
        mWechatLogin.setImageResource(R.drawable.icon_wechat);
        mWechatLogin.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thirdLoginLayout.addView(mWechatLogin);
        thirdLoginLayout.addView(night);

        mWechatLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastClickSource[0] = "wechatLogin"; // 记录点击源为微信
                }
                return false;//如果返回true，则后续的事件就不会被处理
            }
        });

        // The row is anchored to the bottom of the page, centered, and lifted 120dp, with a fixed
        // 36dp height matching the icons.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dp2px(activity,36f));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(0,0,0,ScreenUtils.dp2px(activity,120f));
        thirdLoginLayout.setLayoutParams(layoutParams);

        builder.addCustomView(thirdLoginLayout, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                // With the event flag false, the app's confirm dialog gates the login and both run
                // against AppConfig's current activity. With the flag true, the click goes
                // straight to the handler using the activity captured at build time.
                if (!WebUrls.debugEnvironment){
                    showPrivacyCheck(AppConfig.getInstance().currentActivity,privacyBeans,new Runnable() {
                        @Override
                        public void run() {
                            onLoginButtonClick(lastClickSource, AppConfig.getInstance().currentActivity);
                        }
                    },builder);
                }else{
                    onLoginButtonClick(lastClickSource, activity);
                }
            }
        });
    }

    /**
     * Configures the standard parts of the auth page and attaches the three custom views. A null
     * activity leaves the builder untouched.
     */
    public static void configureAuthUi(JVerifyUIConfig.Builder builder,Activity activity){
        if (activity == null) {
            return;
        }
        // The two agreement entries use "、" as the separator between their titles in the privacy
        // sentence.
        List<PrivacyBean> privacyBeans = new ArrayList<>();
        privacyBeans.add(new PrivacyBean("用户协议", activity.getResources().getString(com.torrator.qingyan.core.widget.R.string.agreement_url), "、"));
        privacyBeans.add(new PrivacyBean("隐私政策", activity.getResources().getString(com.torrator.qingyan.core.widget.R.string.privacy_url), "、"));
        LinearLayout builtView = buildHeaderView(builder, activity);
        addOtherLoginMethodEntry(activity,builder,privacyBeans);
        addThirdPartyLoginIcons(activity, builder, privacyBeans);
        // Vertical offsets stack the number (173), slogan (209), login button (247) and privacy
        // text (310). The custom "other ways" row sits at 315, just below them.
        builder.setStatusBarColorWithNav(true)
                .addCustomView(builtView, false, null)
                .setNumFieldOffsetY(173)
                .setSloganOffsetY(209)
                .setLogBtnOffsetY(247)
                .setPrivacyTopOffsetY(310)
                .setNavBarDarkMode(true)
                .setNavColor(ThemeUtils.isDarkMode(activity)?0:Color.WHITE)
                .setNavText("");

        if(ThemeUtils.isDarkMode(activity)){
            builder.setNavReturnImgPath("ic_back");
        }else{
            builder.setNavReturnImgPath("ic_back");
        }

        builder.setNavReturnBtnWidth(24)
                .setNavReturnBtnHeight(24)
                .setLogoHidden(true)
                .setNavReturnBtnHidden(true)
                .setNumberColor(activity.getColor(ThemeUtils.isDarkMode(activity)?R.color.white:R.color.engine_text))
                .setNumberSize(24)
                .setNumberTextBold(true)
                .setSloganTextColor(activity.getColor(ThemeUtils.isDarkMode(activity)?R.color.white:R.color.gray))
                .setSloganTextSize(10)
                .setLogBtnHeight(48)
                .setLogBtnWidth(303)
                .setLogBtnImgPath("direct_lgoin_btn_selector")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSize(16)
                .setPrivacyMarginL(36)
                .setPrivacyMarginR(36)
                .setPrivacyMarginB(30)
                .setPrivacyCheckboxInCenter(true)
                .setPrivacyTextSize(12)
                .setPrivacyText("未注册手机号将自动注册。勾选即代表您阅读并同意", "")
                .setPrivacyNameAndUrlBeanList(privacyBeans)
                .setPrivacyWithBookTitleMark(true)
                .setCheckedImgPath("login_check")
                .setUncheckedImgPath("login_uncheck")
                .setPrivacyCheckboxSize(32)
                .setPrivacyMarginL(20)
                .enablePrivacyCheckDialog(WebUrls.debugEnvironment)
                .setPrivacyCheckDialogTitleText("请阅读以下协议")
                .setLoginActionListener(new JVerifyLoginBtClickListener() {
                    // The login button click is routed through the app's confirm dialog. Its
                    // positive button marks privacy as checked on the builder and then calls
                    // loginCallback.login(). Declining leaves the login unstarted.
                    @Override
                    public void onClicked(Context context, Activity activity, List<PrivacyBean> privacyBeans, JVerifyLoginBtClickCallback loginCallback) {
                        showPrivacyCheck(activity,privacyBeans,() ->{
                                if (loginCallback != null) {
                                loginCallback.login();
                                }
                        }, builder);
                    }
                })
                .enableHintToast(false, Toast.makeText(activity, "请阅读并同意条款", Toast.LENGTH_SHORT));

        // Agreement link and text colors follow the theme; the light-theme resend color also tints
        // the confirm dialog's positive button.
        int phoneCodeTipColor;
        int phoneCodeResendColor;
        if (ThemeUtils.isDarkMode(activity)){
            phoneCodeTipColor = R.color.phone_code_tip_dark;
            phoneCodeResendColor = R.color.phone_code_resend_dark;
        }else{
            phoneCodeTipColor = R.color.phone_code_tip;
            phoneCodeResendColor = R.color.phone_code_resend;
        }
        builder.setAppPrivacyColor(activity.getColor(phoneCodeTipColor), activity.getColor(phoneCodeResendColor));
    }

    /**
     * Creates the auth page config. A help label is placed on the left of the nav bar, and a close
     * image on the right. Both have 16dp insets and are registered as nav controls with their own
     * click handlers. The rest of the page comes from configureAuthUi, and the built config is
     * returned for setCustomUIWithConfig.
     */
    public static JVerifyUIConfig buildAuthUiConfig(Activity activity,boolean finishActivityAfterLogin) {

        ImageView imgLeft = new ImageView(activity);
        int topImg = R.drawable.icon_login_close_new;
        imgLeft.setImageResource(topImg);
        imgLeft.setScaleType(ImageView.ScaleType.FIT_START);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.setMargins(0,ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 16f),ScreenUtils.dp2px(AppContext.getInstance().getContext(), 16f),0);
        imgLeft.setLayoutParams(lp);

        TextView helpView = new TextView(activity);
        helpView.setText("帮助");
        helpView.setTextColor(Color.parseColor("#838A95"));
        helpView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        RelativeLayout.LayoutParams helpViewlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        helpViewlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        helpViewlp.setMargins(ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 16f),ScreenUtils.dp2px(AppContext.getInstance().getContext(), 16f),0,0);
        helpView.setLayoutParams(helpViewlp);
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder()
                .addNavControlView(helpView, new JVerifyUIClickCallback() {
                    @Override
                    public void onClicked(Context context, View view) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("ct", "login_help_click");
                        params.put("pds", "一键登录");
                        Analytics.getInstance().sendClickWithParams("denglu", params);
                        Intent intent = new Intent();
                        // The help screen is started by class name, with the feedback URL and a
                        // title passed as extras.
                        intent.setClassName(activity, "com.torrator.qingyan.setting.CWebviewActivity");
                        intent.putExtra("url", WebUrls.feedbackUrl());
                        intent.putExtra("title", "帮助与反馈");
                        activity.startActivity(intent);
                    }
                })
                .addNavControlView(imgLeft, new JVerifyUIClickCallback() {
                    @Override
                    public void onClicked(Context context, View view) {
                        // Closing closes the login status when one exists, dismisses the SDK page,
                        // and finishes the caller only when startOneTapLogin was asked to.
                        if(LoginManager.getInstance().getLoginStatusContext() != null){
                            Logger.info("-----> DirectLoginUtil - builder onClicked - close");
                            LoginManager.getInstance().closeLogin();
                        }
                        JVerificationInterface.dismissLoginAuthActivity();
                        if (finishActivityAfterLogin && activity != null) {
                            activity.finish();
                        }
                    }
                });
        configureAuthUi(builder,activity);
        return builder.build();
    }

    /**
     * Handles the identity service's answer. Nothing happens for a null or finishing activity, or
     * for a result code the two branches do not match. "C0000000" sends the auth data and bizSeq
     * to loginByCyber. "C0412002" opens an install guide page in a browser.
     */
    public static void onNationalAuthResult(Activity activity, String bizSeq, Result result) {
        Logger.debug(TAG, "onResult: " + (result == null ? null : result.getResultCode()));
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (result != null && "C0000000".equals(result.getResultCode())) {
            LoadingDialogManager.getInstance().show(activity.getFragmentManager(), "登录中...");
            JSONObject json = new JSONObject();
            try {
                json.put("auth_data", result.getResultData().getIdCardAuthData());
                json.put("biz_seq", bizSeq);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AMServer.loginByCyber(json, new AMRetrofitCallback<LoginData>() {
                @Override
                public void success(LoginData loginData) {
                    // An account the server has not logged in goes to BindPhoneNumberActivity with
                    // the returned identity value, or null when there is no response body.
                    // Otherwise logged-in is set before completeLogin, so its success path
                    // notifies the activity. The loading dialog is hidden after either branch.
                    if (loginData == null || !loginData.has_login) {
                        Intent intent = new Intent(activity, BindPhoneNumberActivity.class);
                        intent.putExtra("idcard_auth_data", loginData == null ? null : loginData.cyber_identity_pid);
                        activity.startActivity(intent);
                    } else {
                        AppConfig.getInstance().setLoggedIn(true);
                        Analytics.getInstance().sendPageView("denglu_phone", "Netsafe_login_success");
                        completeLogin(loginData.access_token, loginData.refresh_token, activity);
                    }
                    LoadingDialogManager.getInstance().dismiss();
                }

                @Override
                public void failed(int code, String msg) {
                    LoadingDialogManager.getInstance().dismiss();
                    ToastUtils.showToastOnMain(activity, "登录失败");
                }
            });
        } else if (result != null && "C0412002".equals(result.getResultCode())) {
            LoadingDialogManager.getInstance().dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("https://cdnrefresh.ctdidcii.cn/w1/WHClient_H5/Install/InstallGuide.html");
            intent.setData(uri);
            // The browser is first checked with resolveActivity, and the launch is also wrapped in
            // a try. Both a missing handler and a failed launch show the same toast.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                        Logger.error(TAG, String.format("failed to startActivity %s", uri));
                        ToastUtils.showToastOnMain(activity, "未找到可用的浏览器");
                }
            } else {
                ToastUtils.showToastOnMain(activity, "未找到可用的浏览器");
            }
        }
    }

    /**
     * Shows the app's agreement dialog. Only the positive button continues: it marks privacy as
     * accepted on the builder before running the continuation, so a login started by the
     * continuation counts the agreement as accepted. With a null activity, the continuation never
     * runs.
     */
    public static void showPrivacyConfirmDialog(Activity activity,List<PrivacyBean> privacyBeans,Runnable runnable,JVerifyUIConfig.Builder builder) {
        if (activity == null) {
            return;
        }
        new CustomAlertDialog(activity)
                .build()
                .setTitle("请阅读并同意以下条款")
                .setPrivacyTip("未注册号码将自动注册",privacyBeans,activity)
                .setPositiveButton("同意并继续",R.color.phone_code_resend,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.setPrivacyState(true);
                        runnable.run();
                    }
                })
                .show();
    }
}
