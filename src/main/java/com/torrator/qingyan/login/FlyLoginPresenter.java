/*
 * Runs a login screen's logic and reports every outcome through the Ui interface. One-tap login
 * first fetches the device's number through FlyLoginManager, and the screen falls back to SMS code
 * login; WeChat and national-network login are also started from here. Sending a code and
 * exchanging it for tokens run on BackgroundExecutor, and their results come back to the UI thread
 * through runOnUiThread before mUi is touched. The resend cooldown is kept in the CountDownTimer,
 * the static mResendDeadline and AppConfig's codeTimerRunning and codeTimerPhoneNum, and these
 * must change together.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util.StringUtils;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrator.qingyan.bean.LoginResponseData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.BackgroundExecutor;
import app.util3.HttpUtils;

import wechat.WeChatApi;

import loginutils.LoginUtils;

import app.logging.Logger;

final class FlyLoginPresenter {

    private static final String TAG = "FlyLoginPresenter";
    private static final String OPERATOR_PRIVACY_FALLBACK_URL = "https://www.mob.com/about/service";

    private final Activity mActivity;
    private final Ui mUi;
    /**
     * At most one timer exists, because startCountdown and cancelCountdown both cancel and null
     * the old one before replacing or clearing it.
     */
    private CountDownTimer mCountTimer;
    // 重发按钮解锁时刻（elapsedRealtime），用于恢复剩余冷却。
    private static long mResendDeadline;

    /**
     * The constructor writes into the shared AppConfig singleton, so each new presenter overwrites
     * any country set earlier.
     */
    public FlyLoginPresenter(Activity activity, Ui ui) {
        mActivity = activity;
        mUi = ui;
        // 国家区号与名称固定为中国大陆。
        AppConfig.getInstance().countryCode = "+86";
        AppConfig.getInstance().countryName = "中国";
    }

    /**
     * Carrier terms name and link as built by getOperatorTerms, with defaults already filled in;
     * the fields are set once and are package-visible.
     */
    public static final class OperatorTerms {
        final String name;
        final String url;
        public OperatorTerms(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Background work reaches these methods only through runOnUiThread, so implementations are
     * called on the UI thread from those paths.
     */
    public interface Ui {
        void showPhone(String phone, String operatorName);
        void showToast(String message);
        void showCodeLogin();
        void showCodeSent(String phone);
        void showLoading();
        void updateCountdown(long seconds);
        void enableResend();
        void resetResendState();
        void onAgreementChecked(boolean checked);
        void showCodeError();
        void showOneKeyFailed();
        void showLoginSuccess();
    }

    /**
     * Public alias of mapOperatorName. The one-tap success callback uses it, while the cached path
     * calls mapOperatorName directly, and both give the same result.
     */
    public static String getOperatorName(String operatorType) {
        return mapOperatorName(operatorType);
    }

    /**
     * Runs on the executor thread started by requestVerifyCode. A blank reply, or one that fails
     * to parse, ends in the generic fetch-code toast. A reply with status 0 starts the 60s
     * countdown on the UI thread, and any other status shows the server's own message.
     */
    private void handleVerifyCodeResponse(String phone) {
        String response = LoginUtils.sendLoginCaptcha(phone);
        if (StringUtils.isEmptyOrNull(response)) {
            Analytics.getInstance().sendPerf("enterto_check_page", response);
            reportSendCodeFailure();
            return;
        }

        try {
            LoginResponseData loginResponse = new Gson().fromJson(response, LoginResponseData.class);
            if (loginResponse.getStatus() == 0) {
                Analytics.getInstance().sendEvent("pf", "denglu", "verifyCode_reponse_pushvc", "短信验证码已发送");
                mActivity.runOnUiThread(() -> onVerifyCodeSent(phone));
            } else {
                mActivity.runOnUiThread(() -> showServerMessage(loginResponse));
            }
        } catch (Exception e) {
            Analytics.getInstance().sendErrorWithCode("denglu", "verifyCode_err", 0, e.getMessage());
            reportSendCodeFailure();
        }
    }

    /**
     * Background half of exchangeTokenAsync. getString throws JSONException when either key is
     * absent, which lands in the same error UI as an empty token. On success the logged-in flag is
     * set first, then the success UI is posted, and completeLogin is called from this background
     * thread.
     */
    private void handleTokenResponse(String phone, String code) {
        String response = LoginUtils.phoneLogin(phone, code);
        if (TextUtils.isEmpty(response)) {
            mActivity.runOnUiThread(this::reportErrorCode);
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            String token = json.getString("access_token");
            String refreshToken = json.getString("refresh_token");
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refreshToken)) {
                Analytics.getInstance().sendErrorWithCode("denglu", "token_parse", 0, response);
                mActivity.runOnUiThread(this::reportErrorCode);
            } else {
                AppConfig.getInstance().setLoggedIn(true);
                mActivity.runOnUiThread(mUi::showLoginSuccess);
                DirectLoginUtil.completeLogin(token, refreshToken, mActivity);
            }
        } catch (JSONException e) {
            Analytics.getInstance().sendErrorWithCode("denglu", "token_parse", 0, e.toString());
            mActivity.runOnUiThread(this::reportErrorCode);
        }
    }

    private void onVerifyCodeSent(String phone) {
        showCodeSentAndCountdown(phone);
    }

    private void showServerMessage(LoginResponseData data) {
        mUi.showToast(data.getMessage());
    }

    /**
     * The cause is told apart only by the connectivity at this moment: with no network the user
     * sees the network toast, otherwise the generic failure, whatever actually went wrong.
     */
    private void showFetchCodeError() {
        if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            mUi.showToast("网络异常，请检查网络");
        } else {
            mUi.showToast("获取验证码失败");
        }
    }

    /**
     * Can be called from the executor thread, because it only posts the toast to the UI thread.
     */
    public final void reportSendCodeFailure() {
        mActivity.runOnUiThread(this::showFetchCodeError);
    }

    /* ------------------------- Analytics ------------------------- */

    public void trackLoginPageView() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "login_page");
        params.put("provider", "fly");
        Analytics.getInstance().sendPageViewWithParams("denglu", params);
    }

    public void trackOneKeyClick() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "login_page_click");
        params.put("ctvl", "一键登录");
        params.put("provider", "fly");
        Analytics.getInstance().sendClickWithParams("denglu", params);
    }

    public void trackVerifyCodeLoginClick() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "login_page_click");
        params.put("ctvl", "验证码登录");
        Analytics.getInstance().sendClickWithParams("denglu", params);
    }

    /**
     * Calls mUi directly, so it must run on the UI thread; the background paths reach it through
     * runOnUiThread.
     */
    public final void reportErrorCode() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "error_code");
        params.put("pds", "短信验证码");
        Analytics.getInstance().sendPageViewWithParams("denglu", params);
        mUi.showCodeError();
    }

    /* ------------------------- Verification ------------------------- */

    public final void requestVerifyCode(final String phone) {
        // Returns at once; the result arrives later through handleVerifyCodeResponse, and the
        // countdown starts there, not here.
        BackgroundExecutor.getExecutor().execute(() -> handleVerifyCodeResponse(phone));
    }

    public void loadPhoneNumber() {
        loadPhoneNumber(false);
    }

    /**
     * 取号。
     *
     * @param userInitiated true 表示由用户点击「一键登录」触发（失败时要明确反馈），
     *                      false 为自动加载（失败静默落地验证码页）。
     */
    public void loadPhoneNumber(final boolean userInitiated) {
        // 无 SIM 卡时跳过取号直接走短信验证码。
        if (!hasSimCard()) {
            FlyLoginManager.logLoginError("no_sim");
            mUi.showCodeLogin();
            return;
        }
        // The checks run in order. No SIM skips everything. A cached number is shown without a
        // request, even when userInitiated is true. The failure cache is checked only for
        // automatic loads, so a user tap always retries after an earlier failure.
        String[] cached = FlyLoginManager.getCachedPhone();
        if (cached != null) {
            FlyLoginManager.logCachedSuccess();
            mUi.showPhone(cached[0], mapOperatorName(cached[1]));
            return;
        }
        // 非用户主动触发且命中取号失败缓存时，直接落地验证码、不发请求。
        if (!userInitiated && FlyLoginManager.isPreFailCached()) {
            Logger.debug(TAG, "loadPhone: 取号失败负缓存命中，直接验证码态");
            mUi.showCodeLogin();
            return;
        }
        // The loading state stays until the callback calls showPhone or showCodeLogin.
        mUi.showLoading();
        FlyLoginManager.FlyPreVerifyCallBack callBack = new FlyLoginManager.FlyPreVerifyCallBack() {
            @Override
            public void onSuccess(String phone, String operatorType) {
                mUi.showPhone(phone, getOperatorName(operatorType));
                // 缓存本次成功结果。
                FlyLoginManager.savePreVerifyPhone(phone, operatorType);
            }

            @Override
            public void onFailed(String code) {
                // 用户主动点击一键登录失败时要明确反馈；自动加载才静默落地验证码页。
                mUi.showCodeLogin();
                if (userInitiated) {
                    mUi.showOneKeyFailed();
                }
            }
        };
        // This method returns before the callback runs; the outcome reaches the Ui only through
        // the callback above.
        FlyLoginManager.preVerifyOnly(mActivity, callBack);
    }

    /**
     * 判断是否有可用 SIM 卡；无法判断时按有卡处理。
     */
    public boolean hasSimCard() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return true;
            }
            int state = telephonyManager.getSimState();
            // Only SIM_STATE_ABSENT counts as no SIM; SIM_STATE_UNKNOWN, like a null manager or
            // an exception, counts as having one.
            return state != TelephonyManager.SIM_STATE_ABSENT;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isNetworkAvailable() {
        return HttpUtils.isNetworkAvailable(mActivity);
    }

    /**
     * Logs the click and hands off to DirectLoginUtil; nothing here waits for or handles the
     * outcome.
     */
    public void startDirectLogin() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "login_page_click");
        params.put("ctvl", "国网");
        Analytics.getInstance().sendClickWithParams("denglu", params);
        DirectLoginUtil.loginByNationalNetwork(mActivity);
    }

    public void loginWithWechat() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "login_page_click");
        params.put("ctvl", "微信登录");
        Analytics.getInstance().sendClickWithParams("denglu", params);
        // Without WeChat installed, the click is still logged but nothing else happens, and
        // loginMethod stays as it was.
        if (WeChatApi.isInstalled(mActivity)) {
            AppConfig.getInstance().loginMethod = "微信";
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "zpqy_wechat_login";
            // The auth reply is not handled in this class.
            WeChatApi.getApi().sendReq(req);
        }
    }

    public void checkPrivacyAgreement() {
        // The result reaches the Ui only through onAgreementChecked; the stored agreement flag is
        // written separately by updateAgreementState.
        FlyLoginManager.verifyWithInit(mActivity, new OnCallBack() {
            @Override
            public void onFailed() {
                mUi.onAgreementChecked(false);
            }

            @Override
            public void onSuccess() {
                mUi.onAgreementChecked(true);
            }
        });
    }

    public void updateAgreementState(boolean checked) {
        AppConfig.getInstance().setPrivacyAgreed(mActivity, checked);
    }

    /**
     * The cached array is read as [name, url], and each part falls back on its own. For example,
     * an empty name with a non-empty URL keeps the default name but uses the cached URL.
     */
    public OperatorTerms getOperatorTerms() {
        String[] terms = FlyLoginManager.getCachedPrivacy();
        String name = "运营商认证服务条款";
        String url = OPERATOR_PRIVACY_FALLBACK_URL;
        if (terms != null) {
            if (!TextUtils.isEmpty(terms[0])) {
                name = terms[0];
            }
            if (!TextUtils.isEmpty(terms[1])) {
                url = terms[1];
            }
        }
        return new OperatorTerms(name, url);
    }

    /* ------------------------- Countdown ------------------------- */

    public void resendVerifyCode(String phone) {
        // Here the countdown starts before the background send has a result, unlike the first
        // send, which waits for status 0.
        requestVerifyCode(phone);
        HashMap<String, String> params = new HashMap<>();
        params.put("ct", "re_get_code");
        params.put("pds", "短信验证码");
        Analytics.getInstance().sendClickWithParams("denglu", params);
        startCountdown(phone, 60000L);
    }

    public void onSendCodeClicked(String phone) {
        AppConfig.getInstance().loginMethod = "短信验证码";
        // A new code is requested when no cooldown runs or when the cooldown belongs to another
        // number, so changing the number sends at once.
        if (!AppConfig.getInstance().codeTimerRunning || !phone.equals(AppConfig.getInstance().codeTimerPhoneNum)) {
            Analytics.getInstance().sendEvent("pf", "denglu", "verifyCode_request", "");
            requestVerifyCode(phone);
            return;
        }
        // Same number with a cooldown still running: go straight to the code page and send no new
        // SMS.
        mUi.showCodeSent(phone);
        // 按剩余冷却恢复倒计时，而非立即放开重发。
        long remaining = mResendDeadline - SystemClock.elapsedRealtime();
        // For example, with 400 ms left the button unlocks at once, instead of starting a timer
        // that would show 1 and end almost immediately.
        if (remaining > 1000L) {
            startCountdown(phone, remaining);
        } else {
            mUi.enableResend();
        }
    }

    public final void showCodeSentAndCountdown(String phone) {
        mUi.showCodeSent(phone);
        startCountdown(phone, 60000L);
    }

    /**
     * Seconds round up with (ms + 999) / 1000, so 60000 ms shows 60 and 59001 ms also shows 60.
     * The first value is pushed here, before the timer's first tick.
     */
    public final void startCountdown(final String phone, long durationMs) {
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        AppConfig.getInstance().codeTimerRunning = true;
        AppConfig.getInstance().codeTimerPhoneNum = phone;
        // The deadline uses elapsedRealtime, which is unaffected by wall-clock changes; it is
        // static, so every presenter instance sees it.
        mResendDeadline = SystemClock.elapsedRealtime() + durationMs;
        mUi.resetResendState();
        mUi.updateCountdown((durationMs + 999) / 1000);
        mCountTimer = new CountDownTimer(durationMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mUi.updateCountdown((millisUntilFinished + 999) / 1000);
            }

            @Override
            public void onFinish() {
                // Clearing the flags makes the next onSendCodeClicked request a fresh code;
                // mResendDeadline is left, but by then it lies in the past.
                AppConfig.getInstance().codeTimerRunning = false;
                AppConfig.getInstance().codeTimerPhoneNum = null;
                mUi.enableResend();
            }
        };
        mCountTimer.start();
    }

    /**
     * Also clears the flags, so a later onSendCodeClicked for the same number requests a new code
     * instead of resuming. The Ui is not told to re-enable resend.
     */
    public void cancelCountdown() {
        if (mCountTimer != null) {
            mCountTimer.cancel();
            mCountTimer = null;
        }
        AppConfig.getInstance().codeTimerRunning = false;
        AppConfig.getInstance().codeTimerPhoneNum = null;
    }

    /* ------------------------- Token ------------------------- */

    public void exchangeTokenAsync(final String phone, final String code) {
        BackgroundExecutor.getExecutor().execute(() -> handleTokenResponse(phone, code));
    }

    /* ------------------------- Helpers ------------------------- */

    public static String mapOperatorName(String operatorType) {
        if (TextUtils.isEmpty(operatorType)) {
            return "运营商";
        }
        // Each branch matches a substring or an exact digit, and the branches are tested in order.
        // For example, "1" gives the second name, and "CMCC-LT" hits the first branch because that
        // one is tested first. Anything unmatched is returned unchanged.
        if (operatorType.contains("移动") || operatorType.contains("CMCC") || operatorType.contains("YD") || "0".equals(operatorType)) {
            return "中国移动";
        }
        if (operatorType.contains("联通") || operatorType.contains("CUCC") || operatorType.contains("LT") || "1".equals(operatorType)) {
            return "中国联通";
        }
        if (operatorType.contains("电信") || operatorType.contains("CTCC") || operatorType.contains("DX") || "2".equals(operatorType)) {
            return "中国电信";
        }
        return operatorType;
    }
}
