/*
 * Tests the rename sheet on a bare FragmentActivity. The first test records a conversation,
 * renames it through the sheet's text field and finish button, and checks both the recorded title
 * and the title and id passed to the callback. The second test recreates the activity while the
 * sheet is showing and expects no sheet under its tag afterwards.
 */
package com.torrator.qingyan.history;

import static com.torrator.qingyan.history.HistoryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kotlin.Unit;
import server.Accounts;
import server.MainchatApi;
import server.StandInServer;

/** The rename sheet (HistoryRenameDialog) the history rows open, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRenameDialogTest {

    @Test
    public void renamedOnTheServerAndHandedBack() throws Exception {
        StandInServer server = HistoryTestSupport.server();
        Accounts.User user = HistoryTestSupport.signIn(server, "13200000" + (100 + (int) (Math.random() * 800)));
        // The timestamp is 1 second; only the title and id matter here.
        MainchatApi.Conversation c = MainchatApi.record(user, "65940acff94777010aa6b796", null, "旧标题", "答", 1);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Slot 0 gets the title and slot 1 the id from the callback. The wait below watches slot
        // 0.
        String[] handedBack = new String[2];
        HistoryRenameDialog dialog = new HistoryRenameDialog(c.title, c.id, (title, id) -> {
            handedBack[0] = title;
            handedBack[1] = id;
            // The callback is a Kotlin function, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        }, HistoryRenameDialog.RenameTarget.CONVERSATION);
        dialog.show(host.getSupportFragmentManager(), "historyRename");
        await(() -> dialog.getDialog() != null);

        ((EditText) dialog.getDialog().findViewById(R.id.etTitle)).setText("新标题");
        dialog.getDialog().findViewById(R.id.tvFinish).performClick();
        // The callback runs only after the rename completes, so this waits for the whole round
        // trip.
        await(() -> handedBack[0] != null);

        // The test expects the recorded conversation object to carry the new title after the
        // rename.
        assertEquals("新标题", c.title);
        assertEquals("新标题", handedBack[0]);
        assertEquals(c.id, handedBack[1]);
    }

    @Test
    public void aTurnOfTheScreenClosesTheSheet() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        new HistoryRenameDialog("旧标题", "c1", (title, id) -> Unit.INSTANCE, HistoryRenameDialog.RenameTarget.CONVERSATION)
                .show(host.get().getSupportFragmentManager(), "historyRename");
        // Idles the main looper so the show transaction commits before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();

        // Recreate destroys and rebuilds the activity, as a screen turn does. The sheet must not
        // come back afterwards.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("historyRename"));
    }
}
