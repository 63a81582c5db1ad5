package com.torrator.qingyan.history;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.process.MainProcessLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngineGroup;
import server.Accounts;
import server.MainchatApi;

/** One agent's history sheet (its chat page's menu "history": HomeFragment.showHistoryDialog) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDialogFragmentTest {

    /**
     * Depth-first search through every fragment manager level. It returns the first HomeFragment
     * found, or null.
     */
    private static HomeFragment chatOf(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
            HomeFragment inner = chatOf(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void theAgentsConversationsListedAndOneOpened() throws Exception {
        // Random number 13100000100..13100000899, so this run's user is new on the shared server.
        Accounts.User user = HistoryTestSupport.signIn(HistoryTestSupport.server(), "13100000" + (100 + (int) (Math.random() * 800)));
        if (MainProcessLauncher.flutterEngineGroup == null) {
            MainProcessLauncher.flutterEngineGroup = new FlutterEngineGroup(RuntimeEnvironment.getApplication());
        }
        // Server timestamps are in seconds. Both records use the current time, so they fall under
        // today's header.
        long now = System.currentTimeMillis() / 1000;
        MainchatApi.Conversation tomato = MainchatApi.record(user, "agent-801", null, "番茄炒蛋怎么做", "先炒蛋", now);
        // Recorded under another assistant, so it must not appear in agent-801's sheet.
        MainchatApi.record(user, "65940acff94777010aa6b796", null, "主助手里的问题", "答", now);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatPagerActivity.class)
                .putExtra("bot_key", "from_tool_center_to_bot")
                .putExtra("bot_data", "{\"assistant_id\":\"agent-801\",\"navigate_from\":\"native\"}");
        ChatPagerActivity page = Robolectric.buildActivity(ChatPagerActivity.class, open).setup().get();
        HomeFragment[] chat = new HomeFragment[1];
        // The one-cell array lets the lambda keep the found fragment. The wait also needs its
        // view, since showHistoryDialog uses its child fragment manager.
        await(() -> (chat[0] = chatOf(page.getSupportFragmentManager())) != null && chat[0].getView() != null);
        // the agent page's menu passes its key (ChatGLMQuadeRioFragment: showHistoryDialog(getKey()))
        chat[0].showHistoryDialog("assistant_agent-801");
        HistoryDialogFragment sheet = (HistoryDialogFragment) chat[0].getChildFragmentManager().findFragmentByTag("history");
        RecyclerView list = sheet.getDialog().findViewById(R.id.rv_history);
        // More than one item means the header plus at least one conversation.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        List<String> rows = new ArrayList<>();
        for (HistroyData d : ((HistoryAdapter) list.getAdapter()).getmHistoryDataList()) {
            // Type 3 items are conversations and contribute their title. Others are headers,
            // written as "#" plus the header text.
            rows.add(d.type == 3 ? d.xiaoZhiHistoryData.title : "#" + d.headerTitle);
        }
        // Only agent-801's conversation appears, under the "今天" header.
        assertEquals(List.of("#今天", "番茄炒蛋怎么做"), rows);

        // Forces a layout so the holder at position 1 is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        // Position 1 is the conversation, right after the header at 0.
        View row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_xiaozhi_parent);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The tap closes the sheet first. The session id is checked only after that.
        await(() -> !sheet.isAdded());
        assertEquals(tomato.id, chat[0].currentSessionId);
    }
}
