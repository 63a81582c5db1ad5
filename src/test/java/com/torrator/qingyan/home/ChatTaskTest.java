/*
 * Tests the periodic-task dialog that the chat page opens from its "crontab" entry. One test
 * creates a task, then reopens the dialog to find it filled in and deletes it through a confirm
 * dialog. The other checks that the send-to-email field refuses a link and accepts an address.
 * Dialogs are reached through ShadowDialog's latest dialog. Each step waits on either the server's
 * request log or the fragment's subscribeItems list.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.agent.periodictask.EditPeriodicTaskDialog;
import server.StandInServer;

/** Chat page job: a periodic task of an agent, created from the chat page's "crontab" entry, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ChatTaskTest {

    /**
     * Parses the crontab bottom item (link_type 1) from JSON and forwards it to the chat page. It
     * then polls until the latest dialog is a showing EditPeriodicTaskDialog and returns that
     * dialog.
     */
    private static Dialog openTaskDialog(HomeFragment chat) throws Exception {
        // What the bottom tip row hands on when its "crontab" item is tapped.
        HomeBottomData.BottomData crontab = new Gson().fromJson("{\"module\":\"crontab\",\"link_type\":1}", HomeBottomData.BottomData.class);
        HomeFragment.forwardBottomData(chat, crontab);
        ChatTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof EditPeriodicTaskDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void taskIsCreatedThenDeleted() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000802");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-802\"}");
        Dialog dialog = openTaskDialog(chat);
        ((EditText) dialog.findViewById(R.id.etInput)).setText("每天早上整理人工智能新闻");
        // Confirm sends the create request and closes the dialog.
        dialog.findViewById(R.id.tv_confirm).performClick();
        ChatTestSupport.await(() -> !dialog.isShowing());
        assertTrue(server.requests().contains("POST action-api/assistant/customize_subscribe/create"));
        // Waits until the page marks itself subscribed and its reloaded list holds the single new
        // task.
        ChatTestSupport.await(() -> chat.subscribed && chat.subscribeItems != null && chat.subscribeItems.size() == 1);
        assertEquals(1, chat.subscribeItems.size());

        // With a task present, the dialog opens filled with its saved text.
        Dialog existing = openTaskDialog(chat);
        assertEquals("每天早上整理人工智能新闻", ((EditText) existing.findViewById(R.id.etInput)).getText().toString());
        existing.findViewById(R.id.tv_confirm).performClick(); // edit
        // Delete opens a second dialog, detected once it replaces the task dialog as the latest
        // one. Its "删除" button is then found by text in the decor view.
        existing.findViewById(R.id.tvDelete).performClick();
        ChatTestSupport.await(() -> ShadowDialog.getLatestDialog() != existing);
        ChatMenuTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        ChatTestSupport.await(() -> server.requests().contains("POST action-api/assistant/customize_subscribe/delete"));
        // After the delete request, the reloaded list must be empty.
        ChatTestSupport.await(() -> chat.subscribeItems != null && chat.subscribeItems.isEmpty());
        assertTrue(chat.subscribeItems.isEmpty());
    }

    /**
     * A link in the email field must show the format hint and keep the dialog open. A real address
     * must let the task be created.
     */
    @Test
    public void sendToEmailTakesAnAddressAndRefusesALink() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000803");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-803\"}");
        Dialog dialog = openTaskDialog(chat);
        ((EditText) dialog.findViewById(R.id.etInput)).setText("每天早上整理人工智能新闻");
        View emailSwitch = dialog.findViewById(R.id.ivSendEmailSwitch);
        assertTrue(emailSwitch.isShown());
        // Turning the switch on reveals the email field read below.
        emailSwitch.performClick();
        EditText email = dialog.findViewById(R.id.etEmail);
        email.setText("www.example.com");
        dialog.findViewById(R.id.tv_confirm).performClick();
        // The hint text is the format error, and the dialog stays open with nothing created yet.
        assertEquals("邮箱格式不正确", ((TextView) dialog.findViewById(R.id.tvEmailHint)).getText().toString());
        assertTrue(dialog.isShowing());

        email.setText("abc@qq.com");
        Thread.sleep(1100); // the button takes one tap a second
        dialog.findViewById(R.id.tv_confirm).performClick();
        // With a valid address, the dialog closes and the create request is logged.
        ChatTestSupport.await(() -> !dialog.isShowing());
        assertTrue(server.requests().contains("POST action-api/assistant/customize_subscribe/create"));
    }
}
