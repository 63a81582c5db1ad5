/*
 * Tests the full-screen H5 container and its bridge events against the shared server. openPage
 * signs a user in, points the H5 base URL at the server, resets ActionThrottle, builds the
 * activity on activities/walfareCenter and keeps its WebView. bridge() then calls callNative on
 * the "ChatglmOpenJSBridge" object by reflection, as page script would. Each test checks what one
 * event leads to: a started activity, a fragment, the clipboard, a gallery row written through
 * WebTestSupport.Gallery, JavaScript evaluated back on the page, or a request logged by the
 * server.
 */
package com.torrator.qingyan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.login.FlyLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.DownloadUtil;
import server.FilesApi;
import server.StandInServer;

/**
 * The full-screen H5 container as the app opens it (extra "url"), and the bridge called as the page calls it:
 * window.ChatglmOpenJSBridge.callNative(event, json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTestSupport.ShadowWeiboSsoSdk.class, instrumentedPackages = "com.weibo.ssosdk")
public class FullScreenWebViewContainerActivityTest {
    private StandInServer server;
    private Application app;
    private FullScreenWebViewContainerActivity page;
    private WebView webView;

    @Before
    public void openPage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        Map<String, Object> tokens = server.accounts.loginVerified("13900000141");
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);
        // The throttle time is static and shared across tests, so it is zeroed before each one to
        // give each test the same starting point.
        ActionThrottle.lastActionTime = 0;
        Intent intent = new Intent(app, FullScreenWebViewContainerActivity.class).putExtra("url", server.baseUrl() + "activities/walfareCenter");
        page = Robolectric.buildActivity(FullScreenWebViewContainerActivity.class, intent).setup().get();
        // The AMWebview sits under layout_webview; tests use its inner WebView for shadow checks.
        webView = ((AMWebview) page.findViewById(com.torrator.qingyan.R.id.layout_webview)).getWebView();
    }

    private void bridge(String event, String json) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("ChatglmOpenJSBridge");
        bridge.getClass().getMethod("callNative", String.class, String.class).invoke(bridge, event, json);
        // Serves as a settle step after the bridge call; the condition is true at once.
        WebTestSupport.await(() -> true);
    }

    @Test
    public void opensWithItsUrlAndOpensNewPage() throws Exception {
        // startsWith because more query parameters may be appended to the loaded URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.baseUrl() + "activities/walfareCenter"));
        // open_new_web with canback true must start LandingPageActivity; the flag comes back as
        // the extra "canBack".
        bridge("open_new_web", "{\"url\":\"" + server.baseUrl() + "activities/next\",\"canback\":true}");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "activities/next", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("canBack", false));
    }

    @Test
    public void pageLoadsNoHttpContentIntoHttpsPage() {
        // The WebView is set never to load http content into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void previewsImageAndCopiesText() throws Exception {
        // urlList holds one image and urlIndex 0 selects it; the preview opens as a fragment
        // tagged PreviewDialogFragment.
        bridge("preview_image", "{\"urlList\":[\"" + server.baseUrl() + "files/a.jpg\"],\"urlIndex\":0}");
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("PreviewDialogFragment"));

        bridge("copy_to_clipboard", "{\"value\":\"邀请码 ABC123\"}");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void savesServedImageToGallery() throws Exception {
        WebTestSupport.Gallery.install(app);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // FilesApi.put stores the PNG bytes under this id and returns the URL the page passes in.
        String url = FilesApi.put(server, "web-save-1", png.toByteArray());

        bridge("save_image", "{\"imageUrl\":\"" + url + "\"}");
        // The page gets appImageResult back once the save is done, so waiting for it orders the
        // checks after the download.
        WebTestSupport.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("appImageResult"));

        // The server log shows the image fetched with a .jpg suffix on the stored id.
        assertTrue(server.requests().contains("GET files/web-save-1.jpg"));
        assertEquals("javascript:ChatglmOpenNativeBridge.calljs('appImageResult', '1')", shadowOf(webView).getLastEvaluatedJavascript());
        // The saved image goes into the gallery under Pictures/torrator.
        assertEquals("Pictures/torrator", WebTestSupport.Gallery.rows.get(0).getAsString("relative_path"));
        assertTrue(WebTestSupport.Gallery.fileOf(app, 1).length() > 0);
    }

    @Test
    public void savedPptImageGetsOneJpgExtension() throws Exception {
        WebTestSupport.Gallery.install(app);
        // Four bytes are stored as the image; only the name given to the saved row is checked.
        String url = FilesApi.put(server, "web-ppt-1", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});

        bridge("save_ppt_image", "{\"imageUrl\":\"" + url + "\"}");
        // A started activity marks the end of the save, so the gallery row exists after this wait.
        WebTestSupport.await(() -> shadowOf(page).peekNextStartedActivity() != null);

        // The display name is exactly hashFileName(url), so the save adds no second .jpg
        // extension.
        assertEquals(DownloadUtil.hashFileName(url), WebTestSupport.Gallery.rows.get(0).getAsString("_display_name"));
    }

    @Test
    public void exportedPdfFromLinkWithoutExtensionStaysPdf() throws Exception {
        WebTestSupport.Gallery.install(app);
        // The file link has no extension, but its content is a PDF header and end marker.
        FilesApi.put(server, "report-1", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));

        // Only fileName carries the .pdf extension; the fileUrl ends in the bare id.
        bridge("export_pdf", "{\"id\":\"r1\",\"fileName\":\"report.pdf\",\"fileUrl\":\"" + server.baseUrl() + "files/report-1\"}");
        WebTestSupport.await(() -> shadowOf(page).peekNextStartedActivity() != null);

        // The gallery row is typed application/pdf even though the link has no extension.
        assertEquals("application/pdf", WebTestSupport.Gallery.rows.get(0).getAsString("mime_type"));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and that inner intent must also be
        // typed application/pdf.
        assertEquals("application/pdf", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    @Test
    public void sharesPageToWeChatThroughSdk() throws Exception {
        // Makes the WeChat app appear installed, so the share request is sent through its SDK to
        // com.tencent.mm.
        WebTestSupport.installWeChat(app);
        bridge("universalShare", "{\"type\":\"wechat\",\"title\":\"春日活动\",\"text\":\"一起来\",\"url\":\"" + server.baseUrl() + "activities/spring\"}");
        Intent request = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertEquals(server.baseUrl() + "activities/spring", request.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("春日活动", request.getStringExtra("_wxobject_title"));
        // With type "wechat" the request carries scene 0.
        assertEquals(0, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void sharesToMomentsToOtherAppsOrCopiesTheLink() throws Exception {
        WebTestSupport.installWeChat(app);
        String url = server.baseUrl() + "activities/spring";
        bridge("universalShare", "{\"type\":\"moments\",\"title\":\"春日活动\",\"url\":\"" + url + "\"}");
        // Type "moments" sends the same kind of request with scene 1.
        assertEquals(1, shadowOf(page).getNextStartedActivity().getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        // Type "more" opens the system chooser with the text as EXTRA_TEXT.
        bridge("universalShare", "{\"type\":\"more\",\"text\":\"一起来\"}");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("一起来", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // Type "link" shares nothing and copies the url to the clipboard.
        bridge("universalShare", "{\"type\":\"link\",\"url\":\"" + url + "\"}");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pageOfAnotherHostGetsNoBridge() throws Exception {
        // the page follows a link to another host
        webView.loadUrl("http://localhost:9/activities/walfareCenter");
        // web_base_close would finish the page, but the bridge is ignored once the page is on
        // another host, so the page stays open.
        bridge("web_base_close", "");
        assertFalse(page.isFinishing());
    }

    @Test
    public void cropAfterAPickCropsTheRequestedImage() throws Exception {
        // Granting both media permissions lets photo_upload go straight to the image picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Scene 2 is passed as it stands, both here and in the later crop request.
        bridge("photo_upload", "{\"scene\":2}");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(page).getNextStartedActivityForResult(); // the picked image's own crop

        // The image to crop is a web address with size parameters in its query.
        String url = server.baseUrl() + "files/avatar.jpg?imageWidth=400&imageHeight=400";
        // as on a device, the content resolver cannot open a web address
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(url), new InputStream() {
            // Every read fails, so the crop cannot depend on reading this URI through the
            // resolver.
            @Override public int read() throws IOException { throw new FileNotFoundException(url); }
        });
        bridge("photo_crop", "{\"scene\":2,\"url\":\"" + url + "\"}");
        // The crop request carries the given URL unchanged as its InputUri extra, not the earlier
        // picked file.
        assertEquals(Uri.parse(url), shadowOf(page).getNextStartedActivityForResult().intent.getParcelableExtra("com.torrator.qingyan.ucrop.InputUri"));
    }

    @Test
    public void userNotLoggedInOpensLogin() throws Exception {
        // The logged-in flag is cleared before user_not_login is called.
        AppConfig.getInstance().setLoggedIn(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given internet capability before the event is sent.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        bridge("user_not_login", "");
        // The login screen is not started at once, so the test waits for any started activity.
        WebTestSupport.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(FlyLoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
