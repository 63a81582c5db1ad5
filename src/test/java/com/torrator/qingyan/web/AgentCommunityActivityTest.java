/*
 * Drives the agent community page through its JS bridge against the shared server. Each test signs
 * a phone in with openSignedIn, finds the page's WebView, and calls
 * callNative("openAgentCommunityInput", params) as page script would. The input sheet is then
 * looked up by its fragment tag, and a JPEG written to the cache dir is fed back as the photo
 * picker's result. The tests then wait on the send button or on the last evaluated JavaScript.
 * Other tests check that empty params leave the page open, that a page on another host gets no
 * sheet, and that tapping a forum notice opens the post page.
 */
package com.torrator.qingyan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.NotificationData;
import com.torrator.qingyan.community.AgentCommunityActivity;
import com.torrator.qingyan.community.AgentCommunityInputDialog;
import com.torrator.qingyan.core.webview.AMWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Map;

import app.loading.TopPopupDialog;
import app.util3.AppConfig;
import app.util3.AppContext;
import server.StandInServer;

/** A community post: the page opens the input sheet, the user picks a photo (uploaded) and sends text with it. */
@RunWith(RobolectricTestRunner.class)
public class AgentCommunityActivityTest {

    @Test
    public void postWithImageIsUploadedAndHandedToPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.shared();
        AgentCommunityActivity page = openSignedIn(server, "13900000151");
        WebView webView = webView(page);
        // The params JSON carries hint, type and id; after this call the sheet exists under the
        // fragment tag "AgentCommunityInputDialog".
        openInput(webView, "{\"hint\":\"说点什么\",\"type\":\"COMMENT\",\"id\":\"post-9\"}");
        AgentCommunityInputDialog sheet = (AgentCommunityInputDialog) page.getSupportFragmentManager().findFragmentByTag("AgentCommunityInputDialog");

        // A real 64×48 JPEG in the app cache dir, so the URI returned as the picker result points
        // to a readable file.
        File photo = new File(app.getCacheDir(), "post.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        sheet.openImageAlbum();
        // openImageAlbum starts an activity for result; taking its intent lets receiveResult
        // deliver the photo back to the page as if the user had picked it.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The send button only turns on after the upload finishes, so this wait also covers the
        // chat_upload POST asserted next.
        WebTestSupport.await(() -> sheet.getDialog().findViewById(R.id.tv_send_btn).isEnabled());
        assertTrue(server.requests().contains("POST productivity-api/file/chat_upload"));

        ((EditText) sheet.getDialog().findViewById(R.id.et_search)).setText("好看的图");
        sheet.getDialog().findViewById(R.id.tv_send_btn).performClick();
        // Sending closes the sheet by evaluating JavaScript on the page, so once
        // closeAgentCommunityInput appears, the payload is in the last evaluated script.
        WebTestSupport.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("closeAgentCommunityInput"));

