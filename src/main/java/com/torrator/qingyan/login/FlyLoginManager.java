/*
 * Drives one-tap phone-number login through the FlyVerify SDK in three stages: a one-time SDK
 * initialization, a pre-verification that fetches a masked number, and a verify step that returns
 * a token. That token is exchanged on a background executor for a JSON payload holding access and
 * refresh tokens. SDK results are posted to the calling Activity's UI thread and reported to an
 * OnCallBack and to Analytics. preheat runs pre-verification early and keeps the masked phone,
 * operator and privacy name/url in static volatile fields, served for five minutes; a failure
 * timestamp backs a five-minute cooldown. verifyWithInit, preheat, preVerifyOnly and preVerify
 * call ensureInit before any SDK call.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.dialog.LoadingDialogManager;
import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.BackgroundExecutor;

import cn.fly.FlySDK;
import cn.fly.verify.FlyVerify;
import cn.fly.verify.common.callback.OperationCallback;
import cn.fly.verify.common.exception.VerifyException;
import cn.fly.verify.pure.entity.PreVerifyResult;
import cn.fly.verify.pure.entity.VerifyResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

import loginutils.LoginUtils;

/**
 * 秒验一键登录：SDK 初始化、预取号（含预热缓存）与取 token 登录。
 * <p>预取号通过 Handler(MainLooper).postDelayed(3s) 做超时处理。
 */
public class FlyLoginManager {

    private static final String TAG = "FlyLoginManager";
    private static final String MOB_APP_KEY = "YOUR_MOB_APP_KEY";
    /**
     * Set only after FlySDK.init returns without throwing; read without the lock on the fast path,
     * so it is volatile.
     */
    private static volatile boolean inited = false;
    /**
     * Shared by preVerifyOnly and preVerify; after 3000 ms with no SDK callback, the caller is
     * told the attempt timed out.
     */
    private static final int PRE_VERIFY_TIMEOUT_MS = 3000;

    /**
     * 秒验 SDK 初始化
     */
    public static synchronized boolean ensureInit(Context ctx) {
        // Because the method is synchronized, two concurrent first calls cannot both reach
        // FlySDK.init.
        if (inited) return true;
        if (TextUtils.isEmpty(MOB_APP_KEY)) {
            Logger.debug(TAG, "ensureInit: mob appKey/appSecret 未配置");
            return false;
        }
        // Returning false here leaves inited unset, so a later call made after the user consents
        // will initialize.
        if (!AppConfig.getInstance().hasAgreedPrivacy(ctx)) {
            Logger.debug(TAG, "ensureInit: 隐私协议未同意，跳过秒验初始化");
            return false;
        }
        try {
            FlySDK.init(ctx.getApplicationContext(), MOB_APP_KEY);
            // Consent is reported as granted unconditionally because the privacy check above has
            // already passed.
            FlySDK.submitPolicyGrantResult(true);
            inited = true;
            Logger.debug(TAG, "ensureInit: 秒验初始化完成");
            return true;
        } catch (Exception e) {
            Logger.debug(TAG, "ensureInit: 秒验初始化异常 " + e);
            return false;
        }
    }

    /**
     * 直接走秒验一键登录
     */
    public static void verifyWithInit(Activity activity, OnCallBack onCallBack) {
        // Without a working SDK, verify is never attempted; the failure goes to analytics as
        // init_failed and to the callback.
        if (!ensureInit(activity)) {
            logInitError("init_failed");
            if (onCallBack != null) onCallBack.onFailed();
            return;
        } else {
            // flag false means no loading dialog is shown during the token exchange.
            verify(activity, onCallBack, false);
        }
    }

