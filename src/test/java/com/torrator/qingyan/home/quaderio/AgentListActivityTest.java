package com.torrator.qingyan.home.quaderio;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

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

    private static List<String> names(RecyclerView list) {
        return ((AgentListAdapter) list.getAdapter()).differ.getCurrentList().stream().map(Assistant::getName).collect(Collectors.toList());
    }

    @Test
    public void searchListsTheMatchingAgentsAndANoHitShowsTheEmptyView() throws Exception {
        StandInServer server = HistoryTestSupport.server();
        Accounts.User user = HistoryTestSupport.signIn(server, "13900000921");
        AgentApi.createPartner(user, "assistant", "我的小助手", "");
        AgentApi.createPartner(user, "tutor", "小明", "");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AgentListActivity.class).putExtra("key_pds", "index_glm4");
        AgentListActivity page = Robolectric.buildActivity(AgentListActivity.class, open).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_agent_list);
        await(() -> names(list).size() == 5); // the whole list before a keyword
        EditText search = page.findViewById(R.id.et_search);

        search.setText("助手");
        await(() -> names(list).size() == 4);
        assertEquals(List.of("PPT 助手", "翻译助手", "写作助手", "我的小助手"), names(list));
        assertTrue(list.isShown());

        search.setText("没有这个");
        await(() -> page.findViewById(R.id.ll_agent_list_empty).isShown());
        assertTrue(page.findViewById(R.id.ll_agent_list_empty).isShown());
        assertFalse(list.isShown());
    }
}
