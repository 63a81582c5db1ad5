/*
 * Runs an authorization request through the SDK's AuthTask off the main thread and hands its
 * result map, or an error text, to an AuthCallback on the main thread. It also opens a URL either
 * in an external browser or through an alipays scheme link. startAuth checks the order string and
 * starts a thread that runs authInBackground, which blocks in authV2 and then posts notifySuccess
 * or notifyFailure to a main-looper Handler. The two open methods share the static jumpResult,
 * which records the route tried and falls back to 0 when launching throws.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;

import java.net.URLEncoder;
import java.util.Map;

import app.logging.Logger;

public abstract class AliAuthUtils {
    /**
     * Shared by both open methods: set to 1 or 2 before startActivity, so a launch that returns
     * normally leaves that value, and reset to 0 only in their catch blocks; startAuth never
     * touches it.
     */
    public static int jumpResult = 0; // 0: 失败, 1: app, 2: h5
    /**
     * 启动支付宝授权
     */
    public static void startAuth(Activity activity, String orderString, AuthCallback callback) {
        // A null or empty order string fails at once on the caller's thread, and no thread is
        // started.
        if (TextUtils.isEmpty(orderString)) {
            if (callback != null) {
                callback.onFailure("authInfo 为空，请检查服务端生成逻辑");
            }
            return;
        }
        // authV2 blocks until the user finishes, so each call gets its own new thread.
        new Thread(() -> authInBackground(activity, orderString, callback)).start();
    }

    /**
     * 后台执行授权任务
     */
    public static void authInBackground(Activity activity, String orderString, AuthCallback callback) {
        try {
            AuthTask authTask = new AuthTask(activity);
            Map<String, String> result = authTask.authV2(orderString, true);

            // resultStatus and memo are only logged; the whole map goes to notifySuccess whatever
            // the status, so callers must read resultStatus themselves.
            String resultStatus = result.get("resultStatus");
            String memo = result.get("memo");

            Logger.debug("AliAuth", "resultStatus=" + resultStatus + ", memo=" + memo);

            // Posting to the main looper lets callbacks update UI directly.
            new Handler(Looper.getMainLooper()).post(() -> notifySuccess(callback, result));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() ->
                    notifyFailure(callback, e)
            );
        }
    }

    /**
     * 通知授权成功
     */
    public static void notifySuccess(AuthCallback callback, Map<String, String> result) {
        if (callback != null) {
            // A null or empty result map is reported through onFailure, not onSuccess.
            if (result == null || result.isEmpty()) {
                callback.onFailure("授权结果为空");
            } else {
                callback.onSuccess(result);
            }
        }
    }

    /**
     * 通知授权失败
     */
    public static void notifyFailure(AuthCallback callback, Exception e) {
        if (callback != null) {
            // An exception without a message yields the text ending in "null".
            callback.onFailure("授权异常: " + e.getMessage());
        }
    }

    /**
     * 授权回调接口
     */
    public interface AuthCallback {
        void onSuccess(Map<String, String> result);
        void onFailure(String errorMsg);
    }


    /**
     * 功能：用外部浏览器打开 URL
     *
     * @param context 上下文
     * @param url     完整的 URL 字符串，例如 "https://example.com"
     */
    public static void openUrlInBrowser(Context context, String url) {
        try {
            jumpResult = 2; // h5
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToastAsync("跳转失败");
            jumpResult = 0; // 0: 失败
        }
    }


    /**
     * 功能：唤起支付宝
     *
     * @param context 上下文
     * @param alipaySchemaUrl     支付宝SchemaUrl
     */
    public static void openAlipayUrl(Context context, String alipaySchemaUrl) {
        try {
            jumpResult = 1; // app
            String targetUrl;
            // A link already starting with "alipays" is used as is; anything else, e.g. "x?y=1",
            // is UTF-8 encoded to "x%3Fy%3D1" and appended as the url parameter of the fixed
            // scheme link.
            if (alipaySchemaUrl.startsWith("alipays")) {
                targetUrl = alipaySchemaUrl;
            } else {
                // 否则拼接固定前缀
                targetUrl = "alipays://platformapi/startapp?appId=20000067&url=" +
                        URLEncoder.encode(alipaySchemaUrl, "UTF-8");
            }
            Uri uri = Uri.parse(targetUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToastAsync("跳转失败");
            jumpResult = 0; // 0: 失败
        }
    }
}
