/*
 * Opens the image "add text" page by class name, as the image viewer does. It then checks the
 * loaded URL, the hidden back button, and two bridge events called straight through the activity's
 * callNative. open_new_web must start another ImageEditPageActivity with url and canBack, and
 * web_base_close must finish the page. A second test loads a page on a host other than the H5 base
 * URL's and expects web_base_close to be ignored.
 */
package com.torrator.qingyan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.torrator.qingyan.ImageEditPageActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.webview.AMWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;

/** The image "add text" page as the image viewer opens it (by class name, extras url and hideBack). */
@RunWith(RobolectricTestRunner.class)
public class ImageEditPageActivityTest {

    @Test
    public void opensWithoutBackOpensNextPageAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url("http://127.0.0.1:9/");
        // inviteCode and the throttle time are static, so both are reset before the page is built.
        AppConfig.inviteCode = "";
        ActionThrottle.lastActionTime = 0;
        // The intent names the package and class as strings, which is how the image viewer opens
        // the page.
        Intent intent = new Intent().setClassName("com.torrator.qingyan", "com.torrator.qingyan.ImageEditPageActivity")
                .putExtra("url", "http://127.0.0.1:9/imageAddText?prompt=cat&imgUrl=a.jpg&assistantId=a1").putExtra("hideBack", true);
        ImageEditPageActivity page = Robolectric.buildActivity(ImageEditPageActivity.class, intent).setup().get();
        WebView webView = ((AMWebview) page.findViewById(R.id.wv_landing_amwebview)).getWebView();
        // The loaded URL keeps the given query and continues with "&", so the page adds more
        // parameters after it.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://127.0.0.1:9/imageAddText?prompt=cat&imgUrl=a.jpg&assistantId=a1&"));
        // hideBack true hides the rl_back view.
        assertEquals(View.GONE, page.findViewById(R.id.rl_back).getVisibility());

        page.callNative("open_new_web", "{\"url\":\"http://127.0.0.1:9/imageAddText/result\",\"canback\":true}");
        // Serves as a settle step after the bridge call; the condition is true at once.
        WebTestSupport.await(() -> true);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ImageEditPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/imageAddText/result", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("canBack", false));

        page.callNative("web_base_close", "");
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageOfAnotherHostGetsNoBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        AppConfig.getInstance().setH5Url("http://127.0.0.1:9/");
        Intent intent = new Intent(app, ImageEditPageActivity.class).putExtra("url", "http://localhost:9/imageAddText/result");
        ImageEditPageActivity page = Robolectric.buildActivity(ImageEditPageActivity.class, intent).setup().get();
        page.callNative("web_base_close", "");
        assertFalse(page.isFinishing());
    }
}
