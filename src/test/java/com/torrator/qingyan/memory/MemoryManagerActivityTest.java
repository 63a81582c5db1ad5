/*
 * Exercises the memory manager screen and its search page under Robolectric, with a freshly
 * signed-in user for each test whose stored memories are read back through MemoryApi. Actions go
 * through the real UI: the add button opens InputDialog, a long press on a row shows a popup menu,
 * and destructive steps are confirmed in the latest dialog. Checks wait first on the server's
 * data, then on the adapter, since both update asynchronously.
 */
package com.torrator.qingyan.memory;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static com.torrator.qingyan.history.HistoryTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import adapter.MemoryAdapter;
import server.Accounts;
import server.MemoryApi;
import server.StandInServer;

/** Memory management (setting -> MemoryManagerActivity, SearchActivity, InputDialog) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MemoryManagerActivityTest {
    private StandInServer server;
    private Accounts.User user;
    private ActivityController<MemoryManagerActivity> controller;

    @Before
    public void signIn() throws Exception {
        server = HistoryTestSupport.server();
        // The random suffix gives a phone from 13700000100 to 13700000899, so each test mostly
        // gets its own user and memories from another test do not show up.
        user = HistoryTestSupport.signIn(server, "13700000" + (100 + (int) (Math.random() * 800)));
    }

    /** Closes the opened manager, so no page of an earlier test still takes the bus's events. */
    @After
    public void closeManager() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MemoryManagerActivity open() throws Exception {
        controller = Robolectric.buildActivity(MemoryManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MemoryManagerActivity.class)).setup();
        // settle lets the screen's first load finish before the test reads it.
        settle();
        return controller.get();
    }

    /** Types the text into the shown InputDialog and submits it. */
    private void submitInput(MemoryManagerActivity activity, String text) throws Exception {
        // The dialog is found by its fragment tag. requireView throws if the dialog has no view
        // yet, which is why callers settle before calling this.
        InputDialog dialog = (InputDialog) activity.getSupportFragmentManager().findFragmentByTag("InputDialog");
        ((EditText) dialog.requireView().findViewById(R.id.et_evaluate)).setText(text);
        dialog.requireView().findViewById(R.id.ll_submit).performClick();
    }

    private View row(MemoryManagerActivity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.rvMemory);
        // A list in a test has no child rows until it is measured and laid out. Laying it out at
        // 1080 by 2000 binds the visible rows, so getChildAt returns one.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return list.getChildAt(index);
    }

    /** Long-presses the row and taps the menu entry ("编辑" or "删除"). */
    private void menu(MemoryManagerActivity activity, int index, int entry) {
        row(activity, index).performLongClick();
        // The long press shows a PopupWindow, which is read from the application's shadow. Child 0
        // is edit and child 1 is delete.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(entry).performClick();
    }

    private void confirm() {
        // Clicks OK on the most recently shown dialog, which must be the confirmation.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm_ok).performClick();
    }

    @Test
    public void addEditDeleteClearAndSwitch() throws Exception {
        MemoryManagerActivity activity = open();

        add(activity, "我喜欢猫");
        add(activity, "我住在杭州");
        // Memories are stored in the order they were added.
        assertEquals(List.of("我喜欢猫", "我住在杭州"), MemoryApi.memories(user));
        await(() -> ((RecyclerView) activity.findViewById(R.id.rvMemory)).getAdapter().getItemCount() == 2);

        // Edit on row 0 opens InputDialog for it, and the new text replaces the first memory in
        // place.
        menu(activity, 0, 0);
        settle();
        submitInput(activity, "我喜欢狗");
        await(() -> MemoryApi.memories(user).contains("我喜欢狗"));
        assertEquals(List.of("我喜欢狗", "我住在杭州"), MemoryApi.memories(user));

        await(() -> ((RecyclerView) activity.findViewById(R.id.rvMemory)).getAdapter().getItemCount() == 2);
        // The adapter count is awaited first so that row 1 exists before it is deleted.
        menu(activity, 1, 1);
        confirm();
        await(() -> MemoryApi.memories(user).size() == 1);
        assertEquals(List.of("我喜欢狗"), MemoryApi.memories(user));

        // Clearing asks for confirmation, then empties the user's memories.
        activity.findViewById(R.id.tvMemoryClear).performClick();
        confirm();
        await(() -> MemoryApi.memories(user).isEmpty());
        assertTrue(MemoryApi.memories(user).isEmpty());

        // The save-state toggle turns memory saving off on the server.
        activity.findViewById(R.id.ivMemorySaveState).performClick();
        await(() -> !MemoryApi.isOn(user));
        assertFalse(MemoryApi.isOn(user));
    }

    @Test
    public void clearingAFullListLetsMemoriesBeAddedAgain() throws Exception {
        List<String> texts = new ArrayList<>();
        // 100 memories are stored before the screen opens, so its first load already sees a full
        // list and disables adding.
        for (int i = 0; i < 100; i++) texts.add("记忆" + i);
        MemoryApi.addMemories(user, texts);
        MemoryManagerActivity activity = open();
        View add = activity.findViewById(R.id.tvMemoryAdd);
        await(() -> !add.isEnabled());
        assertFalse(add.isEnabled()); // 100 memories: adding is off

        activity.findViewById(R.id.tvMemoryClear).performClick();
        confirm();
        await(() -> MemoryApi.memories(user).isEmpty());
        // Adding must be enabled again once the list is empty, so the wait is on the data first
        // and then on the button.
        await(add::isEnabled);
        assertTrue(add.isEnabled());
    }

    private void add(MemoryManagerActivity activity, String text) throws Exception {
        activity.findViewById(R.id.tvMemoryAdd).performClick();
        settle();
        submitInput(activity, text);
        await(() -> MemoryApi.memories(user).contains(text));
    }

    @Test
    public void searchFindsAMemoryByAWordInIt() throws Exception {
        MemoryManagerActivity manager = open();
        add(manager, "周末去爬山");
        add(manager, "喜欢喝咖啡");

        manager.findViewById(R.id.ivMemberSearch).performClick();
        // Search opens a separate Activity, which the test builds from the captured intent.
        Intent next = shadowOf(manager).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        settle();
        ((EditText) search.findViewById(R.id.etInput)).setText("咖啡");
        settle();

        RecyclerView list = search.findViewById(R.id.recycler_view);
        // Only one of the two memories contains the searched word, so one row is shown.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aMemoryDeletedOnTheSearchPageIsGoneFromTheManagerWhenItResumes() throws Exception {
        MemoryManagerActivity manager = open();
        add(manager, "周末去爬山");
        add(manager, "喜欢喝咖啡");
        // The manager's adapter is kept so the test can watch it after returning from search.
        MemoryAdapter rows = (MemoryAdapter) ((RecyclerView) manager.findViewById(R.id.rvMemory)).getAdapter();
        await(() -> rows.getItems().size() == 2);

        manager.findViewById(R.id.ivMemberSearch).performClick();
        // The manager is paused as it would be when search opens, so the later resume can be
        // checked.
        controller.pause();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        settle();
        ((EditText) search.findViewById(R.id.etInput)).setText("咖啡");
        settle();
        RecyclerView found = search.findViewById(R.id.recycler_view);
        found.measure(0, 0);
        found.layout(0, 0, 1080, 2000);
        // The search list is laid out like the manager's; delete on its first row removes the
        // matching memory.
        found.getChildAt(0).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
        confirm();
        await(() -> ((MemoryAdapter) found.getAdapter()).getItems().isEmpty());
        assertEquals(List.of("周末去爬山"), MemoryApi.memories(user));

        search.finish();
        // On resume the manager must reload, leaving only the memory still on the server.
        controller.resume();
        await(() -> rows.getItems().size() == 1);
        assertEquals(1, rows.getItems().size());
        assertEquals("周末去爬山", rows.getItems().get(0).getMemory());
    }
}