    /**
     * 直接走秒验一键登录
     */
    public static void verify(Activity activity, OnCallBack onCallBack, boolean flag) {
        FlyVerify.verify(new OperationCallback<VerifyResult>() {
            @Override
            public void onComplete(VerifyResult data) {
                // A result arriving after the Activity is finishing is dropped, and the callback
                // hears neither success nor failure.
                if (activity.isFinishing()) return;
                activity.runOnUiThread(() -> {
                    // A null result or an empty token counts as failure, logged as empty_token.
                    if (data == null || TextUtils.isEmpty(data.getToken())) {
                        logLoginFailure("empty_token");
                        if (onCallBack != null) onCallBack.onFailed();
                        return;
                    }
                    Logger.debug(TAG, "verify 取 token 成功");
                    AppConfig.getInstance().loginType = "一键登录";
                    HashMap<String, String> param = new HashMap<>();
                    param.put("ct", "phone_page_click");
                    param.put("ctvl", "本机号一键登录");
                    param.put("provider", "fly");
                    Analytics.getInstance().sendClickWithParams("denglu", param);
                    // With flag true, the dialog stays up until mobTokenLogin dismisses it after
                    // the network exchange.
                    if (flag) LoadingDialogManager.getInstance().show(activity.getFragmentManager());
                    handleVerifyToken(data.getToken(), data.getOpToken(), data.getOperator(), activity, onCallBack);
                });
            }

            @Override
            public void onFailure(VerifyException exception) {
                if (activity.isFinishing()) return;
                activity.runOnUiThread(() -> {
                    // Failure text is code and message joined by an underscore, e.g. code 6119
                    // with message "x" gives "6119_x".
                    String info = exception == null ? "null" : exception.getCode() + "_" + exception.getMessage();
                    logLoginFailure(info);
                    Logger.debug(TAG, "verify 失败: " + info);
                    if (onCallBack != null) onCallBack.onFailed();
                });
            }
        });
    }

    public static void handleVerifyToken(String token, String opToken, String operator, Activity activity, OnCallBack onCallBack) {
        loginAsync(token, opToken, operator, activity, onCallBack);
    }

    /**
     * Preheat cache: written by savePreVerifyPhone and read through getCachedPhone, which enforces
     * the five-minute lifetime.
     */
    private static volatile String sPrePhone;
    private static volatile String sPreOperator;
    private static volatile long sPreTime;
    /**
     * Zero means no failure recorded; savePreVerifyPhone resets it to zero on success.
     */
    private static volatile long sPreFailAt;
    /**
     * Keeps preheat from starting a second pre-verification while one is in flight; cleared in
     * both SDK callbacks.
     */
    private static volatile boolean sPreheating;
    private static volatile String sPrePrivacyName;
    private static volatile String sPrePrivacyUrl;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long PRE_VERIFY_CACHE_MS = 5 * 60 * 1000; // 5分钟
    private static final long PRE_VERIFY_FAIL_CACHE_MS = 5 * 60 * 1000; // 失败冷却 5分钟

