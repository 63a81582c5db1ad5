/*
 * Robolectric tests of LLJCallActivity and its view model running against the shared server. Setup
 * logs in a fixed phone, grants RECORD_AUDIO and gives the active network internet. Each test then
 * builds the activity and polls with await until the view model's room id or stream value appears.
 * The tests check that the room id is "llj-" followed by the conversation id, that tvRetry clears
 * and rejoins the room, and that a recognised spoken question sets the activity-keyword flag,
 * shows the lottery card for three seconds and keeps the room id.
 */
package com.torrator.qingyan.llj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.LLJStreamResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.util3.AppConfig;
import kotlinx.coroutines.flow.StateFlow;
import server.StandInServer;

/**
 * The LLJ digital human's call page (LLJCallActivity driving LLJCallViewModel): it opens the user's
 * latest LLJ conversation, its chat stream (SSE llj-api/v1/stream) gives the room the page joins
 * through the RTC wrapper; a spoken question streams its answer into the page. The Agora SDK's
 * native code cannot load here, so the room stops at the SDK and the page shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class LLJCallActivityTest {
    /**
     * Holds the shared server so tests can check which requests reached it.
     */
    private StandInServer server;

    /**
     * Polls for up to 10 s of real time in 10 ms looper and sleep steps, returning without failing
     * on timeout; callers assert afterwards.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        Map<String, Object> tokens = server.accounts.loginVerified("13900001515");
        AppConfig.getInstance().setAccessToken(app, (String) tokens.get("access_token"));
        AppConfig.getInstance().setLoggedIn(true);
        // The page gets the microphone permission its voice input uses.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Same as ChatTestSupport.goOnline: the active network gains only NET_CAPABILITY_INTERNET.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }

    @SuppressWarnings("unchecked")
    private static StateFlow<LLJStreamResponse> stream(LLJCallActivity page) {
        // getStream's result is cast unchecked to a StateFlow, so getValue can be read directly
        // without collecting in a coroutine.
        return (StateFlow<LLJStreamResponse>) page.viewModel.getStream();
    }

    @Test
    public void callJoinsTheRoomItsStreamGives() throws Exception {
        LLJCallActivity page = Robolectric.buildActivity(LLJCallActivity.class).setup().get();
        // The room id stays empty until the stream gives the page a room.
        await(() -> !page.getRoomId().isEmpty());

        String conversation = page.viewModel.getConversationId();
        assertTrue(conversation.startsWith("llj-conv-"));
        // For a conversation "llj-conv-1" the room is "llj-llj-conv-1".
        assertEquals("llj-" + conversation, page.getRoomId());
        assertTrue(server.requests().contains("POST llj-api/v1/stream"));
        // the SDK cannot start here: the room reports the call ended and the page offers a retry
        await(() -> page.binding.tvRetry.getVisibility() == View.VISIBLE);
        assertEquals(page.getString(R.string.llj_call_common_error_tips), page.binding.tvError.getText().toString());
    }

    @Test
    public void retryAfterAFailedJoinJoinsTheRoomAgain() throws Exception {
        LLJCallActivity page = Robolectric.buildActivity(LLJCallActivity.class).setup().get();
        await(() -> !page.getRoomId().isEmpty());
        await(() -> page.binding.tvRetry.getVisibility() == View.VISIBLE); // the join failed at the SDK

        page.binding.tvRetry.performClick(); // leaves the room and asks the stream for it again
        // Checked right after the click, before any idling, so clearing the room id has to happen
        // synchronously in the click.
        assertEquals("", page.getRoomId());
        await(() -> !page.getRoomId().isEmpty());
        assertEquals("llj-" + page.viewModel.getConversationId(), page.getRoomId());
    }

    @Test
    public void spokenQuestionStreamsItsAnswerIntoThePage() throws Exception {
        LLJCallActivity page = Robolectric.buildActivity(LLJCallActivity.class).setup().get();
        await(() -> stream(page).getValue() != null);
        // The stream's first answer has not hit the activity keyword.
        assertEquals(Boolean.FALSE, stream(page).getValue().getHit_activity_keyword());

        View talk = page.binding.viewVoiceInput;
        // A press at (10, 10) on the voice input view; 600 ms of looper time then passes while it
        // is held, before a result is fed in.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The view model's private recognizerListener is read by reflection, so renaming that
        // field makes getDeclaredField throw NoSuchFieldException.
        Field f = LLJCallViewModel.class.getDeclaredField("recognizerListener");
        f.setAccessible(true);
        RecognizerListener recogniser = (RecognizerListener) f.get(page.viewModel);
        // The recognizer gets a final result (the second argument is true) carrying the question
        // text.
        recogniser.onResult(new RecognizerResult(
                "{\"sn\":1,\"ls\":true,\"pgs\":\"apd\",\"ws\":[{\"cw\":[{\"w\":\"最近有什么活动\"}]}]}"), true);
        // Releasing the press sends the recognised question.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        await(() -> Boolean.TRUE.equals(stream(page).getValue().getHit_activity_keyword()));
        // the activity keyword's card shows for 3 s
        assertEquals(View.VISIBLE, page.binding.ivLotteryAnim.getVisibility());
        // After 3 s of looper time the card is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, page.binding.ivLotteryAnim.getVisibility());
        // The answer's digital-human info names the same room the call joins.
        assertEquals("llj-" + page.viewModel.getConversationId(),
                stream(page).getValue().getDigital_human_info().getRoom_id());
    }
}
