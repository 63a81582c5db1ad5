/*
 * Presents a bottom payment sheet for one trade, lets the user pick Alipay or WeChat Pay, fetches
 * the payment parameters for that method from the server, hands them to the matching SDK, then
 * asks the server for the trade's status. The static show helpers replace any dialog already
 * tagged "pay" and pass the trade and flags as arguments, which onCreate reads back into fields.
 * requestJson is written by startAliPay or startWechatPay and is the shared key that
 * checkPayResult and queryTradeStatus send, so a status query refers to the most recently started
 * payment. Results arrive by three routes: the Alipay SDK success callback, a "pay_success"
 * ChatEvent on EventBus, and onResume after WeChat Pay was launched. All three end in
 * checkPayResult.
 */
package com.torrator.qingyan.pay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.ScreenUtils;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.order.AlipayInfo;
import com.torrator.qingyan.bean.order.TradeDetail;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.bean.order.WechatpayInfo;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.ChatEvent;

import java.util.HashMap;
import java.util.Map;

import wechat.WechatPayLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.dialog.CustomAlertDialog;

import app.util3.ActionThrottle;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.ToastUtils;
import app.dialog.LoadingDialogManager;
import com.alipay.sdk.app.EnvUtils;

/**
 * Implements View.OnClickListener so that one onClick handles both payment-method rows and the pay
 * button.
 */
public class PayDialogFragment extends DialogFragment implements View.OnClickListener {
    private ImageView aliIcon;
    private TextView tipView;
    private ImageView wechatIcon;
    private LinearLayout aliLayout;
    private LinearLayout wechatLayout;
    private TextView gotoPayButton;
    private TradeInfo tradeInfo;
    /**
     * The chosen method: true for Alipay, false for WeChat. initView seeds it from
     * tradeInfo.is_ali, onClick changes it, and the reorder path in showOrderExpiredDialog reads
     * it to pick the method again.
     */
    private boolean aliSelected = false;
    /**
     * When true, a confirmed payment finishes the host activity. When false, only this dialog is
     * dismissed.
     */
    private boolean closeOnSuccess;
    /**
     * Holds the trade_order_number of the payment most recently started. It is reused as the body
     * of every trade-detail query and as the fallback order number for closePay.
     */
    private JSONObject requestJson;
    private Dialog dialog;
    private View divider;
    /**
     * Forwarded to PaySuccessActivity as show_tip. Defaults to true when the argument is absent.
     */
    private boolean showTip = true;
    /**
     * Only set through the constructor, never through the arguments bundle. It is therefore null
     * in any instance built with the no-argument constructor.
     */
    private PayCallback payCallback;
    /**
     * Set just before WeChat Pay is launched so that the next onResume runs one status check. It
     * is cleared by onResume or by the pay_success event, so only one of the two runs that query.
     */
    private boolean queryOnResume;
    /**
     * Forwarded to PaySuccessActivity as key_pay_source. It is null when the dialog was opened
     * through show rather than showWithSource.
     */
    private String paySource;

    /**
     * Used when the fragment framework re-creates the fragment. It leaves payCallback null.
     */
    public PayDialogFragment() {
    }

    public PayDialogFragment(PayCallback payCallback) {
        this.payCallback = payCallback;
    }


