/*
 * Gathers the login flow's server calls and writes their results into the AppConfig singleton.
 * phoneLogin, jiguangLogin and mobTokenLogin post JSON through HttpUtils and return the server's
 * result string. They return an empty string when the response is missing, unparsable or not a
 * success. After a token refresh, reLogin reports device info, then fetchUserInfo and
 * loadRemoteConfigs start callback-based requests whose handlers copy profile, experiment, TTS,
 * timbre and feature flags into AppConfig. clearTokens and clearLoginState reset that state, and
 * navigateToHome leaves the login screen for the home screen.
 */
package loginutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import auth.LoginManager;

import app.util.ChannelUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.AppVersionUtils;
import app.util3.BackgroundExecutor;
import app.util3.CollectionUtils;
import app.util3.HttpUtils;
import app.util3.JsonUtils;
import app.util3.MainThreadRunner;
import app.util3.TokenRefresher;
import app.util3.ToastUtils;
import app.util3.Analytics;

import com.torrator.qingyan.bean.ExperimentGroupData;
import com.torrator.qingyan.bean.oaid.ClientConfigData;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.login.OneKeyLoginRouter;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.network.datasource.OperationDataSource;
import com.torrator.qingyan.network.mqtt.MqttManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.logging.Logger;
import app.toast.PointsToast;

/**
 * Every member is static, so the class is used without an instance; being abstract, it cannot be
 * instantiated directly.
 */
public abstract class LoginUtils {
    /**
     * These URLs are built once, when the class is initialised, from AppConfig's baseUrl at that
     * moment; a later change to baseUrl does not reach these constants.
     */
    public static final String loginCaptchaUrl = AppConfig.getInstance().baseUrl + "user-api/user/login_captcha";
    public static final String phoneLoginUrl = AppConfig.getInstance().baseUrl + "user-api/user/phone_login";
    public static final String jiguangLoginUrl = AppConfig.getInstance().baseUrl + "user-api/user/jiguang_login";
    public static final String mobLoginUrl = AppConfig.getInstance().baseUrl + "user-api/user/mob_login";
    public static final String dailyLoginScoreUrl = AppConfig.getInstance().baseUrl + "member-api/member/daily_login_score";
    public static final String userInfoUrl = AppConfig.getInstance().baseUrl + "user-api/user/info";

    /**
     * Ends with app_version= so fetchClientConfig can append the version name straight after it,
     * with the platform fixed to android.
     */
    public static final String clientConfigUrl = AppConfig.getInstance().baseUrl + "backend-api/v1/client_config_list?platform=android&app_version=";

    public interface LoginCallback {
    }

