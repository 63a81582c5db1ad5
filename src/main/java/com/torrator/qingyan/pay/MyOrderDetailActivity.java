/*
 * Shows the user's order page in a web view and connects events from the page's script to native
 * screens. onCreate sets up the web view, adds this activity to it as a script bridge, fetches
 * user info and registers the result launcher and the EventBus subscriber. callNative handles the
 * page's events: it opens membership plans, the payment dialog, nested web pages or an external
 * browser, or forwards log lines. A user-info fetch (success with data, or failure) or a return
 * from a nested page reloads the order page with the current member status. vipOpenPending is set
 * by any nonempty page event, and a sticky VIP-success event then causes one user-info refetch.
 */
package com.torrator.qingyan.pay;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.login.LoginEvent;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.setting.CWebviewActivity;

import app.dialog.LoadingDialogManager;
import app.util3.AppConfig;
import app.util3.OpenVideoEvent;
import app.util3.ThemeUtils;
import app.util3.Analytics;
import app.util3.WebUrls;
import app.util3.WindowUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;
import loginutils.LoginUtils;

public class MyOrderDetailActivity extends BaseActivity {
    /**
     * Owns the inner WebView and is set to null in onDestroy, so every method that uses it checks
     * for null first.
     */
    public AMWebview amWebview;
    /**
     * Registered in onCreate and used by openWebPage; its callback reloads the order page whatever
     * result the nested page returns.
     */
    public ActivityResultLauncher<Intent> orderResultLauncher;
    /**
     * Set by every nonempty bridge call, logging included, and cleared when the sticky VIP-success
     * event is handled.
     */
    public boolean vipOpenPending;

    /**
     * Returns null after onDestroy or when the wrapper has no inner view, so callers must check
     * the result.
     */
    public final WebView getWebView() {
        if (amWebview == null) {
            return null;
        }
        return amWebview.getWebView();
    }

    public final void reloadOrder() {
        loadOrderPage(true);
    }

    /**
     * Stops page loads into an activity that is finishing or destroyed, for example when a network
     * callback arrives late.
     */
    public final boolean isActivityAlive() {
        return (isFinishing() || isDestroyed()) ? false : true;
    }

    /**
     * Page script calls this on a WebView background thread, not the main thread, which is why the
     * UI actions below are posted with runOnUiThread.
     */
    @JavascriptInterface
    public void callNative(String event, String param) {
        // A null or empty event returns here, before vipOpenPending changes.
        if (TextUtils.isEmpty(event)) {
            Logger.warn("CWebviewActivity callNative called, event:" + event);
            return;
        }
        Logger.debug("CWebviewActivityjsCallNative: " + event + param);
        if (!TextUtils.isEmpty(param)) {
            Logger.debug("CWebviewActivityjsCallNative param: " + param);
        }
        vipOpenPending = true;
        if (TextUtils.equals(event, "open_pay_plans")) {
            try {
                // A null or malformed param throws here, and the catch only logs, so nothing
                // opens.
                JSONObject json = new JSONObject(param);
                 String tabselect = json.optString("tabselect");
                 String source = json.optString("source");
                ActivateMemberActivity.gotoActivateMemberActivity(this, source, tabselect);
            } catch (Exception e) {
                 Logger.warn("CWebviewActivity failed to open to outer browser.");
            }
        } else if (event.equals("openPayGoods")) {
            try {
                JSONObject json = new JSONObject(param);
                String from = json.optString("from");
                // Started with request code 100; the result is handled in onActivityResult.
                runOnUiThread(() -> openActivateMember(from));
            } catch (Exception e) {
            }
        } else if (TextUtils.equals(event, "chatglm_log")) {
            try {
                JSONObject json = new JSONObject(param);
                String level = json.optString("level");
                String tag = json.optString("tag");
                String msg = json.optString("msg");

                 // Writes the page's log line into the native logger, with the level and tag the
                 // page supplied.
                 Logger.log(level, tag, msg);
            } catch (Exception e) {
                 Logger.error("CWebviewActivity", "failed to print chatglm_log.", e);
            }
        } else if (event.equals("payOrder")) {
            // Created before parsing, so a JSONException leaves its fields at their defaults and
            // the dialog below is still shown.
            TradeInfo tradeInfo = new TradeInfo();
            try {
                JSONObject json = new JSONObject(param);
                tradeInfo.trade_order_number = json.optString("out_trade_number", "");
                tradeInfo.trade_cost = json.optString("product_value", "");
                // Alipay is always enabled, and WeChat only for non-renewing orders: is_continue
                // true gives is_wechat false.
                tradeInfo.is_ali = true;
                // 是否支持续费
                tradeInfo.is_wechat = !json.optBoolean("is_continue", false);
            } catch (JSONException jSONException) {
            }
            runOnUiThread( () -> creatOrder(tradeInfo));
        } else if (event.equals("openWebviewWithTitle")) {
            String title = null;
            String url = null;
            try {
                JSONObject json = new JSONObject(param);
                title = json.optString("title");
                url = json.optString("url");
            } catch (Exception e) {
            }
            // Copied into effectively final locals for the lambda; both stay null if parsing
            // threw, and optString gives "" for a missing key.
            String finalUrl = url;
            String finalTitle = title;
            runOnUiThread(() -> openWebPage(finalUrl, finalTitle));
        } else if (TextUtils.equals(event, "web_base_open_with_browser")) {
            try {
                JSONObject json = new JSONObject(param);
                String jumpUrl = json.optString("jump_url");

                // Passes the page-supplied URL to any app that handles ACTION_VIEW; if no app
                // handles it, startActivity throws and the catch logs it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(jumpUrl));
                startActivity(intent);
            } catch (Exception e) {
                 Logger.warn("CWebviewActivity failed to open to outer browser.");
            }
        }
    }