    /**
     * Packs the trade and both flags into the arguments under key_data, key_data1 and key_data2
     * for onCreate to read back. The callback is not put in the bundle; it is held only as a
     * field.
     */
    public static PayDialogFragment newInstance(TradeInfo tradeInfo, boolean closeOnSuccess, boolean showTip, PayCallback payCallback) {
        PayDialogFragment dialogFragment = new PayDialogFragment(payCallback);
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_data", tradeInfo);
        bundle.putBoolean("key_data1", closeOnSuccess);
        bundle.putBoolean("key_data2", showTip);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Same as newInstance, except that showTip is always stored as true and paySource is added
     * under key_pay_source.
     */
    public static PayDialogFragment newInstanceWithSource(TradeInfo tradeInfo, boolean closeOnSuccess, String paySource,PayCallback payCallback) {
        PayDialogFragment dialogFragment = new PayDialogFragment(payCallback);
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_data", tradeInfo);
        bundle.putBoolean("key_data1", closeOnSuccess);
        bundle.putBoolean("key_data2", true);
        bundle.putString("key_pay_source", paySource);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Returns without showing anything once the manager has saved its state, because a fragment
     * transaction committed after that point throws. Any earlier dialog under the tag pay is
     * dismissed and removed with commitNow before the new one is attached with showNow. A second
     * call therefore replaces the first dialog instead of stacking on top of it, and the new
     * dialog is attached by the time the method returns.
     */
    public static void show(TradeInfo tradeInfo, FragmentActivity fragmentActivity, boolean closeOnSuccess, boolean showTip, PayCallback payCallback) {
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        if (fragmentManager.isStateSaved()) {
            return;
        }
        PayDialogFragment oldPayDialog = (PayDialogFragment) fragmentManager.findFragmentByTag("pay");
        if (oldPayDialog != null) {
            oldPayDialog.dismiss();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(oldPayDialog).commitNow();
            }
        }
        PayDialogFragment payDialogFragment = PayDialogFragment.newInstance(tradeInfo, closeOnSuccess, showTip, payCallback);
        payDialogFragment.showNow(fragmentManager, "pay");
    }
    /**
     * Mirrors show, including the replacement of an existing pay dialog. It builds the fragment
     * with newInstanceWithSource, so the success screen receives paySource and showTip is fixed to
     * true.
     */
    public static void showWithSource(TradeInfo tradeInfo, FragmentActivity fragmentActivity, boolean closeOnSuccess, String paySource, PayCallback payCallback) {
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        if (fragmentManager.isStateSaved()) {
            return;
        }
        PayDialogFragment oldPayDialog = (PayDialogFragment) fragmentManager.findFragmentByTag("pay");
        if (oldPayDialog != null) {
            oldPayDialog.dismiss();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(oldPayDialog).commitNow();
            }
        }
        PayDialogFragment payDialogFragment = PayDialogFragment.newInstanceWithSource(tradeInfo, closeOnSuccess, paySource, payCallback);
        payDialogFragment.showNow(fragmentManager, "pay");
    }

