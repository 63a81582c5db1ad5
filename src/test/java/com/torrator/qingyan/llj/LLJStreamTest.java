/*
 * Drives LLJCallViewModel under Robolectric against the shared StandInServer. A verified login's
 * access token is put into AppConfig before the view model is made. The test then polls the view
 * model's StateFlow, first as it loads the latest conversation and then as it answers a sent
 * question.
 */
package com.torrator.qingyan.llj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torrator.qingyan.bean.agent.LLJStreamResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import app.util3.AppContext;
import kotlinx.coroutines.flow.StateFlow;
import server.StandInServer;

/** The LLJ digital-human call's chat stream (LLJCallViewModel -> SSE llj-api/v1/stream). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LLJStreamTest {

    /**
     * Polls the condition for at most ten seconds. Each round advances the main looper's clock by
     * 10 ms and sleeps 10 ms, so posted main-thread work and background threads can both progress.
     * On timeout it returns silently, and the caller's next assertion fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void questionStreamsItsAnswerIntoTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        // loginVerified returns a token map, and only its access_token is stored here.
        Map<String, Object> tokens = server.accounts.loginVerified("13900001414");
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);

        LLJCallViewModel viewModel = new LLJCallViewModel();
        @SuppressWarnings("unchecked")
        StateFlow<LLJStreamResponse> stream = (StateFlow<LLJStreamResponse>) viewModel.getStream();
        // the call opens on the user's latest LLJ conversation, then its stream
        viewModel.fetchLatestConversation();
        await(() -> stream.getValue() != null);
        String conversation = viewModel.getConversationId();
        assertTrue(conversation.startsWith("llj-conv-"));
        // The room id is the conversation id with one more prefix, so llj-conv-… becomes
        // llj-llj-conv-….
        assertEquals("llj-" + conversation, stream.getValue().getDigital_human_info().getRoom_id());
        assertEquals(Boolean.FALSE, stream.getValue().getHit_activity_keyword());

        viewModel.sendStreamRequest("最近有什么活动", false, false);
        // The flow already holds a value from the first load, so this wait keys on the keyword
        // flag turning true; a non-null wait would return at once.
        await(() -> Boolean.TRUE.equals(stream.getValue().getHit_activity_keyword()));
        assertEquals("llj-" + conversation, stream.getValue().getDigital_human_info().getRoom_id());
        assertEquals(0, stream.getValue().getDigital_human_info().getCode());
    }
}
