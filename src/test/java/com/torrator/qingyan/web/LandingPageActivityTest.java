package com.torrator.qingyan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.webview.AMWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;

/** The campaign page (LandingPageActivity, extras url/backColor/canBack/hideBack) and its bridge: copy, open a page, close;
 *  its AMWebview: a failed load shows the network error view, whose retry reloads the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTestSupport.ShadowWeiboSsoSdk.class, instrumentedPackages = "com.weibo.ssosdk")
public class LandingPageActivityTest {

    @Test
    public void copiesOpensNextPageAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url("http://127.0.0.1:9/");
        // inviteCode and the throttle time are static, so both are reset before the page is built.
        AppConfig.inviteCode = "";
        ActionThrottle.lastActionTime = 0;
        // These extras are the ones the app passes for this page: a black back button and back
        // allowed.
        Intent intent = new Intent(app, LandingPageActivity.class).putExtra("url", "http://127.0.0.1:9/activities/spring")
                .putExtra("backColor", "black").putExtra("canBack", true);
        LandingPageActivity page = Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
        WebView webView = ((AMWebview) page.findViewById(R.id.wv_landing_amwebview)).getWebView();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://127.0.0.1:9/activities/spring"));

        page.callNative("copy_to_clipboard", "{\"value\":\"春日口令\"}");
        // Serves as a settle step after the bridge call; the condition is true at once.
        WebTestSupport.await(() -> true);
        assertEquals("春日口令", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        page.callNative("open_new_web", "{\"url\":\"http://127.0.0.1:9/activities/rules\",\"canback\":true}");
        WebTestSupport.await(() -> true);
        Intent next = shadowOf(page).getNextStartedActivity();
        // open_new_web opens the next page in another LandingPageActivity, carrying the url extra.
        assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/activities/rules", next.getStringExtra("url"));

        page.callNative("web_base_close", "");
        // web_base_close finishes the page when its host matches the configured one.
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageOfAnotherHostGetsNoBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url("http://127.0.0.1:9/");
        Intent intent = new Intent(app, LandingPageActivity.class).putExtra("url", "http://localhost:9/activities/spring");
        LandingPageActivity page = Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
        page.callNative("web_base_close", "");
        assertFalse(page.isFinishing());
    }

    @Test
    public void failedLoadShowsNetworkErrorAndRetryReloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        // hideBack is true, yet after a failed load rl_back becomes visible, so the user can still
        // leave the error screen.
        Intent intent = new Intent(app, LandingPageActivity.class).putExtra("url", "http://127.0.0.1:9/activities/down").putExtra("hideBack", true);
        LandingPageActivity page = Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
        AMWebview container = page.findViewById(R.id.wv_landing_amwebview);
        WebView webView = container.getWebView();
        WebTestSupport.failLoad(webView, "http://127.0.0.1:9/activities/down");
        assertEquals(View.VISIBLE, container.networkErrorView.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_back).getVisibility());

        container.networkErrorView.findViewById(R.id.ll_webview_refresh).performClick();
        // One click on retry reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void retryThatLoadsHidesNetworkError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        // Same failing URL, this time with no hideBack extra.
        Intent intent = new Intent(app, LandingPageActivity.class).putExtra("url", "http://127.0.0.1:9/activities/down");
        AMWebview container = Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get().findViewById(R.id.wv_landing_amwebview);
        WebView webView = container.getWebView();
        WebTestSupport.failLoad(webView, "http://127.0.0.1:9/activities/down");
        View retry = container.networkErrorView.findViewById(R.id.ll_webview_refresh);
        // isShown is true only if the retry view and all its parents are visible, which proves the
        // error view is on screen.
        assertTrue(retry.isShown());

        retry.performClick();
        // Progress reaching 100 after the retry counts as a finished load and hides the error view
        // again.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, container.networkErrorView.getVisibility());
    }
}
