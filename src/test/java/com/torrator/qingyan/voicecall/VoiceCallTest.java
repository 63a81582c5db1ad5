package com.torrator.qingyan.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.iflytek.cloud.RecognizerResult;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util3.AppContext;
import tts.VoiceTtsManager;

/** The hands-free voice call dialog: listen (iFlytek stand-in), hand the utterance on, speak the reply (Volcengine stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceCallTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the call dialog on a fresh activity; what the user says goes to said. */
    private static VoiceCallFragment openCall(List<String> said) {
        AppContext.getInstance().init(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        VoiceCallFragment call = VoiceCallFragment.showVoiceCallDialog(host);
        call.setOnVoiceCallListener(new VoiceCallFragment.VoiceCallListener() {
            @Override
            public void onUserSpeech(String content) {
                said.add(content);
            }

            @Override
            public void onCallClosed(VoiceCallTtsData ttsData) {
            }

            @Override
            public void onCallStopped() {
            }
        });
        return call;
    }

    @Test
    public void utteranceGoesToReplyAndReplyToTts() {
        List<String> said = new ArrayList<>();
        VoiceCallFragment call = openCall(said);
        idle(1100);
        assertEquals("voice_call_asr_start_speech", call.callStatus);

        String json = "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"明天天气\"}]}]}";
        call.asrManager.recognizerListener.onResult(new RecognizerResult(json), true);
        assertEquals(List.of("明天天气"), said);
        assertEquals("voice_call_tts_thinking", call.callStatus);
        assertTrue(VoiceTtsManager.getInstance().resumePending);

        // the host's chat answers: its reply text comes as TTS data and goes to the speech engine,
        // whose stand-in cannot reach its speech service
        call.onTtsDataChanged(new VoiceCallTtsData("finish", "明天晴。", "log-1", 2, "h-1", "a-1"));
        assertTrue(!VoiceTtsManager.getInstance().resumePending);
        idle(100);
        assertEquals("voice_call_tts_fail", call.callStatus);
        assertEquals(call.getString(R.string.voice_call_fail), call.secondStatusText.getText().toString());
    }

    @Test
    public void breakWhileThinkingKeepsTheNextReplyAwaited() {
        VoiceCallFragment call = openCall(new ArrayList<>());
        idle(1100);
        String json = "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"明天天气\"}]}]}";
        call.asrManager.recognizerListener.onResult(new RecognizerResult(json), true);
        assertEquals("voice_call_tts_thinking", call.callStatus);

        // the user breaks off the reply before it comes and asks again; the new reply is still awaited
        // once the first one's 30 s wait has passed
        call.secondStatusLayout.performClick();
        idle(25000);
        call.asrManager.recognizerListener.onResult(new RecognizerResult(json.replace("明天天气", "后天呢")), true);
        idle(6000);
        assertEquals("voice_call_tts_thinking", call.callStatus);
    }

    @Test
    public void emptyUtteranceListensAgain() {
        VoiceCallFragment call = openCall(new ArrayList<>());
        idle(1100);
        // no speech within vad_bos: the stand-in ends the session empty, and the call listens again
        idle(5100);
        assertEquals("voice_call_asr_start_speech", call.callStatus);
        assertTrue(call.asrResultEmpty);
        assertTrue(call.asrManager.isListening());
    }
}
