/*
 * Hosts the membership plans web page and turns its bridge calls into native orders and page
 * openings. onCreate reads the three extras, attaches this activity to the page as the
 * ChatglmOpenJSBridge object, loads the plans URL and registers with EventBus. A creat_order call
 * moves to the UI thread, createTrade makes the trade and PayDialogFragment pays it;
 * openVipPending ties that order to the sticky open_vip_sucess event, which sets RESULT_OK and
 * refetches the user info, and every user info answer reloads the page.
 */
package com.torrator.qingyan.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.logging.Logger;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.OpenVideoEvent;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.WebUrls;
import app.util3.WindowUtils;
import loginutils.LoginUtils;

/**
 * The buy-membership page (membership plans and point packs): the H5 page WebUrls.payPlansUrl(),
 * opened on the tab named by the "tab_select" extra ("score_package" for point packs, a member level
 * "vip"/"svip", empty for the default). "from" is the entry that opened it (sent with the order as
 * its source) and "param_pay_source" goes on to the success screen (key_pay_source). The page
 * calls callNative("creat_order", {subject_id, is_ali, is_wechat}) to buy: the order is created by
 * payment-api/create_trade and paid through PayDialogFragment. After a purchase the result is
 * RESULT_OK (callers opened with a request code reload on it) and the member info is fetched again.
 */
public class ActivateMemberActivity extends BaseActivity {
    /**
     * Keys read in onCreate; the launch helpers below write only from and tab_select, never
     * param_pay_source.
     */
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TAB_SELECT = "tab_select";
    public static final String EXTRA_PAY_SOURCE = "param_pay_source";

    public AMWebview webView;
    public String from;
    public String tabSelect;
    public String paySource;
    /**
     * Set when a trade reaches the pay dialog and cleared by the first open_vip_sucess event after
     * that, so a sticky event delivered at registration, before any order, sets no result.
     */
    public boolean openVipPending;

    public static void gotoActivateMemberActivity(Activity activity, String from) {
        Intent intent = new Intent(activity, ActivateMemberActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        activity.startActivity(intent);
    }

    /**
     * Started for a result, so the caller receives RESULT_OK after a successful purchase and the
     * default canceled result otherwise.
     */
    public static void gotoActivateMemberActivity(Activity activity, String from, int requestCode) {
        Intent intent = new Intent(activity, ActivateMemberActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void gotoActivateMemberActivity(Activity activity, String from, String tabSelect) {
        Intent intent = new Intent(activity, ActivateMemberActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_TAB_SELECT, tabSelect);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowUtils.hideNavigationBar(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_member);
        from = getIntent().getStringExtra(EXTRA_FROM);
        tabSelect = getIntent().getStringExtra(EXTRA_TAB_SELECT);
        paySource = getIntent().getStringExtra(EXTRA_PAY_SOURCE);
        webView = findViewById(R.id.wv_cwebview_webview);
        webView.setFragmenManager(getSupportFragmentManager());
        // A JavaScript interface is bound to one WebView instance, so when AMWebview recreates its
        // inner view the bridge is added to it again.
        webView.setOnWebViewReCreateListener(() -> configWebView());
        configWebView();
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        findViewById(R.id.rl_cwebview_back).setOnClickListener(v -> onBackPressed());
        Analytics.getInstance().sendPageView("VIP", "vip_pay_page");
        loadPlansPage();
        EventBus.getDefault().register(this);
    }

    public final void configWebView() {
        webView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
    }

    /** The plans page with the member state, the tab to open and the entry it was opened from. */
    public final void loadPlansPage() {
        // Returns quietly once onDestroy has cleared webView, for instance when a user info answer
        // arrives after the screen closed.
        if (webView == null || webView.getWebView() == null) {
            return;
        }
        // With tabSelect "vip" and from "home" the URL is payPlansUrl()?vipstate=<member
        // status>&tabselect=vip&source=home&time=<current ms>; a null tab or source is sent as an
        // empty value, and the time makes every load a different URL.
        String url = WebUrls.payPlansUrl() + "?vipstate=" + AppConfig.getInstance().getMemberStatus()
                + "&tabselect=" + Uri.encode(TextUtils.isEmpty(tabSelect) ? "" : tabSelect)
                + "&source=" + Uri.encode(TextUtils.isEmpty(from) ? "" : from)
                + "&time=" + System.currentTimeMillis();
        webView.loadUrl(url);
    }

    public final void fetchUserInfo() {
        // The page is reloaded whether the request succeeds or fails; a non-null answer is saved
        // first, so the reload reads the member status after that save.
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo) {
                if (userInfo != null) {
                    LoginUtils.saveUserInfo(userInfo);
                }
                loadPlansPage();
            }

            @Override
            public void failed(int code, String msg) {
                loadPlansPage();
            }
        });
    }

