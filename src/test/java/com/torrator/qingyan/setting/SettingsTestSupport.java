package com.torrator.qingyan.setting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.Accounts;
import server.StandInServer;

/** What the settings tests need around the app: a signed-in user of the stand-in server, waiting, a recorded WAV. */
final class SettingsTestSupport {
    private SettingsTestSupport() {
    }

    /** The app pointed at the stand-in server and signed in as the phone's user (SMS login). */
    static Accounts.User signIn(Context app, String phone) throws IOException {
        AppContext.getInstance().init((android.app.Application) app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        Map<String, Object> tokens = server.accounts.login(phone, server.accounts.sendCaptcha(phone));
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setRefreshToken(app, (String) tokens.get("refresh_token"));
        AppConfig.getInstance().setLoggedIn(true);
        return server.accounts.userOfPhone(phone);
    }

    /** Runs the main looper until done (network answers come from other threads), at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short WAV (16 kHz mono 16-bit, a 440 Hz tone), as the recogniser writes the recording. */
    static File writeWav(File file) throws IOException {
        int samples = 1600;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < samples; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm.write(v);
            pcm.write(v >> 8);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("RIFF".getBytes());
            le(out, 36 + pcm.size(), 4);
            out.write("WAVEfmt ".getBytes());
            le(out, 16, 4);
            le(out, 1, 2);
            le(out, 1, 2);
            le(out, 16000, 4);
            le(out, 32000, 4);
            le(out, 2, 2);
            le(out, 16, 2);
            out.write("data".getBytes());
            le(out, pcm.size(), 4);
            pcm.writeTo(out);
        }
        return file;
    }

    private static void le(FileOutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
    }
}
