/*
 * Runs each login path of the app under Robolectric, from a blank host Activity to the home
 * screen. The paths are SMS on the sheet and on the form, one-tap token exchange, and a WX code or
 * identity-app result that first needs a phone bound. It also covers the area picker, re-login
 * with stored tokens and a voice setting kept on an empty answer. Every test starts logged out
 * with tokens cleared. nextStarted pops the intent a screen launched, and start builds that
 * Activity and records its controller for closeScreens, so screens advance only as the test drives
 * them.
 */
package com.torrator.qingyan.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torrator.qingyan.core.widget.input.CodeInputView2;
import com.torrator.qingyan.feature.login.R;
import com.torrator.qingyan.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;
import auth.LoginCallback;
import auth.LoginManager;
import cn.wh.auth.bean.Result;
import loginutils.LoginUtils;
import server.LoginApi;
import server.StandInServer;

/** The login jobs from a screen that needs a login to the home screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String HOME = "com.torrator.qingyan.homepager.HomePagerActivity";
    private StandInServer server;
    private Activity host;
    /**
     * Every controller built by start, destroyed in order by closeScreens after each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void loggedOut() throws Exception {
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        AppConfig.getInstance().setLoggedIn(false);
        LoginUtils.clearTokens();
        // With this on, gotoLoginActivity opens the sheet; tests that need the SMS form turn it
        // off.
        OneKeyLoginRouter.setFlyVerifyEnabled(true);
        DirectLoginUtil.finishLoginActivities();
        host = start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));
    }

    /**
     * Polls for at most ten seconds, idling the main looper each round. It idles once more at the
     * end so work posted by the last step runs before the caller asserts.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Peeks until the screen has started an Activity, then pops that intent, so the next call sees
     * the following launch. If none comes within ten seconds, the result is null and the caller
     * fails on it.
     */
    static Intent nextStarted(Activity from) throws InterruptedException {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        // The intent must name the expected Activity, so a test fails here if a screen launched
        // something else.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the Activity through create, start, resume and visible; idling afterwards
        // lets work posted in those callbacks finish before views are touched.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Each screen is paused, stopped and destroyed, so none stays live into the next test.
            controller.pause().stop().destroy();
        }
        opened.clear();
        // the login sheet's privacy box is the app's consent: leave it as the next test expects it
        AppConfig.getInstance().setPrivacyAgreed(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * The code widget's first child is its text field. On the sheet and the form, typing the full
     * code alone leads on with no submit click.
     */
    static void type(CodeInputView2 input, String code) {
        ((EditText) input.getChildAt(0)).setText(code);
    }

    /** The login screen the app opens for a screen that needs a login (the sheet, by default). */
    private FlyLoginActivity openSheet() throws InterruptedException {
        // gotoLoginActivity only asks the host to start the login screen; the test builds that
        // screen from the captured intent.
        LoginActivity.gotoLoginActivity(host);
        return start(FlyLoginActivity.class, nextStarted(host));
    }

    private void assertLoggedInAtHome(Activity last, String phone) throws InterruptedException {
        // Home must be the next launch. The phone is then awaited rather than asserted at once,
        // and the logged-in flag and a non-empty access token are checked. The server's request
        // log is the failure message of the phone check, so a mismatch shows which calls were
        // made.
        assertEquals(HOME, nextStarted(last).getComponent().getClassName());
        await(() -> phone.equals(AppConfig.getInstance().getPhone()));
        assertTrue(AppConfig.getInstance().isLoggedIn());
        assertEquals(server.requests().toString(), phone, AppConfig.getInstance().getPhone());
        assertFalse(AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()).isEmpty());
    }

    @Test
    public void smsLoginOnTheSheetReachesHome() throws Exception {
        String phone = "13900000101";
        FlyLoginActivity sheet = openSheet();
        ((EditText) sheet.findViewById(R.id.fly_phone_input)).setText(phone);
        ((CheckBox) sheet.findViewById(R.id.fly_privacy_check)).setChecked(true);
        // Getting a code makes the code box visible. The code typed next is read from the server's
        // accounts for this phone, so it is always the valid one.
        sheet.findViewById(R.id.fly_btn_getcode).performClick();
        await(() -> sheet.findViewById(R.id.fly_check).getVisibility() == View.VISIBLE);
        type(sheet.findViewById(R.id.fly_code_input), server.accounts.captchaOf(phone));

        assertLoggedInAtHome(sheet, phone);
        // The login must also have fetched the user's info.
        assertTrue(server.requests().contains("GET user-api/user/info"));
    }

    @Test
    public void wrongCodeOnTheLoginFormShowsTheServersError() throws Exception {
        String phone = "13900000102";
        OneKeyLoginRouter.setFlyVerifyEnabled(false);
        LoginActivity.gotoLoginActivity(host);
        // the carrier one-tap fails on a device without its gateway: the SMS form opens
        LoginActivity form = start(LoginActivity.class, nextStarted(host));
        ((EditText) form.findViewById(R.id.et_login_phone)).setText(phone);
        ((CheckBox) form.findViewById(R.id.cb_privacy_checkbox)).setChecked(true);
        form.findViewById(R.id.tv_login_btn).performClick();
        await(() -> LoginActivity.isCheckFragmentShown(form));
        // Picks whichever of two six-digit codes differs from the real one, so the typed code is
        // wrong in every case.
        String wrong = "000000".equals(server.accounts.captchaOf(phone)) ? "111111" : "000000";
        type(form.findViewById(R.id.ev_code_input_view), wrong);

        // The server's error text must reach a toast, and the user stays logged out.
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.getInstance().isLoggedIn());
    }

    @Test
    public void oneTapTokenIsExchangedForALogin() throws Exception {
        String phone = "13900000103";
        // Each callback appends its own word, so exactly "success" means one success and no fail
        // or close call.
        StringBuilder outcome = new StringBuilder();
        LoginManager.getInstance().login(host, new LoginCallback() {
            public void onLoginSuccess() { outcome.append("success"); }
            public void onLoginFail() { outcome.append("fail"); }
            public void onLoginActivityClose() { outcome.append("close"); }
        });
        FlyLoginActivity sheet = start(FlyLoginActivity.class, nextStarted(host));
        // what the FlyVerify SDK hands over after the carrier vouched for the SIM's number
        FlyLoginManager.handleVerifyToken(LoginApi.of(server).oneTapToken(phone), "op-token", "CMCC", sheet, null);
        assertLoggedInAtHome(sheet, phone);
        assertEquals("success", outcome.toString());

        // Logging out only by flag is enough for the second entry point. onOneTapLoginResult with
        // 6000 on a fresh sheet must log in the second number and post jiguang_login.
        AppConfig.getInstance().setLoggedIn(false);
        DirectLoginUtil.onOneTapLoginResult(6000, LoginApi.of(server).oneTapToken("13900000113"), openSheet());
        await(() -> "13900000113".equals(AppConfig.getInstance().getPhone()));
        assertTrue(server.requests().contains("POST user-api/user/jiguang_login"));
    }

    /** BindPhoneNumberActivity -> BindPhoneCodeCheckActivity -> logged in at home. */
    private void bindPhone(Intent bind, String phone) throws InterruptedException {
        // Unlike the sheet, the bind-code screen needs an explicit submit click after the code is
        // typed.
        BindPhoneNumberActivity number = start(BindPhoneNumberActivity.class, bind);
        ((EditText) number.findViewById(R.id.et_login_phone)).setText(phone);
        ((CheckBox) number.findViewById(R.id.cb_privacy_checkbox)).setChecked(true);
        number.findViewById(R.id.tv_login_btn).performClick();
        BindPhoneCodeCheckActivity check = start(BindPhoneCodeCheckActivity.class, nextStarted(number));
        type(check.findViewById(R.id.ev_code_input_view), server.accounts.captchaOf(phone));
        check.findViewById(R.id.tv_signout_submit).performClick();
        assertLoggedInAtHome(check, phone);
    }

    private static SendAuth.Resp wechatAuth(String code) {
        // The auth response WXEntryActivity receives: errCode 0 with a code the server issued for
        // a union id.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        return resp;
    }

    @Test
    public void wechatLoginWithoutAccountBindsAPhone() throws Exception {
        String phone = "13900000104";
        FlyLoginActivity sheet = openSheet();
        // The entry Activity is only created, not set up; its onResp is called directly.
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).get();
        wx.onResp(wechatAuth(LoginApi.of(server).wechatCode("union-104")));
        // With no account for that union id, the sheet starts the phone-binding screen and passes
        // the union id along.
        Intent bind = nextStarted(sheet);
        assertEquals("union-104", bind.getStringExtra("wechat_union_id"));
        bindPhone(bind, phone);

        // the bound WeChat account now logs in at once
        closeScreens();   // home was started with CLEAR_TASK
        // A fresh host is needed because closeScreens destroyed the old one. The flag and phone
        // are cleared so the phone wait in assertLoggedInAtHome cannot pass on the earlier value.
        host = start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        AppConfig.getInstance().setLoggedIn(false);
        AppConfig.getInstance().setPhone("");
        FlyLoginActivity again = openSheet();
        // The same union id, now bound, leads straight to home with the bound phone.
        wx.onResp(wechatAuth(LoginApi.of(server).wechatCode("union-104")));
        assertLoggedInAtHome(again, phone);
    }

    @Test
    public void wechatRequestOfAnotherKindIsIgnored() {
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).get();
        // A request, unlike an auth response, must start no screen.
        wx.onReq(new GetMessageFromWX.Req());
        assertEquals(null, shadowOf(wx).getNextStartedActivity());
    }

    @Test
    public void nationalIdLoginWithoutAccountBindsAPhone() throws Exception {
        FlyLoginActivity sheet = openSheet();
        // the identity app's answer for a person (the stand-in SDK itself answers "not installed")
        DirectLoginUtil.onNationalAuthResult(sheet, "biz", new Result("C0000000", "", new Result.ResultData("auth-105")));
        Intent bind = nextStarted(sheet);
        // The bind intent carries the pid LoginApi.identityPid derives from the auth code, not the
        // raw code.
        assertEquals(LoginApi.identityPid("auth-105"), bind.getStringExtra("idcard_auth_data"));
        bindPhone(bind, "13900000105");
    }

    @Test
    public void identityAppMissingPointsToItsInstallGuide() throws Exception {
        FlyLoginActivity sheet = openSheet();
        ((CheckBox) sheet.findViewById(R.id.fly_privacy_check)).setChecked(true);
        // Tapping the identity-app entry with consent given starts that login.
        sheet.findViewById(R.id.fly_nation).performClick();
        // the identity SDK answers C0412002: the install guide opens in a browser, here there is none
        await(() -> "未找到可用的浏览器".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("未找到可用的浏览器", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.getInstance().isLoggedIn());
    }

    @Test
    public void countryCodeComesFromTheAreaPicker() throws Exception {
        OneKeyLoginRouter.setFlyVerifyEnabled(false);
        LoginActivity.gotoLoginActivity(host);
        LoginActivity form = start(LoginActivity.class, nextStarted(host));
        // The form starts the area picker, which the test builds from the captured intent.
        form.findViewById(R.id.ll_select_country_code).performClick();
        Intent pick = nextStarted(form);
        AreaSelectActivity areas = start(AreaSelectActivity.class, pick);
        ((EditText) areas.findViewById(R.id.et_search)).setText("852");
        android.widget.ListView list = areas.findViewById(R.id.lv_area);
        // After filtering by 852, the wanted area is row 0, and that row's view is clicked.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(areas.isFinishing());
        // The picker's result intent is fed back to the form, so the form's result handling runs
        // and sets the country code and name.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(areas).getResultIntent());
        assertEquals("+852", AppConfig.getInstance().countryCode);
        assertEquals("香港", AppConfig.getInstance().countryName);
    }

    @Test
    public void reLoginRefreshesAStaleSessionOrOpensTheLogin() throws Exception {
        String phone = "13900000106";
        // A bogus access token plus a real refresh token from a verified login. reLogin must trade
        // the refresh token for a new access token and register the device with os "android".
        LoginUtils.saveTokens("stale", (String) server.accounts.loginVerified(phone).get("refresh_token"));
        AppConfig.getInstance().setLoggedIn(true);
        LoginUtils.reLogin(null);   // what a 401 answer runs
        await(() -> LoginApi.of(server).deviceOf(phone) != null && phone.equals(AppConfig.getInstance().getPhone()));
        assertNotEquals("stale", AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
        assertEquals("android", LoginApi.of(server).deviceOf(phone).get("os"));

        AppConfig.getInstance().setRefreshToken(AppContext.getInstance().getContext(), "revoked");
        // With a refresh token the server does not know, reLogin opens LoginActivity and clears
        // the logged-in flag.
        LoginUtils.reLogin(null);
        assertEquals(LoginActivity.class.getName(), nextStarted(host).getComponent().getClassName());
        assertFalse(AppConfig.getInstance().isLoggedIn());
    }

    @Test
    public void accountWithNoVoiceInUseKeepsTheChosenVoice() throws Exception {
        // Replaces the server's handler for the in-use voice with one that returns null, so the
        // account has no voice.
        server.get("digital-human-api/v1/user_tts/using", call -> { // the account has no voice in use
            call.user();
            return null;
        });
        LoginUtils.saveTokens((String) server.accounts.loginVerified("13900000107").get("access_token"), "");
        AppConfig.getInstance().setLoggedIn(true);
        // The current voice is kept as JSON, so any change after the fetch shows as a string
        // mismatch.
        String chosen = JsonUtils.toJson(AppConfig.getInstance().getTimbreItem());
        LoginUtils.fetchUserSelectedTimbre();   // part of the remote configs a login loads
        await(() -> server.requests().contains("GET digital-human-api/v1/user_tts/using"));
        // Once the request is seen, one more second passes with the looper pumped. That gives the
        // answer time to be handled, since when nothing should change there is no state to wait
        // on.
        long answered = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > answered);
        assertEquals(chosen, JsonUtils.toJson(AppConfig.getInstance().getTimbreItem()));
    }
}
