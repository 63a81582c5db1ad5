/*
 * Robolectric tests of the claw agent's chat page, which is opened with a claw that
 * ChatApi.addClaw has just created for the signed-in account. With no membership set, the page
 * shows the VIP layout instead of the agent container, and the renew button starts
 * ActivateMemberActivity. A VIP with two claws gets a chooser dialog to keep one of them; the one
 * not kept then reports expired and can be deleted from its dialog. A live svip claw's agent view
 * opens the menu popup. Membership is set on the AppConfig singleton before the page is opened.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torrator.qingyan.R;
import com.torrator.qingyan.home.quaderio.ClawAgentFragment;
import com.torrator.qingyan.pay.ActivateMemberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import server.ChatApi;
import server.StandInServer;

/** Jobs of the claw agents' chat page: upgrade offered without membership; a VIP keeps one claw, an expired one is deleted. */
@RunWith(RobolectricTestRunner.class)
public class ChatClawTest {

    /**
     * Opens the chat with the bot details a history record passes: the claw agent's fixed
     * assistant id, plus the claw's id as conversation_id. The cast expects openChat to build a
     * ClawAgentFragment for that assistant id.
     */
    private static ClawAgentFragment openClaw(String claw) throws Exception {
        return (ClawAgentFragment) ChatTestSupport.openChat("history_record_to_bot_details",
                "{\"assistant_id\":\"" + AgentTypeChecker.CLAW_AGENT_ID + "\",\"conversation_id\":\"" + claw + "\"}");
    }

    @Test
    public void withoutMembershipTheUpgradeIsOffered() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000803");
        ClawAgentFragment page = openClaw(ChatApi.addClaw(server.accounts.userOfPhone("13900000803"), "伙伴A"));
        // Without membership the VIP layout shows and the agent container stays hidden, so the
        // upgrade is offered instead of the chat.
        ChatTestSupport.await(() -> page.clawVipLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.agentContainer.getVisibility());
        page.renewButton.performClick();
        Intent next = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(ActivateMemberActivity.class.getName(), next.getComponent().getClassName());
        // The from extra tells the membership page which entry opened it.
        assertEquals("vip_claws_final_pay", next.getStringExtra("from"));
    }

    @Test
    public void vipKeepsOneClawAndDeletesTheExpiredOther() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000804");
        // What user-api reports for a VIP account (the stand-in sells none).
        AppConfig.getInstance().setMemberStatus(2);
        AppConfig.getInstance().setMemberLevel("vip");
        // Two claws on the same account give the VIP's chooser two entries; kept is the claw the
        // page is opened on.
        String kept = ChatApi.addClaw(server.accounts.userOfPhone("13900000804"), "伙伴A");
        String other = ChatApi.addClaw(server.accounts.userOfPhone("13900000804"), "伙伴B");

        ClawAgentFragment page = openClaw(kept);
        // The chooser is a child fragment tagged "claw". Its list must hold both claws before keep
        // is pressed.
        ChatTestSupport.await(() -> page.getChildFragmentManager().findFragmentByTag("claw") != null);
        ClawAgentDialogFragment choose = (ClawAgentDialogFragment) page.getChildFragmentManager().findFragmentByTag("claw");
        ChatTestSupport.await(() -> choose.adapter.getItemCount() == 2);
        choose.keepButton.performClick();
        // Keeping shows the agent container and sends the keep request to the server.
        ChatTestSupport.await(() -> page.agentContainer.getVisibility() == View.VISIBLE);
        assertTrue(server.requests().contains("PUT mainchat-api/claw_agent/keep"));

        // The second claw was not kept, so it is now expired. Its agent view opens a dialog whose
        // "删除" (delete) row deletes the claw and finishes the page.
        ClawAgentFragment expired = openClaw(other);
        // Both the claw data and the agent view must be ready before the expired flag is read and
        // the view is clicked.
        ChatTestSupport.await(() -> expired.clawData != null && expired.agentView.getVisibility() == View.VISIBLE);
        assertTrue(expired.clawData.is_expired);
        expired.agentView.performClick();
        ChatMenuTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        ChatTestSupport.await(() -> expired.getActivity().isFinishing());
        assertTrue(server.requests().contains("DELETE mainchat-api/claw_agent"));
    }

    @Test
    public void aLiveClawsMoreButtonOpensItsMenu() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000805");
        AppConfig.getInstance().setMemberStatus(2);
        AppConfig.getInstance().setMemberLevel("svip");
        ClawAgentFragment page = openClaw(ChatApi.addClaw(server.accounts.userOfPhone("13900000805"), "伙伴A"));
        // An svip member's only claw is not expired, so its agent view opens the menu popup rather
        // than a delete dialog.
        ChatTestSupport.await(() -> page.clawData != null);
        assertFalse(page.clawData.is_expired);
        assertEquals(View.VISIBLE, page.agentView.getVisibility());
        page.agentView.performClick();
        assertTrue(page.menuPopup.isShowing());
    }
}
