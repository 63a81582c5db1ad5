/*
 * Tests the agent TTS player against StandInServer. A ShadowAudioTrack listener records the byte
 * count of each write to the audio track, and a state listener records the player's TTS states.
 * The first test checks that state 1 comes first and that enough PCM arrives. It also checks that
 * the server saw a request to the TTS stream path and that stop leaves state 4 last. The second
 * test runs the same two-stream check on two players.
 */
package tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.agent.reference.ReferenceProvider;
import app.util3.AppConfig;
import app.util3.AppContext;
import player.AudioPlayer;
import server.StandInServer;

/** Read-aloud: the agent's TTS player (ReferenceProvider -> CustomTTSManager) streams speech over the WebSocket into the PCM player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReadAloudTest {

    /**
     * Polls for up to 10 s, draining the main looper every 10 ms; on timeout it returns quietly,
     * so the assertions that follow report the failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void speechFromServerReachesThePlayer() throws Exception {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        StandInServer server = StandInServer.shared();
        AppConfig.getInstance().setH5Url(server.baseUrl());
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));

        AudioPlayer player = ReferenceProvider.INSTANCE.create(null, "agent-tts");
        List<Integer> states = new CopyOnWriteArrayList<>();
        player.registerTTSStateListener(d -> states.add(d.getState()));
        TTSData text = new TTSData("msg-tts-1", "今天天气很好");
        text.setVoiceCallTtsData(new VoiceCallTtsData("finish", "今天天气很好", "msg-tts-1", 3, "h-1", "agent-tts"));
        player.play(text, false);

        // 6 characters at 60 ms, 24000 Hz, 16 bit: 17280 bytes of speech after the player's 100 ms lead-in
        int lead = 24000 / 10 * 2;
        // lead = 24000 / 10 * 2 = 4800 bytes (2400 samples of 2 bytes), so the wait ends once at
        // least 4800 + 17280 = 22080 bytes were written.
        await(() -> written.stream().mapToInt(Integer::intValue).sum() >= lead + 17280);
        assertEquals(Integer.valueOf(1), states.get(0));
        assertTrue(written.stream().mapToInt(Integer::intValue).sum() >= lead + 17280);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("digital-human-api/v1/tts/stream")));
        player.stop();
        // After stop the last state reported is 4, the same value the second test treats as a
        // stream having ended.
        assertEquals(Integer.valueOf(4), states.get(states.size() - 1));
    }

    private static TTSData stream(String id, String text) {
        TTSData data = new TTSData(id, text);
        data.setVoiceCallTtsData(new VoiceCallTtsData("", text, id, 2, "h-2", "agent-tts"));
        return data;
    }

    @Test
    public void aStreamWithAShorterIdEndsTheOneBefore() throws Exception {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        AppConfig.getInstance().setH5Url(StandInServer.shared().baseUrl());
        // The second player is connected with an empty string before use; the loop then puts it
        // through the same checks as the ReferenceProvider player.
        CustomLLJTTSManager llj = new CustomLLJTTSManager();
        llj.connect("");
        for (AudioPlayer player : new AudioPlayer[]{ReferenceProvider.INSTANCE.create(null, "agent-tts"), llj}) {
            List<String> ended = new CopyOnWriteArrayList<>();
            player.registerTTSStateListener(d -> { if (d.getState() == 4) ended.add(d.getId()); });
            // "1" is shorter than "12". The looper is not drained between play and the assertion,
            // so only a state-4 report made during the second play can put "12" in the list.
            player.play(stream("12", "第一条消息"), false);
            player.play(stream("1", "第二条消息"), false);
            assertEquals(List.of("12"), ended);
            // Each player is stopped before the next one is tried, so its stream does not carry
            // into the next pass.
            player.stop();
        }
    }
}
