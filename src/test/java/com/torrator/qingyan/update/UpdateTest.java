package com.torrator.qingyan.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.torrator.qingyan.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.PayApi;
import server.StandInServer;

/** The update check: the server offers a release, the APK is downloaded and checked before it is installed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateTest {
    private static final byte[] APK = "PK\u0003\u0004 stand-in apk of version 9.9.9".getBytes();
    private StandInServer server;
    private Map<String, Object> release;
    private Activity home;
    private final Offers offers = new Offers();

    /** What the home screen does with the check's answer: shows the update dialog. */
    public static class Offers {
        Activity home;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onUpdate(UpdateEvent event) {
            if (UpdateEvent.SHOW_UPDATE_DIALOG.equals(event.getMessage())) {
                UpdateUtils.getInstance().showUpdateDialog(home, home, true);
            }
        }
    }

    @Before
    public void releasePublished() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(context);
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        release = PayApi.publishApk(server, "9.9.9", 999_999, APK);
        // the installed app and the downloaded package carry the same signer
        Signature signer = new Signature(new byte[] {0x30, 0x01, 0x02});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {signer};
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.signatures = new Signature[] {signer};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(UpdateUtils.getCachedApkPath(), archive);
        EventBus.getDefault().removeAllStickyEvents();
        home = Robolectric.buildActivity(Activity.class).setup().get();
        offers.home = home;
        EventBus.getDefault().register(offers);
        UpdateUtils.mUpdateInfoChecked = false;
    }

    @After
    public void withdrawn() {
        EventBus.getDefault().unregister(offers);
        PayApi.withdrawApk(release);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The check finds the release; "立即更新" in the dialog starts the download. */
    private void acceptOffer() throws InterruptedException {
        UpdateUtils.checkUpdateDelayed(500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm_ok).performClick();
    }

    private static String lastNotificationTitle() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications().isEmpty() ? null
                : String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.title"));
    }

    @Test
    public void theOfferedReleaseIsDownloadedCheckedAndInstalled() throws Exception {
        acceptOffer();
        await(() -> EventBus.getDefault().getStickyEvent(UpdateEvent.class) != null);
        assertEquals(UpdateEvent.UPDATE_INSTALL, EventBus.getDefault().getStickyEvent(UpdateEvent.class).getMessage());
        assertTrue(server.requests().contains("GET apk/9.9.9.apk"));

        UpdateUtils.getInstance().installApk(home);
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(home.getPackageName() + ".fileprovider", install.getData().getAuthority());
    }

    @Test
    public void aDownloadWithAWrongChecksumIsRefused() throws Exception {
        PayApi.APKS.put("9.9.9.apk", "PK damaged in transit".getBytes()); // not the bytes the MD5 was made of
        acceptOffer();
        String error = home.getString(R.string.updata_down_error);
        await(() -> error.equals(lastNotificationTitle()));
        assertEquals(error, lastNotificationTitle());
        assertNull(EventBus.getDefault().getStickyEvent(UpdateEvent.class));
    }

    @Test
    public void aPackageSignedByAnotherKeyIsRefusedAndDeleted() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = context.getPackageName();
        foreign.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x09})};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(UpdateUtils.getCachedApkPath(), foreign);
        acceptOffer();
        String error = home.getString(R.string.updata_down_error);
        await(() -> error.equals(lastNotificationTitle()));
        assertEquals(error, lastNotificationTitle());
        assertFalse(new File(UpdateUtils.getCachedApkPath()).exists());
        assertNull(EventBus.getDefault().getStickyEvent(UpdateEvent.class));
    }
}
