package com.torrator.qingyan.history;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static com.torrator.qingyan.history.HistoryTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.homepager.HomePagerFragment;
import com.torrator.qingyan.process.MainProcessLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngineGroup;
import server.Accounts;
import server.AgentApi;
import server.StandInServer;

/** The agents tab of the home (HomePagerFragment's second tab: AgentMoreTabFragment) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AgentMoreTabFragmentTest {
    /**
     * Signed-in account that every AgentApi call in the test reads and writes.
     */
    private Accounts.User user;
    private HomePagerActivity home;
    private AgentMoreTabFragment tab;

    @Before
    public void signIn() throws Exception {
        StandInServer server = HistoryTestSupport.server();
        // Number is "13400000" plus 100..899, for example 0.5 gives 400 and "13400000500". A fresh
        // random user keeps tests apart on the shared server.
        user = HistoryTestSupport.signIn(server, "13400000" + (100 + (int) (Math.random() * 800)));
        // The engine group is a static shared by every test in the JVM, so it is only created when
        // still missing.
        if (MainProcessLauncher.flutterEngineGroup == null) {
            MainProcessLauncher.flutterEngineGroup = new FlutterEngineGroup(RuntimeEnvironment.getApplication());
        }
    }

    private void openTab() throws Exception {
        home = Robolectric.buildActivity(HomePagerActivity.class).setup().get();
        // The first HomePagerFragment among the activity's top-level fragments. get() throws if
        // there is none.
        HomePagerFragment pager = (HomePagerFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomePagerFragment).findFirst().get();
        home.findViewById(R.id.tab_agent).performClick();
        tab = pager.agentMoreFragment;
        // Lets the tab's pending loads and posted work run before rows are read.
        settle();
    }

    private RecyclerView list() {
        RecyclerView list = tab.requireView().findViewById(R.id.rv_agent_more);
        // A RecyclerView binds holders only after measure and layout. Without them
        // findViewHolderForAdapterPosition returns null. The 4000-pixel height leaves room for
        // every row in these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // One string per server conversation: title, "*" if pinned, then the unread count. For
        // example, pinned 小明 with one unread gives "小明*1".
        for (AgentApi.AgentConversation c : AgentApi.list(user)) titles.add(c.title + (c.top ? "*" : "") + c.unread);
        return titles;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Row titles in adapter order, read from the bound holders after the forced layout.
            rows.add(((android.widget.TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.tv_agent_more_title)).getText().toString());
        }
        return rows;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cl_agent_more_parent);
    }

    /** A finger down and up on the row, held for a long press when longPress. */
    private void touch(View row, boolean longPress) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The long click sits between down and up, and the up is sent 600 ms after the down
        // instead of 50, so the row sees a long press.
        if (longPress) row.performLongClick();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + (longPress ? 600 : 50), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private void menu(int position, int item) throws Exception {
        touch(row(position), true);
        // The latest popup is the row's menu just opened, and item picks which entry to press.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        settle();
    }

    @Test
    public void listsPinsReadsAndDeletes() throws Exception {
        AgentApi.createPartner(user, "tutor", "小明", "");
        AgentApi.createPartner(user, "writer", "小红", "");
        openTab();
        await(() -> list().getAdapter().getItemCount() == 2);
        // 小红 was created after 小明 and is expected first.
        assertEquals(List.of("小红", "小明"), rows());

        // Pins row 1 (小明). The server is checked first, then the list reorders with the pinned row
        // on top.
        menu(1, R.id.ll_agent_top);
        await(() -> titles().get(0).startsWith("小明*"));
        await(() -> rows().get(0).equals("小明"));
        assertEquals(List.of("小明", "小红"), rows());

        // Opening 小红 clears its unread count to 0, while the pinned 小明 keeps 1.
        touch(row(1), false);
        await(() -> titles().contains("小红0"));
        assertEquals(List.of("小明*1", "小红0"), titles());

        // Deletes row 0, the pinned 小明. btn_pos is the confirm button of the dialog that follows.
        menu(0, R.id.ll_history_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        await(() -> titles().size() == 1);
        assertEquals(List.of("小红0"), titles());
        await(() -> rows().size() == 1);
    }

    @Test
    public void aPartnerInBothListsIsListedOnceWhenTheAgentListAnswersFirst() throws Exception {
        AgentApi.Partner partner = AgentApi.createPartner(user, "tutor", "小明", "");
        StandInServer server = HistoryTestSupport.server();
        // The current handlers are kept so finally can put them back; the server is shared with
        // later tests.
        StandInServer.Handler clawAgents = server.handler("GET", "mainchat-api/claw_agent/list");
        StandInServer.Handler conversations = server.handler("GET", "agent-api/conversation/list");
        // The claw agent list reports the partner's own conversation id and agent id, so the same
        // conversation arrives from both lists.
        server.get("mainchat-api/claw_agent/list", call -> Map.of("list", List.of( // the partner is a claw agent too
                Map.of("id", partner.conversationId, "agent_id", partner.agentId, "title", "小明", "name", "小明"))));
        server.get("agent-api/conversation/list", call -> { // answers after the claw agent list
            // 300 ms of delay makes the conversation list answer after the claw agent list.
            Thread.sleep(300);
            return conversations.handle(call);
        });
        try {
            openTab();
            await(() -> list().getAdapter().getItemCount() > 0);
            // Waits for the late answer to be applied. A count of 1 then shows the duplicate was
            // merged, not listed twice.
            settle();
            assertEquals(1, list().getAdapter().getItemCount());
        } finally {
            server.get("mainchat-api/claw_agent/list", clawAgents);
            server.get("agent-api/conversation/list", conversations);
        }
    }

    @Test
    public void aTopicAndAPartnerCreated() throws Exception {
        AgentApi.createPartner(user, "tutor", "小明", "");
        openTab();
        await(() -> list().getAdapter().getItemCount() == 1);

        tab.requireView().findViewById(R.id.iv_tab_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_create_topic).performClick();
        // The topic is created before the chat page starts, so waiting for the start also waits
        // for the server.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The newest conversation, at index 0, is the new topic of type "sub".
        assertEquals("sub", AgentApi.list(user).get(0).type);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ClawChatFlutterActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("pendingRoute").contains("is_topic=1"));

        tab.requireView().findViewById(R.id.iv_tab_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_add_partner).performClick();
        // Robolectric records started activities without running them, so AddPartnerActivity is
        // built by hand from the recorded intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        AddPartnerActivity add = Robolectric.buildActivity(AddPartnerActivity.class, next).setup().get();
        ViewGroup chips = add.findViewById(R.id.roleChipGrid);
        // Waits for three role chips to load, then picks the third.
        await(() -> chips.getChildCount() == 3);
        chips.getChildAt(2).performClick();
        add.findViewById(R.id.btnSubmit).performClick();
        await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The new partner, now first on the server, is expected to carry the title "伙伴2".
        assertEquals("伙伴2", AgentApi.list(user).get(0).title);
        assertEquals(ClawChatFlutterActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }
}
