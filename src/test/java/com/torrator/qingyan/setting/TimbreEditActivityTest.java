/*
 * Tests TimbreEditActivity on a voice actually cloned through AudioUploader from a generated WAV,
 * so the item passed to the screen is one StandInServer lists for the user. One test renames the
 * voice and checks both the activity result and the server's list. The other clears the name and
 * checks that the confirm button is disabled and that no request goes out.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.tts.TimbreList;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.setting.timbre.TimbreEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import file.AudioUploader;
import server.StandInServer;

/** Renaming a cloned voice (TimbreEditActivity, opened from the voice list's "more" menu). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimbreEditActivityTest {

    /**
     * Writes a WAV, clones a voice from it and waits for success, then fetches the user's voice
     * list and returns its first item. Single-element arrays carry values out of the callbacks,
     * because the anonymous classes can only read effectively final locals. A failed call leaves
     * the array unset, so await times out and the later use fails.
     */
    private static TimbreItem cloneVoice(Application app) throws Exception {
        File wav = SettingsTestSupport.writeWav(new File(app.getCacheDir(), "sample.wav"));
        boolean[] cloned = new boolean[1];
        AudioUploader.get().cloneTimbre(wav.getPath(), "今天天气晴朗", "今天天气晴朗", "assistant", new AudioUploader.CloneCallback() {
            @Override public void onSuccess() { cloned[0] = true; }
            @Override public void onFail(Throwable throwable) { }
        });
        await(() -> cloned[0]);
        TimbreList[] list = new TimbreList[1];
        OnlineTimbreDataSource.INSTANCE.getUserTTSList(new AMRetrofitCallback<TimbreList>() {
            @Override public void success(TimbreList data) { list[0] = data; }
            @Override public void failed(int code, String msg) { }
        });
        await(() -> list[0] != null);
        return list[0].getList().get(0);
    }

    @Test
    public void newNameIsStoredOnTheServerAndReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009001");
        TimbreItem voice = cloneVoice(app);
        // The first clone gets the default title checked here, and the edit screen must show that
        // title in its input.
        assertEquals("我的声音1", voice.getAudio_title());

        // The voice is handed to the screen as an intent extra under PARAM_TIMBRE_ITEM.
        Intent intent = new Intent(app, TimbreEditActivity.class).putExtra(TimbreEditActivity.PARAM_TIMBRE_ITEM, voice);
        TimbreEditActivity activity = Robolectric.buildActivity(TimbreEditActivity.class, intent).setup().get();
        EditText input = activity.findViewById(R.id.et_input);
        assertEquals("我的声音1", input.getText().toString());
        input.setText("晚安故事");
        activity.findViewById(R.id.tv_confirm).performClick();
        // Confirming sends the rename, and the screen finishes once the server has answered.
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The new name comes back to the caller under the data extra.
        assertEquals("晚安故事", shadowOf(activity).getResultIntent().getStringExtra("data"));
        TimbreList[] list = new TimbreList[1];
        // A fresh list request confirms that the server stored the name, not only the screen.
        OnlineTimbreDataSource.INSTANCE.getUserTTSList(new AMRetrofitCallback<TimbreList>() {
            @Override public void success(TimbreList data) { list[0] = data; }
            @Override public void failed(int code, String msg) { }
        });
        await(() -> list[0] != null);
        assertEquals("晚安故事", list[0].getList().get(0).getAudio_title());
    }

    @Test
    public void anEmptyNameSendsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009002");
        TimbreItem voice = cloneVoice(app);
        TimbreEditActivity activity = Robolectric.buildActivity(TimbreEditActivity.class,
                new Intent(app, TimbreEditActivity.class).putExtra(TimbreEditActivity.PARAM_TIMBRE_ITEM, voice)).setup().get();
        // Counting the recorded requests before the click lets the test prove the click sent none.
        int before = StandInServer.shared().requests().size();
        ((EditText) activity.findViewById(R.id.et_input)).setText("");
        assertFalse(activity.findViewById(R.id.tv_confirm).isEnabled());
        // performClick calls the click listener even on a disabled view, so this checks that the
        // handler itself refuses the empty name.
        activity.findViewById(R.id.tv_confirm).performClick();
        // Runs the looper for the full 10 s, so any request would have time to arrive.
        await(() -> false);
        assertEquals(before, StandInServer.shared().requests().size());
        assertTrue(!activity.isFinishing());
    }
}
