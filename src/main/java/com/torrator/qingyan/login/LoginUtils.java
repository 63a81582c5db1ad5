/*
 * Collects the static helpers behind sign-in. It builds and posts the captcha-request,
 * captcha-login and token-login calls, saves the resulting tokens and user profile into
 * AppPreferences, and pulls remote switches into the same preferences. requestPhoneCode,
 * phoneLogin and tokenLogin call HttpUtils directly and return the response string on the caller's
 * thread. fetchFeatureConfig and refreshToken move their work onto BackgroundExecutor, while
 * fetchRemoteConfigs, fetchUserInfo and logout go through AMServer callbacks. AppPreferences is
 * the shared state: the access token saved by saveTokens or refreshToken is the Bearer value that
 * fetchFeatureConfig and UserInfoTask send, and the stored refresh token is the one refreshToken
 * sends.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.elvishew.xlog.XLog;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.data.ConfigUpdateEvent;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import app.util3.AppContext;
import app.util3.AppVersionUtils;
import e7.AppPreferences;
import app.util3.BackgroundExecutor;
import e7.EventTracker;
import app.util3.HttpUtils;
import e7.ImSessionManager;
import app.util3.JsonUtils;

import i8.SensorsAnalytics;

import java.util.HashMap;
import java.util.Map;

import m8.FrontRequestHeaders;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    private static final String TAG = "LoginUtils";
    /**
     * Each endpoint is the base URL read from AppPreferences once, when the class is first loaded,
     * plus a fixed path, so a later change to baseUrl does not reach these constants.
     */
    public static final String GET_PHONE_CODE = AppPreferences.getInstance().baseUrl + "user-api/user/login_captcha";
    public static final String PHONE_CODE_LOGIN = AppPreferences.getInstance().baseUrl + "user-api/user/phone_login";
    public static final String TOKEN_REFRESH_URL = AppPreferences.getInstance().baseUrl + "user-api/user/refresh";
    public static final String TOKEN_LOGIN = AppPreferences.getInstance().baseUrl + "user-api/user/jiguang_login";
    public static final String USER_INFO_URL = AppPreferences.getInstance().baseUrl + "user-api/user/info";
    /**
     * Ends with an empty app_version parameter so that fetchFeatureConfig can append the version
     * text directly, for example a version of 1.2.3 gives ...app_version=1.2.3.
     */
    public static final String GET_CONFIG = AppPreferences.getInstance().baseUrl + "backend-api/v1/client_config_list?platform=android&app_version=";

    /**
     * Blanks both stored tokens but keeps the phone and user id; clearUserIdentity clears those.
     */
    public static void clearLoginState() {
        AppPreferences.getInstance().setAccessToken(AppContext.getInstance().getContext(), "");
        AppPreferences.getInstance().setRefreshToken(AppContext.getInstance().getContext(), "");
    }

    /**
     * Blanks only the phone number and user id that saveUserInfo wrote; the tokens are cleared
     * separately by clearLoginState.
     */
    public static void clearUserIdentity() {
        AppPreferences.getInstance().setPhone("");
        AppPreferences.getInstance().setUserId("");
    }

    /**
     * Starts three independent asynchronous requests, one per config group. Their callbacks may
     * finish in any order, and each writes a different preference, so none of them depends on
     * another.
     */
    public static void fetchRemoteConfigs() {
        AMServer.getTaskGroup("na_android_config", new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object o) {
                try {
                    if (o != null) {
                        JSONObject resObj;
                        // The response object is serialized through JsonUtils and parsed again
                        // with org.json, so the nested configs array can be walked without a typed
                        // bean.
                        resObj = new JSONObject(JsonUtils.toJson(o));

                        if (resObj.has("configs")) {
                            JSONArray configs = resObj.getJSONArray("configs");
                            if(configs != null && configs.length() > 0) {
                                // Only the first entry of configs is read; any later entries are
                                // ignored.
                                JSONObject config = configs.getJSONObject(0);
                                if (config != null) {
                                    JSONObject configIn = config.optJSONObject("config");
                                    if (configIn != null) {
                                        // optBoolean gives false when the key is missing or cannot
                                        // be read as a boolean, so an absent flag turns native
                                        // mode off rather than keeping the stored value.
                                        boolean is_native = configIn.optBoolean("is_native"); // default false
                                        Log.d(TAG, "success: " + is_native);
                                        AppPreferences.getInstance().setNativeEnabled(is_native);
                                        EventTracker.getInstance().logEvent("chat","na_config", is_native+"");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure only logs, so the previously stored native flag is left
                    // unchanged.
                    Log.d(TAG, "success: " + e.toString());
                }
            }

            @Override
            public void failed(int i, String s) {
                // Nothing is written when the request fails, so the last saved value stays in
                // effect.
                XLog.e("LoginUtils failed to get na_android_config, errorCode:" + i + ", errMsg:" + s);
            }
        });

        AMServer.getTaskGroup("na_4o_config", new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object o) {
                try {
                    if (o != null) {
                        JSONObject resObj;
                        resObj = new JSONObject(JsonUtils.toJson(o));

                        if (resObj.has("configs")) {
                            JSONArray configs = resObj.getJSONArray("configs");
                            if(configs != null && configs.length() > 0) {
                                JSONObject config = configs.getJSONObject(0);
                                if (config != null) {
                                    JSONObject configIn = config.optJSONObject("config");
                                    if (configIn != null) {
                                        // This group uses the isOpen key rather than is_native. A
                                        // missing key again yields false.
                                        boolean is_4oEnabled = configIn.optBoolean("isOpen"); // default false
                                        Log.d(TAG, "na_4o_config success: " + is_4oEnabled);
                                        AppPreferences.getInstance().set4oEnabled(is_4oEnabled);
                                        EventTracker.getInstance().logEvent("chat","na_4o_config", is_4oEnabled+"");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "success: " + e.toString());
                }
            }

            @Override
            public void failed(int i, String s) {
                XLog.e("LoginUtils failed to get na_4o_config, errorCode:" + i + ", errMsg:" + s);
            }
        });

        // Unlike the two boolean groups, tts_config writes an empty string on each
        // success-callback path where the inner config object is missing or parsing throws, so bad
        // data replaces the old TTS config instead of leaving it.
        AMServer.getTaskGroup("tts_config", new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object o) {
                try {
                    if (o != null) {
                        JSONObject resObj;
                        resObj = new JSONObject(JsonUtils.toJson(o));

                        if (resObj.has("configs")) {
                            JSONArray configs = resObj.getJSONArray("configs");
                            if(configs != null && configs.length() > 0) {
                                JSONObject config = configs.getJSONObject(0);
                                if (config != null) {
                                    JSONObject configIn = config.optJSONObject("config");
                                    if (configIn != null) {
                                        // Stores the whole inner config object as JSON text, which
                                        // readers must parse again.
                                        AppPreferences.getInstance().setTtsConfig(configIn.toString());
                                    } else {
                                        AppPreferences.getInstance().setTtsConfig("");
                                    }
                                } else {
                                    AppPreferences.getInstance().setTtsConfig("");
                                }
                            } else {
                                AppPreferences.getInstance().setTtsConfig("");
                            }
                        } else {
                            AppPreferences.getInstance().setTtsConfig("");
                        }
                    } else {
                        AppPreferences.getInstance().setTtsConfig("");
                    }
                } catch (Exception e) {
                    AppPreferences.getInstance().setTtsConfig("");
                    Log.d(TAG, "success: " + e.toString());
                }
            }

            @Override
            public void failed(int i, String s) {
                // A request failure, unlike a bad payload, leaves the previous TTS config in
                // place.
                XLog.e("LoginUtils failed to get tts_config, errorCode:" + i + ", errMsg:" + s);
            }
        });

    }

    /**
     * Posts the phone number together with the stored phoneCode and the device and analytics
     * identifiers, and returns the response body from HttpUtils.postJson without interpreting it.
     */
    public static String requestPhoneCode(String phone) {
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("phone", phone);
            jsonParam.put("phone_code", AppPreferences.getInstance().phoneCode);
            jsonParam.put("rid", "");
            jsonParam.put("ismobile", 1);
            jsonParam.put("sensors_id", SensorsAnalytics.getInstance().getSensorsId());
            jsonParam.put("tm", "android");
            jsonParam.put("oaid", EventTracker.getInstance().oaid);
            jsonParam.put("X-App-Fr", FrontRequestHeaders.getFrontRequestHeader(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return HttpUtils.postJson(GET_PHONE_CODE, jsonParam);
    }

    /**
     * A null or finishing activity is skipped, so no navigation starts from a closing screen.
     * Otherwise the home page opens and the caller is finished, which keeps it out of the back
     * stack.
     */
    public static void navigateToHome(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, HomePagerActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Exchanges the phone number and captcha for a login token. It returns an empty string when
     * either input is empty, when the response is empty or cannot be parsed, or when message is
     * not success. Otherwise it returns the result field; for example
     * {"message":"success","result":"abc"} yields abc.
     */
    public static String phoneLogin(String phone, String phone_code) {
        String loginToken = "";
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(phone_code)) {
            return loginToken;
        }
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("phone", phone);
            jsonParam.put("captcha", phone_code);
            jsonParam.put("phone_code", AppPreferences.getInstance().phoneCode);
            jsonParam.put("phone_country", AppPreferences.getInstance().phoneCountry);
            jsonParam.put("ismobile", 1);
            jsonParam.put("sensors_id", SensorsAnalytics.getInstance().getSensorsId());
            jsonParam.put("tm", "android");
            jsonParam.put("oaid", EventTracker.getInstance().oaid);
            jsonParam.put("X-App-Fr", FrontRequestHeaders.getFrontRequestHeader(AppContext.getInstance().getContext()));
            // Along with captcha, the phone_country and ffr fields are sent only on this login
            // call and not on the captcha request.
            jsonParam.put("ffr", AppPreferences.getInstance().getFfrValue(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String res = HttpUtils.postJson(PHONE_CODE_LOGIN, jsonParam);
        if (TextUtils.isEmpty(res)) {
            EventTracker.getInstance().logEvent("denglu","token_empty");
            return loginToken;
        }
        try {
            JSONObject resObj = new JSONObject(res);
            // getString throws if message is missing, which leads to the catch below and leaves
            // the token empty.
            String message = resObj.getString("message");

            if (!TextUtils.isEmpty(message) && message.equals("success")) {
                // getString also throws when result is absent even though message is success; the
                // assignment is then skipped and the token stays empty.
                loginToken = resObj.getString("result");
            } else {
                XLog.d("phoneLogin: " + res);
            }
        } catch (JSONException e) {
            EventTracker.getInstance().logError("denglu","token_parse_err", 0, e.getMessage());
            e.printStackTrace();
        }

        // Logs only whether a token was obtained, never the token itself.
        XLog.d("phoneLogin (" + phone + "), token empty: " + TextUtils.isEmpty(loginToken));
        return loginToken;
    }

    /**
     * Writes both tokens unconditionally, so passing empty strings has the same effect as
     * clearLoginState.
     */
    public static void saveTokens(String accessToken, String refreshToken) {
        AppPreferences.getInstance().setAccessToken(AppContext.getInstance().getContext(),accessToken);
        AppPreferences.getInstance().setRefreshToken(AppContext.getInstance().getContext(),refreshToken);
    }

    /**
     * Copies profile fields into AppPreferences and ignores a null user. The nested sections are
     * written only when present, so a response without member_info keeps the previous membership
     * values.
     */
    public static void saveUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }

        AppPreferences.getInstance().setPhone(userInfo.phone);
        AppPreferences.getInstance().setUserId(userInfo._id);
        AppPreferences.getInstance().setNickname(userInfo.nickname);
        AppPreferences.getInstance().setUsername(userInfo.username);
        AppPreferences.getInstance().setAvatar(userInfo.avatar);
        if (userInfo.member_info != null) {
            AppPreferences.getInstance().setMemberStatus(userInfo.member_info.member_status);
            AppPreferences.getInstance().setNonMemberNumber(userInfo.member_info.non_member_number);
            AppPreferences.getInstance().setMemberExpirationTime(userInfo.member_info.member_expiration_time);
        }

        // This method only ever sets the trial flag to true; a missing trial section does not
        // reset it.
        if (userInfo.trial != null) {
            AppPreferences.getInstance().setTrial(true);
        }

        if (userInfo.setting != null) {
            AppPreferences.getInstance().setSyncStorage(userInfo.setting.sync_storage);
        }
    }

    /**
     * Follows the same request and response rules as phoneLogin, but sends a token from another
     * login flow as login_token. Empty input or any failure yields an empty string.
     */
    public static String tokenLogin(String jLoginToken) {
        String loginToken = "";
        if (TextUtils.isEmpty(jLoginToken)) {
            return loginToken;
        }
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("login_token", jLoginToken);
            jsonParam.put("sensors_id", SensorsAnalytics.getInstance().getSensorsId());
            jsonParam.put("X-App-Fr", FrontRequestHeaders.getFrontRequestHeader(AppContext.getInstance().getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String res = HttpUtils.postJson(TOKEN_LOGIN, jsonParam);
        if (TextUtils.isEmpty(res)) {
            EventTracker.getInstance().logEvent("denglu","token_empty");
            return loginToken;
        }

        try {
            JSONObject resObj = new JSONObject(res);
            String message = resObj.getString("message");

            if (!TextUtils.isEmpty(message) && message.equals("success")) {
                loginToken = resObj.getString("result");
            } else {
                XLog.d("phoneLogin: " + res);
            }
        } catch (JSONException e) {
            EventTracker.getInstance().logError("denglu","token_parse_err", 0, e.getMessage());
            e.printStackTrace();
        }
        return loginToken;
    }


    /**
     * Does its work on BackgroundExecutor. It fetches the client config for this app version,
     * sending the stored access token as a Bearer header, then applies the voice-call and
     * default-splash switches. A sticky ConfigUpdateEvent is posted after success, after an empty
     * feature_config and after a parse error. It is not posted when the response is empty, when
     * message is not success or when result is empty. Because the event is sticky, subscribers
     * that register later still receive it.
     */
    public static void fetchFeatureConfig(Context activity) {
        // 服务端返回enable_voice_call字段时才保存该开关
        BackgroundExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        String loginToken = AppPreferences.getInstance().getAccessToken(AppContext.getInstance().getContext());
                        String auth = "Bearer " + loginToken;
                        Map<String, String> headers = new HashMap<>();
                        headers.put("authorization",auth);
                        // The activity argument is used only to read the app version that is
                        // appended to GET_CONFIG.
                        String res = HttpUtils.get(GET_CONFIG + AppVersionUtils.getAppVersion(activity), headers);
                        if(TextUtils.isEmpty(res)){
                            return;
                        }
                        XLog.d("LoginUtils get config, res:" + res);
                        try{
                            JSONObject resObj = new JSONObject(res);
                            String message = resObj.getString("message");
                            if (!TextUtils.isEmpty(message) && message.equals("success")) {
                                String result = resObj.getString("result");
                                if (!TextUtils.isEmpty(result)) {
                                    JSONObject conf = new JSONObject(result);
                                    String fuelConfig = conf.optString("feature_config");
                                    // Without feature_config there is nothing to save, so the
                                    // stored switches keep their values, but subscribers are still
                                    // notified.
                                    if (TextUtils.isEmpty(fuelConfig)) {
                                        EventBus.getDefault().postSticky(new ConfigUpdateEvent("show_feature_gating_entry"));
                                        return;
                                    }

                                    JSONObject conf2 = new JSONObject(fuelConfig);
                                    boolean hasKey = conf2.has("enable_voice_call");
                                    // The default of true matters only when the key exists with an
                                    // unreadable value, because hasKey filters out a missing key.
                                    // For example {"enable_voice_call":false} saves false, and {}
                                    // saves nothing.
                                    boolean isVoiceCallEnabled = conf2.optBoolean("enable_voice_call", true);
                                    if (hasKey) {
                                        saveVoiceCallEnabled(isVoiceCallEnabled);
                                    }

                                    // Unlike the voice-call switch, the splash switch is always
                                    // written, and it defaults to true when the key is missing.
                                    boolean enabled = conf2.optBoolean("enable_default_splash", true);
                                    AppPreferences.getInstance().setDefaultSplash(AppContext.getInstance().getContext(), enabled);
                                    EventBus.getDefault().postSticky(new ConfigUpdateEvent("show_feature_gating_entry"));
                                }
                            }
                        }catch (JSONException e){
                            // Malformed JSON at any level is logged, and the event is still posted
                            // so subscribers hear about the failure too.
                            EventTracker.getInstance().logError("denglu","getconfiginfo_err", 0, e.getMessage());
                            EventBus.getDefault().postSticky(new ConfigUpdateEvent("show_feature_gating_entry"));
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Fetches the profile asynchronously through AMServer. A successful call with a null body is
     * logged as a parse error and nothing is saved. A failed call only logs, leaving the stored
     * profile unchanged.
     */
    public static void fetchUserInfo() {
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo) {
                EventTracker.getInstance().logInfo("denglu","get_userinfo_success");
                if (userInfo == null) {
                    EventTracker.getInstance().logError("denglu","uinfo_parse_err",0, "UserInfo object is null.");
                } else {
                    saveUserInfo(userInfo);
                }

            }

            @Override
            public void failed(int i, String s) {
                EventTracker.getInstance().logInfo("denglu","get_userinfo_error");
            }
        });
    }

    /**
     * Does its work on BackgroundExecutor and sends the stored refresh token as a Bearer header.
     * On success it saves the new access token, replaces the refresh token only if a new one came
     * back, updates the IM session, and then reports device info. When message is not success and
     * status is 401, it opens LoginActivity as a fresh task; without an activity it falls back to
     * fetchUserInfo.
     */
    public static void refreshToken(Activity activity) {
        BackgroundExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        String loginToken = AppPreferences.getInstance().getRefreshToken(AppContext.getInstance().getContext());
                        String auth = "Bearer " + loginToken;
                        Map<String, String> headers = new HashMap<>();
                        headers.put("authorization",auth);
                        // The request body is an empty map. An empty response aborts the refresh
                        // with no change to stored state.
                        String res = HttpUtils.requestWithHeaders(TOKEN_REFRESH_URL,headers,new HashMap<>());
                        if(TextUtils.isEmpty(res)){
                            return;
                        }
                        try{
                            JSONObject resObj = new JSONObject(res);
                            String message = resObj.getString("message");
                            if (!TextUtils.isEmpty(message) && message.equals("success")) {
                                String result = resObj.getString("result");
                                if (!TextUtils.isEmpty(result)) {
                                    JSONObject tokenJson = new JSONObject(result);
                                    String accessToken = tokenJson.optString("access_token","");
                                    String refreshToken = tokenJson.optString("refresh_token","");
                                    // A success response with an empty access token counts as no
                                    // refresh, so nothing is saved or reported.
                                    if(!TextUtils.isEmpty(accessToken)){
                                        EventTracker.getInstance().logError("denglu","refresh_sucesss",0, message);
                                        XLog.d("refresh token save: ");
                                        saveAccessToken(accessToken);
                                        // Keeps the old refresh token when the server does not
                                        // send a new one.
                                        if(!TextUtils.isEmpty(refreshToken)){
                                            AppPreferences.getInstance().setRefreshToken(AppContext.getInstance().getContext(),refreshToken);
                                        }

                                        // Reads the refresh token back from preferences, so the IM
                                        // session gets whichever value is now stored, whether new
                                        // or kept.
                                        ImSessionManager.updateSession(accessToken, AppPreferences.getInstance().getRefreshToken(AppContext.getInstance().getContext()));

                                        JSONObject jsonParam = new JSONObject();
                                        // Builds the device report: device id, brand, model
                                        // ("unknown" when blank), OS and its version, app version,
                                        // push registration id and analytics id. The upload result
                                        // is ignored.
                                        jsonParam.put("device_id", EventTracker.deviceId);
                                        String osVersion = android.os.Build.VERSION.RELEASE;
                                        jsonParam.put("brand",android.os.Build.BRAND);
                                        String model = android.os.Build.MODEL;
                                        jsonParam.put("model", TextUtils.isEmpty(model) ? "unknown" : model);
                                        jsonParam.put("os", "android");//	设备操作系统
                                        jsonParam.put("os_version", osVersion);//	操作系统版本

                                        String versionName = AppVersionUtils.getAppVersion(AppContext.getInstance().getContext());
                                        jsonParam.put("app_version", versionName);//	APK版本
                                        jsonParam.put("app_version", versionName);//	APK版本

                                        String registrationId = JPushInterface.getRegistrationID(AppContext.getInstance().getContext());
                                        jsonParam.put("jiguang_id", registrationId);
                                        jsonParam.put("sensor_id", SensorsAnalytics.getInstance().getSensorsId());
                                        AMServer.upDateDeviceInfo(jsonParam, new AMRetrofitCallback<Object>() {
                                            @Override
                                            public void success(Object o) {

                                            }

                                            @Override
                                            public void failed(int i, String s) {

                                            }
                                        });

                                    }
                                }
                            } else {
                                // status defaults to -1 when absent, so only an explicit 401 sends
                                // the user back to login.
                                int code = resObj.optInt("status",-1);
                                if(code == 401){
                                    EventTracker.getInstance().logError("denglu","refresh_err_tologin",code, message);
                                    if(activity != null){
                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        intent.putExtra("from","LoginUtils");
                                        // NEW_TASK together with CLEAR_TASK removes the existing
                                        // back stack, so the login screen becomes the root of a
                                        // fresh task.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activity.startActivity(intent);
                                    }else{
                                        //尝试刷新用户信息
                                        fetchUserInfo();
                                    }
                                }
                                int code2 = resObj.optInt("status", -1);
                                if (code2 == 401 && code != 401) {
                                    EventTracker.getInstance().logError("denglu", "refresh_err_tologin", code2, message);
                                    if (activity != null && !activity.isFinishing()) {
                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        intent.putExtra("from", "LoginUtils");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activity.startActivity(intent);
                                    }
                                }

                            }
                        }catch (Exception e){
                            // Catches every exception, including JSON errors from the
                            // device-report step. A failure is logged, and any tokens already
                            // saved before it stay saved.
                            EventTracker.getInstance().logError("denglu","refresh_err",0, e.getMessage());
                            e.printStackTrace();
                        }

                    }
                }
        );
    }

    /**
     * Writes only the access token and leaves the refresh token as it is.
     */
    public static void saveAccessToken(String accessToken) {
        AppPreferences.getInstance().setAccessToken(AppContext.getInstance().getContext(),accessToken);
    }

    public static void saveVoiceCallEnabled(boolean enabled) {
        AppPreferences.getInstance().setVoiceCallEnabled(AppContext.getInstance().getContext(), enabled);
    }

    /**
     * Sends an empty JSON body to the logout endpoint and ignores the outcome. Stored tokens and
     * user data are not cleared here; clearLoginState and clearUserIdentity do that.
     */
    public static void logout() {
        AMServer.loginOut(new JSONObject(), new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object o) {

            }

            @Override
            public void failed(int i, String s) {

            }
        });
    }
}
