/*
 * Checks that a chat page's openNewsPaperDetail command starts DataHelperDetailActivity with the
 * digest and article URLs, in that order, as the urls extra. The viewer then holds one
 * DataHelpDetailFragment per URL. The copy button asks the page's JavaScript for its text through
 * pasteWebContent, and the test plays the page's answer, pasteWebContentCallBack, before reading
 * the clipboard. Switching to the original text hides the copy button.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torrator.qingyan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.StandInServer;

/** Chat page job: the news digest viewer a chat page opens (digest and original pages; the digest's text is copied). */
@RunWith(RobolectricTestRunner.class)
public class ChatDataHelperTest {

    @Test
    public void digestIsShownAndCopied() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000806");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-806\"}");
        String digest = server.baseUrl() + "news/digest/1", article = server.baseUrl() + "news/article/1";
        // native_ delivers a command as the page would send it: abstract is the digest URL and
        // article is the original.
        ChatTestSupport.native_(chat, "openNewsPaperDetail", "{\"abstract\":\"" + digest + "\",\"article\":\"" + article + "\"}");
        Intent next = shadowOf(chat.getActivity()).getNextStartedActivity();
        assertEquals(DataHelperDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of(digest, article), next.getStringArrayListExtra("urls"));

        DataHelperDetailActivity viewer = Robolectric.buildActivity(DataHelperDetailActivity.class, next).setup().get();
        // There are two fragments, one per URL, and fragment 0 holds the digest.
        ChatTestSupport.await(() -> viewer.getSupportFragmentManager().getFragments().size() == 2);
        DataHelpDetailFragment page = (DataHelpDetailFragment) viewer.getSupportFragmentManager().getFragments().get(0);
        assertEquals(digest, page.getUrl());
        viewer.getCopyButton().performClick();
        String js = String.valueOf(shadowOf(page.getWebViewHolder().getWebView()).getLastEvaluatedJavascript());
        assertTrue(js, js.contains("pasteWebContent"));
        // Robolectric's WebView runs no page script, so the page's answer carrying the text is
        // called by hand.
        page.callNative("pasteWebContentCallBack", "{\"content\":\"今日要闻摘要\"}");
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("今日要闻摘要", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // ll_origin_text switches to the original article, and copying is offered only on the
        // digest, so the button is gone.
        viewer.findViewById(R.id.ll_origin_text).performClick();
        assertEquals(View.GONE, viewer.getCopyButton().getVisibility());
    }
}
