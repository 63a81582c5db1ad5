package com.torrator.qingyan.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.torrator.qingyan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util3.AppConfig;
import server.StandInServer;

/** Chat page jobs: open an agent's chat by its bot key and chat. */
@RunWith(RobolectricTestRunner.class)

public class ChatPagerTest {

    @Test
    public void typedQuestionGoesToTheChatPage() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000701");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot",
                "{\"assistant_id\":\"agent-701\",\"navigate_from\":\"native\"}");
        assertTrue(server.requests().toString(), server.requests().contains("GET backend-api/assistant/info"));

        ((EditText) chat.getView().findViewById(R.id.et_search)).setText("今天天气怎么样");
        chat.getView().findViewById(R.id.tv_send_btn).performClick();
        ChatTestSupport.await(() -> {
            try {
                return ChatTestSupport.lastJs(chat).contains("searchImg");
            } catch (Exception e) {
                return false;
            }
        });
        String js = ChatTestSupport.lastJs(chat);
        assertTrue(js, js.contains("ChatglmOpenNativeBridge.calljs('searchImg'"));
        assertTrue(js, js.contains("\"text\":\"今天天气怎么样\""));

        // the keyboard comes up and goes away again
        View keyboard = chat.getView().findViewById(R.id.ll_homeframent);
        keyboard.layout(0, 0, 1080, 2000);
        keyboard.layout(0, 0, 1080, 1000);
        assertTrue(AppConfig.getInstance().keyboardShown);
        keyboard.layout(0, 0, 1080, 2000);
        assertFalse(AppConfig.getInstance().keyboardShown);
    }

    @Test
    public void backButtonClosesTheChatPage() throws Exception {
        ChatTestSupport.signIn("13900000702");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot",
                "{\"assistant_id\":\"agent-702\",\"navigate_from\":\"native\"}");
        Activity page = chat.getActivity();
        chat.getView().findViewById(R.id.ll_back_btn).performClick();
        ChatTestSupport.await(page::isFinishing);
        assertTrue(page.isFinishing());
    }
}
