/*
 * Exercises the general agent chat page under Robolectric. It covers sending typed text, the back
 * button, and the conversation web view across pause and resume. It also covers the network error
 * overlay and the input bar switching between the mic, the send button and press-to-talk. Each
 * test signs in and opens the chat through ChatTestSupport with a bot key and a JSON payload. It
 * then works the fragment's views directly, idling the main looper where the page animates or
 * posts work.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torrator.qingyan.R;
import com.torrator.qingyan.voice.VoiceFragment;
import com.torrator.qingyan.web.WebTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.util3.AppConfig;
import server.StandInServer;

/** Chat page jobs: open an agent's chat by its bot key and chat. */
@RunWith(RobolectricTestRunner.class)

public class ChatPagerTest {

    /**
     * Opening the chat must fetch the assistant info. Sending typed text must reach the web page
     * as a calljs('searchImg') call whose JSON carries the text.
     */
    @Test
    public void typedQuestionGoesToTheChatPage() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000701");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot",
                "{\"assistant_id\":\"agent-701\",\"navigate_from\":\"native\"}");
        // The request log is the failure message, so a miss shows what was actually sent.
        assertTrue(server.requests().toString(), server.requests().contains("GET backend-api/assistant/info"));

        ((EditText) chat.getView().findViewById(R.id.et_search)).setText("今天天气怎么样");
        View send = chat.getView().findViewById(R.id.tv_send_btn);
        assertTrue(send.isShown());
        send.performClick();
        // The poll treats any exception from lastJs as "not yet" and keeps waiting until a script
        // containing searchImg shows up.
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
        // The first layout sets the full height. Shrinking it to 1000 is read as the keyboard
        // opening, and returning to 2000 as it closing, which shows in AppConfig's keyboardShown
        // flag.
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
        // Kept in a local so the await and the assert read the same activity the back tap
        // finishes.
        Activity page = chat.getActivity();
        chat.getView().findViewById(R.id.ll_back_btn).performClick();
        ChatTestSupport.await(page::isFinishing);
        assertTrue(page.isFinishing());
    }

    @Test
    public void conversationShowsAfterOpenAndAfterPauseAndResume() throws Exception {
        ChatTestSupport.signIn("13900004301");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-4301\"}");
        View conversation = chat.getView().findViewById(R.id.wv_main_amwebview);
        assertTrue(conversation.isShown());
        // Pause and resume go through instrumentation, and the looper is idled so work posted by
        // the lifecycle runs before visibility is checked.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat.getActivity());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat.getActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(conversation.isShown());
    }

    @Test
    public void networkErrorShowsOnlyAfterAFailedLoad() throws Exception {
        ChatTestSupport.signIn("13900004701");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-4701\"}");
        View error = chat.getView().findViewById(R.id.v_amwebview_network_error);
        assertFalse(error.isShown());

        WebView webView = chat.webView.getWebView();
        // failLoad reports a load error for this URL, which must bring up the error view.
        WebTestSupport.failLoad(webView, "http://127.0.0.1:9/chat");
        assertTrue(error.isShown());

        // the next load goes through
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://127.0.0.1:9/chat");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(error.isShown());
    }

    /**
     * Text in the box swaps the mic for the send button. Clearing it swaps them back once the fade
     * has run.
     */
    @Test
    public void typingShowsTheSendButtonInPlaceOfTheMic() throws Exception {
        ChatTestSupport.signIn("13900003101");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-3101\"}");
        EditText box = chat.getView().findViewById(R.id.et_search);
        View send = chat.getView().findViewById(R.id.tv_send_btn);
        View mic = chat.getView().findViewById(R.id.iv_voice);
        // The send button appears at once on typing. Only the way back is animated, hence the idle
        // below.
        box.setText("你好");
        assertTrue(send.isShown());
        assertFalse(mic.isShown());
        box.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the send button fades out
        assertFalse(send.isShown());
        assertTrue(mic.isShown());
    }

    @Test
    public void micShowsPressToTalkAndKeyboardReturnsToText() throws Exception {
        ChatTestSupport.signIn("13900003102");
        // The mic path runs with recording permission granted and the network marked online.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatTestSupport.goOnline();
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-3102\"}");
        View mic = chat.getView().findViewById(R.id.iv_voice);
        View keyboard = chat.getView().findViewById(R.id.iv_text);
        View talk = chat.getView().findViewById(R.id.layout_voice_text);
        assertTrue(mic.isShown());
        // The mic tap switches the bar to press-to-talk and shows the keyboard icon for returning
        // to text.
        mic.performClick();
        assertTrue(talk.isShown());
        assertTrue(keyboard.isShown());

        // A press held for 500 ms opens the voice input. It lands in the parent fragment's child
        // manager under the tag "voice".
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ChatTestSupport.await(() -> chat.getParentFragment().getChildFragmentManager().findFragmentByTag("voice") != null);
        assertTrue(chat.getParentFragment().getChildFragmentManager().findFragmentByTag("voice") instanceof VoiceFragment);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // back closes the voice input first; the bar stays in press-to-talk
        chat.getActivity().onBackPressed();
        // After idling, the activity must still be running: back closed only the voice input.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.getActivity().isFinishing());
        assertTrue(talk.isShown());
        assertTrue(keyboard.isShown());
        assertFalse(mic.isShown());

        // The keyboard icon returns the bar to text mode with the mic visible.
        keyboard.performClick();
        assertFalse(talk.isShown());
        assertTrue(mic.isShown());
        // in text mode, closing the voice input with nothing typed shows the mic again
        chat.setVoiceMode(true);
        assertFalse(mic.isShown());
        chat.setVoiceMode(false);
        assertTrue(mic.isShown());
    }
}