    /**
     * 1. 检查秒验是否启用
     * 2. 检查已登录 -> 返回
     * 3. 检查无SIM卡 -> 返回 (静默返回，不影响业务逻辑)
     * 4. 确保初始化
     * 5. 防止重复预热
     */
    public static void preheat(Context ctx) {
        try {
            // The whole body sits in a try block so preheat never throws into its caller.
            if (ctx == null || !OneKeyLoginRouter.isFlyVerifyEnabled()) return;

            final Context app = ctx.getApplicationContext();
            AppConfig config = AppConfig.getInstance();

            // [已登录] -> 跳过
            if (config.isLoggedIn() && !TextUtils.isEmpty(config.getAccessToken(app))) {
                return;
            }

            // [已有缓存] -> 跳过
            if (getCachedPhone() != null || sPreheating) {
                return;
            }


            // When no TelephonyManager is available, the SIM check is skipped and preheat
            // proceeds.
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                int state = tm.getSimState();
                // Only absent or unknown SIM states stop preheat; any other state continues to
                // pre-verification.
                if (state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN) {
                    Logger.debug(TAG, "preheat: 无 SIM 跳过");
                    return;
                }
            }
            //  确保 SDK 初始化
            if (!ensureInit(app)) return;
            // Raised only after init succeeds, so an init failure cannot leave the flag stuck at
            // true.
            sPreheating = true;
            Logger.debug(TAG, "preheat: 启动预热取号开始");
            FlyVerify.preVerify(new OperationCallback<PreVerifyResult>() {
                @Override
                public void onComplete(PreVerifyResult result) {
                    setPreheating(false);
                    // Privacy name and url are stored even when the result carries no phone
                    // number.
                    saveUiElement(result);
                    if (result != null && !TextUtils.isEmpty(result.getSecurityPhone())) {
                        // String.valueOf turns a null operator into the text "null".
                        savePreVerifyPhone(result.getSecurityPhone(), String.valueOf(result.getOperator()));
                        Logger.debug(TAG, "preheat: 预热取号成功 " + result.getSecurityPhone());
                    }
                }

                @Override
                public void onFailure(VerifyException e) {
                    setPreheating(false);
                    // Starts the cooldown reported by isPreFailCached; preheat itself does not
                    // consult it.
                    markPreFail();
                    Logger.debug(TAG, "preheat: 预热取号失败 " + (e == null ? "null" : e.getCode() + "_" + e.getMessage()));
                }
            });
        } catch (Exception e) {
            Logger.debug(TAG, "preheat: 异常 " + e);
        }
    }

    /**
     * 预取号结果回调
     */
    public interface FlyPreVerifyCallBack {
        void onSuccess(String phone, String operator);
        void onFailed(String code);
    }

    /**
     * 预取号
     */
    public static void preVerifyOnly(Activity activity, FlyPreVerifyCallBack cb) {
        if (!ensureInit(activity)) {
            logInitError("init_failed");
            if (cb != null) cb.onFailed("init_failed");
            return;
        }
        // One-element arrays let the SDK callback and the delayed timer share mutable flags, since
        // captured locals must be effectively final.
        final boolean[] finished = {false};
        final boolean[] timeouted = {false};
        final long st = System.currentTimeMillis();
        FlyVerify.preVerify(new OperationCallback<PreVerifyResult>() {
            @Override
            public void onComplete(PreVerifyResult data) {
                finished[0] = true;
                // UI elements are saved before the finishing check, so privacy info is cached even
                // when the Activity has gone.
                saveUiElement(data);
                if (activity.isFinishing()) return;

                activity.runOnUiThread(() -> {
                    // After a timeout only the analytics event is skipped; cb.onSuccess still
                    // runs, so cb can get onFailed("long_times") followed by onSuccess.
                    if (!timeouted[0]) {
                        HashMap<String, String> param = new HashMap<>();
                        param.put("ct", "one_login_sucess");
                        param.put("extra", String.valueOf(System.currentTimeMillis() - st));
                        param.put("provider", "fly");
                        Analytics.getInstance().sendPageViewWithParams("one_login", param);
                    }
                    Logger.debug(TAG, "preVerifyOnly 成功: " + (data == null ? "null" : data.getSecurityPhone()));
                    if (cb != null) {
                        // A null result reaches the callback as onSuccess with two empty strings.
                        cb.onSuccess(data == null ? "" : data.getSecurityPhone(),
                                data == null ? "" : String.valueOf(data.getOperator()));
                    }
                });
            }

            @Override
            public void onFailure(VerifyException e) {
                finished[0] = true;
                String info = e == null ? "null" : e.getCode() + "_" + e.getMessage();
                Logger.debug(TAG, "preVerifyOnly 失败: " + info);
                markPreFail();
                if (activity.isFinishing()) return;
                activity.runOnUiThread(() -> {
                    // A failure after the timeout is swallowed, because the caller already
                    // received onFailed("long_times").
                    if (!timeouted[0]) {
                        logLoginFailure(info);
                        if (cb != null) cb.onFailed(info);
                    }
                });
            }
        });

        // Fires on the main thread after PRE_VERIFY_TIMEOUT_MS and acts only if no SDK callback
        // has arrived, the Activity is alive and cb is non-null.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!finished[0] && !activity.isFinishing() && cb != null) {
                timeouted[0] = true;
                Logger.debug(TAG, "preVerifyOnly 超时");
                logLoginError("long_times");
                markPreFail();
                // The timer already runs on the main thread, so runOnUiThread invokes the failure
                // immediately.
                activity.runOnUiThread(() -> cb.onFailed("long_times"));
            }
        }, PRE_VERIFY_TIMEOUT_MS);
    }

    public static void markPreFail() {
        sPreFailAt = System.currentTimeMillis();
    }

    public static boolean isPreFailCached() {
        if (sPreFailAt <= 0) return false;
        // With a failure recorded at time t, this is true until t + 299999 ms and false from t +
        // 300000 ms.
        return System.currentTimeMillis() - sPreFailAt < PRE_VERIFY_FAIL_CACHE_MS;
    }

    public static String[] getCachedPrivacy() {
        // Privacy data is offered only while a phone cache is valid; either entry may be null if
        // savePrivacy never ran.
        if (getCachedPhone() == null) return null;
        return new String[]{sPrePrivacyName, sPrePrivacyUrl};
    }

    public static void savePrivacy(String name, String url) {
        sPrePrivacyName = name;
        sPrePrivacyUrl = url;
    }

    public static void saveUiElementFrom(PreVerifyResult data) {
        try {
            if (data != null && data.getUiElement() != null) {
                savePrivacy(data.getUiElement().getPrivacyName(), data.getUiElement().getPrivacyUrl());
            }
        } catch (Exception e) {
            Logger.debug(TAG, "saveUiElement err: " + e);
        }
    }

    public static void saveUiElement(PreVerifyResult data) {
        saveUiElementFrom(data);
    }

    public static void preVerify(Activity activity, boolean isClose, OnCallBack onCallBack) {
        if (!ensureInit(activity)) {
            logInitError("init_failed");
            if (onCallBack != null) onCallBack.onFailed();
            return;
        }
        // Same shared-flag pattern as preVerifyOnly.
        final boolean[] complete = {false};
        final boolean[] isTimeOut = {false};
        final long st = System.currentTimeMillis();
        FlyVerify.preVerify(new OperationCallback<PreVerifyResult>() {
            @Override
            public void onComplete(PreVerifyResult data) {
                complete[0] = true;
                // Once the timer has fired, a late result is ignored entirely, so the callback
                // never gets both a timeout and an outcome.
                if (activity.isFinishing() || isTimeOut[0]) return;
                activity.runOnUiThread(() -> handlePreVerifySuccess(st, data, onCallBack, activity, isClose));
            }

            @Override
            public void onFailure(VerifyException e) {
                complete[0] = true;
                if (activity.isFinishing() || isTimeOut[0]) return;
                activity.runOnUiThread(() -> handlePreVerifyFailure(e, onCallBack));
            }
        });

        // The timer runs on the main looper, so onPreVerifyTimeout executes on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                onPreVerifyTimeout(complete, isTimeOut, onCallBack), PRE_VERIFY_TIMEOUT_MS);
    }

    private static void handlePreVerifySuccess(long st, PreVerifyResult data, OnCallBack onCallBack, Activity activity, boolean isClose) {
        HashMap<String, String> param = new HashMap<>();
        param.put("ct", "one_login_sucess");
        param.put("extra", String.valueOf(System.currentTimeMillis() - st));
        param.put("provider", "fly");
        Analytics.getInstance().sendPageViewWithParams("one_login", param);
        Logger.debug(TAG, "preVerify 成功: " + (data == null ? "null" : data.getSecurityPhone()));
        // onSuccess here only means pre-verification passed; the verify step that follows can
        // still call onFailed.
        if (onCallBack != null)
            onCallBack.onSuccess();
        // Chains into full verification with the loading dialog enabled.
        handlePreVerifyResult(activity, isClose, data, onCallBack);

    }

    private static void handlePreVerifyFailure(VerifyException exception, OnCallBack onCallBack) {
        String info = exception == null ? "null" : exception.getCode() + "_" + exception.getMessage();
        logLoginFailure(info);
        Logger.debug(TAG, "preVerify 失败: " + info);
        if (onCallBack != null) onCallBack.onFailed();
    }

    public static void handlePreVerifyResult(Activity activity, boolean isClose, PreVerifyResult data, OnCallBack onCallBack) {
        verifyExchange(activity, isClose, data, onCallBack);
    }

    public static void verifyExchange(Activity activity, boolean isClose, PreVerifyResult data, OnCallBack onCallBack) {
        // Enters verify with flag true, so the loading dialog is shown once the token arrives.
        verify(activity, onCallBack, true);
    }

    public static void onPreVerifyTimeout(boolean[] complete, boolean[] isTimeOut, OnCallBack onCallBack) {
        // complete is set by the SDK callback; if it has not arrived, the flag makes any later
        // callback return early.
        if (!complete[0]) {
            isTimeOut[0] = true;
            Logger.debug(TAG, "preVerify 超时");
            logLoginError("long_times");
            if (onCallBack != null) onCallBack.onFailed();
        }
    }


    public static void loginAsync(String token, String opToken, String operator, Activity activity, OnCallBack onCallBack) {
        // The token exchange runs on the background executor to keep network I/O off the UI
        // thread.
        BackgroundExecutor.getExecutor().execute(() ->
                mobTokenLogin(token, opToken, operator, activity, onCallBack));
    }

    public static void mobTokenLogin(String token, String opToken, String operator, Activity activity, OnCallBack onCallBack) {
        // Blocking call on the executor thread; its result is parsed as JSON in loginWithCookie.
        String cookie = LoginUtils.mobTokenLogin(token, opToken, operator);
        // Dismissed on every outcome, including flows where no dialog was shown.
        LoadingDialogManager.getInstance().dismiss();
        Logger.debug(TAG, "mob login cookie: " + (TextUtils.isEmpty(cookie) ? "empty" : "ok"));
        // Parsing and login completion return to the UI thread.
        activity.runOnUiThread(() -> loginWithCookie(cookie, onCallBack, activity));
    }

    public static void loginWithCookie(String cookie, OnCallBack onCallBack, Activity activity) {
        if (TextUtils.isEmpty(cookie)) {
            logLoginError("empty_cookie");
            if (onCallBack != null) onCallBack.onFailed();
            return;
        }
        try {
            JSONObject dataObject = new JSONObject(cookie);
            // A missing key makes getString throw JSONException, which leads to the failure branch
            // below.
            String accessToken = dataObject.getString("access_token");
            String refreshToken = dataObject.getString("refresh_token");
            // The logged-in flag is set before DirectLoginUtil.completeLogin receives the tokens.
            AppConfig.getInstance().setLoggedIn(true);
            // On this success path onCallBack is not invoked here; completion is left to
            // DirectLoginUtil.
            DirectLoginUtil.completeLogin(
                    accessToken,
                    refreshToken,
                    activity);
        } catch (JSONException e) {
            Logger.debug(TAG, "login cookie parse err: " + e);
            logLoginError(e.toString());
            if (onCallBack != null) onCallBack.onFailed();
        }
    }

    public static void logLoginFailure(String data) {
        // Emits the same one_login_error event as logLoginError.
        logLoginError(data);
    }

    public static void logLoginError(String data) {
        HashMap<String, String> param = new HashMap<>();
        param.put("ct", "one_login_error");
        param.put("provider", "fly");
        param.put("extra", data);
        Analytics.getInstance().sendPageViewWithParams("one_login", param);
    }

    public static void logInitError(String data) {
        HashMap<String, String> param = new HashMap<>();
        // A separate ct value keeps init failures apart from login errors in the same one_login
        // page event.
        param.put("ct", "one_login_init_error");
        param.put("provider", "fly");
        param.put("extra", data);
        Analytics.getInstance().sendPageViewWithParams("one_login", param);
    }

    public static void logCachedSuccess() {
        HashMap<String, String> param = new HashMap<>();
        param.put("ct", "one_login_sucess");
        // The extra value "cached" sets this apart from timed successes, whose extra holds elapsed
        // milliseconds.
        param.put("extra", "cached");
        param.put("provider", "fly");
        Analytics.getInstance().sendPageViewWithParams("one_login", param);
    }

    public static void savePreVerifyPhone(String phone, String operator) {
        // An empty phone is ignored and leaves any existing cache untouched.
        if (TextUtils.isEmpty(phone)) return;
        sPrePhone = phone;
        sPreOperator = operator;
        sPreTime = System.currentTimeMillis();
        // A successful fetch clears the failure cooldown.
        sPreFailAt = 0;
    }

    public static String[] getCachedPhone() {
        if (sPrePhone == null) return null;
        // 缓存超过有效期则清除
        if (System.currentTimeMillis() - sPreTime >= PRE_VERIFY_CACHE_MS) {
            sPrePhone = null;
            return null;
        }
        // A new array is built on each call, so callers cannot change the cached fields through
        // it.
        return new String[]{sPrePhone, sPreOperator};
    }

    public static void setPreheating(boolean value) {
        sPreheating = value;
    }

}
