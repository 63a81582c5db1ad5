package com.torrator.qingyan.history;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static com.torrator.qingyan.history.HistoryTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.homepager.HomePagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.util3.AppConfig;
import server.Accounts;
import server.AgentApi;
import server.MainchatApi;
import server.StandInServer;

/** The history side pane of the home (HomePagerActivity -> HistoryPageFragment -> HistoryFragment) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * Assistant id that all three conversations are recorded under.
     */
    private static final String MAIN = "65940acff94777010aa6b796";
    private StandInServer server;
    private Accounts.User user;
    private HistoryFragment history;
    /**
     * Kept so the tapped row can be matched by id later.
     */
    private MainchatApi.Conversation first;

    @Before
    public void signIn() throws Exception {
        server = HistoryTestSupport.server();
        user = HistoryTestSupport.signIn(server, "13600000" + (100 + (int) (Math.random() * 800)));
        // the home's agents tab must not be empty: its empty state reads the first commit's hidden colour strings
        AgentApi.createPartner(user, "tutor", "小明", "");
        // Seconds: now and now - 1 both fall under today. now - 17,280,000 (200 days) falls under
        // the earlier group.
        long now = System.currentTimeMillis() / 1000;
        first = MainchatApi.record(user, MAIN, null, "今天问的第一个问题", "答一", now);
        MainchatApi.record(user, MAIN, null, "今天问的第二个问题", "答二", now - 1);
        MainchatApi.record(user, MAIN, null, "很早以前的问题", "答三", now - 200L * 24 * 3600);
    }

    /**
     * Depth-first search of all fragment manager levels for the first fragment of type. It returns
     * null if there is none.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (HistroyData d : adapter().getmHistoryDataList()) {
            // Type 5 items are headers, written as "#" plus the text. Type 3 items are
            // conversations, written as their title. Any other type shows as "type" plus its
            // number, so an unexpected item is easy to spot.
            rows.add(d.type == 5 ? "#" + d.headerTitle : d.type == 3 ? d.xiaoZhiHistoryData.title : "type" + d.type);
        }
        return rows;
    }

    private HistoryAdapter adapter() {
        return (HistoryAdapter) list().getAdapter();
    }

    private RecyclerView list() {
        return history.requireView().findViewById(R.id.rv_history);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Layout is needed before holders exist. It is redone on each call because the list
        // changes between steps.
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_xiaozhi_parent);
    }

    private void openMenu(int position, int item) throws Exception {
        View row = row(position);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Long press: performLongClick between down and up, with up 600 ms later.
        row.performLongClick();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        settle();
    }

    private void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private List<String> serverTitles() {
        List<String> titles = new ArrayList<>();
        for (MainchatApi.Conversation c : MainchatApi.list(user)) titles.add(c.title);
        return titles;
    }

    @Test
    public void listedGroupedRenamedAndDeleted() throws Exception {
        HomePagerActivity home = Robolectric.buildActivity(HomePagerActivity.class).setup().get();
        history = find(home.getSupportFragmentManager(), HistoryFragment.class);
        await(() -> adapter().getItemCount() >= 5);
        // Headers sit between the groups. Today's rows come newest first: 第一 (now) before 第二 (now
        // - 1).
        assertEquals(List.of("#今天", "今天问的第一个问题", "今天问的第二个问题", "#更早", "很早以前的问题"), rows());

        // Position 1 is the first conversation, after the "#今天" header at 0.
        tap(row(1));
        assertEquals(first.id, AppConfig.getInstance().currentConversationId);

        // The rename sheet is shown in the history fragment's child manager under the tag
        // "historyRename".
        openMenu(1, R.id.ll_rename);
        HistoryRenameDialog rename = (HistoryRenameDialog) history.getChildFragmentManager().findFragmentByTag("historyRename");
        ((EditText) rename.getDialog().findViewById(R.id.etTitle)).setText("改过的标题");
        rename.getDialog().findViewById(R.id.tvFinish).performClick();
        // The rename reaches the server first; the row title is awaited afterwards.
        await(() -> serverTitles().contains("改过的标题"));
        assertEquals(List.of("改过的标题", "今天问的第二个问题", "很早以前的问题"), serverTitles());
        await(() -> rows().get(1).equals("改过的标题"));
        assertEquals("改过的标题", rows().get(1));

        // After the rename, position 2 is still 今天问的第二个问题.
        openMenu(2, R.id.ll_history_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        await(() -> serverTitles().size() == 2);
        await(() -> !rows().contains("今天问的第二个问题"));
        assertEquals(List.of("改过的标题", "很早以前的问题"), serverTitles());

        // Batch mode starts from row 1. The list is now #今天, 改过的标题, #更早, 很早以前的问题, so positions 1
        // and 3 select both remaining conversations.
        openMenu(1, R.id.ll_batch_operate);
        tap(row(1));
        tap(row(3));
        history.requireView().findViewById(R.id.ll_batch_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        await(() -> serverTitles().isEmpty());
        assertEquals(List.of(), serverTitles());
        // With every conversation gone the adapter is empty, headers included.
        await(() -> adapter().getItemCount() == 0);
        assertFalse(rows().contains("很早以前的问题"));
    }
}
