/*
 * Bottom-sheet dialog hosting a web page that drives a purchase flow; the page's URL comes from
 * the "key_news_data" argument. The page calls callNative through the "ChatglmOpenJSBridge"
 * interface, passing an operation name and a JSON string. The operations show a privacy
 * confirmation, create an order, open another page in-app, forward a log line or open an external
 * browser. Agreeing in the confirmation notifies the page through callWebJs and then calls
 * createTrade; a successful trade dismisses this dialog and hands off to PayDialogFragment. The
 * Dialog is cached in a field and rebuilt only when its owner activity changes.
 */
package com.torrator.qingyan.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.dialog.CustomAlertDialog;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util3.ActionThrottle;
import app.util3.Analytics;
import app.util3.AppContext;
import app.util3.MainThreadRunner;
import app.util3.ToastUtils;

import cn.jiguang.verifysdk.api.PrivacyBean;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.pay.PayDialogFragment;
import com.torrator.qingyan.setting.CWebviewActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

public class VideoPayDialogFragment extends DialogFragment {

    /**
     * Assigned in onCreateDialog; callWebJs needs it to be set.
     */
    public AMWebview webView;
    /**
     * Read from the arguments in onCreate; used both as the URL to load and as the analytics
     * value.
     */
    public String newsData;