    /**
     * Called once per built dialog from onCreateDialog, with the freshly inflated layout. It binds
     * the views, starts a discount lookup that drives only the tip banner, sets the price and the
     * visible method rows from tradeInfo, and logs a page view.
     */
    private void initView(View view) {

        TextView cost = view.findViewById(R.id.tv_pay_cost);
        TextView unit = view.findViewById(R.id.tv_pay_unit);
        // Loads the font from the activity's assets, so an attached activity is required here.
        Typeface mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Mukta-SemiBold.ttf");
        cost.setTypeface(mTypeface);
        unit.setTypeface(mTypeface);

        aliIcon = view.findViewById(R.id.iv_ali_pay);
        wechatIcon = view.findViewById(R.id.iv_wechat_pay);

        aliLayout = view.findViewById(R.id.rl_ali_pay);
        wechatLayout = view.findViewById(R.id.rl_wechat_pay);

        gotoPayButton = view.findViewById(R.id.tv_goto_pay);

        divider = view.findViewById(R.id.view_divider);

        tipView = view.findViewById(R.id.tv_pay_tip);

        // The discount response controls only tipView. The banner is shown when the response is
        // enabled and hidden when it is disabled or null. Its text is replaced only when the title
        // is non-empty. A failed request leaves the banner as the layout defines it.
        AMServer.checkDisCount(new AMRetrofitCallback<AlipayInfo>() {
            @Override
            public void success(AlipayInfo result) {
                handleAlipayInfo(result);
            }

            @Override
            public void failed(int code, String error) {

            }

            private void handleAlipayInfo(AlipayInfo result) {
                if (result != null) {
                    if (result.isEnable()) {
                        tipView.setVisibility(View.VISIBLE);
                    } else {
                        tipView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(result.getTitle())){
                        tipView.setText(result.getTitle());
                    }
                } else {
                    tipView.setVisibility(View.GONE);
                }
            }
        });

        if (tradeInfo != null) {
            cost.setText(tradeInfo.trade_cost);

            // Row visibility follows the is_wechat and is_ali flags, and aliSelected starts as
            // is_ali. With both methods offered Alipay is preselected; with only WeChat offered,
            // WeChat is preselected.
            wechatLayout.setVisibility(tradeInfo.is_wechat ? View.VISIBLE : View.GONE);
            aliSelected = tradeInfo.is_ali;
            aliLayout.setVisibility(tradeInfo.is_ali ? View.VISIBLE : View.GONE);
            // The divider stays visible only while the WeChat row is visible.
            if (wechatLayout.getVisibility() == View.GONE) {
                divider.setVisibility(View.GONE);
            }
        }


        aliLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        gotoPayButton.setOnClickListener(this);

        // Must run after aliSelected is assigned above, so that the check marks match the
        // preselected method.
        updateCheckedIcons();

        // The trade cost is added as ctnm only when a trade is present. The page view is sent
        // either way.
        Map<String, String> params = new HashMap<>();
        params.put("ct", "pay_gotopay_pop");
        if (tradeInfo != null) {
            params.put("ctnm", tradeInfo.trade_cost);
        }
        Analytics.getInstance().sendPageViewWithParams("pay", params);
    }


