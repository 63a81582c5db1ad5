/*
 * Fetches one AIU role's details on a background thread and publishes the result through EventBus
 * instead of returning it. The request carries a Bearer access token and the device's Android ID
 * as headers. A role is posted only when the response parses, its message is exactly "success" and
 * its result decodes to a non-null AiuRoleInfo; in every other case nothing is posted.
 */
package com.torrator.qingyan.community;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.AppVersionUtils;
import app.util3.Analytics;
import app.util3.BackgroundExecutor;
import app.util3.HttpUtils;

import org.greenrobot.eventbus.EventBus;

import event.AiuRoleEvent;

/**
 * 请求 AIU 角色详情，成功后以事件发出
 */
public class AiuRoleUtils {
    /**
     * Built once, when the class is first loaded, from the baseUrl in effect at that moment.
     */
    public static final String GET_ROLEINFO = AppConfig.getInstance().baseUrl + "feed-api/aiu/info";

    public static void getRoleInfo(Context context, int roleId) {

        // getRoleInfo returns right away, and callers must subscribe to AiuRoleEvent to receive
        // the role.
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String authorization = "Bearer " + AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext());
                Map<String, String> headers = new HashMap<>();
                headers.put("authorization", authorization);
                headers.put("x-device-id", Analytics.androidId);

                // For example, roleId 42 gives GET_ROLEINFO + "/42?platform=android&app_version="
                // followed by the app's version name.
                String url = GET_ROLEINFO + "/" + roleId + "?platform=android&app_version=" + AppVersionUtils.getVersionName(context);
                String feedInfoJson = HttpUtils.get(url, headers);

                // A null or empty body ends the task without an event and without an error report.
                if (!TextUtils.isEmpty(feedInfoJson)) {
                    try {
                        JSONObject resultdata = new JSONObject(feedInfoJson);

                        // getString throws JSONException when the key is absent; that is reported
                        // to analytics in the catch below.
                        String resultMessage = resultdata.getString("message");
                        if (!TextUtils.isEmpty(resultMessage) && resultMessage.equals("success")) {

                            // If result holds a JSON object, getString coerces it to its JSON
                            // text, which Gson then parses.
                            String resultjson = resultdata.getString("result");
                            if (!TextUtils.isEmpty(resultjson)) {

                                Gson gson = new Gson();
                                // Default Gson matches JSON keys to field names exactly, so keys
                                // must be roleId, avatarLink and so on.
                                AiuRoleInfo bean = gson.fromJson(resultjson, AiuRoleInfo.class);
                                // A result of JSON null reaches here as the text "null", which
                                // Gson turns into null, so no event is posted.
                                if (bean != null) {
                                    EventBus.getDefault().post(new AiuRoleEvent("aiu_role_detail_info", bean));
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // Error code 0 is sent with the exception message.
                        Analytics.getInstance().sendErrorWithCode("home", "getroleinfo_err", 0, e.getMessage());
                    }
                }
            }
        });
    }
}
