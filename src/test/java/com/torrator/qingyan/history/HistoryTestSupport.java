package com.torrator.qingyan.history;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import com.torrator.qingyan.network.mqtt.MqttManager;
import server.Accounts;
import server.StandInServer;

/** The stand-in server, a signed-in user of its own per test, and waiting for answers on the main looper. */
public final class HistoryTestSupport {

    private HistoryTestSupport() {
    }

    public static StandInServer server() throws Exception {
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // as MainProcessLauncher.initMqtt does at the app's start (no key: it stays off)
        MqttManager.init(RuntimeEnvironment.getApplication(), "GID_TEST@@@test", null);
        return server;
    }

    /** Signs the phone in on the server and stores its tokens as the app's login does. */
    public static Accounts.User signIn(StandInServer server, String phone) {
        Map<String, Object> tokens = server.accounts.loginVerified(phone);
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().setAccessToken(context, (String) tokens.get("access_token"));
        AppConfig.getInstance().setRefreshToken(context, (String) tokens.get("refresh_token"));
        AppConfig.getInstance().setLoggedIn(true);
        return server.accounts.userOfPhone(phone);
    }

    /** Runs the main looper, its clock moving 50 ms a turn (debounces, delays), until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets posted work and server answers in flight finish: about a second of main-looper turns. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
