/*
 * Hosts one web page from WebUrls inside an AMWebview and answers the named events that page sends
 * through a JavaScript interface registered on it. callNative parses each event's JSON parameter
 * and routes it: opening other pages or the browser, showing a consent dialog, creating a trade
 * through AMServer, or showing PayDialogFragment. Most UI work is posted to the main thread,
 * because bridge calls do not arrive on it. After a payment, or an open-VIP event that follows a
 * bridge call, fetchUserInfo saves fresh user data and reloads the page with the current member
 * status in its query. configWebView must register the interface before the page calls it, and
 * onDestroy removes it again.
 */
package com.torrator.qingyan.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import loginutils.LoginUtils;

import app.dialog.CustomAlertDialog;

import app.dialog.LoadingDialogManager;

import app.util3.AppConfig;
import app.util3.MainThreadRunner;
import app.util3.OpenVideoEvent;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WebUrls;
import app.util3.WindowUtils;

import cn.jiguang.verifysdk.api.PrivacyBean;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.login.LoginEvent;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.setting.CWebviewActivity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.logging.Logger;

public class MyScoreDetailActivity extends BaseActivity {
    public AMWebview webView;
    public ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * Set by every callNative call with a non-empty event and cleared by onOpenVipEvent, so a
     * sticky open-VIP event only triggers a user refresh after the page has asked for something.
     */
    public boolean openVipPending;
    /**
     * Read from the launching intent's "isClose" extra (default false) and passed unchanged to
     * PayDialogFragment.showWithSource.
     */
    public boolean isClose;
    private void openFullScreenWebView(String url, boolean hideLoading, boolean showDarkBg) {
        Intent intent = new Intent(this, FullScreenWebViewContainerActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("hideLoading",hideLoading);
        intent.putExtra("showDarkBg",showDarkBg);
        this.startActivity(intent);
    }

    /**
     * Goes through activityResultLauncher, so it must not be called before onCreate has registered
     * that launcher; the registered callback does nothing with the result.
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(this.getBaseContext(), CWebviewActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title",title);
        activityResultLauncher.launch(intent);
    }

    private void openActivateMember(String from ) {
        // Request code 100 is the one onActivityResult checks before loading the order page.
        ActivateMemberActivity.gotoActivateMemberActivity(this,from, 100);
    }

    /**
     * Both callbacks dismiss the shared loading dialog. A success with a null user neither saves
     * nor reloads, while a failure still reloads using whatever member status AppConfig already
     * holds.
     */
    public final void fetchUserInfo() {
        AMServer.getUserinfo(new AMRetrofitCallback<UserInfo>() {
            @Override
            public void success(UserInfo userInfo) {
                LoadingDialogManager.getInstance().dismiss();
                if (userInfo != null) {
                    LoginUtils.saveUserInfo(userInfo);
                    reloadWebViewWithVipState();
                }
            }

            @Override
            public void failed(int errorCode, String errorInfo) {
                LoadingDialogManager.getInstance().dismiss();
                reloadWebViewWithVipState();
            }
        });
    }

    private void refreshUserAfterPay() {
        fetchUserInfo();
    }

    private void startPayOrder(TradeInfo tradeInfo) {
        creatOrder(tradeInfo);
    }

    private void callJsOnPage(String funcName, String arg) {
        this.evaluateJavascript(funcName, arg);
    }

    public static void onJsResult(String result) {
    }

    /**
     * Clearing history and cache and adding the current time makes each reload fetch the page
     * fresh, e.g. status 1 gives payScoreUrl()?vipstate=1&time=<current millis>, a new URL every
     * call.
     */
    public final void reloadWebViewWithVipState() {
        if (webView != null && webView.getWebView() != null) {
            webView.getWebView().clearHistory();
            webView.getWebView().clearCache(true);
            String url = WebUrls.payScoreUrl() +"?vipstate=" + AppConfig.getInstance().getMemberStatus() + "&time=" + System.currentTimeMillis();
            webView.loadUrl(url);
        }
    }

    public final void initWebViewListener() {
        // When the AMWebview signals that it has recreated its inner WebView, the bridge is
        // registered again on whatever getWebView now returns.
        webView.setOnWebViewReCreateListener(() -> reconfigWebView());
    }

    private void reconfigWebView() {
        configWebView();
    }

    /**
     * Safe to call from the bridge thread, since the script is evaluated via MainThreadRunner.
     */
    public void callJS(String funcName, String arg) {
        (new MainThreadRunner(()-> callJsOnPage(funcName, arg))).runOnMainThread();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the navigation bar is hidden before any content is laid
        // out.
        WindowUtils.hideNavigationBar(this.getWindow());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_scoredetail);
        webView = this.findViewById(R.id.wv_cwebview_webview);
        webView.setFragmenManager(getSupportFragmentManager());
        // The recreate listener is attached before configWebView, so a recreate that happens later
        // still gets the bridge re-added.
        initWebViewListener();
        configWebView();
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        RelativeLayout backViewButton = this.findViewById(R.id.rl_cwebview_back);
        TextView tv_cwebview_subtitle = this.findViewById(R.id.tv_cwebview_subtitle);
        tv_cwebview_subtitle.setVisibility(View.VISIBLE);
        tv_cwebview_subtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("pay", "order_qa_click");
                Intent intent = new Intent(MyScoreDetailActivity.this, CWebviewActivity.class);
                intent.putExtra("url", WebUrls.payPolicyScoreUrl());
                intent.putExtra("title","积分规则");
                MyScoreDetailActivity.this.startActivity(intent);
            }
        });

        backViewButton.setOnClickListener(v -> this.onBackPressed());
        isClose = getIntent().getBooleanExtra("isClose", false);
        fetchUserInfo();
        // Registration happens here in onCreate because activity result launchers must be
        // registered before the activity is started; launches come only from openWebPage.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
            }
        });
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only for the member screen opened with request code 100 that returned RESULT_OK
        // (-1), and only while the member status is not 2. It then loads the order URL with that
        // status, not the score page.
        if (requestCode == 100 && resultCode == -1 && this.webView != null && AppConfig.getInstance().getMemberStatus() != 2) {
            String url = WebUrls.payOrderUrl() + "?vipstate=" + AppConfig.getInstance().getMemberStatus();
            this.webView.getWebView().loadUrl(url);
        }
    }
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (webView != null) {
            // The interface is removed and the view detached from its parent before
            // destroyWebView. Nulling the field then makes the null checks elsewhere skip later
            // work.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        webView.getWebView().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.getWebView().onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The JSON holds only subject_number, and a put failure is ignored. The payment flags are
     * applied to the returned TradeInfo, not sent with the request.
     */
    public void requestCreateOrder(final int subjectNumber, final boolean isAli, final boolean isWechat) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("subject_number", subjectNumber);
        } catch (Exception ignored) {
        }
        AMServer.createTrade(requestJson, new AMRetrofitCallback<TradeInfo>() {
            @Override
            public void success(TradeInfo tradeInfo) {
                onTradeCreated(tradeInfo);
            }

            @Override
            public void failed(int code, String errorMsg) {
                Analytics.getInstance().sendPerf("pay", "creat_order_fail" + code + "/" + errorMsg);
                // Shows the server message when there is one, else a fixed fallback text; the
                // failure code and message are also sent to Analytics.
                if (TextUtils.isEmpty(errorMsg)) {
                    ToastUtils.showToastOnMain(MyScoreDetailActivity.this, "订单创建失败");
                } else {
                    ToastUtils.showToastOnMain(MyScoreDetailActivity.this, errorMsg);
                }
            }

            void onTradeCreated(TradeInfo tradeInfo) {
                // Skips a null trade or an activity that is already finishing, so the pay dialog
                // is never attached to a closing screen.
                if (tradeInfo != null && !isFinishing()) {
                    tradeInfo.is_ali = isAli;
                    tradeInfo.is_wechat = isWechat;
                    tradeInfo.subject_number = subjectNumber;
                    PayDialogFragment.showWithSource(tradeInfo, MyScoreDetailActivity.this, isClose, "", new PayDialogFragment.PayCallback() {
                        @Override
                        public void onPayAborted() {

                        }
                    });
                }
            }
        });
    }

    public final void configWebView() {
        webView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
    }

    @JavascriptInterface
    public void callNative(String event, String param) {
        if (TextUtils.isEmpty(event)) {
            Logger.error("CWebviewActivity callNative called, event:" + event);
        } else {
            Logger.info("CWebviewActivityjsCallNative: " + event + param);
            if (!TextUtils.isEmpty(param)) {
                Logger.info("CWebviewActivityjsCallNative param: " + param);
            }
            // Set before the event is matched, so even unrecognised or malformed events arm the
            // open-VIP refresh.
            openVipPending = true;
            if (event.equals("openPayGoods")) {
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    String from = jsonObject.optString("from");
                    runOnUiThread(() -> openActivateMember(from));
                } catch (Exception ignored) {

                }

            } else if (event.equals("creat_order")) {
                // Defaults apply if parsing fails. For example, {"is_ali":false} has no
                // subject_id, so getInt throws before is_ali is read, and the order is still
                // requested with subject 0 and both payment flags true.
                int subjectNumber = 0;
                boolean isAli = true;
                boolean isWechat = true;
                try {
                    JSONObject json = new JSONObject(param);
                    subjectNumber = json.getInt("subject_id");
                    isAli = json.has("is_ali") ? json.getBoolean("is_ali") : true;
                    isWechat = json.has("is_wechat") ? json.getBoolean("is_wechat") : true;

                } catch (JSONException e) {
                }
                requestCreateOrder(subjectNumber, isAli, isWechat);

            } else if (event.equals("web_base_open_full_screen_web")) {
                try {
                    JSONObject json = new JSONObject(param);
                    String jumpUrl = json.optString("url");
                    boolean hideLoading = json.optBoolean("hideLoading", false);
                    boolean showDarkBg = json.optBoolean("showDarkBg", false);
                    if (TextUtils.isEmpty(jumpUrl)) {
                        Logger.error("CWebviewActivity failed to open h5 page, create agent failed.");
                        return;
                    }
                    // Runs only when "url" is non-empty. hideLoading and showDarkBg default to
                    // false when absent.
                    runOnUiThread(() -> openFullScreenWebView(jumpUrl, hideLoading, showDarkBg));
                } catch (JSONException e) {
                    Logger.error("CWebviewActivity failed to open h5 page, create agent failed.");
                }
            } else if (TextUtils.equals(event, "show_confirmDialog")) {
                int subjectId = 0;
                boolean isAli = true;
                boolean isWechat = true;
                // Stays null only if param is not valid JSON. Once it parses, the list exists but
                // may be empty, e.g. when "privacy" is missing or has no entries.
                List<PrivacyBean> privacyBeans = null;
                try {
                    JSONObject json = new JSONObject(param);

                     JSONArray privacyData = json.optJSONArray("privacy");
                    privacyBeans = new ArrayList<>();
                     if (privacyData != null && privacyData.length() > 0) {
                         for (int i = 0; i < privacyData.length();i++) {
                             JSONObject jsonObject = privacyData.optJSONObject(i);
                             // Each entry's name is wrapped in 《 》 for display, e.g. name "X"
                             // becomes 《X》. An array element that is not an object gives a null
                             // jsonObject here, which the catch below swallows, ending the loop
                             // early.
                             PrivacyBean privacyBean = new PrivacyBean("《" + jsonObject.optString("name") + "》", jsonObject.optString("url"), "");
                             privacyBeans.add(privacyBean);
                         }
                     }

                    JSONObject goodsData = json.optJSONObject("goods");
                    if (goodsData != null) {
                        goodsData.optInt("is_month", 0);
                        isAli = goodsData.optBoolean("is_ali", true);
                        isWechat = goodsData.optBoolean("is_wechat", true);
                        // subject_id is read last, so a missing subject_id still keeps the is_ali
                        // and is_wechat values read above, with subjectId staying 0.
                        subjectId = goodsData.getInt("subject_id");
                    }
                } catch (Exception ignored) {

                }
                // These copies exist because the dialog lambda can only capture effectively final
                // locals, and the originals are reassigned inside the try.
                int subjectNumber = subjectId;
                boolean isAliCopy = isAli;
                boolean isWechatCopy = isWechat;
                List<PrivacyBean> privacyBeansCopy = privacyBeans;
                runOnUiThread(() -> new CustomAlertDialog(this).build().reset().setTitle("确认开通").setPrivacyMessage("我已阅读并同意", privacyBeansCopy, this).setNegativeButton("取消", R.color.engine_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().sendClick("pay", "pay_deal_pop_cancel");
                    }
                }).setPositiveButton("同意并继续", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On agreement the page is told via agreePrivacy before the order is
                        // created with the goods values parsed above. Cancel only records an
                        // analytics click.
                        callJS("agreePrivacy", "");
                        requestCreateOrder(subjectNumber, isAliCopy, isWechatCopy);
                        Analytics.getInstance().sendClick("pay", "pay_deal_pop_agree");
                    }
                }).show());
                Analytics.getInstance().sendPageView("pay", "pay_deal_pop");

            } else if (TextUtils.equals(event, "chatglm_log")) {

                try {
                    JSONObject json = new JSONObject(param);
                    String level = json.optString("level");
                    String tag = json.optString("tag");
                    String msg = json.optString("msg");
                    Logger.log(level,tag,msg);
                } catch (Exception e) {
                    Logger.logException("CWebviewActivity", "failed to print chatglm_log.", e);
                }
            } else if (event.equals("payOrder")) {
                TradeInfo tradeInfo = new TradeInfo();
                try {
                    JSONObject json = new JSONObject(param);
                    tradeInfo.trade_order_number = json.optString("out_trade_number", "");
                    tradeInfo.trade_cost = json.optString("product_value", "");
                    tradeInfo.is_ali = true;

                    // is_wechat is the inverse of is_continue, e.g. {"is_continue":true} gives
                    // is_wechat false, while a missing key gives true. A parse failure leaves the
                    // TradeInfo with only its own defaults.
                    tradeInfo.is_wechat = !json.optBoolean("is_continue", false);
                } catch (JSONException e) {
                }
                runOnUiThread(() -> startPayOrder(tradeInfo));

            } else if (event.equals("openWebviewWithTitle")) {
                String title = null;
                String url = null;
                try {
                    JSONObject json = new JSONObject(param);
                    title = json.optString("title");
                    url = json.optString("url");
                } catch (Exception ignored) {

                }
                // Final copies for the lambda. Title and url stay null if param is not valid JSON,
                // and become empty strings if the keys are missing.
                String finalTitle = title;
                String finalUrl = url;
                runOnUiThread(() -> openWebPage(finalUrl, finalTitle));

            } else if (TextUtils.equals(event, "web_base_open_with_browser")) {
                try {
                    JSONObject json = new JSONObject(param);
                    String jumpUrl = json.optString("jump_url");
                    // A VIEW intent in the BROWSABLE category. Clearing the component and selector
                    // leaves resolution to the system's URL handlers, and any failure, such as no
                    // handler, is only logged.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(jumpUrl));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.error("CWebviewActivity failed to open to outer browser.");
                }
            } else if (TextUtils.equals(event, "open_pay_plans")) {
                try {
                    JSONObject json = new JSONObject(param);
                    String tabselect = json.optString("tabselect");
                    String source = json.optString("source");
                    // Unlike the other navigation branches, this start is not posted to
                    // runOnUiThread.
                    ActivateMemberActivity.gotoActivateMemberActivity(this, source, tabselect);
                } catch (Exception e) {
                    Logger.error("CWebviewActivity failed to open to outer browser.");
                }
            }
        }
    }

    public final void evaluateJavascript(String funcName, String arg) {
        // An empty function name does nothing. The argument is URL-encoded, with plus signs turned
        // into %20, so it fits in the single-quoted call, e.g. "a b+c" becomes "a%20b%2Bc".
        if (!TextUtils.isEmpty(funcName)) {
            try {
                arg = URLEncoder.encode(arg, "UTF-8");
                arg = arg.replaceAll("\\+", "%20");
            } catch (Exception ignored) {
            }
            // The page's own bridge object receives the function name and the encoded argument.
            // The result goes to onJsResult, which ignores it.
            String jsScript = "javascript:ChatglmOpenNativeBridge.calljs(\'" + funcName + "\', \'" + arg + "\')";
            webView.getWebView().evaluateJavascript(jsScript, (result) -> {
                onJsResult(result);
            });
        }
    }

    public void creatOrder(TradeInfo tradeInfo) {
        // The payment-finished callback refreshes the user, which in turn reloads the page with
        // the new member status.
        PayDialogFragment.show(tradeInfo, this, false, true, () -> refreshUserAfterPay());
    }

    /**
     * Sticky, so an event posted before this activity registered is still delivered at
     * registration. It is acted on only when openVipPending is set, and clearing the flag limits
     * it to one refresh per bridge call.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVipEvent(OpenVideoEvent event) {
        String action = event.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("open_vip_sucess") && openVipPending) {
                openVipPending = false;
                fetchUserInfo();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        // Every login event finishes this activity. Only the message internal_beta_apply_success
        // also sets RESULT_OK with that value under INTERNAL_BETA_SUCCESS_KEY before finishing.
        String message = event.getMessage();
        if (TextUtils.isEmpty(message)) {
            this.finish();
            Logger.info("CWebviewActivity onLoginEvent called, but ");
        } else {
            Logger.info("CWebviewActivity onLoginEvent called, event:" + event);
            if (!message.equals("internal_beta_go_login") && TextUtils.equals(message, "internal_beta_apply_success")) {
                Intent intent = new Intent();
                intent.putExtra("INTERNAL_BETA_SUCCESS_KEY", "internal_beta_apply_success");
                setResult(Activity.RESULT_OK, intent);
            }

            this.finish();
        }

    }
}
