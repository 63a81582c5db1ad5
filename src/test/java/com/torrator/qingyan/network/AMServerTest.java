/*
 * Checks AMServer calls end to end. Each request carries a Probe callback, and the test waits
 * until the probe records success or failure. Most tests first log in by SMS and store both tokens
 * so later calls are signed.
 */
package com.torrator.qingyan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.user.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/** Requests through AMServer / AMApiService to the stand-in backend, answers through AMRetrofitCallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AMServerTest {
    private StandInServer server;

    /** What reached the callback: the result, or "failed status message". */
    static class Probe<T> extends AMRetrofitCallback<T> {
        /**
         * Set only by success.
         */
        T data;
        /**
         * Null until a callback arrives, "" after success, otherwise "failed <code> <message>".
         */
        String failure;

        @Override
        public void success(T data) {
            this.data = data;
            failure = "";
        }

        @Override
        public void failed(int errorCode, String errorInfo) {
            failure = "failed " + errorCode + " " + errorInfo;
        }
    }

    @Before
    public void pointAppAtServer() throws Exception {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns once the callback has run or ten seconds pass. On timeout, failure stays null and
     * reading data fails the test.
     */
    static <T> Probe<T> await(Probe<T> probe) throws InterruptedException {
        await(() -> probe.failure != null);
        return probe;
    }

    private void sendCode(String phone) throws Exception {
        Probe<Object> sent = new Probe<>();
        // A code must be requested, and succeed, before the phone login.
        AMServer.getLoginCode(new JSONObject().put("phone", phone), sent);
        assertEquals("", await(sent).failure);
    }

    private String smsLogin(String phone) throws Exception {
        sendCode(phone);
        Probe<LoginData> login = new Probe<>();
        // The captcha is read from the server's accounts, so this login always uses the valid
        // code.
        AMServer.phoneLogin(new JSONObject().put("phone", phone).put("captcha", server.accounts.captchaOf(phone)), login);
        String token = await(login).data.access_token;
        // The access token is saved through the callback class and the refresh token in AppConfig;
        // the 401 test relies on the latter.
        AMRetrofitCallback.saveAccessToken(token);
        AppConfig.getInstance().setRefreshToken(AppContext.getInstance().getContext(), login.data.refresh_token);
        return token;
    }

    @Test
    public void userInfoAfterSmsLogin() throws Exception {
        smsLogin("13800000001");

        Probe<UserInfo> info = new Probe<>();
        AMServer.getUserinfo(info);

        assertEquals("", await(info).failure);
        assertEquals("13800000001", info.data.phone);
    }

    @Test
    public void timbreDetailOfAVoice() throws Exception {
        smsLogin("13800000004");

        Probe<TimbreItem> detail = new Probe<>();
        RetrofitUtil.getInstance().getRetrofitService().getTimbreDetail("official-2").enqueue(detail);

        assertEquals("沉稳男声", await(detail).data.getAudio_title());
    }

    @Test
    public void errorEnvelopeReachesFailed() throws Exception {
        sendCode("13800000002");
        Probe<LoginData> login = new Probe<>();
        AMServer.phoneLogin(new JSONObject().put("phone", "13800000002").put("captcha", "wrong"), login);

        // An error envelope reaches failed with the server's code and message.
        assertEquals("failed 10002 验证码错误", await(login).failure);
    }

    @Test
    public void http401ReachesFailedAndRefreshesToken() throws Exception {
        String token = smsLogin("13800000003");
        // Once tokens expire, the next call gets failed 401 while a refresh runs. The test waits
        // for the stored token to change, then a retry must succeed.
        server.accounts.expireAccessTokens();

        Probe<UserInfo> info = new Probe<>();
        AMServer.getUserinfo(info);
        assertEquals("failed 401 token expired", await(info).failure);

        await(() -> !token.equals(AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext())));
        assertNotEquals(token, AppConfig.getInstance().getAccessToken(AppContext.getInstance().getContext()));
        Probe<UserInfo> again = new Probe<>();
        AMServer.getUserinfo(again);
        assertEquals("13800000003", await(again).data.phone);
    }
}
