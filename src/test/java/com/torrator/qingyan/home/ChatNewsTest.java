/*
 * Drives the news agent's chat page under Robolectric. One test walks the interest picker from the
 * chat page's float button, through the tag list and the custom-tag page, and back to the tags the
 * chat page holds. The other feeds a news list through the page's native bridge and checks the
 * all-news sheet. Both sign in, then open the chat with a bot key and a JSON payload. Activities
 * the page starts are taken from the shadow's started-activity queue and built by hand with the
 * same intent, so their extras and results flow as in the app.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.news.Tag;
import com.torrator.qingyan.home.quaderio.NewsQuadeRioFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** Chat page job: the news agent's interests (pick one, add a custom one the server accepts, save; the page reloads them). */
@RunWith(RobolectricTestRunner.class)
public class ChatNewsTest {

    /**
     * Picks "体育" from the list and adds "量子计算" as a custom tag after one refused name. It then
     * saves and expects the chat page to end up with exactly those two names, in that order.
     */
    @Test
    public void chosenInterestsAreSavedAndReloaded() throws Exception {
        // The returned server records every request. The later awaits read that log.
        StandInServer server = ChatTestSupport.signIn("13900000801");
        // The payload's page_type is news, and the next line checks that openChat returned the
        // news fragment subclass.
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"news-801\",\"page_type\":\"news\"}");
        assertTrue(chat instanceof NewsQuadeRioFragment);
        chat.getView().findViewById(R.id.btn_float_news_tags).performClick();
        // A one-element array lets the lambda below store the intent, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is kept here for
        // buildActivity and for the later receiveResult call.
        ChatTestSupport.await(() -> (next[0] = shadowOf(chat.getActivity()).getNextStartedActivity()) != null);
        assertEquals(NewsTagListActivity.class.getName(), next[0].getComponent().getClassName());

        ActivityController<NewsTagListActivity> list = Robolectric.buildActivity(NewsTagListActivity.class, next[0]).setup();
        ChatMenuTest.find(list.get().tagGroup, "体育").performClick();
        // Tapping the custom entry in the selected group starts NewsTagNewActivity. Its intent is
        // read straight from the queue without polling.
        ChatMenuTest.find(list.get().selectedTagGroup, "+ 自定义").performClick();
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        NewsTagNewActivity custom = Robolectric.buildActivity(NewsTagNewActivity.class, add).setup().get();
        ((EditText) custom.findViewById(R.id.et_new_tag)).setText("这是一个超过十个字的兴趣名称");
        // Confirm first sends the tag check request. Once that request is logged, the page must
        // still be open because the over-long name was refused.
        custom.findViewById(R.id.tv_confirm).performClick();
        ChatTestSupport.await(() -> server.requests().contains("POST feed-api/news/subscription/tag/check"));
        assertTrue("a refused name keeps the page open", !custom.isFinishing());
        ((EditText) custom.findViewById(R.id.et_new_tag)).setText("量子计算");
        custom.findViewById(R.id.tv_confirm).performClick();
        ChatTestSupport.await(custom::isFinishing);
        // Pausing and resuming the list makes it reload. It then shows two selected tags: the one
        // picked above and the custom one just accepted.
        list.pause().resume();
        ChatTestSupport.await(() -> list.get().selectedTagGroup.getSelectedTagList().size() == 2);

        // This tap saves the selection, and the list finishes with RESULT_OK.
        list.get().findViewById(R.id.tv_tag_selected).performClick();
        ChatTestSupport.await(() -> list.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // Robolectric does not deliver results between activities. The list's result is handed to
        // the chat activity under the original request intent, so the chat page's result handling
        // runs.
        shadowOf(chat.getActivity()).receiveResult(next[0], Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        ChatTestSupport.await(() -> names(chat).size() == 2);
        assertEquals(List.of("体育", "量子计算"), names(chat));
    }

    /**
     * A two-item newsList sent through the bridge must open the sheet tagged "newsdata" with two
     * rows.
     */
    @Test
    public void thePagesNewsListOpensInTheAllNewsSheet() throws Exception {
        ChatTestSupport.signIn("13900000811");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"news-811\",\"page_type\":\"news\"}");
        // native_ invokes the named native method with a JSON string, the way the web page calls
        // into the app.
        ChatTestSupport.native_(chat, "showAllNews", "{\"newsList\":[{\"title\":\"今日要闻\",\"url\":\"https://example.org/1\"},"
                + "{\"title\":\"科技快讯\",\"url\":\"https://example.org/2\"}]}");
        ChatTestSupport.await(() -> chat.getChildFragmentManager().findFragmentByTag("newsdata") != null);
        AllNewsDialogFragment sheet = (AllNewsDialogFragment) chat.getChildFragmentManager().findFragmentByTag("newsdata");
        assertEquals(2, sheet.recyclerView.getAdapter().getItemCount());
    }

    /**
     * Collects user tag names in list order, so assertEquals above also checks the order.
     */
    private static List<String> names(HomeFragment chat) {
        List<String> names = new ArrayList<>();
        for (Tag tag : chat.newsTags.getUserTagList()) names.add(tag.getName());
        return names;
    }
}
