/*
 * Drives the membership, points and orders pages under Robolectric to check how an order asked for
 * through a page's native bridge reaches the pay sheet, a simulated WeChat Pay success, and the
 * order status held in PayApi.ORDERS. Each test starts signed in against the shared StandInServer,
 * with WeChat registered as an installed package. The helpers run in a fixed order: openMembership
 * builds the page, orderOnPage sends creat_order and waits for the "pay" fragment, and payInWeChat
 * picks WeChat, taps pay, waits for the payWechat request and then hands an ERR_OK PayResp to
 * WXPayEntryActivity. await pumps the main looper while network work finishes. Results are read
 * from dialogs, toasts, started intents, the server's request log and the order map.
 */
package com.torrator.qingyan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;
import server.PayApi;
import server.StandInServer;

/**
 * Buying on the membership page: the page asks for an order, the pay sheet pays it with WeChat Pay
 * and the server's order state decides the outcome (the stand-in server never marks an order paid).
 * (Alipay's PayTask cannot run here: Robolectric cannot load its obfuscated class.)
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Resource id from the core widget module; the waits below treat a latest dialog that contains
     * this view as the no-result alert rather than the pay sheet.
     */
    private static final int TITLE = com.torrator.qingyan.core.widget.R.id.txt_title;
    private StandInServer server;

    /**
     * Runs before each test: points the H5 base URL at the server so pages load from it, logs in a
     * verified phone and stores its token, resets the tap throttle, and registers a WeChat package
     * so the SDK's install check passes.
     */
    @Before
    public void signedIn() throws Exception {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // loginVerified returns a map of the login response, and only its access_token entry is
        // kept.
        String token = (String) server.accounts.loginVerified("13900001001").get("access_token");
        AppConfig.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), token);
        AppConfig.getInstance().setLoggedIn(true);
        ActionThrottle.lastActionTime = 0; // the clock restarts with each test, the app's last tap time does not
        // WeChat is installed (its package, signed as the WeChat SDK checks)
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        // The signature is read by reflection from the SDK's own private static field, so the
        // installed package always carries exactly the value the SDK compares against, whatever
        // that value is.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        weChat.signatures = new Signature[] {new Signature((String) cert.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /**
     * Polls done for at most 10 seconds, idling the main looper and sleeping 10 ms each round so
     * background threads can post their results. It throws nothing on timeout, so the caller's
     * assertion reports the failure, and it idles once more after the loop either way.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs create, start and resume; the "pop" pay source is what the purchase-done test
     * later expects back as key_pay_source.
     */
    private static ActivateMemberActivity openMembership(String from, String tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivateMemberActivity.class)
                .putExtra("from", from).putExtra("tab_select", tab).putExtra("param_pay_source", "pop");
        return Robolectric.buildActivity(ActivateMemberActivity.class, intent).setup().get();
    }

    /** The page's "buy" (creat_order) opens the pay sheet for the order the server made. */
    private static PayDialogFragment orderOnPage(ActivateMemberActivity page) throws InterruptedException {
        page.callNative("creat_order", "{\"subject_id\":1,\"is_ali\":true,\"is_wechat\":true}");
        // The order comes back from the server asynchronously, so the sheet appears only after a
        // later looper pass, not right after callNative.
        await(() -> page.getSupportFragmentManager().findFragmentByTag("pay") != null);
        // Returns null if nothing is tagged "pay", and the cast fails if that tag holds another
        // fragment type.
        return (PayDialogFragment) page.getSupportFragmentManager().findFragmentByTag("pay");
    }

    private long payRequests() {
        // Log entries are matched as the exact string of method, a space and path; the count is
        // used as a baseline because the shared server keeps requests from earlier tests.
        return server.requests().stream().filter("POST payment-api/payWechat/app"::equals).count();
    }

    /** WeChat Pay is picked and paid in WeChat, which reports success to the app's pay entry. */
    private void payInWeChat(PayDialogFragment sheet) throws InterruptedException {
        // The baseline lets the wait below see a new payWechat request even when earlier tests
        // already logged one.
        long asked = payRequests();
        sheet.getDialog().findViewById(R.id.rl_wechat_pay).performClick();
        sheet.getDialog().findViewById(R.id.tv_goto_pay).performClick();
        await(() -> payRequests() > asked);
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        // The entry activity is only created, never resumed; onResp is called directly as WeChat's
        // callback would reach it.
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(paid);
    }

    @Test
    public void paidInWeChatButUnpaidOnTheServerEndsInTheNoResultPath() throws Exception {
        ActivateMemberActivity page = openMembership("vip_app_user_center", "svip");
        PayDialogFragment sheet = orderOnPage(page);
        TradeInfo trade = (TradeInfo) sheet.getArguments().getSerializable("key_data");
        assertEquals("19.90", ((TextView) sheet.getDialog().findViewById(R.id.tv_pay_cost)).getText().toString());

        payInWeChat(sheet);
        await(() -> ShadowDialog.getLatestDialog().findViewById(TITLE) != null);
        Dialog noResult = ShadowDialog.getLatestDialog();
        assertEquals("暂未查询到支付结果", ((TextView) noResult.findViewById(TITLE)).getText().toString());

        // "已支付": asked again, still unpaid
        noResult.findViewById(com.torrator.qingyan.core.widget.R.id.btn_neg).performClick();
        // The toast comes after another server query, so it is awaited before the assertion.
        await(() -> "仍未查询到支付结果，可稍后去订单页查询".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("仍未查询到支付结果，可稍后去订单页查询", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        // ORDERS is keyed by the trade order number carried in the sheet's key_data argument.
        assertEquals(PayApi.WAITING, PayApi.ORDERS.get(trade.trade_order_number).tradeStatus);
    }

    @Test
    public void changingThePayMethodOnTheNoResultAlertClosesTheOrderAndKeepsTheSheet() throws Exception {
        ActivateMemberActivity page = openMembership("vip_app_user_center", "svip");
        PayDialogFragment sheet = orderOnPage(page);
        TradeInfo trade = (TradeInfo) sheet.getArguments().getSerializable("key_data");
        payInWeChat(sheet);
        await(() -> ShadowDialog.getLatestDialog().findViewById(TITLE) != null);
        Dialog noResult = ShadowDialog.getLatestDialog();
        // Baseline of detail queries taken after the alert shows, so the final check counts only
        // queries caused by btn_pos.
        long queried = server.requests().stream().filter("POST payment-api/get_trade_detail"::equals).count();

        // "更换支付方式": the order is closed and the sheet stays for another method; nothing asks again
        noResult.findViewById(com.torrator.qingyan.core.widget.R.id.btn_pos).performClick();
        await(() -> PayApi.ORDERS.get(trade.trade_order_number).tradeStatus == PayApi.CLOSED);
        // The sleep and extra idle give any delayed re-query time to run, so the equal count below
        // means none happened, not that none had happened yet.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(queried, server.requests().stream().filter("POST payment-api/get_trade_detail"::equals).count());
        assertTrue(sheet.isAdded() && sheet.getDialog().isShowing());
    }

    @Test
    public void anOrderTheServerHoldsPaidOpensThePurchaseDoneScreen() throws Exception {
        ActivateMemberActivity page = openMembership("vip_app_user_center", "vip");
        PayDialogFragment sheet = orderOnPage(page);
        TradeInfo trade = (TradeInfo) sheet.getArguments().getSerializable("key_data");
        // Set before paying, so the detail query after the WeChat callback finds the order in this
        // state.
        PayApi.ORDERS.get(trade.trade_order_number).tradeStatus = 3; // the payment service's notice

        payInWeChat(sheet);
        // peek does not consume the intent, so the get below still returns it.
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent done = shadowOf(page).getNextStartedActivity();
        assertNotNull(done);
        assertEquals(PaySuccessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("pop", done.getStringExtra("key_pay_source"));
        assertTrue(server.requests().contains("POST payment-api/get_trade_detail"));

        // the purchase-done screen reloads the member state from the server (the stand-in sells none)
        AppConfig.getInstance().setMemberStatus(-1);
        Robolectric.buildActivity(PaySuccessActivity.class, done).setup();
        await(() -> AppConfig.getInstance().getMemberStatus() != -1);
        assertEquals(0, AppConfig.getInstance().getMemberStatus());
    }

    @Test
    public void thePointsAndOrdersPagesPayThroughTheSheet() throws Exception {
        // My points: a point pack bought on the page
        MyScoreDetailActivity points = Robolectric.buildActivity(MyScoreDetailActivity.class).setup().get();
        // Point pack subject 11 makes an order whose cost the server sets to 6.00.
        points.callNative("creat_order", "{\"subject_id\":11}");
        await(() -> points.getSupportFragmentManager().findFragmentByTag("pay") != null);
        PayDialogFragment sheet = (PayDialogFragment) points.getSupportFragmentManager().findFragmentByTag("pay");
        TradeInfo pack = (TradeInfo) sheet.getArguments().getSerializable("key_data");
        assertEquals("6.00", pack.trade_cost);

        // My orders: an unpaid order paid again from the list
        MyOrderDetailActivity orders = Robolectric.buildActivity(MyOrderDetailActivity.class).setup().get();
        // Pays the same order number again from the orders page; the sheet must carry that order,
        // not a new one.
        orders.callNative("payOrder", "{\"out_trade_number\":\"" + pack.trade_order_number + "\",\"product_value\":\"6.00\"}");
        await(() -> orders.getSupportFragmentManager().findFragmentByTag("pay") != null);
        PayDialogFragment again = (PayDialogFragment) orders.getSupportFragmentManager().findFragmentByTag("pay");
        assertEquals(pack.trade_order_number, ((TradeInfo) again.getArguments().getSerializable("key_data")).trade_order_number);
    }

    @Test
    public void withoutWeChatLeavingAndComingBackAsksForNoPayResult() throws Exception {
        // Undoes the WeChat install from the @Before setup, so tapping pay fails the install
        // check.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivateMemberActivity.class)
                .putExtra("from", "vip_app_user_center").putExtra("tab_select", "svip");
        ActivityController<ActivateMemberActivity> page = Robolectric.buildActivity(ActivateMemberActivity.class, intent).setup();
        PayDialogFragment sheet = orderOnPage(page.get());
        sheet.getDialog().findViewById(R.id.rl_wechat_pay).performClick();
        sheet.getDialog().findViewById(R.id.tv_goto_pay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is checked after one idle, with no await.
        assertEquals("你没有安装微信，请选择其他支付方式", ShadowToast.getTextOfLatestToast());

        long queried = server.requests().stream().filter("POST payment-api/get_trade_detail"::equals).count();
        // Leaving and coming back must not trigger a detail query, since no payment was ever
        // handed to WeChat.
        page.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(queried, server.requests().stream().filter("POST payment-api/get_trade_detail"::equals).count());
        assertTrue(sheet.getDialog().isShowing());
    }

    @Test
    public void leavingThePointsPageBeforeTheUserInfoArrivesDoesNotCrash() throws Exception {
        long asked = server.requests().stream().filter("GET user-api/user/info"::equals).count();
        ActivityController<MyScoreDetailActivity> points = Robolectric.buildActivity(MyScoreDetailActivity.class).create();
        points.destroy();
        await(() -> server.requests().stream().filter("GET user-api/user/info"::equals).count() > asked);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(points.get().isDestroyed());
    }

    @Test
    public void theMembershipPageOpensOnTheTabItIsAskedFor() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivateMemberActivity.gotoActivateMemberActivity(host, "banner", "score_package");
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivateMemberActivity page = Robolectric.buildActivity(ActivateMemberActivity.class, intent).setup().get();
        // The page's URL is built from the server base, plus the tab and source that were passed
        // to the static launcher.
        String url = shadowOf(page.webView.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "pay/plans?vipstate="));
        assertTrue(url, url.contains("tabselect=score_package") && url.contains("source=banner"));

        // opened for a result (the orders and points pages reload on it)
        ActivateMemberActivity.gotoActivateMemberActivity(host, "banner", 100);
        // The overload taking an int starts the page for a result with that request code.
        assertEquals(100, shadowOf(host).getNextStartedActivityForResult().requestCode);
    }
}
