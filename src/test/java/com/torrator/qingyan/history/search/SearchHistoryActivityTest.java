/*
 * Checks history search end to end. A fresh user gets two recorded conversations on the server.
 * Typing a word into SearchHistoryActivity's input must yield exactly one result: the conversation
 * whose answer contains that word.
 */
package com.torrator.qingyan.history.search;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Accounts;
import server.MainchatApi;
import server.StandInServer;

/** Searching the history (HistoryFragment's search icon -> SearchHistoryActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryActivityTest {

    @Test
    public void aWordOfAConversationFindsIt() throws Exception {
        StandInServer server = HistoryTestSupport.server();
        // The phone is randomised as in the other history tests, from "13500000100" to
        // "13500000899", so the shared server gives this test a user of its own.
        Accounts.User user = HistoryTestSupport.signIn(server, "13500000" + (100 + (int) (Math.random() * 800)));
        // This is in seconds, not milliseconds: for example, 1700000000123 ms becomes 1700000000.
        long now = System.currentTimeMillis() / 1000;
        // The returned conversation is kept, so its server-assigned id can be compared with the
        // search hit.
        MainchatApi.Conversation cats = MainchatApi.record(user, "65940acff94777010aa6b796", null, "怎么养猫", "每天喂两次猫粮", now);
        MainchatApi.record(user, "65940acff94777010aa6b796", null, "明天天气", "晴", now);

        SearchHistoryActivity search = Robolectric.buildActivity(SearchHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchHistoryActivity.class)).setup().get();
        ((EditText) search.findViewById(R.id.etInput)).setText("猫粮");
        RecyclerView results = search.findViewById(R.id.rcvSearch);
        // No explicit submit is sent. The search starts from the text change, and await's 50 ms
        // clock turns let any debounce run.
        await(() -> results.getAdapter().getItemCount() > 0);

        SearchHistoryAdapter adapter = (SearchHistoryAdapter) results.getAdapter();
        // Only the first conversation's answer contains "猫粮". The weather question and its answer
        // "晴" must not match.
        assertEquals(1, adapter.getItemCount());
        // The first list entry is cast to a result item. The adapter's list can hold other
        // SearchHistoryItem kinds, so this fails if one comes first.
        SearchHistoryItem.SearchResultItem hit = (SearchHistoryItem.SearchResultItem) adapter.getCurrentList().get(0);
        assertEquals(cats.id, hit.getData().getConversationId());
        assertEquals("每天喂两次猫粮", hit.getData().getMessages().get(0).getAnswer());
    }
}