    private final void openActivateMember(String from) {
        // Request code 100 matches the check in onActivityResult.
        ActivateMemberActivity.gotoActivateMemberActivity(this,from, 100);
    }

    public void creatOrder(TradeInfo tradeInfo) {
        // The callback refetches user info, and that reloads the order page.
        PayDialogFragment.show(tradeInfo, this, false, true, () -> refreshUserInfo());
    }

    private final void openWebPage(String url, String title) {
        Intent intent = new Intent(getBaseContext(), CWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // The result arrives at the launcher callback from onCreate, which reloads the page with
        // its history cleared.
        orderResultLauncher.launch(intent);
    }

    private final void refreshUserInfo() {
        fetchUserInfo();
    }

    public final void configWebView() {
        WebView webView = getWebView();
        if (webView != null) {
            // Makes this activity's @JavascriptInterface methods visible to page script as
            // ChatglmOpenJSBridge; each new WebView instance needs this again, hence
            // reconfigWebView.
            webView.addJavascriptInterface(this, "ChatglmOpenJSBridge");
        }
    }

    private void reconfigWebView() {
        configWebView();
    }

    public final void loadOrderPage(boolean clearHistory) {
        WebView webView = getWebView();
        if (!isActivityAlive() || amWebview == null || webView == null) {
            Logger.info("CWebviewActivity", "load order page ignored: activity/webview unavailable");
            return;
        }
        if (clearHistory) {
            webView.clearHistory();
            // The true argument also deletes the disk cache, so the next load fetches the page
            // again.
            webView.clearCache(true);
        }
        // Example: member status 1 and a clock reading of 123456 give
        // payOrderUrl()?vipstate=1&time=123456; the time value makes every URL different.
        String url = WebUrls.payOrderUrl() + "?vipstate=" + AppConfig.getInstance().getMemberStatus() + "&time=" + System.currentTimeMillis();
        amWebview.loadUrl(url);
    }

    /**
     * Both callbacks dismiss the shared loading dialog. On failure the page reloads with the
     * stored status. On success it reloads only when data is nonnull, after saving it, so a null
     * success leaves the page as it is.
     */
    public final void fetchUserInfo() {
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void failed(int errorCode, String errorInfo) {
                LoadingDialogManager.getInstance().dismiss();
                reloadOrder();
            }

            @Override
            public void success(UserInfo data) {
                LoadingDialogManager.getInstance().dismiss();
                if (data != null) {
                    LoginUtils.saveUserInfo(data);
                    reloadOrder();
                }
            }
        });
    }

    public final void initWebViewListener() {
        if (amWebview != null) {
            // The wrapper can replace its inner WebView, and the new instance needs the bridge
            // added again.
            amWebview.setOnWebViewReCreateListener(() -> reconfigWebView());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK, and 100 is the request code from openActivateMember.
        if (requestCode == 100 && resultCode == -1) {
            WebView webView = getWebView();
            if (amWebview != null) {
                // Skipped when member status is 2. Unlike loadOrderPage, this adds no time
                // parameter and keeps history: status 1 gives payOrderUrl()?vipstate=1.
                if (webView != null && AppConfig.getInstance().getMemberStatus() != 2) {
                    String url = WebUrls.payOrderUrl() + "?vipstate=" + AppConfig.getInstance().getMemberStatus();
                    webView.loadUrl(url);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Dark status-bar icons in light mode and light icons in dark mode, updated when the theme
        // changes.
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowUtils.hideNavigationBar(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdetail);
        amWebview = (AMWebview) findViewById(R.id.wv_cwebview_webview);
         amWebview.setFragmenManager(getSupportFragmentManager());
        // The recreate listener is installed before the first bridge setup, so later WebView
        // instances also get the bridge.
        initWebViewListener();
        configWebView();
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));

        RelativeLayout usuallyQuesitonBack = (RelativeLayout) findViewById(R.id.rl_cwebview_back);
        TextView tvCwebviewSubtitle = (TextView) findViewById(R.id.tv_cwebview_subtitle);
        tvCwebviewSubtitle.setVisibility(View.VISIBLE); // 设置为可见
        tvCwebviewSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().sendClick("pay", "order_qa_click");
                Intent intent = new Intent(MyOrderDetailActivity.this, CWebviewActivity.class);
                intent.putExtra("url", WebUrls.payQuestionUrl());
                intent.putExtra("title", "常见问题");
                MyOrderDetailActivity.this.startActivity(intent);
            }
        });


        usuallyQuesitonBack.setOnClickListener(v -> onBackPressed());
        // The first page load happens only through this call, since both of its callbacks reload
        // the order page.
        fetchUserInfo();
        // The Activity Result API requires registration before the activity is STARTED, so this
        // must stay in onCreate.
        orderResultLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult( ActivityResult result) {
                MyOrderDetailActivity.this.loadOrderPage(true);
            }
        });
        // A sticky event that is already posted is delivered now and ignored, because
        // vipOpenPending is still false.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (amWebview != null) {
            WebView webView = getWebView();
            if (webView != null) {
                // Removed before destruction so page script can no longer reach this activity.
                webView.removeJavascriptInterface("ChatglmOpenJSBridge");
            }
            // The view is detached from its parent before destroyWebView.
            ViewGroup parent = (ViewGroup) amWebview.getParent();
             if (parent != null) {
                 parent.removeView(amWebview);
            }
            amWebview.destroyWebView();
            // After this, getWebView returns null, so late callbacks such as fetchUserInfo
            // responses stop at the checks in loadOrderPage.
            this.amWebview = null;
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent( LoginEvent event) {
        String message = event.getMessage();
        // An empty message just closes the screen without setting a result.
        if (TextUtils.isEmpty(message)) {
            finish();
            Logger.debug("CWebviewActivity onLoginEvent called, but ");
            return;
        }
        Logger.debug("CWebviewActivity onLoginEvent called, event:" + event);
        // Only internal_beta_apply_success sets RESULT_OK with the success key; any other nonempty
        // message just finishes.
        if (!message.equals("internal_beta_go_login") && TextUtils.equals(message, "internal_beta_apply_success")) {
            Intent intent = new Intent();
            intent.putExtra("INTERNAL_BETA_SUCCESS_KEY", "internal_beta_apply_success");
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onOpenVipEvent( OpenVideoEvent event) {
        String action = event.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // Clearing the flag makes one page request lead to one refetch; the sticky event itself
        // stays posted.
        if (action.equals("open_vip_sucess") && vipOpenPending) {
            vipOpenPending = false;
            fetchUserInfo();
        }
    }

    @Override
    public void onPause() {
        WebView webView = getWebView();
        if (webView != null) {
            // Forwards the activity's pause and resume to the WebView.
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        WebView webView = getWebView();
        if (webView != null) {
            webView.onResume();
        }
    }
}
