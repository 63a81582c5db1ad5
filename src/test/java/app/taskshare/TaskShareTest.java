/*
 * Runs the task-share flow under Robolectric against the shared StandInServer. When an activity
 * starts, TaskShareLifecycleObserver picks up a code placed on the clipboard and keeps it in the
 * task_share preferences as the pending code. Once the server's verify_code call has answered, the
 * code moves to the last-consumed key. setUp points AppConfig at the server and clears any pending
 * code, so each test starts with an empty slot. The tests check the preferences, the server's
 * request log and the toast, not the observer's internals.
 */
package app.taskshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import app.util3.AppConfig;
import app.util3.AppContext;
import server.ActivityApi;
import server.StandInServer;

/** A task-share code copied to the clipboard is verified when the app comes to the foreground (app/taskshare). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskShareTest {
    private StandInServer server;
    private Application app;
    private TaskShareLifecycleObserver observer;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        AppConfig.getInstance().setPrivacyAgreed(app, true);
        // Clears a pending code left over from an earlier test, since every test below checks the
        // pending key.
        TaskShareClipboard.INSTANCE.clearPending(app);
    }

    @After
    public void tearDown() {
        // observer stays null in a test that never calls bringAppToForeground, such as
        // codeIsFoundBehindInvisibleCharacters.
        if (observer != null) app.unregisterActivityLifecycleCallbacks(observer);
    }

    /**
     * Logs the phone in on the server and copies the returned access token into AppConfig, so the
     * app's next requests carry that account.
     */
    private void signIn(String phone) {
        Map<String, Object> tokens = server.accounts.loginVerified(phone);
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("share", text));
    }

    /** The app comes to the foreground (as MainProcessLauncher registers the observer), then waits for the server's answer. */
    private void bringAppToForeground() throws InterruptedException {
        // The field keeps the new observer so tearDown can unregister it.
        observer = new TaskShareLifecycleObserver();
        app.registerActivityLifecycleCallbacks(observer);
        // setup() takes the activity through create, start and resume, which fires the registered
        // lifecycle callbacks.
        controller = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The server call finishes on another thread, so this loop polls until the pending key is
        // gone or 10 seconds pass. Each pass idles the main looper so work posted back to it can
        // run; without a pending code the loop exits at once.
        for (long end = System.currentTimeMillis() + 10_000; prefs().contains("task_share_pending_code") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs whatever is still queued on the main looper when the loop ends, before the
        // assertions read the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("task_share", Context.MODE_PRIVATE);
    }

    @Test
    public void copiedCodeIsVerifiedAndRewarded() throws Exception {
        // The sharer's account must exist on the server before shareTask can issue a code for that
        // user and task id.
        server.accounts.loginVerified("13900000131");
        String code = ActivityApi.shareTask(server.accounts.userOfPhone("13900000131"), "task-7");
        // A second account signs in, so the code is verified by someone other than its owner.
        signIn("13900000132");
        // The code sits inside other text after the ":/" marker, as in a pasted share message.
        copy("快来帮我助力 :/" + code + " 打开App即可");

        bringAppToForeground();

        assertTrue(server.requests().contains("POST activity-api/task_share/verify_code"));
        // After success the code is kept as last consumed, the pending slot is empty, the toast
        // shows and the clipboard has been cleared.
        assertEquals(code, prefs().getString("task_share_last_consumed_code", null));
        assertNull(prefs().getString("task_share_pending_code", null));
        assertEquals("成功助力，恭喜获得20积分~", ShadowToast.getTextOfLatestToast());
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void loggedOutCodeWaitsAndUnknownCodeIsDroppedSilently() throws Exception {
        AppConfig.getInstance().setLoggedIn(false);
        // ":/" followed by twelve characters is the shape extractCode accepts; the server never
        // issued this code.
        copy(":/ABCDEFGH2345");
        // Capture works while logged out, but the code is only stored as pending, not sent.
        assertTrue(TaskShareClipboard.INSTANCE.tryCaptureFromClipboard(app));
        assertEquals("ABCDEFGH2345", prefs().getString("task_share_pending_code", null));

        signIn("13900000133");
        bringAppToForeground();

        // Once signed in, the pending code is sent; the server does not know it, yet it still
        // moves from pending to last consumed, and no toast is asserted.
        assertNull(prefs().getString("task_share_pending_code", null));
        assertEquals("ABCDEFGH2345", prefs().getString("task_share_last_consumed_code", null));
    }

    @Test
    public void codeIsFoundBehindInvisibleCharacters() {
        // A zero-width space after the marker and the trailing "!" do not stop extraction of the
        // twelve characters.
        assertEquals("ABCDEFGH2345", TaskShareClipboard.INSTANCE.extractCode("口令:/\u200BABCDEFGH2345!"));
        // Eleven characters after the marker give null, so a code of the wrong length is not
        // taken.
        assertNull(TaskShareClipboard.INSTANCE.extractCode("口令:/ABCDEFGH234"));
    }
}
