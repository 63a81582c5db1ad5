/*
 * Opens VoiceFragment on a bare FragmentActivity that has audio permission and an online network.
 * The tests hold the listen button, feed recognition results straight into the view model's
 * listener, and check what is shown and what is posted on EventBus. A Sent subscriber collects the
 * posted ListItemModel events; it is registered before each test and removed after it.
 */
package com.torrator.qingyan.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.iflytek.cloud.RecognizerResult;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.util3.AppContext;

/** Hold-to-talk voice input (VoiceFragment + VoiceInputView + VoiceViewModel over the iFlytek stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceInputTest {
    /**
     * Records each ListItemModel posted on the default EventBus as title:subtitle, so a test can
     * compare everything sent against one list.
     */
    public static class Sent {
        final List<String> texts = new ArrayList<>();

        @Subscribe
        public void onEdited(ListItemModel e) {
            texts.add(e.title + ":" + e.getSubtitle());
        }
    }

    /**
     * Registered in openVoiceInput and unregistered in close, so events from one test do not reach
     * another test's list.
     */
    private final Sent sent = new Sent();
    private VoiceFragment fragment;

    @Before
    public void openVoiceInput() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network gets internet capability so that connectivity checks report the
        // device as online.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        EventBus.getDefault().register(sent);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The AppCompat theme is set before the fragment is added, because the fragment's views
        // inflate against the host's theme.
        host.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        fragment = VoiceFragment.newInstance("");
        // commitNow attaches the fragment synchronously, so rootView and viewModel exist before
        // showVoiceInput is called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "voice").commitNow();
        fragment.showVoiceInput();
        idle(0);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(sent);
    }

    /**
     * Runs the main-looper tasks that fall due within ms of virtual time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Touches at (10,10) with event time 0, then lets 250 ms pass so delayed reactions to the
     * touch have run before any check.
     */
    private void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        idle(250);
    }

    /** What the recogniser hands the app's listener: one iFlytek "json" result. */
    private void recognised(String sn, boolean last, String... words) {
        // Each word becomes its own ws entry, separated by commas. For example, 明天 and 天气 give
        // {"cw":[{"w":"明天"}]},{"cw":[{"w":"天气"}]}. Words go in without escaping, so they must
        // contain no quotes or backslashes.
        StringBuilder ws = new StringBuilder();
        for (String w : words) {
            ws.append(ws.length() == 0 ? "" : ",").append("{\"cw\":[{\"w\":\"").append(w).append("\"}]}");
        }
        // sn is inserted unquoted, so it must be numeric text.
        String json = "{\"sn\":" + sn + ",\"ls\":" + last + ",\"pgs\":\"apd\",\"ws\":[" + ws + "]}";
        // Calls the view model's listener directly, in place of the recogniser. last serves both
        // as the ls field and as the method's flag.
        fragment.viewModel.recognizerListener.onResult(new RecognizerResult(json), last);
        idle(0);
    }

    @Test
    public void holdToTalkSendsRecognisedText() {
        View talk = fragment.rootView.findViewById(R.id.iv_voice_listen);
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(true, fragment.viewModel.isListening());
        // Two segments, the second of them final, must be joined in order into one shown text.
        recognised("1", false, "明天", "天气");
        recognised("2", true, "怎么样");
        TextView shown = fragment.rootView.findViewById(R.id.tv_voice_result);
        assertEquals("明天天气怎么样", shown.getText().toString());

        // Releasing the button posts exactly one event, with title search_from_voice_input and the
        // full text as subtitle.
        touch(talk, MotionEvent.ACTION_UP);
        assertEquals(List.of("search_from_voice_input:明天天气怎么样"), sent.texts);
    }

    @Test
    public void recognisedTextIsEditableBeforeSending() {
        View talk = fragment.rootView.findViewById(R.id.iv_voice_listen);
        touch(talk, MotionEvent.ACTION_DOWN);
        recognised("1", true, "你好");
        // Tapping the shown result opens the edit field, already filled with that result.
        fragment.rootView.findViewById(R.id.tv_voice_result).performClick();
        idle(0);
        EditText edit = fragment.rootView.findViewById(R.id.et_voice_edit);
        assertEquals("你好", edit.getText().toString());

        edit.append("世界");
        // The send control posts the edited text, not the recognised one.
        fragment.rootView.findViewById(R.id.ll_voice_edit_send).performClick();
        assertEquals(List.of("search_from_voice_input:你好世界"), sent.texts);
    }
}
