/*
 * Fetches the current user's profile with the stored access token as a Bearer header, on whatever
 * thread calls run, and passes the parsed UserInfo to LoginUtils.saveUserInfo. When fromLogin is
 * true, it also records a login with SensorsAnalytics after the profile is saved.
 */
package com.torrator.qingyan.login;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.torrator.qingyan.bean.user.UserInfo;

import app.util3.AppContext;
import e7.AppPreferences;
import e7.EventTracker;
import app.util3.HttpUtils;

import i8.SensorsAnalytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoTask implements Runnable {
        @Override
        public void run() {
            String auth = "Bearer " + AppPreferences.getInstance().getAccessToken(AppContext.getInstance().getContext());
            Map<String,String> headers = new HashMap<String,String>();
            headers.put("authorization",auth);
            String res = HttpUtils.get(LoginUtils.USER_INFO_URL,headers);
            // An empty response returns silently and keeps the stored profile.
            if(TextUtils.isEmpty(res)){
                return;
            }
            try{
                JSONObject resObj = new JSONObject(res);
                XLog.d("devuser2025 getUserInfo called, resObj:"+resObj);
                String message = resObj.getString("message");
                if (!TextUtils.isEmpty(message) && message.equals("success")) {
                    XLog.d("LoginUtils, getUserInfo called. user_info:" + resObj);
                    String result = resObj.getString("result");
                    if (!TextUtils.isEmpty(result)) {
                        // Gson maps the result JSON text onto UserInfo; a JSON null result gives
                        // null, which is handled below.
                        UserInfo userInfo = new Gson().fromJson(result,UserInfo.class);

                        if (userInfo == null) {
                            EventTracker.getInstance().logError("denglu","uinfo_parse_err",0, "UserInfo object is null.");
                            return;
                        }

                        LoginUtils.saveUserInfo(userInfo);

                        // fromLogin is checked after saving, so the login event fires only once
                        // the profile data is stored.
                        if (fromLogin) {
                            SensorsAnalytics.getInstance().trackLogin();
                        }
                    }
                }
            }catch (JSONException e){
                EventTracker.getInstance().logError("denglu","uinfo_parse_err",0, e.getMessage());
                e.printStackTrace();
            }catch (Exception e){
                EventTracker.getInstance().logError("denglu","uinfo_parse_err",0, e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Defaults to false; set it to true before run to also report a login event.
         */
        boolean fromLogin;
    }