    /**
     * If the fragment has no activity by this point, it dismisses itself before the superclass
     * sets up the dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        if (getActivity() == null) {
            dismiss();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Routes taps by view id. A method row sets aliSelected, redraws the icons and logs the
     * switch. The pay button starts the chosen payment and logs two click events.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.rl_ali_pay) {
            aliSelected = true;
            updateCheckedIcons();
            Map<String, String> params = new HashMap<>();
            params.put("ct", "pay_gotopay_pop_switch");
            params.put("ctvl", "alipay");
            Analytics.getInstance().sendClickWithParams("pay", params);
        } else if (v.getId() == R.id.rl_wechat_pay) {
            aliSelected = false;
            updateCheckedIcons();
            Map<String, String> params = new HashMap<>();
            params.put("ct", "pay_gotopay_pop_switch");
            params.put("ctvl", "wechat");
            Analytics.getInstance().sendClickWithParams("pay", params);
        } else if (v.getId() == R.id.tv_goto_pay) {

            // Returns early when ActionThrottle reports a repeated tap, so neither a second
            // payment request nor the click logs are sent.
            if (ActionThrottle.isRepeatedTap()) {
                return;
            }

            // WeChat goes through an installation check first. Alipay is started directly.
            if (aliSelected) {
                startAliPay(tradeInfo);
            } else {
                checkWechatAndPay(tradeInfo);
            }
            Map<String, String> params = new HashMap<>();
            params.put("ct", "pay_gotopay_pop_pay");
            params.put("ctvl", aliSelected ? "alipay" : "wechat");
            if (tradeInfo != null) {
                params.put("ctnm", tradeInfo.trade_cost);
            }
            Analytics.getInstance().sendClickWithParams("pay", params);
            Analytics.getInstance().sendClick("VIP", "vip_final_pay_click");
        }
    }

    /**
     * Reads the arguments written by newInstance or newInstanceWithSource. getArguments is
     * dereferenced without a check, so the fragment has to be built through one of those
     * factories.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tradeInfo = (TradeInfo) getArguments().getSerializable("key_data");
        closeOnSuccess = getArguments().getBoolean("key_data1");
        showTip = getArguments().getBoolean("key_data2", true);
        paySource = getArguments().getString("key_pay_source");
        setCancelable(true);
        // The instance survives configuration changes, and with it requestJson.
        setRetainInstance(true);
        // Paired with the unregister in onDestroy rather than onDestroyView, so events are still
        // delivered while the retained instance has no view.
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog and its view are built once per view lifecycle and reused until
        // onDestroyView drops them. Only the system UI flags are applied again on every call.
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.BottomDialog);
            // The window flags and the no-title feature are set before setContentView, as
            // requestWindowFeature has to come before any content is added.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_pay_layout, null);

            // The close button logs its own click, then dismisses the dialog.
            ImageView close = view.findViewById(R.id.iv_close);
            close.setOnClickListener(v -> {
                Map<String, String> params = new HashMap<>();
                params.put("ct", "pay_gotopay_pop_close");
                Analytics.getInstance().sendClickWithParams("pay", params);
                getDialog().dismiss();
            });

            dialog.setContentView(view);
            // Touching outside the dialog also cancels it, in line with setCancelable(true) in
            // onCreate.
            dialog.setCanceledOnTouchOutside(true);


            // Anchors the window at the bottom, full screen width and 88% of the screen height.
            // For example, a 1920 px tall screen gives (int)(1920 * 0.88f) = 1689 px.
            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.BOTTOM;
            wl.width = ScreenUtils.getScreenWidth(getActivity());
            wl.height = (int) (ScreenUtils.getScreenHeight(getActivity()) * 0.88f);
            wl.alpha = 1.0f;
            wl.dimAmount = 0.5f;
            window.setAttributes(wl);
            // initView runs only inside this branch, so the listeners, the discount request and
            // the page view happen once per built dialog.
            initView(view);
            Analytics.getInstance().sendPageView("VIP", "vip_pay_method_pop");
        }
        // Hides the navigation bar. With sticky immersive mode, a swipe shows the bar briefly
        // before it hides again.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The cached dialog is bound to the activity it was built with. Because the retained instance
     * outlives that activity, clearing the field makes the next onCreateDialog build against the
     * current one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog = null;
    }

    /**
     * Unregisters from EventBus, matching the register in onCreate.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setOnDismissListener(PayDismissListener payDismissListener) {
    }

    /**
     * Delivered on the main thread. Only the title pay_success triggers work, and it clears
     * queryOnResume first so that the following onResume does not run a second status query for
     * the same payment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ChatEvent Event) {
        String title = Event.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (title.equals("pay_success")) {
            queryOnResume = false;
            checkPayResult();
        }
    }

    /**
     * Runs the status query once after a WeChat launch. The flag is cleared before the call, so
     * later resumes do not repeat the query.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (queryOnResume) {
            queryOnResume = false;
            checkPayResult();
        }
    }

    /**
     * Replaces requestJson with this trade's order number, so later status checks refer to this
     * order, then requests Alipay parameters for it. data must be non-null.
     */
    public void startAliPay(TradeInfo data) {
        String trade_order_number = data.trade_order_number;
        requestJson = new JSONObject();
        try {
            requestJson.put("trade_order_number", trade_order_number);
        } catch (Exception e) {
        }
        AMServer.getAliPayInfo(requestJson, new AMRetrofitCallback<AlipayInfo>() {

            @Override
            public void success(AlipayInfo result) {
                handleAlipayInfo(result);
            }

            @Override
            public void failed(int code, String error) {
                // Every failure is logged. Code 500 offers to recreate the order. Code 10086 shows
                // the server message, tells payCallback the payment was aborted and closes the
                // dialog. Any other code leaves the dialog open with no message.
                Analytics.getInstance().sendPerf("pay", "get_ali_payinfo" + code + "/" + error);
                if (code == 500) {
                    showOrderExpiredDialog();
                } else if (code == 10086) {
                    ToastUtils.showToastOnMain(getActivity(), error);
                    if (payCallback != null) {
                        payCallback.onPayAborted();
                    }
                    dismissAllowingStateLoss();
                }
            }

            // Acts only when the response carries a non-empty qr_code; otherwise nothing happens.
            // When the app config enables the sandbox, the Alipay SDK is switched to its sandbox
            // environment first. The SDK's success callback leads to a server status check, so the
            // server's trade status decides what the user sees.
            private void handleAlipayInfo(AlipayInfo result) {
                if (result != null && !TextUtils.isEmpty(result.getQr_code())) {
                    if (AppConfig.getInstance().isAlipaySandboxEnabled(AppContext.getInstance().getContext())) {
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    }
                    FragmentActivity activity = getActivity();
                    if (activity == null){
                        return;
                    }

                    AlipayUtils.startAlipayPay(result.getQr_code(), result.getOut_trade_number(), activity, new AlipayUtils.PayCallback() {
                        @Override
                        public void onSuccess() {
                            checkPayResult();
                        }
                    });
                }
            }
        });
    }