        // The evaluated script carries its JSON URL-encoded, so it is decoded before the fields
        // are matched.
        String js = URLDecoder.decode(shadowOf(webView).getLastEvaluatedJavascript(), "UTF-8");
        assertTrue(js, js.contains("\"content\":\"好看的图\""));
        // The JSON escapes each slash, so the expected imgUrl prefix is the server base URL with
        // "/" written as "\/", followed by files\/.
        assertTrue(js, js.contains("\"imgUrl\":\"" + server.baseUrl().replace("/", "\\/") + "files\\/"));
        // A finished send also removes the sheet from the fragment manager.
        assertEquals(null, page.getSupportFragmentManager().findFragmentByTag("AgentCommunityInputDialog"));
    }

    @Test
    public void sendWaitsForASecondImageToUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AgentCommunityActivity page = openSignedIn(StandInServer.shared(), "13900000153");
        openInput(webView(page), "{\"hint\":\"说点什么\",\"type\":\"COMMENT\",\"id\":\"post-11\"}");
        AgentCommunityInputDialog sheet = (AgentCommunityInputDialog) page.getSupportFragmentManager().findFragmentByTag("AgentCommunityInputDialog");
        View send = sheet.getDialog().findViewById(R.id.tv_send_btn);
        // Two photos in turn show that a second pick turns send off again until its own upload
        // ends, not only the first.
        for (String name : new String[]{"first.jpg", "second.jpg"}) {
            File photo = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            sheet.openImageAlbum();
            shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // with no text, send stays off until the picked image is uploaded
            assertFalse(name, send.isEnabled());
            // Blocks until this photo's upload has re-enabled send, before the next pick.
            WebTestSupport.await(send::isEnabled);
        }
        assertTrue(send.isEnabled());
    }

    @Test
    public void inputOpenedWithoutParamsLeavesThePageUp() throws Exception {
        AgentCommunityActivity page = openSignedIn(StandInServer.shared(), "13900000152");
        WebView webView = webView(page);
        // An empty params string comes first, then valid params; the page must survive the first
        // call and still open the sheet on the second.
        openInput(webView, "");
        openInput(webView, "{\"hint\":\"说点什么\",\"type\":\"COMMENT\",\"id\":\"post-10\"}");

        assertFalse(page.isFinishing());
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("AgentCommunityInputDialog") instanceof AgentCommunityInputDialog);
    }

    @Test
    public void pageOfAnotherHostGetsNoBridge() throws Exception {
        AgentCommunityActivity page = openSignedIn(StandInServer.shared(), "13900000154");
        // the page follows a link to another host
        webView(page).loadUrl("http://localhost:9/community");
        openInput(webView(page), "{\"hint\":\"说点什么\",\"type\":\"COMMENT\",\"id\":\"post-12\"}");
        // The bridge call from the foreign host is ignored, so no sheet fragment is ever added.
        assertNull(page.getSupportFragmentManager().findFragmentByTag("AgentCommunityInputDialog"));
    }

    @Test
    public void forumTopNoticeOpensThePostPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // App context and the H5 base URL must be set before the home activity starts, because the
        // post URL is built from that base URL.
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url(StandInServer.shared().baseUrl());
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // One forum notice with topic_id 12 and assistant_id a1; these two values make up the
        // expected post URL.
        NotificationData notice = new Gson().fromJson("{\"list\":[{\"title\":\"新回复\",\"event_type\":\"forum\",\"topic_id\":12,\"assistant_id\":\"a1\"}]}", NotificationData.class);
        // BaseActivity shows a TopPopupDialog for this local broadcast action, with the notice
        // under the "message_data" extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action_local_broadcast").putExtra("message_data", notice));
        // Idling the main looper delivers the broadcast, so the popup exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        TopPopupDialog popup = (TopPopupDialog) ShadowDialog.getLatestDialog();
        // A down and then an up at (5, 5) on the popup view make one tap, which leads home to
        // start the community page.
        popup.popupView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        popup.popupView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // The page is built from the intent that home started, so its extras decide what loads.
        AgentCommunityActivity page = Robolectric.buildActivity(AgentCommunityActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        WebView webView = webView(page);
        // topic_id 12 and assistant_id a1 give base URL + "posts/12?assistant_id=a1"; startsWith
        // leaves room for more query parameters after it.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith(AppConfig.getInstance().baseUrl + "posts/12?assistant_id=a1"));
    }

    /** Signs the phone in and opens agent a1's community page. */
    private static AgentCommunityActivity openSignedIn(StandInServer server, String phone) {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        // The H5 base URL is the server's, so the community URL built below is on the configured
        // host.
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // loginVerified returns a token map, of which only access_token is stored.
        Map<String, Object> tokens = server.accounts.loginVerified(phone);
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);
        Intent intent = new Intent(app, AgentCommunityActivity.class)
                .putExtra("url", server.baseUrl() + "community?assistant_id=a1").putExtra("agent_id", "a1");
        return Robolectric.buildActivity(AgentCommunityActivity.class, intent).setup().get();
    }

    private static WebView webView(AgentCommunityActivity page) {
        // The AMWebview is taken as the first child of the content view, so this lookup depends on
        // the layout keeping it there.
        return ((AMWebview) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getWebView();
    }

    /** The page's own call to open the input sheet, through its JS bridge. */
    private static void openInput(WebView webView, String params) throws Exception {
        // The shadow keeps the object added under "ChatglmOpenJSBridge"; reflection reaches its
        // callNative(String, String) without naming its class.
        Object bridge = shadowOf(webView).getJavascriptInterface("ChatglmOpenJSBridge");
        bridge.getClass().getMethod("callNative", String.class, String.class).invoke(bridge, "openAgentCommunityInput", params);
        // Serves as a settle step after the bridge call; the condition is true at once.
        WebTestSupport.await(() -> true);
    }
}
