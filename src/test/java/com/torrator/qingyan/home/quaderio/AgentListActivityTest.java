/*
 * Robolectric tests of the @-mention agent picker running against the shared server. Each test
 * signs in its own phone through HistoryTestSupport, creates partner agents, opens
 * AgentListActivity with key_pds, and waits until the adapter's differ holds the expected number
 * of agents. It then types into et_search and reads either the differ's list or a row's text after
 * a forced layout. One test checks filtering and the empty view; the other checks that a title
 * changed on the server appears on the next search.
 */
package com.torrator.qingyan.home.quaderio;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.Assistant;
import com.torrator.qingyan.history.HistoryTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import server.Accounts;
import server.AgentApi;
import server.StandInServer;

/** The @-mention agent picker (AgentListActivity): a search lists the agents the stand-in server knows for the user. */
@RunWith(RobolectricTestRunner.class)
public class AgentListActivityTest {

    /**
     * Reads the list the adapter's differ has committed, not what is drawn on screen.
     */
    private static List<String> names(RecyclerView list) {
        return ((AgentListAdapter) list.getAdapter()).differ.getCurrentList().stream().map(Assistant::getName).collect(Collectors.toList());
    }

    /** The name the row at that position shows, the list laid out as on screen. */
    private static String shownName(RecyclerView list, int position) {
        // Scrolling, then measuring and laying out at exactly 1080x1600, makes the RecyclerView
        // bind a holder for the position; without a layout pass, findViewHolderForAdapterPosition
        // returns null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_agent_name)).getText().toString();
    }

    @Test
    public void searchListsTheMatchingAgentsAndANoHitShowsTheEmptyView() throws Exception {
        StandInServer server = HistoryTestSupport.server();
        // Each test signs in a different phone, so the two tests' partners stay apart on the
        // shared server.
        Accounts.User user = HistoryTestSupport.signIn(server, "13900000921");
        AgentApi.createPartner(user, "assistant", "我的小助手", "");
        AgentApi.createPartner(user, "tutor", "小明", "");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AgentListActivity.class).putExtra("key_pds", "index_glm4");
        AgentListActivity page = Robolectric.buildActivity(AgentListActivity.class, open).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_agent_list);
        // The list starts with five agents: the two partners created above plus three more the
        // server returns.
        await(() -> names(list).size() == 5); // the whole list before a keyword
        EditText search = page.findViewById(R.id.et_search);

        search.setText("助手");
        await(() -> names(list).size() == 4);
        // The keyword leaves four hits: three of the server's agents followed by the user's own
        // partner; the tutor, whose name lacks the keyword, drops out.
        assertEquals(List.of("PPT 助手", "翻译助手", "写作助手", "我的小助手"), names(list));
        assertTrue(list.isShown());

        search.setText("没有这个");
        // A keyword with no hits shows ll_agent_list_empty and hides the list.
        await(() -> page.findViewById(R.id.ll_agent_list_empty).isShown());
        assertTrue(page.findViewById(R.id.ll_agent_list_empty).isShown());
        assertFalse(list.isShown());
    }

    @Test
    public void aRenamedAgentShowsItsNewNameOnTheNextSearch() throws Exception {
        StandInServer server = HistoryTestSupport.server();
        Accounts.User user = HistoryTestSupport.signIn(server, "13900000922");
        AgentApi.Partner partner = AgentApi.createPartner(user, "assistant", "我的小助手", "");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AgentListActivity.class).putExtra("key_pds", "index_glm4");
        AgentListActivity page = Robolectric.buildActivity(AgentListActivity.class, open).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_agent_list);
        // The list has four agents: the one partner plus the three the server adds. The partner is
        // at position 3, checked next.
        await(() -> names(list).size() == 4);
        assertEquals("我的小助手", shownName(list, 3));

        // The partner object on the server is changed in place, so the next search returns the new
        // title under the same id. The row at position 3 must then show the new name even though
        // the item's id is unchanged.
        partner.title = "我的大助手"; // renamed elsewhere; same agent id
        ((EditText) page.findViewById(R.id.et_search)).setText("助手");
        await(() -> names(list).contains("我的大助手"));
        assertEquals("我的大助手", shownName(list, 3));
    }
}