    /**
     * WebView calls JavascriptInterface methods on a background thread, so every branch that
     * touches UI first posts to the UI thread.
     */
    @JavascriptInterface
    public void callNative(final String nativeOperater, final String afterOperate) {
        if (!TextUtils.isEmpty(afterOperate)) {
            Logger.log("jsCallNative param: " + nativeOperater + afterOperate);
        }
        if (TextUtils.isEmpty(nativeOperater)) {
            return;
        }
        // Both providers default to allowed and the subject id to 0 if the JSON is invalid or
        // incomplete.
        if (TextUtils.equals(nativeOperater, "show_confirmDialog")) {
            boolean canAliPay = true;
            boolean canWxPay = true;
            int goodsSubjectId = 0;
            List<PrivacyBean> privacyBeans = null;
            // A parse failure keeps whatever was already read. For example, if "subject_id" is
            // missing, getInt throws after the provider flags were set, so the flags stay and the
            // id remains 0. privacyBeans stays null only when afterOperate itself is not valid
            // JSON.
            try {
                final JSONObject json = new JSONObject(afterOperate);

                final JSONArray privacies = json.optJSONArray("privacy");
                privacyBeans = new ArrayList<>();
                if (privacies != null && privacies.length() > 0) {
                    for (int i = 0; i < privacies.length(); i++) {
                        JSONObject obj = privacies.optJSONObject(i);
                        // Each agreement name is wrapped in 《》 for display, and the URL is kept
                        // for the link.
                        PrivacyBean privacyBean = new PrivacyBean("《" + obj.optString("name") + "》",
                                obj.optString("url"), "");
                        privacyBeans.add(privacyBean);
                    }

                }
                final JSONObject goodsObj = json.optJSONObject("goods");
                if (goodsObj != null) {
                    goodsObj.optInt("is_month", 0);
                    canAliPay = goodsObj.optBoolean("is_ali", true);
                    canWxPay = goodsObj.optBoolean("is_wechat", true);
                    goodsSubjectId = goodsObj.getInt("subject_id");
                }
            } catch (Exception e) {
            }

            String confirmTitle = "确认开通";
            String rightText = "同意并继续";

            // Copies into effectively final locals so the lambda below can capture them.
            int finalGoodsSubjectId = goodsSubjectId;
            boolean finalCanAliPay = canAliPay;
            boolean finalCanWxPay = canWxPay;
            List<PrivacyBean> finalPrivacyBeans = privacyBeans;

            getActivity().runOnUiThread(() -> new CustomAlertDialog(getActivity()).build().reset()
                    .setTitle(confirmTitle)
                    .setPrivacyMessage("我已阅读并同意", finalPrivacyBeans, getActivity())
                    .setNegativeButton("取消", R.color.engine_text, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.getInstance().sendClick("pay", "pay_deal_pop_cancel");
                        }
                    })
                    .setPositiveButton(rightText, R.color.phone_code_resend, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The page is told about the agreement before the order request
                            // starts.
                            notifyAgreePrivacy("agreePrivacy", "");
                            createTrade(finalGoodsSubjectId, finalCanAliPay, finalCanWxPay);
                            Analytics.getInstance().sendClick("pay", "pay_deal_pop_agree");
                        }
                    })
                    .show());
            // The page view is sent when the dialog is requested, from the bridge thread.
            Analytics.getInstance().sendPageView("pay", "pay_deal_pop");
        } else if (TextUtils.equals(nativeOperater, "creat_order")) {
            // Creates an order with no confirmation. subject_id is required, and any parse failure
            // still calls createTrade with 0; provider flags default to true when absent.
            int subjectNumber = 0;
            boolean aliPayProvider = true;
            boolean wxPayProvider = true;
            try {
                JSONObject orderObj = new JSONObject(afterOperate);
                subjectNumber = orderObj.getInt("subject_id");
                if (orderObj.has("is_ali")) {
                    aliPayProvider = orderObj.getBoolean("is_ali");
                }

                if (orderObj.has("is_wechat")) {
                    wxPayProvider = orderObj.getBoolean("is_wechat");
                }
            } catch (JSONException e) {

            }
            createTrade(subjectNumber, aliPayProvider, wxPayProvider);
        } else if (nativeOperater.equals("openWebviewWithTitle")) {
            // url and title are both required, and if either is missing nothing opens; canback
            // defaults to false.
            try {
                JSONObject obj = new JSONObject(afterOperate);
                final String url = obj.getString("url");
                final String title = obj.getString("title");
                final boolean canback = obj.optBoolean("canback", false);

                getActivity().runOnUiThread(() -> openWebview(url, title, canback));
            } catch (JSONException e) {
                // ignore.
            }
        } else if (TextUtils.equals(nativeOperater, "chatglm_log")) {
            // Forwards a page log line; missing fields become empty strings through optString.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject json = new JSONObject(afterOperate);
                        Logger.logWithLevel(json.optString("level"), json.optString("tag"), json.optString("msg"));
                    } catch (Exception e) {
                        Logger.e("VideoPayDialogFragment", "failed to print chatglm_log.", e);
                    }
                }
            });

        } else if (TextUtils.equals(nativeOperater, "web_base_open_with_browser")) {
            // Opens jump_url outside the app. Clearing the component and selector leaves
            // resolution to the system's browsable handlers, and failures such as having no
            // matching activity are caught and logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject json = new JSONObject(afterOperate);
                        final String jumpUrl =  json.optString("jump_url");
                        if (getContext() == null) {
                            return;
                        }
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(jumpUrl));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.logError("VideoPayDialogFragment failed to open to outer browser.");
                    }
                }
            });
        }
    }

    /**
     * 回调web的js方法
     */
    private void postCallWebJs(String callFuncName, String content) {
        // Thin wrapper that keeps the main-thread hop in notifyAgreePrivacy separate from the
        // JavaScript call itself.
        callWebJs(callFuncName, content);
    }

    /**
     * 回调web通知已经完成隐私保护协议阅读的函数
     */
    public void notifyAgreePrivacy(String callFuncName, final String record){
        // evaluateJavascript must run on the UI thread, and this may be reached from a click or a
        // background path.
        new MainThreadRunner(() -> {
            postCallWebJs(callFuncName, record);
        }).runOnMainThread();
    }

    public interface DismissListener {
    }

    public void setOnDismissListener(DismissListener dismissListener) {
    }

    /**
     * Kept across onCreateDialog calls and together with setRetainInstance, so the same dialog can
     * be returned again.
     */
    public Dialog dialog;

    /**
     * Only subject_number is sent to the server; the provider flags are copied onto the returned
     * TradeInfo instead.
     */
    public void createTrade(int subjectNumber, boolean isAliPay, boolean isWxPay) {
        JSONObject params = new JSONObject();
        try {
            params.put("subject_number", subjectNumber);
        } catch (Exception e) {

        }
        AMServer.createTrade(params, new AMRetrofitCallback() {

            @Override
            public void success(Object data) {
                TradeInfo tradeInfo = (TradeInfo) data;
                onTradeCreated(tradeInfo);
            }

            public void onTradeCreated(TradeInfo tradeInfo) {
                // Nothing is shown if the trade is null or the activity is gone or finishing.
                if (tradeInfo != null && getActivity() != null && !getActivity().isFinishing()) {
                    tradeInfo.subject_number = subjectNumber;
                    tradeInfo.is_ali = isAliPay;
                    tradeInfo.is_wechat = isWxPay;
                    // dismissAllowingStateLoss lets the dialog close even if the activity has
                    // already saved its state.
                    dismissAllowingStateLoss();
                    PayDialogFragment.show(tradeInfo, getActivity(), false, false, () -> onPayDone());
                }
            }

            @Override
            public void failed(int error_code, String error_message) {
                // Code and message are joined into one event value, for example code 500 with
                // "busy" gives "creat_order_fail500/busy".
                Analytics.getInstance().sendPerf("pay", "creat_order_fail" + error_code + "/" + error_message);
                // An empty server message falls back to a generic failure toast.
                if (TextUtils.isEmpty(error_message)) {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "订单创建失败");
                } else {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), error_message);
                }
            }
        });
    }

    private static void onPayDone() {
    }


    /**
     * Calls ChatglmOpenNativeBridge.calljs(name, content) in the page; an empty function name does
     * nothing.
     */
    public final void callWebJs(String callFuncName, String content) {
        if (TextUtils.isEmpty(callFuncName)) {
            return;
        }
        try{
            // URL-encoding removes quotes from the single-quoted literal, and '+' is swapped for
            // %20, so "a b" goes from "a+b" to "a%20b". If encoding throws, the content is used as
            // is.
            content = URLEncoder.encode(content, "UTF-8");
            content=content.replaceAll("\\+", "%20");
        } catch (Exception e){
        }
        String paramString = "ChatglmOpenNativeBridge.calljs('" + callFuncName + "', "
                + "'" + content + "')";
        String callJs="javascript:"+paramString;
        final String realCallJs = callJs;
        // The script's return value is passed to onJsResult, which ignores it.
        webView.getWebView().evaluateJavascript(realCallJs, VideoPayDialogFragment::onJsResult);

    }

    public static void onJsResult(String s) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Dismisses before the super call when there is no activity.
        if (getActivity() == null) dismiss();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments containing "key_news_data"; getArguments() is used without a null
        // check.
        newsData = getArguments().getString("key_news_data");
        setCancelable(true);
        // Keeps this fragment, and with it the cached dialog and webView fields, across
        // configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog is reused unless its owner differs; a recreated activity after rotation, for
        // example, triggers a full rebuild.
        if (dialog == null || dialog.getOwnerActivity() != getActivity()) {
            dialog = new Dialog(getActivity(), R.style.BottomDialog);
            dialog.setOwnerActivity(getActivity());
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("ct", "preview_video_pay");
            extras.put("ctvl", newsData);
            Analytics.getInstance().sendPageViewWithParams("detail", extras);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Window features must be requested before setContentView, which comes later in this
            // block.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_videopay_layout, null);
            ImageView ivClose = root.findViewById(R.id.iv_close);
            webView = root.findViewById(R.id.video_pay_webview);
            webView.loadUrl(newsData);
            // Exposes callNative to the page under this name after the load starts.
            webView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
            // Sends the close event and then dismisses the dialog.
            ivClose.setOnClickListener((v) -> {
                HashMap<String, String> extras1 = new HashMap<>();
                extras1.put("ct", "preview_file_close");
                Analytics.getInstance().sendClickWithParams("detail", extras1);
                getDialog().dismiss();
            });

            dialog.setContentView(root);

            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = ScreenUtils.getScreenWidth(getActivity());
            // The height is 70% of the screen, so a 2400 px screen gives 1680 px.
            int h = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.7f);
            lp.height = h;
            lp.alpha = 1.0f;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);
            initView(root);
        }
        // The immersive flags are applied on every call, including when a cached dialog is reused.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return dialog;
    }

    public final void initView(View root) {

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // 使用默认webview框架打开h5页面
    private void openWebview(String url, String title, boolean canback){
        // Does nothing for an empty URL or a tap the throttle treats as a repeat.
        if (StringUtils.isEmptyOrNull(url) || ActionThrottle.isRepeatedTap()) {
            return;
        }
        Intent intent = new Intent(getActivity(), CWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // canback is passed under the key "isdelback".
        intent.putExtra("isdelback", canback);
        startActivity(intent);
    }

}
