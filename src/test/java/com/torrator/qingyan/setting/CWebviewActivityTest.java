/*
 * Drives CWebviewActivity under Robolectric after signing in through SettingsTestSupport, then
 * calls its callNative method directly with an event name and a JSON string, as the loaded page
 * would. One test checks the title, the loaded URL and three events: a clipboard copy, opening a
 * new page and closing. One checks that a page from another host cannot close the activity. One
 * checks that dialogs asked for from a background thread appear, and that the notice bar's
 * settings link fires once.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.util3.AppConfig;

/** The in-app web page (CWebviewActivity, e.g. the Me tab's message center) and events its page sends (callNative). */
@RunWith(RobolectricTestRunner.class)
public class CWebviewActivityTest {

    @Test
    public void pageLoadsAndItsEventsReachTheApp() throws Exception {
        // Each test signs in with its own phone number, so the accounts StandInServer keeps for
        // the tests do not overlap.
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009601");
        // The URL is built from AppConfig's baseUrl, and events from this page reach the app; the
        // second test uses a URL on a different host and its event is ignored.
        Intent intent = new Intent(app, CWebviewActivity.class)
                .putExtra("url", AppConfig.getInstance().baseUrl + "messageCenter")
                .putExtra("is_show_more", true).putExtra("title", "消息中心");
        // setup() runs create, start and resume before get() returns, so the WebView has already
        // been told to load the URL.
        CWebviewActivity page = Robolectric.buildActivity(CWebviewActivity.class, intent).setup().get();
        assertEquals("消息中心", ((TextView) page.findViewById(R.id.tv_cwebview_title)).getText().toString());
        // startsWith rather than equals, so text appended after the path does not fail the check.
        assertTrue(shadowOf(page.mWebView.webView).getLastLoadedUrl().startsWith(AppConfig.getInstance().baseUrl + "messageCenter"));

        // The second argument is the event's JSON payload; the value field must end up on the
        // system clipboard, which the next lines read back.
        page.callNative("copy_to_clipboard", "{\"value\":\"邀请码 A1B2\"}");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.callNative("open_new_web", "{\"url\":\"https://example.org/activity\"}");
        // Opening the new page does not happen at once, so the test waits using peek, which leaves
        // the intent queued for getNextStartedActivity to take.
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url").startsWith("https://example.org/activity"));

        // The close event takes an empty payload and must finish the activity at once, with no
        // waiting.
        page.callNative("close_current_h5_page", "");
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageOfAnotherHostGetsNoBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009603");
        Intent intent = new Intent(app, CWebviewActivity.class).putExtra("url", "https://example.org/activity");
        CWebviewActivity page = Robolectric.buildActivity(CWebviewActivity.class, intent).setup().get();
        // This close event finishes the page in the first test, but here it is ignored because the
        // page's URL is on another host.
        page.callNative("close_current_h5_page", "");
        assertFalse(page.isFinishing());
    }

    @Test
    public void dialogsThePageAsksForShowAndTheNoticeBarOpensSettingsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009602");
        Intent intent = new Intent(app, CWebviewActivity.class)
                .putExtra("url", AppConfig.getInstance().baseUrl + "messageCenter").putExtra("is_show_more", true);
        CWebviewActivity page = Robolectric.buildActivity(CWebviewActivity.class, intent).setup().get();

        // the page's events arrive on the WebView's bridge thread
        Thread bridge = new Thread(() -> page.callNative("delete_msg", "{\"feed_id\":\"f1\"}"));
        // join makes sure callNative has returned before the wait starts; the dialog itself only
        // shows once the main looper runs, which await drives.
        bridge.start();
        bridge.join();
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
        // The dialog's message view must hold the delete confirmation text.
        assertEquals("删除消息后，不可恢复及撤销，是否确认删除？", message.getText().toString());
        bridge = new Thread(() -> page.callNative("guide_to_open_vip", ""));
        bridge.start();
        bridge.join();
        // await returns quietly on timeout, so the assertion after it is what fails the test if no
        // AlertDialog appeared.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        page.findViewById(R.id.ll_notice_open).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        // A second, empty read shows that the one click started the settings screen only once.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
