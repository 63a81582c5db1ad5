/*
 * Refreshes the login tokens: it posts the stored refresh token to REFRESH_URL on
 * BackgroundExecutor and reacts to the JSON reply. A success reply stores the new access token,
 * and the new refresh token if one came back, then mirrors both into cookies before calling
 * onRefreshed. An error status calls onReloginRequired. Callbacks run on the background thread.
 */
package app.util3;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.logging.Logger;

/**
 * token刷新
 */
public final class TokenRefresher {

  /**
   * Built once when the class loads, from AppConfig's baseUrl at that moment, so later changes to
   * baseUrl are not picked up.
   */
  public static final String REFRESH_URL = AppConfig.getInstance().baseUrl + "user-api/user/refresh";

  public static String getRefreshUrl() {
    return REFRESH_URL;
  }

  public TokenRefresher() {
  }

  public interface RefreshCallback {
    void onRefreshed(String accessToken, String refreshToken);

    void onReloginRequired();
  }

  public static TokenRefresher getInstance() {
    return InstanceHolder.getInstance();
  }

  public static abstract class InstanceHolder {
    public static final TokenRefresher INSTANCE = new TokenRefresher();

    public static TokenRefresher getInstance() {
      return INSTANCE;
    }
  }

  public void refreshToken(RefreshCallback callback) {
    BackgroundExecutor.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        String refreshTokenTemp = "Bearer "+AppConfig.getInstance().getRefreshToken(AppContext.getInstance().getContext());
          Map<String, String> header = new HashMap<>();
          header.put("authorization", refreshTokenTemp);
          Map<String, String> params = new HashMap<>();
        String body = HttpUtils.postForm(getRefreshUrl(), header, params);



        // An empty or null body ends the refresh with no callback and no report.
        if (!TextUtils.isEmpty(body)) {
          try {
            JSONObject jsonObject = new JSONObject(body);
            // getString throws if message is absent, which lands in the catch below as a
            // refresh_err report with no callback.
            String message = jsonObject.getString("message");
            if (TextUtils.isEmpty(message) || !message.equals("success")) {
              int code = jsonObject.optInt("status", -1);
              // A missing status reads as -1 and asks for re-login. A status of 0 or 200 with a
              // non-success message calls neither callback.
              if (code != 0 && code != 200) {
                if (callback != null) {
                  callback.onReloginRequired();
                }
                Analytics.getInstance().sendErrorWithCode("denglu", "refresh_err_tologin", code, message);
              }

            } else {
              // result is read as text and parsed again as an object. An empty result or an empty
              // access_token ends the refresh with no callback.
              String raw = jsonObject.getString("result");
              if(! TextUtils.isEmpty(raw)){
                JSONObject resultObj = new JSONObject(raw);

                String accessToken = resultObj.optString("access_token", "");
                String refreshToken = resultObj.optString("refresh_token", "");
                  if (!TextUtils.isEmpty(accessToken)) {

                      Analytics.getInstance().sendErrorWithCode("denglu", "refresh_sucesss", 0, message);

                      Logger.a("refresh token save: ");
                      AppConfig.getInstance().setAccessToken(AppContext.getInstance().getContext(), accessToken);
                      if(! TextUtils.isEmpty(refreshToken)){
                          AppConfig.getInstance().setRefreshToken(AppContext.getInstance().getContext(), refreshToken);
                      }
                      // Cookies get the stored refresh token, so when the reply omits
                      // refresh_token the previous one is kept. onRefreshed still receives the
                      // reply's own value, which may be empty.
                      String storedRefreshToken = AppConfig.getInstance().getRefreshToken(AppContext.getInstance().getContext());
                      CookieUtils.saveCookies(accessToken,storedRefreshToken);
                      if (callback != null) {
                      callback.onRefreshed(accessToken, refreshToken);
                      }
                  }
              }


            }
          } catch (Exception e) {
              Analytics.getInstance().sendErrorWithCode("denglu", "refresh_err", 0, e.getMessage());
          }
        }
      }

    });
  }

}