    /**
     * WebView calls this on a background thread rather than the UI thread, which is why both
     * handled events pass their work to runOnUiThread; any other event is only logged.
     */
    @JavascriptInterface
    public void callNative(String event, String param) {
        if (TextUtils.isEmpty(event)) {
            Logger.warn("ActivateMemberActivity callNative called, event:" + event);
            return;
        }
        Logger.debug("ActivateMemberActivity callNative: " + event + param);
        if (event.equals("creat_order")) {
            // Defaults when param is not readable JSON: subject 0 and both payment ways. A missing
            // subject_id throws at getInt before the optBoolean reads, so both flags stay true and
            // an order for subject 0 is still requested.
            int subjectNumber = 0;
            boolean isAli = true;
            boolean isWechat = true;
            try {
                JSONObject json = new JSONObject(param);
                subjectNumber = json.getInt("subject_id");
                isAli = json.optBoolean("is_ali", true);
                isWechat = json.optBoolean("is_wechat", true);
            } catch (Exception ignored) {
            }
            int finalSubjectNumber = subjectNumber;
            boolean finalIsAli = isAli;
            boolean finalIsWechat = isWechat;
            runOnUiThread(() -> requestCreateOrder(finalSubjectNumber, finalIsAli, finalIsWechat));
        } else if (event.equals("openWebviewWithTitle")) {
            try {
                JSONObject json = new JSONObject(param);
                // by name: setting/CWebviewActivity opens this page too
                Intent intent = new Intent().setClassName(this, "com.torrator.qingyan.setting.CWebviewActivity");
                // A param that is not JSON throws here and nothing opens; a missing url or title
                // is passed as optString's empty default.
                intent.putExtra("url", json.optString("url"));
                intent.putExtra("title", json.optString("title"));
                runOnUiThread(() -> startActivity(intent));
            } catch (Exception ignored) {
            }
        }
    }

    public void requestCreateOrder(final int subjectNumber, final boolean isAli, final boolean isWechat) {
        JSONObject requestJson = new JSONObject();
        try {
            // subject_number is always sent and source only when from is set: from "banner" gives
            // subject_number plus source "banner", a null from gives subject_number alone.
            requestJson.put("subject_number", subjectNumber);
            if (!TextUtils.isEmpty(from)) {
                requestJson.put("source", from);
            }
        } catch (Exception ignored) {
        }
        AMServer.createTrade(requestJson, new AMRetrofitCallback<TradeInfo>() {
            @Override
            public void success(TradeInfo tradeInfo) {
                // An answer that arrives while the activity is finishing is dropped, so no pay
                // dialog opens over a closing screen.
                if (tradeInfo == null || isFinishing()) {
                    return;
                }
                tradeInfo.is_ali = isAli;
                tradeInfo.is_wechat = isWechat;
                tradeInfo.subject_number = subjectNumber;
                tradeInfo.from = from;
                // Armed before the dialog opens, so the next open_vip_sucess event counts as this
                // order's success.
                openVipPending = true;
                PayDialogFragment.showWithSource(tradeInfo, ActivateMemberActivity.this, false, paySource, () -> fetchUserInfo());
            }

            @Override
            public void failed(int code, String errorMsg) {
                // Code and message are joined into one label, e.g. code 500 with "busy" gives
                // creat_order_fail500/busy; the toast shows the server message, or a fixed text
                // when that is empty.
                Analytics.getInstance().sendPerf("pay", "creat_order_fail" + code + "/" + errorMsg);
                ToastUtils.showToastOnMain(ActivateMemberActivity.this, TextUtils.isEmpty(errorMsg) ? "订单创建失败" : errorMsg);
            }
        });
    }

    /**
     * Sticky, so an event posted before this activity registered is still delivered; MAIN mode
     * runs setResult and the reload on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVipEvent(OpenVideoEvent event) {
        if (TextUtils.equals(event.getAction(), "open_vip_sucess") && openVipPending) {
            openVipPending = false;
            // Only a pending order's success sets RESULT_OK; the flag is cleared first so a
            // repeated event does nothing.
            setResult(Activity.RESULT_OK);
            fetchUserInfo();
        }
    }

    @Override
    public void onPause() {
        // The WebView pauses and resumes with the activity; the null checks cover the time after
        // onDestroy cleared the field.
        WebView view = webView == null ? null : webView.getWebView();
        if (view != null) {
            view.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        WebView view = webView == null ? null : webView.getWebView();
        if (view != null) {
            view.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (webView != null) {
            // The bridge is removed and the view detached from its parent before destroyWebView;
            // nulling the field makes later loadPlansPage calls and lifecycle callbacks skip the
            // view.
            webView.getWebView().removeJavascriptInterface("ChatglmOpenJSBridge");
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroyWebView();
            webView = null;
        }
        super.onDestroy();
    }
}