    /**
     * Exactly one of the two icons shows the checked drawable, chosen by aliSelected. initView
     * must already have bound both icons.
     */
    public void updateCheckedIcons() {
        if (aliSelected) {
            aliIcon.setImageResource(R.drawable.icon_pay_check);
            wechatIcon.setImageResource(R.drawable.icon_pay_uncheck);
        } else {
            wechatIcon.setImageResource(R.drawable.icon_pay_check);
            aliIcon.setImageResource(R.drawable.icon_pay_uncheck);
        }
    }

    /**
     * The follow-up check run by the paid button in the no-result alert. Unlike checkPayResult, it
     * does nothing when the activity is gone or finishing. Any outcome other than status 3 ends
     * the flow with a toast and a dismissal instead of showing the alert again.
     */
    public void queryTradeStatus() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The loading overlay uses the platform FragmentManager, and both callback paths below
            // dismiss it.
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "查询支付状态");
            AMServer.getTradeDetail(requestJson, new AMRetrofitCallback<TradeDetail>() {
                @Override
                public void success(TradeDetail tradeDetail) {
                    handleTradeDetail(tradeDetail);
                }

                @Override
                public void failed(int code, String error) {
                    Analytics.getInstance().sendPerf("pay", "get_detail_error" + code + "/" + error);
                    LoadingDialogManager.getInstance().dismiss();
                }

                private void handleTradeDetail(TradeDetail tradeDetail) {
                    LoadingDialogManager.getInstance().dismiss();
                    // Status 3 opens PaySuccessActivity with show_tip and key_pay_source.
                    // Afterwards it finishes the host activity when closeOnSuccess is set;
                    // otherwise it dismisses only this dialog.
                    if (tradeDetail != null && tradeDetail.getTrade_status() == 3 && getActivity() != null) {
                        Intent intent = new Intent(getActivity(), PaySuccessActivity.class);
                        intent.putExtra("show_tip", showTip);
                        intent.putExtra("key_pay_source", paySource);
                        startActivity(intent);
                        if (closeOnSuccess) {
                            getActivity().finish();
                        } else {
                            dismissAllowingStateLoss();
                        }
                    } else {
                        ToastUtils.showToastOnMain(getActivity(), "仍未查询到支付结果，可稍后去订单页查询");
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    /**
     * Shows a loader when an activity is attached, then asks the server about the trade named in
     * requestJson. There are three outcomes. Status 3 opens the success screen. Status 2 shows a
     * failure toast and leaves the dialog open. Anything else, including a null detail, opens an
     * alert that lets the user either check again or close the pending order.
     */
    public void checkPayResult() {
        if (getActivity() != null) {
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "查询支付状态");
        }
        // The request is sent even without an activity. Only the later UI steps check getActivity.
        AMServer.getTradeDetail(requestJson, new AMRetrofitCallback<TradeDetail>() {
            @Override
            public void success(TradeDetail tradeDetail) {
                handleTradeDetail(tradeDetail);
            }

            @Override
            public void failed(int code, String error) {
                Analytics.getInstance().sendPerf("pay", "get_detail_error" + code + "/" + error);
                // A failed request only logs and hides the loader. The payment dialog stays open
                // so the user can try again.
                LoadingDialogManager.getInstance().dismiss();
            }

            private void handleTradeDetail(TradeDetail tradeDetail) {
                LoadingDialogManager.getInstance().dismiss();
                if (tradeDetail != null && tradeDetail.getTrade_status() == 3 && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), PaySuccessActivity.class);
                    intent.putExtra("show_tip", showTip);
                    intent.putExtra("key_pay_source", paySource);
                    startActivity(intent);
                    if (closeOnSuccess) {
                        getActivity().finish();
                    } else {
                        dismissAllowingStateLoss();
                    }
                } else if (tradeDetail != null && tradeDetail.getTrade_status() == 2) {
                    ToastUtils.showToastOnMain(getActivity(), "支付失败");
                } else {

                    // The positive button gets the change-method label only when the trade offers
                    // both WeChat and Alipay; otherwise it gets the cancel label. Either label
                    // runs the same close action.
                    String buttonText = "取消";
                    if (tradeInfo != null && tradeInfo.is_wechat && tradeInfo.is_ali) {
                        buttonText = "更换支付方式";
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("ct", "pay_noresult_pop");
                    Analytics.getInstance().sendPageViewWithParams("pay", params);
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    CustomAlertDialog builder = new CustomAlertDialog(activity).build();
                    builder.reset();
                    builder.setCancelable(true);
                    // The negative button reruns the check through queryTradeStatus, which ends
                    // the flow rather than reopening this alert.
                    builder.setTitle("暂未查询到支付结果").setMessage("抱歉暂未查询到您的支付结果").setNegativeButton("已支付", R.color.engine_text
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    queryTradeStatus();
                                    Map<String, String> params = new HashMap<>();
                                    params.put("ct", "pay_noresult_pop_done");
                                    Analytics.getInstance().sendClickWithParams("pay", params);
                                }
                            }).setPositiveButton(buttonText, R.color.phone_code_resend
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("ct", "pay_noresult_pop_change");
                                    Analytics.getInstance().sendClickWithParams("pay", params);
                                        // Closes the order on the server, taking the order number
                                        // from the detail when present and from requestJson
                                        // otherwise. This code dismisses the alert only in
                                        // closePay's success callback, and the payment dialog is
                                        // left open so another method can be picked.
                                        JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("trade_order_number", tradeDetail != null ? tradeDetail.getTrade_order_number() : requestJson.optString("trade_order_number"));
                                    } catch (Exception e) {
                                    }
                                    AMServer.closePay(jsonObject, new AMRetrofitCallback<Object>() {
                                        @Override
                                        public void success(Object result) {
                                            builder.dismiss();
                                        }

                                        @Override
                                        public void failed(int code, String error) {

                                        }
                                    });
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Creates a WeChat API handle with a null app id only to ask whether WeChat is installed; any
     * exception counts as not installed. If it is not installed, a toast asks for another method
     * and nothing is requested from the server.
     */
    private void checkWechatAndPay(TradeInfo tradeInfo) {
        boolean isInstall = true;
        try {
            isInstall = WXAPIFactory.createWXAPI(getActivity(), null).isWXAppInstalled();
        } catch (Exception e) {
            isInstall = false;
        }
        if (isInstall) {
            startWechatPay(tradeInfo);
        } else {
            ToastUtils.showToastOnMain(getActivity(), "你没有安装微信，请选择其他支付方式");
        }
    }

    /**
     * Like startAliPay, overwrites requestJson with this trade's order number before requesting
     * WeChat parameters, so a later check polls this order.
     */
    private void startWechatPay(TradeInfo trade) {
        String out_trade_number = trade.trade_order_number;
        requestJson = new JSONObject();
        try {
            requestJson.put("trade_order_number", out_trade_number);
        } catch (Exception e) {
        }
        AMServer.getWeChatPayInfo(requestJson, new AMRetrofitCallback<WechatpayInfo>() {
            @Override
            public void success(WechatpayInfo result) {
                handleWechatInfo(result);
            }

            @Override
            public void failed(int code, String error) {
                // Codes 500 and 10086 are handled as in the Alipay request, but without the perf
                // log. Any other code is ignored.
                if (code == 500) {
                    showOrderExpiredDialog();
                } else if (code == 10086) {
                    ToastUtils.showToastOnMain(getActivity(), error);
                    if (payCallback != null) {
                        payCallback.onPayAborted();
                    }
                    dismissAllowingStateLoss();
                }
            }

            // queryOnResume is set before the launch so that the status check runs when this
            // fragment resumes. With no activity, or one that is finishing, nothing is launched
            // and the flag is left unchanged.
            private void handleWechatInfo(WechatpayInfo wechatpayInfo) {
                if (wechatpayInfo != null && getActivity() != null && !getActivity().isFinishing()) {
                    queryOnResume = true;
                    WechatPayLauncher.pay(wechatpayInfo, getActivity());
                }
            }
        });
    }

    /**
     * Offers to drop the expired order or to create a new one. Cancel closes the payment dialog.
     * Reorder creates a trade for the same subject_number, adding from as the source when it is
     * non-empty, and on success restarts payment with the method still held in aliSelected.
     */
    private void showOrderExpiredDialog() {
        CustomAlertDialog builder = new CustomAlertDialog(getActivity()).build();
        builder.reset();
        builder.setTitle("订单已超时").setMessage("抱歉，订单已超时支付，是否创建新订单再次支付")
                .setNegativeButton("取消", R.color.phone_code_resend,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissAllowingStateLoss();
                            }
                        })
                .setPositiveButton("重新下单", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This local requestJson shadows the field. The field is updated later by
                        // startAliPay or startWechatPay, using the new order number.
                        JSONObject requestJson = new JSONObject();
                        try {
                            requestJson.put("subject_number", tradeInfo.subject_number);
                            if (tradeInfo != null && !TextUtils.isEmpty(tradeInfo.from))
                                requestJson.put("source", tradeInfo.from);
                        } catch (Exception e) {

                        }
                        AMServer.createTrade(requestJson, new AMRetrofitCallback<TradeInfo>() {
                            @Override
                            public void success(TradeInfo info) {
                                handleTradeInfo(info);
                            }

                            @Override
                            public void failed(int code, String error) {
                                Analytics.getInstance().sendPerf("pay", "creat_order_fail" + code + "/" + error);
                                // A failed reorder is logged and closes the payment dialog.
                                dismissAllowingStateLoss();
                            }

                            private void handleTradeInfo(TradeInfo info) {
                                // A null trade leaves the dialog open and takes no further action.
                                if (info != null) {
                                    if (aliSelected) {
                                        startAliPay(info);
                                    } else {
                                        checkWechatAndPay(info);
                                    }
                                }
                            }
                        });
                    }
                }).show();
    }

    public interface PayDismissListener {
    }

    /**
     * Called only when the server rejects a payment-parameter request with code 10086, just before
     * the dialog dismisses itself.
     */
    public interface PayCallback {
        void onPayAborted();
    }

    /**
     * Runs after super.onStart has shown the dialog, so these values replace the width and 88%
     * height set in onCreateDialog. The window becomes full width and as tall as its content.
     */
    @Override
    public void onStart() {
        super.onStart();
        //处理弹框大小
        Dialog dialog = getDialog();
        if (null != dialog) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            attrs.width = width;
            attrs.height = height;
            dialog.getWindow().setAttributes(attrs);
        }
    }
}
