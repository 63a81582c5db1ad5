/*
 * Drives the LLJ digital human's chat page from its more-menu. Each menu item starts another
 * activity; the test builds that activity from the started intent, completes it, and hands its
 * result back with receiveResult. Saving a nickname loads the current profile, posts the new one
 * and returns RESULT_OK, after which the chat calls changeNickname in the page. Confirming a
 * restart returns RESULT_OK, and the chat then calls restartConversation. The LLJ function config,
 * with modify_info_enable on, is stored in AppConfig before the page opens.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torrator.qingyan.R;
import com.torrator.qingyan.homepager.LLJConfirmRebootActivity;
import com.torrator.qingyan.homepager.LLJModifyInfoActivity;
import com.torrator.qingyan.llj.LLJChatGLMQuadeRioFragment;
import com.torrator.qingyan.llj.LLJChatPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util3.AppConfig;
import server.StandInServer;

/** Chat page jobs of the LLJ digital human's menu: edit its nickname (stored on the server), restart the conversation. */
@RunWith(RobolectricTestRunner.class)
public class ChatLLJTest {

    /**
     * Opens the more-menu popup, clicks the item with the given id, and returns the intent that
     * click started, or null if none was started.
     */
    private static Intent menuItem(LLJChatGLMQuadeRioFragment chat, int id) throws Exception {
        chat.getView().findViewById(R.id.layout_more).performClick();
        ChatTestSupport.await(() -> chat.menuPopup != null && chat.menuPopup.isShowing());
        chat.menuPopup.getContentView().findViewById(id).performClick();
        return shadowOf(chat.getActivity()).getNextStartedActivity();
    }

    @Test
    public void nicknameIsSavedAndConversationRestarted() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000805");
        ChatTestSupport.goOnline();
        // the LLJ settings of the client config the app stored at start
        AppConfig.getInstance().setLljFunConfig("{\"modify_info_enable\":true,\"llj_bg\":\"" + server.baseUrl() + "llj-api/v1/reference/bgm/1\"}");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LLJChatPagerActivity.class).putExtra("bot_key", "from_tool_center_to_bot");
        LLJChatPagerActivity page = Robolectric.buildActivity(LLJChatPagerActivity.class, open).setup().get();
        // The activity creates its chat fragment asynchronously, so it is used only once it is the
        // LLJ type and has a view.
        ChatTestSupport.await(() -> page.fragment.homeFragment instanceof LLJChatGLMQuadeRioFragment
                && page.fragment.homeFragment.getView() != null);
        LLJChatGLMQuadeRioFragment chat = (LLJChatGLMQuadeRioFragment) page.fragment.homeFragment;

        Intent edit = menuItem(chat, R.id.tv_modify_llj_info);
        assertEquals(LLJModifyInfoActivity.class.getName(), edit.getComponent().getClassName());
        ActivityController<LLJModifyInfoActivity> form = Robolectric.buildActivity(LLJModifyInfoActivity.class, edit).setup();
        // Waits for the form's request for the current profile before the new nickname is typed.
        ChatTestSupport.await(() -> server.requests().contains("GET llj-api/v1/profile_settings/info"));
        ((EditText) form.get().findViewById(R.id.nicknameInput)).setText("小林");
        form.get().findViewById(R.id.saveButton).performClick();
        ChatTestSupport.await(() -> form.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());
        assertTrue(server.requests().contains("POST llj-api/v1/profile_settings"));
        // The form's result is passed to the chat activity by hand, which makes the chat send
        // changeNickname to the page.
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, null);
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("changeNickname"));

        Intent restart = menuItem(chat, R.id.tv_reboot_llj);
        assertEquals(LLJConfirmRebootActivity.class.getName(), restart.getComponent().getClassName());
        LLJConfirmRebootActivity confirm = Robolectric.buildActivity(LLJConfirmRebootActivity.class, restart).setup().get();
        confirm.findViewById(R.id.restartButton).performClick();
        // Confirming sets the result at once, so no wait is needed before this assertion.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        shadowOf(page).receiveResult(restart, Activity.RESULT_OK, null);
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("restartConversation"));
        assertTrue(ChatTestSupport.lastJs(chat).contains("restartConversation"));
    }
}