    /**
     * Requests the current user's profile and, on success, copies it into AppConfig via
     * saveUserInfo; a failure only sends a perf event and leaves previously stored profile values
     * in place.
     */
    public static void fetchUserInfo() {
        AMServer.getUserinfo(new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errMsg) {
                Analytics.getInstance().sendPerf("denglu", "get_userinfo_error");
            }

            @Override
            public void success(Object response) {
                UserInfo userinfo = (UserInfo) response;
                // Routes to the typed method below, which is an overload of success, not an
                // override.
                success(userinfo);
            }

            public void success(UserInfo userInfo) {
                // A null body is reported as a parse error and does not clear any stored field.
                if (userInfo == null) {
                    Analytics.getInstance().sendErrorWithCode("denglu", "uinfo_parse_err", 0, "UserInfo object is null.");
                } else {
                    saveUserInfo(userInfo);
                }
            }
        });

    }

    /**
     * Queues the daily score request only when a non-empty access token exists and AppConfig
     * reports the user logged in; if either check fails it returns without logging anything.
     */
    public static void scheduleDailyLoginScore() {
        String accessToken = AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        // The lambda captures the token read above, so the request uses that value even if the
        // stored token changes before the task runs.
        BackgroundExecutor.getExecutor().execute(() -> requestDailyLoginScore(accessToken));
    }

    /**
     * 每日首次登录获赠会员积分
     */
    public static void requestDailyLoginScore(String accessToken) {
        // Performs a blocking form POST, so it is meant for the background executor; every outcome
        // is only logged, and any exception, including JSON parse errors, is caught below.
        try {
            Map<String, String> headers = new HashMap<>();
            // The user is identified only by this bearer header, since the form parameters are
            // empty.
            headers.put("authorization", "Bearer " + accessToken);
            Map<String, String> params = new HashMap<>();

            String responseString = HttpUtils.postForm(dailyLoginScoreUrl, headers, params);
            if (TextUtils.isEmpty(responseString)) {
                Logger.info("daily login score response is empty");
                return;
            }
            JSONObject jsonObject = new JSONObject(responseString);
            // A missing status becomes -1 and lands in the generic failure branch; 0 grants a
            // score and 10001 is logged as already claimed.
            int status = jsonObject.optInt("status", -1);
            if (status == 0) {
                JSONObject result = jsonObject.optJSONObject("result");
                // A missing result or score yields an empty string, which parseScore maps to 0, so
                // no reward tip is shown.
                String score = result == null ? "" : result.optString("score", "");
                int scoreValue = parseScore(score);
                Logger.info("daily login score success, score=" + score);
                // Only a positive score shows the reward, and the toast is handed to
                // MainThreadRunner because this code runs on a background thread.
                if (scoreValue > 0) {
                    new MainThreadRunner(() -> showDailyLoginReward(scoreValue)).runOnMainThread();
                }
            } else if (status == 10001) {
                Logger.info("daily login score already claimed");
            } else {
                Logger.info("daily login score failed, status=" + status
                        + ", message="
                        + jsonObject.optString("message", ""));
            }
        } catch (Exception e) {
            Logger.info("daily login score error: " + e.getMessage());
        }
    }

    /**
     * Converts the score text through BigDecimal so decimal strings are accepted: "12.9" gives 12
     * because intValue drops the fraction, "-3" gives -3, and "abc" is logged and gives 0. Values
     * beyond int range wrap, since intValue keeps only the low-order 32 bits.
     */
    public static int parseScore(String scoreStr) {
        if (TextUtils.isEmpty(scoreStr)) {
            return 0;
        }
        try {
            return new BigDecimal(scoreStr).intValue();
        } catch (NumberFormatException e) {
            Logger.info("daily login score invalid value: " + scoreStr);
            return 0;
        }
    }

    /**
     * Shows the points toast over the current top activity; if the application or activity is
     * missing, finishing or destroyed, the reward tip is dropped with a log line and not retried.
     */
    public static void showDailyLoginReward(int scoreValue) {
        AMApplication app = AMApplication.getInstance();
        Activity activity = app == null ? null : app.getTopActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.info("daily login score skip reward tip, activity unavailable");
            return;
        }
        PointsToast.showPoints(activity, scoreValue);
    }

    /**
     * Phone, id, nickname and avatar are written on every call, while block, membership, setting
     * and sub-account values are written only when their section is present. A response lacking a
     * section therefore keeps the previously stored values for that section.
     */
    public static void saveUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        AppConfig.getInstance().setPhone(userInfo.phone);
        AppConfig.getInstance().setUserId(userInfo._id);
        AppConfig.getInstance().setNickName(userInfo.nickname);
        AppConfig.getInstance().setAvatar(userInfo.avatar);

        if (userInfo.block_info != null) {
            AppConfig.getInstance().setBlocked(userInfo.block_info.blocked);
            AppConfig.getInstance().setBlockWarningText(userInfo.block_info.warning_text);
            AppConfig.getInstance().setAllowAppeal(userInfo.block_info.allow_appeal);
            AppConfig.getInstance().setAppealButtonText(userInfo.block_info.appeal_button_text);
        }
        if (userInfo.member_info != null) {
            AppConfig.getInstance().setMemberStatus(userInfo.member_info.member_status);
            AppConfig.getInstance().setMemberExpirationTime(userInfo.member_info.member_expiration_time);
            AppConfig.getInstance().setMemberLevel(userInfo.member_info.level);
        }
        if (userInfo.setting != null) {
            AppConfig.getInstance().setSyncStorage(userInfo.setting.sync_storage);
            AppConfig.getInstance().setStatDisallowed(userInfo.setting.stat_disallowed);
        }
        if (userInfo.mSubAccount != null) {
            AppConfig.getInstance().setSubAccount(userInfo.mSubAccount);
        }
    }

    /**
     * Passes the application context from AppContext because this static helper has no context of
     * its own.
     */
    public static void setVoiceCallEnabled(boolean enabled) {
        AppConfig.getInstance().setVoiceCallEnabled(AppContext.getInstance().getContext(), enabled);
    }

    /**
     * Starts each remote config request in this order; markLoaded sets its flag synchronously
     * here, without waiting on any of these callbacks. Experiments and task configs are requested
     * in any login state, while timbre and TTS config return early when logged out.
     */
    public static void loadRemoteConfigs() {
        fetchTaskConfigs();
        markLoaded();
        fetchExperiments();
        fetchUserSelectedTimbre();
        fetchTtsConfig();
    }

    public static void markLoaded() {
        // remoteConfigLoaded is a public field written directly, with no setter.
        AppConfig.getInstance().remoteConfigLoaded = true;
    }

    /**
     * Returns early when logged out. On success the response object is re-serialised to JSON and
     * read by key, so only keys present are applied: sample_rate sets the TTS sample rate, and
     * default_using_info, when it is an object, becomes the default TimbreItem.
     */
    public static void fetchTtsConfig() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        AMServer.getTTSConfig(new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errMsg) {
                Logger.error("LoginUtils failed to get tts_config, errorCode:" + errorCode + ", errMsg:" + errMsg);
            }

            @Override
            public void success(Object response) {
                if (response != null) {
                    try {
                        // A JSONException from here on leaves settings already applied in place,
                        // e.g. sample_rate can be saved while default_using_info is skipped.
                        JSONObject jsonObject = new JSONObject(JsonUtils.toJson(response));
                        if (jsonObject.has("sample_rate")) {
                            int sample_rate = jsonObject.optInt("sample_rate");
                            Log.d("LoginUtils", "success: " + sample_rate);
                            AppConfig.getInstance().setTtsSampleRate(sample_rate);
                        }
                        if (jsonObject.has("default_using_info")) {
                            JSONObject defaultUsingInfo = jsonObject.optJSONObject("default_using_info");
                            if (defaultUsingInfo != null) {
                                // The nested object is turned back into text and parsed by
                                // JsonUtils into a TimbreItem.
                                TimbreItem timbreItem = JsonUtils.fromJson(defaultUsingInfo.toString(), TimbreItem.class);
                                AppConfig.getInstance().setDefaultTimbre(timbreItem);
                            }

                        }
                    } catch (JSONException e) {

                    }

                }
            }
        });
    }

    /**
     * Returns early when logged out; a returned timbre is stored only if non-null and not flagged
     * by isInvalidTimbre, so an invalid response keeps the previously selected timbre.
     */
    public static void fetchUserSelectedTimbre() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        OnlineTimbreDataSource.INSTANCE.getUserSelectTimbre(new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errMsg) {
                Logger.warn("LoginUtils", "failed to getMyTTSTimbre, errorCode:" + errorCode + ", errorMsg:" + errMsg);

            }

            @Override
            public void success(Object response) {
                TimbreItem timbreItem = (TimbreItem) response;
                handleTimbre(timbreItem);
            }

            private void handleTimbre(TimbreItem timbreItem) {
                if (timbreItem != null && !timbreItem.isInvalidTimbre()) {
                    AppConfig.getInstance().setTimbreItem(timbreItem);
                }
            }
        });
    }

    /**
     * Requested in any login state; a failure leaves every stored experiment flag unchanged.
     */
    public static void fetchExperiments() {
        AMServer.getExperimenta(new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errMsg) {


            }

            @Override
            public void success(Object response) {
                ExperimentGroupData experimentGroupData = (ExperimentGroupData) response;
                handleExperiments(experimentGroupData);
            }

            private void handleExperiments(ExperimentGroupData experimentGroupData) {
                // A null response or an empty group list takes the else branch, which only turns
                // off the history day check; the other flags keep their earlier values.
                if (experimentGroupData != null && !CollectionUtils.isCollectionEmpty(experimentGroupData.group_names)) {
                    // Joins group names with commas, e.g. [a, b, c] becomes "a,b,c" with no
                    // trailing comma.
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < experimentGroupData.group_names.size(); i++) {
                        builder.append(experimentGroupData.group_names.get(i));
                        if (i != experimentGroupData.group_names.size() - 1) {
                            builder.append(",");
                        }
                    }

                    // The joined string is cut to its first 1024 characters, which can split a
                    // name part-way; the flag checks below read the full list, so the cut never
                    // affects them.
                    if (builder.length() > 1024) {
                        AppConfig.getInstance().setExperimentGroups(builder.substring(0, 1024));
                    } else {
                        AppConfig.getInstance().setExperimentGroups(builder.toString());
                    }
                    // Each of these flags depends on exact membership of one group name in the
                    // list.
                    AppConfig.getInstance().setMemoryEnabled(experimentGroupData.group_names.contains("memory_common:exp:enable"));
                    AppConfig.getInstance().setHistoryDayCheckEnabled(experimentGroupData.group_names.contains("mobile_history_daycheck:exp:a"));
                    // Set to true whenever the list is non-empty, whatever groups it holds.
                    OneKeyLoginRouter.setFlyVerifyEnabled(true);
                    // The home guide stays on only when neither home-user group is present;
                    // membership in either turns it off.
                    AppConfig.getInstance().setShowHomeGuide(!experimentGroupData.group_names.contains("app_home_new_user:exp:A")
                            && !experimentGroupData.group_names.contains("app_home_regular_user:exp:A"));
                } else {
                    AppConfig.getInstance().setHistoryDayCheckEnabled(false);

                }
            }
        });
    }

    /**
     * Walks the configs array and applies the two recognised exp_task entries, ignoring every
     * other entry; if an entry appears twice, the later one wins because it is written last.
     */
    public static void fetchTaskConfigs() {
        AMServer.getTaskGroup("", new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errMsg) {
                Logger.error("LoginUtils failed to get tts_config, errorCode:" + errorCode + ", errMsg:" + errMsg);
            }

            @Override
            public void success(Object response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(JsonUtils.toJson(response));
                        if (jsonObject.has("configs")) {
                            // getJSONArray throws if configs is not an array; that and every other
                            // exception in this block is caught below and only logged.
                            JSONArray jsonArray = jsonObject.getJSONArray("configs");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    // getJSONObject throws for a non-object element, ending the
                                    // loop there while entries before it stay applied.
                                    JSONObject configObj = jsonArray.getJSONObject(j);
                                    // optString returns an empty string for a missing exp_task, so
                                    // equals cannot throw here and unmatched entries fall through.
                                    if (configObj.optString("exp_task").equals("na_glm4plus_config")) {
                                        JSONObject config = configObj.optJSONObject("config");
                                        if (config != null) {
                                            // A missing use_glm4plus reads as false, which
                                            // disables the feature and also clears its selected
                                            // state.
                                            boolean glm4plus = config.optBoolean("use_glm4plus");
                                            Logger.debug("LoginUtils", " glm4plus success: " + glm4plus);
                                            AppConfig.getInstance().setGlm4PlusEnabled(glm4plus);
                                            if (!glm4plus) {
                                                AppConfig.getInstance().setGlm4PlusSelected(false);
                                            }
                                        }

                                    } else if (configObj.optString("exp_task").equals("na_android_config")) {
                                        JSONObject config = configObj.optJSONObject("config");
                                        if (config != null) {
                                            // A missing is_native reads as false and turns native
                                            // mode off.
                                            boolean isNative = config.optBoolean("is_native");
                                            Logger.debug("LoginUtils", " native  success: " + isNative);
                                            AppConfig.getInstance().setNativeEnabled(isNative);
                                        }

                                    }
                                }

                            }


                        }
                    } catch (Exception e) {
                        Logger.debug("LoginUtils", "success: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Posts synchronously and returns the raw response string without parsing it, so status
     * handling is left to the caller. A JSONException while building the parameters is only
     * printed, and the request still goes out with the fields added so far.
     */
    public static String sendLoginCaptcha(String phoneNumber) {
        JSONObject params = new JSONObject();
        try {
            // Same fields as phoneLogin minus captcha, country name and ffr, with rid always sent
            // empty.
            params.put("phone", phoneNumber);
            params.put("phone_code", AppConfig.getInstance().countryCode);
            params.put("rid", "");
            params.put("ismobile", 1);
            params.put("tm", "android");
            Analytics.getInstance();
            params.put("oaid", Analytics.oaid);
            params.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return HttpUtils.postJson(loginCaptchaUrl, params);
    }

    /**
     * Returns the server's result string on success. It returns an empty string when either input
     * is empty, the response is empty, message is not "success", or the body cannot be parsed. A
     * body without message makes getString throw, and that case is reported as a parse error.
     */
    public static String phoneLogin(String phoneNumber, String captcha) {
        String result = "";
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(captcha)) {
            return result;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phoneNumber);
            params.put("captcha", captcha);
            params.put("phone_code", AppConfig.getInstance().countryCode);
            params.put("phone_country", AppConfig.getInstance().countryName);
            params.put("ismobile", 1);
            params.put("tm", "android");
            Analytics.getInstance();
            params.put("oaid", Analytics.oaid);
            params.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().getContext()));
            params.put("ffr", AppConfig.getInstance().getFfrCode(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = HttpUtils.postJson(phoneLoginUrl, params);
        if (TextUtils.isEmpty(responseString)) {
            Analytics.getInstance().sendError("denglu", "token_empty");
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            String message = jsonObject.getString("message");
            if (!TextUtils.isEmpty(message) && message.equals("success")) {
                result = jsonObject.getString("result");
            } else {
                Logger.info("phoneLogin: " + responseString);
                if (!TextUtils.isEmpty(message)) {
                    // A failure message from the server is shown to the user; the async toast call
                    // is used because this method does blocking network work off the main thread.
                    ToastUtils.showToastAsync(message);
                }
            }
        } catch (JSONException e) {
            Analytics.getInstance().sendErrorWithCode("denglu", "token_parse_err", 0, e.getMessage());
            e.printStackTrace();
        }
        Logger.info("phoneLogin (" + phoneNumber + "), success=" + !TextUtils.isEmpty(result));
        return result;
    }

    /**
     * Same request and success test as phoneLogin, but only the channel is sent with the token,
     * and a failure message is only logged, never shown.
     */
    public static String jiguangLogin(String loginToken) {
        String result = "";
        if (TextUtils.isEmpty(loginToken)) {
            return result;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("login_token", loginToken);
            params.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = HttpUtils.postJson(jiguangLoginUrl, params);
        if (TextUtils.isEmpty(responseString)) {
            Analytics.getInstance().sendError("denglu", "token_empty");
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // A missing message throws in getString and is handled as a parse error, leaving the
            // result empty.
            String message = jsonObject.getString("message");
            if (!TextUtils.isEmpty(message) && message.equals("success")) {
                result = jsonObject.getString("result");
            } else {
                Logger.info("phoneLogin: " + responseString);
            }
        } catch (JSONException e) {
            Analytics.getInstance().sendErrorWithCode("denglu", "token_parse_err", 0, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Like jiguangLogin but against mobLoginUrl, also sending the operator token and operator
     * name. Only loginToken is required; a null op value passed to JSONObject.put removes that key
     * instead of sending null.
     */
    public static String mobTokenLogin(String loginToken, String opLoginToken, String opLoginOperator) {
        String result = "";
        if (TextUtils.isEmpty(loginToken)) {
            return result;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("login_token", loginToken);
            params.put("login_op_token", opLoginToken);
            params.put("login_operator", opLoginOperator);
            params.put("X-App-Fr", ChannelUtils.getChannel(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseString = HttpUtils.postJson(mobLoginUrl, params);
        if (TextUtils.isEmpty(responseString)) {
            // Error names here carry a mob prefix, distinct from the other login calls.
            Analytics.getInstance().sendError("denglu", "mob_token_empty");
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            String message = jsonObject.getString("message");
            if (!TextUtils.isEmpty(message) && message.equals("success")) {
                result = jsonObject.getString("result");
            } else {
                Logger.info("mobTokenLogin: " + responseString);
            }
        } catch (JSONException e) {
            Analytics.getInstance().sendErrorWithCode("denglu", "mob_token_parse_err", 0, e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts two independent requests. The first is a background GET of the versioned client
     * config that applies feature flags and then posts a FeatureGatingEvent. The second is a
     * callback request for the operation client config that stores privacy, capture example,
     * camera, fun and guide-tip JSON.
     */
    public static void fetchClientConfig(final Context context) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {

            @Override
            public void run() {


                // Unlike scheduleDailyLoginScore, no token or login check is made, so this request
                // is also sent when the stored token is empty.
                String accessToken = AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
                accessToken = "Bearer " + accessToken;
                Map<String, String> headers = new HashMap<>();
                headers.put("authorization", accessToken);

                // Blocking GET, so it sits inside the executor task; the version name is read from
                // the context passed by the caller.
                String responseString = HttpUtils.get(clientConfigUrl + AppVersionUtils.getVersionName(context), headers);
                // An empty response returns without posting the event, as do a non-success message
                // and an empty result, so subscribers get no notification in those cases.
                if (TextUtils.isEmpty(responseString)) {
                    return;
                }
                Logger.info("LoginUtils get config, res:" + responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String message = jsonObject.getString("message");
                    if (!TextUtils.isEmpty(message) && message.equals("success")) {
                        String result = jsonObject.getString("result");
                        if (!TextUtils.isEmpty(result)) {
                            // result is read as text and parsed a second time here; getString also
                            // returns the text of a nested object, so either form parses.
                            JSONObject json = new JSONObject(result);
                            String feature = json.optString("feature_config");
                            // With no feature_config no flags change, but subscribers are still
                            // notified.
                            if (TextUtils.isEmpty(feature)) {
                                EventBus.getDefault().post(new FeatureGatingEvent("show_feature_gating_entry"));
                                return;
                            }
                            JSONObject featureJson = new JSONObject(feature);
                            // enable_voice_call is applied only when the key exists, and a value
                            // that is neither a boolean nor a boolean string falls back to true;
                            // without the key, the stored voice-call setting is left untouched.
                            boolean isEnableVoiceCall = true;
                            boolean hasEnableVoiceCall = false;
                            if (featureJson.has("enable_voice_call")) {
                                hasEnableVoiceCall = true;
                                isEnableVoiceCall = featureJson.optBoolean("enable_voice_call", true);
                            }
                            if (hasEnableVoiceCall) {
                                setVoiceCallEnabled(isEnableVoiceCall);
                            }
                            // These two are always written: a missing enable_default_splash
                            // becomes true and a missing enable_voice_collected becomes false.
                            boolean isEnableDefaultSplash = featureJson.optBoolean("enable_default_splash", true);
                            AppConfig.getInstance().setDefaultSplashEnabled(AppContext.getInstance().getContext(), isEnableDefaultSplash);
                            boolean isEnableVoiceCollected = featureJson.optBoolean("enable_voice_collected", false);
                            AppConfig.getInstance().setVoiceCollectedEnabled(isEnableVoiceCollected);
                            EventBus.getDefault().post(new FeatureGatingEvent("show_feature_gating_entry"));
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure is reported and subscribers are still notified, while flags
                    // written before the error stay set.
                    Analytics.getInstance().sendErrorWithCode("denglu", "getconfiginfo_err", 0, e.getMessage());
                    EventBus.getDefault().post(new FeatureGatingEvent("show_feature_gating_entry"));
                    e.printStackTrace();
                }
            }
        });

        // Runs alongside the executor task above with no ordering between them; failure is ignored
        // and earlier stored configs remain.
        OperationDataSource.INSTANCE.getClientConfigData("clientConfig", new AMRetrofitCallback() {
            @Override
            public void failed(int errorCode, String errMsg) {


            }

            @Override
            public void success(Object response) {

                ClientConfigData clientConfigData = (ClientConfigData) response;
                handleClientConfigData(clientConfigData);
            }

            private void handleClientConfigData(ClientConfigData clientConfigData) {
                // Nothing is stored unless privacy is present; then all five configs are
                // serialised in turn, and an exception part-way keeps earlier setters applied and
                // skips the later ones.
                if (clientConfigData != null && clientConfigData.getPrivacy() != null) {
                    try {
                        AppConfig.getInstance().setPrivacyConfig(JsonUtils.toJson(clientConfigData.getPrivacy()));
                        AppConfig.getInstance().setCaptureExampleConfig(JsonUtils.toJson(clientConfigData.getCapture_example()));
                        AppConfig.getInstance().setCustomCameraConfig(JsonUtils.toJson(clientConfigData.getCustom_camera()));
                        AppConfig.getInstance().setLljFunConfig(JsonUtils.toJson(clientConfigData.getLlj_fun()));
                        AppConfig.getInstance().setGuideTipConfig(JsonUtils.toJson(clientConfigData.getGudide_tip()));
                    } catch (Exception e) {
                        Logger.exception("LoginUtils", "getClientConfigData success but to json string error", e);
                    }
                }
            }
        });
    }

    /**
     * Writes empty strings for both tokens; profile and flag state is reset separately by
     * clearLoginState.
     */
    public static void clearTokens() {
        AppConfig.getInstance().setAccessToken(AppContext.getInstance().getContext(), "");
        AppConfig.getInstance().setRefreshToken(AppContext.getInstance().getContext(), "");
    }

    /**
     * Resets profile, block, membership and score state to logged-out values: member status -1,
     * score balance 0, GLM4 Plus disabled but marked selected, and no default timbre. It also
     * clears the MQTT score records and resets MQTT, but leaves the tokens to clearTokens.
     */
    public static void clearLoginState() {
        AppConfig.getInstance().setPhone("");
        AppConfig.getInstance().setUserId("");
        AppConfig.getInstance().setMemberStatus(-1);
        AppConfig.getInstance().setGlm4PlusSelected(true);
        AppConfig.getInstance().setGlm4PlusEnabled(false);
        AppConfig.getInstance().setBlocked(false);
        AppConfig.getInstance().setBlockWarningText("");
        AppConfig.getInstance().setUserTag("");
        AppConfig.getInstance().setAvatar("");
        AppConfig.getInstance().setInviteCode("");
        AppConfig.getInstance().setBindEmail("");
        AppConfig.getInstance().setRealName("");
        AppConfig.getInstance().setThirdPartyAccount("");
        AppConfig.getInstance().setDefaultTimbre(null);
        MqttManager.clearScoreActivityEnqueueRecord();
        MqttManager.reset();
        AppConfig.getInstance().setScoreTaskPending(false);
        AppConfig.getInstance().setScoreBalance(0);
        AppConfig.getInstance().setWebQrLogin(false);
    }

    /**
     * Does nothing for a null or finishing activity. Otherwise it opens the home screen in a fresh
     * task that replaces existing activities, then notifies and clears any pending login status
     * context, and finally finishes the caller.
     */
    public static void navigateToHome(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent();
            // The home activity is named by a string, so renaming that class breaks this launch
            // without a compile error.
            intent.setClassName(activity, "com.torrator.qingyan.homepager.HomePagerActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            if (LoginManager.getInstance().getLoginStatusContext() != null) {
                Logger.info(
                        "-----> DirectLoginUtil - saveConfigInfoAfterLogin" + " - mLoginStatusContext - login success");
                LoginManager.getInstance().getLoginStatusContext().onLoginSuccess();
                // Cleared right after notifying, so a later call does not report the same login
                // success again.
                LoginManager.getInstance().clearLoginStatusContext();
            }
            activity.finish();
        }
    }

    /**
     * Refreshes tokens through TokenRefresher. On success it schedules the daily score, uploads
     * device info when logged in, and reloads the profile and remote configs. When a full login is
     * required, it marks the user logged out and opens the login screen.
     */
    public static void reLogin(final LoginCallback callback) {
        // 使用 TokenRefresher 刷新 token
        TokenRefresher.getInstance().refreshToken(new TokenRefresher.RefreshCallback() {
            @Override
            public void onRefreshed(String accessToken, String refreshToken) {

                    // 刷新成功，继续执行后续逻辑
                scheduleDailyLoginScore();
                    // scheduleDailyLoginScore runs before this try, so the score request is queued
                    // even if building these parameters throws.
                    JSONObject params = new JSONObject();
                    try {
                            params.put("device_id", Analytics.androidId);

                        String osVersion = Build.VERSION.RELEASE;
                        params.put("brand", Build.BRAND);
                        String model = Build.MODEL;
                        // A blank model name is sent as "unknown".
                        if (TextUtils.isEmpty(model)) {
                            model = "unknown";
                        }
                        params.put("model", model);
                        params.put("os", "android");
                        params.put("os_version", osVersion);
                        params.put("app_version", AppVersionUtils.getVersionName(AppContext.getInstance().getContext()));

                        params.put("app_version", AppVersionUtils.getVersionName(AppContext.getInstance().getContext()));
                        params.put("mob_id", AppConfig.getInstance().getPushId(AppContext.getInstance().getContext()));
                        // Device info is uploaded only for a logged-in user, and both outcomes of
                        // the upload are ignored.
                        if (AppConfig.getInstance().isLoggedIn()) {
                            AMServer.upDateDeviceInfo(params, new AMRetrofitCallback() {
                                @Override
                                public void failed(int errorCode, String errMsg) {

                                }

                                @Override
                                public void success(Object response) {


                                }
                            });
                        }
                        // These calls sit inside the try, so a JSONException while building params
                        // also skips the profile and config reload.
                        fetchUserInfo();
                        loadRemoteConfigs();


                    } catch (JSONException e) {

                    }
            }

            @Override
            public void onReloginRequired() {
                // 刷新失败，展示登录页面
                AppConfig.getInstance().setLoggedIn(false);
                Intent intent = new Intent();
                intent.setClassName(AppContext.getInstance().getContext(), "com.torrator.qingyan.login.LoginActivity");
                intent.putExtra("from", "LoginUtils");
                // NEW_TASK is required because an application context, not an activity, starts
                // this screen, and CLEAR_TASK removes the existing back stack so no signed-in
                // screen stays behind the login page.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AppContext.getInstance().getContext().startActivity(intent);


            }
        });
    }

    public static void saveTokens(String accessToken, String refreshToken) {
        // 保存 access_token 和 refresh_token
        AppConfig.getInstance().setAccessToken(AppContext.getInstance().getContext(), accessToken);
        // Counterpart of clearTokens; both tokens are written together so they stay paired in
        // AppConfig.
        AppConfig.getInstance().setRefreshToken(AppContext.getInstance().getContext(), refreshToken);
    }
}
