package com.torrator.qingyan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.order.TradeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.PayApi;
import server.StandInServer;

/**
 * Buying on the membership page: the page asks for an order, the pay sheet pays it with Alipay
 * and the server's order state decides the outcome (the stand-in server never marks an order paid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayTest.AlipayApp.class, instrumentedPackages = "com.alipay.sdk.app")
public class PayTest {
    private static final int TITLE = com.torrator.qingyan.core.widget.R.id.txt_title;
    private StandInServer server;

    /** The Alipay app: reports the payment done ("9000"), as it does after the user pays. */
    @Implements(PayTask.class)
    public static class AlipayApp {
        static String lastOrder;

        @Implementation
        protected void __constructor__(Activity activity) {
        }

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            lastOrder = orderInfo;
            return Map.of("resultStatus", "9000", "result", "{}", "memo", "");
        }
    }

    @Before
    public void signedIn() throws Exception {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        String token = (String) server.accounts.loginVerified("13900001001").get("access_token");
        AppConfig.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), token);
        AppConfig.getInstance().setLoggedIn(true);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivateMemberActivity openMembership(String from, String tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivateMemberActivity.class)
                .putExtra("from", from).putExtra("tab_select", tab).putExtra("param_pay_source", "pop");
        return Robolectric.buildActivity(ActivateMemberActivity.class, intent).setup().get();
    }

    /** The page's "buy" (creat_order) opens the pay sheet for the order the server made. */
    private static PayDialogFragment orderOnPage(ActivateMemberActivity page) throws InterruptedException {
        page.callNative("creat_order", "{\"subject_id\":1,\"is_ali\":true,\"is_wechat\":true}");
        await(() -> page.getSupportFragmentManager().findFragmentByTag("pay") != null);
        return (PayDialogFragment) page.getSupportFragmentManager().findFragmentByTag("pay");
    }

    private static void tapPay(PayDialogFragment sheet) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sheet.getDialog().findViewById(R.id.tv_goto_pay).performClick();
        await(() -> false);
    }

    @Test
    public void paidInAlipayButUnpaidOnTheServerEndsInTheNoResultPath() throws Exception {
        ActivateMemberActivity page = openMembership("vip_app_user_center", "svip");
        PayDialogFragment sheet = orderOnPage(page);
        TradeInfo trade = (TradeInfo) sheet.getArguments().getSerializable("key_data");
        assertEquals("19.90", ((TextView) sheet.getDialog().findViewById(R.id.tv_pay_cost)).getText().toString());

        tapPay(sheet);
        await(() -> ShadowDialog.getLatestDialog().findViewById(TITLE) != null);
        assertTrue(AlipayApp.lastOrder.contains(trade.trade_order_number));
        Dialog noResult = ShadowDialog.getLatestDialog();
        assertEquals("暂未查询到支付结果", ((TextView) noResult.findViewById(TITLE)).getText().toString());

        // "已支付": asked again, still unpaid
        noResult.findViewById(com.torrator.qingyan.core.widget.R.id.btn_neg).performClick();
        await(() -> "仍未查询到支付结果，可稍后去订单页查询".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("仍未查询到支付结果，可稍后去订单页查询", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(PayApi.WAITING, PayApi.ORDERS.get(trade.trade_order_number).tradeStatus);
    }

    @Test
    public void anOrderTheServerHoldsPaidOpensThePurchaseDoneScreen() throws Exception {
        ActivateMemberActivity page = openMembership("vip_app_user_center", "vip");
        PayDialogFragment sheet = orderOnPage(page);
        TradeInfo trade = (TradeInfo) sheet.getArguments().getSerializable("key_data");
        PayApi.ORDERS.get(trade.trade_order_number).tradeStatus = 3; // the payment service's notice

        tapPay(sheet);
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent done = shadowOf(page).getNextStartedActivity();
        assertNotNull(done);
        assertEquals(PaySuccessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("pop", done.getStringExtra("key_pay_source"));
        assertTrue(server.requests().contains("POST payment-api/get_trade_detail"));
    }

    @Test
    public void theMembershipPageOpensOnTheTabItIsAskedFor() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivateMemberActivity.gotoActivateMemberActivity(host, "banner", "score_package");
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivateMemberActivity page = Robolectric.buildActivity(ActivateMemberActivity.class, intent).setup().get();
        String url = shadowOf(page.webView.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "pay/plans?vipstate="));
        assertTrue(url, url.contains("tabselect=score_package") && url.contains("source=banner"));

        // opened for a result (the orders and points pages reload on it)
        ActivateMemberActivity.gotoActivateMemberActivity(host, "banner", 100);
        assertEquals(100, shadowOf(host).getNextStartedActivityForResult().requestCode);
    }
}
