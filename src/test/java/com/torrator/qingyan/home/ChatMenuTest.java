/*
 * Tests jobs reached from an agent's chat menus and panels against StandInServer, checking both
 * the requests it recorded and the state ChatApi keeps. Pinning flips the menu label and the
 * server's pin. The share panel copies a short link, and an empty card answer must still close the
 * loading dialog. Rating opens EvaluateActivity and posts feedback, and the tools sheet pins and
 * unpins a tool. The back key first closes voice input or share mode before it finishes the
 * activity. The static find helper, also used by other tests, looks up a clickable view by its
 * text.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrator.qingyan.R;
import com.torrator.qingyan.home.quaderio.ChatGLMQuadeRioFragment;
import com.torrator.qingyan.homepager.ToolsCenterActivity;
import com.torrator.qingyan.homepager.ToolsDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.LoadingDialogManager;
import app.voice.VoiceEvent;
import server.ChatApi;
import server.StandInServer;

/** Chat page jobs from an agent's "more" menu: pin it, copy its share link, rate it. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    /**
     * Clicks the more button and returns the popup's content view once the popup shows. The cast
     * expects openChat to have built a ChatGLMQuadeRioFragment.
     */
    private static View openMenu(HomeFragment chat) throws Exception {
        chat.getView().findViewById(R.id.layout_more).performClick();
        ChatGLMQuadeRioFragment page = (ChatGLMQuadeRioFragment) chat;
        ChatTestSupport.await(() -> page.menuPopup != null && page.menuPopup.isShowing());
        return page.menuPopup.getContentView();
    }

    @Test
    public void pinFromMenuIsStoredOnTheServer() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000704");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-704\"}");
        View menu = openMenu(chat);
        TextView pin = menu.findViewById(R.id.tv_intelligent_agent_top);
        // An unpinned agent's label reads 固定到首页 (pin to home); it is awaited before the click.
        ChatTestSupport.await(() -> "固定到首页".contentEquals(pin.getText()));
        pin.performClick();
        ChatGLMQuadeRioFragment page = (ChatGLMQuadeRioFragment) chat;
        ChatTestSupport.await(() -> !page.menuPopup.isShowing()); // the pin's answer has arrived
        assertTrue(server.requests().toString(), server.requests().contains("POST feed-api/welcome/toolkit/top/agent-704"));
        assertTrue(ChatApi.isPinned(server.accounts.userOfPhone("13900000704"), "agent-704"));

        // When the menu is reopened, the label reads 从首页移除 (remove from home), so it follows the
        // stored pin.
        TextView again = openMenu(chat).findViewById(R.id.tv_intelligent_agent_top);
        ChatTestSupport.await(() -> "从首页移除".contentEquals(again.getText()));
        assertEquals("从首页移除", again.getText().toString());
    }

    @Test
    public void shareLinkIsCopied() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000705");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-705\"}");
        ChatTestSupport.native_(chat, "open_video_share_panel",
                "{\"video_id\":\"agent-705\",\"cover_url\":\"\",\"video_url\":\"" + server.baseUrl() + "files/v1.mp4\"}");
        ChatTestSupport.await(() -> chat.getChildFragmentManager().findFragmentByTag("QuadeRioShareDialogFragment") != null);
        AgentManagerDialogFragment panel = (AgentManagerDialogFragment) chat.getChildFragmentManager().findFragmentByTag("QuadeRioShareDialogFragment");
        ChatTestSupport.await(() -> find(panel.getDialog().getWindow().getDecorView(), "复制链接") != null);
        find(panel.getDialog().getWindow().getDecorView(), "复制链接").performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ChatTestSupport.await(() -> clipboard.getPrimaryClip() != null);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("http") && link.contains("video_chat-"));
        assertTrue(server.requests().contains("POST share-api/short/video_chat"));
    }

    @Test
    public void anEmptyCardAnswerClosesTheLoading() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000717");
        // Keeps the server's usual handler for the card request so it can be restored after the
        // empty answer has been tested.
        StandInServer.Handler cards = server.handler("POST", "share-api/short/assistant_card");
        server.post("share-api/short/assistant_card", call -> null); // the card request succeeds with no result
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-717\"}");
        openMenu(chat).findViewById(R.id.tv_agent_share).performClick();
        ChatTestSupport.await(() -> chat.getChildFragmentManager().findFragmentByTag("QuadeRioShareDialogFragment") != null);
        AgentManagerDialogFragment panel = (AgentManagerDialogFragment) chat.getChildFragmentManager().findFragmentByTag("QuadeRioShareDialogFragment");
        ChatTestSupport.await(() -> find(panel.getDialog().getWindow().getDecorView(), "生成名片") != null);
        find(panel.getDialog().getWindow().getDecorView(), "生成名片").performClick();
        // The loading dialog shown for 生成名片 (generate card) has to close even though the answer
        // carries no card.
        ChatTestSupport.await(() -> !LoadingDialogManager.getInstance().isLoading);
        server.post("share-api/short/assistant_card", cards); // answered: the other tests get cards again
        assertTrue(server.requests().contains("POST share-api/short/assistant_card"));
        assertFalse(LoadingDialogManager.getInstance().isLoading);
    }

    @Test
    public void ratingIsSubmitted() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000706");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-706\",\"name\":\"助手706\"}");
        View menu = openMenu(chat);
        menu.findViewById(R.id.tv_intelligent_agent_evaluate).performClick();
        // A one-slot array so the await lambda can keep the started intent it polls for.
        Intent[] next = new Intent[1];
        ChatTestSupport.await(() -> (next[0] = shadowOf(chat.getActivity()).getNextStartedActivity()) != null);
        assertEquals(EvaluateActivity.class.getName(), next[0].getComponent().getClassName());
        EvaluateActivity rate = Robolectric.buildActivity(EvaluateActivity.class, next[0]).setup().get();
        // Waits for the form's feedback-info request before filling in four stars and a comment.
        ChatTestSupport.await(() -> server.requests().contains("GET feed-api/assistant_feedback/info"));
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_evaluate)).setText("很好用");
        rate.findViewById(R.id.tv_submit).performClick();
        ChatTestSupport.await(() -> server.requests().contains("POST feed-api/assistant_feedback/create"));
        assertTrue(server.requests().toString(), server.requests().contains("POST feed-api/assistant_feedback/create"));
    }

    @Test
    public void toolIsPinnedAndUnpinnedInTheToolsSheet() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000709");
        ToolsCenterActivity center = Robolectric.buildActivity(ToolsCenterActivity.class).setup().get(); // "goto_tools_center"
        // The activity shows its tools in a dialog fragment tagged tools_center.
        ToolsDialogFragment sheet = (ToolsDialogFragment) center.getSupportFragmentManager().findFragmentByTag("tools_center");
        ChatTestSupport.await(() -> sheet.toolsAdapter != null);
        sheet.getDialog().findViewById(R.id.ll_tools_manager).performClick(); // 添加到首页: edit mode
        GridView grid = sheet.toolsGrid;
        // The grid is measured and laid out by hand at 1080×1600 so that getChildAt returns item
        // views. Child 0 is the first tool, whose pin the test checks as tool-ppt.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1600);
        grid.getChildAt(0).findViewById(R.id.cv_aitools_parent).performClick();
        ChatTestSupport.await(() -> ChatApi.isPinned(server.accounts.userOfPhone("13900000709"), "tool-ppt"));
        assertTrue(ChatApi.isPinned(server.accounts.userOfPhone("13900000709"), "tool-ppt"));

        // The first tool must show as top before the second click, so that click unpins it instead
        // of pinning it again.
        ChatTestSupport.await(() -> sheet.toolsAdapter.tools.get(0).getAssistant().isTop());
        grid.getChildAt(0).findViewById(R.id.cv_aitools_parent).performClick();
        ChatTestSupport.await(() -> !ChatApi.isPinned(server.accounts.userOfPhone("13900000709"), "tool-ppt"));
        assertTrue(server.requests().contains("DELETE feed-api/welcome/toolkit/top/tool-ppt"));
        assertTrue(!ChatApi.isPinned(server.accounts.userOfPhone("13900000709"), "tool-ppt"));
    }

    /**
     * Searches depth-first, in child order, for the first TextView whose text equals text exactly.
     * From a match it climbs to the nearest clickable ancestor, counting the match itself, because
     * rows often take the click on a parent. If nothing on the way up is clickable, it returns the
     * topmost view reached. It returns null when no TextView matches.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (v.getParent() instanceof View && !v.isClickable()) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backClosesOpenVoiceInputFirst() throws Exception {
        ChatTestSupport.signIn("13900000710");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-710\"}");
        Activity activity = chat.getActivity();
        EventBus.getDefault().post(new VoiceEvent("open_start_voice_input_view", "")); // as the chat's voice entry posts it
        // Runs the main-thread work the event posted, so the voice fragment is shown before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // The voice input lives in the parent fragment's child manager under the tag voice.
        Fragment voice = chat.getParentFragment().getChildFragmentManager().findFragmentByTag("voice");
        assertTrue(voice.isVisible());

        // The first back press only hides voice input and keeps the activity; the second finishes
        // it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voice.isHidden());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesShareMode() throws Exception {
        ChatTestSupport.signIn("13900000711");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-711\"}");
        // Value 1 puts the page in share mode, which shows agentNameText; back leaves share mode
        // and hides that view.
        ChatTestSupport.native_(chat, "current_share_status", "{\"value\":\"1\"}");
        assertTrue(chat.agentNameText.isShown());

        chat.getActivity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, chat.agentNameText.getVisibility());
    }
}
