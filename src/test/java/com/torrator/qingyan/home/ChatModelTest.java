/*
 * Checks that the main assistant's chat menu, opened from assistantLayout, sets both the model and
 * the reasoning effort. The model list is loaded first through
 * ModelConfigManager.refreshAvailableModels. Picking GLM Plus sends updateConfig with
 * selected_model glm-plus to the page. Picking 深度思考 (deep thinking) under 思考强度 (thinking effort)
 * stores high in AppConfig and in the manager's current selection.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.torrator.qingyan.home.quaderio.ChatGLMQuadeRioFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.state.ModelConfigManager;
import app.util3.AppConfig;

/** Chat page job: the main assistant's chat menu picks the model and its reasoning effort; the page gets the choice. */
@RunWith(RobolectricTestRunner.class)
public class ChatModelTest {

    /**
     * Waits until the latest popup is showing and holds a row with the text, then returns that
     * row's clickable view through ChatMenuTest.find.
     */
    private static View menuRow(String text) throws Exception {
        ChatTestSupport.await(() -> latest() != null && latest().isShowing() && ChatMenuTest.find(latest().getContentView(), text) != null);
        return ChatMenuTest.find(latest().getContentView(), text);
    }

    /**
     * The popup most recently shown in the app, as Robolectric records it.
     */
    private static PopupWindow latest() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void modelAndEffortAreChosen() throws Exception {
        ChatTestSupport.signIn("13900000810");
        // A one-slot flag the load callback sets, so the test can wait for the model list.
        boolean[] loaded = new boolean[1];
        ModelConfigManager.refreshAvailableModels(() -> loaded[0] = true); // as the app's home does at start
        ChatTestSupport.await(() -> loaded[0]);
        ChatGLMQuadeRioFragment chat = (ChatGLMQuadeRioFragment) ChatTestSupport.openChat("from_tool_center_to_bot",
                "{\"assistant_id\":\"65940acff94777010aa6b796\",\"key\":\"assistant_65940acff94777010aa6b796\"}");
        // The fixed assistant id and key make this page the main assistant, the one whose layout
        // opens the model menu.
        assertTrue(chat.isAssistantAgent());

        chat.assistantLayout.performClick();
        menuRow("GLM Plus").performClick();
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("updateConfig"));
        assertTrue(ChatTestSupport.lastJs(chat), ChatTestSupport.lastJs(chat).contains("\"selected_model\":\"glm-plus\""));

        chat.assistantLayout.performClick();
        menuRow("思考强度").performClick();
        menuRow("深度思考").performClick();
        ChatTestSupport.await(() -> "high".equals(AppConfig.getInstance().getSelectedEffort()));
        assertEquals("深度思考", ModelConfigManager.INSTANCE.getCurrentSelection().getEffortDisplayName());
    }
}
