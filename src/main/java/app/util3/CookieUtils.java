package app.util3;

import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * The WebView cookies of the app's own H5 host (AppConfig.baseUrl): the login tokens are handed to
 * the pages as cookies and cleared on logout or a change of environment.
 */
public final class CookieUtils {
    private CookieUtils() {
    }

    public static void setCookie(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setCookie(AppConfig.getInstance().baseUrl, name + "=" + (value == null ? "" : value));
        manager.flush();
    }

    public static void saveCookies(String accessToken, String refreshToken) {
        setCookie("access_token", accessToken);
        setCookie("refresh_token", refreshToken);
    }

    public static void clearCookies() {
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookies(null);
        manager.flush();
    }
}
